import java.util.Vector;

public class VectorList  {

    void printDebug() {
        System.out.println(" test in here  Vector \u91ca\u653e");
    }

    int kind = 0;

    private Vector items;

    /**
     * Starts with capacity 10 and grows by 10 at a time.
     */
    VectorList() {
        items = new Vector(10, 10);

    }

    /**
     * An out-of-range index returns null instead of throwing.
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

    /**
     * Always searches from index 0; start is ignored.
     */
    public final int indexOfFrom(Object obj, int start) {
        return this.items.indexOf(obj, 0);

    }

    void add(Object obj) {
        items.addElement(obj);
    }

    /**
     * Removes the first element equal to the one at i, which can be an earlier duplicate.
     */
    void removeAt(int i) {
        items.removeElement(items.elementAt(i));
    }

    /**
     * Throws on an empty list, and so does first.
     */
    final Object last() {
        return items.lastElement();
    }

    final void setAt(Object element, int index) {
        items.setElementAt(element,index);
    }

    /**
     * Every known kind clears the list; other kinds keep it.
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

    /**
     * Every non-null element must be an Entity, or the cast throws.
     */
    final void disposeAll() {
        for(int i = 0; i < items.size(); i++) {
            System.out.println("\u91ca\u653ezhangsan3++++++++++++++++");
            Entity temp;
            if ((temp = (Entity) items.elementAt(i)) != null) {
                temp.release();
            }
        }

        items.removeAllElements();
    }

    /**
     * The boolean flag stands for null: false returns null. Otherwise an int count of points
     * follows.
     */
    static VectorList readList(ByteReader dataInputStream) {
        VectorList aVector = null;
        if (dataInputStream.readBoolean()) {
            aVector = new VectorList();
            int start = dataInputStream.readInt();
            aVector.kind = 2;
            for (int i = 0; i < start; i++) {
                ShortPoint point = Vectors.readVec(dataInputStream);
                aVector.add(point);
            }
        }
        return aVector;
    }

    /**
     * Always inserts at the front; i is ignored.
     */
    final void insertFirst(Object obj, int i) {
        items.insertElementAt(obj,0);
    }

    /**
     * Adds obj unless the list already holds it.
     */
    final void registerIfNew(Object obj) {
        if (items.indexOf(obj) < 0) {
            items.addElement(obj);
        }
    }

    boolean remove(Object obj) {
        return items.removeElement(obj);
    }

    final boolean isEmpty() {
        VectorList o = this;
        if (o.items.size() == 0) {
            return true;
        }
        return false;
    }

    static Cursor2 iterator(VectorList s) {
        return new ListEnumerator(s);
    }

    final Cursor2 newCursor() {
        return new ListEnumerator(this);
    }

    final void clear() {
        items.removeAllElements();
    }

    final void clearAll() {
        items.removeAllElements();
    }

    static VectorList collect(Cursor2 enumeration) {
        VectorList aVector = new VectorList();
        while (enumeration.hasNext()) {
            Object obj = enumeration.next();
            aVector.add(obj);
        }
        return aVector;
    }

    /**
     * Writes the null flag, the count, then every element, which must be a ShortPoint; this
     * mirrors readList.
     */
    static void writeList(VectorList s, ByteWriter dataOutputStream) {
        if (dataOutputStream.writeBoolean(s != null)) {
            int start = s.items.size();
            dataOutputStream.writeInt(start);
            for (int i = 0; i < start; i++) {
                ShortPoint point = (ShortPoint) s.get(i);
                Vectors.writeVec(point, dataOutputStream);
            }
        }
    }

    final Object first() {
        return items.firstElement();
    }

}
