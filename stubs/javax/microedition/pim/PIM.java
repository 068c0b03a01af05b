/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the phone's contact list, kept in
 * memory, loaded from and saved to the plain file that the system property "pim.file" names
 * (one contact a line). Only the members the app calls are here.
 */
package javax.microedition.pim;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static final PIM instance = new PIM();

	public static PIM getInstance() {
		return instance;
	}

	public ContactList openPIMList(int type, int mode) throws PIMException {
		if (type != CONTACT_LIST) throw new PIMException("Only contact lists are kept");
		// Mode is ignored here; real JSR-75 rejects invalid modes.
		return new ContactList(System.getProperty("pim.file", "contacts.txt"));
	}
}
