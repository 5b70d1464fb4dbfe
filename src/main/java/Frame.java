final class Frame {

	/**
	 * Plain data holder; the fields have no logic.
	 */
	int[] data;
	int size;
	short width;
	short height;
	short type;
	byte offsetX;
	byte offsetY;
	byte flags;
	boolean visible;
}
