/**
 * Pairs a TextBuilder with start and end ints; it has no behaviour.
 */
final class Row {
    int start;
    int end;
    TextBuilder text;
}
