/**
 * Array and PNG chunk helpers.
 */
public final class DataUtil {
	/**
	 * Built on the first checksum call from the reflected polynomial 0xedb88320.
	 */
	private static int[] crcTable;

	/**
	 * The PNG chunk CRC-32 of length bytes from offset, as four big-endian bytes.
	 */
	public static byte[] checksum(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}
		// Starts with all bits set and is inverted at the end, as CRC-32 requires.
		int crc = -1;
		for (int i = offset; i < offset + length; i++) crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		crc = ~crc;
		return new byte[] {(byte)(crc >>> 24), (byte)(crc >> 16), (byte)(crc >> 8), (byte)crc};
	}

	/**
	 * Copies min(size, length) elements, so a smaller size truncates and a larger one pads with
	 * zeros.
	 */
	public static int[] grow(int[] array, int size) {
		int[] grown = new int[size];
		System.arraycopy(array, 0, grown, 0, Math.min(size, array.length));
		return grown;
	}

	public static byte[] grow(byte[] array, int size) {
		byte[] grown = new byte[size];
		System.arraycopy(array, 0, grown, 0, Math.min(size, array.length));
		return grown;
	}
}
