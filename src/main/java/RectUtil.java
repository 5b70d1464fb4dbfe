// Rectangle tests on Box: overlap with a range, containment of a rectangle or a point.
final class RectUtil {

	/** True when r overlaps the range x, y, w, h (used to skip drawing what lies off screen). */
	static boolean rectContainsRange(Box r, int x, int y, int w, int h) {
		// Touching edges do not count; r at x 0 with width 10 misses a range starting at x 10.
		return r.x < x + w && x < r.getRight() && r.y < y + h && y < r.getBottom();
	}

	/** True when inner lies wholly inside outer. */
	static boolean rectContainsRect(Box outer, Box inner) {
		// Shared edges count, so a rectangle contains itself.
		return outer.x <= inner.x && outer.y <= inner.y && inner.getRight() <= outer.getRight()
				&& inner.getBottom() <= outer.getBottom();
	}

	/** True when the point x, y lies inside r (right and bottom edges excluded). */
	static boolean rectContainsPoint(Box r, int x, int y) {
		return r.x <= x && x < r.getRight() && r.y <= y && y < r.getBottom();
	}
}
