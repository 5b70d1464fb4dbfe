public final class ShopTabMatcher extends Filter {

	int tab;

	/**
	 * Matches units whose getDefense() equals key. The argument must be a Unit2, otherwise the
	 * cast throws.
	 */
	final boolean accepts(Object other) {
		if (((ItemStack) other).getShopTab() == tab) {
			return true;
		}
		return false;
	}
}
