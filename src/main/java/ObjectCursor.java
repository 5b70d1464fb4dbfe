/**
 * Empty cursor: hasNext and rewind give false, next gives null.
 */
public class ObjectCursor
{
    boolean hasNext() {
        return false;
    }

    Object next() {
        return null;
    }

    boolean rewind() {
        return false;
    }
}
