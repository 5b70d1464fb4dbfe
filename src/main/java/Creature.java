public final class Creature extends AnimatedSprite {
	SpriteRef target = null;
	int timer;
	int kind;
	int value;
	private ShortPoint position = new ShortPoint(0, 0);
	int state;
	boolean dragging = false;
	boolean pressed = false;

	public Creature() {
	}

	final void release() {
	}

	/**
	 * Ends the looping: with the timer at 0, isPaused turns false and the animation stops at the
	 * end of its current pass.
	 */
	final void finishAction() {
		this.timer = 0;
	}

	/**
	 * Read order must match write: base sprite, timer, value, target, kind.
	 */
	final void readState(ByteReader reader) {
		super.read(reader);
		timer = reader.readInt();
		value = reader.readInt();
		target = SpriteRef.read(reader);
		kind = reader.readInt();
	}

	/**
	 * A timer of 8388607 never counts down, so the creature keeps running; otherwise each call
	 * subtracts one.
	 */
	final boolean isRunning() {
		if(this.timer != 8388607) {
			--this.timer;
		}

		return timer > 0;
	}

	final boolean nextFrame() {
		return super.nextFrame();
	}

	/**
	 * Opcode 5 is handled here; every other opcode is passed on to the target sprite, which must
	 * resolve.
	 */
	final boolean handleFrameCommand(int opcode, int sub, int arg1, int arg2) {
		if(super.handleFrameCommand(opcode, sub, arg1, arg2)) {
			return true;
		} else {
			switch(opcode) {
				case 5:
					switch(sub) {
						case 0:
							this.dragging = true;
							return true;
						case 1:
							this.pressed = true;
							return true;
						case 2:
							this.finishAction();
							return true;
						case 3:
							return true;
						case 4:
							this.state = 1;
							this.setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
							return true;
						case 5:
							ShortPoint screen = new ShortPoint(0, 0);
							this.state = 2;
							Entity entity = this.target.findSprite();
							// With hp 1 the position comes from the source's fillPosition;
							// otherwise it copies the source origin.
							if(entity.hp == 1) {
								this.position = entity.fillPosition(this.position);
							} else {
								this.position.x = entity.origin.x;
								this.position.y = entity.origin.y;
							}

							ShortPoint mapped = MapRenderer.copyToScreen(screen, this.position);
							mapped.x += 8;
							mapped.y += 10;
							this.setPosition(mapped.x, mapped.y);
							this.finishAction();
							return true;
						default:
							return false;
					}
				default:
					AnimatedSprite sprite = this.target.findSprite();
					// Kind 2 turns opcode 2/0 into 2/3 then 2/2 on itself, and the target gets
					// neither.
					if(this.kind == 2 && opcode == 2 && sub == 0) {
						this.handleFrameCommand(2, 3, arg1, arg2);
						this.handleFrameCommand(2, 2, arg1, arg2);
					} else {
						sprite.handleFrameCommand(opcode, sub, arg1, arg2);
					}

					return true;
			}
		}
	}

	final void write(ByteWriter writer) {
		super.write(writer);
		writer.writeInt(this.timer);
		writer.writeInt(this.value);
		SpriteRef.write(this.target, writer);
		writer.writeInt(this.kind);
	}

	final void setPosition(int newX, int newY) {
		this.offsetX = newX;
		this.offsetY = newY;
		// A currentFrame of -1 means no frame, so the bounds are left unchanged.
		if(this.currentFrame != -1) {
			this.x = newX + this.clipX;
			this.y = newY + this.clipY;
			this.width = this.clipWidth;
			this.height = this.clipHeight;
		}

	}
}
