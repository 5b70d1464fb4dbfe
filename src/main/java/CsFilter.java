/**
 * Filter that accepts the units that the battle's skill list offers (isUsable).
 */
public final class CsFilter extends Filter {
    final boolean accepts(Object candidate) {
        return ((Unit) candidate).isUsable();
    }
}
