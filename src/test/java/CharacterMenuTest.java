import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The character menu (CharacterMenu) played with the keys: equipping an item into a slot, the class
 * history, the skills, and opening a chest from the bag.
 */
public class CharacterMenuTest {
	private CharacterMenu menu;

	@Before
	public void newGame() {
		Host.start();
		Host.newGame();
		// the opening has the party join; the character menu opens as the world map's entry 2 opens it
		assertEquals(2, PartyMemberAccess.getMemberCount());
		menu = new CharacterMenu();
		menu.restoreSelection(null);
		PartyRoster.instance().resetCursor();
		State.current.push(menu);
		Host.frames(1);
	}

	@Test
	public void equipHistorySkillsAndChest() {
		// status: the body slot (right), change, the first candidate: the vest (defense +35)
		int before = PartyMemberAccess.instance.getAttribute(0, 7);
		// Keys as FrontEndTest names them: -5 fire, -4 right, -2 down, -7 right soft key. One
		// frame runs after each press, so every key is handled before the next.
		Host.press(-5, 1);
		Host.press(-4, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		// Slot 1 is the body slot. The vest's type must also be gone from the bag, so the equip
		// took it out of the inventory.
		assertEquals(82, PartyMemberAccess.instance.getEquippedItem(1).typeId);
		assertNull(Inventory.findItem(82));
		assertEquals(before + 35, PartyMemberAccess.instance.getAttribute(0, 7));
		// class history (one class ahead, then the current one) and its details; skills and the
		// first one's description
		VectorList history = PartyMemberAccess.instance.getEntryList();
		assertEquals(2, history.size());
		// Entry 1 is the current class, the later of the two, and it is selected when the history
		// opens.
		assertEquals(1, ClassHistoryEntry.selectedIndex);
		assertEquals(0, ((ClassHistoryEntry) history.get(1)).index);
		assertTrue(PartyMemberAccess.instance.getSkillList(0).size() > 0);
		Host.press(-7, 1);
		Host.press(-4, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		Host.press(-7, 1);
		Host.press(-7, 1);
		Host.press(-4, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		Host.press(-7, 1);
		Host.press(-7, 1);
		// The right soft key presses back out of the details, the history and the skills. The menu
		// must be on top again before the bag is opened.
		assertSame(menu, State.current);
		// bag: category 4 (other), the first chest, yes: one chest gone, its loot in the bag
		ItemStack chest = Inventory.findItem(141);
		// Read before opening. The chest object keeps its rolled loot, so secondaryType and
		// secondaryQuantity can still be read after it leaves the bag.
		int lootBefore = count(chest.secondaryType);
		Host.press(-4, 1);
		Host.press(-5, 1);
		for (int i = 0; i < 4; ++i) {
			Host.press(-2, 1);
		}
		Host.press(-5, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		// Chests do not stack, so the bag held two of type 141 and only the opened one is gone.
		assertEquals(1, count(141));
		assertEquals(lootBefore + chest.secondaryQuantity, count(chest.secondaryType));
		// Opening the chest leaves another screen over the menu.
		assertTrue(State.current != menu);
	}

	/** How many of an item type the bag holds, over all its entries. */
	private static int count(int type) {
		// Quantities are summed over all entries because a type can span several entries, as
		// chests and stacks capped at 99 do.
		int n = 0;
		for (int i = 0; i < Inventory.inventory.size(); ++i) {
			ItemStack item = (ItemStack) Inventory.inventory.get(i);
			if (item.typeId == type) {
				n += item.quantity;
			}
		}
		return n;
	}
}
