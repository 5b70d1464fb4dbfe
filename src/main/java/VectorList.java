/*
 * Wraps a java.util.Vector, adding a get that returns null out of range, add-if-absent
 * registration, cursor creation and binary saving and loading. readList and writeList store a
 * presence flag, a count and then each element as a ShortPoint, so they fit only lists of points,
 * and a list read back gets kind 2. disposeAll instead casts each element to Entity and releases
 * it before emptying the list.
 */
import java.util.Vector;

public class VectorList  {

    void printDebug() {
        System.out.println(" test in here  Vector \u91ca\u653e");
    }

    int kind = 0;

    private Vector items;

    VectorList() {
        // Starts with room for 10 elements and grows by 10 at a time.
        items = new Vector(10, 10);

    }

    /**
     * Gives null for an index outside 0 to size − 1 instead of throwing, so a null result can also
     * mean a stored null.
     */
    public final Object get(int i) {
        if (i < 0)
            return null;
        if (i >= this.items.size())
            return null;

        return items.elementAt(i);
    }

    public final int size() {
        return this.items.size();
    }

    public final int indexOf(Object value) {
        return this.items.indexOf(value);
    }

    public final int indexOfFrom(Object obj, int start) {
        return this.items.indexOf(obj, 0);

    }

    void add(Object obj) {
        items.addElement(obj);
    }

    /**
     * An index outside the list throws from elementAt.
     */
    void removeAt(int i) {
        items.removeElement(items.elementAt(i));
    }

    /**
     * Throws NoSuchElementException on an empty list, as does first.
     */
    final Object last() {
        return items.lastElement();
    }

    /**
     * The element comes before the index, in the same order as Vector.setElementAt.
     */
    final void setAt(Object element, int index) {
        items.setElementAt(element,index);
    }

    /**
     * Kinds 0, 1 and 2 all empty the list; any other kind leaves it unchanged.
     */
    final void clearByKind() {
        switch(kind) {
        default:
            break;

        case 0:
            items.removeAllElements();
            break;

        case 1:
            items.removeAllElements();
            break;

        case 2:
            items.removeAllElements();
            break;
        }
    }

    final void disposeAll() {
        for(int i = 0; i < items.size(); i++) {
            System.out.println("\u91ca\u653ezhangsan3++++++++++++++++");
            Entity entity;
            // Every element must be an Entity or null, or the cast throws; null entries are
            // skipped.
            if ((entity = (Entity) items.elementAt(i)) != null) {
                entity.release();
            }
        }

        items.removeAllElements();
    }

    static VectorList readList(ByteReader reader) {
        VectorList list = null;
        // A false flag stands for a list saved as null, so null is returned, matching writeList.
        if (reader.readBoolean()) {
            list = new VectorList();
            int count = reader.readInt();
            list.kind = 2;
            for (int i = 0; i < count; i++) {
                ShortPoint point = Vectors.readVec(reader);
                list.add(point);
            }
        }
        return list;
    }

    final void insertFirst(Object obj, int i) {
        items.insertElementAt(obj,0);
    }

    /**
     * Adds obj unless the list already holds it.
     */
    final void registerIfNew(Object obj) {
        // The check uses equals through Vector.indexOf and scans the whole list.
        if (items.indexOf(obj) < 0) {
            items.addElement(obj);
        }
    }

    boolean remove(Object obj) {
        return items.removeElement(obj);
    }

    final boolean isEmpty() {
        if (items.size() == 0) {
            return true;
        }
        return false;
    }

    static ObjectCursor iterator(VectorList list) {
        return new ListEnumerator(list);
    }

    final ObjectCursor newCursor() {
        return new ListEnumerator(this);
    }

    final void clear() {
        items.removeAllElements();
    }

    final void clearAll() {
        items.removeAllElements();
    }

    /**
     * Drains the cursor into a new list in order; an empty cursor such as the base ObjectCursor
     * gives an empty list.
     */
    static VectorList collect(ObjectCursor cursor) {
        VectorList list = new VectorList();
        while (cursor.hasNext()) {
            Object obj = cursor.next();
            list.add(obj);
        }
        return list;
    }

    static void writeList(VectorList list, ByteWriter writer) {
        // writeBoolean returns its flag, so the count and points are written only for a non-null
        // list; each element must be a ShortPoint.
        if (writer.writeBoolean(list != null)) {
            int count = list.items.size();
            writer.writeInt(count);
            for (int i = 0; i < count; i++) {
                ShortPoint point = (ShortPoint) list.get(i);
                Vectors.writeVec(point, writer);
            }
        }
    }

    final Object first() {
        return items.firstElement();
    }

}
