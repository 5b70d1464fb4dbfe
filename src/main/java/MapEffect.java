/**
 * A queued map effect command of MapRenderer: its type, remaining ticks, parameter, duration and saved flags.
 */
final class MapEffect {
    /**
     * All fields start at zero, and the class has no methods of its own.
     */
    int type;
    int remaining;
    int param;
    int duration;
    int flags;
}
