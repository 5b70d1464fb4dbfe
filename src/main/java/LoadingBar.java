// The loading bar that MapRenderer.loadMap shows: each showWait() fills one more step and shows it at once.
import javax.microedition.lcdui.Graphics;

final class LoadingBar {
	private static LoadingBar current;
	private final int steps;
	private int done;

	LoadingBar(int steps) {
		this.steps = steps;
		this.done = 0;
		current = this;
	}

	/** Advances the current bar by one step and paints it at once; the last step ends it. */
	static void showWait() {
		// showWait() needs a bar built since the last one finished, because current is null after
		// the final step. Steps must be above zero, as the fill width divides by it.
		LoadingBar bar = current;
		Graphics g = GameCanvas.graphics;
		++bar.done;
		int w = GameCanvas.screenWidth - 40;
		int y = GameCanvas.screenHeight / 2 - 4;
		UiRenderer.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		UiRenderer.setRgbColor(g, 0);
		UiRenderer.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		UiRenderer.setRgbColor(g, 16777215);
		UiRenderer.drawRectOutline(g, 20, y, w, 8);
		// The fill stops at steps, so extra calls keep the bar full. For example, w 200 with steps
		// 4 fills 197 * 2 / 4 = 98 pixels after two steps.
		UiRenderer.fillRect(g, 22, y + 2, (w - 3) * Math.min(bar.done, bar.steps) / bar.steps, 5);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		if (bar.done >= bar.steps) {
			current = null;
		}
	}
}
