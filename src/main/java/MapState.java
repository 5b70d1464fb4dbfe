// The loaded map and its view: what MapRenderer.loadMap fills and MapRenderer draws and scrolls.
final class MapState {
	/** Map id (/res_data/<id>), -1 when none is loaded. */
	int mapId = -1;
	/** The map's name, shown by the screens (MapRenderer.setLabel). */
	String text = "";

	/**
	 * Map size in cells; layerStride is mapCols * mapRows.
	 */
	int mapCols;
	int mapRows;
	int mapPixelWidth;
	int mapPixelHeight;
	/**
	 * cells holds layerCount layers of layerStride bytes each, so its length is layerCount *
	 * layerStride.
	 */
	int layerCount;
	/** mapCols * mapRows: the size of one layer in cells. */
	int layerStride;
	/** Tile number of each cell, layer by layer, row by row; 255 (-1) is empty. */
	byte[] cells;
	/** Per tile number: its group (0 plain, 1 animated, 2 the 80-pixel sheet) after loading. */
	byte[] tileKinds;
	/** Per tile number: its slot inside its group's sheets after loading. */
	byte[] tileIds;
	/** Number of plain tiles. */
	int group0Count;
	/** Per group, strips of 19 tiles (304 x 16 pixels). */
	SpriteCanvas[][] tileSheets = new SpriteCanvas[3][];

	/** Screen position of the view. */
	int originX;
	int originY;
	int viewWidth;
	int viewHeight;
	/** Map pixel at the view's top-left corner. */
	int scrollX;
	int scrollY;
	/** What the last scroll really moved, after clamping to the map. */
	short deltaX;
	short deltaY;
	/** The view is drawn into buffer, which wraps around at cacheX, cacheY. */
	int cacheX;
	int cacheY;
	/** viewWidth - cacheX, viewHeight - cacheY. */
	int tailX;
	/**
	 * tailX is the width of the view from cacheX to its right edge, tailY the height from cacheY
	 * to its bottom.
	 */
	int tailY;
	SpriteCanvas buffer;
	/** The canvas the view is copied to. */
	SpriteCanvas tileSource;
}
