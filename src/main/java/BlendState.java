final class BlendState {
    /** The SpriteCanvas.setState state: 0 plain, 1 fade, 2 to 4 flips, 5 tint, 6 effect. */
    int mode = 8;

    /** The state's value: the fade strength (0-100), the tint colour or the effect's parameter. */
    int value = 24;

    /**
     * The defaults are mode 8 and value 24, the same values as the field initialisers.
     */
    public BlendState() {
        mode = 8;
        value = 24;
    }

    /**
     * width is stored as the mode and height as the value, unchanged.
     */
    public BlendState(int width, int height) {
        this.mode = width;
        this.value = height;
    }
}
