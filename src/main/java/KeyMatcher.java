public final class KeyMatcher extends Filter {

	int key;

	/**
	 * Matches units whose getDefense() equals key. The argument must be a Unit2, otherwise the
	 * cast throws.
	 */
	final boolean accepts(Object other) {
		if (((Unit2) other).getDefense() == key) {
			return true;
		}
		return false;
	}
}
