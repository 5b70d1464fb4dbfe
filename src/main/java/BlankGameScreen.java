// Blank holding game screen: stands while a new or loaded game is set up, until a script swaps in its own screen.
public final class BlankGameScreen extends Gamestate {

	/**
	 * This always returns true, so the screen stays until it is replaced from outside.
	 */
	final boolean update() {
		return true;
	}

	final void paint() {
		UiRenderer.fillScreen(GameCanvas.graphics, 0, 0, 0);
	}
}
