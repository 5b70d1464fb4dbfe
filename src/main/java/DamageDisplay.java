// Floating damage numbers over an entity (Entity.damageDisplay): six slots, each with a state and a step, drawn with sheet 5900.
final class DamageDisplay {
	/**
	 * Sheet 5900: its sequences 7 to 10 are the labels that Entity.draw puts beside the numbers.
	 */
	static AnimatedSprite labelSheet;

	/**
	 * The entity the numbers float over.
	 */
	Entity owner;

	/**
	 * Slot the next queued entry goes to.
	 */
	int nextSlot;

	/**
	 * State of each slot (Entity.queueAction and nextFrame; 7 = finished).
	 */
	int[] slotStates = new int[6];

	/**
	 * Step of each slot's rise, 0 to 7.
	 */
	int[] slotSteps = new int[6];

	/**
	 * Value shown by each slot: negative for damage, positive for healing.
	 */
	int[] values = new int[6];

	/**
	 * Vertical offset of a number at each step of its rise.
	 */
	int[] riseOffsets = { 0, -4, -7, -9, -11, -12, -13, -13 };

	/**
	 * Draws the digits of a slot's value centred on x, with their top at y.
	 */
	final void drawValue(int slot, int x, int y) {
		int value = Math.abs(values[slot]);
		int digits = 0;
		// The loop runs at least once, so 0 counts as one digit. For example, 123 gives 3.
		for (int v = value; v > 0 || digits == 0; v /= 10) {
			digits++;
		}
		// Shifting left by 4 per digit centres the number on x. For example, 123 starts at x - 12.
		UiRenderer.drawNumber(value, x - digits * 4, y, 0);
	}
}
