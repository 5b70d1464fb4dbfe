/**
 * Writes values into a byte array set up by allocate, advancing position after each write with no
 * bounds check, so the caller must allocate enough room first. Ints go low byte first, matching
 * ByteReader.readInt, while writeShort puts the high byte first.
 */
public final class ByteWriter {

    /**
     * Returns the flag it wrote so a caller can write and test it in one expression, as
     * VectorList.writeList does with its null check.
     */
    final boolean writeBoolean(boolean flag) {
        writeByte(((byte) (flag ? 1 : 0)));
        return flag;
    }

    /**
     * Only the low 16 bits are kept; for example 0x1234 is written as 0x12 then 0x34.
     */
    final void writeShort(int value) {
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) (value >> 0);
    }

    /**
     * Writes a little-endian int.
     */
    final void writeInt(int value) {
        buffer[position++] = (byte) (value >> 0);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) (value >> 16);
        buffer[position++] = (byte) (value >>> 24);
    }

    /**
     * Writes eight 0xFF bytes; the value itself is not stored.
     */
    final void writeLong(long value) {
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
        buffer[position++] = (byte)255;
    }

    /**
     * After release, any write throws until allocate supplies a new array; position is left as it
     * was.
     */
    final void release() {
        if (buffer != null) {
            buffer = null;
        }
    }

    /**
     * Writes length bytes of the source from index offset.
     */
    final void writeBytes(byte[] source, int offset, int length) {
        System.arraycopy(source, offset, buffer, position, length);
        position += length;
    }

    /**
     * Each value takes four bytes, so count ints move position by 4 × count; ByteReader.readInts
     * reads them back.
     */
    final void writeInts(int iArray[], int offset, int count) {
        for (int k = 0; k < count; k++) {
            writeInt(iArray[offset + k]);
        }
    }

    final void writeByte(byte value) {
        buffer[position++] = value;
    }

    /**
     * Starts a new buffer of the given size.
     */
    final void allocate(int size) {
        // Resetting position keeps a second allocate from writing at the old buffer's offset.
        position = 0;
        buffer = new byte[size];
    }

    byte[] buffer;

    int position;

    public ByteWriter() {
    }
}
