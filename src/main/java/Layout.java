final class Layout {
    int originX;
    int originY;
    int extentX;
    int extentY;
    int index;
    /**
     * Only one child slot is allocated here.
     */
    MarginSizes[] children = new MarginSizes[1];

    Layout() {
    }
}
