// Yes/no question box: shows a title and up to two options, pops with the answer in selectedResult (0 = first option, -1 = cancelled).
public final class Dialog extends State {
	/**
	 * Set to -1 on enter; holds the confirmed or digit-picked option index, or -1 after a cancel.
	 */
	static int selectedResult;
	private TextBuilder title;
	private TextBuilder[] options = new TextBuilder[2];
	private int optionCount;
	private int selected;
	private Box box = new Box();
	private int titleLines;

	/**
	 * Title and options are text ids (TextAndConstants).
	 */
	final void setOptionsFromIds(int titleId, int count, int initial, int option0, int option1) {
		this.setTitleAndOptions(TextAndConstants.loadString(titleId), count, initial, TextAndConstants.loadString(option0), TextAndConstants.loadString(option1));
	}

	final void setTitleAndOptions(TextBuilder titleText, int count, int initial, TextBuilder option0, TextBuilder option1) {
		this.title = titleText;
		this.optionCount = count;
		// The initial choice is stored as given; only the cursor keys keep it within 0 to
		// optionCount - 1.
		this.selected = initial;
		this.options[0] = option0;
		this.options[1] = option1;
	}

	/**
	 * A message with a question under it, answered yes (0) or no (1).
	 */
	final void setup(TextBuilder message, TextBuilder question, int initial) {
		// Message and question become one title joined by a '\0' character; the options are texts
		// 16 and 17.
		this.setTitleAndOptions(new TextBuilder(message.text + "\0" + question.text), 2, initial, TextAndConstants.loadString(16), TextAndConstants.loadString(17));
	}

	final void onEnter() {
		selectedResult = -1;
		int width = 180;
		// Lines are counted at width 160, the same width paint wraps the title to (box.width -
		// 20).
		this.titleLines = TextRenderer.instance.countLines(this.title, width - 20);
		int lineHeight = TextRenderer.getLineSpacing() + 2;
		// With line spacing 12 the line height is 14; a two-line title and two options give 14 * 4
		// + 24 = 80.
		this.box.setSize(width, lineHeight * (this.titleLines + this.optionCount) + 24);
		this.box.setCenterX(GameCanvas.viewCenterX);
		this.box.setCenterY(GameCanvas.viewCenterY);
	}

	final void onInput(int key) {
		switch (key) {
			case -1:
			case -3:
				if (this.selected > 0) {
					--this.selected;
				}
				break;
			case -2:
			case -4:
				if (this.selected < this.optionCount - 1) {
					++this.selected;
				}
				break;
			case -5:
			case -6:
				selectedResult = this.selected;
				pop();
				break;
			case -7:
				// The -7 key cancels and returns -1 whatever option is highlighted.
				selectedResult = -1;
				pop();
				break;
			default:
				// digit keys 1 and 2 pick an option directly
				int digit = KeyInput.instance.getActionCode();
				// On a two-option box key 3 gives 2 and is ignored.
				if (digit >= 0 && digit < this.optionCount) {
					selectedResult = digit;
					pop();
				}
		}
	}

	final boolean update() {
		return true;
	}

	final void paint() {
		redrawParents();
		FramePainter.INSTANCE.paintBevelOf(this.box);
		int lineHeight = TextRenderer.getLineSpacing() + 2;
		int y = this.box.y + 10;
		UiRenderer.setDrawColor(16777215);
		TextRenderer.instance.drawCentered(this.title, this.box.getCenterX(), y, this.box.width - 20, 1, 2);
		// Options start below the title's lines plus a 4-pixel gap, one line height apart.
		y += lineHeight * this.titleLines + 4;
		for (int i = 0; i < this.optionCount; ++i) {
			UiRenderer.setDrawColor(i == this.selected ? 16776960 : 16777215);
			TextRenderer.drawText(this.options[i], this.box.getCenterX(), y + i * lineHeight, 17);
		}
		UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
	}
}
