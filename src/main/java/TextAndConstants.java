/**
 * Loads record table 29090 for constants read from column 0 once loadTable has run, and fetches
 * text by id plus 3000 with newlines turned into NUL line breaks.
 */
public final class TextAndConstants {

  static TextAndConstants instance = new TextAndConstants();
  private RecordTable table = null;

  final void loadTable() {
    table = new RecordTable();
    table.load(29090);
  }

  final int getValue(int idx) {
    return table.getValue(idx, 0);
  }

  static TextBuilder loadString(int textId) {
    textId += 3000;

    String raw = GameCanvas.getText(textId);
    return new TextBuilder(raw.replace('\n', '\000'));
  }

  final TextBuilder getString(int textId) {
    return loadString(textId);
  }
}
