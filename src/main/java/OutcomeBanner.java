/**
 * Shows an outcome animation centred in the view over a black band. The constructor seeks the
 * sprite to the given frame, and draw paints the sprite and advances it on each call. isFinished
 * needs both a dismissal request and the end of the animation.
 */
public final class OutcomeBanner extends Widget {
	private AnimatedSprite sprite;
	boolean dismissRequested;

	OutcomeBanner(int frame) {
		this.enabled = false;
		if (this.sprite != null) {
			this.sprite.release();
		}

		this.sprite = null;
		this.sprite = new AnimatedSprite();
		this.sprite.setTile(5912, true);
		this.sprite.setPosition(GameCanvas.viewCenterX, GameCanvas.viewCenterY);
		this.dismissRequested = false;
		this.sprite.seekFrame(frame);
	}

	final void release() {
		if (this.sprite != null) {
			this.sprite.release();
		}

		this.sprite = null;
	}

	final boolean update() {
		return true;
	}

	/**
	 * Finished only once dismissal is requested and the animation has reached its end.
	 */
	final boolean isFinished() {
		return this.dismissRequested && this.sprite.isAtEnd();
	}

	final void draw() {
		UiRenderer.setDrawColor(0);
		// The band is 56 pixels tall and centred on sprite.offsetY, reaching 28 above and 28 below
		// it.
		UiRenderer.fillScreenRect(0, this.sprite.offsetY - 28, GameCanvas.screenWidth, 56);
		this.sprite.draw();
		this.sprite.nextFrame();
	}
}
