/**
 * Holds one class-history record, with index starting at -1, plus shared icon tables, a selected
 * index and a class-name lookup.
 */
final public class ClassHistoryEntry {
    int index;
    TextBuilder title = null;
    TextBuilder description;

    static RecordTable iconA;

    static RecordTable iconB;

    static RecordTable iconC;

    static int selectedIndex;

    public ClassHistoryEntry() {
        index = -1;
        description = null;
    }

    static TextBuilder classNameOf(int classId) {
        return TextAndConstants.loadString(GameDataTables.unitClassNames[classId]);
    }

}
