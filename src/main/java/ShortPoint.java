/**
 * Small mutable point with short coordinates.
 */
final class ShortPoint {
	/**
	 * The casts keep only the low 16 bits, so values outside the short range wrap around.
	 */
	public ShortPoint(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	short x;
	short y;
}
