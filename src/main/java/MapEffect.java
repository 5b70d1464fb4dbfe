/**
 * Plain rectangle plus a flags word; fields default to zero.
 */
final class MapEffect {
    int type;
    int remaining;
    int param;
    int duration;
    int flags;
}
