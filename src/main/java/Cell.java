final class Cell {
	int value;
	int flag;

	/**
	 * Each new value also resets flag to -32768.
	 */
	final void setValue(int value) {
		this.value = value;
		this.flag = -32768;
	}
}
