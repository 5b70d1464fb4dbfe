// One sprite frame's draw request: the source box in its image and the part that holds the image.
final class DrawParams {
    /**
     * Top-left corner of the source box; width and height give its size.
     */
    int srcX;
    int srcY;
    int width;
    int height;
    int partIndex;
}
