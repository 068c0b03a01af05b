/*
 * Turns nested Vectors, Hashtables, strings, byte and int arrays, Integers and Longs into a tagged
 * binary form and back; deserialize is how AppMain reads the server's messages. write and
 * readObject recurse through containers, and serialize uses sizeOf to size its buffer up front.
 * Strings move as UTF-8, falling back to the platform encoding. Small text helpers also live here:
 * stream reading, URL encoding, entity decoding, elapsed-time formatting, token ends and line
 * wrapping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text and byte helpers, and the wire format of messages: a type byte, then the value
 * (0 null, 1 Integer, 2 String, 3 byte[], 4 int[], 5 Long, 6 Vector, 7 Hashtable).
 */
public final class ByteUtil {

	/**
	 * The number of bytes write() gives for the object.
	 */
	public static int sizeOf(Object o) {
		// Each size is one tag byte plus the data; lengths and counts add a 4-byte int.
		if (o instanceof Integer) return 5;
		if (o instanceof Long) return 9;
		if (o instanceof String) return 5 + encode((String)o).length;
		if (o instanceof byte[]) return 5 + ((byte[])o).length;
		if (o instanceof int[]) return 5 + 4 * ((int[])o).length;
		// Containers count the tag and the element count, then each element or key and value.
		int size = 5;
		if (o instanceof Vector) {
			Vector v = (Vector)o;
			for (int i = 0; i < v.size(); i++) size += sizeOf(v.elementAt(i));
			return size;
		}
		if (o instanceof Hashtable) {
			Hashtable t = (Hashtable)o;
			for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement();
				size += sizeOf(key) + sizeOf(t.get(key));
			}
			return size;
		}
		// null and unknown types take only their tag byte.
		return 1;
	}

	/**
	 * Anything unrecognised, including null, is written as tag 0 and reads back as null.
	 */
	public static void write(DataOutputStream out, Object o) throws IOException {
		if (o instanceof Integer) {
			out.writeByte(1);
			out.writeInt(((Integer)o).intValue());
		}
		else if (o instanceof String) {
			// The length prefix counts UTF-8 bytes, not characters.
			byte[] bs = encode((String)o);
			out.writeByte(2);
			out.writeInt(bs.length);
			out.write(bs);
		}
		else if (o instanceof byte[]) {
			out.writeByte(3);
			out.writeInt(((byte[])o).length);
			out.write((byte[])o);
		}
		else if (o instanceof int[]) {
			int[] a = (int[])o;
			out.writeByte(4);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
		}
		else if (o instanceof Long) {
			out.writeByte(5);
			out.writeLong(((Long)o).longValue());
		}
		else if (o instanceof Vector) {
			Vector v = (Vector)o;
			out.writeByte(6);
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) write(out, v.elementAt(i));
		}
		else if (o instanceof Hashtable) {
			Hashtable t = (Hashtable)o;
			out.writeByte(7);
			out.writeInt(t.size());
			for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement();
				write(out, key);
				write(out, t.get(key));
			}
		}
		else out.writeByte(0);
	}

	public static byte[] serialize(Object o) {
		// ByteArrayOutputStream does not throw, so the catch below only satisfies the checked
		// signature.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(sizeOf(o));
		try {
			write(new DataOutputStream(bytes), o);
		}
		catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	public static Object readObject(InputStream stream) throws IOException {
		// An existing DataInputStream is reused, so recursive reads share one stream and its
		// position.
		DataInputStream in = stream instanceof DataInputStream ? (DataInputStream)stream : new DataInputStream(stream);
		// readByte is signed, so any tag not listed, including one above 127, ends in the
		// IOException below.
		int type = in.readByte();
		if (type == 0) return null;
		if (type == 1) return new Integer(in.readInt());
		if (type == 5) return new Long(in.readLong());
		// Every other tag is followed by an int length or count.
		int n = in.readInt();
		if (type == 2 || type == 3) {
			byte[] bs = new byte[n];
			in.readFully(bs);
			// Tag 2 is decoded as UTF-8; tag 3 is returned as raw bytes.
			return type == 2 ? (Object)decode(bs, 0, n) : bs;
		}
		if (type == 4) {
			int[] a = new int[n];
			for (int i = 0; i < n; i++) a[i] = in.readInt();
			return a;
		}
		if (type == 6) {
			Vector v = new Vector(n);
			for (int i = 0; i < n; i++) v.addElement(readObject(in));
			return v;
		}
		if (type == 7) {
			Hashtable t = new Hashtable();
			for (int i = 0; i < n; i++) {
				Object key = readObject(in);
				t.put(key, readObject(in));
			}
			return t;
		}
		throw new IOException("Unknown type: " + type);
	}

	/**
	 * Gives null for bytes that are no whole object.
	 */
	public static Object deserialize(byte[] bytes) {
		try {
			// Any exception, including running out of bytes, gives null.
			return readObject(new ByteArrayInputStream(bytes));
		}
		catch (Exception e) {
			return null;
		}
	}

	public static byte[] encode(String s) {
		try {
			// The platform default is used only when UTF-8 is not supported.
			return s.getBytes("UTF-8");
		}
		catch (Exception e) {
			return s.getBytes();
		}
	}

	public static String decode(byte[] bs, int offset, int length) {
		try {
			return new String(bs, offset, length, "UTF-8");
		}
		catch (Exception e) {
			return new String(bs, offset, length);
		}
	}

	public static String decodeUtf8(byte[] bs, int offset, int length) {
		return decode(bs, offset, length);
	}

	/**
	 * Script strings are UTF-8 bytes; any other value gives its own text.
	 */
	public static String asString(Object o) {
		if (o instanceof byte[]) return decode((byte[])o, 0, ((byte[])o).length);
		return String.valueOf(o);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 4 KB at a time until end of stream, then closes the stream.
		byte[] bs = new byte[4096];
		int n;
		while ((n = in.read(bs)) != -1) out.write(bs, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Seconds as "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String formatElapsed(long seconds) {
		StringBuffer buf = new StringBuffer();
		// For 3725 seconds: 62 minutes gives "1:", the remaining 2 minutes get a leading zero, and
		// 5 seconds give "05", so "1:02:05"; 59 seconds give "0:59".
		long minutes = seconds / 60;
		if (minutes >= 60) {
			buf.append(minutes / 60).append(':');
			minutes %= 60;
			if (minutes < 10) buf.append('0');
		}
		buf.append(minutes).append(':');
		if (seconds % 60 < 10) buf.append('0');
		return buf.append(seconds % 60).toString();
	}

	public static String urlEncode(String s) {
		// Works on UTF-8 bytes: letters, digits and "-_.*" pass, a blank becomes '+', and the rest
		// become %XX, so "a b/é" gives "a+b%2F%C3%A9".
		byte[] bs = encode(s);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			int c = bs[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) != -1) buf.append((char)c);
			else if (c == ' ') buf.append('+');
			else buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return buf.toString();
	}

	/**
	 * Replaces the named and numbered character entities.
	 */
	public static String decodeEntities(String s) {
		// Text without '&' is returned unchanged.
		int p = s.indexOf('&');
		if (p == -1) return s;
		StringBuffer buf = new StringBuffer(s.substring(0, p));
		String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
		String chars = "&<>\"' ";
		while (p < s.length()) {
			char ch = s.charAt(p++);
			int end = ch == '&' ? s.indexOf(';', p) : -1;
			// Only names of up to 8 characters ending in ';' are tried; "&lt;" gives '<' and
			// "&#65;" gives 'A'.
			if (end != -1 && end - p <= 8) {
				String name = s.substring(p, end);
				int i = 0;
				while (i < names.length && !names[i].equals(name)) i++;
				try {
					if (i < names.length) ch = chars.charAt(i);
					else if (name.startsWith("#x")) ch = (char)Integer.parseInt(name.substring(2), 16);
					else if (name.startsWith("#")) ch = (char)Integer.parseInt(name.substring(1));
					else end = p - 1;
				}
				catch (NumberFormatException e) {
					// An unknown or malformed name keeps the '&' and copies the rest as text, so
					// "&copy;" stays as it is.
					end = p - 1;
				}
				p = end + 1;
			}
			buf.append(ch);
		}
		return buf.toString();
	}

	/**
	 * End of the first token: the first blank outside quotes, or the length.
	 */
	public static int tokenEnd(String s) {
		char quote = 0;
		// For a="x y" b the result is 7, since the blank inside quotes is skipped; an unclosed
		// quote gives the length.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (quote != 0) {
				if (ch == quote) quote = 0;
			}
			else if (ch == '"' || ch == '\'') quote = ch;
			else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') return i;
		}
		return s.length();
	}

	/**
	 * Where a two-part phone value ("code number") splits: just after its first blank, or 0.
	 */
	public static int splitIndex(String s) {
		// "44 123" gives 3; text with no blank gives 0.
		return s.indexOf(' ') + 1;
	}

	/**
	 * How much of s goes on a line that holds at most max characters: up to and with the last
	 * blank within max, or max itself where no blank is.
	 */
	public static int wrapIndex(String s, int max) {
		if (max >= s.length()) return s.length();
		int p = s.lastIndexOf(' ', max);
		// For "hello world" with max 8, the blank at 5 gives 6 ("hello "). With no blank, or only
		// one at 0, the cut is max but at least 1, so wrapping always advances.
		return p > 0 ? p + 1 : Math.max(max, 1);
	}
}
