/**
 * Three lists plus a label; the fields start null.
 */
final class ItemSet {
    VectorList primary;
    VectorList secondary;
    VectorList tertiary;

    TextBuilder label;

    ItemSet() {
    }
}
