// Script wait: a widget that counts remaining down by one each tick; while it is queued the script waits.
public final class Countdown extends Widget {
	int remaining;

	public Countdown() {
		this.enabled = true;
	}

	final boolean update() {
		// Stops at zero, so a zero or negative remaining finishes at once.
		if (this.remaining > 0) {
			--this.remaining;
		}
		return true;
	}

	final boolean isFinished() {
		return this.remaining <= 0;
	}
}
