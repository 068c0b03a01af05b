/**
 * Holds one menu choice whose label is either its plain title or the title with a counter, and
 * whose sort position comes from a sub index, else a group, else its sort key. The first two
 * constructors make plain-label choices, and the third makes a counter choice with typeCode 4018.
 * getType and accepts return fixed values whatever the fields hold.
 */
public final class ChoiceItem2 implements MenuEntry
{
    String title;
    int sortKey;
    String tooltip;
    int typeCode;
    private boolean simpleLabel;
    int variant;
    private int group;
    int subIndex;
    int level;
    private int current;
    int displayMode;
    int weight;
    private int total;

    public ChoiceItem2(final String title, final int sortKey, final int typeCode, final int ignoredValue, final boolean ignoredFlag) {
        // The defaults are written first and some are overwritten below; simpleLabel ends true, so
        // getLabel returns just the title.
        this.simpleLabel = false;
        this.variant = 0;
        this.group = 0;
        this.subIndex = 0;
        this.title = title;
        this.sortKey = sortKey;
        this.typeCode = typeCode;
        this.simpleLabel = true;
    }

    public ChoiceItem2(final String title, final int ignoredSortKey, final int ignoredTypeCode, final int ignoredValue, final boolean ignoredFlag, final String tooltip, final int group) {
        this.simpleLabel = false;
        this.variant = 0;
        this.group = 0;
        this.subIndex = 0;
        this.title = title;
        // The sortKey and typeCode arguments are ignored and fixed values are stored instead; a
        // group above zero still decides the sort order.
        this.sortKey = 42;
        this.typeCode = 4013;
        this.tooltip = tooltip;
        this.simpleLabel = true;
        this.group = group;
    }

    public ChoiceItem2(final String title, final int sortKey, final int ignoredTypeCode, final int ignoredValue, final int level, final int current, final int ignoredCount, final int displayMode, final int weight, final int total, final int group, final int subIndex) {
        this.simpleLabel = false;
        this.variant = 0;
        this.group = 0;
        this.subIndex = 0;
        this.title = title;
        this.sortKey = sortKey;
        this.typeCode = 4018;
        this.level = level;
        this.current = current;
        this.displayMode = displayMode;
        this.weight = weight;
        this.total = total;
        this.group = group;
        this.subIndex = subIndex;
    }

    public final String getLabel() {
        if (this.simpleLabel) {
            return this.title;
        }
        // Example: title "Gold", current 3 and total 10 give "Gold(3/10)" when displayMode is 1,
        // otherwise "Gold(3)".
        if (this.displayMode == 1) {
            return this.title + "(" + this.current + "/" + this.total + ")";
        }
        return this.title + "(" + this.current + ")";
    }

    public final int getType() {
        return 0;
    }

    public final int getSortOrder() {
        // subIndex wins over group: subIndex 3 gives 1002, and with subIndex 0 a group of 1 gives
        // 1000; sortKey counts only when both are 0 or below.
        if (this.subIndex > 0) {
            return 1000 + (this.subIndex - 1);
        }
        if (this.group > 0) {
            return 1000 + (this.group - 1);
        }
        return this.sortKey;
    }

    public final boolean accepts(final String s) {
        return false;
    }
}
