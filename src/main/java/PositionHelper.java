// Pen drawing: boxes and lines placed relative to a Pen's position, in the current colour.

/**
 * A Pen's x and y are where it stands on the screen; boxes are drawn relative to it, and the
 * line moves draw from it and move it to the line's end (both end pixels drawn).
 */
public final class PositionHelper {

    /**
     * Held so the non-static placeAt, drawHorizontal and drawVertical can be called; the other
     * helpers are static.
     */
    static final PositionHelper instance = new PositionHelper();
    /** The pen that the screens share. */
    static Pen sharedPosition = new Pen();

    /**
     * Each call gives a separate pen, unlike sharedPosition.
     */
    static Pen newPosition() {
        return new Pen();
    }

    /** Puts the pen back at the screen's origin. */
    static Pen resetOrigin(Pen pen) {
        pen.x = 0;
        pen.y = 0;
        return pen;
    }

    /** Moves the pen by (dx, dy) without drawing. */
    static void moveBy(Pen pen, int dx, int dy) {
        pen.x += dx;
        pen.y += dy;
    }

    /** Moves the pen to (x, y) without drawing. */
    static void moveTo(Pen pen, int x, int y) {
        pen.x = x;
        pen.y = y;
    }

    /** Puts the pen at (x, y) and gives it the box size width by height. */
    final void placeAt(Pen pen, int x, int y, int width, int height) {
        // Width and height are only stored on the pen; drawBox and fillBox take their own size.
        pen.x = x;
        pen.y = y;
        pen.width = width;
        pen.height = height;
    }

    /**
     * Paints the width by height box at (x, y) from the pen. Its callers use it for solid boxes:
     * the shadow box under an accent outline, drop shadows, bars and thin rules.
     */
    static void drawBox(Pen pen, int x, int y, int width, int height) {
        fillBox(pen, x, y, width, height);
    }

    /** Fills the width by height box at (x, y) from the pen. */
    static void fillBox(Pen pen, int x, int y, int width, int height) {
        // Offsets are added to the pen's position, and the pen itself is not moved.
        GameCanvas.graphics.fillRect(pen.x + x, pen.y + y, width, height);
    }

    /** Draws a line dx pixels to the right (left when negative) and moves the pen to its end. */
    final void drawHorizontal(Pen pen, int dx) {
        // The pen ends on the line's last pixel, so a following line starts there and draws that
        // pixel again.
        GameCanvas.graphics.drawLine(pen.x, pen.y, pen.x + dx, pen.y);
        pen.x += dx;
    }

    /** Draws a line dy pixels down (up when negative) and moves the pen to its end. */
    final void drawVertical(Pen pen, int dy) {
        GameCanvas.graphics.drawLine(pen.x, pen.y, pen.x, pen.y + dy);
        pen.y += dy;
    }
}
