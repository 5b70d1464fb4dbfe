/**
 * Holds the selected skin's index, active flag, count and copied mask pairs.
 */
final class SkinSelection {
	boolean active;
	int count;
	int index;
	int[] masks;
}
