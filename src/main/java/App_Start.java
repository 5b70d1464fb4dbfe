import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Sets up the canvas and display in the constructor, so the canvas is current before startApp is
 * called.
 */
public class App_Start extends MIDlet {

	private static App_Start instance;
	private Display display;
	private static GameCanvas canvas;

	public App_Start() {
		instance = this;
		canvas = new GameCanvas(instance);

		display = Display.getDisplay(instance);

		display.setCurrent(canvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
		// the host pauses the MIDlet when the game loses the screen
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}
}
