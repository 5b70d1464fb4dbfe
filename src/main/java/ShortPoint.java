/**
 * Small mutable point with short coordinates.
 */
final class ShortPoint {
	/**
	 * The casts keep only the low 16 bits, so values outside the short range wrap around.
	 */
	public ShortPoint(int varX, int varY) {
		this.x = (short) varX;
		this.y = (short) varY;
	}

	short x;
	short y;
}
