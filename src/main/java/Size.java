final class Size {
    /**
     * width
     *
     * @type int
     */
    int width = 8;

    /**
     * height
     *
     * @type int
     */
    int height = 24;

    /**
     * The defaults are 8 wide by 24 high, the same values as the field initialisers.
     */
    public Size() {
        width = 8;
        height = 24;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
