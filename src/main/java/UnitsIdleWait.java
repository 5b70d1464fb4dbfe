public final class UnitsIdleWait extends Widget {

	UnitsIdleWait() {
		enabled = true;
	}

	final boolean isSelectable() {
		return ObjectManager.instance.isIdle();
	}

	final boolean isVisible() {
		return true;
	}
}
