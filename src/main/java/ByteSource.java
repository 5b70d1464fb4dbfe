/**
 * Base implementation where every read returns -1 and release and skip do nothing.
 */
public class ByteSource {

    void release() {
    }

    int available() {
        return -1;
    }

    void skip(int mode) {
    }

    /**
     * The -1 here stands for no bytes read.
     */
    int readBlock(byte[] buffer, int offset, int length) {
        return -1;
    }

    byte readByte() {
        return -1;
    }
}
