/**
 * Base implementation where every read returns -1 and reset and setMode do nothing.
 */
public class Codec {

    void reset() {
    }

    int read() {
        return -1;
    }

    void setMode(int mode) {
    }

    int readBlock(byte[] buffer, int offset, int length) {
        return -1;
    }

    byte readSymbol() {
        return -1;
    }
}
