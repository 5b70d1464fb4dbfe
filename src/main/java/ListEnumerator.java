// Cursor over the elements of a VectorList, first to last.
public final class ListEnumerator extends ObjectCursor {

    private VectorList list;
    private int index;

    ListEnumerator(VectorList list) {
        this.list = list;
        this.index = 0;
    }

    final boolean hasNext() {
        // Size is read again on each call, so elements appended during the walk are still reached.
        return this.index < this.list.size();
    }

    final Object next() {
        return this.list.get(this.index++);
    }

    /** Rewinds to the first element. */
    final boolean rewind() {
        this.index = 0;
        return true;
    }
}
