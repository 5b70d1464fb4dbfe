// Test support: MicroEmulator's device set up headless (images, fonts, record stores in memory)
// and the game's start-up loaders as GameCanvas runs them, on a 240x320 screen with no game loop.
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public final class Host {
	private static boolean started;

	/** Sets up the device once, then the game's singletons afresh (a new game's state). */
	static synchronized void start() {
		// The device is set up only once per JVM because the canvas and the MIDlet bridge are
		// statics. Singletons are rebuilt on every call.
		if (!started) {
			started = true;
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Host.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			List params = new ArrayList();
			// Record stores live in memory. They last across tests within one run, which is why
			// tests delete the slots they need empty.
			params.add("--rms");
			params.add("memory");
			// the device of the README's start command, for the program's own start (app())
			params.add("--resizableDevice");
			params.add("240");
			params.add("320");
			new Common(context).initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// a current MIDlet: the device loads images through its class
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			MIDletBridge.setCurrentMIDlet(new MIDlet() {
				protected void startApp() {
				}

				protected void pauseApp() {
				}

				protected void destroyApp(boolean unconditional) {
				}
			});
			// the game's canvas, which runs the start-up loaders and which the screens reach
			// (GameCanvas.instance); its own loop thread stays paused (GameGlobals.paused): the tests run the frames themselves
			GameGlobals.paused = true;
			new GameCanvas(null);
			// All drawing goes to an off-screen 240x320 image.
			GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
		}
		GameSession.initSingletons();
		// the map that an earlier test left loaded is forgotten, as the return to the title forgets it (GameSession.resetAll)
		MapRenderer.instance.loadMap(-1);
		Entity.initSharedScene();
		State.setActive(new State());
	}

	/** A new game as the title's first entry starts it: an empty save slot, then the first mode. */
	static void newGame() {
		newGame(0);
	}

	/** A new game in a mode (0 the first, 1 the second, once a finished game unlocked it). */
	static void newGame(int mode) {
		for (int i = 0; i < 4; ++i) {
			// All four slots are deleted, so the slot menu offers a new game.
			RecordStorage.deleteStore(SaveSlotMenu.saveKeys[i]);
		}
		State.current.push(new SaveSlotMenu(0));
		frames(5);
		// Fire on slot 0, one down per mode, then fire to start, with 40 frames for the opening to
		// begin.
		press(-5, 5);
		for (int i = 0; i < mode; ++i) {
			press(-2, 1);
		}
		press(-5, 40);
	}

	/**
	 * The opening scene's staged part (it plays by itself), then fire on its lines, its second
	 * answer, the left soft key over its skippable part, the title card and the checkpoint's
	 * message: the world map at the town.
	 */
	static void opening() {
		frames(300);
		press(-5, 40);
		press(-5, 10);
		press(-2, 1);
		press(-5, 40);
		press(-5, 40);
		press(-6, 40);
		press(-5, 2);
		press(-5, 60);
		press(-5, 30);
	}

	/**
	 * A new game whose party (hero and knight) enters the chapter's battle as a player does: the
	 * world map's move (entry 0, left of the town's action) to the fort above the town.
	 */
	static void battle() {
		start();
		newGame();
		opening();
		// the battle's rolls made repeatable (the program seeds them from the clock)
		SeededRandomUtil.INSTANCE.setSeed(1);
		// Left to entry 0 and fire, then up to the fort and fire.
		press(-3, 1);
		press(-5, 60);
		press(-1, 1);
		press(-5, 80);
		frames(30);
	}

	/**
	 * n frames of the game loop (GameCanvas.run): keys handed on, then the screen's update and,
	 * while it runs, its painting (onto an off-screen image: dialogue types out as it is drawn) and tick.
	 */
	static void frames(int n) {
		SpriteCanvas.instance.graphics = GameCanvas.graphics;
		for (int i = 0; i < n; ++i) {
			State screen = State.current;
			// A frame is skipped when KeyInput.update returns false. The current screen is read
			// again after it, since a key can replace State.current.
			if (KeyInput.instance.update() && (screen = State.current).update()) {
				if (screen.activated) {
					// A newly activated screen is redrawn in full once, then the flag is cleared.
					screen.redraw();
					screen.activated = false;
				}
				screen.paint();
				screen.tick();
			}
		}
	}

	/** The dialogue line on show (DialogBox keeps it private). */
	static String shown() throws Exception {
		// Reached by reflection because DialogBox keeps the field private.
		java.lang.reflect.Field f = DialogBox.class.getDeclaredField("content");
		f.setAccessible(true);
		return ((TextBuilder) f.get(DialogBox.instance())).text;
	}

	/** One key press in the game loop, then n frames. */
	static void press(int code, int n) {
		KeyInput.instance.press(code);
		frames(n);
	}

	static App_Start app;
	/** The screen the program draws on. */
	static javax.microedition.lcdui.Image screen;
	/** The screens from the program's start to its title menu. */
	static java.util.Vector startScreens = new java.util.Vector();
	/** How often the program asked the host to end it (MIDlet.notifyDestroyed). */
	static volatile int exits;

	/**
	 * The program started once as the host starts it (App_Start, its GameCanvas, the splash),
	 * then fire pressed through the title art until the title menu is up. The program's own loop
	 * is held still: its pause flag (GameGlobals.paused) is set and the canvas is moved off the
	 * display, so that frames() runs the frames, drawing on the image screen.
	 */
	static synchronized App_Start app() {
		start();
		if (app == null) {
			// The emulator is wrapped so that notifyDestroyed only counts exits instead of ending
			// the run. Other calls pass through to it.
			final org.microemu.MicroEmulator host = MIDletBridge.getMicroEmulator();
			MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator() {
				public org.microemu.RecordStoreManager getRecordStoreManager() {
					return host.getRecordStoreManager();
				}

				public org.microemu.app.launcher.Launcher getLauncher() {
					return host.getLauncher();
				}

				public String getAppProperty(String key) {
					return host.getAppProperty(key);
				}

				public InputStream getResourceAsStream(String name) {
					return host.getResourceAsStream(name);
				}

				public void notifyDestroyed(MIDletContext context) {
					++exits;
				}

				public void destroyMIDletContext(MIDletContext context) {
				}

				public int checkPermission(String permission) {
					return host.checkPermission(permission);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
			GameGlobals.paused = true;
			app = new App_Start();
			// A Form is made current, so the game's canvas is off the display. The 300 ms wait
			// gives the start-up time to run.
			javax.microedition.lcdui.Display.getDisplay(app).setCurrent(new javax.microedition.lcdui.Form(""));
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			// Set again after the wait, so the flag holds when frames() takes over.
			GameGlobals.paused = true;
			screen = javax.microedition.lcdui.Image.createImage(240, 320);
			GameCanvas.graphics = screen.getGraphics();
			for (int i = 0; i < 200 && !(State.current instanceof TitleMenuScreen); ++i) {
				// Each new screen class is recorded once, in order. The title menu is added after
				// the loop, which gives up after 200 presses.
				if (startScreens.isEmpty() || startScreens.lastElement() != State.current.getClass()) {
					startScreens.addElement(State.current.getClass());
				}
				press(-5, 20);
			}
			startScreens.addElement(State.current.getClass());
		}
		return app;
	}

	/** The colours of a part of the screen as last drawn. */
	static int[] pixels(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}
}
