// Text table: the UI and story texts by id (TextAndConstants and scripts read id 3000 + n), loaded from /res_data/text.
public final class TextTable {
	/**
	 * Loaded once, when the class is first used.
	 */
	static String[] entries = load("text");

	/**
	 * Reads the UTF-8 text file /res_data/<name> with one entry per line, "id=text"; "\n" in the text stands for a
	 * line break, lines starting with '#' are comments. Ids that the file lacks read as "".
	 */
	static String[] load(String name) {
		String data = "";
		// If the read fails, data stays empty and the result is 4000 empty entries.
		try {
			data = new String(UiRenderer.loadResource(name), "UTF-8");
		} catch (Exception e) {
			System.out.println("TextTable: cannot read " + name);
		}
		java.util.Vector ids = new java.util.Vector();
		java.util.Vector texts = new java.util.Vector();
		// The table always covers ids 0 to 3999; a higher id in the file makes it larger.
		int max = 3999;
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			String line = data.substring(start, end);
			start = end + 1;
			// Strips the carriage return from CRLF line endings.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// This also skips lines with an empty id. Only the first '=' splits the line, so the
			// text may contain '='.
			if (line.startsWith("#") || eq <= 0) {
				continue;
			}
			try {
				int id = Integer.parseInt(line.substring(0, eq).trim());
				ids.addElement(new Integer(id));
				texts.addElement(unescape(line.substring(eq + 1)));
				if (id > max) {
					max = id;
				}
			} catch (NumberFormatException e) {
			}
		}
		String[] table = new String[max + 1];
		for (int i = 0; i < table.length; ++i) {
			table[i] = "";
		}
		// Entries are written in file order, so a duplicate id keeps its later text.
		for (int i = 0; i < ids.size(); ++i) {
			table[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
		}
		return table;
	}

	/**
	 * A backslash takes the next character literally, except 'n', which becomes a newline; a lone
	 * trailing backslash is kept.
	 */
	private static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				sb.append(next == 'n' ? '\n' : next);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
