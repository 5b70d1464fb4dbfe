/**
 * Dialogue box widget. It slides in, types out its text a few
 * lines at a time and can show an icon next to the text.
 */
public final class DialogBox extends Widget {
	public DialogBox() {
		this.enabled = false;
		this.box = new Box();
		this.state = 8;
		this.content = new TextBuilder();
		this.offsets[0] = GameCanvas.screenWidth - 30;
		this.offsets[1] = GameCanvas.screenWidth - 30;
		this.offsets[2] = GameCanvas.screenWidth - 32;
		this.offsets[3] = GameCanvas.screenWidth - 100;
		this.offsets[4] = 1;
		this.maxFrames = 5;
		this.skipRequested = false;
		frameBuffer = UiRenderer.createSprite(4100);
	}

	private void setState(int newState) {
		if ((newState == 1 || newState == 2)
				&& (PlayerCharacter.mainPanel == null)) {
			PlayerCharacter.mainPanel = new AnimatedSprite();
			PlayerCharacter.mainPanel.setTile(11302, true);
		}

		if (newState == 1)
			this.animIndex = 0;

		if (newState == 2) {
			this.charIndex = this.lineStart = 0;
			this.lineLimit = 0;
			resetText();
		}

		if (newState == 3)
			resetText();

		if (newState == 6) {
			this.charIndex = this.text.length();
		}

		if (newState == 8) {
			if (PlayerCharacter.mainPanel != null)
				PlayerCharacter.mainPanel.release();

			PlayerCharacter.mainPanel = null;
			State.current.activated = true;
		}

		this.state = newState;
	}

	private void resetText() {
		this.text = this.content.text.replace('\n', '\u0000');
		this.overflow = false;
		this.skipRequested = false;
		this.speed = 3;
	}

	final void open(TextBuilder msg) {
		this.content.appendBuilder(msg);
		resetText();
		setState(3);
		Widget.activeWidgets.add(this);
	}

	final void draw() {
		if (PlayerCharacter.mainPanel == null) {
			PlayerCharacter.mainPanel = new AnimatedSprite();
			PlayerCharacter.mainPanel.setTile(11302, true);
		}

		int x = this.box.x;
		int y = this.box.y;
		UiRenderer.setDrawColor(SeededRandomUtil.packRgb(33, 48, 66));
		if (this.state == 1) {
			x += this.offsets[this.animIndex++];
			UiRenderer.fillScreenRect(x, y, this.box.width, this.box.height);
			drawFrame(x, y);
			return;
		}

		this.animIndex++;
		UiRenderer.fillScreenRect(x, y, this.box.width, this.box.height);
		drawFrame(x, y);
		UiRenderer.setDrawColor(16777215);
		int w = this.box.width - 10 - 12;
		int lx = this.lineStart;
		int ly = 0;

		if ((this.iconId != -1) && (this.hasIcon == false))
			ly++;

		while (lx < this.lineLimit) {
			if (3 <= ly) {
				// more text than fits in the box
				this.overflow = true;
				break;
			}
			lx = TextRenderer.instance.drawLineAt(new TextBuilder(this.text), this.lineLimit, lx,
					this.box.x + 10 + 5, this.box.y + 3 + (ly * LINE_HEIGHT), w, 4);
			ly++;
			this.charIndex = lx;
		}

		if ((this.state == 6) || this.overflow) {
			PlayerCharacter.overlayPanel.drawAt((21 + (this.animIndex % 4)), this.box.getRight() - 10,
					this.box.getBottom() - 2);
		}

		if ((iconId == -1) && (iconId < 32768))
			return;

		if (this.hasIcon) {
			if (this.variant == 3) {
				PlayerCharacter.showEntry(this.iconId, -30, this.box.y - 30, GameCanvas.screenWidth,
						this.variant);
				UiRenderer.setRgbColor(GameCanvas.graphics, 16776960);
				UiRenderer.drawText(GameCanvas.graphics, GameDataTables.unitTable[this.iconId][3],
						UiRenderer.screenWidth - 36, this.box.y, 40);
			} else {
				PlayerCharacter.showEntry(this.iconId, -30, this.box.y - 30, GameCanvas.screenWidth,
						this.variant);
				UiRenderer.setRgbColor(GameCanvas.graphics, 16776960);
				UiRenderer.drawText(GameCanvas.graphics, GameDataTables.unitTable[this.iconId][3], 36,
						this.box.y, 36);
			}
		} else {
			PlayerCharacter.showDialogue(this.iconId, this.box.x + 10, this.box.y - 2 + 2);
		}
	}

	private void drawFrame(int offsetX, int offsetY) {
		int i = 0;
		int end = (this.box.width - offsetX) / 10;

		while (i < end) {
			frameBuffer.drawRegion((offsetX + (i * 10)), offsetY, 13, 0, 10, 40);
			frameBuffer.drawRegion((offsetX + (i * 10)), offsetY + 40, 13, 55 - (PANEL_HEIGHT - 40), 10,
					PANEL_HEIGHT - 40);
			i++;
		}
		frameBuffer.drawRegion(offsetX, offsetY, 0, 0, 13, 40);
		frameBuffer.drawRegion(offsetX, offsetY + 40, 0, 55 - (PANEL_HEIGHT - 40), 13, PANEL_HEIGHT - 40);
		frameBuffer.drawRegion(this.box.getRight() - 27, offsetY, 23, 0, 27, 40);
		frameBuffer.drawRegion(this.box.getRight() - 27, offsetY + 40, 23, 55 - (PANEL_HEIGHT - 40), 27,
				PANEL_HEIGHT - 40);
	}

	final boolean isRunning() {
		if (this.state <= 6)
			return true;

		return false;
	}

	final boolean isClosing() {
		if (this.state <= 7)
			return true;

		return false;
	}

	final void onKey(int key) {
		switch (this.state) {
			case 4:
				if (!KeyInput.isSoftKey(key) && (this.overflow == false)) {
					this.skipRequested = true;
				} else {
					if (this.overflow == true) {
						this.lineStart = this.charIndex;
						this.lineLimit = this.lineStart + 1;
						this.speed = 3;
						this.overflow = false;
						this.skipRequested = false;
					} else {
						this.speed = 256;
					}

					return;
				}
				break;

			case 6:
				setState(7);
				return;
		}
	}

	final void close() {
		setState(8);
	}

	final void show(int icon, int width, TextBuilder txt) {
		this.iconId = icon;
		this.variant = width;
		this.content = null;
		this.content = txt;

		if ((iconId != -1) && (iconId < 32768)) {
			if (PlayerCharacter.getFieldByte(iconId) != -1) {
				this.hasIcon = true;
			} else {
				this.hasIcon = false;
			}
		} else {
			this.hasIcon = false;
		}

		if (this.state != 1)
			setState(2);
		Widget.activeWidgets.add(this);
	}

	final void restart(int restartCursor) {
		setState(1);
	}

	final boolean isFinished() {
		return !isRunning();
	}

	final boolean update() {

		switch (state) {
			case 1:
				if (animIndex >= maxFrames - 1)
					setState(2);
				break;

			case 2:
				setState(4);
				break;

			case 3:
				setState(4);
				break;

			case 4:
				if (!overflow)
					lineLimit = SeededRandomUtil.clampRange(0, text.length(), lineLimit, speed);

				if (skipRequested)
					speed <<= 1;

				if (charIndex >= text.length())
					setState(6);
				break;
		}

		return true;
	}

	final void writeState(ByteWriter writer) {
		super.writeState(writer);
		writer.writeInt(this.charIndex);
		writer.writeInt(this.state);
		writer.writeInt(this.lineStart);
		writer.writeInt(this.animIndex);
		writer.writeInt(this.reserved);
		writer.writeInt(this.iconId);
		writer.writeInt(this.lineLimit);
		writer.writeInt(this.variant);
		writer.writeInt(this.speed);
		writer.writeInts(this.offsets, 0, 5);
		writer.writeInt(this.maxFrames);
		this.box.write(writer);
		this.content.writeTo(writer);
		writer.writeBoolean(this.overflow);
		writer.writeBoolean(this.hasIcon);
		writer.writeBoolean(this.skipRequested);
	}

	final void readState(ByteReader reader) {
		Box savedBox = this.box;
		super.readState(reader);
		this.charIndex = reader.readInt();
		this.state = reader.readInt();
		this.lineStart = reader.readInt();
		this.animIndex = reader.readInt();
		this.reserved = reader.readInt();
		this.iconId = reader.readInt();
		this.lineLimit = reader.readInt();
		this.variant = reader.readInt();
		this.speed = reader.readInt();
		reader.readInts(this.offsets, 0, 5);
		this.maxFrames = reader.readInt();
		savedBox.read(reader);
		this.content.readFrom(reader);
		this.overflow = reader.readBoolean();
		this.hasIcon = reader.readBoolean();
		this.skipRequested = reader.readBoolean();
		this.text = this.content.text.replace('\n', '\u0000');
	}

	static DialogBox instance;

	static DialogBox instance() {
		return instance;
	}

	private TextBuilder content;
	// 1 slide-in, 2 start, 3 resume, 4 typing, 6 text shown, 7 closing, 8 hidden
	private int state;
	private static int LINE_HEIGHT = 21;
	private String text;
	private int charIndex;
	private int lineStart;
	private int lineLimit;
	private int animIndex;
	private int speed;
	private int maxFrames;
	private int reserved;
	private int iconId;
	private int variant;
	private boolean hasIcon;
	private boolean skipRequested;
	private boolean overflow;
	private int[] offsets = new int[5];

	Box box;
	private static SpriteCanvas frameBuffer;
	final static int PANEL_HEIGHT = 69;
}
