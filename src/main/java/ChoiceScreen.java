// Script choice menu (setListMode 0: up to five options, the answer in chosenIndex) and timed caption list (setListMode 1: Rows shown from tick start to end).
public final class ChoiceScreen extends State {
	/**
	 * Written only when an option is confirmed or picked by digit; nothing here resets it.
	 */
	static int chosenIndex;
	/**
	 * A value outside 0 to itemCount - 1 starts the cursor at 0.
	 */
	static int initialChoice;
	boolean active;
	VectorList itemList = new VectorList();
	int itemCount;
	/**
	 * The entry at itemCount is read as the total text height when sizing the box.
	 */
	int[] itemOffsets = new int[8];
	VectorList captionRows = new VectorList();
	private int listMode;
	private int cursor;
	private Box box = new Box();

	final void setListMode(int mode) {
		this.listMode = mode;
	}

	final void onEnter() {
		if (this.listMode == 0) {
			this.cursor = initialChoice >= 0 && initialChoice < this.itemCount ? initialChoice : 0;
			// Three options with itemOffsets[3] = 60 give a height of 60 + 16 + 12 = 88.
			this.box.setSize(186, this.itemOffsets[this.itemCount] + (this.itemCount + 1) * 4 + 12);
			this.box.setCenterX(GameCanvas.viewCenterX);
			this.box.setCenterY(GameCanvas.viewCenterY);
		}
	}

	final void onInput(int key) {
		// A caption list ignores every key but -5 and -6, which close it early.
		if (this.listMode != 0) {
			if (key == -5 || key == -6) {
				this.close();
			}
			return;
		}
		switch (key) {
			case -1:
			case -3:
				if (this.cursor > 0) {
					--this.cursor;
				}
				break;
			case -2:
			case -4:
				if (this.cursor < this.itemCount - 1) {
					++this.cursor;
				}
				break;
			case -5:
			case -6:
				chosenIndex = this.cursor;
				this.close();
				break;
			default:
				// Key 2 gives 1, the second option; digits past the last option are ignored.
				int digit = KeyInput.instance.getActionCode();
				if (digit >= 0 && digit < this.itemCount) {
					chosenIndex = digit;
					this.close();
				}
		}
	}

	private void close() {
		if (this.listMode != 0) {
			// Emptied so the next caption list starts with no rows.
			this.captionRows.clear();
		}
		pop();
	}

	/**
	 * The caption list closes by itself once the last row's end tick has passed.
	 */
	final boolean update() {
		if (this.listMode != 0) {
			// Rows ending at 40 and 90 keep the list up until tickCount reaches 90; with no rows,
			// last stays 0.
			int last = 0;
			for (int i = 0; i < this.captionRows.size(); ++i) {
				Row row = (Row) this.captionRows.get(i);
				if (row.end > last) {
					last = row.end;
				}
			}
			if (this.tickCount >= last) {
				this.close();
				return false;
			}
		}
		return true;
	}

	final void paint() {
		redrawParents();
		if (this.listMode != 0) {
			// Every shown row is drawn at this same y, so rows whose spans overlap draw over each
			// other.
			int y = GameCanvas.viewCenterY - TextRenderer.getLineSpacing() / 2;
			UiRenderer.setDrawColor(16777215);
			for (int i = 0; i < this.captionRows.size(); ++i) {
				Row row = (Row) this.captionRows.get(i);
				if (row.start <= this.tickCount && this.tickCount < row.end) {
					TextRenderer.instance.drawCentered(row.text, GameCanvas.centerX, y, GameCanvas.screenWidth - 20, 1, 2);
				}
			}
			return;
		}
		FramePainter.INSTANCE.paintBevelOf(this.box);
		int x = this.box.x + 10;
		for (int i = 0; i < this.itemCount; ++i) {
			int y = this.box.y + 8 + this.itemOffsets[i] + i * 4;
			UiRenderer.setDrawColor(i == this.cursor ? 16776960 : 16777215);
			TextRenderer.instance.drawLeft((TextBuilder) this.itemList.get(i), x, y, 166, 2, 20);
		}
		UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
	}
}
