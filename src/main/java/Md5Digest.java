/**
 * Computes an MD5 digest incrementally. update gathers input into 64-byte blocks, transformBlock
 * mixes each block into the four-word state, and hexDigest pads the message, appends its bit
 * length and renders the state as 32 lowercase hex characters. Partial blocks wait in buffer
 * between calls. bitCount tracks the total length, so both the buffer position and the padding are
 * derived from it. The first hexDigest call finalises the state and caches the result.
 */
final class Md5Digest
{
  /**
   * Holds 0x80 followed by zeros; hexDigest feeds between 1 and 64 of these bytes.
   */
  private static byte[] padding;
  private int[] state = null;
  private long bitCount = 0L;
  private byte[] buffer = null;
  private byte[] digest = null;
  
  private static int rotateLeft(int x, int n)
  {
    // The unsigned shift brings the high n bits round to the low end; the calls here pass n from 4
    // to 23.
    return x << n | x >>> 32 - n;
  }
  
  private final int stepF(int a, int b, int c, int d, int x, int s, int ac)
  {
    // Each bit of b picks the matching bit of c or d; int overflow gives the wrapping modulo 2^32
    // arithmetic.
    a += (b & c | ~b & d) + x + ac;
    a = rotateLeft(a, s);
    a += b;
    
    return a;
  }
  
  private final int stepG(int a, int b, int c, int d, int x, int s, int ac)
  {
    // Each bit of d picks the matching bit of b or c.
    a += (b & d | c & ~d) + x + ac;
    a = rotateLeft(a, s);
    a += b;
    
    return a;
  }
  
  private final int stepH(int a, int b, int c, int d, int x, int s, int ac)
  {
    a += (b ^ c ^ d) + x + ac;
    a = rotateLeft(a, s);
    a += b;
    
    return a;
  }
  
  private final int stepI(int a, int b, int c, int d, int x, int s, int ac)
  {
    a += (c ^ (b | ~d)) + x + ac;
    a = rotateLeft(a, s);
    a += b;
    
    return a;
  }
  
  private final void transformBlock(byte[] buffer, int block)
  {
    int a = this.state[0];
    int b = this.state[1];
    int c = this.state[2];
    int d = this.state[3];
    
    int[] x = new int[16];int i = 0;
    for (int blockOffset = 0; i < 64; blockOffset++)
    {
      // The 64 bytes from offset block become 16 words, least significant byte first.
      x[blockOffset] = (buffer[(block + i)] & 0xFF | (buffer[(block + i + 1)] & 0xFF) << 8 | ((buffer[(block + i + 2)] & 0xFF) << 16) | ((buffer[(block + i + 3)] & 0xFF) << 24));i += 4;
    }
    // There are four rounds of 16 steps; the updated variable rotates each step, and later rounds
    // take the message words in permuted order.
    a = stepF(a, b, c, d, x[0], 7, -680876936);
    d = stepF(d, a, b, c, x[1], 12, -389564586);
    c = stepF(c, d, a, b, x[2], 17, 606105819);
    b = stepF(b, c, d, a, x[3], 22, -1044525330);
    a = stepF(a, b, c, d, x[4], 7, -176418897);
    d = stepF(d, a, b, c, x[5], 12, 1200080426);
    c = stepF(c, d, a, b, x[6], 17, -1473231341);
    b = stepF(b, c, d, a, x[7], 22, -45705983);
    a = stepF(a, b, c, d, x[8], 7, 1770035416);
    d = stepF(d, a, b, c, x[9], 12, -1958414417);
    c = stepF(c, d, a, b, x[10], 17, -42063);
    b = stepF(b, c, d, a, x[11], 22, -1990404162);
    a = stepF(a, b, c, d, x[12], 7, 1804603682);
    d = stepF(d, a, b, c, x[13], 12, -40341101);
    c = stepF(c, d, a, b, x[14], 17, -1502002290);
    b = stepF(b, c, d, a, x[15], 22, 1236535329);
    
    a = stepG(a, b, c, d, x[1], 5, -165796510);
    d = stepG(d, a, b, c, x[6], 9, -1069501632);
    c = stepG(c, d, a, b, x[11], 14, 643717713);
    b = stepG(b, c, d, a, x[0], 20, -373897302);
    a = stepG(a, b, c, d, x[5], 5, -701558691);
    d = stepG(d, a, b, c, x[10], 9, 38016083);
    c = stepG(c, d, a, b, x[15], 14, -660478335);
    b = stepG(b, c, d, a, x[4], 20, -405537848);
    a = stepG(a, b, c, d, x[9], 5, 568446438);
    d = stepG(d, a, b, c, x[14], 9, -1019803690);
    c = stepG(c, d, a, b, x[3], 14, -187363961);
    b = stepG(b, c, d, a, x[8], 20, 1163531501);
    a = stepG(a, b, c, d, x[13], 5, -1444681467);
    d = stepG(d, a, b, c, x[2], 9, -51403784);
    c = stepG(c, d, a, b, x[7], 14, 1735328473);
    b = stepG(b, c, d, a, x[12], 20, -1926607734);
    
    a = stepH(a, b, c, d, x[5], 4, -378558);
    d = stepH(d, a, b, c, x[8], 11, -2022574463);
    c = stepH(c, d, a, b, x[11], 16, 1839030562);
    b = stepH(b, c, d, a, x[14], 23, -35309556);
    a = stepH(a, b, c, d, x[1], 4, -1530992060);
    d = stepH(d, a, b, c, x[4], 11, 1272893353);
    c = stepH(c, d, a, b, x[7], 16, -155497632);
    b = stepH(b, c, d, a, x[10], 23, -1094730640);
    a = stepH(a, b, c, d, x[13], 4, 681279174);
    d = stepH(d, a, b, c, x[0], 11, -358537222);
    c = stepH(c, d, a, b, x[3], 16, -722521979);
    b = stepH(b, c, d, a, x[6], 23, 76029189);
    a = stepH(a, b, c, d, x[9], 4, -640364487);
    d = stepH(d, a, b, c, x[12], 11, -421815835);
    c = stepH(c, d, a, b, x[15], 16, 530742520);
    b = stepH(b, c, d, a, x[2], 23, -995338651);
    
    a = stepI(a, b, c, d, x[0], 6, -198630844);
    d = stepI(d, a, b, c, x[7], 10, 1126891415);
    c = stepI(c, d, a, b, x[14], 15, -1416354905);
    b = stepI(b, c, d, a, x[5], 21, -57434055);
    a = stepI(a, b, c, d, x[12], 6, 1700485571);
    d = stepI(d, a, b, c, x[3], 10, -1894986606);
    c = stepI(c, d, a, b, x[10], 15, -1051523);
    b = stepI(b, c, d, a, x[1], 21, -2054922799);
    a = stepI(a, b, c, d, x[8], 6, 1873313359);
    d = stepI(d, a, b, c, x[15], 10, -30611744);
    c = stepI(c, d, a, b, x[6], 15, -1560198380);
    b = stepI(b, c, d, a, x[13], 21, 1309151649);
    a = stepI(a, b, c, d, x[4], 6, -145523070);
    d = stepI(d, a, b, c, x[11], 10, -1120210379);
    c = stepI(c, d, a, b, x[2], 15, 718787259);
    b = stepI(b, c, d, a, x[9], 21, -343485551);
    
    // Adding the mixed values back chains this block to all earlier ones.
    this.state[0] += a;
    this.state[1] += b;
    this.state[2] += c;
    this.state[3] += d;
  }
  
  private final void update(byte[] buffer, int length)
  {
    // Bytes already waiting in buffer, as the total byte count modulo 64.
    int index = (int)(this.bitCount >> 3) & 0x3F;
    
    this.bitCount += (length << 3);
    int partLen = 64 - index;
    int i = 0;
    // With 10 bytes buffered and 100 arriving, 54 complete the block, no further full block fits
    // since 54 + 63 is not below 100, and the last 46 are buffered from offset 0.
    if (length >= partLen)
    {
      System.arraycopy(buffer, 0, this.buffer, index, partLen);
      transformBlock(this.buffer, 0);
      for (i = partLen; i + 63 < length; i += 64) {
        transformBlock(buffer, i);
      }
      index = 0;
    }
    System.arraycopy(buffer, i, this.buffer, index, length - i);
  }
  
  public final String hexDigest()
  {
    // Once finalised, the digest is cached, so later calls return the same string and later
    // updates don't change it.
    if (this.digest == null)
    {
      // The length is captured before padding, because the update calls that follow also raise
      // bitCount.
      byte[] bits = new byte[8];
      for (int i = 0; i < 8; i++) {
        bits[i] = ((byte)(this.bitCount >>> (i << 3) & 0xFF));
      }
      int index = (int)(this.bitCount >> 3) & 0x3F;
      // Padding brings the count to 56 modulo 64, leaving room for 8 length bytes: 3 buffered
      // bytes take 53 bytes of padding, while 60 take 60 and spill into a second block.
      int padLen = index < 56 ? 56 - index : 120 - index;
      update(padding, padLen);
      
      update(bits, 8);
      
      int[] state = this.state;
      byte[] digest = new byte[16];int j = 0;
      for (int i = 0; i < 16; i += 4)
      {
        // Each state word is emitted low byte first.
        digest[i] = ((byte)state[j]);
        digest[(i + 1)] = ((byte)(state[j] >> 8));
        digest[(i + 2)] = ((byte)(state[j] >> 16));
        digest[(i + 3)] = ((byte)(state[j] >>> 24));
        
        j++;
      }
      this.digest = digest;
    }
    StringBuffer buffer = new StringBuffer(2 * this.digest.length);
    for (int i = 0; i < this.digest.length; i++)
    {
      // Each byte becomes two lowercase hex digits, high nibble first.
      int high = (this.digest[i] & 0xF0) >> 4;
      int low = this.digest[i] & 0xF;
      buffer.append((char)(high > 9 ? 'a' + high - 10 : '0' + high));
      
      buffer.append((char)(low > 9 ? 'a' + low - 10 : '0' + low));
    }
    return buffer.toString();
  }
  
  public Md5Digest()
  {
    this.state = new int[4];
    this.buffer = new byte[64];
    this.bitCount = 0L;
    // These are the standard MD5 starting values.
    this.state[0] = 1732584193;
    this.state[1] = -271733879;
    this.state[2] = -1732584194;
    this.state[3] = 271733878;
  }
  
  public final void dispose()
  {
    this.buffer = null;
    this.state = null;
    this.digest = null;
  }
  
  /**
   * Lets other classes feed the first length bytes of buffer into the private update.
   */
  static void updateFrom(Md5Digest md5Digest, byte[] buffer, int length)
  {
    md5Digest.update(buffer, length);
  }
  
  static 
  { 
	  padding = new byte[]{ -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  }
}
