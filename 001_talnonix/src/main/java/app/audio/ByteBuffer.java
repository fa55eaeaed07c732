package app.audio;

public class ByteBuffer {
	char[] chunkId = new char[]{'d', 'a', 't', 'a'};  // Contains the letters "data"
	int length = 0;  // Size of the data/body section
	byte[] buffer = new byte[0];
	
	/**
	 * Wraps the given array without copying, so writes through the setters show up in the caller's
	 * array and the other way round.
	 */
	public ByteBuffer(byte[] buffer) {
		if (buffer == null)
			throw new NullPointerException();
		
		// The length is fixed at construction, and checkIndex bounds every access by it.
		this.length = buffer.length;
		this.buffer = buffer;
	}
	
	public ByteBuffer() {
		this(new byte[0]);
	}
	
	/**<p>Get the buffer's underlying byte array instance.</p>
	 * 
	 * @return The byte array.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**<p>Get the length of this buffer, in bytes.</p>
	 * 
	 * @return Length in bytes.
	 */
	public int getLength() {
		return length;
	}
	
	public byte getByte(int offset) {
		checkIndex(offset);
		return buffer[offset];
	}
	
	public int getSigned(int offset) {
		checkIndex(offset);
		// Maps an unsigned byte 0..255 to -127..128, e.g. 127 gives 0.
		return ByteUtils.toUnsigned(buffer[offset]) - 127;
	}
	
	public void setByte(int offset, byte b) {
		checkIndex(offset);
		buffer[offset] = b;
	}
	
	/**<p>Read a little endian short at the specified offset.</p>
	 * 
	 * @param offset The start offset.
	 * @return The decoded short.
	 */
	public short getShort(int offset) {
		// Only the start offset is checked; a read running past the end still raises
		// ArrayIndexOutOfBoundsException from the array itself.
		checkIndex(offset);
		return ByteUtils.readShort(buffer, offset);
	}
	
	/**<p>Write a short at the specified offset in little endian format.</p>
	 * 
	 * @param offset The start offset.
	 * @param s The value to write.
	 */
	public void setShort(int offset, short s) {
		checkIndex(offset);
		// The low byte is stored first, e.g. 0x1234 is written as 34 12.
		byte b1 = (byte) ((s >> 8) & 0xff);
	    byte b2 = (byte)(s & 0xff);
	    buffer[offset] = b2;
	    buffer[offset + 1] = b1;
	}
	
	public int get24(int offset) {
		checkIndex(offset);
		int b1 = buffer[offset] & 0xff;
	    int b2 = buffer[offset + 1] & 0xff;
	    int b3 = buffer[offset + 2] & 0xff;
	    // Shifted up to the int's sign bit and back, so the 24-bit sample keeps its sign.
	    return (b3 << 24 | b2 << 16 | b1 << 8) >> 8;
	}
	
	public void set24(int offset, int l) {
		checkIndex(offset);
		// Only the low 24 bits of l are stored, low byte first.
		byte b1 = (byte)((l  >> 16) & 0xff);
	    byte b2 = (byte)((l  >> 8) & 0xff);
	    buffer[offset] = (byte)(l & 0xff);
	    buffer[offset + 1] = b2;
	    buffer[offset + 2] = b1;
	}
	
	public void setLong(int offset, long l) {
		checkIndex(offset);
	    byte b1 = (byte)((l  >> 56) & 0xff);
	    byte b2 = (byte)((l  >> 48) & 0xff);
	    byte b3 = (byte)((l  >> 40) & 0xff);
	    byte b4 = (byte)((l  >> 32) & 0xff);
	    byte b5 = (byte)((l  >> 24) & 0xff);
	    byte b6 = (byte)((l  >> 16) & 0xff);
	    byte b7 = (byte)((l  >> 8) & 0xff);
	    byte b8 = (byte)(l & 0xff);
	    buffer[offset] = b8;
	    buffer[offset + 1] = b7;
	    buffer[offset + 2] = b6;
	    buffer[offset + 3] = b5;
	    buffer[offset + 4] = b4;
	    buffer[offset + 5] = b3;
	    buffer[offset + 6] = b2;
	    buffer[offset + 7] = b1;
	}
	
	public int getInt(int offset) {
		checkIndex(offset);
		return ByteUtils.readInt(buffer, offset);
	}
	
	public void setInt(int offset, int l) {
		checkIndex(offset);
		byte b1 = (byte) ((l >> 24) & 0xff);
		byte b2 = (byte) ((l >> 16) & 0xff);
		byte b3 = (byte) ((l >> 8) & 0xff);
		byte b4 = (byte) (l & 0xff);
		
	    buffer[offset] = b4;
	    buffer[offset + 1] = b3;
	    buffer[offset + 2] = b2;
	    buffer[offset + 3] = b1;
	}
	
	private void checkIndex(int index) {
		// Throws the same exception type the array would, which FrameStats relies on to stop at
		// the end of the data.
		if (index < 0 || index >= length)
			throw new ArrayIndexOutOfBoundsException();
	}

}
