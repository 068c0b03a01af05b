/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks (see PIM): one contact, its values
 * kept per field with their attributes. In the file a contact is one line of tab-separated
 * "field:attributes:value" entries; a name or address joins its parts with ";", binary data is hex.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Contact {
	public static final int ADDR = 100, BIRTHDAY = 101, CLASS = 102, EMAIL = 103, FORMATTED_ADDR = 104,
		FORMATTED_NAME = 105, NAME = 106, NICKNAME = 107, NOTE = 108, ORG = 109, PHOTO = 110,
		PHOTO_URL = 111, PUBLIC_KEY = 112, PUBLIC_KEY_STRING = 113, REVISION = 114, TEL = 115,
		TITLE = 116, UID = 117, URL = 118;
	public static final int NAME_FAMILY = 0, NAME_GIVEN = 1;
	public static final int ATTR_NONE = 0, ATTR_FAX = 4, ATTR_HOME = 8, ATTR_MOBILE = 16, ATTR_WORK = 512;

	private final ContactList list;
	/** field id to its values, each an Object[] {attributes, value} */
	private final TreeMap<Integer, List<Object[]>> fields = new TreeMap<Integer, List<Object[]>>();

	Contact(ContactList list) {
		this.list = list;
	}

	private List<Object[]> values(int field) {
		List<Object[]> values = fields.get(field);
		if (values == null) fields.put(field, values = new ArrayList<Object[]>());
		return values;
	}

	private Object value(int field, int index) {
		return values(field).get(index)[1];
	}

	private void add(int field, int attributes, Object value) {
		values(field).add(new Object[] {attributes, value});
	}

	/**
	 * Any field id gives 0 here when it has no values, even one outside 100 to 118, while JSR-75
	 * throws UnsupportedFieldException for a field the list does not support.
	 */
	public int countValues(int field) {
		return values(field).size();
	}

	public int getAttributes(int field, int index) {
		return (Integer)values(field).get(index)[0];
	}

	/**
	 * A value of another type fails here with ClassCastException, while JSR-75 throws
	 * IllegalArgumentException for a field that is not a String field.
	 */
	public String getString(int field, int index) {
		return (String)value(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[])value(field, index);
	}

	public long getDate(int field, int index) {
		return (Long)value(field, index);
	}

	public byte[] getBinary(int field, int index) {
		return (byte[])value(field, index);
	}

	public int getInt(int field, int index) {
		return (Integer)value(field, index);
	}

	public void addString(int field, int attributes, String value) {
		add(field, attributes, value);
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, attributes, value);
	}

	public void addDate(int field, int attributes, long value) {
		add(field, attributes, value);
	}

	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(value, offset, bytes, 0, length);
		add(field, attributes, bytes);
	}

	public void addInt(int field, int attributes, int value) {
		add(field, attributes, value);
	}

	public void removeValue(int field, int index) {
		values(field).remove(index);
	}

	/** Keeps the contact in its list and writes the list's file. */
	public void commit() throws PIMException {
		if (!list.contacts.contains(this)) list.contacts.addElement(this);
		list.save();
	}

	String format() {
		StringBuilder line = new StringBuilder();
		for (int field : fields.keySet()) {
			for (Object[] entry : fields.get(field)) {
				Object value = entry[1];
				String text;
				if (value instanceof String[]) {
					String[] parts = ((String[])value).clone();
					for (int i = 0; i < parts.length; i++) if (parts[i] == null) parts[i] = "";
					text = String.join(";", parts);
				}
				else if (value instanceof byte[]) {
					StringBuilder hex = new StringBuilder();
					for (byte b : (byte[])value) hex.append(String.format("%02x", b));
					text = hex.toString();
				}
				else text = String.valueOf(value);
				if (line.length() > 0) line.append('\t');
				line.append(field).append(':').append(entry[0]).append(':').append(text);
			}
		}
		return line.toString();
	}

	static Contact parse(ContactList list, String line) {
		Contact contact = new Contact(list);
		for (String entry : line.split("\t")) {
			String[] parts = entry.split(":", 3);
			int field = Integer.parseInt(parts[0].trim());
			int attributes = Integer.parseInt(parts[1].trim());
			String text = parts[2];
			if (field == NAME || field == ADDR) {
				String[] array = new String[list.stringArraySize(field)];
				String[] given = text.split(";", -1);
				for (int i = 0; i < array.length && i < given.length; i++) array[i] = given[i].length() == 0 ? null : given[i];
				contact.add(field, attributes, array);
			}
			else if (field == BIRTHDAY || field == REVISION) contact.add(field, attributes, Long.parseLong(text));
			else if (field == CLASS) contact.add(field, attributes, Integer.parseInt(text));
			else if (field == PHOTO || field == PUBLIC_KEY) {
				byte[] bytes = new byte[text.length() / 2];
				for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
				contact.add(field, attributes, bytes);
			}
			else contact.add(field, attributes, text);
		}
		return contact;
	}
}
