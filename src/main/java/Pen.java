/**
 * Holds the x, y, width and height passed to PositionHelper drawing calls.
 */
final class Pen {
    int x;
    int y;
    int width;
    int height;
}
