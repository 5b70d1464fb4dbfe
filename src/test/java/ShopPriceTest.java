import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the shop rests on: money bounds and the quantities that may be bought or sold. */
public class ShopPriceTest {
	@Before
	public void newGame() {
		Host.start();
		Host.newGame();
	}

	private static ItemStack item(int type) {
		ItemStack item = new ItemStack();
		item.setType(type);
		return item;
	}

	@Test
	public void moneyBounds() {
		// money stays within 0..2000000000: a payment beyond it is refused and changes nothing
		assertFalse(Inventory.instance.addMoneyChecked(-50001));
		// The refused payment leaves the new game's 50000 as it was.
		assertEquals(50000, Inventory.getMoney());
		assertTrue(Inventory.instance.addMoneyChecked(-50000));
		assertEquals(0, Inventory.getMoney());
		Inventory.setMoney(1999999999);
		// 1999999999 + 2 is 2000000001, one past the upper bound.
		assertFalse(Inventory.instance.addMoneyChecked(2));
	}

	@Test
	public void quantitiesToBuyAndSell() {
		// 50000 buys 83 daggers (600): stepping past 83 or back below 1 wraps; of potions (225)
		// 222 are affordable, but with 5 held only 94 more fit under 99
		ItemStack dagger = item(0);
		// Arguments are the item, the current count and a step: step 0 keeps 1, step 1 gives 2.
		// 50000 / 600 allows 83 daggers at most.
		assertEquals(1, Inventory.instance.getMaxAdd(dagger, 1, 0));
		assertEquals(2, Inventory.instance.getMaxAdd(dagger, 1, 1));
		// Stepping back from 1 wraps to the most affordable, 83; stepping on from 83 wraps to 1.
		assertEquals(83, Inventory.instance.getMaxAdd(dagger, 1, -1));
		assertEquals(1, Inventory.instance.getMaxAdd(dagger, 83, 1));
		ItemStack potion = item(113);
		// 50000 / 225 = 222 are affordable, but 99 - 5 held = 94 is smaller.
		assertEquals(94, Inventory.instance.getMaxAdd(potion, 1, -1));
		Inventory.setMoney(100);
		// 100 does not reach 600, so the count is 0.
		assertEquals(0, Inventory.instance.getMaxAdd(dagger, 1, 0));
		// selling offers all held, and steps between 1 and that count
		ItemStack held = Inventory.findItem(113);
		// Five potions are held at the start, so all five are offered.
		assertEquals(5, Inventory.instance.getMaxRemove(held, 1, 0));
		assertEquals(1, Inventory.instance.getMaxRemove(held, 5, 1));
		assertEquals(5, Inventory.instance.getMaxRemove(held, 1, -1));
	}
}
