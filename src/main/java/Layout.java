final class Layout {
    int offsetX;
    int offsetY;
    int duration;
    int frameIndex;
    int marginCount;
    /**
     * Only one child slot is allocated here.
     */
    Rect[] margins = new Rect[1];

    Layout() {
    }
}
