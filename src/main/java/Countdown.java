// Script wait: a widget that counts remaining down by one each tick; while it is queued the script waits.
public final class Countdown extends Widget {
	int remaining;

	public Countdown() {
		this.enabled = true;
	}

	final boolean isVisible() {
		if (this.remaining > 0) {
			--this.remaining;
		}
		return true;
	}

	final boolean isSelectable() {
		return this.remaining <= 0;
	}
}
