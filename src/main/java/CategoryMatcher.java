/**
 * Filter that accepts candidates whose getBagCategory equals category.
 */
public final class CategoryMatcher extends Filter {
    int category;

    final boolean accepts(Object candidate) {
        // The candidate must be an ItemStack, since any other type throws ClassCastException.
        if (((ItemStack) candidate).getBagCategory() == this.category) {
            return true;
        } else {
            return false;
        }
    }
}
