/**
 * Keeps keys and values in two parallel lists, so the position of a key in keys is also the
 * position of its value in values; get and remove find that position through keys.indexOf, and a
 * missing key makes get return null and remove do nothing.
 */
public final class ObjectMap {
    VectorList keys;
    VectorList values;

    ObjectMap() {
        keys = new VectorList();
        values = new VectorList();
    }

    final Object get(Object key) {
        int index;
        return (index = indexOf(key)) >= 0 ? values.get(index) : null;
    }

    public final int indexOf(Object key) {
        return keys.indexOf(key);
    }

    /** Stores value under a key that the map does not hold yet. */
    final void put(Object key, Object value) {
        keys.add(key);
        values.add(value);
    }

    final void remove(Object key) {
        int index = indexOf(key);
        if (index >= 0) {
            keys.removeAt(index);
            values.removeAt(index);
        }
    }
}
