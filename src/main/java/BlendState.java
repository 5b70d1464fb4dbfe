final class BlendState {
    /**
     * width
     *
     * @type int
     */
    int mode = 8;

    /**
     * height
     *
     * @type int
     */
    int value = 24;

    /**
     * The defaults are 8 wide by 24 high, the same values as the field initialisers.
     */
    public BlendState() {
        mode = 8;
        value = 24;
    }

    public BlendState(int width, int height) {
        this.mode = width;
        this.value = height;
    }
}
