/*
 * Keeps a contact entry placed in its owning widget's children vector, and also in its values
 * vector while its type is positive. Both vectors are kept ordered by display name, ignoring case.
 * The constructor inserts the entry, and the setters move it again when its name or type changes.
 */
import java.util.Vector;

public final class ChatEntry implements MenuEntry {
  private Widget owner;
  String number;
  String displayName;
  String note;
  private int type;

  /**
   * Finds the first entry whose upper-cased name sorts after this one and inserts before it, so
   * entries with equal names keep their insertion order; e.g. inserting "bob" into [Al, Carl]
   * compares "BOB" with "CARL", stops at index 1 and lands between them.
   */
  private final void insertSorted(Vector vector) {
    int index = 0;

    while (index < vector.size()) {
      ChatEntry candidate = (ChatEntry) vector.elementAt(index);
      if (candidate.displayName.toUpperCase().compareTo(displayName.toUpperCase()) > 0) {
        break;
      }
      index++;
    }

    if (index < vector.size()) {
      vector.insertElementAt(this, index);
    } else {
      vector.addElement(this);
    }
  }

  public ChatEntry(Widget widget, String contactId, String name, int value, String info) {
    owner = widget;
    number = contactId;
    displayName = name;
    type = value;
    note = info;
    insertSorted(owner.children);
    if (type > 0) {
      insertSorted(owner.values);
    }
  }

  public final String getLabel() {
    return displayName;
  }

  public final String getNumber() {
    return number;
  }

  public final int getType() {
    return type;
  }

  public final void setDisplayName(String value) {
    if (!displayName.equals(value)) {
      displayName = value;
      // The entry is removed before it is inserted again, so it is not listed twice and it ends up
      // at the position for its new name.
      owner.children.removeElement(this);
      insertSorted(owner.children);
      if (owner.values.contains(this)) {
        owner.values.removeElement(this);
        insertSorted(owner.values);
      }
    }
  }

  public final void setType(int value) {
    type = value;
    if (type > 0) {
      if (!owner.values.contains(this)) {
        insertSorted(owner.values);
      }
    } else if (owner.values.contains(this)) {
      owner.values.removeElement(this);
    }
  }

  public final boolean accepts(String query) {
    if (number.indexOf(query) != -1) {
      return true;
    }
    if (displayName.indexOf(query) != -1) {
      return true;
    }
    return false;
  }

  /**
   * Maps type 0 to 17, type 1 to 14, type 2 to 21 and any other type to 20.
   */
  public final int getSortOrder() {
    if (type == 0) {
      return 17;
    }
    if (type == 1) {
      return 14;
    }
    if (type == 2) {
      return 21;
    }
    return 20;
  }
}
