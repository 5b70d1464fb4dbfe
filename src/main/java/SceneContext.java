public final class SceneContext {

	CellSet camera;
	int width;
	int height;
	int originX;
	int originY;
	int scrollX;
	int scrollY;
	MapData map;
	RecordData events;
	TileLayer tiles;
	
	/**
	 * Three entries each, read together by index.
	 */
	int[] hp = new int[3];
	int[] mp = new int[3];
	int[] attack = new int[3];
	int[] defense = new int[3];
	int turn;
	int round;
	int gold;
	int step;
	
	public SceneContext(){
		// Map, events and tiles are never null after construction; the rest start at zero.
		map = new MapData();
		events = new RecordData();
		tiles = new TileLayer();
	}

}
