/**
 * Filter that accepts candidates whose getCost equals wantedId.
 */
public final class IdMatcher extends Filter {
    int wantedId;

    final boolean accepts(Object candidate) {
        if (((Unit2) candidate).getCost() == this.wantedId) {
            return true;
        } else {
            return false;
        }
    }
}
