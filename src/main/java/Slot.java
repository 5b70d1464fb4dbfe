final class Slot {
    String name;
    int width;
    int height;
    int depth;
    int flags;
    boolean compressed;
    byte[] buffer;
    long bytesIn;
    long bytesOut;
    int[] table;

    /**
     * The buffer starts at three bytes and the table holds 256 ints.
     */
    Slot() {
        buffer = new byte[3];
        table = new int[256];
    }
}
