/*
 * A Widget built from text, type, items and flags that starts with no focused item.
 */
import java.util.Vector;

public final class ListEntry extends Widget
{
    int firstIndex;
    int lastIndex;
    int extraIndex;

    public ListEntry(final String text, final int type, final Vector items, final int flags) {
        super(text, type, items, flags);
        this.focusIndex = -1;
    }
}
