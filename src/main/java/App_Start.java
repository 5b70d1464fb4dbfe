import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Sets up the canvas and display in the constructor, so the canvas is current before startApp is
 * called.
 */
public class App_Start extends MIDlet {

	private static App_Start instance;
	private Display display;// 디스플레이
	private static GameCanvas canvas; // 캔버스

	public App_Start() {
		// 인스턴스
		instance = this;
		// 캔버스 생성
		canvas = new GameCanvas(instance);

		// 디스플레이 객체 가져오기
		display = Display.getDisplay(instance);

		// 캔버스를 디스플레이 객체 공간에 띄우기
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
