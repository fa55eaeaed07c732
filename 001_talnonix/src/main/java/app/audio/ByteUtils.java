package app.audio;

public class ByteUtils {
	
	/**<p>Read an ASCII string from the specified offset <code>start</code> with <code>size</code> bytes.</p>	
	 * 
	 * @param buffer The byte buffer to read from.
	 * @param start The start offset.
	 * @param size The number of bytes to read.
	 * @return The parsed string.
	 */
	public static String bytesToString(byte[] buffer, int start, int size) {
		// Uses the platform default charset, so only ASCII content decodes the same on every
		// platform.
		return new String(buffer, start, size);

	}
	
	/**<p>Read a long integer from eight bytes in <code>buffer</code>, starting from
	 * <code>offset</code> in little endian format.</p>
	 * 
	 * @param buffer The byte array to read from.
	 * @param offset The start offset.
	 * @return The decoded long integer.
	 */
	public static long readLong(byte[] buffer, int offset) {
		// Masking with 0xff stops sign extension; without it a byte 0x80 would become -128 and set
		// every higher bit when ORed.
		long b1 = buffer[offset] & 0xff;
		long b2 = buffer[offset + 1] & 0xff;
		long b3 = buffer[offset + 2] & 0xff;
		long b4 = buffer[offset + 3] & 0xff;
		long b5 = buffer[offset + 4] & 0xff;
		long b6 = buffer[offset + 5] & 0xff;
		long b7 = buffer[offset + 6] & 0xff;
		long b8 = buffer[offset + 7] & 0xff;
		// The first byte is the least significant, e.g. bytes 01 00 00 00 00 00 00 00 give 1.
		return b8 << 56 | b7 << 48 | b6 << 40 | b5 << 32 | b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}
	
	/**<p>Read an integer from four bytes in <code>buffer</code>, starting from
	 * <code>offset</code> in little endian format.</p>
	 * 
	 * @param buffer The byte array to read from.
	 * @param offset The start offset.
	 * @return The decoded integer.
	 */
	public static int readInt(byte[] buffer, int offset) {
		int b1 = buffer[offset] & 0xff;
		int b2 = buffer[offset + 1] & 0xff;
		int b3 = buffer[offset + 2] & 0xff;
		int b4 = buffer[offset + 3] & 0xff;
		// b4 << 24 can set the sign bit, so values above 0x7FFFFFFF come back negative.
		return b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}
	
	/**<p>Read a short from two bytes in <code>buffer</code>, starting from
	 * <code>offset</code> in little endian format.</p>
	 * 
	 * @param buffer The byte array to read from
	 * @param offset The start offset
	 * @return The decoded short integer.
	 */
	public static short readShort(byte[] buffer, int offset) {
	    int b1 = buffer[offset] & 0xff;
	    int b2 = buffer[offset + 1] & 0xff;
	    // The cast to short restores the sign, e.g. bytes FF FF give -1.
	    return (short)(b2 << 8 | b1);
	}
	
	/**<p>Convert the specified byte <code>b</code> to an unsigned
	 * integer value.</p>
	 * 
	 * @param b The byte to convert.
	 * @return The unsigned integer.
	 */
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}
}
