final class ScriptOperand {
	int value;
	/**
	 * 0 until setValue first runs, then -32768.
	 */
	int address;

	/**
	 * Each new value also resets address to -32768.
	 */
	final void setValue(int value) {
		this.value = value;
		this.address = -32768;
	}
}
