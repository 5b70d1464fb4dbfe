// The in-code data tables: world-map locations, story characters, skills and unit class names.

/**
 * Tables held in code rather than in /res_data. Cells are kept as text, as their readers parse
 * them (Integer.parseInt) or show them (RecordTable.toText). The rows are the game's data; each
 * table lists the columns its readers use.
 */
final class GameDataTables {

	/**
	 * World-map locations, indexed by location id (WorldMapNode.id). Columns: 0 name (the text
	 * WorldMapScreen shows, and the shop's title), 1 x and 2 y of the node on the map in 16-pixel
	 * tiles, 3 1 to shift the node half a tile right and down, else 0.
	 */
	static String[][] locationTable = {
		{ "", "0", "0", "0" },
		// 1-10 unused; 11 the fort (chapter 12's goal), 49 the town, 50 the village, 51 the forest
		null, null, null, null, null, null, null, null, null, null,
		{ "要塞", "7", "4", "0" },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null,
		{ "王城", "3", "12", "0" },
		{ "村庄", "11", "12", "0" },
		{ "森林", "12", "7", "0" },
	};

	/**
	 * Story characters (dialogue speakers, story-scene sprites), indexed by character id (DialogBox
	 * iconId, Animator.init, PlayerCharacter rows). Columns: 0 sprite sheet id of the character in
	 * story scenes, 1 portrait frame in sheet 11302 (-1 = none: the name is written in the box
	 * instead), 2 side of the portrait (2 left, 3 right, other: as the caller says), 3 name.
	 */
	static String[][] unitTable = {
		{ "5920", "0", "2", "王子" },
		{ "5920", "1", "3", "骑士" },
		// 2-11 unused but 4 the knight's new class, 8 and 9 the guards who join in the battle;
		// 12 the fort's soldiers, 13 their captains, 14 the hero's squire, 39 the jailer, 63 a
		// hidden chest (found by item 135), 65 a chest, 66 a locked chest, 67 a banner
		null, null,
		{ "5920", "1", "3", "圣骑士" },
		null, null, null,
		{ "5920", "-1", "0", "卫兵" },
		{ "5920", "-1", "0", "卫兵" },
		null, null,
		{ "5921", "-1", "0", "士兵" },
		{ "5921", "-1", "0", "队长" },
		{ "5920", "-1", "0", "侍从" },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		{ "5921", "-1", "0", "狱卒" },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null,
		{ "5926", "-1", "0", "宝箱" },
		null,
		{ "5922", "-1", "0", "宝箱" },
		{ "5923", "-1", "0", "宝箱" },
		{ "5924", "-1", "0", "旗" },
	};

	/**
	 * Skills, indexed by skill type (Skill.typeId). Columns: 0 kind, 1 name, 2 icon, 3 melee,
	 * 4 aura, 5 splash (> 0), 6 ranged, 7 air, 8 hidden (flags: non-zero = yes), 9 effect sprite,
	 * 10 and 11 the two effect values of computeStats (10 also: 2 = special type), 12 unused,
	 * 13 action animation, 14 element, 15 target relation, 16 target condition, 17 max level,
	 * 18 group (-1 = 0), 19 and 20 the Route patterns of its reach and area (-1 = none), 21 description.
	 */
	static String[][] skillTable = {
		// the battle's skills: passives (kind 0), active skills (1), basic attacks
		// (15) of unit types 0, 1, 4, 8, 9 and 12 (LookupTables.unitSkills), 102 the use of an item,
		// 104 that of item 135 (column 16 = 5: it reaches only a hidden chest, unit type 63) (the
		// computer acts with the active ones: UnitMover state 5);
		// null rows are skill types no unit has; 63 opens locked chests, 116 is the captains' attack,
		// 117 and 118 the squire's; 107 (the hero's attack), 114 and 116 reach two cells (route 2:
		// a unit struck from two cells away may strike back, UnitMover.tryCounter); column 11 gives
		// a status (13 + buff): 115 poisons (buff 9), 116 caps MP (buff 5), values in table 29112
		{ "0", "剑术", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "0", "体术", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "1", "强击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "5", "0", "1", "用力攻击一个相邻的敌人。" },
		{ "1", "旋风斩", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "8", "0", "1", "升级时学会的剑技。" },
		{ "0", "盾术", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null,
		{ "0", "防御", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null,
		{ "0", "圣光", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null,
		{ "0", "回避", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "0", "坚韧", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null,
		{ "0", "守护", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null,
		{ "0", "骑术", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null, null,
		{ "0", "祈祷", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null,
		{ "0", "警戒", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null,
		{ "0", "坚守", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null, null, null,
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null, null, null, null, null, null,
		{ "0", "开锁", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "打开上锁的宝箱。" },
		{ "0", "寻宝", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null, null, null, null, null, null, null, null, null, null, null,
		{ "0", "指挥", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "0", "祝福", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "0", "鼓舞", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null,
		{ "0", "统率", "0", "1", "0", "0", "0", "1", "1", "255", "255", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null,
		{ "1", "使用道具", "0", "0", "0", "0", "0", "0", "0", "255", "1", "255", "0", "8", "0", "0", "0", "9", "0", "3", "1", "对自己或相邻的同伴使用道具。" },
		null,
		{ "1", "使用道具", "0", "0", "0", "0", "0", "0", "0", "255", "1", "255", "0", "8", "0", "0", "5", "9", "0", "3", "1", "对相邻的隐藏的箱子使用道具。" },
		null, null,
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "2", "1", "" },
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null,
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null,
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "2", "1", "" },
		{ "1", "突刺", "0", "1", "0", "0", "0", "1", "1", "255", "2", "22", "0", "8", "0", "1", "0", "9", "5", "0", "1", "刺向相邻的敌人。" },
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "18", "0", "8", "0", "1", "0", "9", "0", "2", "1", "" },
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		{ "1", "突刺", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "5", "0", "1", "刺向相邻的敌人。" },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null,
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
		null, null, null, null, null,
		{ "15", "攻击", "0", "1", "0", "0", "0", "1", "1", "255", "2", "255", "0", "8", "0", "1", "0", "9", "0", "0", "1", "" },
	};

	/** Unit class names, indexed by class id: the TextAndConstants.loadString number of each name. */
	static int[] unitClassNames = {
		// classes 0 prince, 1 knight, 2 soldier, 3 king, 4 paladin (texts 3460-3464)
		460, 461, 462, 463, 464,
	};
}
