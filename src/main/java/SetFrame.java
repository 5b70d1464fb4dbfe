// A frame's place in a strip of sprite sheets: which sheet, and the x of its cell inside that sheet.
final class SetFrame {
	int sheet;
	/**
	 * Measured inside the sheet given by sheet, not along the whole strip.
	 */
	int srcX;
}
