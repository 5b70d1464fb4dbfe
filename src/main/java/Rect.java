/// 사각형 클래스
final class Rect {

	/// 시작 위치와 넓이 넓이
	int x, y, width, height;

}
