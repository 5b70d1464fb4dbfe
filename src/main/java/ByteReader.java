public final class ByteReader extends ByteSource {

    byte[] buffer;

    int position;

    int size;

    /**
     * Clears size only when a buffer exists; position is left as it is.
     */
    final void release() {
        if (buffer != null) {
            buffer = null;
            size = 0;
        }
    }

    /**
     * Number of bytes left to read.
     */
    final int available() {
        return size - position;
    }

    /**
     * The first value read from the source gives the byte count of the block that follows.
     */
    final void load(StreamSource source) {
        position = 0;
        size = source.available();
        buffer = new byte[size];
        source.readBlock(buffer, 0, size);
    }

    /**
     * Loads the resource named by the given number.
     */
    final void loadResource(int resourceId) {
        buffer = UiRenderer.loadResource(String.valueOf(resourceId));
        position = 0;
        size = buffer.length;
    }

    /**
     * Skips the given number of bytes if they lie inside the buffer.
     */
    final void skip(int count) {
        // A skip that would reach or pass size is ignored as a whole, not clamped.
        if (position + count >= size) {
            return;
        } else {
            position += count;
        }
    }

    final short readShort() {
        // Consumes two bytes.
        short value = (short) SeededRandomUtil.readShort(buffer, position);
        position += 2;
        return value;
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

    final byte readByte() {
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
        return (buffer[position++] & 0xff) | (buffer[position++] << 8) & 0xff00
                | (buffer[position++] << 16) & 0xff0000
                | (buffer[position++] << 24) & 0xff000000;
    }

    /**
     * Reads a little-endian long.
     */
    final long readLong() {

        // Each byte is masked before it is widened, so a byte such as 0x80 does not turn into a
        // negative long.
        return (buffer[position++] & 0xff)
                | ((long) (buffer[position++] & 0xff) << 8)
                | ((long) (buffer[position++] & 0xff) << 16)
                | ((long) (buffer[position++] & 0xff) << 24)
                | ((long) (buffer[position++] & 0xff) << 32)
                | ((long) (buffer[position++] & 0xff) << 40)
                | ((long) (buffer[position++] & 0xff) << 48)
                | ((long) (buffer[position++] & 0xff) << 56);
    }

    /**
     * Copies length bytes into the target from index offset.
     */
    final int readBlock(byte[] target, int offset, int length) {
        System.arraycopy(buffer, position, target, offset, length);
        position += length;
        return length;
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
    final Slot readSlot(Slot slot) {
        // The 256-byte name field is a two-byte length and then up to 254 bytes of name, as
        // GameSession.writeHeader writes it.
        byte[] bArray = new byte[254];
        System.arraycopy(buffer, position + 2, bArray, 0, bArray.length);
        try {
            slot.name = new String(bArray, 0, bArray.length, "UTF-8");
            slot.name = slot.name.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        position += 256;
        slot.mode = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.height = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.chapter = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        slot.flags = SeededRandomUtil.readInt(buffer, position);
        position += 4;
        // Any positive byte counts as valid; negative values do not.
        slot.compressed = buffer[position++] > 0;
        // slot.buffer and slot.pendingItems must already be sized, since their lengths decide how many
        // bytes are read.
        System.arraycopy(buffer, position, slot.buffer, 0, slot.buffer.length);
        position += slot.buffer.length;
        slot.playTime = SeededRandomUtil.readLong(buffer, position);
        position += 8;
        slot.playTimeMark = SeededRandomUtil.readLong(buffer, position);
        position += 8;
        for (int i = 0; i < slot.pendingItems.length; i++) {
            slot.pendingItems[i] = SeededRandomUtil.readInt(buffer, position);
            position += 4;
        }

        return slot;
    }

    /**
     * Fills count ints of the target from index offset.
     */
    final int readInts(int iArray[], int offset, int count) {
        for (int k = 0; k < count; k++) {
            iArray[offset + k] = readInt();
        }

        return count;
    }

    public ByteReader() {
    }
}
