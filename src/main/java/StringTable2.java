public final class StringTable2 {

  static StringTable2 instance = new StringTable2();
  private RecordTable table = null;

  final void loadTable() {
    table = new RecordTable();
    table.load(29090);
  }

  final int getValue(int idx) {
    return table.getValue(idx, 0);
  }

  /**
   * String ids are offset by 3000 into the text store, and newlines become "\000" so the renderer
   * treats them as line breaks.
   */
  static TextBuilder loadString(int lockId) {
    lockId += 3000;

    String raw = GameCanvas.getText(lockId);
    TextBuilder text = new TextBuilder(raw.replace('\n', '\000'));

    return text;
  }

  final TextBuilder getString(int eventId) {
    return loadString(eventId);
  }
}
