/**
 * Drives one AnimatedSprite in a mode chosen by setMode. Mode 1 plays a sprite sheet picked in
 * init and walks it toward a target or anchor. Mode 4 draws a text label at the sprite's offset,
 * and modes 0 and 3 only count update calls. Each tick calls update, then isFinished reports
 * completion for the current mode and applies the end state, and draw renders the result. setMode
 * releases any sprite, so it must come before init; writeState and readState move every field in
 * one fixed order.
 */
public final class Animator extends Widget {

	AnimatedSprite animation;
	TextBuilder text;
	int mode;
	int counter;
	int delay;
	int repeat;
	int targetX;
	int targetY;
	int sheetId;
	int state;
	int endState;
	int maxCount;
	private int phase;
	int facing;
	int stepCount;
	int opacity;
	int param;
	int boxWidth;
	int textAlign;
	short moveSteps;
	short movePixels;
	short anchorX;
	short anchorY;
	byte direction;
	boolean finished = false;
	boolean ready = false;
	boolean showBox;

	/**
	 * Starts with no sprite or text, with enabled cleared and opacity 100, which draw passes to
	 * SpriteCanvas.setState.
	 */
	Animator() {
		if (this.animation != null) {
			this.animation.release();
		}
		this.animation = null;
		this.opacity = 100;
		this.text = null;
		this.enabled = false;
	}

	/**
	 * Releases the sprite and drops the text but keeps mode, counters and targets, so init must
	 * run again before anything draws.
	 */
	final void reset() {
		this.text = null;

		if (this.animation != null) {
			this.animation.release();
		}
		this.animation = null;
	}

	/**
	 * Stores the id even when the sprite is inactive, so setPlaying can apply it after loading;
	 * negative ids are stored but never seeked.
	 */
	final void setState(int id) {
		if (this.animation == null) {
			return;
		}
		this.state = id;
		if (id >= 0 && this.animation.active) {
			this.animation.seekFrame(id);
		}
	}

	final void setMode(int id) {
		this.mode = id;
		// Counter starts at -1, so the first update in mode 0 brings it to 0.
		this.counter = -1;
		this.state = 0;
		this.phase = 0;
		if (this.animation != null) {
			this.animation.release();
		}
		this.animation = null;
	}

	/**
	 * Only mode 1 builds a sprite; other modes only record facing. For example, param -1 with x 12
	 * and y 3 gives sheet 12, param 3 and a sprite at 0,0.
	 */
	final void init(int param, int facing, int x, int y, int autoLoad) {
		this.facing = facing;

		switch (mode) {
		case 1:
			int sheet;
			// A param of -1 means x and y carry the sheet and parameter, and the sprite is placed
			// at 0,0.
			if (param == -1) {
				sheet = x;
				param = y;
				x = 0;
				y = 0;
			} else {
				sheet = PlayerCharacter.getIdField(param);
				param = PlayerCharacter.getOptionalInt(param);
			}
			sheetId = sheet;
			this.param = param;
			if (animation != null) {
				animation.release();
			}
			animation = null;
			this.animation = new AnimatedSprite();
			this.animation.setTile(sheetId, autoLoad != 0);
			this.animation.setPosition(x, y);
			break;
		default:break;
		}
	}

	/**
	 * Mode 1 treats id as a frame state, mode 4 shows the text box for any nonzero id, and other
	 * modes ignore it.
	 */
	final void setFlag(int id) {
		switch (this.mode) {
		case 1:
			this.setState(id);
			break;
		case 4:
			this.showBox = id != 0;
			break;
		}
	}

	/**
	 * Horizontal difference is checked before vertical, so offsetX 10 with targetX 40 gives state
	 * 7 whatever the y values, and equal x and y give 3. With stepCount 0, isFinished then waits
	 * for the exact target position.
	 */
	final void setTarget(int targetX, int targetY, int endState) {
		if (animation == null) {
			return;
		}

		this.targetX = targetX;
		this.targetY = targetY;
		this.endState = endState;
		this.ready = true;
		this.stepCount = 0;
		int pos = this.animation.offsetX;
		if (pos < this.targetX) {
			this.state = 7;
		} else if (pos > this.targetX) {
			state = 6;
		} else {
			pos = this.animation.offsetY;
			if (pos < this.targetY) {
				state = 5;
			} else if (pos > this.targetY) {
				state = 4;
			} else {
				state = 3;
			}
		}
	}
	
	/**
	 * Triangle wave over 0..40: tick 0 gives 15, tick 20 gives 255, tick 30 folds to 10 and gives
	 * 135, and tick 40 gives 15 again.
	 */
	static int pulseLevel(int tick) {
		if (tick > 20) {
			tick = 40 - tick;
		}

		return tick * 12 + 15;
	}

	// Draw the sprite (mode 1) or the text label (mode 4)
	final void draw() {
		int x, y;
		if (animation == null) {
			return;
		}

		// Opacity covers everything drawn below; each path past this point reaches the final
		// applyState, which restores the previous state.
		BlendState size = SpriteCanvas.setState(1, this.opacity);
		
		switch (mode) {
		case 1:
			if (this.animation.active) {

				x = this.animation.offsetX;
				y = this.animation.offsetY;
				// The param image is drawn at the sprite offset with blend state 3 at 80, and that
				// state is restored before the sprite is drawn over it.
				BlendState inpair = SpriteCanvas.setState(3, 80);
				Entity.sharedScene.drawAt(this.param,
						x, y);
				SpriteCanvas.applyState(inpair);
				this.animation.draw();
			}
			break;
		case 4:
			if (!this.animation.active || this.text == null) {
				break;
			}
			// The clip is widened to the whole screen for the label and put back by copyClip
			// afterwards.
			Rect clip = UiRenderer.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			x = this.animation.offsetX;
			y = this.animation.offsetY;
			
			if (this.showBox) {
				FramePainter.INSTANCE.drawTextBox(x, y, this.boxWidth, null, 3);
			}
			int align;
			// Flags with no vertical bit are ORed with 2, so case 1 can never match; unknown results
			// fall back to align 3.
			switch (align = this.textAlign | ((this.textAlign & 0x32) == 0 ? 2 : 0)) {
			// For example, textAlign 4 has no bit of 0x32 set, so it becomes 6 and moves x left by
			// half of boxWidth; textAlign 8 becomes 10 and moves it right.
			case 1:
				break;
			case 6:
			case 20:
			case 36:
				x -= this.boxWidth / 2;
				break;
			case 10:
			case 24:
			case 40:
				x += this.boxWidth / 2;
				break;
			default:
				align = 3;
				break;
			}

			UiRenderer.setDrawColor(0xFFFFFF);

			// When the first column of the area row picked by script register 1 parses to 1 or
			// less, each listed facing replaces y with a fixed row. Other facings keep the sprite
			// offset.
			if (Integer.parseInt(GameData.areaTable[ScriptInterpreter.instance.getRegister(1)][0]) <= 1) {
				switch (this.facing) {
				case 6: y = 54; break;
				case 8: y = 75; break;
				case 9: y = 96; break;
				case 12: y = 75; break;
				case 13: y = 96; break;
				case 15: y = 117; break;
				case 16: y = 54; break;
				case 18: y = 75; break;
				case 19: y = 96; break;
				case 27: y = 75; break;
				case 29: y = 96; break;
				case 33: y = 75; break;
				case 34: y = 96; break;
				default: break;
				}
			}
			TextRenderer.drawText(this.text, x, y + 3, align);

			SpriteCanvas.copyClip(clip);
			break;
		}
		SpriteCanvas.applyState(size);
	}

	/**
	 * Returns true on every path; completion is reported by isFinished instead.
	 */
	final boolean update() {
		switch (mode) {
		case 0:
			this.counter++;
			break;
		case 1:
			if (this.animation == null) {
				return true;
			}
			boolean moveDone;
			if (!this.animation.active) {
				moveDone = false;
			} else {
				moveDone = this.animation.nextFrame();
			}
			// stepCount picks the branch: anything but 1 replays the current move and seeks the
			// rest frame, while 1 with movePixels set moves toward the anchor.
			if (this.stepCount != 1) {
				if (moveDone) {
					break;
				}
				this.animation.seekFrame(this.endState);
				return true;
			} else if (this.movePixels != 0) {
				// originX and originY give the sign of the motion, and the offsets give the
				// current position. For example, direction 0 with originY -2, anchorY 50 and
				// offsetY 48 gives dy 2, so Y snaps to 50 and the move ends.
				int velX = this.animation.originX;
				int velY = this.animation.originY;
				int dx = this.anchorX - this.animation.offsetX;
				int dy = this.anchorY - this.animation.offsetY;
				// Stop once the sprite reached or passed the anchor along its direction
				if ((this.direction == 0 && velY < 0 && dy >= 0) ||
						(this.direction == 1 && velY > 0 && dy <= 0) ||
						(this.direction == 2 && velX < 0 && dx >= 0) ||
						(this.direction == 3 && velX > 0 && dx <= 0)) {
					int targetPos = this.animation.offsetX;
					int px = this.animation.offsetY;
					switch (this.direction) {
						case 0: case 1: px = this.anchorY; 	break; // snap Y to the anchor
						case 2: case 3: targetPos = this.anchorX; 	 			 break; // snap X to the anchor
					}
					this.finished = true;
					this.animation.setPosition(targetPos, px);
					this.animation.seekFrame(this.endState);
					break;
				}
				// The anchor is not yet reached and the cycle has ended: an active sprite replays
				// it, and an inactive one ends the move.
				if (!moveDone) {
					if (!this.animation.active) {
						this.finished = true;
					} else {
						animation.restart();
					}
					return true;
				}
				break;
			}
			if (!moveDone) {
				// replay until the remaining count runs out
				this.moveSteps--;
				if (this.moveSteps > 0) {
					this.animation.restart();
					return true;
				}
				this.finished = true;
			}
			break;
		case 2:break;
		case 3:this.counter++;break;
		}
		return true;
	}

	/**
	 * After setMode, mode 0 counts up from -1, so it reports true from the third update on. Mode 1
	 * with stepCount 0 waits for the exact target, otherwise for finished, and both apply
	 * endState. Mode 3 reports true once counter exceeds maxCount. Every true result except mode 1
	 * with no sprite clears ready.
	 */
	final boolean isFinished() {
		switch (this.mode) {
		case 0:
			if (this.counter > 1) {
				this.ready = false;
				return true;
			}
			break;
		case 1:
			if (this.stepCount == 0) {
				if (this.animation == null) {
					return true;
				}
				if (this.animation.offsetX != this.targetX
						|| this.animation.offsetY != this.targetY) {
					break;
				}
				this.ready = false;
				this.setState(this.endState);
			} else if (this.finished) {
				this.ready = false;
				this.finished = false;
				this.setState(this.endState);
			} else {
				break;
			}
			return true;
		case 3:
			if(this.counter > this.maxCount) {
				this.ready = false;
				return true;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Loading reapplies the stored state when the sprite has no sequence yet; passing false
	 * unloads an active sprite.
	 */
	final void setPlaying(boolean active) {
		if (animation == null) {
			return;
		}
		if (active) {
			if (!animation.active) {
				animation.load();
			}
			// A negative sequence means the frame was never set, so the stored state is applied
			// again.
			if (animation.sequence < 0) {
				this.setState(state);
				return;
			}
		} else if (this.animation.active) {
			animation.unload();
		}
	}

	final boolean isPlaying() {
		if (animation == null) {
			return false;
		}

		return this.animation.active;
	}

	final void writeState(ByteWriter dst) {
		super.writeState(dst);
		// The presence flag goes before the sprite data, so readState knows whether to build a new
		// AnimatedSprite.
		if (dst.writeBoolean(animation != null)) {
			animation.write(dst);
		}
		// Field order and types must match readState exactly; the 0 fills a slot that readState
		// reads and drops.
		dst.writeInt(this.mode);
		dst.writeInt(this.counter);
		dst.writeInt(0);
		dst.writeInt(this.delay);
		dst.writeInt(this.repeat);
		dst.writeInt(this.targetX);
		dst.writeInt(this.targetY);
		dst.writeInt(this.sheetId);
		dst.writeInt(this.state);
		dst.writeInt(this.endState);
		dst.writeInt(this.maxCount);
		dst.writeInt(this.phase);
		dst.writeInt(this.facing);
		dst.writeInt(this.stepCount);
		dst.writeInt(this.opacity);
		dst.writeInt(this.param);
		dst.writeInt(this.boxWidth);
		dst.writeInt(this.textAlign);
		// Widths matter as well as order, because the shorts, the byte and the booleans are read
		// back with the same sizes.
		dst.writeShort(this.moveSteps);
		dst.writeShort(this.movePixels);
		dst.writeShort(this.anchorX);
		dst.writeShort(this.anchorY);
		dst.writeByte(this.direction);
		dst.writeBoolean(this.finished);
		dst.writeBoolean(this.ready);
		dst.writeBoolean(this.showBox);
	}

	final void readState(ByteReader src) {
		super.readState(src);

		if (animation != null) {
			animation.release();
		}
		animation = null;
		if (src.readBoolean()) {
			animation = new AnimatedSprite();
			animation.read(src);
		}
		this.mode = src.readInt();
		this.counter = src.readInt();
		src.readInt();
		this.delay = src.readInt();
		this.repeat = src.readInt();
		this.targetX = src.readInt();
		this.targetY = src.readInt();
		this.sheetId = src.readInt();
		this.state = src.readInt();
		this.endState = src.readInt();
		this.maxCount= src.readInt();
		this.phase = src.readInt();
		this.facing = src.readInt();
		this.stepCount = src.readInt();
		this.opacity= src.readInt();
		this.param = src.readInt();
		this.boxWidth = src.readInt();
		this.textAlign = src.readInt();
		this.moveSteps = src.readShort();
		this.movePixels = src.readShort();
		this.anchorX = src.readShort();
		this.anchorY = src.readShort();
		this.direction = src.readByte();
		this.finished = src.readBoolean();
		this.ready = src.readBoolean();
		this.showBox = src.readBoolean();
	}

}
