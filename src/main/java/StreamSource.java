/**
 * Adapts a RecordStorage to the ByteSource read interface.
 */
public final class StreamSource extends ByteSource {
    private RecordStorage source;

    /**
     * A null storage is ignored, so the source already set stays in place.
     */
    final void setSource(RecordStorage storage) {
        if (storage == null) {
            return;
        }
        this.source = storage;
    }

    final void release() {
    }

    final int available() {
        // Bytes remaining between the storage's current position and its size.
        return this.source.size - this.source.position;
    }

    final void skip(int length) {
        this.source.seek(length, 1);
    }

    final int readBlock(byte[] buffer, int offset, int length) {
        return this.source.readInto(buffer, 0, length);
    }

    final byte readByte() {
        // A new one-byte buffer is made on each call; if readInto stores nothing, the result is
        // the array's default zero.
        byte[] buffer = new byte[1];
        this.source.readInto(buffer, 0, 1);
        return buffer[0];
    }
}
