/*
 * Checks helpers the app relies on, with no phone or server. The first test serializes one value
 * of each type the wire format carries and checks the byte count against sizeOf. It reads the
 * message back and checks that a copy missing its last byte gives null. The second test pins the
 * page text helpers with worked examples, and the third compares DataUtil.checksum with
 * java.util.zip's CRC32.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * The rules the app rests on: the message wire format, the text helpers of the web pages and
 * the PNG chunk checksum of the fonts.
 */
public class RulesTest {

	@Test
	public void messagesKeepEveryValueTheAppSends() {
		Hashtable table = new Hashtable();
		table.put(new Integer(4), "+44 1");
		table.put("name", new Vector());
		Vector message = new Vector();
		// Covers null, a negative Integer, a non-ASCII String, byte and int arrays, a Long above
		// 32 bits and a Hashtable with Integer and String keys.
		Object[] values = {null, new Integer(-7), "h\u00e9llo", new byte[] {1, 2}, new int[] {3, -4}, new Long(1L << 40), table};
		for (Object value : values) message.addElement(value);
		byte[] bytes = ByteUtil.serialize(message);
		assertEquals(ByteUtil.sizeOf(message), bytes.length);
		Vector back = (Vector)ByteUtil.deserialize(bytes);
		assertNull(back.elementAt(0));
		assertEquals(new Integer(-7), back.elementAt(1));
		assertEquals("h\u00e9llo", back.elementAt(2));
		assertArrayEquals(new byte[] {1, 2}, (byte[])back.elementAt(3));
		assertArrayEquals(new int[] {3, -4}, (int[])back.elementAt(4));
		assertEquals(new Long(1L << 40), back.elementAt(5));
		assertEquals(table, back.elementAt(6));
		byte[] cut = new byte[bytes.length - 1];
		System.arraycopy(bytes, 0, cut, 0, cut.length);
		// A buffer one byte short reads as null rather than a partial Vector.
		assertNull(ByteUtil.deserialize(cut));
	}

	@Test
	public void textHelpersDoWhatThePagesNeed() {
		// &nbsp; becomes a space, &#65; and &#x42; decode as decimal and hex, and an unknown
		// entity or bare & stays as it is.
		assertEquals("a & b <c> \"d\" 'e' f AB&unknown; & x", ByteUtil.decodeEntities("a &amp; b &lt;c&gt; &quot;d&quot; &apos;e&apos; f&nbsp;&#65;&#x42;&unknown; & x"));
		assertEquals(4, ByteUtil.tokenEnd("abcd efg"));
		// The space inside the quotes does not end the token, so the end is index 10, the space
		// after the closing quote.
		assertEquals(10, ByteUtil.tokenEnd("href=\"a b\" x"));
		// "hello world" at width 8 breaks after the space at index 5, so 6; with no space it
		// breaks at the width, and text that fits gives its length.
		assertEquals(6, ByteUtil.wrapIndex("hello world", 8));
		assertEquals(8, ByteUtil.wrapIndex("helloworldxx", 8));
		assertEquals(5, ByteUtil.wrapIndex("hello", 8));
		// splitIndex ends a leading + prefix after its space ("+44 " is 4), and gives 0 when there
		// is no prefix.
		assertEquals("+44 ", "+44 7700".substring(0, ByteUtil.splitIndex("+44 7700")));
		assertEquals(0, ByteUtil.splitIndex("7700"));
		// A space becomes +, and & and = and the UTF-8 bytes of é are percent-encoded.
		assertEquals("a+b%26c%3D%C3%A9", ByteUtil.urlEncode("a b&c=\u00e9"));
		// 65 s is 1 min 5 s; 3661 s is 1 h 1 min 1 s, which adds an hours field.
		assertEquals("1:05", ByteUtil.formatElapsed(65));
		assertEquals("1:01:01", ByteUtil.formatElapsed(3661));
	}

	@Test
	public void checksumIsThePngChunkCrc() {
		byte[] chunk = {0, 0, 0, 6, 'P', 'L', 'T', 'E', 1, 2, 3, 4, 5, 6};
		CRC32 crc = new CRC32();
		// The CRC covers type and data, 10 bytes from offset 4, skipping the length field;
		// checksum returns it big-endian.
		crc.update(chunk, 4, 10);
		long value = crc.getValue();
		assertArrayEquals(new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value}, DataUtil.checksum(chunk, 4, 10));
	}
}
