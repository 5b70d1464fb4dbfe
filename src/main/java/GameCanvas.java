/*
 * Runs the game loop on its own thread. The constructor sizes the screen, initializes shared
 * tables and the save, enters the first scene and starts the thread. Each pass forwards one
 * pending key event and advances the current State one or more times according to the update rate,
 * painting on the last of those updates. It then repaints and sleeps out the rest of the frame
 * delay. Key callbacks only park a key for the loop to consume, and paint stores the Graphics that
 * the loop draws with.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static GameCanvas instance;
	App_Start app;
	public static Graphics graphics;
	private long lastTime;
	private int frameDelay = 0;

	public static Image[] images = new Image[659];
	private int frameDelayBase = 100;
	private State currentScene;
	// per update rate: { ticks to wait, update repeats }
	private int[][][] rateTable = {{{ 1, 0 }}, {{ 2, 1 }}, {{ 1, 1 }}, {{ 1, 2 }}, {{ 1, 3 }}, {{ 1, 7 }}, {{ 1, 15 }}};
	private int updateRate;
	private int step;
	private int stepTicks;
	static int screenX;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
	static int viewCenterX;
	static int viewCenterY;
	boolean running;

	private static short[] reservedIds = new short[] {
		1003, 1022, 1025, 1030, 
		1031, 1032, 1033, 1035, 
		1036, 1037, 1038, 1041, 
		1042, 1102, 1103, 1104, 
		1109, 1111, 1112, 2066, 
		4008, 4009, 4012, 4040, 
		4041, 4042, 4043, 4044, 
		4045, 4049, 4050, 4067, 
		4068, 4069, 4070, 4081, 
		4082, 4083, 4084, 4086, 
		4087, 4088, 4089, 4091, 
		4092, 4093, 4094, 4095, 
		4096, 4097, 4098, 4100, 
		4122
	};
	private boolean sceneReady;
	private int repeatCount;
	private static String[] labelCache = null;
	public static boolean paused = false;
	public static byte mode = 0;

	public GameCanvas(App_Start app) {
		this.running = true;
		instance = this;
		this.app = app;
		this.setFullScreenMode(true);
		UiRenderer.screenWidth = this.getWidth();
		UiRenderer.screenHeight = this.getHeight();
		GameGlobals.pending = UiRenderer.screenWidth / 2;
		UiRenderer.font = Font.getFont(32, 0, 8);
		UiRenderer.setScreenSize(UiRenderer.screenWidth, UiRenderer.screenHeight);
		screenX = 0;
		screenWidth = UiRenderer.screenWidth;
		screenHeight = UiRenderer.screenHeight;
		UiRenderer.screenHeight = screenWidth;
		UiRenderer.screenHeight = screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		viewCenterX = centerX;
		// The view centre sits in the screen height less 38, the same area passed to MapRenderer
		// below.
		viewCenterY = (screenHeight - 38) / 2;
		State.setActive(new StartupScreen());
		this.step = 0;
		// The mask clears the sign bit, so the seed is never negative.
		SeededRandomUtil.INSTANCE.setSeed(2147483647L & UiRenderer.getTimeMillis());
		TextAndConstants.instance.loadTable();
		SpriteCanvas.init();
		UiRenderer.menuState = null;
		PositionHelper.sharedPosition = PositionHelper.newPosition();
		AnimatedSprite.initTables();
		GameSession.initSingletons();
		Skill.initTables();
		ItemStack.initNames();
		Entity.initSharedScene();
		MapRenderer.instance.initialize(screenWidth, screenHeight - 38);
		SaveData.instance.load();
		// The saved speed and rate are applied only after SaveData has loaded.
		this.setFrameDelay(SaveData.getGameSpeed());
		this.setUpdateRate(SaveData.data.updateRate);
		State.current.onEnter();
		(new Thread(this)).start();
	}

	public final void run() {
		while(true) {
			this.lastTime = UiRenderer.getTimeMillis();
			if(!GameGlobals.paused) {
				try {
					// graphics stays null until the first paint, so no update runs before that.
					if(graphics != null) {
						// At most one key event is consumed per pass, and a pending press is taken
						// before a release.
						if(UiRenderer.consumeKeyPress()) {
							KeyInput.instance.press(UiRenderer.pendingKeyCode);
						} else if(UiRenderer.consumeKeyRelease()) {
							KeyInput.instance.release(UiRenderer.pendingKeyCode);
						}

						this.sceneReady = KeyInput.instance.update();
						if(State.previous != null) {
							State.previous = null;
							System.gc();
						}

						// While ticks remain, one update runs per pass; when they run
						// out the counter reloads from rateTable and that pass repeats the
						// update extra times. Rate 5, {1, 7}, gives eight updates per pass.
						if(this.stepTicks-- > 0) {
							this.repeatCount = 0;
						} else {
							// This pass counts as the first tick, hence the minus one. For rate 1,
							// {2, 1} gives stepTicks 1 and one repeat, so this pass runs two
							// updates, the next pass runs one, and the one after reloads.
							this.stepTicks = this.rateTable[this.updateRate][this.step][0] - 1;
							this.repeatCount = this.rateTable[this.updateRate][this.step][1];
							this.step = 0;
						}

						do {
							GameGlobals.softKeysChanged = false;
							this.currentScene = State.current;
							int active;
							// The scene updates only when KeyInput reports ready; when update
							// returns false, the scene neither redraws nor ticks.
							if(this.sceneReady && this.currentScene.update()) {
								active = 1;
							} else {
								active = 0;
							}

							if(active != 0) {
								UiRenderer.setRgbColor(graphics, 0);
								if(this.currentScene.activated) {
									this.currentScene.redraw();
									this.currentScene.activated = false;
								}

								// repeatCount counts down, so paint runs only on the final
								// repetition and the extra updates draw once.
								if(this.repeatCount == 0) {
									this.currentScene.paint();
									// The flag is cleared at the top of each repetition, so labels
									// are pushed only when this update set it; otherwise both
									// labels are cleared to empty.
									if(GameGlobals.softKeysChanged) {
										setLabels(GameGlobals.rightSoftKeyLabel, GameGlobals.leftSoftKeyLabel);
									} else {
										setLabels(null, null);
									}
								}

								this.currentScene.tick();
							}
						} while(this.repeatCount-- > 0);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			this.repaint(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
			// Once running is false, this pass makes a platform request and then destroys the app.
			if(!this.running) {
				try {
					app.platformRequest("  ");
				} catch (Exception ignored) {
				}

				this.running = true;
				app.destroyApp(true);
				app.notifyDestroyed();
			}

			// lastTime was read when the pass began, so the sleep is frameDelay less the pass's
			// work.
			this.frameDelay = this.frameDelayBase;
			long elapsed = UiRenderer.getTimeMillis() - this.lastTime;
			if(!GameGlobals.paused) {
				// elapsedTime advances by the nominal delay, not the measured one.
				GameGlobals.elapsedTime += this.frameDelay;
			}

			try {
				// A negative elapsed time or an overrun falls through to a short 6 ms sleep.
				if(elapsed < this.frameDelay && elapsed >= 0L) {
					Thread.sleep(this.frameDelay - elapsed);
					continue;
				}
				Thread.sleep(6L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected final void keyPressed(int key) {
		if(GameGlobals.paused) {
			switch(key) {
				// Only the select key (-5) leaves the pause, and music resumes unless loopCount is
				// 1.
				case -5:
					GameGlobals.paused = false;
					if(AudioPlayer.instance.loopCount != 1) {
						AudioPlayer.instance.play(AudioPlayer.instance.trackId, AudioPlayer.instance.loopCount);
					}
				default:
			}
		} else {
			// Only one press waits at a time; presses that arrive before the loop consumes it are
			// dropped.
			if(!UiRenderer.keyPressPending) {
				UiRenderer.keyPressPending = true;
				UiRenderer.pendingKeyCode = key;
			}
		}

	}

	protected final void keyReleased(int key) {
		// A release records no key code, so the loop releases the last pressed code.
		if(!UiRenderer.keyReleasePending) {
			UiRenderer.keyReleasePending = true;
		}
	}

	public final void keyRepeated(int key) {
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		// Losing visibility pauses the loop and stops audio; keyPressed undoes the pause.
		GameGlobals.paused = true;
		AudioPlayer.instance.stop();
	}

	public final void paint(Graphics g) {
		graphics = g;
		SpriteCanvas.instance.graphics = g;
		// While paused, the canvas shows a black screen with a centred message; anchor 65 is
		// HCENTER | BASELINE.
		if(GameGlobals.paused) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(16777215);
			UiRenderer.drawText(g, "< \u6309\u786e\u8ba4\u952e\u7ee7\u7eed >", UiRenderer.screenWidth / 2, UiRenderer.screenHeight / 2, 65);
		}
	}

	/**
	 * Nulls every image slot reached from codes 0 to 856, codes 1311 to 1995 and reservedIds; a
	 * negative mapped index means the code has no slot.
	 */
	public static void clearImageCache() {
		int index;
		for(int i = 0; i < 857; ++i) {
			index = SeededRandomUtil.mapCodeToIndex(i);
			if(index >= 0) {
				images[index] = null;
			}
		}

		for(int i = 1311; i < 1996; ++i) {
			index = SeededRandomUtil.mapCodeToIndex(i);
			if(index >= 0) {
				images[index] = null;
			}
		}

		for(int i = 0; i < reservedIds.length; ++i) {
			index = SeededRandomUtil.mapCodeToIndex(reservedIds[i]);
			if(index >= 0) {
				images[index] = null;
			}
		}

	}

	private static void setLabels(char[] rightLabel, char[] leftLabel) {
		String rightText;
		if(rightLabel != null) {
			rightText = new String(rightLabel);
		} else {
			rightText = "";
		}

		String leftText;
		if(leftLabel != null) {
			leftText = new String(leftLabel);
		} else {
			leftText = "";
		}

		// Labels are stored only when either text differs.
		if(!UiRenderer.softKeyLabels[0].equals(rightText) || !UiRenderer.softKeyLabels[1].equals(leftText)) {
			UiRenderer.softKeyLabels[0] = rightText;
			UiRenderer.softKeyLabels[1] = leftText;
		}
	}

	final void setFrameDelay(int speed) {
		int[] delays = { 90, 80, 70, 60 };
		// A speed of 0 or below gives 250 ms; a speed of 2 gives delays[1], which is 80 ms.
		if(speed <= 0) {
			this.frameDelayBase = 250;
		} else {
			this.frameDelayBase = delays[speed - 1];
		}
	}

	/**
	 * Rates above 6 are clamped to the last rateTable row; step and tick counters reset so the new
	 * pacing starts at once.
	 */
	final void setUpdateRate(int rate) {
		if(rate >= 7) {
			rate = 6;
		}

		this.step = 0;
		this.stepTicks = 0;
		this.updateRate = rate;
	}

	public static String getText(int index) {
		return TextTable.entries[index];
	}
}
