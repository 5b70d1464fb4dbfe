public final class ShopTabMatcher extends Filter {

	/**
	 * 0 or 1 as set by the two ShopState stock views.
	 */
	int tab;

	/**
	 * Matches items whose getShopTab() equals tab. The argument must be an ItemStack, otherwise the
	 * cast throws.
	 */
	final boolean accepts(Object other) {
		if (((ItemStack) other).getShopTab() == tab) {
			return true;
		}
		return false;
	}
}
