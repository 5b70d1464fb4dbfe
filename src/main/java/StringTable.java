// Menu labels (yes/no, buy/sell, mode names, shop quantity pairs), loaded from /res_data/labels.
public final class StringTable {
	static StringTable INSTANCE = new StringTable();
	String[] menuLabelsA;
	String[] menuLabelsB;
	String[] menuLabelsC;
	String[][] pairedLabels;
	// the battle's deployment messages (MapScreen): no member left to place, the party is full, and
	// the question that both ask
	TextBuilder noDeployable = TextAndConstants.loadString(192);
	TextBuilder partyFull = TextAndConstants.loadString(301);
	TextBuilder caption = TextAndConstants.loadString(302);

	/**
	 * /res_data/labels is read like the text table ("id=text" lines, UTF-8), each text being the
	 * labels of one list split at '|': id 0 menuLabelsA, 1 menuLabelsB, 2 menuLabelsC, and
	 * 10 + n row n of pairedLabels.
	 */
	StringTable() {
		String[] lines = TextTable.load("labels");
		// load always returns at least 4000 entries, so a missing id 0, 1 or 2 reads as "" and
		// becomes a single empty label.
		this.menuLabelsA = split(lines[0]);
		this.menuLabelsB = split(lines[1]);
		this.menuLabelsC = split(lines[2]);
		int rows = 0;
		// Rows stop at the first empty line from id 10 on, so ids 10, 11 and 13 give two rows.
		while (10 + rows < lines.length && lines[10 + rows].length() > 0) {
			++rows;
		}
		this.pairedLabels = new String[rows][];
		for (int i = 0; i < rows; ++i) {
			this.pairedLabels[i] = split(lines[10 + i]);
		}
	}

	/**
	 * Empty parts are kept: "a||b" gives three labels, and "a|" gives "a" and "".
	 */
	private static String[] split(String s) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int bar;
		while ((bar = s.indexOf('|', start)) >= 0) {
			parts.addElement(s.substring(start, bar));
			start = bar + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
