import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The chapter played with the keys from a new game: the opening scene (9400), the world map
 * (9249, 9250), the in-game menu and the ending (9211).
 */
public class StoryTest {

	@Before
	public void newGame() {
		Host.start();
		Host.newGame();
	}

	/** The dialogue line on show (DialogBox keeps it private). */
	private static String shown() throws Exception {
		java.lang.reflect.Field f = DialogBox.class.getDeclaredField("content");
		f.setAccessible(true);
		return ((TextBuilder) f.get(DialogBox.instance())).text;
	}

	/** Moves the world map's menu cursor from entry "from" to entry "to" and selects it. */
	private static void menu(int from, int to) {
		for (; from < to; ++from) {
			Host.press(-4, 1);
		}
		for (; from > to; --from) {
			Host.press(-3, 1);
		}
		Host.press(-5, 60);
	}

	@Test
	public void openingScene() throws Exception {
		assertTrue(State.current instanceof ScriptScene);
		assertEquals(GameCanvas.getText(4500), shown());
		Host.press(-5, 2);
		assertEquals(GameCanvas.getText(4501), shown());
		// the line types out as it is drawn: fire first only hurries it, then closes it
		Host.press(-5, 1);
		assertTrue(State.current instanceof ScriptScene);
		Host.frames(40);
		Host.press(-5, 5);
		assertTrue(State.current instanceof ChoiceScreen);
		Host.press(-2, 1);
		Host.press(-5, 40);
		assertEquals(1, ChoiceScreen.chosenIndex);
		assertEquals(GameCanvas.getText(4505), shown());
		Host.press(-5, 40);
		assertEquals(GameCanvas.getText(4506), shown());
		// the left soft key skips the rest of the skippable part, straight to the title card
		Host.press(-6, 40);
		assertEquals(1, ScriptInterpreter.instance.getRegister(12));
		assertTrue(State.current instanceof RankingScreen);
		assertEquals(12, ScriptInterpreter.instance.getRegister(1));
		assertEquals(7, ScriptInterpreter.instance.getRegister(0));
		Host.press(-5, 2);
		Host.press(-5, 60);
		// the world map at the town; its first arrival saved the chapter checkpoint (a message)
		assertTrue(State.current instanceof Button);
		Host.press(-5, 30);
		assertTrue(State.current instanceof MapScreen2);
		assertEquals(9249, ScriptInterpreter.instance.scriptId);
		assertTrue(RecordStorage.readSize("SLOT1CHP") > 0);
	}

	@Test
	public void worldMap() throws Exception {
		// the cursor starts on the town's action (1)
		Host.opening();
		menu(1, 3);
		assertEquals(6, ScriptInterpreter.instance.getRegister(0));
		menu(1, 1);
		assertTrue(State.current instanceof ShopScreen);
		Host.press(-7, 30);
		Host.press(-7, 60);
		assertEquals(5, ScriptInterpreter.instance.getRegister(0));
		menu(1, 2);
		assertTrue(State.current instanceof ItemScreen);
		Host.press(-7, 30);
		// move: the first neighbour is the village; a day passes and its script runs
		menu(2, 0);
		Host.press(-5, 80);
		assertEquals(4, ScriptInterpreter.instance.getRegister(0));
		assertEquals(9250, ScriptInterpreter.instance.scriptId);
		assertEquals(9250, ScriptInterpreter.instance.getRegister(11));
		assertEquals(GameCanvas.getText(4510), shown());
		// the days run out: the game-over popup, then any key goes back to the title
		Host.press(-5, 40);
		ScriptInterpreter.instance.setRegister(0, 1);
		menu(0, 3);
		Host.press(-5, 60);
		assertTrue(State.current instanceof CreditsScreen);
	}

	@Test
	public void inGameMenu() throws Exception {
		Host.opening();
		menu(1, 3);
		Host.press(-6, 5);
		assertTrue(State.current instanceof OptionMenuScreen);
		Host.press(-5, 30);
		assertTrue(RecordStorage.readSize("SLOT1SAV") > 0);
		Host.press(-5, 30);
		// status: chapter, area, days left
		Host.press(-6, 5);
		Host.press(-2, 1);
		Host.press(-5, 5);
		assertTrue(State.current instanceof Button);
		Host.press(-5, 30);
		// options, closed again
		Host.press(-2, 1);
		Host.press(-2, 1);
		Host.press(-5, 5);
		assertTrue(State.current instanceof OptionsMenu);
		Host.press(-7, 5);
		// reload the checkpoint (yes): the days come back
		Host.press(-1, 1);
		Host.press(-5, 5);
		Host.press(-1, 1);
		Host.press(-5, 80);
		assertTrue(State.current instanceof MapScreen2);
		assertEquals(7, ScriptInterpreter.instance.getRegister(0));
		// back to the title (yes)
		Host.press(-6, 5);
		for (int i = 0; i < 5; ++i) {
			Host.press(-2, 1);
		}
		Host.press(-5, 5);
		Host.press(-1, 1);
		Host.press(-5, 30);
		assertTrue(State.current instanceof CreditsScreen);
	}

	@Test
	public void ending() throws Exception {
		SaveData.data.type = 0;
		ScriptInterpreter.instance.startScript(9211, 0);
		Host.frames(40);
		assertEquals(GameCanvas.getText(4520), shown());
		Host.press(-5, 40);
		Host.press(-5, 40);
		// the game is finished and the second mode is unlocked, back at the title's logo
		assertEquals(99, GameState2.saveState.flags);
		assertEquals(1, SaveData.data.type);
		assertTrue(State.current instanceof LoadState);
	}
}
