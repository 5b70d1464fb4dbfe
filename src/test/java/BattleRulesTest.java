import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battle rests on, with the chapter's data: derived stats and the damage formula,
 * the turn order by gauge, the level-up at 100 experience, the triggers and the routes; and where
 * a unit or object is gone or unusual: a group whose unit fell, an order to a hit target that is
 * gone, an entity saved with many effects, an item that reaches only a hidden chest used beside a
 * chest, the sides' seen flags.
 */
public class BattleRulesTest {
	private PlayerCharacter hero;

	@Before
	public void battle() {
		// Same opening as BattleTest.start: three fires pass the opening lines and the objectives,
		// then # (35) places the party.
		Host.battle();
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(35, 60);
		hero = (PlayerCharacter) PartyRoster.instance.members.get(0);
	}

	/** Base stats (29111) and the percents of table 29090 rows 0-7 give the derived ones. */
	@Test
	public void derivedStatsAndSkillDamage() {
		CurrentStats stats = hero.stats.current;
		assertEquals(60, stats.maxHp);
		assertEquals(14, stats.attackMax);
		assertEquals(9, stats.attackMin);
		assertEquals(1, stats.defense);
		// 强击 at level 7 (29112: roll + 2 x level) deals 9..14 + 14; the output is damage (2)
		Skill skill = new Skill();
		skill.init(2, 7, 0);
		SkillEffects out = skill.computeStats(hero, new SkillEffects());
		// Worked: attackMin 9 + 14 = 23 and attackMax 14 + 14 = 28, so any roll lands in 23..28.
		assertTrue(out.values[0] >= 23 && out.values[0] <= 28);
		assertEquals(2, out.kinds[0]);
		// The second slot holds 255, not a second output kind.
		assertEquals(255, out.kinds[1]);
	}

	/** The highest gauge acts first; the others gain what it lacked to 100 (speed 20, 18, 16). */
	@Test
	public void turnOrderByGauge() {
		assertEquals(hero, MapScreen.selection.getActor());
		// The knight is roster index 1; the unit checked at (6, 11) is the soldier.
		assertEquals(98, ((PlayerCharacter) PartyRoster.instance.members.get(1)).stats.gauge);
		assertEquals(96, ObjectManager.instance.getActorAt(new ShortPoint(6, 11)).stats.gauge);
	}

	/** At the end of a turn a unit with 100 experience or more levels up and keeps the rest. */
	@Test
	public void levelUpAt100() {
		hero.stats.exp = 99;
		// Fire, up, fire: the hero waits. 99 is one short of 100, so no level-up page may follow.
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 20);
		assertFalse(State.current instanceof LevelUpDialog || State.current instanceof ListPage);
		hero.stats.exp = 130;
		PlayerCharacter knight = (PlayerCharacter) PartyRoster.instance.members.get(1);
		knight.stats.exp = 130;
		// Both units wait; the knight's longer press lets the level-up page come up.
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 40);
		assertTrue(State.current instanceof ListPage);
		// 130 - 100 = 30: the level-up keeps the rest.
		assertEquals(30, knight.stats.exp);
	}

	/**
	 * A turn ended where the unit stood is a rest: the gear's rest bonus heals it (the fairy
	 * bracelet, item 106: 200 HP, option 13).
	 */
	@Test
	public void restHealsByTheGearsBonus() {
		ItemStack bracelet = new ItemStack();
		bracelet.setType(106);
		hero.equip(bracelet, -1, false);
		hero.stats.hp = 10;
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 20);
		// 10 + 200 would pass maxHp, and the heal stops at the 60 shown in
		// derivedStatsAndSkillDamage.
		assertEquals(60, hero.stats.hp);
	}

	/** Trigger kinds: 1 a unit type inside a box, 5 a cell (x key..minY, y minX..maxX), 7 a type. */
	@Test
	public void triggerMatching() {
		BattleTrigger gate = new BattleTrigger();
		gate.kind = 5;
		gate.key = 7;
		gate.minX = 1;
		gate.minY = 7;
		gate.maxX = 1;
		// key 7..minY 7 bounds x to 7 and minX 1..maxX 1 bounds y to 1, so only (7, 1) matches.
		assertTrue(gate.matches(5, 7, 1, 0));
		assertFalse(gate.matches(5, 6, 1, 0));
		// A trigger of kind 5 does not match a query of kind 1.
		assertFalse(gate.matches(1, 7, 1, 0));
		BattleTrigger fallen = new BattleTrigger();
		fallen.kind = 7;
		// With no field set, type 0 matches and type 12 does not.
		assertTrue(fallen.matches(7, 0, 0, 0));
		assertFalse(fallen.matches(7, 12, 0, 0));
	}

	/** Routes (29092): a planar route holds each point with its three rotations. */
	@Test
	public void routes() {
		Route melee = new Route();
		melee.load(0, true);
		// One point and its three rotations: 1 x 4 = 4.
		assertEquals(4, melee.points.size());
		Route far = new Route();
		far.load(2, true);
		// Three points with three rotations each: 3 x 4 = 12.
		assertEquals(12, far.points.size());
		Route area = new Route();
		area.load(1, false);
		// Not planar: the point is held without rotations.
		assertEquals(1, area.points.size());
	}

	private static void keys(int... codes) {
		for (int i = 0; i < codes.length; ++i) {
			Host.press(codes[i], 20);
		}
	}

	/** A unit falls: it leaves the map as the entity list's clean-up takes it (ObjectManager.discard). */
	private static void fall(PlayerCharacter unit) {
		ObjectManager.instance.discard(unit);
	}

	/**
	 * The group that a captain calls (two soldiers); one of them falls while the group waits for its
	 * units' moves (state 2) or their ends (state 3): it waits for the one left, and goes on.
	 */
	@Test
	public void groupGoesOnWhenOneOfItsUnitsFell() throws Exception {
		// The same keys as BattleTest's reinforcement test: the hero attacks the captain, who
		// calls the group.
		keys(-3, -3, -1, -1, -1, -5, -5, -5, -5);
		Host.frames(100);
		Host.press(-5, 30);
		UnitGroup group = null;
		java.util.List<PlayerCharacter> units = new java.util.ArrayList<PlayerCharacter>();
		for (int i = 0; i < ObjectManager.instance.size(); ++i) {
			Entity entity = (Entity) ObjectManager.instance.get(i);
			if (entity.asSpecial() != null) {
				group = entity.asSpecial();
			} else if (entity.asActor() != null && entity.group == 3) {
				units.add(entity.asActor());
			}
		}
		assertNotNull(group);
		assertEquals(2, units.size());
		PlayerCharacter first = units.get(0);
		PlayerCharacter second = units.get(1);
		// state 3: units that end their move at step 0 let the group go on to state 4
		group.setState(3);
		fall(first);
		// The unit left has ended its move, which is what lets the group leave state 3.
		assertEquals(0, second.pendingStep);
		// This call moves the group's state on.
		group.isInteractable();
		assertEquals(4, group.getState());
		// state 2 (its units' moves under way): the one left at step 10 lets it go on to state 3
		java.lang.reflect.Field state = UnitGroup.class.getDeclaredField("state2");
		state.setAccessible(true);
		state.setInt(group, 2);
		fall(second);
		group.isInteractable();
		assertEquals(3, group.getState());
	}

	/**
	 * The hero's action hit a soldier (its link, index 0), who has fallen since: the action's
	 * orders to that link (facing and frame, its place, an effect, the hit, state 7) pass it by.
	 */
	@Test
	public void ordersToAHitTargetThatFellPassItBy() {
		PlayerCharacter soldier = ObjectManager.instance.getActorAt(new ShortPoint(6, 11));
		hero.isLocked = true;
		hero.spriteRefs.clear();
		hero.spriteRefs.add(SpriteRef.wrap(soldier));
		hero.timer = 0;
		fall(soldier);
		// Every order addresses link 0, whose soldier is gone.
		hero.handleFrameCommand(4, 3, 0, 0);
		hero.handleFrameCommand(1, 4, 0, 0);
		hero.handleFrameCommand(3, 2, 0, 0);
		hero.handleFrameCommand(2, 3, 0, 0);
		hero.handleFrameCommand(2, 5, 0, 0);
		// The hero stays at his start row, 15.
		assertEquals(15, hero.fillPosition(new ShortPoint(0, 0)).y);
		// 24 is the soldier's full HP, so the hit never landed.
		assertEquals(24, soldier.stats.hp);
	}

	/**
	 * The explore potion (item 135, skill 104: it reaches only a hidden chest) used by the hero on
	 * himself beside the potions' chest: the potion is spent; the hidden chest, not beside him, stays.
	 */
	@Test
	public void explorePotionBesideAChest() {
		Inventory.instance.addItem(135, 1);
		keys(-3, -3, -1, -1, -5, -4, -5, -5, -5);
		Host.frames(60);
		assertEquals(4, hero.fillPosition(new ShortPoint(0, 0)).x);
		assertEquals(null, Inventory.findItem(135));
		assertNotNull(ObjectManager.instance.getActorByKind(63));
	}

	/** A unit saved with thirty effects on it (under its sprite) loads back whole. */
	@Test
	public void unitSavedWithThirtyEffects() {
		PlayerCharacter soldier = ObjectManager.instance.getActorAt(new ShortPoint(6, 11));
		for (int i = 0; i < 30; ++i) {
			soldier.children.add(soldier.spawnBullet(5900, 0, 0, 2, 1, 2));
		}
		soldier.pending.clear();
		ByteWriter out = new ByteWriter();
		// Room for thirty children; the read must end exactly where the write did.
		out.allocate(20000);
		soldier.write(out);
		ByteReader in = new ByteReader();
		in.buffer = out.buffer;
		in.size = out.position;
		Entity back = Entity.readEntity(in);
		assertEquals(out.position, in.position);
		assertEquals(30, back.children.size());
		assertEquals(soldier.uniqueId, back.uniqueId);
		assertEquals(soldier.tile, back.tile);
	}

	/** The seen flags of a pair of sides, as script command 0x2F sets them, read back. */
	@Test
	public void seenFlagOfAPairOfSides() {
		PlayerCharacter.setSeen(2, 3, false);
		// The flag is kept per ordered pair of sides.
		assertFalse(PlayerCharacter.isSeen(2, 3));
		PlayerCharacter.setSeen(3, 2, true);
		assertTrue(PlayerCharacter.isSeen(3, 2));
	}
}
