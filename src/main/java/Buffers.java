final class Buffers {
	/**
	 * Each array holds five ints.
	 */
	int[] first = new int[5];
	int[] second = new int[5];
}
