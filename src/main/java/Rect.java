final class Rect {

	int left, top, right, bottom;

	/** Tells whether value lies from min to max, both included. */
	static boolean inRange(int min, int max, int value) {
		return value >= min && value <= max;
	}

}
