/**
 * Filter that accepts candidates whose getCost equals wantedId.
 */
public final class CategoryMatcher extends Filter {
    int category;

    final boolean accepts(Object candidate) {
        if (((ItemStack) candidate).getBagCategory() == this.category) {
            return true;
        } else {
            return false;
        }
    }
}
