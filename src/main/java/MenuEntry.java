/**
 * Contract for a menu item: its label, type, text acceptance and sort order.
 */
public interface MenuEntry
{
    String getLabel();

    int getType();

    boolean accepts(final String text);

    int getSortOrder();
}
