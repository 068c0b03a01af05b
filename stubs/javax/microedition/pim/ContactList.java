/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks (see PIM): the contacts of one
 * file, read when the list is opened; a committed contact rewrites the file.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
	private final File file;
	final Vector contacts = new Vector();

	protected ContactList(String path) throws PIMException {
		file = new File(path);
		try {
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0) contacts.addElement(Contact.parse(this, line));
				}
			}
		}
		catch (IOException e) {
			throw new PIMException(e.toString());
		}
	}

	public boolean isSupportedField(int field) {
		return field >= Contact.ADDR && field <= Contact.URL;
	}

	public int stringArraySize(int field) {
		return field == Contact.NAME ? 5 : field == Contact.ADDR ? 7 : 0;
	}

	public boolean isSupportedArrayElement(int field, int element) {
		return element >= 0 && element < stringArraySize(field);
	}

	public Enumeration items() {
		return ((Vector)contacts.clone()).elements();
	}

	public Contact createContact() {
		return new Contact(this);
	}

	public void removeContact(Contact contact) throws PIMException {
		contacts.removeElement(contact);
		save();
	}

	/**
	 * This does nothing in this stub, so the list stays usable, while a closed JSR-75 list makes
	 * later calls throw PIMException.
	 */
	public void close() {
	}

	synchronized void save() throws PIMException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < contacts.size(); i++) text.append(((Contact)contacts.elementAt(i)).format()).append('\n');
		try {
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new PIMException(e.toString());
		}
	}
}
