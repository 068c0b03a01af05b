/*
 * A list widget of type 10. The first constructor keeps options and values apart and passes flags
 * 45 with an empty item list. The second hands its items to Widget with flags 46 and sets count to
 * 1.
 */
import java.util.Vector;

public final class ListItem extends Widget {
	int selected;
	int index;
	int top;
	int left;
	int focused = -1;
	Vector choiceValues;
	boolean enabled2 = false;
	boolean changed = false;
	boolean dirty2 = false;
	Vector choiceOptions;
	int columns;
	int rows;
	int count = 0;
	int scroll = 0;
	int spacing;
	int minValue = -1, maxValue = -1;
	int color = 0xffffff;
	int border = 0;
	int offset = 0;
	boolean hidden = false;
	
	public ListItem(int index, String title, int appearance, Vector options, Vector values, int columns) {
		super(title, 10, new Vector(), 45);
		choiceOptions = options;
		choiceValues = values;
		this.index = index;
		focusIndex = -1;
	}
	
	public ListItem(int index, String title, int appearance, Vector items, int selectedIndex) {
		super(title, 10, items, 46);
		this.index = index;
		focusIndex = -1;
		count = 1;
	}
}
