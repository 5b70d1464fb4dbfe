// Static holder of the game loop's shared flags and counters, with small int and array helpers.
public final class GameGlobals {

    /** True while the game is paused (screen lost); the loop then neither ticks nor counts time. */
    public static boolean paused = false;
    /** True when the soft-key labels changed and must be drawn again. */
    public static boolean softKeysChanged = false;
    /** Right and left soft-key labels (UiRenderer.setSoftKeys' first and second argument). */
    public static char[] rightSoftKeyLabel = null;
    public static char[] leftSoftKeyLabel = null;
    public static int pending = 0;
    /** Play time in milliseconds, advanced by the game loop by each frame's delay. */
    public static int elapsedTime = 0;
    public static int flowState = 0;
    public static int flowStep = 0;
    public static int introStage = 0;
    public static int introScrollY = 0;
    public static final int maxValue = Integer.MAX_VALUE;
    public static final int minValue = Integer.MIN_VALUE;

    private GameGlobals() {
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart, so its negation overflows and abs returns
        // it unchanged, still negative.
        return a < 0 ? -a : a;
    }

    /**
     * A null array counts as length 0, as in the other lengthOf overloads.
     */
    public static int lengthOf(int[] array) {
        return array == null ? 0 : array.length;
    }

    public static int lengthOf(byte[] array) {
        return array == null ? 0 : array.length;
    }

    public static int lengthOf(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /** Releases the first count entries of the array. */
    public static void clearArray(Object[] array, int count) {
        // A count of 0 or less clears nothing. A count above the length clears every entry, then
        // throws ArrayIndexOutOfBoundsException. Entries from count on are kept.
        for (int i = 0; i < count; i++) {
            array[i] = null;
        }
    }
}
