final class TextBlock {

	/**
	 * A wrapped text: its line count, widest line, height in pixels and length in characters.
	 */
	int count, width, height, length;

	String[] lines;
}
