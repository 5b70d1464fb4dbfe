/**
 * Plain rectangle plus a flags word; fields default to zero.
 */
final class Extent {
    int left;
    int top;
    int width;
    int height;
    int flags;
}
