public class Cursor2
{
    boolean hasNext() {
        return false;
    }

    Object next() {
        return null;
    }

    boolean isDone() {
        return false;
    }
}
