/// 사각형 클래스
final class Rect {

	/// 시작 위치와 넓이 넓이
	int left, top, right, bottom;

	/** Tells whether value lies from min to max, both included. */
	static boolean inRange(int min, int max, int value) {
		return value >= min && value <= max;
	}

}
