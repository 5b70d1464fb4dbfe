// Buff-driven guard values of a unit's stats (StatBlock.guard): buffs 13, 14 and 20 set them, hits read blockRate and damageCut.
final class GuardStats {
	int attackMod;
	int blockRate;
	/**
	 * Held as a short, unlike the two int fields.
	 */
	short damageCut;
}
