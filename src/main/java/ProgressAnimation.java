// A story-scene fade of one sprite (script command 30): steps its Animator's opacity (0-100) each tick.
final class ProgressAnimation extends Widget {
	/** 1 fades in up to targetOpacity; any other mode fades out to 0 and stops the sprite. */
	int mode;
	/** The opacity a fade-in ends at (100 = fully shown). */
	int targetOpacity;
	/** The opacity the fade starts from. */
	int startOpacity;
	/** Opacity change per tick. */
	int step;
	/** Opacity changed so far. */
	int elapsed;
	Animator target;
	private boolean finished;

	ProgressAnimation() {
		this.enabled = true;
	}

	/**
	 * Always returns true; opacity is computed from startOpacity plus the total so far, not from
	 * the last value.
	 */
	final boolean update() {
		if (this.finished) {
			return true;
		}
		this.elapsed += this.step;
		if (this.mode == 1) {
			// For example, start 20, step 30 and target 100 give 50, 80, then 100, which finishes.
			this.target.opacity = Math.min(this.startOpacity + this.elapsed, this.targetOpacity);
			this.finished = this.target.opacity >= this.targetOpacity;
		} else {
			this.target.opacity = Math.max(this.startOpacity - this.elapsed, 0);
			if (this.target.opacity <= 0) {
				this.target.setPlaying(false);
				this.finished = true;
			}
		}
		return true;
	}

	final boolean isFinished() {
		return this.finished;
	}
}
