// Cursor that yields only the elements of another cursor that its filter accepts.
public final class FilteredIterator extends ObjectCursor {

    private ObjectCursor source;
    private Filter filter;
    private Object ahead;
    private boolean hasAhead;

    /**
     * Also drops any held element, so a reused cursor starts afresh.
     */
    final void setup(ObjectCursor source, Filter filter) {
        this.source = source;
        this.filter = filter;
        this.ahead = null;
        this.hasAhead = false;
    }

    final boolean hasNext() {
        // A held element stops this loop, so calling hasNext again never skips or drops elements.
        while (!this.hasAhead && this.source.hasNext()) {
            Object candidate = this.source.next();
            if (this.filter.accepts(candidate)) {
                this.ahead = candidate;
                this.hasAhead = true;
            }
        }
        return this.hasAhead;
    }

    final Object next() {
        // At the end null is returned, which looks the same as an accepted null element.
        if (!this.hasNext()) {
            return null;
        }
        Object result = this.ahead;
        this.ahead = null;
        this.hasAhead = false;
        return result;
    }

    /** Rewinds the source and drops the element looked ahead. */
    final boolean rewind() {
        this.ahead = null;
        this.hasAhead = false;
        return this.source.rewind();
    }
}
