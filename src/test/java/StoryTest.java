import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

	/** Moves the world map's menu cursor from entry "from" to entry "to" and selects it. */
	private static void menu(int from, int to) {
		// Key -4 moves the cursor one entry on, -3 one entry back.
		for (; from < to; ++from) {
			Host.press(-4, 1);
		}
		for (; from > to; --from) {
			Host.press(-3, 1);
		}
		Host.press(-5, 60);
	}

	/**
	 * The opening's staged part: the camera pans the road right and back (the sprites go with
	 * it), the hero and the knight walk, captions come and go, then the first line.
	 */
	@Test
	public void stagedScene() throws Exception {
		assertTrue(State.current instanceof ScriptScene);
		// The camera pan is the first active widget as the scene starts.
		assertTrue(Widget.activeWidgets.get(0) instanceof CameraScroller);
		int scrolled = MapRenderer.state.scrollX;
		Host.frames(5);
		assertTrue(MapRenderer.state.scrollX > scrolled);
		// The sprite keeps map x 100 while the camera moves: scrollX 8 gives offset 92.
		assertEquals(100 - MapRenderer.state.scrollX, ScriptScene.sprites[0].animation.offsetX);
		Host.frames(60);
		// After 65 frames the pan is back at the start.
		assertEquals(0, MapRenderer.state.scrollX);
		Host.frames(10);
		// the knight walked right 12 px, then left 16 px
		assertEquals(76, ScriptScene.sprites[1].animation.offsetX);
		Host.frames(200);
		// 275 frames after the start, the first line is on screen.
		assertEquals(GameCanvas.getText(4500), Host.shown());
	}

	/**
	 * The set-target command (free 20) on the scene's map aims at the screen cell of its map
	 * point: 30 px of vertical scroll put the target 30 px higher.
	 */
	@Test
	public void targetOnAScrolledMap() {
		Host.frames(5);
		ScriptScene scene = (ScriptScene) State.current;
		ScriptInterpreter interp = ScriptInterpreter.instance;
		// The scene's own method is put back before the check, so its script goes on where it was.
		MethodCode running = interp.currentMethod;
		// its operands: sprite 1, x 92, y 150 (cells 1900-1904), then four spare bytes
		interp.setValue(1900, 1);
		interp.setValue(1902, 92);
		interp.setValue(1904, 150);
		MethodCode operands = new MethodCode();
		// Each operand is a two-byte address: 7 0x6C is 1900, 7 0x6E is 1902, 7 0x70 is 1904.
		operands.code = new byte[] {7, 0x6C, 7, 0x6E, 7, 0x70, 0, 0, 0, 0, 0};
		operands.codeLength = operands.code.length;
		interp.currentMethod = operands;
		scene.processFreeCommand(20);
		int unscrolled = ScriptScene.sprites[1].targetY;
		MapRenderer.state.scrollY = 30;
		// Rewound so the second call reads the same three operands.
		operands.position = 0;
		scene.processFreeCommand(20);
		interp.currentMethod = running;
		// Screen y is map y minus scrollY, so 30 px of scroll lowers targetY by 30.
		assertEquals(unscrolled - 30, ScriptScene.sprites[1].targetY);
	}

	@Test
	public void openingScene() throws Exception {
		assertTrue(State.current instanceof ScriptScene);
		Host.frames(300);
		assertEquals(GameCanvas.getText(4500), Host.shown());
		Host.press(-5, 2);
		assertEquals(GameCanvas.getText(4501), Host.shown());
		// the line types out as it is drawn: fire first only hurries it, then closes it
		Host.press(-5, 1);
		assertTrue(State.current instanceof ScriptScene);
		Host.frames(40);
		Host.press(-5, 5);
		assertTrue(State.current instanceof ChoiceScreen);
		// Key -2 (down) moves the choice to its second entry, index 1.
		Host.press(-2, 1);
		Host.press(-5, 40);
		assertEquals(1, ChoiceScreen.chosenIndex);
		assertEquals(GameCanvas.getText(4505), Host.shown());
		Host.press(-5, 40);
		assertEquals(GameCanvas.getText(4506), Host.shown());
		// the left soft key skips the rest of the skippable part, straight to the title card
		Host.press(-6, 40);
		assertEquals(1, ScriptInterpreter.instance.getRegister(12));
		assertTrue(State.current instanceof ChapterTitleScreen);
		assertEquals(12, ScriptInterpreter.instance.getRegister(1));
		// Register 0 holds the days left: 7 at the chapter's start, one less per day spent on the
		// map.
		assertEquals(7, ScriptInterpreter.instance.getRegister(0));
		Host.press(-5, 2);
		Host.press(-5, 60);
		// the world map at the town; its first arrival saved the chapter checkpoint (a message)
		assertTrue(State.current instanceof NoticeBox);
		Host.press(-5, 30);
		assertTrue(State.current instanceof WorldMapScreen);
		assertEquals(9249, ScriptInterpreter.instance.scriptId);
		assertTrue(RecordStorage.readSize("SLOT1CHP") > 0);
	}

	@Test
	public void worldMap() throws Exception {
		// the cursor starts on the town's action (1)
		Host.opening();
		menu(1, 3);
		// The action at entry 3 spends a day: 7 - 1 = 6.
		assertEquals(6, ScriptInterpreter.instance.getRegister(0));
		menu(1, 1);
		assertTrue(State.current instanceof ShopScreen);
		Host.press(-7, 30);
		Host.press(-7, 60);
		// The shop visit spends another: 5.
		assertEquals(5, ScriptInterpreter.instance.getRegister(0));
		menu(1, 2);
		assertTrue(State.current instanceof CharacterMenu);
		Host.press(-7, 30);
		// move: the first neighbour is the village; a day passes and its script runs, whose first
		// arrival (136) plays the village's scene (table 29109, column 3)
		menu(2, 0);
		Host.press(-5, 80);
		// The move spends one more: 4.
		assertEquals(4, ScriptInterpreter.instance.getRegister(0));
		assertEquals(9401, ScriptInterpreter.instance.scriptId);
		// Register 11 holds the world map's other script, 9250.
		assertEquals(9250, ScriptInterpreter.instance.getRegister(11));
		for (int i = 0; i < 9; ++i) {
			Host.press(-5, 40);
		}
		// back on the world map at the village: a later arrival, 9010's line
		assertTrue(State.current instanceof WorldMapScreen);
		assertEquals(GameCanvas.getText(4510), Host.shown());
		// the days run out: the game-over popup, then any key goes back to the title
		Host.press(-5, 40);
		// With one day left, the next day spent at entry 3 runs them out.
		ScriptInterpreter.instance.setRegister(0, 1);
		menu(0, 3);
		Host.press(-5, 60);
		assertTrue(State.current instanceof TitleMenuScreen);
	}

	@Test
	public void inGameMenu() throws Exception {
		Host.opening();
		menu(1, 3);
		Host.press(-6, 5);
		assertTrue(State.current instanceof GameMenuScreen);
		Host.press(-5, 30);
		// The first entry writes the slot record SLOT1SAV.
		assertTrue(RecordStorage.readSize("SLOT1SAV") > 0);
		Host.press(-5, 30);
		// status: chapter, area, days left
		Host.press(-6, 5);
		Host.press(-2, 1);
		Host.press(-5, 5);
		assertTrue(State.current instanceof NoticeBox);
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
		assertTrue(State.current instanceof WorldMapScreen);
		// Back to 7: the checkpoint was saved at the map's first arrival, before entry 3 spent a
		// day.
		assertEquals(7, ScriptInterpreter.instance.getRegister(0));
		// back to the title (yes)
		Host.press(-6, 5);
		// Five downs reach the menu's entry for the title.
		for (int i = 0; i < 5; ++i) {
			Host.press(-2, 1);
		}
		Host.press(-5, 5);
		Host.press(-1, 1);
		Host.press(-5, 30);
		assertTrue(State.current instanceof TitleMenuScreen);
	}

	/** The ending, as the won battle's end section starts it, and the next game's bonus. */
	@Test
	public void ending() throws Exception {
		Host.opening();
		// Cleared first so the 1 asserted below comes from the ending itself.
		SaveData.data.clearState = 0;
		ScriptInterpreter.instance.startScript(9211, 0);
		Host.frames(40);
		assertEquals(GameCanvas.getText(4520), Host.shown());
		Host.press(-5, 40);
		Host.press(-5, 40);
		// the game is finished and the second mode is unlocked, back at the title's logo
		assertEquals(99, GameSession.saveHeader.flags);
		assertEquals(1, SaveData.data.clearState);
		assertTrue(State.current instanceof TitleScreen);
		// after a restart (no map loaded yet), a new game in the second mode gets the bonus: the
		// support stone (one more deploy slot) and 3 potions more than the 5 a game starts with
		java.lang.reflect.Field skin = Skin.class.getDeclaredField("selection");
		skin.setAccessible(true);
		skin.set(null, null);
		CollisionMap.instance = new CollisionMap();
		Host.start();
		Host.newGame(1);
		assertTrue(GameSession.saveHeader.compressed);
		assertEquals(1, Inventory.findItem(149).quantity);
		// 5 + 3 = 8 potions.
		assertEquals(8, Inventory.findItem(113).quantity);
		// its slot is written from the start: after another restart, it continues with the stone
		skin.set(null, null);
		CollisionMap.instance = new CollisionMap();
		Host.start();
		// The slot menu is opened on its own; fire picks the slot the second-mode game wrote.
		State.current.push(new SaveSlotMenu(0));
		Host.frames(5);
		Host.press(-5, 10);
		// Mode 1, the second mode, is read back from the slot.
		assertEquals(1, GameSession.saveHeader.mode);
		assertEquals(1, Inventory.findItem(149).quantity);
	}

	/** From the town to the village: its first visit's scene (9401), on its first line. */
	private static void village() {
		Host.opening();
		menu(1, 0);
		Host.press(-5, 80);
	}

	/** In the village's scene the knight leaves the party, joins again, goes to the reserve and back. */
	@Test
	public void memberLeavesAndJoins() throws Exception {
		village();
		for (int i = 0; i < 5; ++i) {
			Host.press(-5, 40);
		}
		assertEquals(GameCanvas.getText(4614), Host.shown());
		Host.press(-5, 40);
		// The knight has left, so only the hero remains.
		assertEquals(1, PartyRoster.instance.members.size());
		Host.press(-5, 40);
		assertEquals(2, PartyRoster.instance.members.size());
		Host.press(-5, 40);
		assertEquals(2, PartyRoster.instance.members.size());
		assertTrue(State.current instanceof NoticeBox);
	}

	/**
	 * The key item: given in the village's scene, counted and taken at the town, whose store
	 * hands out what no shop sells (ten more days among it).
	 */
	@Test
	public void keyItem() throws Exception {
		village();
		Host.press(-5, 40);
		assertEquals(1, Inventory.findItem(146).quantity);
		for (int i = 0; i < 9; ++i) {
			Host.press(-5, 40);
		}
		assertTrue(State.current instanceof WorldMapScreen);
		// to the town (the village's first neighbour)
		menu(0, 0);
		Host.press(-5, 80);
		assertEquals(GameCanvas.getText(4620), Host.shown());
		Host.press(-5, 40);
		assertEquals(null, Inventory.findItem(146));
		// 7 days, less one per move (to the village and back), plus the ten: 7 - 2 + 10 = 15.
		assertEquals(15, ScriptInterpreter.instance.getRegister(0));
		assertEquals(4, Inventory.findItem(147).quantity);
		assertNotNull(Inventory.findItem(143));
	}

	/**
	 * The store's explore potion (item 135, its use skill 104) in the battle, used by the hero on
	 * himself: it reaches only the hidden chest beside him (unit type 63), which is found.
	 */
	@Test
	public void explorePotionInBattle() throws Exception {
		keyItem();
		Host.press(-5, 40);
		// the move (entry 0) to the fort above the town; the battle's lines; # deploys
		Host.press(-5, 60);
		Host.press(-1, 1);
		Host.press(-5, 80);
		for (int i = 0; i < 3; ++i) {
			Host.press(-5, 30);
		}
		// 35 is the key code of '#', which deploys.
		Host.press(35, 60);
		PlayerCharacter hero = (PlayerCharacter) PartyRoster.instance.members.get(0);
		// the hero's menu, items, the second (the first is 121), on himself
		for (int key : new int[] { -5, -4, -5, -2, -5, -5 }) {
			Host.press(key, 20);
		}
		Host.frames(60);
		// "found N [item]", then the chest is gone and the potion spent
		assertTrue(State.current instanceof NoticeBox);
		Host.press(-5, 60);
		// Once found, the chest (unit type 63) is gone from the actors.
		assertEquals(null, ObjectManager.instance.getActorByKind(63));
		assertEquals(null, Inventory.findItem(135));
		assertTrue(hero.alive);
	}
}
