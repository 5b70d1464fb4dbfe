import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the character menu rests on: stack sizes, equipment's stat changes and chest loot. */
public class ItemRulesTest {
	@Before
	public void newGame() {
		Host.start();
		Host.newGame();
	}

	@Test
	public void stacksHoldAtMost99() {
		// potions stack (5 from the start); a stack never passes 99, and a refused add changes nothing
		assertTrue(Inventory.instance.addItem(113, 94));
		assertEquals(99, Inventory.findItem(113).quantity);
		// One more would make 100, so the add is refused and the stack stays at 99.
		assertFalse(Inventory.instance.addItem(113, 1));
		assertEquals(99, Inventory.findItem(113).quantity);
		// chests do not stack: each is its own entry with its own loot
		int size = Inventory.inventory.size();
		// Two chests make two entries, not one stack of two.
		assertTrue(Inventory.instance.addItem(142, 2));
		assertEquals(size + 2, Inventory.inventory.size());
		// removing a whole stack drops the entry
		Inventory.instance.consumeItem(Inventory.findItem(113), 99);
		assertEquals(null, Inventory.findItem(113));
	}

	@Test
	public void equipmentChangesStats() {
		PlayerCharacter hero = (PlayerCharacter) PartyRoster.instance.members.get(0);
		// The defense read here is held in stats.current.critical.
		int defense = hero.stats.current.critical;
		// the vest (option: defense +35) into the body slot, out of the bag
		hero.equip(Inventory.findItem(82), 1, true);
		// leather armour (defense +40) replaces it: the vest goes back to the bag
		Inventory.instance.addItem(71, 1);
		hero.equip(Inventory.findItem(71), 1, true);
		// +40, not +75: the vest's +35 is taken off when it is replaced.
		assertEquals(defense + 40, hero.stats.current.critical);
		assertEquals(71, hero.getEquipped(1).typeId);
		assertEquals(1, Inventory.findItem(82).quantity);
	}

	@Test
	public void chestLootFollowsTheWeights() {
		// each chest type rolls down its own column triple of table 29094 (type, count, weight);
		// the weights total 10000, and an entry of weight 0 never comes out
		RecordTable loot = new RecordTable();
		loot.load(29094);
		for (int chest = 141; chest <= 144; ++chest) {
			// Three columns per chest type: 141 uses 0..2, 142 uses 3..5, and so on.
			int column = (chest - 141) * 3;
			int total = 0;
			int[] hits = new int[loot.rowCount()];
			// Loot starts at row 3; weights are summed only from there.
			for (int row = 3; row < loot.rowCount(); ++row) {
				total += loot.getValue(row, column + 2);
			}
			assertEquals(10000, total);
			// Seeded per chest, so the 400 rolls repeat from run to run.
			SeededRandomUtil.INSTANCE.setSeed(chest);
			for (int n = 0; n < 400; ++n) {
				ItemStack item = new ItemStack();
				item.setType(chest);
				int row = 3;
				// Finds the row that produced the roll. Each rolled type and count must appear in
				// the column, or the search runs past the table.
				while (loot.getValue(row, column) != item.secondaryType || loot.getValue(row, column + 1) != item.secondaryQuantity) {
					++row;
				}
				++hits[row];
			}
			for (int row = 3; row < loot.rowCount(); ++row) {
				// Expected hits = weight * 400 / 10000; a weight of 2500 gives 100, and 60 either
				// way is allowed.
				int expected = loot.getValue(row, column + 2) * 400 / 10000;
				// A row of weight 0 must get no hits at all.
				assertTrue("chest " + chest + " row " + row, Math.abs(hits[row] - expected) <= 60 && (expected > 0 || hits[row] == 0));
			}
		}
	}
}
