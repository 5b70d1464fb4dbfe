/// 여러줄의 문장에 대한 최대 너비 칸 수 넓이 캐럿 등
final class TextBlock {

	/**
	 * A wrapped text: its line count, widest line, height in pixels and length in characters.
	 */
	int count, width, height, length;

	String[] lines;
}
