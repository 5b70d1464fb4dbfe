final class Slot {
    String name;
    int mode;
    int height;
    int chapter;
    int flags;
    boolean compressed;
    byte[] buffer;
    long playTime;
    long playTimeMark;
    int[] pendingItems;

    /**
     * The buffer starts at three bytes and pendingItems holds 256 ints.
     */
    Slot() {
        buffer = new byte[3];
        pendingItems = new int[256];
    }
}
