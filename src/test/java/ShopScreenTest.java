import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The shop (ShopScreen) played with the keys: buying from both stock categories, selling, and an exchange order. */
public class ShopScreenTest {
	private ShopScreen shop;

	@Before
	public void newGame() {
		Host.start();
		Host.newGame();
		Host.opening();
		// the world map's town action (entry 1, where the cursor starts): script 9249 opens the
		// shop with the town's stock and exchange order
		Host.press(-5, 60);
		// The cast relies on the press above having opened the shop.
		shop = (ShopScreen) State.current;
	}

	/** Fire on the first level's choice, then on the second level's (after right for selling). */
	private void open(boolean sell) {
		Host.press(-5, 1);
		Host.frames(20);
		if (sell) {
			// Key -4 (right) moves the second level's choice from buying to selling.
			Host.press(-4, 1);
		}
		Host.press(-5, 1);
		Host.frames(30);
	}

	/** Leaves the list and the second level. */
	private void back() {
		Host.press(-7, 1);
		Host.frames(30);
		Host.press(-7, 1);
		Host.frames(30);
	}

	/** Fire on the list's first row, steps more than one (right), then yes; closes the message. */
	private void trade(int more) {
		Host.press(-5, 1);
		for (int i = 0; i < more; ++i) {
			Host.press(-4, 1);
		}
		Host.press(-5, 1);
		Host.press(-5, 1);
		Host.press(-5, 1);
		// After the message closes, the shop is still the current state.
		assertSame(shop, State.current);
	}

	@Test
	public void buySellAndExchange() {
		// stock category 0: two rapiers (750 each)
		open(false);
		trade(1);
		// Two rapiers at 750 cost 1500.
		assertEquals(50000 - 1500, Inventory.getMoney());
		assertEquals(2, Inventory.findItem(10).quantity);
		back();
		// sell the first row, both rapiers, at the table's 50 percent
		open(true);
		trade(0);
		// Half of 1500 comes back: 750.
		assertEquals(50000 - 1500 + 750, Inventory.getMoney());
		assertEquals(null, Inventory.findItem(10));
		back();
		// stock category 1 (right): one potion (225)
		Host.press(-4, 1);
		open(false);
		trade(0);
		assertEquals(50000 - 1500 + 750 - 225, Inventory.getMoney());
		// The new game's five potions plus one.
		assertEquals(6, Inventory.findItem(113).quantity);
		back();
		// the exchange (the digit 3 chooses the third entry): 2 potions for a high potion, once
		Host.press(51, 20);
		Host.press(-5, 30);
		Host.press(-5, 1);
		Host.press(-5, 1);
		// 6 - 2 = 4 potions, and 0 + 1 high potion.
		assertEquals(4, Inventory.findItem(113).quantity);
		assertEquals(1, Inventory.findItem(114).quantity);
		// the order's flag (a variable of script 9249) marks it redeemed
		assertEquals(1, ScriptInterpreter.instance.getValue(((OrderSlot) GameSession.sharedLists.secondaryList.last()).flagId));
	}

	@Test
	public void aListOpenedAfterALongerOneStartsAtItsFirstRow() {
		// the stock of category 0 (four rows) opened and closed, down three times on the buy/sell
		// choice, then the shorter sell list (three rows): its first row is sold
		open(false);
		// Key -7 leaves the list, back to the buy/sell choice.
		Host.press(-7, 30);
		for (int i = 0; i < 3; ++i) {
			Host.press(-2, 1);
		}
		Host.press(-4, 1);
		Host.press(-5, 30);
		// Counted before the sale: selling the first row's whole stack removes that row.
		int rows = Inventory.instance.firstCategoryItems().size();
		trade(0);
		assertEquals(rows - 1, Inventory.instance.firstCategoryItems().size());
	}

	@Test
	public void anExchangeWhoseRewardDoesNotFitCostsNothing() {
		// a full stack of high potions: the order's text, then the message that the bag is full;
		// the two potions stay and the order stays open
		Inventory.instance.addItem(114, 99);
		Host.press(51, 20);
		Host.press(-5, 30);
		Host.press(-5, 1);
		Host.press(-5, 1);
		// One more fire than a successful exchange, for the bag-full message.
		Host.press(-5, 1);
		assertSame(shop, State.current);
		// The new game's five potions, none taken.
		assertEquals(5, Inventory.findItem(113).quantity);
		assertEquals(99, Inventory.findItem(114).quantity);
		assertEquals(0, ScriptInterpreter.instance.getValue(((OrderSlot) GameSession.sharedLists.secondaryList.last()).flagId));
	}
}
