public final class ByteReader extends Codec {

    byte[] buffer;

    int position;

    int size;

    /**
     * Clears size only when a buffer exists; position is left as it is.
     */
    final void reset() {
        if (buffer != null) {
            buffer = null;
            size = 0;
        }
    }

    /**
     * Number of bytes left to read.
     */
    final int read() {
        return size - position;
    }

    /**
     * The first value read from the source gives the byte count of the block that follows.
     */
    final void load(StreamSource b) {
        position = 0;
        size = b.read();
        buffer = new byte[size];
        b.readBlock(buffer, 0, size);
    }

    /**
     * Loads the resource named by the given number.
     */
    final void loadByIndex(int i) {
        byte[] buffer2 = UiRenderer.loadResource(String.valueOf(i));
        ByteReader dataInputUtils = this;
        byte[] buffer3 = buffer2;
        int i2 = 0;
        int j2 = buffer2.length;
        dataInputUtils.buffer = buffer3;
        dataInputUtils.position = i2;
        dataInputUtils.size = j2;
    }

    /**
     * Skips the given number of bytes if they lie inside the buffer.
     */
    final void setMode(int i) {
        // A skip that would reach or pass size is ignored as a whole, not clamped.
        if (position + i >= size) {
            return;
        } else {
            position += i;
        }
    }

    final short readShort() {
        // Consumes two bytes.
        short a = (short) SeededRandomUtil.readShort(buffer, position);
        position += 2;
        return a;
    }

    final int readUnsignedByte() {
        // Bytes are signed in Java, so 256 is added to negative values: -1 gives 255.
        int i = buffer[position];
        position++;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    final byte readSymbol() {
        return buffer[position++];
    }

    final boolean readBoolean() {
        if (buffer[position++] != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a little-endian int.
     */
    final int readInt() {
        // Each byte is masked after shifting, so sign extension cannot leak into the higher bytes.
        int i = (buffer[position++] & 0xff) | (buffer[position++] << 8) & 0xff00
                | (buffer[position++] << 16) & 0xff0000
                | (buffer[position++] << 24) & 0xff000000;
        return i;
    }

    /**
     * Reads a little-endian long.
     */
    final long readLong() {

        // Each byte is masked before it is widened, so a byte such as 0x80 does not turn into a
        // negative long.
        long l = (buffer[position++] & 0xff)
                | ((long) (buffer[position++] & 0xff) << 8)
                | ((long) (buffer[position++] & 0xff) << 16)
                | ((long) (buffer[position++] & 0xff) << 24)
                | ((long) (buffer[position++] & 0xff) << 32)
                | ((long) (buffer[position++] & 0xff) << 40)
                | ((long) (buffer[position++] & 0xff) << 48)
                | ((long) (buffer[position++] & 0xff) << 56);
        return l;
    }

    /**
     * Copies j bytes into the target from index i.
     */
    final int readBlock(byte[] bArray, int i, int j) {
        System.arraycopy(buffer, position, bArray, i, j);
        position += j;
        return j;
    }

    /**
     * Reads a fixed 320-byte UTF-8 string.
     */
    final String readString(String s) {
        byte[] bArray = new byte[320];
        // Throws if fewer than 320 bytes remain; trim drops trailing padding.
        System.arraycopy(buffer, position, bArray, 0, bArray.length);
        try {
            s = new String(bArray, 0, bArray.length, "UTF-8");
            s = s.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        position += 320;
        return s;
    }

    /**
     * Reads a save slot record.
     */
    final Slot readRecord(Slot slot) {
        // The 256-byte name field is a two-byte length and then up to 254 bytes of name, as
        // GameState2.writeState writes it.
        byte[] bArray = new byte[254];
        System.arraycopy(buffer, position + 2, bArray, 0, bArray.length);
        try {
            slot.name = new String(bArray, 0, bArray.length, "UTF-8");
            slot.name = slot.name.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        position += 256;
        slot.width = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.height = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.depth = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.flags = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        // Any positive byte counts as valid; negative values do not.
        slot.compressed = buffer[position++] > 0;
        // slot.buffer and slot.table must already be sized, since their lengths decide how many
        // bytes are read.
        System.arraycopy(buffer, position, slot.buffer, 0, slot.buffer.length);
        position += slot.buffer.length;
        slot.bytesIn = SeededRandomUtil.readLong(buffer, position);
        position += 8;
        slot.bytesOut = SeededRandomUtil.readLong(buffer, position);
        position += 8;
        for (int i = 0; i < slot.table.length; i++) {
            slot.table[i] = SeededRandomUtil.readInt(buffer, position);
            position += 4;
        }

        return slot;
    }

    /**
     * Fills j ints of the target from index i.
     */
    final int readInts(int iArray[], int i, int j) {
        for (int k = 0; k < j; k++) {
            iArray[i + k] = readInt();
        }

        return j;
    }

    public ByteReader() {
    }
}
