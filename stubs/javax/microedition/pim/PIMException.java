/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks (see PIM).
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	/**
	 * No reason code, unlike JSR-75.
	 */
	public PIMException(String message) {
		super(message);
	}
}
