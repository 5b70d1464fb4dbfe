/**
 * Keeps items in a static VectorList of ItemStack, while money lives in a script register. addItem
 * and giveItem merge a quantity into an existing stackable entry of the same type. Failing that,
 * they insert new entries at the front while the list holds fewer than 99. load and save move a
 * count followed by each item, and the query methods wrap a list cursor with a matcher in a
 * FilteredIterator and collect the matches. getMaxAdd and getMaxRemove compute the next quantity
 * for a stepped selection that wraps at its limits.
 */
public final class Inventory {
	static Inventory instance = new Inventory();

	// Backing list of ItemStack items
	static VectorList inventory;

	/**
	 * Money is script register 4, not a field of this class.
	 */
	static int getMoney() {return ScriptInterpreter.instance.getRegister(4);}
	static void setMoney(int i) { ScriptInterpreter.instance.setRegister(4, i);}
	
	/**
	 * Only results from 0 to 2,000,000,000 are stored. For example, money 100 with amount -150
	 * gives -50, so nothing changes and false is returned.
	 */
	final boolean addMoneyChecked(int amount) {
		int money = getMoney()+amount;
		if (0L <= money && money <= 2000000000L) {
			setMoney(money);
			return true;
		}
		return false;
	}

	final boolean addItemEntry(ItemStack item) {
		return addItem(item.typeId, item.quantity);
	}
	/**
	 * No range check here, unlike addMoneyChecked.
	 */
	final void addMoney(int diff) {
		int money = getMoney();
		setMoney(money+diff);
	}

	// Takes amount from the first item with the same type (types
	// 141..144 must also match the secondary fields); the item is
	// dropped from the list when removeQuantity reports false.
	// Always returns false.
	final boolean consumeItem(ItemStack item, int amount) {
		ObjectCursor cur = inventory.newCursor();
		if (item == null) {
			return false;
		}
		while (cur.hasNext()) {
			ItemStack other = (ItemStack)cur.next();
			if (item.typeId == other.typeId) {
				if (141 <= item.typeId && item.typeId <= 144){
					if (item.secondaryType != other.secondaryType
							|| item.secondaryQuantity != other.secondaryQuantity) {continue;}
				}
				if (!other.removeQuantity(amount)) {
					inventory.remove(other);
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The list is emptied first, then a count and that many items are read; a count of 0 or less
	 * leaves it empty.
	 */
	static void load(ByteReader reader) {
		int count;
		inventory.clearByKind();
		for (count = reader.readInt(); count > 0; --count) {
			ItemStack item = new ItemStack();
			item.read(reader);
			inventory.add(item);
		}
	}

	/**
	 * Writes the count and then each item in list order, the layout that load reads.
	 */
	static void save(ByteWriter writer) {
		int n = inventory.size();
		writer.writeInt(n);
		for (int i = 0; i < n; ++i) {
			((ItemStack)inventory.get(i)).write(writer);
		}
	}

	
	// Find an item by type, or null when there is none
	static ItemStack findItem(int itemId) {
		ObjectCursor cur = inventory.newCursor();
		ItemStack item = null;
		do {
			if (!cur.hasNext()) {
				return null;
			}
			item = (ItemStack)cur.next();
		}while (item.typeId != itemId);
		return item;
	}
	
	final boolean addItem(int typeId, int quantity) {
		ItemStack item = null;
		ObjectCursor cur = inventory.newCursor();
		new StringBuffer("Inventory AddItem count : ").append(quantity).toString();
		new StringBuffer("Inventory AddItem item no ").append(typeId).toString();
		// Type 145 never enters the list: register 0 grows by ten per unit, so quantity 3 adds 30.
		if (typeId == 145) {
			int money = ScriptInterpreter.instance.getRegister(0);
			ScriptInterpreter.instance.setRegister(0, money + quantity*10);
			return true;
		}
		while (cur.hasNext()) {
			item = (ItemStack)cur.next();
			// The first stackable entry of the same type takes the whole quantity, and its
			// addQuantity result is returned.
			if (typeId == item.typeId && item.isStackable()) {
				return item.addQuantity(quantity);
			}
		}
		// A new entry needs fewer than 99 in the list; when the list is full, an item that could
		// not be merged is rejected.
		if (inventory.size() < 99) {
			item = new ItemStack();
			item.setType(typeId);
			item.quantity = quantity;
			// Category 5 entries are not stored. Each slot's bonus type is added with its slot
			// value until getSlotValue returns -1, and the first failure returns false with
			// earlier slots already added.
			if (item.getCategory() == 5) {
				for (quantity = 0; item.getSlotValue(quantity) != -1; ++quantity) {
					if (!addItem(item.getBonus(quantity),
							item.getSlotValue(quantity))) return false;
				}
				return true;
			}
			// A non-stackable quantity of 3 becomes three fresh entries at the front, each built
			// only from the type.
			if (!item.isStackable()) {
				// one separate entry per unit
				int addCount = item.quantity;
				while (addCount-- > 0) {
					ItemStack newUnit = new ItemStack();
					newUnit.setType(item.typeId);
					inventory.insertFirst(newUnit, 0);
				}
					return true;
			}
			inventory.insertFirst(item, 0);
			return true;
		}
		return false;
	}

	/**
	 * Takes the same steps as addItem; its category 5 slots also go through addItem.
	 */
	final boolean giveItem(int typeId, int quantity){
		ItemStack item = null;
		ObjectCursor cur = inventory.newCursor();
		new StringBuffer("Inventory AddItem count : ").append(quantity).toString();
		new StringBuffer("Inventory AddItem item no ").append(typeId).toString();
		if (typeId == 145) {
			int money = ScriptInterpreter.instance.getRegister(0);
			ScriptInterpreter.instance.setRegister(0, money + quantity*10);
			return true;
		}
		while (cur.hasNext()) {
			item = (ItemStack)cur.next();
			if (typeId == item.typeId && item.isStackable()) {
				return item.addQuantity(quantity);
			}
		}
		if (inventory.size() < 99) {
			item = new ItemStack();
			item.setType(typeId);
			item.quantity = quantity;
			if (item.getCategory() == 5) {
				for (quantity = 0; item.getSlotValue(quantity) != -1; ++quantity) {
					if (!addItem(item.getBonus(quantity),
							item.getSlotValue(quantity))) return false;
				}
				return true;
			}
			if (!item.isStackable()) {
				// one separate entry per unit
				int addCount = item.quantity;
				while (addCount-- > 0) {
					ItemStack newUnit = new ItemStack();
					newUnit.setType(item.typeId);
					inventory.insertFirst(newUnit, 0);
				}
					return true;
			}
			inventory.insertFirst(item, 0);
			return true;
		}
		return false;
	}

	/**
	 * Caps the affordable count at 99 minus what is held, then steps current and wraps. Money 500
	 * at price 100 gives 5, and 97 held cuts that to 2. Then current 2 with step +1 returns 1,
	 * current 1 with step -1 returns 2, and step 0 returns 1.
	 */
	final int getMaxAdd(ItemStack item, int current, int step) {
		int heldQuantity = 0;
		ItemStack held = findItem(item.typeId);
		if (held != null) {
			heldQuantity = held.quantity;
		}
		int affordable = getMoney();
		affordable /= item.getPrice();
		if (affordable + heldQuantity > 99) { // limit
			affordable = 99 - heldQuantity;
		}

		if (affordable == 0) {
			return 0;
		}
		if (step == 0) {
			if (affordable > 0) {
				return 1;
			} else {
				return 0;
			}
		}
		if (step > 0) {
			if (heldQuantity + current + step > 99) {
				return 1;
			}
			if (current + step > affordable) {
				return 1;
			}
		} else if (current + step <= 0) {
			return affordable;
		}
		return current + step;
	}
	
	/**
	 * Steps current within 1..item.quantity and wraps at either end. With quantity 4, current 4
	 * plus 1 gives 1, current 1 minus 1 gives 4, and step 0 gives 4.
	 */
	final int getMaxRemove(ItemStack item, int current, int step) {
		findItem(item.typeId);

		if (step == 0) {
			return item.quantity;
		}
		if (step > 0) {
			if (item.quantity - current - step < 0) {
				return 1;
			}
		} else if (current + step <= 0) {
			return item.quantity;
		}

		return current + step;
	}

	/**
	 * Both tab queries collect matches through ShopTabMatcher into the list that
	 * VectorList.collect returns, with tab 1 here and tab 0 below.
	 */
	final VectorList secondCategoryItems() {
		ObjectCursor base = VectorList.iterator(inventory);
		ShopTabMatcher ret = new ShopTabMatcher();
		ret.tab = 1;
		FilteredIterator output = new FilteredIterator();
		output.setup(base, ret);
		return VectorList.collect(output);
	}
	
	final VectorList firstCategoryItems() {
		ObjectCursor cur = inventory.newCursor();
		ShopTabMatcher matcher = new ShopTabMatcher();
		matcher.tab = 0;
		FilteredIterator collect = new FilteredIterator();
		collect.setup(cur, matcher);
		return VectorList.collect(collect);
	}

	/**
	 * Applies the same filtering with CategoryMatcher over the whole list.
	 */
	static VectorList queryByCategory(int category) {
		ObjectCursor cur = inventory.newCursor();
		CategoryMatcher matcher = new CategoryMatcher();
		matcher.category = category;
		FilteredIterator collect = new FilteredIterator();
		collect.setup(cur, matcher);
		return VectorList.collect(collect);
	}
	
	// Slot 3 is treated as 2.
	static VectorList queryEquippable(Entity target, int slot) {
		ObjectCursor cur = inventory.newCursor();
		EquippableMatcher filter = new EquippableMatcher();
		int category = slot;
		if (category == 3) {
			category = 2;
		}
		filter.category = category;
		filter.owner = target;
		FilteredIterator collect = new FilteredIterator();
		collect.setup(cur, filter);
		return VectorList.collect(collect);
	}
}
