import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battle rests on, with the chapter's data: derived stats and the damage formula,
 * the turn order by gauge, the level-up at 100 experience, the triggers and the routes.
 */
public class BattleRulesTest {
	private PlayerCharacter hero;

	@Before
	public void battle() {
		Host.battle();
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(-5, 30);
		Host.press(35, 60);
		hero = (PlayerCharacter) InventoryPanel.instance.items.get(0);
	}

	/** Base stats (29111) and the percents of table 29090 rows 0-7 give the derived ones. */
	@Test
	public void derivedStatsAndSkillDamage() {
		TileLayer stats = hero.stats.current;
		assertEquals(60, stats.maxHp);
		assertEquals(14, stats.attackMax);
		assertEquals(9, stats.attackMin);
		assertEquals(1, stats.defense);
		// 强击 at level 7 (29112: roll + 2 x level) deals 9..14 + 14; the output is damage (2)
		Unit skill = new Unit();
		skill.init(2, 7, 0);
		Buffers out = skill.computeStats(hero, new Buffers());
		assertTrue(out.first[0] >= 23 && out.first[0] <= 28);
		assertEquals(2, out.second[0]);
		assertEquals(255, out.second[1]);
	}

	/** The highest gauge acts first; the others gain what it lacked to 100 (speed 20, 18, 16). */
	@Test
	public void turnOrderByGauge() {
		assertEquals(hero, MapScreen.selection.getActor());
		assertEquals(98, ((PlayerCharacter) InventoryPanel.instance.items.get(1)).stats.gauge);
		assertEquals(96, ObjectManager.instance.getActorAt(new ShortPoint(6, 11)).stats.gauge);
	}

	/** At the end of a turn a unit with 100 experience or more levels up and keeps the rest. */
	@Test
	public void levelUpAt100() {
		hero.stats.exp = 99;
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 20);
		assertFalse(State.current instanceof LevelUpDialog || State.current instanceof ListPage);
		hero.stats.exp = 130;
		PlayerCharacter knight = (PlayerCharacter) InventoryPanel.instance.items.get(1);
		knight.stats.exp = 130;
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 40);
		assertTrue(State.current instanceof ListPage);
		assertEquals(30, knight.stats.exp);
	}

	/**
	 * A turn ended where the unit stood is a rest: the gear's rest bonus heals it (the fairy
	 * bracelet, item 106: 200 HP, option 13).
	 */
	@Test
	public void restHealsByTheGearsBonus() {
		Unit2 bracelet = new Unit2();
		bracelet.setType(106);
		hero.addPartyMember(bracelet, -1, false);
		hero.stats.hp = 10;
		Host.press(-5, 20);
		Host.press(-1, 20);
		Host.press(-5, 20);
		assertEquals(60, hero.stats.hp);
	}

	/** Trigger kinds: 1 a unit type inside a box, 5 a cell (x key..minY, y minX..maxX), 7 a type. */
	@Test
	public void triggerMatching() {
		PaintRule gate = new PaintRule();
		gate.kind = 5;
		gate.key = 7;
		gate.minX = 1;
		gate.minY = 7;
		gate.maxX = 1;
		assertTrue(gate.matches(5, 7, 1, 0));
		assertFalse(gate.matches(5, 6, 1, 0));
		assertFalse(gate.matches(1, 7, 1, 0));
		PaintRule fallen = new PaintRule();
		fallen.kind = 7;
		assertTrue(fallen.matches(7, 0, 0, 0));
		assertFalse(fallen.matches(7, 12, 0, 0));
	}

	/** Routes (29092): a planar route holds each point with its three rotations. */
	@Test
	public void routes() {
		Route melee = new Route();
		melee.load(0, true);
		assertEquals(4, melee.points.size());
		Route far = new Route();
		far.load(2, true);
		assertEquals(12, far.points.size());
		Route area = new Route();
		area.load(1, false);
		assertEquals(1, area.points.size());
	}
}
