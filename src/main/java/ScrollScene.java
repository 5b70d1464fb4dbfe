public final class ScrollScene extends Widget {

	private Entity view;

	public ScrollScene(PlayerCharacter actor, int frame) {
		enabled = true;
		view = actor;
		view.onStateChange(9);
		view.seekFrame(frame + view.direction);
	}

	final boolean isSelectable() {
		if (view.isAtEnd() || view.frameCount == 0) {
			if (view.alive) view.onStateChange(0);
			return true;
		}
		return false;
	}

	final boolean isVisible() {
		return true;
	}
}
