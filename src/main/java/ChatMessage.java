/*
 * Holds one chat line and a sender kind. A negative kind means the text already carries its
 * sender, kind 0 marks the local user, and a positive kind takes the peer name from element 3 of
 * the widget's options. The methods build display strings from that kind and detect attachment
 * links.
 */
import java.util.Vector;

public final class ChatMessage implements MenuEntry {
  int senderKind;
  String text;
  int[] offsets;
  Vector lines = null;

  public ChatMessage(int kind, String value) {
    senderKind = kind;
    text = value;
  }

  public final String formatForDisplay(Widget widget) {
    if (senderKind < 0) {
      return text;
    }
    if (senderKind == 0) {
      return new StringBuffer().append("Me: ").append(text).toString();
    }
    return new StringBuffer().append((String) widget.options.elementAt(3)).append(": ").append(text).toString();
  }

  public final String getSenderName(Widget widget) {
    if (senderKind < -1) {
      return null;
    }

    if (senderKind == -1) {
      // For kind -1 the sender is the text before the first colon, so "Ann: hi" gives "Ann". Kinds
      // below -1 have no sender.
      int index = text.indexOf(":");
      if (index != -1) {
        return text.substring(0, index);
      }
      return null;
    }

    if (senderKind == 0) {
      return "Me: ";
    }
    return (String) widget.options.elementAt(3);
  }

  /**
   * Unlike formatForDisplay, kinds below -1 and positive kinds both get the fixed "Name: " prefix
   * here, not the peer name.
   */
  public final String getLabel() {
    if (senderKind == -1) {
      return text;
    }
    if (senderKind == 0) {
      return new StringBuffer().append("Me: ").append(text).toString();
    }
    return new StringBuffer().append("Name: ").append(text).toString();
  }

  public final int getType() {
    return 0;
  }

  public final boolean accepts(String query) {
    if (text.indexOf(query) != -1) {
      return true;
    }
    return false;
  }

  public final int getSortOrder() {
    return -1;
  }

  public final boolean isAttachment() {
    // Text counts as an attachment only when it starts with one of the two bracketed link prefixes
    // and also ends with " ]".
    if (!(text.startsWith("[File http://") || text.startsWith("[Picture http://")) || !text.endsWith(" ]")) {
      return false;
    }
    return true;
  }
}
