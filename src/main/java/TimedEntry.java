/**
 * Menu entry with a fixed label and sort order that never matches a search. When startOffset is
 * nonzero, getLabel appends an elapsed time, formatted by ByteUtil, equal to the seconds since the
 * application's start time plus that offset; an offset of 30 seen 90 seconds after start formats
 * 120 seconds. The keyed constructor also stores a key that getKey returns.
 */
public final class TimedEntry implements MenuEntry {
  String label;
  int level;
  Object payload;
  int flags;
  int sortOrder;
  long startOffset;
  private String key;

  public TimedEntry(String text, int sortOrder, int flags, int level) {
    label = text;
    this.sortOrder = sortOrder;
    this.flags = flags;
    this.level = level;
  }

  /**
   * The caller's ignoredFlags and ignoredLevel are ignored; this form always fixes flags at 4012
   * and level at 1.
   */
  public TimedEntry(String text, int sortOrder, int ignoredFlags, int ignoredLevel, String key) {
    label = text;
    this.sortOrder = sortOrder;
    flags = 4012;
    level = 1;
    this.key = key;
  }

  public final String getLabel() {
    if (startOffset != 0L) {
      long seconds = (System.currentTimeMillis() - AppMain.app.startTime) / 1000L;
      return new StringBuffer().append(label).append(" - ").append(ByteUtil.formatElapsed(seconds + startOffset)).toString();
    }
    return label;
  }

  public final int getType() {
    return 0;
  }

  public final String getKey() {
    return key;
  }

  public final int getSortOrder() {
    return sortOrder;
  }

  public final boolean accepts(String query) {
    return false;
  }
}
