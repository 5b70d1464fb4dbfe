/**
 * Widget that finishes once ObjectManager reports idle; update always returns true.
 */
public final class UnitsIdleWait extends Widget {

	UnitsIdleWait() {
		enabled = true;
	}

	final boolean isFinished() {
		return ObjectManager.instance.isIdle();
	}

	final boolean update() {
		return true;
	}
}
