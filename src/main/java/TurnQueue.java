/**
 * Keeps turn entries with a cursor; removeAt moves the cursor back when an earlier entry goes,
 * keeping it on the same entry, and remove returns false for absent entries.
 */
public final class TurnQueue extends VectorList {

  static TurnQueue instance;
  int cursor = 0;

  TurnQueue() {}

  final void printDebug() {
    System.out.println("  测试    void destroy()");
    disposeAll();
    super.clearByKind();
  }

  final void add(Object node) { super.add(node); }

  /** Puts the cursor back on the first entry. */
  final void reset() { cursor = 0; }

  final boolean remove(Object node) {
    int idx = indexOfFrom(node, 0);

    if (idx == -1) return false;

    removeAt(idx);
    return true;
  }

  final void removeAt(int idx) {
    super.removeAt(idx);
    if (idx < cursor) cursor--;
  }
}
