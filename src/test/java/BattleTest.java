import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle (script 9331 on MapScreen) played with the keys: deployment, moving, attacking, a
 * skill, an item, waiting, undoing a move, a chest, the enemy's turn, a level-up, the objectives
 * and winning and losing through the battle's triggers; statuses and their cures, counter-attacks;
 * its mid-battle events: reinforcements, the captains' fall, the class change, the locked chest and
 * the wall's event; a battle saved through the in-game menu and continued from the title.
 */
public class BattleTest {
	private MapScreen battle;
	private PlayerCharacter hero;
	private PlayerCharacter knight;

	@Before
	public void deploy() {
		Host.battle();
		// Mode checks in the tests read this screen.
		battle = (MapScreen) State.current;
		// Roster index 0 is the hero, index 1 the knight.
		hero = (PlayerCharacter) PartyRoster.instance.members.get(0);
		knight = (PlayerCharacter) PartyRoster.instance.members.get(1);
	}

	/** Past the opening lines and the objectives; # places the party on the start cells. */
	private void start() {
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(35, 60);
	}

	private static ShortPoint at(Entity unit) {
		return unit.fillPosition(new ShortPoint(0, 0));
	}

	private static PlayerCharacter unitAt(int x, int y) {
		return ObjectManager.instance.getActorAt(new ShortPoint(x, y));
	}

	/** Keys, each followed by 20 frames. */
	private static void keys(int... codes) {
		for (int i = 0; i < codes.length; ++i) {
			Host.press(codes[i], 20);
		}
	}

	/** The hero's command: moves three cells up, next to the first soldier, and opens the menu. */
	private void heroUp() {
		// Up (-1) three times moves from row 15 to row 12.
		keys(-1, -1, -1, -5);
		assertEquals(12, at(hero).y);
		assertTrue(State.current instanceof BattleCommandMenu);
	}

	/** The units on the map that the test picks fall (their death sequence). */
	private static void defeat(java.util.function.Predicate<PlayerCharacter> which) {
		// Counting down keeps the indices still to visit in place even if a disable takes its unit
		// out of the list.
		for (int i = ObjectManager.instance.size(); i-- > 0;) {
			PlayerCharacter unit = ((Entity) ObjectManager.instance.get(i)).asActor();
			if (unit != null && which.test(unit)) {
				unit.disable();
			}
		}
	}

	/** The two guards' turns (after the enemies' in the first rounds): each waits. */
	private static void guardsWait() {
		// Fire on the own cell, up, fire is a wait; done once per guard.
		keys(-5, -1, -5, -5, -1, -5);
	}

	/**
	 * The in-game menu's first entry saves the battle; back at the title, its first entry and fire
	 * on the slot continue it.
	 */
	private void saveAndContinue() {
		// The first entry of the in-game menu saves the battle.
		Host.press(-6, 5);
		Host.press(-5, 20);
		// The base state is restored before going back to the title.
		State.current = State.getBase(State.current);
		GameSession.instance.resetToTitle();
		Host.frames(2);
		Host.press(-5, 3);
		Host.press(-5, 30);
		// The fields are read again from the roster, as the continued battle comes from the save.
		battle = (MapScreen) State.current;
		hero = (PlayerCharacter) PartyRoster.instance.members.get(0);
		knight = (PlayerCharacter) PartyRoster.instance.members.get(1);
	}

	@Test
	public void objectivesAtTheStart() {
		Host.press(-5, 30);
		Host.press(-5, 30);
		assertTrue(State.current instanceof ObjectiveScreen);
		ObjectiveScreen shown = (ObjectiveScreen) State.current;
		assertEquals(GameCanvas.getText(3168), shown.victoryLabel.text);
		// The label holds line breaks as '\0', so the expected text is converted the same way.
		assertEquals(GameCanvas.getText(3280).replace('\n', '\0'), shown.victoryText.text);
	}

	@Test
	public void deployment() {
		start();
		// Mode 22 is the mode in which the selected party unit takes keys; untilTheHerosTurn waits
		// for it.
		assertEquals(22, battle.mode);
		assertEquals(6, at(hero).x);
		assertEquals(15, at(hero).y);
		assertEquals(8, at(knight).x);
		assertEquals(hero, MapScreen.selection.getActor());
	}

	/**
	 * The * key ends the deployment with only the guards that the script placed: a guard's turn
	 * comes; once both have fallen, the battle is lost (trigger kind 2) with the banner alone.
	 */
	@Test
	public void deploymentEndedWithOnlyTheGuards() {
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(-5, 30);
		// * (42) ends deployment without placing the party.
		Host.press(42, 60);
		assertEquals(22, battle.mode);
		// Subtypes 9 and 8 are the two guards; 9 acts first.
		assertEquals(9, MapScreen.selection.getActor().subtype);
		keys(-5);
		assertTrue(State.current instanceof BattleCommandMenu);
		keys(-1, -5);
		assertEquals(8, MapScreen.selection.getActor().subtype);
		defeat(unit -> unit.subtype == 8 || unit.subtype == 9);
		keys(-5, -1, -5);
		Host.frames(60);
		// The same mode as the defeat banner in lostWhenTheHeroFalls.
		assertEquals(16646152, battle.mode);
		// the banner alone: no line tells of the prince, and the title follows
		Host.press(-5, 60);
		assertTrue(State.current instanceof TitleMenuScreen);
	}

	@Test
	public void moveAndUndo() {
		start();
		heroUp();
		// the right soft key leaves the menu and puts the hero back
		keys(-7);
		assertEquals(22, battle.mode);
		assertEquals(15, at(hero).y);
	}

	/** An attack from a neighbouring cell: the soldier does not strike back, though its counter chance is made certain. */
	@Test
	public void attackThenWait() {
		start();
		heroUp();
		PlayerCharacter soldier = unitAt(6, 11);
		// A special of 100 makes the counter certain, so an unchanged hero HP shows there was no
		// counter.
		soldier.stats.current.special = 100;
		keys(-5, -5);
		// 24 is the soldier's full HP.
		assertTrue(soldier.stats.hp < 24);
		assertEquals(60, hero.stats.hp);
		// the knight's turn: fire on its own cell opens the menu, up picks waiting
		assertEquals(knight, MapScreen.selection.getActor());
		keys(-5, -1, -5);
		assertFalse(knight == MapScreen.selection.getActor());
	}

	@Test
	public void skillDefeatsAndTheHeroLearnsOnLevelUp() {
		start();
		heroUp();
		// left: skills; the only action among them (强击, skill 2; the rest are passives) on the soldier above
		keys(-3, -5, -5);
		assertEquals(21, battle.mode);
		Host.press(-5, 60);
		// The soldier at (6, 11) is gone.
		assertFalse(unitAt(6, 11) != null);
		assertTrue(State.current instanceof ListPage);
		// The level-up has spent the experience, leaving 0.
		assertEquals(0, hero.stats.exp);
		keys(-5);
		assertEquals(1, EquipStatCalculator.getSkills(hero).findSkill(3).getLevel());
	}

	/** An attack from the unit's own cell, then fire on that cell in the move that follows ends its turn. */
	@Test
	public void turnEndsOnTheOwnCellAfterAnAttack() {
		start();
		PlayerCharacter soldier = unitAt(6, 11);
		// Unregister, place and markDirty move the soldier to (6, 14), directly above the hero at
		// (6, 15).
		soldier.unregister();
		soldier.placeAt(new ShortPoint(6, 14));
		soldier.markDirty();
		keys(-5, -5, -5);
		assertTrue(soldier.stats.hp < 24);
		// Mode 23 is the move that follows the attack.
		assertEquals(23, battle.mode);
		keys(-5);
		assertEquals(knight, MapScreen.selection.getActor());
		assertFalse(State.current instanceof BattleCommandMenu);
	}

	@Test
	public void potion() {
		start();
		hero.stats.hp = 20;
		// Item 113 is the potion that the chest and the menu tests count.
		int potions = Inventory.findItem(113).quantity;
		// right: items; the first potion on the hero himself
		keys(-5, -4, -5, -5);
		Host.press(-5, 60);
		assertEquals(60, hero.stats.hp);
		assertEquals(potions - 1, Inventory.findItem(113).quantity);
	}

	/**
	 * The first action after a continue takes effect: a potion heals; the turn order is kept (the
	 * units' turn gauges are saved): the knight's turn follows the hero's.
	 */
	@Test
	public void potionAfterAContinueHeals() {
		start();
		hero.stats.hp = 20;
		saveAndContinue();
		keys(-5, -4, -5, -5);
		Host.press(-5, 60);
		assertEquals(60, hero.stats.hp);
		keys(-5);
		assertEquals(knight, MapScreen.selection.getActor());
	}

	/** The other party units wait (the enemies act), and lines are read on, until the hero's turn comes. */
	private void untilTheHerosTurn() {
		// The cap of 100 rounds stops an endless loop; the assertion below then reports the
		// failure.
		for (int i = 0; i < 100 && (MapScreen.selection == null || MapScreen.selection.getActor() != hero || battle.mode != 22); ++i) {
			if (ScriptInterpreter.instance.suspended) {
				keys(-5);
			} else if (battle.mode == 22 && PartyRoster.instance.members.indexOf(MapScreen.selection.getActor()) >= 0) {
				keys(-5, -1, -5);
			} else {
				Host.frames(30);
			}
		}
		assertEquals(hero, MapScreen.selection.getActor());
	}

	/**
	 * The hero drinks a potion on his own cell on seven of his turns (the other party units wait):
	 * he stays on that cell, and every potion heals him.
	 */
	@Test
	public void sevenActionsOnTheOwnCell() {
		start();
		// Two more potions for the seven turns.
		Inventory.instance.addItem(113, 2);
		for (int turn = 0; turn < 7; ++turn) {
			untilTheHerosTurn();
			hero.stats.hp = 20;
			keys(-5, -4, -5, -5);
			Host.press(-5, 60);
			assertEquals(60, hero.stats.hp);
			keys(-5);
		}
		assertEquals(hero, unitAt(6, 15));
	}

	/**
	 * The soldier's 突刺 (skill 115) poisons the hero (buff 9; its chance met): he loses 5 HP at the
	 * start of his next turn; the antidote (item 117, first in his list) ends it.
	 */
	@Test
	public void poisonUntilTheAntidote() {
		start();
		Inventory.instance.addItem(117, 1);
		// The hero and the knight wait; the enemies act during the 150 frames.
		keys(-5, -1, -5, -5, -1, -5);
		Host.frames(150);
		assertTrue(BuffManager.instance.hasBuff(hero, 9));
		int hp = hero.stats.hp;
		guardsWait();
		assertEquals(hero, MapScreen.selection.getActor());
		// Poison takes 5 HP at the start of his turn.
		assertEquals(hp - 5, hero.stats.hp);
		keys(-5, -4, -5, -5);
		Host.press(-5, 60);
		assertFalse(BuffManager.instance.hasBuff(hero, 9));
	}

	/**
	 * A captain struck by the hero from two cells away strikes back (his counter chance made
	 * certain); his attack (116) caps the hero's MP (buff 5) at 0 from the start of the hero's next
	 * turn, until the fruit (item 119) ends it. (The soldiers are gone, so that no poison takes the
	 * status's place.)
	 */
	@Test
	public void captainsCounterCapsMpUntilTheFruit() {
		start();
		Inventory.instance.addItem(119, 1);
		// Subtype 12 units are the soldiers; removing them keeps their poison out.
		defeat(unit -> unit.subtype == 12);
		hero.unregister();
		// Two cells below the captain at (11, 3).
		hero.placeAt(new ShortPoint(11, 5));
		hero.markDirty();
		unitAt(11, 3).stats.current.special = 100;
		keys(-5, -5, -5);
		assertTrue(hero.stats.hp < 60);
		assertTrue(BuffManager.instance.hasBuff(hero, 5));
		untilTheHerosTurn();
		assertEquals(0, hero.stats.mp);
		keys(-5, -4, -5, -5);
		Host.press(-5, 60);
		assertFalse(BuffManager.instance.hasBuff(hero, 5));
	}

	@Test
	public void chestNextToTheUnitOpensAtTheEndOfItsTurn() {
		start();
		int potions = Inventory.findItem(113).quantity;
		// Left twice, up twice: the hero waits at x 4, next to the chest.
		keys(-3, -3, -1, -1, -5, -1, -5);
		assertEquals(4, at(hero).x);
		assertTrue(State.current instanceof NoticeBox);
		// The chest holds two potions.
		assertEquals(potions + 2, Inventory.findItem(113).quantity);
	}

	/** A chest opened before the battle is saved stays open after it is continued: its loot comes once. */
	@Test
	public void openedChestStaysOpenAfterAContinue() {
		start();
		// The last fire closes the chest's notice before the counts are read.
		keys(-3, -3, -1, -1, -5, -1, -5, -5);
		int potions = Inventory.findItem(113).quantity;
		saveAndContinue();
		// After the continue, the knight waits, the enemies act and the guards wait; then the hero
		// waits on the chest's cell again.
		keys(-5, -1, -5);
		Host.frames(150);
		guardsWait();
		keys(-5, -1, -5);
		assertEquals(4, at(hero).x);
		// The count is unchanged: the opened chest gives nothing twice.
		assertEquals(potions, Inventory.findItem(113).quantity);
	}

	@Test
	public void enemyMovesAndAttacksByItself() {
		start();
		keys(-5, -1, -5, -5, -1, -5);
		Host.frames(150);
		// The soldier has walked from (6, 11) to (6, 14), next to the hero.
		assertEquals(14, at(unitAt(6, 14)).y);
		assertTrue(hero.stats.hp < 60);
		guardsWait();
		assertEquals(hero, MapScreen.selection.getActor());
	}

	@Test
	public void wonWhenNoEnemyIsLeft() {
		start();
		// Tile 2 marks the enemy side.
		defeat(unit -> unit.tile == 2);
		// the hero waits; the captains' lines (the first fell, the last fell)
		keys(-5, -1, -5, -5, -5);
		Host.frames(60);
		// Mode 41 is the won battle.
		assertEquals(41, battle.mode);
		// the end section's line, then the script of register 11 (the ending)
		Host.press(-5, 60);
		assertTrue(State.current instanceof ScriptScene);
		// Script 9211 is the ending.
		assertEquals(9211, ScriptInterpreter.instance.scriptId);
	}

	/** The hero's fall is told (kind 7, method 8), then the defeat banner, then the title. */
	@Test
	public void lostWhenTheHeroFalls() throws Exception {
		start();
		hero.disable();
		keys(-5, -1, -5);
		Host.frames(60);
		assertEquals(GameCanvas.getText(4542), Host.shown());
		Host.press(-5, 60);
		assertEquals(16646152, battle.mode);
		Host.press(-5, 60);
		assertTrue(State.current instanceof TitleMenuScreen);
	}

	/**
	 * A captain attacked by the party calls a group of two soldiers (trigger kind 6, 114/115); the
	 * second one's cell, below left of the group's, is taken by the knight: it goes to the nearest
	 * free cell.
	 */
	@Test
	public void reinforcementsWhenACaptainIsAttacked() {
		start();
		knight.unregister();
		// The knight holds the cell that the group's second soldier was to take.
		knight.placeAt(new ShortPoint(6, 10));
		knight.markDirty();
		keys(-3, -3, -1, -1, -1, -5, -5, -5, -5);
		Host.frames(100);
		assertTrue(unitAt(4, 11).stats.hp < 40);
		Host.press(-5, 30);
		// The displaced soldier stands at (7, 9) instead.
		assertEquals(12, unitAt(7, 9).subtype);
		assertEquals(knight, unitAt(6, 10));
		// group 3: a group's unit (UnitGroup.spawnUnit)
		assertEquals(3, unitAt(5, 11).group);
	}

	/** A battle saved with the group and its soldiers on the map goes on after it is continued. */
	@Test
	public void savedWithTheReinforcementsContinues() {
		start();
		keys(-3, -3, -1, -1, -1, -5, -5, -5, -5);
		Host.frames(100);
		Host.press(-5, 60);
		saveAndContinue();
		// Cell (6, 10) is free here, so a group's unit stands on it.
		assertEquals(3, unitAt(6, 10).group);
		assertEquals(knight, MapScreen.selection.getActor());
		keys(-5);
		assertTrue(State.current instanceof BattleCommandMenu);
	}

	/** The first captain's fall is told (kind 0); kind 7 waits for the last captain's. */
	@Test
	public void eventsWhenTheCaptainsFall() {
		start();
		// The captain at (11, 3) falls first; the one at (4, 11) last.
		unitAt(11, 3).disable();
		keys(-5, -1, -5);
		assertTrue(ScriptInterpreter.instance.suspended);
		keys(-5);
		assertFalse(ScriptInterpreter.instance.suspended);
		unitAt(4, 11).disable();
		keys(-5, -1, -5);
		assertTrue(ScriptInterpreter.instance.suspended);
	}

	/** The hero waits; the knight walks onto the shrine cell and waits (trigger kind 1). */
	private void knightToShrine() {
		start();
		// The hero waits; the knight walks four cells right from x 8 and waits.
		keys(-5, -1, -5, -4, -4, -4, -4, -5, -1, -5);
		Host.frames(60);
	}

	@Test
	public void knightChangesClassOnTheShrine() {
		knightToShrine();
		assertEquals(4, knight.subtype);
		// The new class's max HP.
		assertEquals(70, knight.stats.current.maxHp);
		assertNotNull(EquipStatCalculator.getSkills(knight).findSkill(63));
	}

	/** A battle saved after the class change goes on after it is continued, the knight of his new class. */
	@Test
	public void savedAfterTheClassChangeContinues() {
		knightToShrine();
		// Time for the class change's scene.
		Host.press(-5, 300);
		guardsWait();
		saveAndContinue();
		assertEquals(4, knight.subtype);
		assertNotNull(EquipStatCalculator.getSkills(knight).findSkill(63));
		assertEquals(hero, MapScreen.selection.getActor());
		keys(-5);
		assertTrue(State.current instanceof BattleCommandMenu);
	}

	/** The knight acts on the shrine (a potion): after the class change his next turn is still the player's. */
	@Test
	public void nextTurnAfterAnActionOnTheShrineIsThePlayers() {
		start();
		keys(-5, -1, -5, -4, -4, -4, -4, -5, -4, -5, -5);
		Host.press(-5, 60);
		Host.press(-5, 300);
		guardsWait();
		keys(-5, -1, -5);
		assertEquals(4, knight.subtype);
		assertEquals(knight, MapScreen.selection.getActor());
		assertEquals(22, battle.mode);
	}

	/** Shut at the end of the move onto the shrine; opened a turn later with skill 63. */
	@Test
	public void lockedChestOpensWithTheNewClassSkill() {
		knightToShrine();
		// The locked chest gives nothing at the end of the move onto the shrine.
		assertEquals(null, Inventory.findItem(114));
		Host.press(-5, 300);
		guardsWait();
		keys(-5, -1, -5);
		Host.frames(300);
		keys(-5, -1, -5);
		assertEquals(1, Inventory.findItem(114).quantity);
	}

	/**
	 * The wall's event (kind 5, method 7: the squire joins the hero's side, the jailer gives up and
	 * leaves), the battle saved and continued on the hero's next turn: the cell he leaves is free,
	 * and defeating every enemy still wins.
	 */
	@Test
	public void wonAfterTheWallsEvent() {
		start();
		defeat(unit -> unit.subtype == 12);
		// the hero to (7, 11) and, after the knight's and the guards' turns, on through the wall's
		// gap to (7, 6), where he waits: the event and its three lines
		keys(-4, -1, -1, -1, -1, -5, -1, -5, -5, -1, -5);
		guardsWait();
		keys(-1, -1, -1, -1, -1, -5);
		Host.frames(40);
		keys(-1, -5);
		Host.press(-5, 40);
		Host.press(-5, 40);
		Host.press(-5, 40);
		// the jailer has left; the squire's first cell is free once 0x36 has moved him below the jail
		assertEquals(null, ObjectManager.instance.findByKind(39));
		// Bit 64 clear marks the cell as free.
		assertEquals(0, CollisionMap.instance.cellOf(new ShortPoint(1, 1)) & 64);
		// the knight and the guards wait; on the hero's turn the battle is saved and continued, and
		// he moves two cells right
		keys(-5, -1, -5);
		guardsWait();
		saveAndContinue();
		keys(-4, -4, -5);
		Host.frames(40);
		keys(-1, -5);
		// Two cells right of x 7.
		assertEquals(9, at(hero).x);
		assertEquals(0, CollisionMap.instance.cellOf(new ShortPoint(7, 6)) & 64);
		defeat(unit -> unit.tile == 2);
		keys(-5, -1, -5, -5, -5);
		Host.frames(60);
		assertEquals(41, battle.mode);
	}
}
