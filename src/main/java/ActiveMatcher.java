/**
 * Filter that accepts units for which isNotCapped is true.
 */
public final class ActiveMatcher extends Filter {
    final boolean accepts(Object candidate) {
        return ((Unit) candidate).isNotCapped();
    }
}
