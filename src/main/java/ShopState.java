// The shop's state, not sound: its stock (primaryList, filled by script opcode 109 action 3),
// its exchange orders (secondaryList, script opcodes 111/112) and its title (pendingText).
public final class ShopState {

	/**
	 * Held for firstCategoryStock and secondCategoryStock, the only non-static methods.
	 */
	static ShopState instance = new ShopState();

	/**
	 * Clears the title and replaces both lists with new empty ones.
	 */
	static void reset() {
		GameSession.sharedLists.pendingText = null;

		if (null != GameSession.sharedLists.primaryList) {
			// Runs on the old list before the new list replaces it.
			GameSession.sharedLists.primaryList.printDebug();
		}

		GameSession.sharedLists.secondaryList = null;

		GameSession.sharedLists.primaryList = new VectorList();
		GameSession.sharedLists.primaryList.kind = 1;

		if (null != GameSession.sharedLists.secondaryList) {
			GameSession.sharedLists.secondaryList.printDebug();
		}

		GameSession.sharedLists.secondaryList = null;

		GameSession.sharedLists.secondaryList = new VectorList();
		GameSession.sharedLists.secondaryList.kind = 1;
	}

	static void release() {
		// Requires reset to have run first, because both lists are used without null checks.
		GameSession.sharedLists.secondaryList.clearByKind();
		GameSession.sharedLists.primaryList.clearByKind();
	}

	/// Adds an item of this type to the shop's stock.
	static void addStock(int type) {
		// The new entry always goes to the primary list, never the secondary one.
		ItemStack item = new ItemStack();

		item.setType(type);

		GameSession.sharedLists.primaryList.add(item);
	}

	final VectorList firstCategoryStock() {
		// Collects primary-list entries whose key equals 0 through a filtered cursor. The list
		// itself is not changed.
		ObjectCursor cursor = GameSession.sharedLists.primaryList.newCursor();
		ShopTabMatcher matcher = new ShopTabMatcher();
		// Tab 0 here; secondCategoryStock is the same with tab 1.
		matcher.tab = 0;

		FilteredIterator filtered = new FilteredIterator();
		filtered.setup(cursor, matcher);

		return VectorList.collect(filtered);
	}

	final VectorList secondCategoryStock() {
		ObjectCursor cursor = GameSession.sharedLists.primaryList.newCursor();
		ShopTabMatcher matcher = new ShopTabMatcher();
		matcher.tab = 1;

		FilteredIterator filtered = new FilteredIterator();
		filtered.setup(cursor, matcher);

		return VectorList.collect(filtered);
	}

	/// Adds a new order to the order list.
	static void recordOrder(int kind, TextBuilder labelText, int slot,
			TextBuilder prevText) {
		// Starts an order with only its icon, name, percent and next text; the six-argument
		// recordOrder fills the rest.
		OrderSlot order = new OrderSlot();

		order.iconFrame = kind;

		order.nameText = labelText;

		order.percent = slot;

		order.nextDescription = prevText;

		// A new slot has no current text, and id -1 marks it as not yet bound to a script slot.
		order.description = null;

		order.flagId = -1;

		GameSession.sharedLists.secondaryList.add(order);
	}

	/// Fills in the last order: its flag, cost, reward and text.
	static void recordOrder(int slot, int costItemId, int costCount, int rewardItemId,
			int rewardCount, TextBuilder text) {

		// Fills whichever order was added last, so it must follow the matching four-argument call.
		OrderSlot order = (OrderSlot)GameSession.sharedLists.secondaryList.last();

		GameSession.sharedLists.secondaryList.isEmpty();

		order.flagId = slot;
		order.costItemId = costItemId;
		order.costCount = costCount;
		order.rewardItemId = rewardItemId;
		order.rewardCount = rewardCount;
		order.description = text;

		// A flag value of 1 unbinds the order; otherwise the previous text becomes current and
		// this one comes next.
		if (ScriptInterpreter.instance.getValue(order.flagId) == 1) {
			order.flagId = -1;
			return;
		}

		// For example, with texts A then B, a flag other than 1 leaves A current and B next.
		order.description = order.nextDescription;
		order.nextDescription = text;
	}

	static VectorList listOrders() {
		// The shared list itself is returned, so changes through it reach the shop.
		return GameSession.sharedLists.secondaryList;
	}

	// Sets the shop's title.
	static void setTitle(TextBuilder title) {
		// Stored as given and cleared again by reset.
		GameSession.sharedLists.pendingText = title;
	}

	static TextBuilder getTitle() {
		return GameSession.sharedLists.pendingText;
	}
}
