/*
 * Shows a chapter intro on a black screen. It draws a number label with a divider, the chapter
 * title and a list of stage lines taken from a record table for the area index in script register
 * 1. onEnter loads that data, seeds script registers from the area's row and lays out the list.
 * update then reveals one row every six calls, and paint draws each text twice to give a one-pixel
 * shadow, with the newest row faded through rowColors. A key press first skips the fade; a press
 * after all rows show sets phase 2, and the next update pops the screen.
 */
import javax.microedition.lcdui.Graphics;

public final class ChapterTitleScreen extends State {

	private int lineGap;
	private int offsetY;
	/**
	 * Index into rowColors for the newest visible row. It starts at -1 so the first update makes
	 * it 0, and it reaches 6 only inside update, which resets it at once.
	 */
	private int fadeStep;
	/**
	 * 0 while rows are revealed, 1 once all are shown and the footer is drawn, 2 when the screen
	 * is to close.
	 */
	private int phase;
	private int startY;
	/**
	 * Rows drawn by paint, from 0 to totalRows; only the last of them uses the fading color.
	 */
	private int visibleCount;
	private Box listBox;
	private int rowSpacing;
	private int rowPadding;
	private int itemGap;
	private int footerOffset;
	private TextBuilder[] rowTexts;
	private int totalRows;

	
	
	private String label;
	private TextBuilder footerText;
	private AnimatedSprite menu;
	private int levelIndex;
	private int levelNumber;
	private TextBuilder chapterTitle;
	
	/**
	 * Grey ramp from black to white; entry i is the color of the newest row while fadeStep is i.
	 */
	private int[][] rowColors = { { 0x00, 0x00, 0x00 }, { 0x40, 0x40, 0x40 }, { 0x60, 0x60, 0x60 }, { 0xA0, 0xA0, 0xA0 }, { 0xC0, 0xC0, 0xC0 }, { 0xFF, 0xFF, 0xFF } };

	
	
	/**
	 * Column 1 of the area's row in GameData.areaTable, turned into text.
	 */
	private static TextBuilder loadChapterTitle(final int areaIndex) {
		return RecordTable.toText(GameData.areaTable[areaIndex][1]);
	}

	/**
	 * Takes the area index from script register 1, the same register onEnter reads.
	 */
	static TextBuilder currentChapterTitle() {
		return loadChapterTitle(ScriptInterpreter.instance.getRegister(1));
	}

	public ChapterTitleScreen() {
		visibleCount = 0;
		rowSpacing = 9;
		rowPadding = 18;
		itemGap = 8;
		footerOffset = 0;
	}

	final void onEnter() {
		for (int i = 0; i < 3; i++) {
			MapRenderer.state.tileSheets[i] = null;
		}
		final RecordTable stageTable = new RecordTable();
		stageTable.load(29116);
		levelIndex = ScriptInterpreter.instance.getRegister(1);
		levelNumber = Integer.parseInt(GameData.areaTable[levelIndex][0]);
		int r;
		// totalRows is the first column index with no cell in the area's row, so a row with cells
		// 0..3 gives 4.
		for (r = 0; stageTable.hasCell(levelIndex, r); r++) ;
		totalRows = r;
		rowTexts = new TextBuilder[r];
		while (r-- > 0) {
			// Each string id is the stored cell value plus a fixed offset.
			rowTexts[r] = TextAndConstants.loadString(stageTable.getUnsignedValue(levelIndex, r) + 0x52);
		}
		listBox = new Box();
		listBox.setBounds(0, 0, 150, 80);
		listBox.setCenterX(GameCanvas.viewCenterX);
		listBox.setCenterY(GameCanvas.viewCenterY);
		// Script registers 5 and 0 both take area column 3; register 2 takes column 4 and register
		// 3 takes column 5.
		ScriptInterpreter.instance.setRegister(5, Integer.parseInt(GameData.areaTable[levelIndex][3]));
		ScriptInterpreter.instance.setRegister(0, Integer.parseInt(GameData.areaTable[levelIndex][3]));
		ScriptInterpreter.instance.setRegister(2, Integer.parseInt(GameData.areaTable[levelIndex][4]));
		ScriptInterpreter.instance.setRegister(3, Integer.parseInt(GameData.areaTable[levelIndex][5]));
		// A sprite from an earlier entry is released before a new one is made.
		if (menu != null) menu.release();
		menu = null;
		menu = new AnimatedSprite();
		menu.setTile(0x170c, true);
		menu.setPosition(0, 0);
		menu.seekFrame(2);
		menu.setLooping(true);
		phase = 0;
		fadeStep = -1;
		// Screens over 240 high get more row padding and gap. Under 280 high, lineGap becomes 54;
		// otherwise it becomes 90 and the footer is lifted by 8.
		if (GameCanvas.screenHeight > 240) {
			rowPadding += 6;
			itemGap += 4;
		}
		if (GameCanvas.screenWidth < 200) offsetY = GameCanvas.screenWidth - 16;
		else offsetY = GameCanvas.screenWidth - 28;
		lineGap = 30;
		if (GameCanvas.screenHeight < 280) lineGap += 24;
		else {
			lineGap += 60;
			footerOffset = 8;
		}
		// Must follow the size settings above, since layoutRows derives startY from lineGap,
		// rowPadding, itemGap and footerOffset.
		layoutRows(phase);
		WorldMapScreen.loadAreas(levelIndex);
		chapterTitle = loadChapterTitle(levelIndex);
		// The label shows levelNumber minus 5, e.g. 8 gives "3"; level number 0 clears it, and
		// paint then skips the divider.
		label = new StringBuffer("").append(levelNumber - 5).append("").toString();
		if (levelNumber == 0) label = "";
		footerText = new TextBuilder();
		footerText.assignTextTo(footerText, "");
		// Puts the sprite 42 pixels left of the centered label's left edge, at y 56.
		menu.setPosition(GameCanvas.screenWidth / 2 - UiRenderer.textWidth(label) / 2 - 42, 56);
	}

	final void onPause() {
		// tick and paint read the sprite and texts released here, so they need a fresh onEnter
		// before running again.
		footerText = null;
		chapterTitle = null;
		if (menu != null) menu.release();
		menu = null;
		listBox = null;
		rowTexts = null;
	}

	final void onInput(final int key) {
		if (phase < 2) {
			switch (key) {
				case 35:
				case -5:
				case -7: {
					// The first press while rows still fade shows them all in white. Only a press
					// after that, or after the reveal ends, moves to phase 2.
					if (fadeStep == 5 && visibleCount == totalRows) {
						phase = 2;
						tickCount = 0;
						// layoutRows acts only for phase 0, so this call leaves the layout
						// unchanged.
						layoutRows(phase);
					} else {
						fadeStep = 5;
						visibleCount = totalRows;
					}
					break;
				}
			}
		}
	}

	final boolean update() {
		switch (phase) {
			case 0: {
				// Each row takes six updates as fadeStep walks 0..5. With 2 rows, visibleCount
				// reaches 1 on update 7, 2 on update 13 and 3 on update 19; that ends the reveal
				// and sets it back to 2.
				fadeStep++;
				if (fadeStep == 6) {
					visibleCount++;
					fadeStep = 0;
					if (visibleCount == totalRows + 1) {
						phase = 1;
						visibleCount = totalRows;
						fadeStep = 5;
					}
				}
				break;
			}
			case 2: {
				pop();
				return false;
			}
		}
		return true;
	}

	final void tick() {
		super.tick();
		// menu is null before onEnter and after onPause, so tick must run only in between.
		menu.nextFrame();
	}

	final void redraw() {
		UiRenderer.setDrawColor(0x000000);
		UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	final void paint() {
		final int[] textBox = new int[2];
		UiRenderer.setDrawColor(0x000000);
		UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		TextRenderer.instance.measureLine(textBox, chapterTitle, 0, offsetY);
		textBox[0] += 56;
		UiRenderer.setColor(GameCanvas.graphics, 255, 255, 0);
		UiRenderer.drawText(GameCanvas.graphics, label, GameCanvas.screenWidth / 2, 34, Graphics.HCENTER);
		// One-pixel divider under the label, 40 pixels in from each side.
		if (levelNumber != 0) UiRenderer.fillScreenRect(40, 75, GameCanvas.screenWidth - 80, 1);
		SpriteCanvas.applyState(SpriteCanvas.setState(5, 0xFFFF00));
		UiRenderer.setDrawColorRgb(64, 64, 64);
		// The title is drawn first in dark grey one pixel right and down, then in yellow on top.
		// It is lifted 5 pixels for displayed number 3, 20 for 4 or 5, and 50 otherwise.
		if (levelNumber - 5 == 3) {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2 + 1, startY + (itemGap + rowSpacing) - 10 + 1 - 5, Graphics.HCENTER);
		} else if (levelNumber - 5 == 4 || levelNumber - 5 == 5) {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2 + 1, startY + (itemGap + rowSpacing) - 10 + 1 - 20, Graphics.HCENTER);
		} else {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2 + 1, startY + (itemGap + rowSpacing) - 10 + 1 - 50, Graphics.HCENTER);
		}

		UiRenderer.setDrawColor(0xFFFF00);
		if (levelNumber - 5 == 3) {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2, startY + (itemGap + rowSpacing) - 10 - 5, Graphics.HCENTER);
		} else if (levelNumber - 5 == 4 || levelNumber - 5 == 5) {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2, startY + (itemGap + rowSpacing) - 10 - 20, Graphics.HCENTER);
		} else {
			TextRenderer.drawText(chapterTitle, GameCanvas.screenWidth / 2, startY + (itemGap + rowSpacing) - 10 - 50, Graphics.HCENTER);
		}

		// Baseline of the first row; each further row adds lineSpacing + itemGap.
		final int textY = startY + rowSpacing + itemGap + TextRenderer.lineSpacing + rowPadding - 16;
		for (int i = 0; i < visibleCount; i++) {
			final int x = GameCanvas.screenWidth / 2;
			UiRenderer.setDrawColorRgb(64, 64, 64);
			// Rows use the same shadow-then-face drawing and are lifted 5 pixels for displayed
			// numbers 3 to 5, 50 otherwise.
			if (levelNumber - 5 == 3) {
				TextRenderer.drawText(rowTexts[i], x + 1, textY + 1 + (TextRenderer.lineSpacing + itemGap) * i - 5,
						Graphics.HCENTER);
			} else if (levelNumber - 5 == 4 || levelNumber - 5 == 5) {
				TextRenderer.drawText(rowTexts[i], x + 1, textY + 1 + (TextRenderer.lineSpacing + itemGap) * i - 5,
						Graphics.HCENTER);
			} else {
				TextRenderer.drawText(rowTexts[i], x + 1, textY + 1 + (TextRenderer.lineSpacing + itemGap) * i - 50,
						Graphics.HCENTER);
			}

			// Rows already revealed are white, while the newest takes the grey for fadeStep and so
			// brightens over six updates.
			if (i < visibleCount - 1) {
				UiRenderer.setDrawColor(0xFFFFFF);
			} else {
				UiRenderer.setDrawColorRgb(rowColors[fadeStep][0], rowColors[fadeStep][1], rowColors[fadeStep][2]);
			}

			if (levelNumber - 5 == 3) {
				TextRenderer.drawText(rowTexts[i], x, textY + (TextRenderer.lineSpacing + itemGap) * i - 5,
						Graphics.HCENTER);
			} else if (levelNumber - 5 == 4 || levelNumber - 5 == 5) {
				TextRenderer.drawText(rowTexts[i], x, textY + (TextRenderer.lineSpacing + itemGap) * i - 5,
						Graphics.HCENTER);
			} else {
				TextRenderer.drawText(rowTexts[i], x, textY + (TextRenderer.lineSpacing + itemGap) * i - 50,
						Graphics.HCENTER);
			}

			
		}
		// The footer appears only after the reveal ends, footerOffset pixels higher on tall
		// screens.
		if (phase == 1) {
			UiRenderer.setDrawColorRgb(64, 64, 64);
			TextRenderer.drawText(footerText, GameCanvas.screenWidth / 2 + 1, GameCanvas.screenHeight - TextRenderer.lineSpacing - 8 - footerOffset + 1, Graphics.HCENTER);
			UiRenderer.setDrawColor(0xFFFF00);
			TextRenderer.drawText(footerText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - TextRenderer.lineSpacing - 8 - footerOffset, Graphics.HCENTER);
		}

	}

	private void layoutRows(final int phaseIndex) {
		int remaining;
		switch (phaseIndex) {
			case 0: {
				visibleCount = 0;
				// Centers the row block above the footer. bottomEdge is the footer's top less the
				// lineGap margin, contentHeight covers the gap, padding, every row and one more
				// line, and half the leftover moves startY down. With lineSpacing 16, a 320-high
				// screen and 3 rows: bottomEdge 236, contentHeight 133, remaining 103, startY 60 +
				// 51 - 8 = 103. Content taller than the space makes remaining negative and moves
				// startY up.
				final int bottomEdge = GameCanvas.screenHeight - TextRenderer.lineSpacing - 8 - (lineGap - 30) / 2 - 30;
				final int contentHeight = rowSpacing + rowPadding + (TextRenderer.lineSpacing + itemGap) * totalRows + TextRenderer.lineSpacing;
				remaining = bottomEdge - contentHeight;
				startY = 30 + (lineGap - 30) / 2;
				startY += remaining / 2;
				if (GameCanvas.screenHeight >= 280) startY -= footerOffset;
				break;
			}
			default:
				break;
		}
	}
}
