/*
 * Runs a small stack-based bytecode script as a screen widget. The constructor reads a function
 * table from the head of the code, sets up three fixed global slots, and then executes the code
 * that follows it. run is the interpreter; its stack holds Integers, byte arrays used as text,
 * Vectors used as lists, one-element int arrays holding code addresses, and objects such as images
 * and fonts. Opcode 46 calls built-ins for text, lists, binary packing, drawing into off-screen
 * images, key input and messages on engine.connection. callFunction later re-enters run at a named
 * function's stored address and returns the value it leaves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All interpreter state (pc, slots, result, graphics, drawTarget) lives in fields, so one screen
 * runs one piece of code at a time, and callFunction overwrites the pc and result of any earlier
 * run.
 */
public final class BytecodeScreen extends Widget {

  /**
   * Owner id given at construction; it is also stored as global slot 1 so scripts can read it.
   */
  private int ownerId;
  int offsetX;
  /**
   * Sent after originX in the message built by built-in 84.
   */
  int offsetY;
  /**
   * Horizontal origin given to the constructor; it is sent in the messages of built-ins 84 and 88.
   */
  int originX;
  int elapsedTime;
  // Marks that no server request of opcode 88 is pending
  private static int idleMarker = -1000000;
  /**
   * State of built-in 88: idleMarker when nothing is pending, idleMarker + 1 while a request is
   * pending, and any other value is a reply that the next call of 88 returns once.
   */
  int requestResult;
  /**
   * Raised by built-in 84 on the first type-9 screen that has the same scriptId and flag value 16.
   */
  int delay;
  /**
   * Shared engine that supplies the default font, screen size, resources and connection used by
   * built-ins.
   */
  private Engine engine;
  Vector pool;

  /**
   * Script id sent in outgoing messages; built-in 84 also uses it to find the screen whose delay
   * it raises.
   */
  int scriptId;
  
  /**
   * Mirrors global slot 2; setCurrentIndex keeps the two in step.
   */
  int currentIndex;
  /**
   * String constants; built-in 88 indexes them and built-in 86 returns them as byte arrays.
   */
  String[] stringTable;
  /**
   * Position of the next byte to read in code; readShort, readInt and every opcode advance it.
   */
  private int pc;
  /**
   * Value left by a top-level return (opcode 24); callFunction reads it after run ends.
   */
  private Object result;
  /**
   * Parallel to entryPoints: entryPoints[i] is the global slot that holds the code address of
   * functionNames[i].
   */
  private String functionNames[];
  private int entryPoints[];
  /**
   * Global variables, addressed by the non-negative indexes of the load, store and delete opcodes;
   * the constructor sets up slots 0 to 2.
   */
  private Vector slots;
  /**
   * Script bytecode: a function table header followed by executable code.
   */
  private byte[] code;
  /**
   * Flags given at construction; the only bit tested here is value 16, by built-in 84.
   */
  private int scriptFlags;
  /**
   * Off-screen images made by built-ins 44 and 45; scripts refer to them by their index in this
   * list.
   */
  Vector images;
  /**
   * Target for all drawing built-ins; it stays null until built-in 44 calls selectGraphics.
   */
  private Graphics graphics;
  /**
   * Font used for text, either a BitmapFont or a platform Font, chosen by built-in 59.
   */
  private Object drawTarget;
  private int[] anchors;

  /**
   * Updates the field and global slot 2 together, so script code that loads slot 2 sees the same
   * value. Slots are only ever grown or nulled, never shrunk, so slot 2 always exists here.
   */
  protected final void setCurrentIndex(int index) {
    currentIndex = index;
    slots.setElementAt(new Integer(index), 2);
  }

  /**
   * Reads the function table and then runs the script's top-level code at once, so construction
   * finishes only when that code stops, returns at top level or throws. Header layout, in
   * little-endian 16-bit words: a function count, then for each function a name length, the name
   * bytes decoded by ByteUtil.decode, and a global slot index.
   */
  public BytecodeScreen(String name, int which, int scriptId, int ownerId, String[] functionNames, String[] stringTable,
                        byte[] code, int originX, int flags) {
    super(name, 9, new Vector(), 42);
    // No request of built-in 88 is pending at the start.
    requestResult = idleMarker;
    delay = 0;
    // No current index yet; slot 2 is given the matching -1 below.
    currentIndex = -1;
    scriptFlags = 0;
    // Indexes 1-3 anchor at the bottom, 4-6 the middle and 7-9 the top, each left to right.
    anchors = new int[]{0, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.RIGHT,
        Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.HCENTER, Graphics.VCENTER | Graphics.RIGHT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT};
    pool = new Vector();
    engine = Papaya.engine;
    offsetX = 0;
    offsetY = 0;
    // Text is drawn with the engine's default font until built-in 59 picks another.
    drawTarget = engine.defaultFont;
    this.functionNames = null;
    entryPoints = null;
    this.scriptId = scriptId;
    this.originX = originX;
    this.ownerId = ownerId;
    this.stringTable = stringTable;
    this.code = code;
    scriptFlags = flags;
    // Fixed globals: slot 0 is null, slot 1 holds ownerId and slot 2 holds the current index.
    slots = new Vector();
    slots.addElement(null);
    slots.addElement(new Integer(this.ownerId));
    slots.addElement(new Integer(-1));
    // The header starts at byte 0.
    pc = 0;
    // The count is read as a signed 16-bit word, so bytes 02 00 give two entries.
    int count = readShort();
    this.functionNames = new String[count];
    entryPoints = new int[count];
    for (int i = 0; i < count; i++) {
      int nameLen = readShort();
      // ByteUtil.decode is given a position and a length and does not move pc, so pc is advanced
      // past the name on the next line.
      this.functionNames[i] = ByteUtil.decode(this.code, pc, nameLen);
      pc += nameLen;
      // The entry is a global slot index, not a code address; callFunction looks up the address
      // stored in that slot.
      entryPoints[i] = readShort();
    }

    // Must exist before the run below, because top-level code may already call image built-ins
    // such as 44 and 45.
    images = new Vector();
    // After the loop pc points just past the header, so execution starts at the first opcode, with
    // room for 20 stack values and no locals.
    run(new Object[20], new Vector(), 0);
  }

  /**
   * Truth rule shared by the conditional jumps, logical not and the sort order flag: null, the
   * Integer 0 and an empty Vector, byte array or int array are false. Any other value, including a
   * String or an image, is true.
   */
  private static boolean isTruthy(Object obj) {
    if (obj == null) return false;
    if (obj instanceof Integer) return ((Integer)obj).intValue() != 0;
    if (obj instanceof Vector) return ((Vector)obj).size() != 0;
    if (obj instanceof byte[]) return ((byte[])obj).length != 0;
    if (obj instanceof int[]) return ((int[])obj).length != 0;
    return true;
  }

  /**
   * Orders two script values. The same reference gives zero, and two Integers give their
   * difference. Two Vectors or two byte arrays compare element by element, with the shorter prefix
   * first. A null sorts before anything else, and other pairs fall back to hash codes. Example:
   * [1, 2] against [1, 2, 3] finds no differing element and returns 2 - 3 = -1.
   */
  private final int compareValues(Object a, Object b) {
    if (a == b) return 0;
    if (a instanceof Integer && b instanceof Integer)
      return ((Integer)a).intValue() - ((Integer)b).intValue();
    if (a instanceof Vector && b instanceof Vector) {
      Vector va = (Vector)a;
      Vector vb = (Vector)b;
      // The loop stops at the end of the shorter list, and the length difference then decides.
      for (int i = 0; i < va.size(); i++) {
        if (i >= vb.size()) break;
        int r = compareValues(va.elementAt(i), vb.elementAt(i));
        if (r != 0) return r;
      }
      return va.size() - vb.size();
    }
    if (a instanceof byte[] && b instanceof byte[]) {
      byte[] ba = (byte[])a;
      byte[] bb = (byte[])b;
      for (int i = 0; i < ba.length; i++) {
        if (i >= bb.length) break;
        // Bytes compare as signed values, so 0x80 (-128) sorts before 0x7F.
        if (ba[i] > bb[i]) return 1;
        if (ba[i] < bb[i]) return -1;
      }
      return ba.length - bb.length;
    }
    // Reached only for two values that are not the same reference and not a matching pair of
    // Integers, Vectors or byte arrays.
    if (a == null || b == null) return a == null ? -1 : 1;
    return a.hashCode() - b.hashCode();
  }

  /**
   * Deep-copies nested Vectors, building a new list at every level. Byte arrays, Integers and all
   * other values are shared with the source.
   */
  private final Object copyValue(Object obj) {
    if (obj == null) return obj;
    if (obj instanceof Vector) {
      Vector src = (Vector)obj;
      Vector dst = new Vector();
      for (int i = 0; i < src.size(); i++)
        dst.addElement(copyValue(src.elementAt(i)));
      return dst;
    }
    return obj;
  }

  // Interprets the script bytecode from pc until a stop or a top-level return.
  private final void run(Object[] stack, Vector localVars, int sp) {
    // running becomes false only at opcode 0 or a top-level return; an exception leaves the method
    // through the catch block instead.
    boolean running = true;

    while (running) {
      try {
        // Each opcode is a signed byte, and its operands follow it in code; multi-byte operands
        // are little-endian.
        switch (code[pc++]) {
          // Opcode 0 stops the interpreter and leaves result as it is.
          case 0:
            running = false;
            break;

          // Opcode 1 drops the top value without clearing its array entry.
          case 1:
            sp--;
            break;

          // Opcodes 2 and 3 jump by a signed one-byte offset when the top value is true or false,
          // and they leave that value on the stack. The offset counts from the byte after the
          // operand, so -2 jumps back onto the same opcode.
          case 2: {
            byte offset = code[pc++];
            if (isTruthy(stack[sp - 1]))
              pc += offset;
            break;
          }

          case 3: {
            byte offset = code[pc++];
            if (!isTruthy(stack[sp - 1]))
              pc += offset;
            break;
          }

          // Opcode 4 pushes 1 when the item is not in the container and 0 when it is; opcode 5 is
          // the opposite. Lists are searched with compareValues and byte arrays by substring of
          // their text form; any other container counts as not holding the item.
          case 4: {
            // The container is on top and the item below it, so the item was pushed first.
            Object container = stack[--sp];
            Object item = stack[--sp];
            int absent = 1;
            if (container instanceof Vector) {
              Vector list = (Vector) container;
              for (int i = 0; i < list.size(); i++) {
                if (compareValues(list.elementAt(i), item) == 0) {
                  absent = 0;
                  break;
                }
              }
            } else if (container instanceof byte[] && ByteUtil.asString(container).indexOf(ByteUtil.asString(item)) != -1) {
              absent = 0;
            }
            stack[sp++] = new Integer(absent);
            break;
          }

          case 5: {
            Object container = stack[--sp];
            Object item = stack[--sp];
            int present = 0;
            if (container instanceof Vector) {
              Vector list = (Vector) container;
              for (int i = 0; i < list.size(); i++) {
                if (compareValues(list.elementAt(i), item) == 0) {
                  present = 1;
                  break;
                }
              }
            } else if (container instanceof byte[] && ByteUtil.asString(container).indexOf(ByteUtil.asString(item)) != -1) {
              present = 1;
            }
            stack[sp++] = new Integer(present);
            break;
          }

          // Opcode 6 negates an Integer; opcode 7 pushes 1 for a false value and 0 for a true one.
          case 6: {
            int negated = -((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(negated);
            break;
          }

          case 7: {
            int inverted = isTruthy(stack[--sp]) ? 0 : 1;
            stack[sp++] = new Integer(inverted);
            break;
          }

          // Opcode 8 repeats a value: whichever operand is the Integer is the count, so both 3 *
          // text and text * 3 work. The list [1, 2] with count 2 gives [1, 2, 1, 2], a byte array
          // is copied count times into a new array, a count of 0 gives an empty result, and any
          // other operand type gives null.
          case 8: {
            Object factor = stack[--sp];
            Object operand = stack[--sp];
            // The swap puts the count in factor when the count was pushed first.
            if (!(factor instanceof Integer)) {
              Object swap = factor;
              factor = operand;
              operand = swap;
            }
            int times = ((Integer) factor).intValue();
            Object product;
            if (operand instanceof Integer) {
              product = new Integer(((Integer) operand).intValue() * times);
            } else if (operand instanceof Vector) {
              Vector list = (Vector) operand;
              Vector repeated = new Vector();
              for (int i = 0; i < times; i++) {
                for (int k = 0; k < list.size(); k++)
                  repeated.addElement(list.elementAt(k));
              }
              product = repeated;
            } else if (operand instanceof byte[]) {
              byte[] bytes = (byte[]) operand;
              byte[] repeated = new byte[bytes.length * times];
              for (int i = 0; i < times; i++)
                System.arraycopy(bytes, 0, repeated, i * bytes.length, bytes.length);
              product = repeated;
            } else {
              product = null;
            }
            stack[sp++] = product;
            break;
          }

          // Opcode 9 is Java integer division, which truncates toward zero: -7 / 2 gives -3. A
          // zero divisor throws, and the catch block ends the run.
          case 9: {
            int divisor = ((Integer) stack[--sp]).intValue();
            int dividend = ((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(dividend / divisor);
            break;
          }

          // Opcode 10 gives the Java remainder for Integers, whose sign follows the dividend (-7 %
          // 3 is -1). With a byte-array left side it formats that text, using the right side as
          // the arguments.
          case 10: {
            Object right = stack[--sp];
            Object left = stack[--sp];
            Object value;
            if (left instanceof Integer) {
              value = new Integer(((Integer) left).intValue() % ((Integer) right).intValue());
            } else if (left instanceof byte[]) {
              // printf-like formatting with %%, %d and %s
              byte[] format = (byte[]) left;
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              Object[] formatArgs;
              // A right side that is not a list becomes the only format argument; a list supplies
              // the arguments in order. Example: "%d-%s" with [5, "ab"] gives "5-ab".
              if (!(right instanceof Vector)) {
                formatArgs = new Object[]{right};
              } else {
                Vector list = (Vector) right;
                formatArgs = new Object[list.size()];
                for (int i = 0; i < list.size(); i++)
                  formatArgs[i] = list.elementAt(i);
              }
              int argIndex = 0;
              for (int i = 0; i < format.length; i++) {
                if (format[i] == '%') {
                  i++;
                  // After a percent sign only %, d and s (in either case) produce output; any
                  // other letter is dropped and uses no argument.
                  if (format[i] == '%') {
                    out.write('%');
                  } else if (format[i] == 'D' || format[i] == 'd') {
                    // %d writes the next argument in decimal, and %s copies the next argument's
                    // bytes unchanged.
                    byte[] digits = String.valueOf(((Integer) formatArgs[argIndex++]).intValue()).getBytes();
                    try {
                      out.write(digits);
                    } catch (IOException ex) { }
                  } else if (format[i] == 'S' || format[i] == 's') {
                    try {
                      out.write((byte[]) formatArgs[argIndex++]);
                    } catch (IOException ex) { }
                  }
                } else {
                  out.write(format[i]);
                }
              }
              // Closing a ByteArrayOutputStream has no effect; toByteArray still returns the
              // written bytes.
              out.close();
              value = out.toByteArray();
            } else {
              value = null;
            }
            stack[sp++] = value;
            break;
          }

          // Opcode 11 adds, and the type of the right operand picks the branch. Integers are
          // summed; lists and byte arrays are joined into new objects with the left side first, so
          // [1] + [2, 3] gives [1, 2, 3]. Any other right operand gives null.
          case 11: {
            Object right = stack[--sp];
            Object left = stack[--sp];
            Object sum;
            if (right instanceof Integer) {
              sum = new Integer(((Integer) right).intValue() + ((Integer) left).intValue());
            } else if (right instanceof Vector) {
              Vector rightList = (Vector) right;
              Vector leftList = (Vector) left;
              Vector joined = new Vector();
              for (int i = 0; i < leftList.size(); i++)
                joined.addElement(leftList.elementAt(i));
              for (int i = 0; i < rightList.size(); i++)
                joined.addElement(rightList.elementAt(i));
              sum = joined;
            } else if (right instanceof byte[]) {
              byte[] rightBytes = (byte[]) right;
              byte[] leftBytes = (byte[]) left;
              byte[] joined = new byte[rightBytes.length + leftBytes.length];
              System.arraycopy(leftBytes, 0, joined, 0, leftBytes.length);
              System.arraycopy(rightBytes, 0, joined, leftBytes.length, rightBytes.length);
              sum = joined;
            } else {
              sum = null;
            }
            stack[sp++] = sum;
            break;
          }

          // Opcodes 12 and 14 to 18 pop two Integers and push left minus right, left shift,
          // arithmetic right shift, and, or, and xor. The left operand is the one pushed first.
          case 12: {
            int right = ((Integer) stack[--sp]).intValue();
            int left = ((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(left - right);
            break;
          }

          // Opcode 13 reads an element. Lists and byte arrays accept a negative index counted from
          // the end, so -1 on a four-element list reads element 3, and a byte array yields a new
          // one-byte array. Int and String arrays take the index as given, and other containers
          // yield null. An index out of range throws, which ends the run.
          case 13: {
            Object index = stack[--sp];
            Object container = stack[--sp];
            Object element;
            if (container instanceof Vector) {
              Vector list = (Vector) container;
              int i = ((Integer) index).intValue();
              if (i < 0)
                i += list.size();
              element = list.elementAt(i);
            } else if (container instanceof byte[]) {
              byte[] bytes = (byte[]) container;
              int i = ((Integer) index).intValue();
              if (i < 0)
                i += bytes.length;
              element = new byte[]{bytes[i]};
            } else if (container instanceof int[]) {
              int[] ints = (int[]) container;
              element = new Integer(ints[((Integer) index).intValue()]);
            } else if (container instanceof String[]) {
              String[] strings = (String[]) container;
              element = strings[((Integer) index).intValue()];
            } else {
              element = null;
            }
            stack[sp++] = element;
            break;
          }

          case 14: {
            int shift = ((Integer) stack[--sp]).intValue();
            int value = ((Integer) stack[--sp]).intValue();
            // Java masks the shift count to its low five bits, so a shift of 33 acts as a shift of
            // 1.
            stack[sp++] = new Integer(value << shift);
            break;
          }

          case 15: {
            int shift = ((Integer) stack[--sp]).intValue();
            int value = ((Integer) stack[--sp]).intValue();
            // The shift keeps the sign: -8 >> 1 gives -4.
            stack[sp++] = new Integer(value >> shift);
            break;
          }

          case 16: {
            int right = ((Integer) stack[--sp]).intValue();
            int left = ((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(left & right);
            break;
          }

          case 17: {
            int right = ((Integer) stack[--sp]).intValue();
            int left = ((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(left | right);
            break;
          }

          case 18: {
            int right = ((Integer) stack[--sp]).intValue();
            int left = ((Integer) stack[--sp]).intValue();
            stack[sp++] = new Integer(left ^ right);
            break;
          }

          // Opcode 19 replaces a list or byte array on top with a shallow copy, so later in-place
          // changes do not reach the original.
          case 19: {
            Object value = stack[--sp];
            if (value instanceof Vector) {
              Vector list = (Vector) value;
              Vector copy = new Vector();
              for (int i = 0; i < list.size(); i++)
                copy.addElement(list.elementAt(i));
              stack[sp++] = copy;
              break;
            }
            if (value instanceof byte[]) {
              byte[] bytes = (byte[]) value;
              byte[] copy = new byte[bytes.length];
              System.arraycopy(bytes, 0, copy, 0, bytes.length);
              stack[sp++] = copy;
            }
            break;
          }

          // Opcode 20 takes the tail from start onward; a negative start counts from the end, so
          // start -1 on [a, b, c, d] gives [d].
          case 20: {
            int start = ((Integer) stack[--sp]).intValue();
            Object source = stack[--sp];
            Object slice;
            if (source instanceof Vector) {
              Vector list = (Vector) source;
              if (start < 0)
                start += list.size();
              Vector part = new Vector();
              for (int i = start; i < list.size(); i++)
                part.addElement(list.elementAt(i));
              slice = part;
            } else if (source instanceof byte[]) {
              byte[] bytes = (byte[]) source;
              if (start < 0)
                start += bytes.length;
              byte[] part = new byte[bytes.length - start];
              System.arraycopy(bytes, start, part, 0, part.length);
              slice = part;
            } else {
              slice = null;
            }
            stack[sp++] = slice;
            break;
          }

          // Opcode 21 takes the head before end; end -2 on a four-element list gives its first two
          // elements.
          case 21: {
            int end = ((Integer) stack[--sp]).intValue();
            Object source = stack[--sp];
            Object slice;
            if (source instanceof Vector) {
              Vector list = (Vector) source;
              if (end < 0)
                end += list.size();
              Vector part = new Vector();
              for (int i = 0; i < end; i++)
                part.addElement(list.elementAt(i));
              slice = part;
            } else if (source instanceof byte[]) {
              byte[] bytes = (byte[]) source;
              if (end < 0)
                end += bytes.length;
              byte[] part = new byte[end];
              System.arraycopy(bytes, 0, part, 0, end);
              slice = part;
            } else {
              slice = null;
            }
            stack[sp++] = slice;
            break;
          }

          // Opcode 22 takes the half-open range from start to end, each counted from the end when
          // negative: start 1 and end -1 on [a, b, c, d] give [b, c].
          case 22: {
            int end = ((Integer) stack[--sp]).intValue();
            int start = ((Integer) stack[--sp]).intValue();
            Object source = stack[--sp];
            Object slice;
            if (source instanceof Vector) {
              Vector list = (Vector) source;
              if (start < 0)
                start += list.size();
              if (end < 0)
                end += list.size();
              Vector part = new Vector();
              for (int i = start; i < end; i++)
                part.addElement(list.elementAt(i));
              slice = part;
            } else if (source instanceof byte[]) {
              byte[] bytes = (byte[]) source;
              if (start < 0)
                start += bytes.length;
              if (end < 0)
                end += bytes.length;
              byte[] part = new byte[end - start];
              System.arraycopy(bytes, start, part, 0, end - start);
              slice = part;
            } else {
              slice = null;
            }
            stack[sp++] = slice;
            break;
          }

          // Opcode 23 drops as many values as its signed byte operand says.
          case 23:
            sp -= code[pc++];
            break;

          // Opcode 24 returns. With sp at 1 or less this is the outermost level of the run: the
          // top value becomes result and the loop stops. Otherwise the stack ends with the saved
          // locals, the return address and the return value, as opcode 47 and the callee left
          // them. Those three are replaced by the return value, and execution resumes in the
          // caller with its own locals.
          case 24: {
            if (sp <= 1) {
              result = stack[sp - 1];
              running = false;
              break;
            }
            Object returnValue = stack[--sp];
            int[] returnAddress = (int[]) stack[--sp];
            Vector savedLocals = (Vector) stack[--sp];
            stack[sp++] = returnValue;
            pc = returnAddress[0];
            localVars = savedLocals;
            break;
          }

          // Opcodes 25 and 26 are the two-byte-offset forms of 2 and 3, and they also keep the
          // tested value on the stack.
          case 25: {
            int offset = readShort();
            if (isTruthy(stack[sp - 1]))
              pc += offset;
            break;
          }

          case 26: {
            int offset = readShort();
            if (!isTruthy(stack[sp - 1]))
              pc += offset;
            break;
          }

          // Opcode 27 stores the popped value. A negative 16-bit index names local -index - 1, so
          // -1 is local 0 and -3 is local 2; any other index names a global slot. The target
          // Vector is first grown with null entries as needed: storing into local 5 when there are
          // two locals makes six.
          case 27: {
            int index = readShort();
            if (index < 0) {
              int local = -index - 1;
              if (local > localVars.size() - 1)
                localVars.setSize(local + 1);
              localVars.setElementAt(stack[--sp], local);
              break;
            }
            if (index > slots.size() - 1)
              slots.setSize(index + 1);
            slots.setElementAt(stack[--sp], index);
            break;
          }

          // Opcode 28 clears a local or global by storing null. The Vector never shrinks, and an
          // index past its end is ignored.
          case 28: {
            int index = readShort();
            if (index < 0) {
              int local = -index - 1;
              if (local < localVars.size())
                localVars.setElementAt(null, local);
              break;
            }
            if (index < slots.size())
              slots.setElementAt(null, index);
            break;
          }

          // Opcode 29 pops a list or int array and pushes its first count elements in order,
          // growing the stack first; int elements are boxed as Integers.
          case 29: {
            Object source = stack[--sp];
            int count = readShort();
            if (source instanceof Vector) {
              Vector list = (Vector) source;
              // The array must hold sp + count entries; the new array also gets 20 spare entries.
              if (sp - 1 + count >= stack.length) {
                Object grown[] = new Object[sp + count + 20];
                System.arraycopy(stack, 0, grown, 0, sp);
                stack = grown;
              }
              for (int i = 0; i < count; i++)
                stack[sp++] = list.elementAt(i);
              break;
            }
            if (source instanceof int[]) {
              int[] ints = (int[]) source;
              if (sp - 1 + count >= stack.length) {
                Object grown[] = new Object[sp + count + 20];
                System.arraycopy(stack, 0, grown, 0, sp);
                stack = grown;
              }
              for (int i = 0; i < count; i++)
                stack[sp++] = new Integer(ints[i]);
            }
            break;
          }

          case 31: {
            // The stack grows by 20 entries whenever fewer than two free entries remain. Only this
            // call's local reference is replaced; the caller's array is left behind.
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            // Opcode 31 pushes a 32-bit little-endian constant; bytes 01 02 00 00 give 513.
            stack[sp++] = new Integer(readInt());
            break;
          }

          // Opcode 32 pushes a local or global named by a signed 16-bit index, encoded as in
          // opcode 27. A variable that was never stored, or lies past the end, reads as null.
          case 32: {
            int index = readShort();
            Object value;
            if (index < 0) {
              int local = -index - 1;
              if (local < localVars.size())
                value = localVars.elementAt(local);
              else
                value = null;
            } else if (index < slots.size()) {
              value = slots.elementAt(index);
            } else {
              value = null;
            }
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = value;
            break;
          }

          // Opcode 33 gathers the top count values into a new list in push order: a, b, c with
          // count 3 give [a, b, c].
          case 33: {
            int count = readShort();
            Vector list = new Vector();
            for (int i = sp - count; i < sp; i++)
              list.addElement(stack[i]);
            sp -= count;
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = list;
            break;
          }

          // Opcode 34 pushes a byte-array literal: a 16-bit length and then that many bytes copied
          // out of code, which pc then skips.
          case 34: {
            int length = readShort();
            byte[] bytes = new byte[length];
            System.arraycopy(code, pc, bytes, 0, length);
            pc += length;
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = bytes;
            break;
          }

          // Opcode 35 jumps unconditionally by a signed 16-bit offset counted from the byte after
          // the operand. At position 10 with operand 05 00, pc becomes 13 + 5 = 18.
          case 35: {
            int offset = readShort();
            pc += offset;
            break;
          }

          // Opcodes 36 and 37 pop the tested value, unlike 25 and 26, and jump by a 16-bit offset
          // when it is true or false.
          case 36: {
            int offset = readShort();
            if (isTruthy(stack[--sp]))
              pc += offset;
            break;
          }

          case 37: {
            int offset = readShort();
            if (!isTruthy(stack[--sp]))
              pc += offset;
            break;
          }

          // Opcode 38 is the one-byte-offset form of 35.
          case 38: {
            byte offset = code[pc++];
            pc += offset;
            break;
          }

          // Opcode 39 pushes a signed 16-bit constant; bytes FE FF give -2.
          case 39: {
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = new Integer(readShort());
            break;
          }

          // Opcodes 40 to 45 compare the value pushed first with the one on top through
          // compareValues. They push 1 or 0 for less, greater, less-or-equal, greater-or-equal,
          // equal and not equal.
          case 40: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp < 0 ? 1 : 0);
            break;
          }

          case 41: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp > 0 ? 1 : 0);
            break;
          }

          case 42: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp <= 0 ? 1 : 0);
            break;
          }

          case 43: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp >= 0 ? 1 : 0);
            break;
          }

          case 44: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp == 0 ? 1 : 0);
            break;
          }

          case 45: {
            int cmp = compareValues(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = new Integer(cmp != 0 ? 1 : 0);
            break;
          }

          // Built-in function call; a negative argument count spreads a trailing list
          case 46: {
            // The operands are a function id byte and a signed argument-count byte. A negative
            // count means the top value is a list to spread: a count of -3 with a four-element
            // list gives 2 + 4 = 6 arguments, the list's elements coming after the two pushed
            // before it.
            byte functionId = code[pc++];
            int argCount;
            if ((argCount = code[pc++]) < 0) {
              Object spread = stack[--sp];
              if (spread instanceof Vector) {
                Vector list = (Vector) spread;
                if (sp - 1 + list.size() >= stack.length) {
                  Object grown[] = new Object[sp + list.size() + 20];
                  System.arraycopy(stack, 0, grown, 0, sp);
                  stack = grown;
                }
                for (int i = 0; i < list.size(); i++)
                  stack[sp++] = list.elementAt(i);
                argCount = -argCount - 1 + list.size();
              }
            }
            // Arguments are copied off the stack in push order, so args[0] is the first one
            // pushed.
            Object args[] = new Object[argCount];
            System.arraycopy(stack, sp - argCount, args, 0, argCount);
            sp -= argCount;
            // Built-ins that produce nothing leave callResult null, and it is still pushed below,
            // so each completed call leaves exactly one value.
            Object callResult = null;
            switch (functionId) {
              case 0: {
                // Built-in 0 busy-waits for args[0] milliseconds, yielding the thread between
                // checks.
                long until = ((Integer) args[0]).intValue() + System.currentTimeMillis();
                Thread.yield();
                while (until > System.currentTimeMillis())
                  Thread.yield();
                break;
              }

              // Built-in 1 takes the absolute value of the next int from generator args[1]
              // (generator 0 when there is no second argument) and reduces it modulo args[0] when
              // that is given, so an argument of 6 gives 0 to 5.
              case 1: {
                int value = Math.abs(argCount <= 1 ? randoms[0].nextInt()
                    : randoms[((Integer) args[1]).intValue()].nextInt());
                if (argCount > 0)
                  value %= ((Integer) args[0]).intValue();
                callResult = new Integer(value);
                break;
              }

              // Built-ins 2, 3 and 4 give the absolute value, a one-byte array holding the
              // argument's low byte, and the hexadecimal digits as bytes.
              case 2:
                callResult = new Integer(Math.abs(((Integer) args[0]).intValue()));
                break;

              case 3:
                callResult = new byte[]{(byte) ((Integer) args[0]).intValue()};
                break;

              case 4:
                callResult = Integer.toHexString((Integer) args[0]).getBytes();
                break;

              // Built-in 5 builds a list of Integers. One argument n gives 0 to n - 1. Otherwise
              // it takes start, end and an optional step, stopping before end in the step's
              // direction, so (10, 0, -3) gives [10, 7, 4, 1]; a zero step gives an empty list.
              case 5: {
                if (argCount == 1) {
                  int count = ((Integer) args[0]).intValue();
                  Vector range = new Vector();
                  for (int i = 0; i < count; i++)
                    range.addElement(new Integer(i));
                  callResult = range;
                  break;
                }
                int step = 1;
                if (argCount >= 3)
                  step = ((Integer) args[2]).intValue();
                int start = ((Integer) args[0]).intValue();
                int end = ((Integer) args[1]).intValue();
                Vector range = new Vector();
                for (int i = start; step > 0 && i < end || step < 0 && i > end; i += step)
                  range.addElement(new Integer(i));
                callResult = range;
                break;
              }

              // Built-in 6 gives the clock in milliseconds cut to 32 bits, divided by args[0] when
              // that is given.
              case 6: {
                int now = (int) System.currentTimeMillis();
                callResult = new Integer(argCount == 0 ? now : now / ((Integer) args[0]).intValue());
                break;
              }

              // Built-in 7 renders an Integer as decimal text bytes.
              case 7:
                callResult = String.valueOf(((Integer) args[0]).intValue()).getBytes();
                break;

              // Built-ins 8 and 9 call sinDegrees with a whole-degree angle; 9 uses 90 minus the
              // angle, so 9 of 0 equals 8 of 90.
              case 8:
                callResult = new Integer(sinDegrees(((Integer) args[0]).intValue()));
                break;

              case 9:
                callResult = new Integer(sinDegrees(90 - ((Integer) args[0]).intValue()));
                break;

              // Built-in 10 gives the length of a list, byte array or int array, and null for
              // anything else.
              case 10:
                if (args[0] instanceof Vector) {
                  callResult = new Integer(((Vector) args[0]).size());
                  break;
                }
                if (args[0] instanceof byte[]) {
                  callResult = new Integer(((byte[]) args[0]).length);
                  break;
                }
                if (args[0] instanceof int[])
                  callResult = new Integer(((int[]) args[0]).length);
                break;

              // Built-in 11 makes a shallow copy of a list; 12 deep-copies nested lists through
              // copyValue.
              case 11:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  Vector copy = new Vector();
                  for (int i = 0; i < list.size(); i++)
                    copy.addElement(list.elementAt(i));
                  callResult = copy;
                }
                break;

              case 12:
                callResult = copyValue(args[0]);
                break;

              // Built-ins 13, 14 and 15 give the minimum, maximum and sum of their Integer
              // arguments when there are several, or of a single list's elements. An empty list,
              // or a single argument that is not a list, gives 0.
              case 13: {
                int min;
                if (argCount > 1) {
                  min = 0;
                  for (int i = 0; i < argCount; i++) {
                    // The first element seeds min, so the starting 0 never competes with real
                    // values.
                    if (i == 0 || ((Integer) args[i]).intValue() < min)
                      min = ((Integer) args[i]).intValue();
                  }
                } else if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  min = 0;
                  for (int i = 0; i < list.size(); i++) {
                    if (i == 0 || ((Integer) list.elementAt(i)).intValue() < min)
                      min = ((Integer) list.elementAt(i)).intValue();
                  }
                } else {
                  min = 0;
                }
                callResult = new Integer(min);
                break;
              }

              case 14: {
                int max;
                if (argCount > 1) {
                  max = 0;
                  for (int i = 0; i < argCount; i++) {
                    if (i == 0 || ((Integer) args[i]).intValue() > max)
                      max = ((Integer) args[i]).intValue();
                  }
                } else if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  max = 0;
                  for (int i = 0; i < list.size(); i++) {
                    if (i == 0 || ((Integer) list.elementAt(i)).intValue() > max)
                      max = ((Integer) list.elementAt(i)).intValue();
                  }
                } else {
                  max = 0;
                }
                callResult = new Integer(max);
                break;
              }

              case 15: {
                int sum;
                if (argCount > 1) {
                  sum = 0;
                  for (int i = 0; i < argCount; i++)
                    sum += ((Integer) args[i]).intValue();
                } else if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  sum = 0;
                  for (int i = 0; i < list.size(); i++)
                    sum += ((Integer) list.elementAt(i)).intValue();
                } else {
                  sum = 0;
                }
                callResult = new Integer(sum);
                break;
              }

              // Built-ins 16 to 19 change a list in place: append; remove and return the element
              // at an index (the last by default, negative counted from the end); insert at an
              // index; and remove every element equal to args[1].
              case 16:
                if (args[0] instanceof Vector)
                  ((Vector) args[0]).addElement(args[1]);
                break;

              case 17:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  int index;
                  if (argCount == 2)
                    index = ((Integer) args[1]).intValue();
                  else
                    index = -1;
                  if (index < 0)
                    index += list.size();
                  callResult = list.elementAt(index);
                  list.removeElementAt(index);
                }
                break;

              case 18:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  int index = ((Integer) args[1]).intValue();
                  if (index < 0)
                    index += list.size();
                  list.insertElementAt(args[2], index);
                }
                break;

              // Removal uses Vector.removeElement, which matches with equals rather than
              // compareValues. For byte arrays equals is identity, so only that very array object
              // is removed.
              case 19:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  while (list.removeElement(args[1])) ;
                }
                break;

              // Built-in 20 gives the first position of args[1] in a list, matched by
              // compareValues. The search runs from an optional start to an optional end, either
              // of which may count from the end, and gives -1 when nothing matches.
              case 20:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  int start;
                  if (argCount > 2)
                    start = ((Integer) args[2]).intValue();
                  else
                    start = 0;
                  if (start < 0)
                    start += list.size();
                  int end;
                  if (argCount > 3)
                    end = ((Integer) args[3]).intValue();
                  else
                    end = list.size();
                  if (end < 0)
                    end += list.size();
                  int found = -1;
                  for (; start < end; start++) {
                    if (compareValues(args[1], list.elementAt(start)) == 0) {
                      found = start;
                      break;
                    }
                  }
                  callResult = new Integer(found);
                }
                break;

              // Built-in 21 reverses a list or byte array in place through a temporary copy and
              // returns null.
              case 21:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  Vector reversed = new Vector();
                  for (int i = 0; i < list.size(); i++)
                    reversed.addElement(list.elementAt(list.size() - 1 - i));
                  for (int i = 0; i < list.size(); i++)
                    list.setElementAt(reversed.elementAt(i), i);
                  break;
                }
                if (args[0] instanceof byte[]) {
                  byte[] bytes = (byte[]) args[0];
                  byte[] copy = new byte[bytes.length];
                  System.arraycopy(bytes, 0, copy, 0, bytes.length);
                  for (int i = 0; i < bytes.length; i++)
                    bytes[i] = copy[copy.length - 1 - i];
                }
                break;

              // Built-in 22 counts list elements equal to args[1] by compareValues, or bytes in a
              // byte array equal to only the first byte of args[1].
              case 22:
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  int count = 0;
                  for (int i = 0; i < list.size(); i++) {
                    if (compareValues(args[1], list.elementAt(i)) == 0)
                      count++;
                  }
                  callResult = new Integer(count);
                  break;
                }
                if (args[0] instanceof byte[]) {
                  byte[] bytes = (byte[]) args[0];
                  byte[] wanted = (byte[]) args[1];
                  int count = 0;
                  for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == wanted[0])
                      count++;
                  }
                  callResult = new Integer(count);
                }
                break;

              // Built-in 23 sorts a list in place by compareValues, ascending unless a true second
              // argument asks for descending. Each position is compared with every later one and
              // the pair swapped when out of order, so n elements take about n*n/2 comparisons;
              // equal elements are never swapped.
              case 23: {
                boolean descending = false;
                if (argCount > 1)
                  descending = isTruthy(args[1]);
                if (args[0] instanceof Vector) {
                  Vector list = (Vector) args[0];
                  for (int i = 0; i < list.size(); i++) {
                    for (int k = i + 1; k < list.size(); k++) {
                      int cmp = compareValues(list.elementAt(i), list.elementAt(k));
                      // With descending true, the xor flips the test, so a pair is swapped when
                      // cmp is negative.
                      if (cmp != 0 && ((cmp > 0) ^ descending)) {
                        Object swap = list.elementAt(i);
                        list.setElementAt(list.elementAt(k), i);
                        list.setElementAt(swap, k);
                      }
                    }
                  }
                }
                break;
              }

              // Built-in 24 parses the text form as a decimal int; text that is not a number
              // throws and ends the run.
              case 24:
                callResult = new Integer(Integer.parseInt(ByteUtil.asString(args[0])));
                break;

              // Built-in 25 gives the first byte as a value from 0 to 255.
              case 25:
                callResult = new Integer(((byte[]) args[0])[0] & 0xff);
                break;

              case 26: {
                // Split on a separator, or on whitespace when only the text is given
                int limit = 0;
                // With a separator, each occurrence splits and empty parts are kept, so "a,,b"
                // split by "," gives [a, , b]. A positive limit caps the count of parts, the last
                // one holding the unsplit rest: limit 2 gives [a, ,b]. With text alone, whitespace
                // bytes split and empty parts are skipped, so "a  b " gives [a, b].
                byte[] text = (byte[]) args[0];
                byte[] separator;
                if (argCount > 1) {
                  separator = (byte[]) args[1];
                  if (argCount > 2)
                    limit = ((Integer) args[2]).intValue();
                } else {
                  // A one-byte separator makes each whitespace match consume exactly one byte
                  // below.
                  separator = new byte[1];
                }
                Vector parts = new Vector();
                // The limit applies only when a separator was given.
                while (argCount <= 1 || limit <= 0 || parts.size() + 1 < limit) {
                  int found = -1;
                  for (int pos = 0; pos <= text.length - separator.length; pos++) {
                    if (argCount == 1) {
                      if (text[pos] == ' ' || text[pos] == '\r' || text[pos] == '\n' || text[pos] == '\t') {
                        found = pos;
                        break;
                      }
                    } else {
                      boolean match = true;
                      for (int k = 0; k < separator.length; k++)
                        match = match && text[pos + k] == separator[k];
                      if (match) {
                        found = pos;
                        break;
                      }
                    }
                  }
                  if (found == -1)
                    break;
                  if (argCount > 1 || found > 0) {
                    byte[] part = new byte[found];
                    System.arraycopy(text, 0, part, 0, found);
                    parts.addElement(part);
                  }
                  // The part and its separator are cut from the front, and the rest is searched
                  // again.
                  byte[] rest = new byte[text.length - found - separator.length];
                  System.arraycopy(text, found + separator.length, rest, 0, text.length - found - separator.length);
                  text = rest;
                }
                // With a separator the trailing part is always kept, even when empty ("a," gives
                // [a, ]); in whitespace mode it is kept only when not empty.
                if (argCount > 1 || text.length > 0)
                  parts.addElement(text);
                callResult = parts;
                break;
              }

              // Built-in 27 joins a list of byte arrays with args[0] between neighbours: "-" and
              // [a, b, c] give "a-b-c", and an empty list gives an empty array.
              case 27: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] separator = (byte[]) args[0];
                Vector parts = (Vector) args[1];
                for (int i = 0; i < parts.size(); i++) {
                  if (i > 0)
                    out.write(separator);
                  out.write((byte[]) parts.elementAt(i));
                }
                out.close();
                callResult = out.toByteArray();
                break;
              }

              // Built-in 28 trims spaces, tabs, carriage returns and line feeds from both ends;
              // text made only of whitespace becomes empty, because end stops at start.
              case 28: {
                byte[] text = (byte[]) args[0];
                int start = 0;
                int end = text.length;
                for (; start < text.length && (text[start] == ' ' || text[start] == '\n' || text[start] == '\r' || text[start] == '\t'); start++) ;
                for (; end > start && (text[end - 1] == ' ' || text[end - 1] == '\n' || text[end - 1] == '\r' || text[end - 1] == '\t'); end--) ;
                byte[] trimmed = new byte[end - start];
                System.arraycopy(text, start, trimmed, 0, end - start);
                callResult = trimmed;
                break;
              }

              // Built-in 29 gives the first, and 30 the last, position where args[1] occurs in
              // args[0]. It tries start positions from an optional start up to, but not including,
              // an optional end, and gives -1 when nothing matches. For "hello" and "l", 29 gives
              // 2 and 30 gives 3.
              case 29:
              case 30: {
                byte[] haystack = (byte[]) args[0];
                byte[] needle = (byte[]) args[1];
                int start;
                if (argCount > 2)
                  start = ((Integer) args[2]).intValue();
                else
                  start = 0;
                if (start < 0)
                  start += haystack.length;
                int end;
                if (argCount > 3)
                  end = ((Integer) args[3]).intValue();
                else
                  end = haystack.length;
                if (end < 0)
                  end += haystack.length;
                int found = -1;
                // A match must fit entirely inside haystack, but it may run past end.
                for (int pos = start; pos < end && pos <= haystack.length - needle.length; pos++) {
                  boolean match = true;
                  int k;
                  for (k = 0; k < needle.length; k++)
                    match = match && haystack[pos + k] == needle[k];
                  if (match) {
                    found = pos;
                    if (functionId == 29)
                      break;
                  }
                }
                callResult = new Integer(found);
                break;
              }

              // Built-in 31 replaces every occurrence of target, scanning left to right, and skips
              // past each inserted replacement so it is never rescanned: "aaa" with a replaced by
              // bb gives "bbbbbb".
              case 31: {
                byte[] text = (byte[]) args[0];
                byte[] target = (byte[]) args[1];
                byte[] replacement = (byte[]) args[2];
                for (int pos = 0; pos <= text.length - target.length; pos++) {
                  boolean match = true;
                  for (int k = 0; k < target.length; k++)
                    match = match && text[pos + k] == target[k];
                  if (match) {
                    byte[] replaced = new byte[text.length - target.length + replacement.length];
                    System.arraycopy(text, 0, replaced, 0, pos);
                    System.arraycopy(replacement, 0, replaced, pos, replacement.length);
                    System.arraycopy(text, pos + target.length, replaced, pos + replacement.length,
                        text.length - pos - target.length);
                    text = replaced;
                    // Together with the loop's increment, the next check starts right after the
                    // replacement.
                    pos += replacement.length - 1;
                  }
                }
                callResult = text;
                break;
              }

              case 32: {
                // Packs values by a layout of b, h, i, s and o codes
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Values are taken from the list in layout order. b writes the low byte; h and i
                // write little-endian 16-bit and 32-bit values; s writes a 16-bit length and then
                // the bytes; o writes ByteUtil.serialize output. Layout "hs" with [258, "ab"]
                // gives 02 01 02 00 and then the two bytes of ab. Other layout bytes write nothing
                // and use no value.
                byte[] layout = (byte[]) args[0];
                Vector values = (Vector) args[1];
                int valueIndex = 0;
                for (int i = 0; i < layout.length; i++) {
                  if (layout[i] == 'b') {
                    out.write(((Integer) values.elementAt(valueIndex++)).intValue());
                  } else if (layout[i] == 'h') {
                    int value = ((Integer) values.elementAt(valueIndex++)).intValue();
                    out.write(value & 0xff);
                    out.write((value >> 8) & 0xff);
                  } else if (layout[i] == 'i') {
                    int value = ((Integer) values.elementAt(valueIndex++)).intValue();
                    out.write(value & 0xff);
                    out.write((value >> 8) & 0xff);
                    out.write((value >> 16) & 0xff);
                    out.write(value >>> 24);
                  } else if (layout[i] == 's') {
                    byte[] bytes = (byte[]) values.elementAt(valueIndex++);
                    int length = bytes.length;
                    out.write(length & 0xff);
                    out.write((length >> 8) & 0xff);
                    out.write(bytes);
                  } else if (layout[i] == 'o') {
                    out.write(ByteUtil.serialize(values.elementAt(valueIndex++)));
                  }
                }
                out.close();
                callResult = out.toByteArray();
                break;
              }

              // Built-in 33 reverses 32 with the same layout codes, reading from args[1]. b gives
              // 0 to 255, h an unsigned 16-bit value, i a full 32-bit int, s a length-prefixed
              // byte array, and o an object from ByteUtil.readObject; b past the end of the input
              // gives -1.
              case 33: {
                byte[] layout = (byte[]) args[0];
                ByteArrayInputStream in = new ByteArrayInputStream((byte[]) args[1]);
                Vector values = new Vector();
                for (int i = 0; i < layout.length; i++) {
                  if (layout[i] == 'b') {
                    values.addElement(new Integer(in.read()));
                  } else if (layout[i] == 'h') {
                    values.addElement(new Integer(in.read() | (in.read() << 8)));
                  } else if (layout[i] == 'i') {
                    values.addElement(new Integer(in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24)));
                  } else if (layout[i] == 's') {
                    int length = in.read() | (in.read() << 8);
                    byte[] bytes = new byte[length];
                    in.read(bytes);
                    values.addElement(bytes);
                  } else if (layout[i] == 'o') {
                    values.addElement(ByteUtil.readObject(in));
                  }
                }
                callResult = values;
                break;
              }

              // Built-ins 34 and 35 convert a value to bytes and back through ByteUtil.
              case 34:
                callResult = ByteUtil.serialize(args[0]);
                break;

              case 35:
                callResult = ByteUtil.deserialize((byte[]) args[0]);
                break;

              // Built-ins 36 to 39 work on the text form: a substring from args[1] to the end or
              // to args[2], the length in characters, lower case, and upper case. Text results are
              // encoded back to bytes.
              case 36:
                if (argCount == 2) {
                  callResult = ByteUtil.encode(ByteUtil.asString(args[0]).substring(((Integer) args[1]).intValue()));
                  break;
                }
                callResult = ByteUtil.encode(ByteUtil.asString(args[0]).substring(((Integer) args[1]).intValue(), ((Integer) args[2]).intValue()));
                break;

              case 37:
                callResult = new Integer(ByteUtil.asString(args[0]).length());
                break;

              case 38:
                callResult = ByteUtil.encode(ByteUtil.asString(args[0]).toLowerCase());
                break;

              case 39:
                callResult = ByteUtil.encode(ByteUtil.asString(args[0]).toUpperCase());
                break;

              // Built-in 40 makes a list of args[0] Integer zeros; zero or a negative count gives
              // an empty list.
              case 40: {
                Vector zeros = new Vector();
                for (int i = 0; i < ((Integer) args[0]).intValue(); i++)
                  zeros.addElement(new Integer(0));
                callResult = zeros;
                break;
              }

              // Built-in 41 sends a message whose first element is 16, followed by the names not
              // yet in engine.resources; it is sent even when every name is already present.
              case 41: {
                Vector request = new Vector();
                request.addElement(new Integer(16));
                for (int i = 0; i < args.length; i++) {
                  if (engine.resources.get(ByteUtil.asString(args[i])) == null)
                    request.addElement(ByteUtil.asString(args[i]));
                }
                engine.connection.send(request);
                break;
              }

              // Built-in 42 reads a loaded resource by name, giving null when it is absent.
              case 42:
                callResult = engine.resources.get(ByteUtil.asString(args[0]));
                break;

              // Built-in 43 sends 15, scriptId and all arguments over the connection.
              case 43: {
                Vector request = new Vector();
                request.addElement(new Integer(15));
                request.addElement(new Integer(scriptId));
                for (int i = 0; i < args.length; i++)
                  request.addElement(args[i]);
                engine.connection.send(request);
                break;
              }

              // Built-in 44 selects the drawing target through selectGraphics, image 0 by default.
              // Drawing built-ins need this call first, because graphics starts null.
              case 44:
                selectGraphics((argCount == 0) ? 0 : ((Integer) args[0]).intValue());
                break;

              // Built-in 45 adds a new mutable image of the given width and height and returns its
              // index, for use with 44 and 66.
              case 45: {
                Image image = Image.createImage(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue());
                images.addElement(image);
                callResult = new Integer(images.size() - 1);
                break;
              }

              // Built-in 46 gives the screen width and height as a two-element int array, which
              // opcode 13 can index.
              case 46:
                callResult = new int[]{engine.screenWidth, engine.screenHeight};
                break;

              // Built-in 48 sets the colour from one packed value or from red, green and blue
              // arguments.
              case 48:
                if (argCount == 1) {
                  graphics.setColor(((Integer) args[0]).intValue());
                  break;
                }
                graphics.setColor(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
                break;

              // Built-ins 50, 52, 56, 64 and 80 pass four Integer arguments, and 73 passes two, to
              // the matching Graphics call on the selected target.
              case 50:
                graphics.drawLine((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                break;

              case 52:
                graphics.drawRect((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                break;

              case 56:
                graphics.fillRect((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                break;

              // Built-in 59 sets the font for the text built-ins, or the default font when there
              // is no argument.
              case 59:
                drawTarget = (argCount == 0) ? engine.defaultFont : args[0];
                break;

              // Built-in 60 gives the line height of the current font; a drawTarget that is
              // neither a BitmapFont nor a Font throws.
              case 60:
                if (drawTarget instanceof BitmapFont) {
                  callResult = new Integer(((BitmapFont) drawTarget).lineHeight);
                  break;
                }
                callResult = new Integer(((Font) drawTarget).getHeight());
                break;

              // Built-in 62 draws text at x, y with anchor index args[3], or index 0 when only
              // three arguments are given.
              case 62:
                drawText(ByteUtil.asString(args[0]), ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(),
                    (argCount == 3) ? 0 : ((Integer) args[3]).intValue());
                break;

              case 64:
                graphics.setClip((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                break;

              // Built-in 65 draws a SpriteSheet frame or an Image. For a sheet, seven or more
              // arguments pass args 1, 2, 4, 5 and 3, in that order, plus the anchor from args[6]
              // to drawFrameRegion; otherwise args 1 to 4 and the anchor from args[5] (or index 0)
              // go to drawFrame. An Image uses anchor args[3] or top-left, and other values draw
              // nothing.
              case 65:
                if (args[0] instanceof SpriteSheet) {
                  if (argCount > 6) {
                    ((SpriteSheet) args[0]).drawFrameRegion(((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(),
                        ((Integer) args[4]).intValue(), ((Integer) args[5]).intValue(), ((Integer) args[3]).intValue(),
                        anchors[((Integer) args[6]).intValue()], graphics);
                    break;
                  }
                  ((SpriteSheet) args[0]).drawFrame(((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(),
                      ((Integer) args[3]).intValue(), ((Integer) args[4]).intValue(),
                      anchors[(argCount == 6) ? ((Integer) args[5]).intValue() : 0], graphics);
                  break;
                }
                if (args[0] instanceof Image)
                  graphics.drawImage((Image) args[0], (Integer) args[1], (Integer) args[2],
                      (argCount >= 4) ? anchors[((Integer) args[3]).intValue()] : Graphics.LEFT | Graphics.TOP);
                break;

              // Built-in 66 draws one of this screen's images by index, with anchor index 0 unless
              // a fourth argument is given.
              case 66:
                graphics.drawImage((Image) images.elementAt((Integer) args[0]), (Integer) args[1],
                    (Integer) args[2], anchors[(argCount == 3) ? 0 : ((Integer) args[3]).intValue()]);
                break;

              // Built-ins 67 to 69 report key states from the engine as 1 or 0; built-in 70 resets
              // them.
              case 67:
                callResult = new Integer(Engine.isKeyHeld(((Integer) args[0]).intValue()) ? 1 : 0);
                break;

              case 68:
                callResult = new Integer(engine.wasKeyPressed(((Integer) args[0]).intValue()) ? 1 : 0);
                break;

              case 69:
                callResult = new Integer(Engine.wasKeyReleased(((Integer) args[0]).intValue()) ? 1 : 0);
                break;

              case 70:
                Engine.resetKeys();
                break;

              // Built-in 72 builds a SpriteSheet from bytes and calls cacheFrames(-1, -1), unless
              // a second argument equal to 0 is passed.
              case 72: {
                SpriteSheet spritesheet = new SpriteSheet((byte[]) args[0]);
                if (argCount == 1 || ((Integer) args[1]).intValue() != 0)
                  spritesheet.cacheFrames(-1, -1);
                callResult = spritesheet;
                break;
              }

              case 73:
                graphics.translate((Integer) args[0], (Integer) args[1]);
                break;

              // Built-in 74 prepares a SpriteSheet (a frame range with four arguments, else
              // cacheFrames) or a BitmapFont. For a font, a byte-array second argument selects
              // cacheText and an Integer selects cacheGlyphs.
              case 74:
                if (args[0] instanceof SpriteSheet) {
                  if (argCount == 4) {
                    ((SpriteSheet) args[0]).cacheFrameRange(((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(), ((Integer) args[3]).intValue());
                    break;
                  }
                  ((SpriteSheet) args[0]).cacheFrames(((Integer) args[1]).intValue(), (argCount == 3) ? ((Integer) args[2]).intValue() : 0);
                  break;
                }
                if (args[1] instanceof byte[]) {
                  ((BitmapFont) args[0]).cacheText(ByteUtil.asString(args[1]), (argCount == 3) ? ((Integer) args[2]).intValue() : 0);
                  break;
                }
                ((BitmapFont) args[0]).cacheGlyphs(((Integer) args[1]).intValue(), (argCount == 3) ? ((Integer) args[2]).intValue() : 0);
                break;

              // Built-in 76 gives a font: the default with no argument, a BitmapFont built from
              // bytes with one, or the platform font for face, style and size with three.
              case 76:
                if (argCount == 0) {
                  callResult = engine.defaultFont;
                  break;
                }
                if (argCount == 1) {
                  callResult = new BitmapFont((byte[]) args[0]);
                  break;
                }
                callResult = Font.getFont((Integer) args[0], (Integer) args[1], (Integer) args[2]);
                break;

              // Built-in 78 passes args[2], then args[1] cut to a byte, to addPalette and returns
              // its result as an Integer; built-in 79 sets a BitmapFont's colour.
              case 78:
                callResult = new Integer(((BitmapFont) args[0]).addPalette(((Integer) args[2]).intValue(), (byte) ((Integer) args[1]).intValue()));
                break;

              case 79:
                ((BitmapFont) args[0]).setColor(((Integer) args[1]).intValue());
                break;

              case 80:
                graphics.clipRect((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                break;

              // Built-in 81 seeds generator args[1] with args[0], which makes the later built-in 1
              // results from that generator repeatable.
              case 81:
                randoms[((Integer) args[1]).intValue()].setSeed(((Integer) args[0]).intValue());
                break;

              // Built-ins 82 and 83 read two values from Engine.manager.
              case 82:
                callResult = new Integer(Engine.manager.primaryValue);
                break;

              case 83:
                callResult = new Integer(Engine.manager.secondaryValue);
                break;

              // Built-in 84 sends 58, scriptId, originX, offsetY and the arguments. It then adds
              // args[0] to the delay of the first type-9 screen in Engine.manager.screens that has
              // the same scriptId and flag value 16, which may be this one. Type-9 widgets are
              // cast to BytecodeScreen, the type this constructor passes to Widget.
              case 84: {
                Vector request = new Vector();
                request.addElement(new Integer(58));
                request.addElement(new Integer(scriptId));
                request.addElement(new Integer(originX));
                request.addElement(new Integer(offsetY));
                for (int i = 0; i < args.length; i++)
                  request.addElement(args[i]);
                engine.connection.send(request);
                for (int i = 0; i < Engine.manager.screens.size(); i++) {
                  if (((Widget) Engine.manager.screens.elementAt(i)).type == 9) {
                    BytecodeScreen screen;
                    if ((screen = (BytecodeScreen) Engine.manager.screens.elementAt(i)).scriptId == scriptId && (screen.scriptFlags & 16) > 0) {
                      screen.delay += ((Integer) args[0]).intValue();
                      // The break leaves the search loop, so only the first match is changed.
                      break;
                    }
                  }
                }
                break;
              }

              // Built-in 85 decodes an Image from encoded image bytes; an argument that is not a
              // byte array gives null.
              case 85:
                if (args[0] instanceof byte[])
                  callResult = Image.createImage((byte[]) args[0], 0, ((byte[]) args[0]).length);
                break;

              // Built-in 86 returns the string table as a new list of byte arrays in the
              // platform's default encoding.
              case 86:
                callResult = new Vector();
                for (int i = 0; i < stringTable.length; i++)
                  ((Vector) callResult).addElement(stringTable[i].getBytes());
                break;

              case 88:
                // Sends the request once, then reports idleMarker until the reply arrives
                if (args[0] instanceof Integer) {
                  // A call while idle sends message 72 with the string-table entry at args[0],
                  // originX, scriptId and all arguments, and marks the request pending. Each call
                  // while pending returns idleMarker, so the script must poll. The first call
                  // after requestResult holds another value returns that value and goes back to
                  // idle.
                  if (requestResult == idleMarker) {
                    requestResult++;
                    Vector request = new Vector();
                    request.addElement(new Integer(72));
                    request.addElement(stringTable[((Integer) args[0]).intValue()]);
                    request.addElement(new Integer(originX));
                    request.addElement(new Integer(scriptId));
                    for (int i = 0; i < args.length; i++)
                      request.addElement(args[i]);
                    engine.connection.send(request);
                  }
                  if (requestResult == idleMarker + 1) {
                    callResult = new Integer(idleMarker);
                    break;
                  }
                  callResult = new Integer(requestResult);
                  requestResult = idleMarker;
                }
                break;

              // Built-in 92 sends 73, scriptId and all arguments.
              case 92: {
                Vector request = new Vector();
                request.addElement(new Integer(73));
                request.addElement(new Integer(scriptId));
                for (int i = 0; i < args.length; i++)
                  request.addElement(args[i]);
                engine.connection.send(request);
                break;
              }

              // Built-in 97 replaces this screen. It releases this screen through Engine.manager,
              // removes the entry at activeIndex, and appends an HtmlPage whose address joins the
              // manager's host and path, the page text from args[0] and the session id. It then
              // makes that page active.
              case 97:
                if (args[0] instanceof byte[]) {
                  String page = ByteUtil.asString(args[0]);
                  BytecodeScreen current = (BytecodeScreen) Engine.manager.screens.elementAt(Engine.manager.screens.indexOf(this));
                  Engine.manager.release(current);
                  Engine.manager.screens.removeElementAt(Engine.manager.activeIndex);
                  Engine.manager.activeIndex--;
                  Engine.manager.screens.addElement(new HtmlPage("Web browser", 19, "http://" + Engine.manager.host + Engine.manager.path + page + "?sid=" + Engine.manager.sessionId));
                  Engine.manager.activeIndex = Engine.manager.screens.size() - 1;
                }
                break;

              // Unknown ids do nothing, and null is pushed.
              default:
                break;
            }
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = callResult;
            break;
          }

          // Script function call: saves the locals and the return address on the stack
          case 47: {
            // The stack must hold a one-element int array with the target address, then the
            // arguments, which may be spread from a list as in opcode 46. The arguments become the
            // callee's locals 0, 1 and so on. The address and arguments are replaced by the
            // caller's locals and a return address just after this opcode, which opcode 24 uses to
            // resume.
            int argCount;
            if ((argCount = code[pc++]) < 0) {
              Object spread = stack[--sp];
              if (spread instanceof Vector) {
                Vector list = (Vector) spread;
                if (sp - 1 + list.size() >= stack.length) {
                  Object grown[] = new Object[sp + list.size() + 20];
                  System.arraycopy(stack, 0, grown, 0, sp);
                  stack = grown;
                }
                for (int i = 0; i < list.size(); i++)
                  stack[sp++] = list.elementAt(i);
                argCount = -argCount - 1 + list.size();
              }
            }
            // The target address lies directly below the arguments.
            int[] target = (int[]) stack[sp - argCount - 1];
            Vector savedLocals = localVars;
            localVars = new Vector();
            for (int i = sp - argCount; i < sp; i++)
              localVars.addElement(stack[i]);
            sp -= argCount + 1;
            stack[sp++] = savedLocals;
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = new int[]{pc};
            pc = target[0];
            break;
          }

          // Opcode 48 pushes a signed one-byte constant, -128 to 127.
          case 48: {
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = new Integer(code[pc++]);
            break;
          }

          // Opcodes 49 and 50 are one-byte-offset jumps that pop the tested value.
          case 49: {
            byte offset = code[pc++];
            if (isTruthy(stack[--sp]))
              pc += offset;
            break;
          }

          case 50: {
            byte offset = code[pc++];
            if (!isTruthy(stack[--sp]))
              pc += offset;
            break;
          }

          // Opcode 51 stores into a container; the stack holds the value, then the container, then
          // the index on top. Lists and byte arrays accept negative indexes counted from the end.
          // A byte array takes an Integer's low byte or the first byte of a byte array; an int
          // array takes an Integer and a String array a String; other containers are left alone.
          case 51: {
            Object index = stack[--sp];
            Object container = stack[--sp];
            Object value = stack[--sp];
            if (container instanceof Vector) {
              Vector list = (Vector) container;
              int i = ((Integer) index).intValue();
              if (i < 0)
                i += list.size();
              list.setElementAt(value, i);
              break;
            }
            if (container instanceof byte[]) {
              byte[] bytes = (byte[]) container;
              int i = ((Integer) index).intValue();
              if (i < 0)
                i += bytes.length;
              if (value instanceof Integer) {
                bytes[i] = (byte) ((Integer) value).intValue();
                break;
              }
              bytes[i] = ((byte[]) value)[0];
              break;
            }
            if (container instanceof int[]) {
              int[] ints = (int[]) container;
              ints[((Integer) index).intValue()] = (Integer) value;
              break;
            }
            if (container instanceof String[]) {
              String[] strings = (String[]) container;
              strings[((Integer) index).intValue()] = (String) value;
            }
            break;
          }

          // Opcodes 52 and 53 push a code address as a one-element int array: the signed offset
          // plus the position after the operand, because the operand is read before pc is added. A
          // 16-bit operand of 10 starting at position 100 gives 102 + 10 = 112.
          case 52: {
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = new int[]{readShort() + pc};
            break;
          }

          case 53: {
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = new int[]{code[pc++] + pc};
            break;
          }

          // Opcodes 54, 55 and 56 are the one-byte-index forms of 32, 27 and 28, reaching locals 0
          // to 127 and globals 0 to 127.
          case 54: {
            byte index = code[pc++];
            Object value;
            if (index < 0) {
              int local = -index - 1;
              if (local < localVars.size())
                value = localVars.elementAt(local);
              else
                value = null;
            } else if (index < slots.size()) {
              value = slots.elementAt(index);
            } else {
              value = null;
            }
            if (sp + 1 >= stack.length) {
              Object grown[] = new Object[stack.length + 20];
              System.arraycopy(stack, 0, grown, 0, sp);
              stack = grown;
            }
            stack[sp++] = value;
            break;
          }

          case 55: {
            byte index = code[pc++];
            if (index < 0) {
              int local = -index - 1;
              if (local > localVars.size() - 1)
                localVars.setSize(local + 1);
              localVars.setElementAt(stack[--sp], local);
              break;
            }
            if (index > slots.size() - 1)
              slots.setSize(index + 1);
            slots.setElementAt(stack[--sp], index);
            break;
          }

          case 56: {
            byte index = code[pc++];
            if (index < 0) {
              int local = -index - 1;
              if (local < localVars.size())
                localVars.setElementAt(null, local);
              break;
            }
            if (index < slots.size())
              slots.setElementAt(null, index);
            break;
          }

          // Opcode 57 skips the following bytes up to and including the next zero byte.
          case 57:
            while (code[pc++] != 0) ;
            break;

          // Opcode 58 adds 1 to the Integer in local -operand - 1, so an operand of -1 increments
          // local 0; a local not yet created is left alone.
          case 58: {
            int local = -code[pc++] - 1;
            if (local < localVars.size())
              localVars.setElementAt(new Integer(((Integer) localVars.elementAt(local)).intValue() + 1), local);
            break;
          }

          // Unknown opcodes are skipped as single bytes.
          default:
            break;
        }
      } catch (Throwable thr) {
        // Any exception or error ends this run. The message holds the exception, pc and the code
        // length, then the bytes after the last zero byte in code, then the bytes after the
        // nearest fixed three-byte marker at or before pc, up to a zero byte. result is not set
        // here, so a failing callFunction returns null.
        StringBuffer buf = new StringBuffer();
        buf.append(thr.toString());
        buf.append(new StringBuffer().append("position:").append(pc).append(" total:").append(code == null ? "null" : new StringBuffer().append("").append(code.length).toString()).toString());
        buf.append('\n');
        if(code != null) {
          int index;
          // The loop walks back from the end to the last zero byte; the loop below appends what
          // follows it as characters.
          for(index = code.length - 1; code[index] != 0; index--) ;
          do
          if(++index < code.length)
            buf.append((char)code[index]);
          else
          {
            buf.append('\n');
            break;
          }
          while(true);
        }
        // pc walks back to the nearest marker that ends at or before it, but not below position 3.
        for(; pc >= 3 && (code[pc] != 103 || code[pc - 1] != 68 || code[pc - 2] != 57); pc--) ;
        if(pc >= 3 && code[pc] == 103 && code[pc - 1] == 68 && code[pc - 2] == 57)
        {
          pc++;
          for(; code[pc] != 0; buf.append((char)code[pc++])) ;
        }
        // The failure is only printed and never rethrown, so construction or callFunction returns
        // normally.
        thr.printStackTrace();
        System.out.println(buf.toString());
        return;
      }
    }
  }

  /**
   * Runs a script function by name and returns the value of its top-level return. It returns null
   * when no function has that name, when the code stops without returning, or when it throws. The
   * function's global slot must already hold a one-element int array with the code address, and
   * only script stores put such arrays into slots. Arguments become locals 0 onward, and a null
   * array gives no locals.
   */
  protected final Object callFunction(String name, Object args[])
  {
    int id = -1;
    // A linear search, so with duplicate names the first entry wins.
    for(int i = 0; i < functionNames.length; i++)
      if(functionNames[i].equals(name))
      {
        id = i;
        break;
      }

    if(id == -1)
      return null;
    pc = ((int[])slots.elementAt(entryPoints[id]))[0];
    Vector locals = new Vector();
    if(args != null)
    {
      for(int i = 0; i < args.length; i++)
        locals.addElement(args[i]);

    }
    // Cleared so that a function ending without a top-level return yields null rather than an
    // earlier result.
    result = null;
    run(new Object[20], locals, 0);
    return result;
  }

  /**
   * Draws with the current font through BitmapFont.drawText or Graphics.drawString, using
   * anchors[anchorIndex], so anchorIndex must be 0 to 9.
   */
  private void drawText(String text, int x, int y, int anchorIndex) {
    if(drawTarget instanceof BitmapFont)
      ((BitmapFont)drawTarget).drawText(text, x, y, anchors[anchorIndex], graphics);
    else
      graphics.drawString(text, x, y, anchors[anchorIndex]);
  }

  /**
   * Points graphics at image number index. An existing index uses that image. A larger index first
   * appends screen-sized images until the list reaches index + 1, then draws on the last one
   * appended, which sits at index: with one image and index 3, three images are appended and
   * position 3 is selected.
   */
  private void selectGraphics(int index) {
    Image image = null;
    if(index >= 0 && index < images.size()) {
      graphics = ((Image)images.elementAt(index)).getGraphics();
    } else {
      for(; index >= images.size(); images.addElement(image))
        image = Image.createImage(engine.screenWidth, engine.screenHeight);

      graphics = image.getGraphics();
    }
  }

  /**
   * Reads a little-endian 16-bit value at pc and advances pc by 2; the short cast sign-extends it.
   * Java evaluates operands left to right, so the first byte is the low one: bytes 34 12 give
   * 0x1234, and FE FF give -2.
   */
  private int readShort()
  {
    return (short)((code[pc++] & 0xff |
                    (code[pc++] & 0xff) << 8));
  }

  /**
   * Reads a little-endian 32-bit value and advances pc by 4; the top byte fills the sign bit
   * directly, so no cast is needed.
   */
  private int readInt()
  {
    return code[pc++] & 0xff |
           (code[pc++] & 0xff) << 8 |
           (code[pc++] & 0xff) << 16 |
           (code[pc++] & 0xff) << 24;
  }

  /**
   * Folds any whole-degree angle into 0 to 359, then into the table's 0 to 90 range by symmetry.
   * 150 reads entry 30, 200 gives minus entry 20, 300 gives minus entry 60, and -30 becomes 330,
   * giving minus entry 30.
   */
  private static int sinDegrees(int degrees)
  {
    // Each loop step adds or removes one full turn, so very large angles take many iterations.
    while(degrees >= 360)
      degrees -= 360;
    while(degrees < 0)
      degrees += 360;
    if(degrees < 90)
      return sinTable[degrees];
    if(degrees < 180)
      return sinTable[180 - degrees];
    if(degrees < 270)
      return -sinTable[degrees - 180];
    else
      return -sinTable[360 - degrees];
  }

  /**
   * Eight generators indexed by built-ins 1 and 81; being static, they are shared by every screen.
   */
  private static final Random randoms[] = new Random[8];

  static
  {
    for(int i = 0; i < 8; i++)
      randoms[i] = new Random();

  }

  /**
   * 91 entries, one per whole degree from 0 to 90, read only through sinDegrees.
   */
  private static final short[] sinTable =
  {
  	0, 17, 35, 52, 70, 87, 105, 
  	122, 139, 156, 174, 191, 208, 225, 242, 259, 
  	276, 292, 309, 326, 342, 358, 375, 391, 
  	407, 423, 438, 454, 469, 485, 500, 515, 
  	530, 545, 559, 574, 588, 602, 616, 629, 
  	643, 656, 669, 682, 695, 707, 719, 731, 
  	743, 755, 766, 777, 788, 799, 809, 819, 
  	829, 839, 848, 857, 866, 875, 883, 891, 
  	899, 906, 914, 921, 927, 934, 940, 946, 
  	951, 956, 961, 966, 970, 974, 978, 982, 
  	985, 988, 990, 993, 995, 996, 998, 999, 
  	999, 1000, 1000
};
}
