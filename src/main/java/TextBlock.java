/// 여러줄의 문장에 대한 최대 너비 칸 수 넓이 캐럿 등
final class TextBlock {

	/**
	 * Row and column counts, scroll offset and cursor position for the lines below.
	 */
	int rows, cols, scroll, cursor;

	String[] lines;
}
