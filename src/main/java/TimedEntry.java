public final class TimedEntry implements MenuEntry {
  String label;
  int level;
  Object payload;
  int flags;
  int count;
  long startOffset;
  private String key;

  public TimedEntry(String text, int value, int value2, int value3) {
    label = text;
    count = value;
    flags = value2;
    level = value3;
  }

  /**
   * The caller's value2 and unused are ignored; this form always fixes flags at 4012 and level at
   * 1.
   */
  public TimedEntry(String text, int number, int value2, int unused, String secret) {
    label = text;
    count = number;
    flags = 4012;
    level = 1;
    key = secret;
  }

  public final String getLabel() {
    // A zero offset means no timer: the plain label is shown.
    if (startOffset != 0L) {
      // Elapsed seconds since the app started are added to the offset, e.g. 90 s running plus an
      // offset of 30 formats 120.
      long seconds = (System.currentTimeMillis() - AppMain.instance.startTime) / 1000L;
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
    return count;
  }

  public final boolean accepts(String query) {
    return false;
  }
}
