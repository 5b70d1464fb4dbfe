// Key input: takes the key presses GameCanvas records and hands them to the current screen each tick.
public final class KeyInput {
	static KeyInput instance = new KeyInput();
	private int lastKey;
	private boolean pressed;
	// input cooldown in ticks, counted down by MapScreen
	int cooldown;

	/**
	 * Records a key press; the current screen gets it on the next update.
	 */
	final void press(int key) {
		this.lastKey = key;
		this.pressed = true;
	}

	final void release(int key) {
	}

	/**
	 * Hands a pending press to the current screen (onInput, then onAction while the screen stays
	 * current), lets it run onDraw, and returns its canHandle answer: the loop updates and paints
	 * the screen only when that is true.
	 */
	final boolean update() {
		State screen = State.current;
		if (this.pressed) {
			this.pressed = false;
			int key = this.lastKey;
			screen.onInput(key);
			// onAction is skipped when onInput switched screens, so the new screen never receives
			// this key.
			if (State.current == screen) {
				screen.onAction(key);
			}
		}
		// Re-read because onInput or onAction may have changed the current screen.
		screen = State.current;
		screen.onDraw();
		// lastKey survives the consumed press, so canHandle sees it on every tick until reset.
		return State.current.canHandle(this.lastKey);
	}

	/**
	 * Drops any pending key; screens call this on every change of state.
	 */
	final void reset() {
		this.pressed = false;
		this.lastKey = 0;
	}

	final int getLastKey() {
		return this.lastKey;
	}

	/**
	 * Digit keys 1-9 give 0-8; any other key gives -1.
	 */
	final int getActionCode() {
		if (this.lastKey >= 49 && this.lastKey <= 57) {
			// Key 53 gives 4.
			return this.lastKey - 49;
		}
		return -1;
	}

	/**
	 * Replaces the remembered key, so a handler that re-enters with it sees no digit again.
	 */
	final void clearKey(int key) {
		this.lastKey = key;
	}

	/**
	 * Direction of a move key: 0 up, 1 down, 2 left, 3 right (arrows or 2/8/4/6), else -1.
	 */
	final int direction(int key) {
		switch (key) {
			case -1:
			case 50:
				return 0;
			case -2:
			case 56:
				return 1;
			case -3:
			case 52:
				return 2;
			case -4:
			case 54:
				return 3;
			default:
				return -1;
		}
	}

	static boolean isConfirm(int key) {
		return key == -5 || key == 53;
	}

	static boolean isSoftKey(int key) {
		return key == -6 || key == -7;
	}
}
