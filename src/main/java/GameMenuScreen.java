/*
 * Runs an in-game menu of six text rows inside a bevelled frame, with modes held in state. update
 * turns mode 0 into 100, the live menu. In mode 100, onAction opens sub-screens or shows a status
 * notice. It can also push a yes/no Dialog and park in 400 or 500, after which update reads the
 * shared Dialog.selectedResult. 400 with result 0 pushes a SaveSlotMenu, and 500 with result 0
 * pops this screen and resets the session to the title. Mode 505 shows a text page until one of
 * three keys returns to 0.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends State {

	public GameMenuScreen() {
		new TextBuilder("");
	}
	/**
	 * Vertical pitch of menu rows in pixels.
	 */
	private static int rowHeight = 23;
	private int selectedIndex;
	/**
	 * 0 becomes 100 on the next update; 100 is the menu, 400 and 500 wait on a Dialog, 505 is the
	 * text page, and 510 closes. onAction handles 300 like 505.
	 */
	private int state;
	private TextBuilder[] items = new TextBuilder[6];
	private int itemCount;
	private Box menuBox;
	private int scrollOffset;

	final void onEnter() {
		state = 0;
		items[0] = TextAndConstants.loadString(18);
		items[1] = TextAndConstants.loadString(19);
		items[2] = TextAndConstants.loadString(20);
		items[3] = TextAndConstants.loadString(21);
		items[4] = TextAndConstants.loadString(24);
		items[5] = TextAndConstants.loadString(22);
		// Must not exceed the six slots of items, since paint reads items[0..itemCount-1].
		itemCount = 6;
		menuBox = new Box();
		menuBox.setBounds(0, 0, 120, 150);
		menuBox.setCenterX(GameCanvas.viewCenterX);
		menuBox.setCenterY(GameCanvas.viewCenterY);
		selectedIndex = 0;
	}

	/**
	 * paint reads these texts in mode 100, so onEnter must run again before the menu is painted.
	 */
	final void onPause() {
		menuBox = null;
		items[5] = null;
		items[4] = null;
		items[3] = null;
		items[2] = null;
		items[1] = null;
		items[0] = null;
	}

	/**
	 * Keys are handled in onAction.
	 */
	final void onInput(final int key) {
	}

	final void onAction(final int key) {
		switch (state) {
			case 100: {
				switch (key) {
					case -5:
						switch (selectedIndex) {
							case 0:
								push(new SaveSlotMenu(1));
								break;
							case 1: {
								// On a map screen, the stack is cleared back to its base and the
								// map shows its own status. Elsewhere, a notice is built from
								// script register 1, the chapter title, area column 6 and script
								// register 0.
								if (getBase(this) instanceof MapScreen) {
									popAll(this);
									MapScreen.pushStatus();
									break;
								}
								TextBuilder statusText = new TextBuilder();
								final TextBuilder chapterTitle = ChapterTitleScreen.currentChapterTitle();
								final TextBuilder area = RecordTable.toText(GameData.areaTable[ScriptInterpreter.instance.getRegister(1)][6]);
								statusText.text = " ";
								// Register 1 is the area index and picks both the chapter title
								// and the area text.
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append(GameCanvas.getText(3343)).append(ScriptInterpreter.instance.getRegister(1)).toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append("").toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append("").append(chapterTitle.text).append("").toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append("").toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append(area.text).toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append("").append(GameCanvas.getText(3344)).toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append(ScriptInterpreter.instance.getRegister(0)).toString();
								statusText.text = (new StringBuffer(String.valueOf(statusText.text))).append("").toString();
								// length is set by hand because text was assigned directly.
								statusText.length = statusText.text.length();
								push(NoticeBox.plainNotice(statusText));
							}
							break;
							case 2:
								// In 400, update reads the answer; result 0 opens SaveSlotMenu
								// with argument 4.
								state = 400;
								final Dialog dialog = new Dialog();
								dialog.setTitleAndOptions(TextAndConstants.loadString(14), 2, 1, TextAndConstants.loadString(16), TextAndConstants.loadString(17));
								push(dialog);
								break;
							case 3:
								push(new OptionsMenu());
								break;
							case 4:
								state = 505;
								break;
							case 5:
								// In 500, result 0 leads to 510, which closes the menu and returns
								// to the title.
								state = 500;
								final Dialog dialog1 = new Dialog();
								dialog1.setTitleAndOptions(TextAndConstants.loadString(15), 2, 1, TextAndConstants.loadString(16), TextAndConstants.loadString(17));
								push(dialog1);
								break;
						}
						break;
					case -6:
						break;
					case -7:
						pop();
						break;
					case -1:
						selectedIndex = SeededRandomUtil.wrapInRange(0, itemCount - 1, selectedIndex, -1);
						break;
					case -2:
						selectedIndex = SeededRandomUtil.wrapInRange(0, itemCount - 1, selectedIndex, 1);
						break;
				}
			}
			break;
			case 300:
			case 505: {
				switch (key) {
					case -5:
					case -6:
					case -7: {
						// Any of the three keys leaves the page; update then turns 0 back into
						// 100.
						state = 0;
						break;
					}
				}
			}
			break;
		}
	}

	final boolean update() {
		switch (state) {
			case 400:
				if (Dialog.selectedResult == 0) {
					push(new SaveSlotMenu(4));
					// state is left at 400 while the save slot menu is open.
					return false;
				}
				state = 0;
				break;
			case 500:
				if (Dialog.selectedResult == 0) state = 510;
				else state = 0;
				break;
		}
		// Acts on the state the first switch may have just set, so 500 with result 0 closes in the
		// same update.
		switch (state) {
			case 510:
				pop();
				GameSession.instance.resetToTitle();
				return false;
			case 0:
				state = 100;
				break;
		}
		return true;
	}

	final void paint() {
		FramePainter.paintBevel(20, 27, 202, 228);
		switch (state) {
			case 100:
				// Rows are drawn bottom-up at menuBox.y + 9 + i * rowHeight, the selected one in
				// white and the rest in 0x847B67.
				for (int i = itemCount; i-- > 0;) {
					final int c = (selectedIndex == i) ? 0xFFFFFF : 0x847B67;
					final String t = (items[i]).text;
					UiRenderer.setDrawColor(c);
					UiRenderer.drawText(GameCanvas.graphics, t, menuBox.getCenterX(), (menuBox.y + 9) + i * rowHeight, Graphics.HCENTER);
				}

				UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
				break;
			case 505:
				// Page lines start at x 25, 22 pixels apart from y 52 to 228.
				scrollOffset = 25;
				UiRenderer.setDrawColor(0xFFFFFF);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 52, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 74, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 96, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 118, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 140, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 162, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 184, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 206, Graphics.TOP | Graphics.LEFT);
				UiRenderer.drawText(GameCanvas.graphics, "", scrollOffset, 228, Graphics.TOP | Graphics.LEFT);
				UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
				break;
		}
	}
}
