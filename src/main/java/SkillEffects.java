/**
 * Five parallel slots, each pairing an effect value with the kind stored at the same index.
 */
final class SkillEffects {
	int[] values = new int[5];
	int[] kinds = new int[5];
}
