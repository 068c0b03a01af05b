import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class ContactRecord implements MenuEntry {
  int cursor;
  boolean preferred = true;
  boolean hidden = false;
  int category;
  int sortOrder;
  int sequence;
  String rawLabel;
  Hashtable values;
  boolean dirty;
  /**
   * Indexes into fieldIds line up with the per-field vectors built in the constructor and
   * packValues, so this order must not change on its own.
   */
  public static final int[] fieldIds = {
    106, 100, 103, 105, 104, 107, 108, 109, 115, 116,
    118, 111, 113, 101, 110, 112, 102
  };
  /**
   * Each row is field id, array slot (-1 for none), attribute bits, and a group; the row index is
   * the key into values and matches fieldLabels.
   */
  public static final int[][] fieldMap = {
    {106, 0, 0, 0}, {106, 1, 0, 0}, {109, -1, 0, 0}, {116, -1, 0, 0}, {115, -1, 0, 3},
    {115, -1, 8, 3}, {115, -1, 512, 3}, {115, -1, 16, 3}, {115, -1, 24, 3}, {115, -1, 528, 3},
    {115, -1, 4, 3}, {115, -1, 12, 3}, {115, -1, 516, 3}, {103, -1, 0, 1}, {103, -1, 8, 1},
    {103, -1, 512, 1}, {118, -1, 0, 4}, {118, -1, 8, 4}, {118, -1, 512, 4}, {101, -1, 0, 2},
    {108, -1, 0, 0}
  };
  /**
   * Same length and order as fieldMap; indexOfLabel returns a key usable in values.
   */
  public static final String[] fieldLabels = {
    "Family Name*", "Given Name*", "Company", "Title", "Telephone", "Telephone(Home)",
    "Telephone(Work)", "Mobile*", "Mobile(Home)", "Mobile(Work)", "Fax", "Fax(Home)",
    "Fax(Work)", "Email", "Email(Home)", "Email(Work)", "URL", "URL(Home)",
    "URL(Work)", "Birthday", "Note"
  };

  private static int indexOfField(int value) {
    for (int index = 0; index < fieldIds.length; index++) {
      if (fieldIds[index] == value) {
        return index;
      }
    }
    return -1;
  }

  protected static final int indexOfLabel(String query) {
    for (int index = 0; index < fieldLabels.length; index++) {
      if (fieldLabels[index].equals(query)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * vector and vector2 are indexed like fieldIds; a field with no attributes is skipped entirely.
   */
  private void loadValues(Vector vector, Vector vector2) {
    values = new Hashtable();

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      int[] attrs = (int[]) vector2.elementAt(fieldIndex);
      if (attrs == null || attrs.length <= 0) {
        continue;
      }

      // Only the first two slots of the name array are kept, as keys 0 and 1; a later value
      // overwrites an earlier one.
      if (fieldIds[fieldIndex] == 106) {
        Vector values2 = (Vector) vector.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < values2.size(); valueIndex++) {
          String[] names = (String[]) values2.elementAt(valueIndex);
          if (names != null && names.length > 0 && !ByteUtil.isEmpty(names[0])) {
            values.put(new Integer(0), names[0]);
          }
          if (names != null && names.length > 1 && !ByteUtil.isEmpty(names[1])) {
            values.put(new Integer(1), names[1]);
          }
        }
      } else if (fieldIds[fieldIndex] == 101) {
        Vector values3 = (Vector) vector.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < values3.size(); valueIndex++) {
          // Only the last birthday value survives under key 19.
          values.put(new Integer(19), values3.elementAt(valueIndex));
        }
      } else if (fieldIds[fieldIndex] != 100
          && fieldIds[fieldIndex] != 114
          && fieldIds[fieldIndex] != 110
          && fieldIds[fieldIndex] != 112
          && fieldIds[fieldIndex] != 102) {
        String[] values4 = (String[]) vector.elementAt(fieldIndex);

        for (int valueIndex = 0; valueIndex < values4.length; valueIndex++) {
          if (values4[valueIndex] == null || values4[valueIndex].length() <= 0) {
            continue;
          }

          for (int mapIndex = 0; mapIndex < fieldMap.length; mapIndex++) {
            if (fieldMap[mapIndex][0] == fieldIds[fieldIndex]
                && fieldMap[mapIndex][2] == (attrs[valueIndex] & 540)) {
              if (fieldIds[fieldIndex] == 115
                  && values.containsKey(new Integer(mapIndex))) {
                // An occupied phone slot moves the number to the first free slot from 9 down to 4.
                for (int slot = 9; slot >= 4; slot--) {
                  // If 4 through 9 are all taken the number is dropped.
                  if (!values.containsKey(new Integer(slot))) {
                    values.put(new Integer(slot), values4[valueIndex]);
                    break;
                  }
                }
              } else {
                values.put(new Integer(mapIndex), values4[valueIndex]);
              }
            }
          }
        }
      }
    }
  }

  // Element 0 holds the values per field, element 1 their attributes.
  private Vector packValues() {
    Vector vector = new Vector();
    Vector values3 = new Vector();
    Vector vector2 = new Vector();
    vector2.addElement(values3);
    vector2.addElement(vector);

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      vector.addElement(null);
      values3.addElement(null);
    }

    // Writes key 201 into values itself, so packing changes the record's table.
    values.put(new Integer(201), new Long(System.currentTimeMillis()));

    for (int mapIndex = 0; mapIndex < fieldMap.length; mapIndex++) {
      for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
        if (fieldIds[fieldIndex] != fieldMap[mapIndex][0]) {
          continue;
        }
        values3.setElementAt(null, fieldIndex);
        vector.setElementAt(null, fieldIndex);
      }
    }

    Vector vector3 = new Vector();
    String[] storedValue = new String[] {null, null};
    // The name field always gets one entry, even when both parts are null; the formatted name
    // gets one attribute, so a list without structured names is given the label.
    values3.setElementAt(vector3, 0);
    vector.setElementAt(new int[] {0}, 0);
    vector.setElementAt(new int[] {0}, indexOfField(105));
    vector3.addElement(storedValue);

    Enumeration keys = values.keys();
    while (keys.hasMoreElements()) {
      Integer key = (Integer) keys.nextElement();
      int keyIndex = key.intValue();
      // Keys outside fieldMap, such as 200, 201 or -1, are not contact data and are skipped.
      if (keyIndex >= fieldMap.length || keyIndex < 0) {
        continue;
      }

      int fieldIndex = indexOfField(fieldMap[keyIndex][0]);

      if (keyIndex == 0 || keyIndex == 1) {
        String value = (String) values.get(key);
        if (keyIndex == 0) {
          storedValue[0] = value;
        } else if (keyIndex == 1) {
          storedValue[1] = value;
        }
        continue;
      }

      if (keyIndex == 19) {
        Vector values4 = new Vector();
        values4.addElement(values.get(key));
        values3.setElementAt(values4, fieldIndex);
        vector.setElementAt(new int[] {0}, fieldIndex);
        continue;
      }

      String value = (String) values.get(key);
      String[] values5 = (String[]) values3.elementAt(fieldIndex);
      int[] attrs2 = (int[]) vector.elementAt(fieldIndex);

      // Arrays grow by one per value; values and attributes stay paired by position.
      String[] values6 = values5 == null
          ? new String[1]
          : new String[values5.length + 1];
      if (values5 != null) {
        System.arraycopy(values5, 0, values6, 0, values5.length);
      }

      int[] attrs3 = attrs2 == null
          ? new int[1]
          : new int[attrs2.length + 1];
      if (attrs2 != null) {
        System.arraycopy(attrs2, 0, attrs3, 0, attrs2.length);
      }

      values6[values6.length - 1] = value;
      attrs3[attrs3.length - 1] = fieldMap[keyIndex][2];
      values3.setElementAt(values6, fieldIndex);
      vector.setElementAt(attrs3, fieldIndex);
    }

    return vector2;
  }

  public ContactRecord() {
    values = new Hashtable();
    category = 0;
    sortOrder = 0;
  }

  public ContactRecord(Hashtable table) {
    values = table;
    category = 0;
    sortOrder = 0;
  }

  /**
   * A field the list does not support gets null in both vectors so indexes stay aligned with
   * fieldIds.
   */
  public ContactRecord(ContactList contactList, Contact contact) {
    Vector values = new Vector();
    Vector vector2 = new Vector();

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        vector2.addElement(null);
        values.addElement(null);
        continue;
      }

      int valueCount = contact.countValues(fieldIds[fieldIndex]);
      int[] attrs = new int[valueCount];

      for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
        attrs[valueIndex] = contact.getAttributes(fieldIds[fieldIndex], valueIndex);
      }
      vector2.addElement(attrs);

      if (fieldIds[fieldIndex] == 106 || fieldIds[fieldIndex] == 100) {
        Vector vector4 = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          vector4.addElement(contact.getStringArray(fieldIds[fieldIndex], valueIndex));
        }
        values.addElement(vector4);
      } else if (fieldIds[fieldIndex] == 101 || fieldIds[fieldIndex] == 114) {
        Vector vector5 = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          vector5.addElement(new Long(contact.getDate(fieldIds[fieldIndex], valueIndex)));
        }
        values.addElement(vector5);
      } else if (fieldIds[fieldIndex] == 110 || fieldIds[fieldIndex] == 112) {
        Vector vector6 = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          vector6.addElement(contact.getBinary(fieldIds[fieldIndex], valueIndex));
        }
        values.addElement(vector6);
      } else if (fieldIds[fieldIndex] == 102) {
        int[] intValues = new int[valueCount];
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          intValues[valueIndex] = contact.getInt(fieldIds[fieldIndex], valueIndex);
        }
        values.addElement(intValues);
      } else {
        String[] strings = new String[valueCount];
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          strings[valueIndex] = contact.getString(fieldIds[fieldIndex], valueIndex);
        }
        values.addElement(strings);

        // Without structured names, the first formatted name becomes the given name so getLabel
        // still has a name.
        if (strings.length > 0 && fieldIds[fieldIndex] == 105 && !contactList.isSupportedField(106)) {
          Vector vector4 = new Vector();
          vector4.addElement(new String[] {null, strings[0]});
          values.setElementAt(vector4, 0);
          vector2.setElementAt(new int[] {0}, 0);
        }
      }
    }

    // category is left 0; sortOrder keeps its default.
    loadValues(values, vector2);
    category = 0;
  }

  final void saveToContact(ContactList contactList, Contact contact) {
    Vector vector = packValues();
    Vector values = (Vector) vector.elementAt(0);
    Vector vector2 = (Vector) vector.elementAt(1);

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        continue;
      }

      int[] attrs = (int[]) vector2.elementAt(fieldIndex);
      if (attrs == null) {
        continue;
      }
      int valueCount = attrs.length;

      if (fieldIds[fieldIndex] == 106 || fieldIds[fieldIndex] == 100) {
        Vector vector3 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          String[] stored = (String[]) vector3.elementAt(valueIndex);
          // Slots the list does not support, or beyond the stored array, stay null.
          String[] target = new String[contactList.stringArraySize(fieldIds[fieldIndex])];

          for (int targetIndex = 0; targetIndex < target.length; targetIndex++) {
            if (contactList.isSupportedArrayElement(fieldIds[fieldIndex], targetIndex) && targetIndex < stored.length) {
              target[targetIndex] = stored[targetIndex];
            }
          }
          contact.addStringArray(fieldIds[fieldIndex], attrs[valueIndex], target);
        }
      } else if (fieldIds[fieldIndex] == 101 || fieldIds[fieldIndex] == 114) {
        Vector vector4 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addDate(fieldIds[fieldIndex], attrs[valueIndex], ((Long) vector4.elementAt(valueIndex)).longValue());
        }
      } else if (fieldIds[fieldIndex] == 110 || fieldIds[fieldIndex] == 112) {
        Vector vector5 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          byte[] bytes = (byte[]) vector5.elementAt(valueIndex);
          contact.addBinary(fieldIds[fieldIndex], attrs[valueIndex], bytes, 0, bytes.length);
        }
      } else if (fieldIds[fieldIndex] == 102) {
        int[] intValues = (int[]) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addInt(fieldIds[fieldIndex], attrs[valueIndex], intValues[valueIndex]);
        }
      } else if (fieldIds[fieldIndex] == 105 && !contactList.isSupportedField(106)) {
        contact.addString(105, 0, getLabel());
      } else if (fieldIds[fieldIndex] != 105 && fieldIds[fieldIndex] != 104) {
        String[] stringValues = (String[]) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addString(fieldIds[fieldIndex], attrs[valueIndex], stringValues[valueIndex]);
        }
      }
    }
  }

  /**
   * Unlike saveToContact, existing values of every supported field are removed first, so the
   * contact ends up holding only this record's data.
   */
  final void replaceInContact(ContactList contactList, Contact contact) {
    Vector vector = packValues();
    Vector values = (Vector) vector.elementAt(0);
    Vector vector2 = (Vector) vector.elementAt(1);

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        continue;
      }

      int countValues = contact.countValues(fieldIds[fieldIndex]);
      // Removes from the end so earlier indexes stay valid while deleting.
      for (int valueIndex = countValues - 1; valueIndex >= 0; valueIndex--) {
        contact.removeValue(fieldIds[fieldIndex], valueIndex);
      }

      int[] attrs = (int[]) vector2.elementAt(fieldIndex);
      if (attrs == null) {
        continue;
      }
      int valueCount = attrs.length;

      if (fieldIds[fieldIndex] == 106 || fieldIds[fieldIndex] == 100) {
        Vector vector3 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          String[] stored = (String[]) vector3.elementAt(valueIndex);
          String[] target = new String[contactList.stringArraySize(fieldIds[fieldIndex])];

          for (int targetIndex = 0; targetIndex < target.length; targetIndex++) {
            if (contactList.isSupportedArrayElement(fieldIds[fieldIndex], targetIndex) && targetIndex < stored.length) {
              target[targetIndex] = stored[targetIndex];
            }
          }
          contact.addStringArray(fieldIds[fieldIndex], attrs[valueIndex], target);
        }
      } else if (fieldIds[fieldIndex] == 101 || fieldIds[fieldIndex] == 114) {
        Vector vector4 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addDate(fieldIds[fieldIndex], attrs[valueIndex], ((Long) vector4.elementAt(valueIndex)).longValue());
        }
      } else if (fieldIds[fieldIndex] == 110 || fieldIds[fieldIndex] == 112) {
        Vector vector5 = (Vector) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          byte[] bytes = (byte[]) vector5.elementAt(valueIndex);
          contact.addBinary(fieldIds[fieldIndex], attrs[valueIndex], bytes, 0, bytes.length);
        }
      } else if (fieldIds[fieldIndex] == 102) {
        int[] intValues = (int[]) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addInt(fieldIds[fieldIndex], attrs[valueIndex], intValues[valueIndex]);
        }
      } else if (fieldIds[fieldIndex] == 105 && !contactList.isSupportedField(106)) {
        contact.addString(105, 0, getLabel());
      } else if (fieldIds[fieldIndex] != 105 && fieldIds[fieldIndex] != 104) {
        String[] stringValues = (String[]) values.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addString(fieldIds[fieldIndex], attrs[valueIndex], stringValues[valueIndex]);
        }
      }
    }
  }

  /**
   * True only when every char is above 255; an empty string also yields true, so the caller checks
   * length first.
   */
  private static boolean isWideText(String value) {
    for (int index = 0; index < value.length(); index++) {
      if (value.charAt(index) <= 255) {
        return false;
      }
    }
    return true;
  }

  public final String getLabel() {
    String familyName = (String) values.get(new Integer(0));
    String givenName = (String) values.get(new Integer(1));

    if (familyName == null) {
      familyName = "";
    }
    if (givenName == null) {
      givenName = "";
    }

    String result;
    // Wide-text family names go first with no space; otherwise given name, space, family name.
    if (familyName.length() > 0 && isWideText(familyName)) {
      result = new StringBuffer().append(familyName).append(givenName).toString();
    } else {
      result = new StringBuffer().append(givenName).append(" ").append(familyName).toString();
    }

    result = result.trim();
    // A record with no name shows "[New]" rather than an empty label.
    if (result.length() == 0) {
      result = "[New]";
    }
    return result;
  }

  protected final String getEmail() {
    String value = (String) values.get(new Integer(13));
    if (value == null || value.length() == 0) {
      value = (String) values.get(new Integer(14));
    }
    if (value == null || value.length() == 0) {
      value = (String) values.get(new Integer(15));
    }
    if (value == null || value.length() == 0) {
      // "~" stands in for a missing value instead of null or empty.
      value = "~";
    }
    return value;
  }

  protected final String getCompany() {
    String value = (String) values.get(new Integer(2));
    if (value == null || value.length() == 0) {
      value = "~";
    }
    return value;
  }

  protected final String getPrimaryPhone() {
    String[] values2 = getPhoneNumbers();
    if (values2 == null || values2.length == 0) {
      return "";
    }
    return values2[0];
  }

  /**
   * Key 200 may hold a Long or an Integer; anything else gives 0.
   */
  protected final long getUpdateTime() {
    if (values.get(new Integer(200)) == null) {
      return 0L;
    }

    Object value = values.get(new Integer(200));
    if (value instanceof Long) {
      return ((Long) value).longValue();
    }
    if (value instanceof Integer) {
      return ((Integer) value).longValue();
    }
    return 0L;
  }

  /**
   * Phone slots are keys 4 to 9 in order; returns null, not an empty array, when none has text.
   */
  protected final String[] getPhoneNumbers() {
    int count = 0;
    for (int index = 4; index <= 9; index++) {
      if (values.get(new Integer(index)) != null
          && ((String) values.get(new Integer(index))).length() > 0) {
        count++;
      }
    }

    if (count == 0) {
      return null;
    }

    String[] result = new String[count];
    int resultIndex = 0;
    for (int index = 4; index <= 9; index++) {
      if (values.get(new Integer(index)) != null
          && ((String) values.get(new Integer(index))).length() > 0) {
        result[resultIndex++] = (String) values.get(new Integer(index));
      }
    }
    return result;
  }

  protected final String getPhoneNumbersJoined() {
    StringBuffer buffer = new StringBuffer();

    for (int index = 4; index <= 9; index++) {
      if (values.get(new Integer(index)) == null
          || ((String) values.get(new Integer(index))).length() <= 0) {
        continue;
      }

      if (buffer.length() > 0) {
        buffer.append(';');
      }
      buffer.append((String) values.get(new Integer(index)));
    }

    return new String(buffer);
  }

  /**
   * Exact match only; a number formatted differently is not found.
   */
  protected final boolean hasPhoneNumber(String number) {
    for (int index = 4; index <= 9; index++) {
      if (values.get(new Integer(index)) != null
          && ((String) values.get(new Integer(index))).equals(number)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Name matching ignores case; phone matching is case-sensitive substring.
   */
  public final boolean accepts(String query) {
    String label = getLabel();
    if (label.toUpperCase().indexOf(query.toUpperCase()) != -1) {
      return true;
    }

    String[] values2 = getPhoneNumbers();
    if (values2 == null) {
      return false;
    }

    for (int index = 0; index < values2.length; index++) {
      if (values2[index].indexOf(query) != -1) {
        return true;
      }
    }
    return false;
  }

  public final void setCategory(int value) {
    category = value;
  }

  public final int getType() {
    return category;
  }

  /**
   * Positive categories use 20 or 21 for categories 2 and 3, else 14, unless not preferred, which
   * gives 21.
   */
  public final int getSortOrder() {
    if (category > 0) {
      if (preferred) {
        if (category == 2) {
          return 20;
        }
        if (category == 3) {
          return 21;
        }
        return 14;
      }
      return 21;
    }
    if (values.get(new Integer(100)) != null) {
      return 28;
    }
    return 19;
  }

  public final int getPriority() {
    if (values.get(new Integer(-1)) != null) {
      return ((Integer) values.get(new Integer(-1))).intValue();
    }
    return 0;
  }
}
