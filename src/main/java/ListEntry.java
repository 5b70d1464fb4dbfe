// The common base of a skill (Skill) and an item (ItemStack) as list entries: name, texts, icon and badge.
abstract class ListEntry {

	abstract TextBuilder getName();

	abstract TextBuilder getDescription();

	abstract TextBuilder getSummary();

	/**
	 * ItemStack aligns a 16x16 icon to the anchor and may draw nothing.
	 */
	abstract void drawIcon(int x, int y, int anchor);

	/**
	 * Draws the small number over the icon: a skill's level, an item's quantity.
	 */
	abstract void drawFrame(int x, int y, int anchor);
}
