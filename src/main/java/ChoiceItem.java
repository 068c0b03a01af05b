/*
 * A choice widget of type 12. The first constructor keeps separate choice and label vectors and
 * gives Widget an empty item list. The second passes its items straight to Widget and sets count
 * to 1. Both start with focusIndex at -1.
 */
import java.util.Vector;

public final class ChoiceItem extends Widget {
	int selected;
	int index;
	int minValue = -1, maxValue = -1;
	int top;
	int depth;
	int step;
	int bottom;
	Vector choices;
	Vector labels;
	int anchor = 0;
	boolean focused = false;
	int scroll = 0;
	int current = -1, offset = 0;
	int level;
	int count = 0;
	int pressed = 0;
	int mark = 0;
	boolean hidden = false;
	boolean checked = false;
		
	public ChoiceItem(int index, String title, int appearance, Vector choices, Vector labels, int flags) {
		// Type is always 12.
		super(title, 12, new Vector(), flags);
		this.choices = choices;
		this.labels = labels;
		this.index = index;
		this.focusIndex = -1;
	}
	
	public ChoiceItem(int index, String title, int appearance, Vector items, int flags) {
		super(title, 12, items, flags);
		this.index = index;
		this.focusIndex = -1;
		this.count = 1;
	}
}
