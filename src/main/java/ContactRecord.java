/*
 * Converts contacts between the platform PIM API and a Hashtable keyed by Integer slots. Slots 0
 * to 20 are the rows of fieldMap and fieldLabels, and other keys hold extra data such as 100, 200,
 * 201 and -1. On reading, the code builds value and attribute vectors in fieldIds order, and
 * loadValues folds them into slots. On writing, packValues rebuilds those vectors from the slots,
 * and the writers then add each field the list supports to the Contact. Accessors derive a label,
 * email, company and phone numbers from the slots, while the category and some keys set the sort
 * order.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class ContactRecord implements MenuEntry {
  int cursor;
  /**
   * Read only by getSortOrder, where a false value sends any positive category to 21.
   */
  boolean preferred = true;
  boolean hidden = false;
  /**
   * Returned by getType; a positive value selects the category branch of getSortOrder.
   */
  int category;
  int sortOrder;
  int sequence;
  String rawLabel;
  /**
   * Slot table: keys 0 to 20 index fieldMap and fieldLabels. The readers in this class also use
   * keys 100, 200, 201 and -1.
   */
  Hashtable values;
  boolean dirty;
  /**
   * This order fixes the positions in every per-field vector built for reading and writing. NAME
   * must stay first, because the PIM constructor and packValues both write the name vector at
   * position 0.
   */
  public static final int[] fieldIds = {
    Contact.NAME, Contact.ADDR, Contact.EMAIL, Contact.FORMATTED_NAME, Contact.FORMATTED_ADDR,
    Contact.NICKNAME, Contact.NOTE, Contact.ORG, Contact.TEL, Contact.TITLE,
    Contact.URL, Contact.PHOTO_URL, Contact.PUBLIC_KEY_STRING, Contact.BIRTHDAY, Contact.PHOTO,
    Contact.PUBLIC_KEY, Contact.CLASS
  };
  /**
   * Each row holds the PIM field, an array element or -1, and the attribute mask used for matching
   * and for writing back. A row's index is its slot key, so the code relies on rows 0 and 1 being
   * the name parts, rows 4 to 9 the phone slots and row 19 the birthday.
   */
  public static final int[][] fieldMap = {
    {Contact.NAME, Contact.NAME_FAMILY, 0, 0}, {Contact.NAME, Contact.NAME_GIVEN, 0, 0},
    {Contact.ORG, -1, 0, 0}, {Contact.TITLE, -1, 0, 0}, {Contact.TEL, -1, 0, 3},
    {Contact.TEL, -1, Contact.ATTR_HOME, 3}, {Contact.TEL, -1, Contact.ATTR_WORK, 3},
    {Contact.TEL, -1, Contact.ATTR_MOBILE, 3},
    {Contact.TEL, -1, Contact.ATTR_MOBILE | Contact.ATTR_HOME, 3},
    {Contact.TEL, -1, Contact.ATTR_MOBILE | Contact.ATTR_WORK, 3},
    {Contact.TEL, -1, Contact.ATTR_FAX, 3},
    {Contact.TEL, -1, Contact.ATTR_FAX | Contact.ATTR_HOME, 3},
    {Contact.TEL, -1, Contact.ATTR_FAX | Contact.ATTR_WORK, 3},
    {Contact.EMAIL, -1, 0, 1}, {Contact.EMAIL, -1, Contact.ATTR_HOME, 1},
    {Contact.EMAIL, -1, Contact.ATTR_WORK, 1}, {Contact.URL, -1, 0, 4},
    {Contact.URL, -1, Contact.ATTR_HOME, 4}, {Contact.URL, -1, Contact.ATTR_WORK, 4},
    {Contact.BIRTHDAY, -1, 0, 2}, {Contact.NOTE, -1, 0, 0}
  };
  /**
   * Parallel to fieldMap, with one label per slot; indexOfLabel turns a label back into a slot
   * key.
   */
  public static final String[] fieldLabels = {
    "Family Name*", "Given Name*", "Company", "Title", "Telephone", "Telephone(Home)",
    "Telephone(Work)", "Mobile*", "Mobile(Home)", "Mobile(Work)", "Fax", "Fax(Home)",
    "Fax(Work)", "Email", "Email(Home)", "Email(Work)", "URL", "URL(Home)",
    "URL(Work)", "Birthday", "Note"
  };

  /**
   * Returns the position of a PIM field constant in fieldIds, or -1 when the constant is not
   * listed.
   */
  private static int indexOfField(int value) {
    for (int index = 0; index < fieldIds.length; index++) {
      if (fieldIds[index] == value) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Uses exact, case-sensitive matching and returns -1 for a label that is not listed.
   */
  protected static final int indexOfLabel(String query) {
    for (int index = 0; index < fieldLabels.length; index++) {
      if (fieldLabels[index].equals(query)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * fieldValues and fieldAttributes are indexed like fieldIds; a field with no attributes is
   * skipped entirely.
   */
  private void loadValues(Vector fieldValues, Vector fieldAttributes) {
    values = new Hashtable();

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      int[] attrs = (int[]) fieldAttributes.elementAt(fieldIndex);
      if (attrs == null || attrs.length <= 0) {
        continue;
      }

      // NAME values are string arrays. Element 0 (family) goes to slot 0 and element 1 (given) to
      // slot 1, and a later value overwrites an earlier one.
      if (fieldIds[fieldIndex] == Contact.NAME) {
        Vector nameValues = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < nameValues.size(); valueIndex++) {
          String[] names = (String[]) nameValues.elementAt(valueIndex);
          if (names != null && names.length > 0 && !ByteUtil.isEmpty(names[0])) {
            values.put(new Integer(0), names[0]);
          }
          if (names != null && names.length > 1 && !ByteUtil.isEmpty(names[1])) {
            values.put(new Integer(1), names[1]);
          }
        }
      } else if (fieldIds[fieldIndex] == Contact.BIRTHDAY) {
        // Every birthday Long is written to slot 19, so when there are several values only the
        // last one is kept.
        Vector birthdays = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < birthdays.size(); valueIndex++) {
          values.put(new Integer(19), birthdays.elementAt(valueIndex));
        }
      } else if (fieldIds[fieldIndex] != Contact.ADDR
          && fieldIds[fieldIndex] != Contact.REVISION
          && fieldIds[fieldIndex] != Contact.PHOTO
          && fieldIds[fieldIndex] != Contact.PUBLIC_KEY
          && fieldIds[fieldIndex] != Contact.CLASS) {
        String[] strings = (String[]) fieldValues.elementAt(fieldIndex);

        for (int valueIndex = 0; valueIndex < strings.length; valueIndex++) {
          if (strings[valueIndex] == null || strings[valueIndex].length() <= 0) {
            continue;
          }

          // A value goes to the row whose field matches and whose mask equals the value's
          // attributes reduced to fax, home, mobile and work. A TEL marked mobile and work
          // therefore lands in slot 9, and one marked only preferred is masked to 0 and lands in
          // slot 4. EMAIL marked work lands in slot 15.
          for (int mapIndex = 0; mapIndex < fieldMap.length; mapIndex++) {
            if (fieldMap[mapIndex][0] == fieldIds[fieldIndex]
                && fieldMap[mapIndex][2] == (attrs[valueIndex]
                    & (Contact.ATTR_FAX | Contact.ATTR_HOME | Contact.ATTR_MOBILE | Contact.ATTR_WORK))) {
              // Only phone numbers are moved. Other fields overwrite an occupied slot, and a
              // number is dropped when slots 4 to 9 are all full. A second plain number therefore
              // goes to slot 9 and is later written back with the mobile-and-work mask.
              if (fieldIds[fieldIndex] == Contact.TEL
                  && values.containsKey(new Integer(mapIndex))) {
                // An occupied phone slot moves the number to the first free slot from 9 down to 4.
                for (int slot = 9; slot >= 4; slot--) {
                  if (!values.containsKey(new Integer(slot))) {
                    values.put(new Integer(slot), strings[valueIndex]);
                    break;
                  }
                }
              } else {
                values.put(new Integer(mapIndex), strings[valueIndex]);
              }
            }
          }
        }
      }
    }
  }

  // Element 0 holds the values per field, element 1 their attributes.
  private Vector packValues() {
    Vector attributes = new Vector();
    Vector fieldValues = new Vector();
    Vector packed = new Vector();
    packed.addElement(fieldValues);
    packed.addElement(attributes);

    // Every field starts with null values and null attributes. A null attribute entry makes
    // saveToContact and replaceInContact skip that field.
    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      attributes.addElement(null);
      fieldValues.addElement(null);
    }

    // Slot 201 gets the current time on each pack. Its key is above the fieldMap range, so the
    // loop below never writes it out.
    values.put(new Integer(201), new Long(System.currentTimeMillis()));

    for (int mapIndex = 0; mapIndex < fieldMap.length; mapIndex++) {
      for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
        if (fieldIds[fieldIndex] != fieldMap[mapIndex][0]) {
          continue;
        }
        fieldValues.setElementAt(null, fieldIndex);
        attributes.setElementAt(null, fieldIndex);
      }
    }

    Vector names = new Vector();
    String[] name = new String[] {null, null};
    // The name field always gets one entry, even when both parts are null; the formatted name
    // gets one attribute, so a list without structured names is given the label.
    fieldValues.setElementAt(names, 0);
    attributes.setElementAt(new int[] {0}, 0);
    attributes.setElementAt(new int[] {0}, indexOfField(Contact.FORMATTED_NAME));
    names.addElement(name);

    // Hashtable key order is unspecified, so when one field has several values, their output order
    // follows key enumeration rather than slot number.
    Enumeration keys = values.keys();
    while (keys.hasMoreElements()) {
      Integer key = (Integer) keys.nextElement();
      int keyIndex = key.intValue();
      // Keys outside 0 to 20, such as 100, 200, 201 and -1, are not PIM fields here and are passed
      // over.
      if (keyIndex >= fieldMap.length || keyIndex < 0) {
        continue;
      }

      int fieldIndex = indexOfField(fieldMap[keyIndex][0]);

      // The name parts fill the shared array already placed at position 0 instead of adding new
      // values.
      if (keyIndex == 0 || keyIndex == 1) {
        String value = (String) values.get(key);
        if (keyIndex == 0) {
          name[0] = value;
        } else if (keyIndex == 1) {
          name[1] = value;
        }
        continue;
      }

      // Slot 19 replaces the birthday entry with a single date that has attribute 0.
      if (keyIndex == 19) {
        Vector birthday = new Vector();
        birthday.addElement(values.get(key));
        fieldValues.setElementAt(birthday, fieldIndex);
        attributes.setElementAt(new int[] {0}, fieldIndex);
        continue;
      }

      String value = (String) values.get(key);
      String[] oldValues = (String[]) fieldValues.elementAt(fieldIndex);
      int[] oldAttrs = (int[]) attributes.elementAt(fieldIndex);

      // Each other slot appends one value and its row's mask by copying into arrays one element
      // longer. For example, slots 4 and 7 both map to TEL and give two values with attributes 0
      // and ATTR_MOBILE, in enumeration order.
      String[] newValues = oldValues == null
          ? new String[1]
          : new String[oldValues.length + 1];
      if (oldValues != null) {
        System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
      }

      int[] newAttrs = oldAttrs == null
          ? new int[1]
          : new int[oldAttrs.length + 1];
      if (oldAttrs != null) {
        System.arraycopy(oldAttrs, 0, newAttrs, 0, oldAttrs.length);
      }

      newValues[newValues.length - 1] = value;
      newAttrs[newAttrs.length - 1] = fieldMap[keyIndex][2];
      fieldValues.setElementAt(newValues, fieldIndex);
      attributes.setElementAt(newAttrs, fieldIndex);
    }

    return packed;
  }

  /**
   * Starts with no slots, so getLabel gives "[New]" until a name is set.
   */
  public ContactRecord() {
    values = new Hashtable();
    category = 0;
    sortOrder = 0;
  }

  /**
   * The given table becomes the slot store itself, so changes made through this record also show
   * up in the caller's table.
   */
  public ContactRecord(Hashtable table) {
    values = table;
    category = 0;
    sortOrder = 0;
  }

  /**
   * Reads every field listed in fieldIds from the contact, adding one entry per position even for
   * unsupported fields so positions stay aligned. It then folds the result into slots with
   * loadValues.
   */
  public ContactRecord(ContactList contactList, Contact contact) {
    Vector fieldValues = new Vector();
    Vector attributes = new Vector();

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        attributes.addElement(null);
        fieldValues.addElement(null);
        continue;
      }

      int valueCount = contact.countValues(fieldIds[fieldIndex]);
      int[] attrs = new int[valueCount];

      for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
        attrs[valueIndex] = contact.getAttributes(fieldIds[fieldIndex], valueIndex);
      }
      attributes.addElement(attrs);

      // The container depends on the field's PIM data type: a Vector of string arrays, a Vector of
      // dates as Long, a Vector of byte arrays, an int array, or a string array.
      if (fieldIds[fieldIndex] == Contact.NAME || fieldIds[fieldIndex] == Contact.ADDR) {
        Vector names = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          names.addElement(contact.getStringArray(fieldIds[fieldIndex], valueIndex));
        }
        fieldValues.addElement(names);
      } else if (fieldIds[fieldIndex] == Contact.BIRTHDAY || fieldIds[fieldIndex] == Contact.REVISION) {
        Vector dates = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          dates.addElement(new Long(contact.getDate(fieldIds[fieldIndex], valueIndex)));
        }
        fieldValues.addElement(dates);
      } else if (fieldIds[fieldIndex] == Contact.PHOTO || fieldIds[fieldIndex] == Contact.PUBLIC_KEY) {
        Vector binaries = new Vector();
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          binaries.addElement(contact.getBinary(fieldIds[fieldIndex], valueIndex));
        }
        fieldValues.addElement(binaries);
      } else if (fieldIds[fieldIndex] == Contact.CLASS) {
        int[] intValues = new int[valueCount];
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          intValues[valueIndex] = contact.getInt(fieldIds[fieldIndex], valueIndex);
        }
        fieldValues.addElement(intValues);
      } else {
        String[] strings = new String[valueCount];
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          strings[valueIndex] = contact.getString(fieldIds[fieldIndex], valueIndex);
        }
        fieldValues.addElement(strings);

        // When the list has no structured name, the first formatted name becomes the given name at
        // position 0. This works because position 0 was filled before FORMATTED_NAME, at position
        // 3, is read; "Jo Smith" then lands in slot 1, and getLabel returns it unchanged.
        if (strings.length > 0 && fieldIds[fieldIndex] == Contact.FORMATTED_NAME && !contactList.isSupportedField(Contact.NAME)) {
          Vector names = new Vector();
          names.addElement(new String[] {null, strings[0]});
          fieldValues.setElementAt(names, 0);
          attributes.setElementAt(new int[] {0}, 0);
        }
      }
    }

    loadValues(fieldValues, attributes);
    category = 0;
  }

  /**
   * Adds the packed values to the contact and leaves its existing values in place.
   */
  final void saveToContact(ContactList contactList, Contact contact) {
    Vector packed = packValues();
    Vector fieldValues = (Vector) packed.elementAt(0);
    Vector attributes = (Vector) packed.elementAt(1);

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        continue;
      }

      int[] attrs = (int[]) attributes.elementAt(fieldIndex);
      // A null attribute entry means packValues produced nothing for that field, so the field is
      // left untouched.
      if (attrs == null) {
        continue;
      }
      int valueCount = attrs.length;

      if (fieldIds[fieldIndex] == Contact.NAME || fieldIds[fieldIndex] == Contact.ADDR) {
        Vector names = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          String[] stored = (String[]) names.elementAt(valueIndex);
          // The target array takes the list's size for this field. Only elements that the list
          // supports and that the stored array has are copied, and the rest stay null; e.g. a
          // stored two-part name written to a five-element array fills at most elements 0 and 1.
          String[] target = new String[contactList.stringArraySize(fieldIds[fieldIndex])];

          for (int targetIndex = 0; targetIndex < target.length; targetIndex++) {
            if (contactList.isSupportedArrayElement(fieldIds[fieldIndex], targetIndex) && targetIndex < stored.length) {
              target[targetIndex] = stored[targetIndex];
            }
          }
          contact.addStringArray(fieldIds[fieldIndex], attrs[valueIndex], target);
        }
      } else if (fieldIds[fieldIndex] == Contact.BIRTHDAY || fieldIds[fieldIndex] == Contact.REVISION) {
        Vector dates = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addDate(fieldIds[fieldIndex], attrs[valueIndex], ((Long) dates.elementAt(valueIndex)).longValue());
        }
      } else if (fieldIds[fieldIndex] == Contact.PHOTO || fieldIds[fieldIndex] == Contact.PUBLIC_KEY) {
        Vector binaries = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          byte[] bytes = (byte[]) binaries.elementAt(valueIndex);
          contact.addBinary(fieldIds[fieldIndex], attrs[valueIndex], bytes, 0, bytes.length);
        }
      } else if (fieldIds[fieldIndex] == Contact.CLASS) {
        int[] intValues = (int[]) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addInt(fieldIds[fieldIndex], attrs[valueIndex], intValues[valueIndex]);
        }
      } else if (fieldIds[fieldIndex] == Contact.FORMATTED_NAME && !contactList.isSupportedField(Contact.NAME)) {
        contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, getLabel());
      } else if (fieldIds[fieldIndex] != Contact.FORMATTED_NAME && fieldIds[fieldIndex] != Contact.FORMATTED_ADDR) {
        String[] stringValues = (String[]) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addString(fieldIds[fieldIndex], attrs[valueIndex], stringValues[valueIndex]);
        }
      }
    }
  }

  /**
   * Works like saveToContact, but first removes each supported field's existing values, so the
   * contact ends up holding only the packed values.
   */
  final void replaceInContact(ContactList contactList, Contact contact) {
    Vector packed = packValues();
    Vector fieldValues = (Vector) packed.elementAt(0);
    Vector attributes = (Vector) packed.elementAt(1);

    for (int fieldIndex = 0; fieldIndex < fieldIds.length; fieldIndex++) {
      if (!contactList.isSupportedField(fieldIds[fieldIndex])) {
        continue;
      }

      int countValues = contact.countValues(fieldIds[fieldIndex]);
      // Removal runs from the last index down, so the indexes still to be removed stay valid as
      // values shift.
      for (int valueIndex = countValues - 1; valueIndex >= 0; valueIndex--) {
        contact.removeValue(fieldIds[fieldIndex], valueIndex);
      }

      int[] attrs = (int[]) attributes.elementAt(fieldIndex);
      if (attrs == null) {
        continue;
      }
      int valueCount = attrs.length;

      if (fieldIds[fieldIndex] == Contact.NAME || fieldIds[fieldIndex] == Contact.ADDR) {
        Vector names = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          String[] stored = (String[]) names.elementAt(valueIndex);
          String[] target = new String[contactList.stringArraySize(fieldIds[fieldIndex])];

          for (int targetIndex = 0; targetIndex < target.length; targetIndex++) {
            if (contactList.isSupportedArrayElement(fieldIds[fieldIndex], targetIndex) && targetIndex < stored.length) {
              target[targetIndex] = stored[targetIndex];
            }
          }
          contact.addStringArray(fieldIds[fieldIndex], attrs[valueIndex], target);
        }
      } else if (fieldIds[fieldIndex] == Contact.BIRTHDAY || fieldIds[fieldIndex] == Contact.REVISION) {
        Vector dates = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addDate(fieldIds[fieldIndex], attrs[valueIndex], ((Long) dates.elementAt(valueIndex)).longValue());
        }
      } else if (fieldIds[fieldIndex] == Contact.PHOTO || fieldIds[fieldIndex] == Contact.PUBLIC_KEY) {
        Vector binaries = (Vector) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          byte[] bytes = (byte[]) binaries.elementAt(valueIndex);
          contact.addBinary(fieldIds[fieldIndex], attrs[valueIndex], bytes, 0, bytes.length);
        }
      } else if (fieldIds[fieldIndex] == Contact.CLASS) {
        int[] intValues = (int[]) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addInt(fieldIds[fieldIndex], attrs[valueIndex], intValues[valueIndex]);
        }
      } else if (fieldIds[fieldIndex] == Contact.FORMATTED_NAME && !contactList.isSupportedField(Contact.NAME)) {
        contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, getLabel());
      } else if (fieldIds[fieldIndex] != Contact.FORMATTED_NAME && fieldIds[fieldIndex] != Contact.FORMATTED_ADDR) {
        String[] stringValues = (String[]) fieldValues.elementAt(fieldIndex);
        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
          contact.addString(fieldIds[fieldIndex], attrs[valueIndex], stringValues[valueIndex]);
        }
      }
    }
  }

  /**
   * Returns true only when every character is above 255. An empty string also gives true, but
   * getLabel calls this only on non-empty text.
   */
  private static boolean isWideText(String value) {
    for (int index = 0; index < value.length(); index++) {
      if (value.charAt(index) <= 255) {
        return false;
      }
    }
    return true;
  }

  /**
   * A wide-character family name comes first with no space. Otherwise the label is the given name,
   * a space, then the family name, trimmed; given "Ann" and family "Lee" give "Ann Lee". An empty
   * result becomes "[New]".
   */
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
    if (familyName.length() > 0 && isWideText(familyName)) {
      result = new StringBuffer().append(familyName).append(givenName).toString();
    } else {
      result = new StringBuffer().append(givenName).append(" ").append(familyName).toString();
    }

    result = result.trim();
    if (result.length() == 0) {
      result = "[New]";
    }
    return result;
  }

  /**
   * Tries the plain, home and work email slots 13, 14 and 15 in turn, and returns "~" when all
   * three are empty.
   */
  protected final String getEmail() {
    String value = (String) values.get(new Integer(13));
    if (value == null || value.length() == 0) {
      value = (String) values.get(new Integer(14));
    }
    if (value == null || value.length() == 0) {
      value = (String) values.get(new Integer(15));
    }
    if (value == null || value.length() == 0) {
      value = "~";
    }
    return value;
  }

  /**
   * Returns slot 2, or "~" when that slot is missing or empty.
   */
  protected final String getCompany() {
    String value = (String) values.get(new Integer(2));
    if (value == null || value.length() == 0) {
      value = "~";
    }
    return value;
  }

  /**
   * Returns the first non-empty number in slot order 4 to 9, or an empty string when there is
   * none.
   */
  protected final String getPrimaryPhone() {
    String[] numbers = getPhoneNumbers();
    if (numbers == null || numbers.length == 0) {
      return "";
    }
    return numbers[0];
  }

  /**
   * Reads slot 200 as a Long or an Integer; a missing entry or any other type gives 0.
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
   * Makes two passes over slots 4 to 9: the first counts non-empty numbers to size the array, and
   * the second fills it in slot order. Returns null, not an empty array, when there are none.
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

  /**
   * Joins the non-empty numbers from slots 4 to 9 with ';', so numbers in slots 4 and 7 give
   * "a;b". Returns an empty string when there are none.
   */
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
   * Compares exact strings against slots 4 to 9, with no normalising of the number.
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
   * Name matching ignores case; phone matching is a plain case-sensitive substring test.
   */
  public final boolean accepts(String query) {
    String label = getLabel();
    if (label.toUpperCase().indexOf(query.toUpperCase()) != -1) {
      return true;
    }

    String[] numbers = getPhoneNumbers();
    if (numbers == null) {
      return false;
    }

    for (int index = 0; index < numbers.length; index++) {
      if (numbers[index].indexOf(query) != -1) {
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
   * With a positive category and preferred set, category 2 gives 20, category 3 gives 21 and any
   * other gives 14. Without preferred, any positive category gives 21. Otherwise the result is 28
   * when slot 100 is set, and 19 when it is not.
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

  /**
   * Slot -1 holds an Integer priority; when it is absent the priority is 0.
   */
  public final int getPriority() {
    if (values.get(new Integer(-1)) != null) {
      return ((Integer) values.get(new Integer(-1))).intValue();
    }
    return 0;
  }
}
