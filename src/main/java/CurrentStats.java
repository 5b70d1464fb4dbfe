// The current attribute block of a unit's stats (StatBlock.current): base plus options, buffs and derived bonuses.
final class CurrentStats {
	/**
	 * All fields start at zero, and nothing here checks their ranges.
	 */
	int strength;
	int intellect;
	int dexterity;
	int vitality;
	int endurance;
	int resistance;
	int speed;
	int maxMp;
	int maxHp;
	int attackMin;
	int attackMax;
	int magicMin;
	int magicMax;
	int critical;
	int defense;
	int hitRate;
	int evasion;
	int recovery;
	int special;
	int bonusDamage;
	int bonusRate;
}
