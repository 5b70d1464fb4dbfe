import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The front end played with the keys from the program's start (issue 9): title, title menu, new
 * game and its mode lock, continue, delete, options, help and about, exit. Record stores are the
 * host's (in memory); "after a restart" is the start-up's reading of them.
 */
public class FrontEndTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** At the title menu with nothing open, as the in-game menu's "back to title" leaves it. */
	@Before
	public void title() {
		Host.app();
		// Screens stacked over the base are dropped, so every test starts at the bottom screen.
		State.current = State.getBase(State.current);
		GameSession.instance.resetToTitle();
		Host.frames(2);
	}

	private static void keys(int... codes) {
		for (int i = 0; i < codes.length; ++i) {
			// Three frames after each key let the screen settle before the next one.
			Host.press(codes[i], 3);
		}
	}

	/** The title menu's entry i (right i times), selected. */
	static void entry(int i) {
		for (int k = 0; k < i; ++k) {
			Host.press(RIGHT, 4);
		}
		Host.press(FIRE, 3);
	}

	/** Slot 1 emptied and under the cursor, then a new game in the given mode from it. */
	static void newGame(int mode) {
		// With slot 1 empty, fire opens mode selection rather than loading a game.
		RecordStorage.deleteStore("SLOT1SAV");
		// Cursor index 0 is the slot stored as SLOT1SAV.
		SaveData.instance.slot = 0;
		entry(0);
		keys(FIRE);
		assertTrue(State.current instanceof ModeSelectScreen);
		if (mode > 0) {
			// One step down picks the second mode.
			keys(DOWN);
		}
		Host.press(FIRE, 10);
	}

	/** Fire through the opening until the world map is up. */
	static void worldMap() {
		// At most 60 presses of 30 frames each. It returns without failing if the map never comes,
		// so callers check the result.
		for (int i = 0; i < 60 && !(State.current instanceof WorldMapScreen); ++i) {
			Host.press(FIRE, 30);
		}
	}

	/** The in-game menu's first entry: save to the slot. */
	static void save() {
		Host.press(SOFT_LEFT, 5);
		assertTrue(State.current instanceof GameMenuScreen);
		Host.press(FIRE, 5);
	}

	private static int[] textArea() {
		return Host.pixels(20, 80, 180, 180);
	}

	@Test
	public void startShowsSplashTitleArtThenTitleMenuAndPausesWhenTheScreenIsLost() {
		assertEquals(Arrays.asList(StartupScreen.class, TitleScreen.class, TitleMenuScreen.class), Host.startScreens);
		GameGlobals.paused = false;
		// The screen is lost while the canvas shows, so paused must be set.
		Host.app().pauseApp();
		assertTrue("paused", GameGlobals.paused);
		javax.microedition.lcdui.Image shown = javax.microedition.lcdui.Image.createImage(240, 320);
		GameCanvas.instance.paint(shown.getGraphics());
		int[] prompt = new int[240 * 20];
		shown.getRGB(prompt, 0, 240, 0, 150, 240, 20);
		// Rows 150..169 must hold a pixel whose low byte passes 0x80: the paused prompt.
		assertTrue("prompt drawn", Arrays.stream(prompt).anyMatch(c -> (c & 0xFF) > 0x80));
		GameCanvas.instance.keyPressed(RIGHT);
		// While paused, a key other than fire is swallowed, and no key press is left pending.
		assertTrue("only fire resumes", GameGlobals.paused && !UiRenderer.keyPressPending);
		GameCanvas.instance.keyPressed(FIRE);
		assertFalse(GameGlobals.paused);
		// Paused again so the program's loop stays still for later tests. Drawing goes back to
		// Host.screen, which textArea() reads.
		GameGlobals.paused = true;
		GameCanvas.graphics = Host.screen.getGraphics();
	}

	@Test
	public void titleMenuEntriesMoveWithArrowsAndOpenTheirScreens() {
		// Entry 4 (about) stays on TitleMenuScreen, and entries 1 and 5 both open ExitScreen.
		Class[] opens = { SaveSlotMenu.class, ExitScreen.class, OptionsMenu.class, HelpScreen.class, TitleMenuScreen.class, ExitScreen.class };
		for (int i = 0; i < 6; ++i) {
			title();
			int[] before = textArea();
			entry(i);
			assertEquals("entry " + i, opens[i], State.current.getClass());
			assertFalse("entry " + i + " drawn", Arrays.equals(before, textArea()));
		}
		title();
		Host.press(LEFT, 4);
		keys(FIRE);
		// Left from entry 0 wraps to entry 5.
		assertTrue("left from the first entry wraps to exit", State.current instanceof ExitScreen);
	}

	@Test
	public void newGameFromAnEmptySlotRunsTheFirstScript() {
		newGame(0);
		assertTrue(State.current instanceof Gamestate);
		assertEquals(9400, ScriptInterpreter.instance.scriptId);
		assertEquals(0, GameSession.saveHeader.mode);
	}

	@Test
	public void secondModeIsRefusedUntilTheGameHasBeenFinished() {
		SaveData.data.clearState = 0;
		newGame(1);
		assertTrue("refused with a message", State.current instanceof NoticeBox);
		keys(FIRE);
		assertTrue(State.current instanceof ModeSelectScreen);
		SaveData.data.clearState = 1;
		Host.press(FIRE, 10);
		assertEquals(9400, ScriptInterpreter.instance.scriptId);
		assertEquals(1, GameSession.saveHeader.mode);
		SaveData.data.clearState = 0;
	}

	@Test
	public void filledSlotLoadsTheSavedGameAfterARestart() {
		newGame(0);
		worldMap();
		Inventory.setMoney(1234);
		int script = ScriptInterpreter.instance.scriptId;
		save();
		assertTrue(RecordStorage.readSize("SLOT1SAV") > 0);
		title();
		// Money is zeroed and settings are reloaded, so 1234 can only come from the slot.
		Inventory.setMoney(0);
		SaveData.instance.load();
		entry(0);
		Host.press(FIRE, 10);
		assertTrue(State.getBase(State.current) instanceof WorldMapScreen);
		assertEquals(script, ScriptInterpreter.instance.scriptId);
		assertEquals(1234, Inventory.getMoney());
	}

	@Test
	public void leftSoftKeyDeletesASlotAfterYes() {
		newGame(0);
		worldMap();
		save();
		title();
		entry(0);
		keys(SOFT_LEFT);
		assertTrue(State.current instanceof Dialog);
		keys(FIRE);
		assertTrue(State.current instanceof SaveSlotMenu);
		// Any size up to 0 counts as deleted.
		assertTrue(RecordStorage.readSize("SLOT1SAV") <= 0);
	}

	/**
	 * A second-mode game's bonus (the extra deploy slot of item 149) stays with that game: its slot
	 * deleted, the next game started there in the first mode has none.
	 */
	@Test
	public void slotDeletedAfterASecondModeGameStartsTheNextWithoutItsBonus() {
		SaveData.data.clearState = 1;
		newGame(1);
		// as the ending's bonus (item 149) sets it
		GameSession.saveHeader.compressed = true;
		worldMap();
		save();
		title();
		entry(0);
		// Delete, then yes. Fire on the now empty slot opens mode selection, and the last fire
		// starts the first mode.
		keys(SOFT_LEFT, FIRE, FIRE);
		Host.press(FIRE, 10);
		assertEquals(0, GameSession.saveHeader.mode);
		assertFalse(GameSession.saveHeader.compressed);
		SaveData.data.clearState = 0;
	}

	@Test
	public void optionsChangeAreSavedAndComeBackAndSpeedSetsTheFrameDelay() throws Exception {
		AudioPlayer.instance.volume = 2;
		SaveData.setGameSpeed(4);
		SaveData.instance.soundOn = true;
		entry(2);
		// Right raises volume 2 to 3, left lowers speed 4 to 3, right turns sound off, and fire
		// saves and closes.
		keys(RIGHT, DOWN, LEFT, DOWN, RIGHT, FIRE);
		assertTrue(State.current instanceof TitleMenuScreen);
		assertEquals(3, AudioPlayer.instance.volume);
		assertEquals(3, SaveData.getGameSpeed());
		assertFalse(SaveData.instance.soundOn);
		java.lang.reflect.Field delay = GameCanvas.class.getDeclaredField("frameDelayBase");
		delay.setAccessible(true);
		// Read by reflection because the field is private. Speed 3 gives 70 ms.
		assertEquals("frame delay, ms", 70, delay.get(GameCanvas.instance));
		AudioPlayer.instance.volume = 0;
		SaveData.setGameSpeed(1);
		SaveData.instance.soundOn = true;
		// Values are scrambled before load, so the asserts show the options were written to the
		// record.
		SaveData.instance.load();
		assertEquals(3, AudioPlayer.instance.volume);
		assertEquals(3, SaveData.getGameSpeed());
		assertFalse(SaveData.instance.soundOn);
	}

	@Test
	public void helpTopicsAndAboutPageThroughTheirText() {
		entry(3);
		keys(FIRE);
		int[] first = textArea();
		keys(DOWN);
		int[] second = textArea();
		assertFalse("next page", Arrays.equals(first, second));
		keys(DOWN);
		// Down on the last page changes nothing.
		assertArrayEquals("last page stays", second, textArea());
		keys(UP);
		assertArrayEquals("back to the first page", first, textArea());
		title();
		int[] menu = textArea();
		entry(4);
		first = textArea();
		keys(DOWN);
		assertFalse("about, next page", Arrays.equals(first, textArea()));
		keys(UP);
		assertArrayEquals(first, textArea());
		keys(SOFT_RIGHT);
		assertArrayEquals("about closed", menu, textArea());
	}

	@Test
	public void bothExitEntriesLeaveThroughTheirConfirmation() throws Exception {
		int exits = Host.exits;
		entry(1);
		keys(SOFT_LEFT);
		// The exit is counted on another thread, so this polls for up to 200 * 10 ms = 2 s.
		for (int i = 0; i < 200 && Host.exits == exits; ++i) {
			Thread.sleep(10);
		}
		assertEquals("more games entry", exits + 1, Host.exits);
		title();
		Host.press(LEFT, 4);
		// Left reaches the exit entry and fire opens its confirmation. The first right soft key
		// must not end the program; the second confirms.
		keys(FIRE, SOFT_RIGHT);
		assertEquals("asked first", exits + 1, Host.exits);
		keys(SOFT_RIGHT);
		assertEquals("exit entry", exits + 2, Host.exits);
	}

	/** A step past a list's end comes round from its start: 8 + 5 in 0..10 is 2. */
	@Test
	public void stepsPastTheEndWrapIntoTheRange() {
		// 8 + 5 = 13; 0..10 holds 11 values, so 13 - 11 = 2. Likewise 5 + 1 in 0..5 comes round to
		// 0.
		assertEquals(2, SeededRandomUtil.wrapInRange(0, 10, 8, 5));
		assertEquals(0, SeededRandomUtil.wrapInRange(0, 5, 5, 1));
	}

	/** Image codes past 11042 each have their own cache slot, and a code of none has none. */
	@Test
	public void lastImageCodesHaveTheirOwnSlots() {
		// Codes 11045 and 11047 take the neighbouring slots 657 and 658; 11046 and 12000 get -1.
		assertEquals(657, SeededRandomUtil.mapCodeToIndex(11045));
		assertEquals(658, SeededRandomUtil.mapCodeToIndex(11047));
		assertEquals(-1, SeededRandomUtil.mapCodeToIndex(11046));
		assertEquals(-1, SeededRandomUtil.mapCodeToIndex(12000));
	}
}
