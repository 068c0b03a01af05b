/**
 * Implements MenuEntry for a named attribute. getLabel returns the bare name when readOnly is set,
 * which only the first constructor does; otherwise it appends the level. getType returns 0, and
 * accepts returns false for any string.
 */
public final class Attribute implements MenuEntry {
	String name;
	int id;
	int offset = 0, size, length;
	int version;
	private int level;
	private boolean readOnly = false;
	private int sortOrder;
	String label;
	
	public Attribute(String name, int index, int status, int order, boolean readOnly) {
		this.name = name;
		this.sortOrder = -1;
		this.version = status;
		this.readOnly = true;
	}
	
	public Attribute(String name, int sortOrder, int type, int status, int size, int level, int offset, int id, int length, int flags) {
		this.name = name;
		this.sortOrder = sortOrder;
		this.version = 0x7e2;
		this.size = size;
		this.level = level;
		this.id  = id;
		this.length = length;
	}
	
	public final String getLabel() {
		// Otherwise the level goes in parentheses: name "hp" with level 3 gives "hp(3)".
		if (readOnly) return name;
		return name + "(" + level + ")";
	}
	
	public final int getType() {
		return 0;
	}

	public final int getSortOrder() {
		return sortOrder;
	}
	
	public final boolean accepts(String e) {
		return false;
	}
}
