public final class HelpScreen extends State {
	private AnimatedSprite background;
	static final int headerHeight = 19;
	private AnimatedSprite cursorSprite;
	private SpriteCanvas arrowSprite;
	private Box textPanel;
	private Box listPanel;
	private TextBuilder titleText;
	private Rect frame;
	private int itemX;
	private int itemY;
	private int mode;
	private int selectedIndex;
	private int pageCount;
	private int pageIndex;
	private int linesPerPage;
	private int topOffset;
	private TextBuilder[] topicTitles = new TextBuilder[7];
	private TextBuilder[] topicTexts = new TextBuilder[7];
	private int blinkTick = 0;

	final void onEnter() {
		background = new AnimatedSprite();
		background.setTile(5901, true);
		titleText = TextAndConstants.instance.getString(23);
		this.topicTitles[0] = TextAndConstants.loadString(28);
		this.topicTitles[1] = TextAndConstants.loadString(29);
		this.topicTitles[2] = TextAndConstants.loadString(30);
		this.topicTitles[3] = TextAndConstants.loadString(31);
		this.topicTitles[4] = TextAndConstants.loadString(32);
		this.topicTitles[5] = TextAndConstants.loadString(33);
		this.topicTitles[6] = TextAndConstants.loadString(35);
		this.topicTexts[0] = new TextBuilder(TextAndConstants.loadString(37).text.replace('\n', '\u0000'));
		this.topicTexts[1] = new TextBuilder(TextAndConstants.loadString(38).text.replace('\n', '\u0000'));
		this.topicTexts[2] = new TextBuilder(TextAndConstants.loadString(39).text.replace('\n', '\u0000'));
		this.topicTexts[3] = new TextBuilder(TextAndConstants.loadString(40).text.replace('\n', '\u0000'));
		this.topicTexts[4] = new TextBuilder(TextAndConstants.loadString(41).text.replace('\n', '\u0000'));
		this.topicTexts[5] = new TextBuilder(TextAndConstants.loadString(42).text.replace('\n', '\u0000'));
		this.topicTexts[6] = new TextBuilder(TextAndConstants.loadString(44).text.replace('\n', '\u0000'));
		this.arrowSprite = UiRenderer.createSprite(4100);
		if (this.cursorSprite != null) {
			this.cursorSprite.release();
		}

		this.cursorSprite = null;
		this.cursorSprite = new AnimatedSprite();
		this.cursorSprite.setTile(5900, true);
		this.cursorSprite.setPosition(0, 0);
		this.cursorSprite.seekFrame(0);
		this.cursorSprite.setLooping(true);
		this.frame = ((TitleMenuScreen)this.parent).popupBox;
		if (GameCanvas.screenHeight <= 240) {
			this.frame.top = 0;
			this.frame.bottom = this.frame.top + GameCanvas.screenHeight - 4;
		}

		this.textPanel = new Box();
		this.textPanel.setBounds(this.frame.left - 2, this.frame.top, this.frame.right - this.frame.left + 4, this.frame.bottom - this.frame.top + 4);
		int boxHeight = headerHeight + 8 + 161 + 10;
		this.listPanel = new Box();
		this.listPanel.setBounds((GameCanvas.screenWidth - 140) / 2, (GameCanvas.screenHeight - boxHeight) / 2, 140, boxHeight);
		this.itemX = this.frame.left + 12;
		this.itemY = this.frame.top + headerHeight + 8 + 6;
		this.mode = 0;
		this.selectedIndex = 0;
		this.pageCount = 0;
		this.pageIndex = 0;
		this.linesPerPage = (this.frame.bottom - this.frame.top - (headerHeight + 8 + 8)) / (TextRenderer.getLineSpacing() + 2);
		this.topOffset = (this.frame.bottom - this.frame.top - (headerHeight + 8 + 8) - this.linesPerPage * (TextRenderer.getLineSpacing() + 2)) / 2;
		this.itemY += this.topOffset;
	}

	final void onPause() {
		if (this.cursorSprite != null) {
			this.cursorSprite.release();
		}

		this.cursorSprite = null;

		int i;
		for (i = 0; i < 7; ++i) {
			this.topicTitles[i] = null;
		}

		for (i = 0; i < 7; ++i) {
			this.topicTexts[i] = null;
		}

		this.titleText = null;
		this.arrowSprite.image = null;
		this.arrowSprite = null;
		if (this.background != null) {
			this.background.release();
		}

		this.background = null;
	}

	final void onInput(int key) {
		int opened = 0;
		int closed = 0;
		if (this.mode == 0) {
			switch(key) {
				case -7:
					this.pop();
					return;
				case -5:
					opened = 1;
					++this.mode;
					break;
				case -2:
					this.selectedIndex = (this.selectedIndex + 1) % 7;
					break;
				case -1:
					this.selectedIndex = (this.selectedIndex + 7 - 1) % 7;
					break;
				default:
					break;
			}

			if (opened != 0) {
				this.pageCount = TextRenderer.instance.countLines(this.topicTexts[this.selectedIndex], this.frame.right - this.frame.left - (this.itemX - this.frame.left << 1));
				this.pageCount = this.pageCount / this.linesPerPage + (this.pageCount % this.linesPerPage > 0 ? 1 : 0) - 1;
			}
		} else if (this.mode == 1) {
			switch(key) {
				case -7:
					closed = 1;
					break;
				case -2:
					if (this.pageIndex < this.pageCount) {
						++this.pageIndex;
					}
					break;
				case -1:
					if (this.pageIndex > 0) {
						--this.pageIndex;
					}
					break;
				default:
			}

			if (closed != 0) {
				--this.mode;
				this.pageIndex = 0;
			}
		}

	}

	final boolean update() {
		return true;
	}

	final void tick() {
		super.tick();
		this.cursorSprite.nextFrame();
	}

	final void paint() {
		int[] widths = new int[2];
		this.background.drawAt(6, GameCanvas.centerX, GameCanvas.centerY);
		int y;
		if (this.mode == 0) {
			FramePainter.INSTANCE.paintRaised(this.listPanel);
			y = this.listPanel.y;
			BlendState size = SpriteCanvas.setState(5, 16776960);
			UiRenderer.setColor(GameCanvas.graphics, 0, 255, 0);
			UiRenderer.drawText(GameCanvas.graphics, this.titleText.text, GameCanvas.screenWidth / 2, y + 8, 1);
			SpriteCanvas.applyState(size);
			y = this.listPanel.y + headerHeight + 8 + 12;

			for (int i = 0; i < 7; ++i) {
				TextRenderer.instance.measureLine(widths, this.topicTitles[i], 0, 100);
				int textX = (GameCanvas.screenWidth - widths[0]) / 2;
				UiRenderer.setDrawColor(16777215);
				if (i == this.selectedIndex) {
					UiRenderer.setDrawColor(16776960);
					this.cursorSprite.setPosition(textX - 14, y + (i + 1) * 21);
					this.cursorSprite.draw();
				}

				TextRenderer.drawText(this.topicTitles[i], textX, y + i * 21, 4);
			}
		} else if (this.mode == 1) {
			FramePainter.INSTANCE.paintRaised(this.textPanel);
			UiRenderer.setDrawColor(16776960);
			TextRenderer.drawText(this.topicTitles[this.selectedIndex], GameCanvas.screenWidth / 2, this.frame.top + 8, 1);
			UiRenderer.setDrawColor(16777215);
			TextBuilder text = new TextBuilder(this.topicTexts[this.selectedIndex].text.replace('\n', '\u0000'));
			int textY = this.itemX + 5;
			int baseY = this.itemY;
			int width = this.frame.right - this.frame.left - (this.itemX - this.frame.left << 1);
			int startLine = this.linesPerPage * this.pageIndex;
			int endLine = startLine + this.linesPerPage;
			TextBlock block = new TextBlock();
			TextBlock wrapped = TextRenderer.instance.wrapText(block, width, 2, text.text);
			int lineCount = wrapped.count;
			if (endLine > lineCount) {
				endLine = lineCount;
			}

			for (int line = startLine; line < endLine; ++line) {
				TextRenderer.drawLine(wrapped.lines[line], 0, textY, baseY + (line - startLine) * (TextRenderer.getLineSpacing() + 2), UiRenderer.textWidth(wrapped.lines[line]));
			}

			int arrowX = this.frame.left + (this.frame.right - this.frame.left) - 10;
			int arrowY = this.frame.top + (this.frame.bottom - this.frame.top) - 12;
			int curPage = this.pageIndex;
			int lastPage = this.pageCount + 1;
			this.blinkTick = ++this.blinkTick % 100;
			SpriteCanvas.setState(1, 100);
			if (curPage == 0) {
				SpriteCanvas.setState(1, 50);
			} else if (this.blinkTick % 10 < 5) {
				this.arrowSprite.drawRegion(arrowX, arrowY - 3, 50, 54, 7, 6);
			}

			SpriteCanvas.setState(1, 100);
			if (curPage == lastPage - 1) {
				SpriteCanvas.setState(1, 50);
			} else if (this.blinkTick % 10 < 5) {
				this.arrowSprite.drawRegion(arrowX, arrowY + 6, 50, 49, 7, 6);
			}
		}

		UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
	}
}
