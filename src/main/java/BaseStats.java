// The base attribute block of a unit's stats (StatBlock.base), filled from table 29111 and the tier rows.
final class BaseStats {
	int maxHp;
	int maxMp;
	int critical;
	int special;
	int strength;
	int intellect;
	int dexterity;
	int vitality;
	int endurance;
	int resistance;
	int speed;
	int spirit;
	int reserved;
	int hpBonus;
	int mpBonus;
}
