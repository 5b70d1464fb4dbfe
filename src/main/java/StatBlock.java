// A unit's stat block (Entity.stats): hit points, tier, the base and current attribute blocks, buffs, option points and skills.
public final class StatBlock {

	/**
	 * Unlike base, optionPoints and current, skills starts null and must be assigned before use.
	 */
	SkillSet skills;
	int tier;
	int gauge;
	int hp;
	int mp;
	int reserved;
	int counter;
	BaseStats base;
	OptionPoints optionPoints;
	CurrentStats current;
	/**
	 * Created at declaration, so guard is also non-null once the object is constructed.
	 */
	GuardStats guard = new GuardStats();
	
	/**
	 * Three entries each, read together by index.
	 */
	int[] buffIds = new int[3];
	int[] buffValues = new int[3];
	int[] buffTimers = new int[3];
	int[] buffExtras = new int[3];
	int mode;
	int state;
	int exp;
	/**
	 * The creation type (Entity.create) that the saved record's header carries back.
	 */
	int id;

	/**
	 * A buff queued by BuffManager.queuePendingBuff, handed to addBuff while its power is above 0.
	 */
	int pendingEffectId;
	int pendingEffectPower;
	int pendingEffectDuration;
	int pendingEffectExtra;
	
	public StatBlock(){
		// Base, optionPoints and current are never null after construction; the rest start at zero.
		base = new BaseStats();
		optionPoints = new OptionPoints();
		current = new CurrentStats();
	}

}
