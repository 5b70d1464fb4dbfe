// The in-code data tables: world-map locations, story characters, skills and unit class names.

/**
 * Tables held in code rather than in /res_data. Cells are kept as text, as their readers parse
 * them (Integer.parseInt) or show them (RecordTable.toText). The rows are the game's data; each
 * table lists the columns its readers use.
 */
final class GameDataTables {

	/**
	 * World-map locations, indexed by location id (InputState.id). Columns: 0 name (the text
	 * MapScreen2 shows, and the shop's title), 1 x and 2 y of the node on the map in 16-pixel
	 * tiles, 3 1 to shift the node half a tile right and down, else 0.
	 */
	static String[][] locationTable = {
		{ "", "0", "0", "0" },
	};

	/**
	 * Story characters (dialogue speakers, story-scene sprites), indexed by character id (DialogBox
	 * iconId, Animator.init, PlayerCharacter rows). Columns: 0 sprite sheet id of the character in
	 * story scenes, 1 portrait frame in sheet 11302 (-1 = none: the name is written in the box
	 * instead), 2 side of the portrait (2 left, 3 right, other: as the caller says), 3 name.
	 */
	static String[][] unitTable = {
		{ "0", "-1", "0", "" },
	};

	/**
	 * Skills, indexed by skill type (Unit.typeId). Columns: 0 kind, 1 name, 2 icon, 3 melee,
	 * 4 aura, 5 splash (> 0), 6 ranged, 7 air, 8 hidden (flags: non-zero = yes), 9 unused,
	 * 10 and 11 the two effect values of computeStats (10 also: 2 = special type), 12 unused,
	 * 13 range, 14 defense, 15 speed, 16 health, 17 max level, 18 group (-1 = 0), 19 and 20 the
	 * Route patterns of its reach and area (-1 = none), 21 description.
	 */
	static String[][] skillTable = {
		{ "0", "", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "1", "0", "0", "0",
			"1", "0", "0", "0", "" },
	};

	/** Unit class names, indexed by class id: the StringTable2.loadString number of each name. */
	static int[] unitClassNames = { 0 };
}
