/**
 * Drives the shared AnimatedSprite held in PlayerCharacter.overlayPanel through four modes. load
 * releases any earlier sprite, builds a new one on tile 5900 and seeks mode 0. setMode records the
 * mode and seeks its frame, except that modes 1 and 3 keep playing when the current sequence
 * already suits them. When nextFrame returns false, update restarts modes 0 and 2, moves mode 1 to
 * 2 and mode 3 to 0, and it always returns true. load must run before setMode or update, since
 * both dereference the sprite.
 */
public final class CursorAnimation {

	static CursorAnimation instance = new CursorAnimation();

	private int mode = 0;

	final void load() {
		if (PlayerCharacter.overlayPanel != null) {
			PlayerCharacter.overlayPanel.release();
		}
		PlayerCharacter.overlayPanel = null;
		PlayerCharacter.overlayPanel = new AnimatedSprite();
		PlayerCharacter.overlayPanel.setTile(5900, true);
		setMode(0);
	}

	static void release() {
		if (PlayerCharacter.overlayPanel != null) {
			PlayerCharacter.overlayPanel.release();
		}
		PlayerCharacter.overlayPanel = null;
	}

	final void setMode(int newMode) {
		int entryIndex = PlayerCharacter.overlayPanel.sequence;
		mode = newMode;
		switch (newMode) {
		case 1:
			if (entryIndex == 2 || entryIndex == 1) return;
			break;
		case 3:
			if (entryIndex == 0 || entryIndex == 3) return;
			break;
		default:
			break;
		}
		PlayerCharacter.overlayPanel.seekFrame(mode);
	}

	final boolean update() {
		if (PlayerCharacter.overlayPanel.nextFrame()) {
			return true;
		}
		switch (mode) {
		case 0:
			PlayerCharacter.overlayPanel.restart();
			break;
		case 1:
			setMode(2);
			break;
		case 2:
			PlayerCharacter.overlayPanel.restart();
			break;
		case 3:
			setMode(0);
			break;
		default:
			break;
		}
		return true;
	}
}
