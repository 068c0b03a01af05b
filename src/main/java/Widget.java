/*
 * Base for list and choice widgets. Stores the name, numeric type, item vector and flags;
 * subclasses set focusIndex, and selectedIndex starts at -1.
 */
import java.util.Vector;

public class Widget {
	protected int focusIndex;
	protected Vector options;
	protected Vector values;
	protected Vector children;
	protected Vector items;
	protected String name;
	protected int flags;
	protected boolean visible = false;
	protected boolean enabled = false, dirty = false;
	protected int type;
	protected int selectedIndex = -1;
	
	public Widget(String name, int type, Vector items, int flags) {
		this.name = name;
		this.type = type;
		this.items = items;
		this.flags = flags;
	}
}
