// A unit's stat block (Entity.stats): hit points, tier, the base and current attribute blocks, buffs, option points and skills.
final class StatBlock {
	int tier;
	int mode;
	int hp;
	int mp;
	int reserved;
	int counter;
	int state;
	int exp;
	int gauge;
	/**
	 * The creation type (Entity.create) that the saved record's header carries back.
	 */
	int id;
	MapData base = new MapData();
	TileLayer current = new TileLayer();
	RecordData optionPoints = new RecordData();
	GuardStats guard = new GuardStats();
	CellSet items;

	/**
	 * A buff queued by BuffManager.initStats, handed to addBuff while its power is above 0.
	 */
	int pendingEffectId;
	int pendingEffectPower;
	int pendingEffectDuration;
	int pendingEffectExtra;

	/**
	 * Three buff slots, read together by index; -1 marks an empty slot.
	 */
	int[] buffIds = { -1, -1, -1 };
	int[] buffValues = new int[3];
	int[] buffTimers = new int[3];
	int[] buffExtras = new int[3];
}
