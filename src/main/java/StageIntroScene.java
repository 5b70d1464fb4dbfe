public final class StageIntroScene extends Widget {

	StageIntroScene() {
		enabled = true;
	}

	final boolean isSelectable() {
		return ObjectManager.instance.isIdle();
	}

	final boolean isVisible() {
		return true;
	}
}
