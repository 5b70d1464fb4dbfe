/*
 * Keeps a tile map in a view-sized off-screen buffer that wraps around, so a scroll repaints only
 * the strip of tiles that comes into view, and each frame copies that buffer to the screen under
 * the queued screen effects. loadMap reads a map resource, packs its 16-pixel tiles into sheets by
 * kind, and fills the layer cells and the collision grid. setViewport then paints the whole
 * buffer. scroll moves and clamps the world position and paints the new strips through drawTiles.
 * addCommand fills an effect list, updateCommands counts it down and drawFrame reads it. All state
 * lives in the static MapState, which is null until initialize creates it.
 */
import javax.microedition.lcdui.Image;

/**
 * State and algorithms for scrolling map displayed in the game.
 */
public final class MapRenderer {
	/**
	 * Shared by the static and instance methods. Its cacheX and cacheY give the buffer point that
	 * shows world point (scrollX, scrollY), and tailX and tailY give the distance from there to
	 * the buffer's right and bottom edges.
	 */
	static MapState state = null;
	/**
	 * Effect commands. drawFrame walks them from the highest index down to 0, so among the color
	 * commands the one at index 0 is applied last and wins.
	 */
	private VectorList commands = null;
	
	/**
	 * The one shared renderer that callers use.
	 */
	static MapRenderer instance = new MapRenderer();
	
	/* Initializes the map state for a view of the given size. */
	void initialize(int viewWidth, int viewHeight) {
		// A second call keeps the same MapState object but resets the fields below. The tile
		// sheets from an earlier loadMap are left as they are.
		if (MapRenderer.state==null) MapRenderer.state = new MapState();
		MapRenderer.state.originX = 0;
		MapRenderer.state.originY = 0;
		MapRenderer.state.viewWidth = viewWidth;
		MapRenderer.state.viewHeight = viewHeight;
		MapRenderer.state.mapId = -1;
		// loadMap replaces these arrays with ones sized from the map resource.
		MapRenderer.state.tileKinds = new byte[1];
		MapRenderer.state.tileIds = new byte[1];
		MapRenderer.state.cells = new byte[1];
		MapRenderer.state.tileSource = SpriteCanvas.instance;
		MapRenderer.state.buffer = new SpriteCanvas();
		// The wrapped tile buffer. scroll, drawTiles and redrawLayers write into it, and drawFrame
		// copies it out.
		MapRenderer.state.buffer.createBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight);
		this.commands = new VectorList();
		this.commands.kind = 2;
	}
	
	/**
	 * Adds the scroll offset through toScreen and then passes the point to Vectors.divideBy with
	 * 16, the tile size in pixels that the whole class uses.
	 */
	ShortPoint toScreenCentered(ShortPoint result, int tileX, int tileY) {
		result = toScreen(result, tileX, tileY);
		result = Vectors.divideBy(result, 16, 16);
		return result;
	}
	
	/**
	 * Writes into the passed point and returns that same point, so a caller can reuse one object.
	 * The short casts wrap values outside the short range.
	 */
	static ShortPoint toScreen(ShortPoint result, int x, int y) {
		result.x = (short)(MapRenderer.state.scrollX + x);
		result.y = (short)(MapRenderer.state.scrollY + y);
		return result;
	}
	
	/**
	 * Converts a tile cell to a pixel point inside that cell (8 right, 10 down) and then to view
	 * coordinates. For tile (3, 2) with scroll (16, 0): 3*16+8-16 = 40 and 2*16+10 = 42.
	 */
	void placeEntity(Entity entity, int x, int y) {
		int viewX = (x << 4) + 8;
		int viewY = (y << 4) + 10;
		entity.setPosition(viewX - MapRenderer.state.scrollX, viewY - MapRenderer.state.scrollY);
	}
	
	ShortPoint entityToScreen(ShortPoint result, Entity entity) {
		result = toScreenCentered(result, entity.offsetX, entity.offsetY);
		return result;
	}
	
	/**
	 * Copies the point, passes it to Vectors.multiplyBy with 16 (tile units to pixels), then
	 * passes it to Vectors.subtractFrom with the scroll offset.
	 */
	static ShortPoint copyToScreen(ShortPoint result, ShortPoint point) {
		result.x = point.x;
		result.y = point.y;
		result = Vectors.multiplyBy(result, 16, 16);
		result = Vectors.subtractFrom(result, MapRenderer.state.scrollX, MapRenderer.state.scrollY);
		return result;
	}
	
	/* Clears queued effects and adds a one-frame command of type 4. */
	void resetCommands() {
		// Relies on the type-4 case in addCommand, which forces a one-frame lifetime.
		this.addCommand(4, 0, 0);
	}
	
	/**
	 * World pixel to view pixel. The toScreenY below does the same on the vertical axis.
	 */
	static int toScreenX(int x) {
		return x - MapRenderer.state.scrollX;
	}
	
	static int toScreenY(int y) {
		return y - MapRenderer.state.scrollY;
	}
	
	/* Add map effect to the front of the queue. */
	void addCommand(int type, int param, int duration) {
		// remaining starts at duration. Under updateCommands a duration of 1 ends at the next
		// update and a duration of 0 never ends.
		MapEffect command = new MapEffect();
		command.type = type;
		command.param = param;
		command.duration = duration;
		command.remaining = duration;
		switch (type) {
			case 4:
				{
					// With remaining set to 1, updateCommands removes this command on its first
					// pass. clearByKind runs before the insert, so it cannot remove the new
					// command.
					command.remaining = 1;
					this.commands.clearByKind();
					break;
				}
			default:
				break;
		}
		this.commands.insertFirst(command, 0);
	}
	
	/**
	 * cliX1 and cliY1 are the clip's left and top. cliW and cliH are compared against right and
	 * bottom coordinates, so they act as the clip's right and bottom edges.
	 */
	void drawFrame(int cliX1, int cliY1, int cliW, int cliH) {
		short shiftX = 0;
		short shiftY = 0;
		int offsetX = 0;
		int offsetY = 0;
		int lastEffect = -1;
		int screenColor = 0;
		int effectColor = 0;
		int effectParam = 0;
		int screenFade = 0;
		BlendState oldConstraints = new BlendState();
		for (int cmdIndex = this.commands.size(); cmdIndex-- > 0;) {
			MapEffect command = (MapEffect)this.commands.get(cmdIndex);
			switch (command.type) {
				case 0:
					{
						// Vertical shake.
						if (offsetY==0) {
							// The shake alternates with the countdown: an odd remaining gives param -
							// param/2 and an even remaining gives -param/2. For param 6 this is 3,
							// then -3, then 3, and so on. Only the first shake found sets the offset.
							offsetY = command.remaining % 2 * command.param - command.param / 2;
						}
						break;
					}
				case 1:
					{
						// Horizontal shake.
						if (offsetX==0) {
							offsetX = command.remaining % 2 * command.param - command.param / 2;
						}
						break;
					}
				case 2:
					{
						screenColor = command.param;
						// Blinks the overlay. An odd remaining gives 100 and an even one gives 0,
						// so the cover turns on and off every frame.
						screenFade = command.remaining % 2 * 100;
						break;
					}
				case 3:
					{
						screenColor = command.param;
						screenFade = 100;
						break;
					}
				case 8:
					{
						screenColor = command.param;
						// Linear fade that drops as remaining counts down. With duration 20 and
						// remaining 5 this gives 5*100/20 = 25. A duration of zero divides by zero.
						screenFade = command.remaining * 100 / command.duration;
						break;
					}
				case 9:
					{
						screenColor = command.param;
						// The reverse of case 8: it rises toward 100 as remaining counts down.
						// With duration 20 and remaining 5 this gives 75.
						screenFade = (command.duration - command.remaining) * 100 / command.duration;
						break;
					}
				case 10:
					{
						screenColor = command.param;
						// Uses duration directly as a fixed fade percentage.
						screenFade = command.duration;
						break;
					}
				case 11:
					{
						// lastEffect keeps whichever of types 11 and 12 was processed last. Only
						// that one changes the canvas state during the map copy.
						lastEffect = 11;
						effectColor = command.param;
						break;
					}
				case 12:
					{
						lastEffect = 12;
						effectParam = command.param;
						break;
					}
				default:
					break;
			}
		}
		// A shake really scrolls the buffer by the offset. scroll may clamp at the map edges, so
		// the movement it actually made is read back from deltaX and deltaY. That value, not the
		// requested offset, is undone after the copy.
		if (offsetX!=0 || offsetY!=0) {
			this.scroll(offsetX, offsetY);
			shiftY = MapRenderer.state.deltaY;
			shiftX = MapRenderer.state.deltaX;
		}
		// At 100 or more the overlay hides the map completely, so the buffer copy is skipped.
		if (screenFade < 100) {
			if (lastEffect==11) {
				// setState returns the state it replaced. That state is restored once all four
				// parts are drawn.
				oldConstraints = SpriteCanvas.setState(5, SeededRandomUtil.normalizeColor(effectColor));
			}
			else {
				if (lastEffect==12) {
					oldConstraints = SpriteCanvas.setState(6, effectParam);
				}
			}
			// The buffer wraps around at (cacheX, cacheY); copy its four parts to the screen.
			int left = 0;
			// Part one: buffer region from (cacheX, cacheY) to the buffer's bottom-right corner
			// goes to the screen's top-left. For a view 176 wide with cacheX 24, buffer columns
			// 24..175 land on screen columns 0..151.
			int top = 0;
			int right = MapRenderer.state.tailX;
			int bottom = MapRenderer.state.tailY;
			int srcX = MapRenderer.state.cacheX;
			int srcY = MapRenderer.state.cacheY;
			// Clipping on the left or top moves the destination start and the source start by the
			// same amount, so the image does not shift.
			if (cliX1 > 0) {
				srcX += cliX1;
				left = cliX1;
			}
			if (cliY1 > 0) {
				srcY += cliY1;
				top = cliY1;
			}
			if (right > cliW) {
				right = cliW;
			}
			if (bottom > cliH) {
				bottom = cliH;
			}
			// A part of zero width or height is skipped. For example, cacheX 0 gives zero-width
			// second and fourth parts.
			if (right - left!=0 && bottom - top!=0) {
				SpriteCanvas.blit(MapRenderer.state.buffer, MapRenderer.state.tileSource, left, top, right - left, bottom - top, srcX, srcY);
			}
			// Part two: buffer columns 0..cacheX of the same rows go to the right of part one,
			// starting at screen x tailX. In the example above that is buffer 0..23 to screen
			// 152..175.
			left = MapRenderer.state.tailX;
			top = 0;
			right = left + MapRenderer.state.cacheX;
			bottom = MapRenderer.state.tailY;
			srcX = 0;
			srcY = MapRenderer.state.cacheY;
			// The clip edge falls inside this part, so the source starts that many pixels into
			// buffer column 0.
			if (left < cliX1) {
				srcX = cliX1 - left;
				left = cliX1;
			}
			if (cliY1 > 0) {
				srcY += cliY1;
				top = cliY1;
			}
			if (right > cliW) {
				right = cliW;
			}
			if (bottom > cliH) {
				bottom = cliH;
			}
			if (right - left!=0 && bottom - top!=0) {
				SpriteCanvas.blit(MapRenderer.state.buffer, MapRenderer.state.tileSource, left, top, right - left, bottom - top, srcX, srcY);
			}
			// Part three: buffer rows 0..cacheY, from column cacheX on, go below part one at
			// screen y tailY.
			left = 0;
			top = MapRenderer.state.tailY;
			right = MapRenderer.state.tailX;
			bottom = top + MapRenderer.state.cacheY;
			srcX = MapRenderer.state.cacheX;
			srcY = 0;
			if (cliX1 > 0) {
				srcX += cliX1;
				left = cliX1;
			}
			if (top < cliY1) {
				srcY = cliY1 - top;
				top = cliY1;
			}
			if (right > cliW) {
				right = cliW;
			}
			if (bottom > cliH) {
				bottom = cliH;
			}
			if (right - left!=0 && bottom - top!=0) {
				SpriteCanvas.blit(MapRenderer.state.buffer, MapRenderer.state.tileSource, left, top, right - left, bottom - top, srcX, srcY);
			}
			// Part four: the buffer's top-left corner goes to the screen's bottom-right.
			left = MapRenderer.state.tailX;
			top = MapRenderer.state.tailY;
			right = left + MapRenderer.state.cacheX;
			bottom = top + MapRenderer.state.cacheY;
			srcX = 0;
			srcY = 0;
			if (left < cliX1) {
				srcX = cliX1 - left;
				left = cliX1;
			}
			if (top < cliY1) {
				srcY = cliY1 - top;
				top = cliY1;
			}
			if (right > cliW) {
				right = cliW;
			}
			if (bottom > cliH) {
				bottom = cliH;
			}
			if (right - left!=0 && bottom - top!=0) {
				SpriteCanvas.blit(MapRenderer.state.buffer, MapRenderer.state.tileSource, left, top, right - left, bottom - top, srcX, srcY);
			}
			if (lastEffect==11 || lastEffect==12) {
				SpriteCanvas.applyState(oldConstraints);
			}
		}
		// Undoes the shake scroll, so the world position is the same as before the frame. scroll
		// repaints the strips it crosses on the way back.
		if (shiftX!=0 || shiftY!=0) {
			this.scroll(-shiftX, -shiftY);
		}
		// The overlay covers the whole view after the map is drawn. Its alpha is the fade
		// percentage, and the canvas state is restored afterwards.
		if (screenFade > 0) {
			int finalColor = SeededRandomUtil.normalizeColor(screenColor);
			int alpha = screenFade;
			oldConstraints = SpriteCanvas.setState(1, alpha);
			UiRenderer.fillAlphaRect(0, 0, MapRenderer.state.viewWidth, MapRenderer.state.viewHeight, finalColor, alpha);
			SpriteCanvas.applyState(oldConstraints);
		}
	}
	
	void scroll(int deltaX, int deltaY) {
		// The requested position is clamped to the map. deltaX and deltaY are then recomputed as
		// the movement actually allowed.
		int newX = MapRenderer.state.scrollX + deltaX;
		int newY = MapRenderer.state.scrollY + deltaY;
		UiRenderer.resetFlags(0);
		if (newX < 0) {
			newX = 0;
		}
		else {
			if (newX + MapRenderer.state.viewWidth > MapRenderer.state.mapPixelWidth) {
				newX = MapRenderer.state.mapPixelWidth - MapRenderer.state.viewWidth;
			}
		}
		deltaX = newX - MapRenderer.state.scrollX;
		if (newY < 0) {
			newY = 0;
		}
		else {
			if (newY + MapRenderer.state.viewHeight > MapRenderer.state.mapPixelHeight) {
				newY = MapRenderer.state.mapPixelHeight - MapRenderer.state.viewHeight;
			}
		}
		deltaY = newY - MapRenderer.state.scrollY;
		// Moving right: the world strip entering at scrollX+viewWidth is written over buffer
		// columns cacheX..cacheX+deltaX, which held the columns leaving on the left. There are two
		// drawTiles calls because that column band wraps at row cacheY. Rows cacheY..end take
		// world rows from scrollY, and rows 0..cacheY take world rows from scrollY+tailY.
		if (deltaX > 0) {
			if (MapRenderer.state.cacheX + deltaX <= MapRenderer.state.viewWidth) {
				MapRenderer.drawTiles(MapRenderer.state.cacheX, MapRenderer.state.cacheY, deltaX, MapRenderer.state.tailY, MapRenderer.state.scrollX + MapRenderer.state.viewWidth, MapRenderer.state.scrollY);
				MapRenderer.drawTiles(MapRenderer.state.cacheX, 0, deltaX, MapRenderer.state.cacheY, MapRenderer.state.scrollX + MapRenderer.state.viewWidth, MapRenderer.state.scrollY + MapRenderer.state.tailY);
				MapRenderer.state.scrollX += deltaX;
				MapRenderer.state.cacheX += deltaX;
			}
			else {
				// The strip would cross the buffer's right edge, so the move is split. With view
				// 176, cacheX 170 and deltaX 10: scroll(6, 0) reaches the edge, cacheX wraps to 0,
				// then scroll(4, 0) paints the rest.
				int initial = MapRenderer.state.viewWidth - MapRenderer.state.cacheX;
				this.scroll(initial, 0);
				MapRenderer.state.cacheX = 0;
				this.scroll(deltaX - initial, 0);
			}
		}
		else {
			// Moving left, the position is updated first, because the new strip's world x is the
			// new scrollX and its buffer column is the decreased cacheX.
			if (deltaX < 0) {
				if (MapRenderer.state.cacheX + deltaX >= 0) {
					MapRenderer.state.scrollX += deltaX;
					MapRenderer.state.cacheX += deltaX;
					MapRenderer.drawTiles(MapRenderer.state.cacheX, MapRenderer.state.cacheY, -deltaX, MapRenderer.state.tailY, MapRenderer.state.scrollX, MapRenderer.state.scrollY);
					MapRenderer.drawTiles(MapRenderer.state.cacheX, 0, -deltaX, MapRenderer.state.cacheY, MapRenderer.state.scrollX, MapRenderer.state.scrollY + MapRenderer.state.tailY);
				}
				else {
					// The split for a left move. With cacheX 4 and deltaX -10: scroll(-4, 0),
					// cacheX set to viewWidth, then scroll(-6, 0) leaves cacheX at 170 for a view
					// 176 wide.
					int initial = -MapRenderer.state.cacheX;
					this.scroll(initial, 0);
					MapRenderer.state.cacheX = MapRenderer.state.viewWidth;
					this.scroll(deltaX - initial, 0);
				}
			}
		}
		// Recomputes the offsets before the vertical step, so the vertical strips are split at the
		// updated cacheX and tailX.
		if (deltaX!=0) {
			MapRenderer.updateOffsets();
		}
		// Vertical counterpart: a row band from cacheY is painted in two pieces that wrap at
		// column cacheX.
		if (deltaY > 0) {
			if (MapRenderer.state.cacheY + deltaY <= MapRenderer.state.viewHeight) {
				MapRenderer.drawTiles(MapRenderer.state.cacheX, MapRenderer.state.cacheY, MapRenderer.state.tailX, deltaY, MapRenderer.state.scrollX, MapRenderer.state.scrollY + MapRenderer.state.viewHeight);
				MapRenderer.drawTiles(0, MapRenderer.state.cacheY, MapRenderer.state.cacheX, deltaY, MapRenderer.state.scrollX + MapRenderer.state.tailX, MapRenderer.state.scrollY + MapRenderer.state.viewHeight);
				MapRenderer.state.scrollY += deltaY;
				MapRenderer.state.cacheY += deltaY;
			}
			else {
				int initial = MapRenderer.state.viewHeight - MapRenderer.state.cacheY;
				this.scroll(0, initial);
				MapRenderer.state.cacheY = 0;
				this.scroll(0, deltaY - initial);
			}
		}
		else {
			if (deltaY < 0) {
				if (MapRenderer.state.cacheY + deltaY >= 0) {
					MapRenderer.state.scrollY += deltaY;
					MapRenderer.state.cacheY += deltaY;
					MapRenderer.drawTiles(MapRenderer.state.cacheX, MapRenderer.state.cacheY, MapRenderer.state.tailX, -deltaY, MapRenderer.state.scrollX, MapRenderer.state.scrollY);
					MapRenderer.drawTiles(0, MapRenderer.state.cacheY, MapRenderer.state.cacheX, -deltaY, MapRenderer.state.scrollX + MapRenderer.state.tailX, MapRenderer.state.scrollY);
				}
				else {
					int initial = -MapRenderer.state.cacheY;
					this.scroll(0, initial);
					MapRenderer.state.cacheY = MapRenderer.state.viewHeight;
					this.scroll(0, deltaY - initial);
				}
			}
		}
		if (deltaY!=0) {
			MapRenderer.updateOffsets();
		}
		// Stores the allowed movement, which drawFrame uses to undo a shake.
		MapRenderer.state.deltaX = (short)deltaX;
		MapRenderer.state.deltaY = (short)deltaY;
	}
	
	/**
	 * Recomputed from the scroll position, so cacheX = scrollX % viewWidth always holds after a
	 * call. For scrollX 200 and viewWidth 176, cacheX is 24 and tailX is 152.
	 */
	private static void updateOffsets() {
		MapRenderer.state.cacheX = MapRenderer.state.scrollX % MapRenderer.state.viewWidth;
		MapRenderer.state.cacheY = MapRenderer.state.scrollY % MapRenderer.state.viewHeight;
		MapRenderer.state.tailX = MapRenderer.state.viewWidth - MapRenderer.state.cacheX;
		MapRenderer.state.tailY = MapRenderer.state.viewHeight - MapRenderer.state.cacheY;
	}
	
	/* Draws the map tiles at world position (targetX, targetY) into the buffer at (left, top). */
	private static void drawTiles(int left, int top, int width, int height, int targetX, int targetY) {
		// Fills the buffer rectangle in tile-aligned pieces. The first row and column start
		// mid-tile at drawY % 16 and drawX % 16, and the last ones are trimmed. For targetY 37,
		// height 40 and top 0, the row heights are 11, 16 and 13.
		int right = 0;
		int bottom = 0;
		int drawX = 0;
		int drawY = 0;
		int offsetX = 0;
		int offsetY = 0;
		int i = 0;
		int tileX = 0;
		int tileY = 0;
		int cell = 0;
		SpriteCanvas tile = null;
		// Trims the rectangle at the map edge, so no cell outside the map is read.
		if (targetX + width > MapRenderer.state.mapPixelWidth) {
			width = MapRenderer.state.mapPixelWidth - targetX;
		}
		if (targetY + height > MapRenderer.state.mapPixelHeight) {
			height = MapRenderer.state.mapPixelHeight - targetY;
		}
		right = left + width;
		bottom = top + height;
		drawY = targetY;
		tileY = top;
		while (tileY < bottom) {
			if (tileY==top) {
				offsetY = drawY % 16;
			}
			else {
				offsetY = 0;
			}
			int displayHeight = 16 - offsetY;
			if (tileY + displayHeight > bottom) {
				displayHeight = bottom - tileY;
			}
			drawX = targetX;
			tileX = left;
			while (tileX < right) {
				if (tileX==left) {
					offsetX = drawX % 16;
				}
				else {
					offsetX = 0;
				}
				int displayWidth = 16 - offsetX;
				if (tileX + displayWidth > right) {
					displayWidth = right - tileX;
				}
				int renderX = drawX / 16;
				int renderY = drawY / 16;
				// Layers are drawn in index order over the same spot, so later layers cover
				// earlier ones where their pixels are opaque.
				for (i = 0; i < MapRenderer.state.layerCount; ++i) {
					// Cells are stored layer by layer, then row by row. The index is
					// layer*layerStride + row*mapCols + col.
					cell = MapRenderer.state.cells[i * MapRenderer.state.layerStride + renderY * MapRenderer.state.mapCols + renderX];
					// The bytes are signed, so 256 is added to bring them into 0..255. A cell of
					// 255 is skipped as empty. That is the -1 loadMap writes before reading cells.
					if (cell < 0) {
						cell += 0x0100;
					}
					if (255!=cell) {
						// After loadMap, tileKinds holds the sheet family (0, 1 or 2) and tileIds
						// holds the slot in that family. Each sheet is 304 pixels wide, which is
						// 19 tiles. Slot 20 gives x 320, so sheet 1 at x 16.
						int page = MapRenderer.state.tileKinds[cell];
						int screen = ((MapRenderer.state.tileIds[cell] & 0xFF) << 4) + offsetX;
						tile = MapRenderer.state.tileSheets[page][screen / 304];
						SpriteCanvas.blit(tile, MapRenderer.state.buffer, tileX, tileY, displayWidth, displayHeight, screen % 304, offsetY);
					}
				}
				tileX += displayWidth;
				drawX += displayWidth;
			}
			tileY += displayHeight;
			drawY += displayHeight;
		}
	}
	
	boolean loadMap(int mapId) {
		// Resetting the id to -1 means the next real loadMap is not skipped as a repeat.
		if (mapId==-1) {
			MapRenderer.state.mapId = -1;
			return false;
		}
		// Loading the current map again does nothing and returns false.
		if (mapId==MapRenderer.state.mapId) {
			return false;
		}
		UiRenderer.setClip(0, 0, 30000, 30000);
		MapRenderer.state.mapId = mapId;
		GameCanvas.clearImageCache();
		new LoadingBar(14);
		LoadingBar.showWait();
		ByteReader reader = new ByteReader();
		reader.loadResource(mapId);
		LoadingBar.showWait();
		reader.skip(20);
		// The label string index follows the map id. Map 7003 uses string 82 + 3 = 85.
		TextBuilder mapText = TextAndConstants.loadString(82 + (MapRenderer.state.mapId - 7000));
		MapRenderer.setLabel(mapText);
		MapRenderer.state.mapCols = reader.readByte();
		MapRenderer.state.mapRows = reader.readByte();
		// Tiles are 16 pixels, so the pixel size is the cell count shifted by 4.
		MapRenderer.state.mapPixelWidth = MapRenderer.state.mapCols << 4;
		MapRenderer.state.mapPixelHeight = MapRenderer.state.mapRows << 4;
		reader.skip(1);
		int tileSetCount = reader.readByte();
		MapRenderer.state.layerCount = reader.readByte();
		reader.readByte();
		MapRenderer.state.layerStride = MapRenderer.state.mapCols * MapRenderer.state.mapRows;
		LoadingBar.showWait();
		short[] tileSetIds = new short[tileSetCount];
		int i = 0;
		// Each tileset entry is 4 bytes: a short id followed by 2 skipped bytes.
		for (i = 0; i < tileSetCount; i++) {
			tileSetIds[i] = reader.readShort();
			reader.skip(2);
		}
		LoadingBar.showWait();
		// Masked to read the counts as 0..255.
		int tileCount = reader.readByte() & 0xFF;
		int basicTiles = reader.readByte() & 0xFF;
		MapRenderer.state.group0Count = basicTiles;
		int animatedTiles = tileCount - basicTiles;
		if (animatedTiles==0) {
			animatedTiles = 1;
		}
		LoadingBar.showWait();
		for (i = 0; i < 3; ++i) {
			MapRenderer.state.tileSheets[i] = null;
		}
		// Each sheet holds 19 tiles and one extra sheet is always added. 40 basic tiles give
		// 640/304 + 1 = 3 sheets.
		int sheetCount = basicTiles * 16 / 304 + 1;
		int sheet = 0;
		MapRenderer.state.tileSheets[0] = new SpriteCanvas[sheetCount];
		for (sheet = 0; sheet < sheetCount; ++sheet) {
			MapRenderer.state.tileSheets[0][sheet] = null;
			MapRenderer.state.tileSheets[0][sheet] = new SpriteCanvas();
			MapRenderer.state.tileSheets[0][sheet].createBuffer(304, 16);
		}
		sheetCount = animatedTiles * 16 / 304 + 1;
		MapRenderer.state.tileSheets[1] = new SpriteCanvas[sheetCount];
		for (sheet = 0; sheet < sheetCount; ++sheet) {
			MapRenderer.state.tileSheets[1][sheet] = null;
			MapRenderer.state.tileSheets[1][sheet] = new SpriteCanvas();
			MapRenderer.state.tileSheets[1][sheet].createBuffer(304, 16);
		}
		// Family 2 is one 80-pixel sheet, so it has five 16-pixel slots.
		MapRenderer.state.tileSheets[2] = null;
		MapRenderer.state.tileSheets[2] = new SpriteCanvas[1];
		MapRenderer.state.tileSheets[2][0] = new SpriteCanvas();
		MapRenderer.state.tileSheets[2][0].createBuffer(80, 16);
		MapRenderer.state.tileIds = null;
		MapRenderer.state.tileKinds = null;
		MapRenderer.state.tileKinds = new byte[tileCount];
		MapRenderer.state.tileIds = new byte[tileCount];
		// In each tileKinds byte, the low 6 bits pick the tileset and bit 0x40 marks an animated
		// tile. Each tileIds byte is the tile's index within its tileset image.
		reader.readBlock(MapRenderer.state.tileKinds, 0, tileCount);
		reader.readBlock(MapRenderer.state.tileIds, 0, tileCount);
		LoadingBar.showWait();
		SpriteCanvas tileSet = new SpriteCanvas();
		tileSet.createBuffer(1, 1);
		int tileSetWidth = 0;
		int weatherCount = 0;
		int basicCount = 0;
		int animatedCount = 0;
		int animated = 0;
		int curTileSetId = 0;
		short tileSetId = 0;
		LoadingBar.showWait();
		int currentTileSetIndex = -1;
		LoadingBar.showWait();
		// Each tile is copied from its tileset into the next free slot of its family. Its tileIds
		// and tileKinds entries are then overwritten with that slot and family for drawTiles. In a
		// tileset 128 pixels wide (8 per row), id 19 is read from (48, 32).
		for (i = 0; i < tileCount; i++) {
			animated = MapRenderer.state.tileKinds[i] & 0x40;
			animated = (animated!=0)?1:0;
			// The tileset image is released and reloaded only when the index changes, so runs of
			// tiles from the same tileset load that image once.
			if (currentTileSetIndex!=(MapRenderer.state.tileKinds[i] & 0x3F)) {
				currentTileSetIndex = (MapRenderer.state.tileKinds[i] & 0x3F);
				tileSet.release();
				tileSetId = tileSetIds[currentTileSetIndex];
				curTileSetId = UiRenderer.mapImageId(tileSetId);
				// Mapped ids below 7000 load as a png through UiRenderer, or become an empty
				// zero-size image when isHiddenImage is true. Other ids go through
				// SpriteCanvas.loadImage.
				if (curTileSetId < 7000) {
					if (UiRenderer.isHiddenImage(curTileSetId)) {
						tileSet.image = null;
						tileSet.width = 0;
						tileSet.height = 0;
					}
					else {
						tileSet.image = UiRenderer.loadImage(curTileSetId + ".png");
						tileSet.width = tileSet.image.getWidth();
						tileSet.height = tileSet.image.getHeight();
					}
				}
				else {
					tileSet.loadImage(curTileSetId);
					tileSet.width = tileSet.image.getWidth();
					tileSet.height = tileSet.image.getHeight();
				}
				tileSetWidth = tileSet.width / 16;
			}
			// Tiles from the tileset whose mapped id is 6172 go to family 2, except those with id
			// 0. Everything else goes to family 0 or 1 by the animated bit.
			if (curTileSetId==6172 && MapRenderer.state.tileIds[i]!=0) {
				SpriteCanvas.blit(tileSet, MapRenderer.state.tileSheets[2][0], weatherCount << 4, 0, 16, 16, ((MapRenderer.state.tileIds[i] & 0xFF) % (tileSetWidth)) << 4, ((MapRenderer.state.tileIds[i] & 0xFF) / (tileSetWidth)) << 4);
				MapRenderer.state.tileIds[i] = (byte)weatherCount;
				MapRenderer.state.tileKinds[i] = 2;
				weatherCount++;
			}
			else {
				if (animated==0) {
					SpriteCanvas.blit(tileSet, MapRenderer.state.tileSheets[0][(basicCount << 4) / 304], (basicCount << 4) % 304, 0, 16, 16, ((MapRenderer.state.tileIds[i] & 0xFF) % (tileSetWidth)) << 4, ((MapRenderer.state.tileIds[i] & 0xFF) / (tileSetWidth)) << 4);
					MapRenderer.state.tileIds[i] = (byte)basicCount;
					MapRenderer.state.tileKinds[i] = 0;
					basicCount++;
				}
				else {
					SpriteCanvas.blit(tileSet, MapRenderer.state.tileSheets[1][(animatedCount << 4) / 304], (animatedCount << 4) % 304, 0, 16, 16, ((MapRenderer.state.tileIds[i] & 0xFF) % (tileSetWidth)) << 4, ((MapRenderer.state.tileIds[i] & 0xFF) / (tileSetWidth)) << 4);
					MapRenderer.state.tileIds[i] = (byte)animatedCount;
					MapRenderer.state.tileKinds[i] = 1;
					animatedCount++;
				}
			}
		}
		LoadingBar.showWait();
		// Runs after all copies, because makeTransparent returns a new image that replaces each
		// sheet's image.
		for (sheet = 0; sheet < basicTiles * 16 / 304 + 1; sheet++) {
			MapRenderer.state.tileSheets[0][sheet].image = MapRenderer.makeTransparent(MapRenderer.state.tileSheets[0][sheet].image);
		}
		LoadingBar.showWait();
		for (sheet = 0; sheet < animatedTiles * 16 / 304 + 1; sheet++) {
			MapRenderer.state.tileSheets[1][sheet].image = MapRenderer.makeTransparent(MapRenderer.state.tileSheets[1][sheet].image);
		}
		LoadingBar.showWait();
		MapRenderer.state.tileSheets[2][0].image = MapRenderer.makeTransparent(MapRenderer.state.tileSheets[2][0].image);
		LoadingBar.showWait();
		// Pre-filled with -1 so that any cell the read below does not fill stays empty (255) in
		// drawTiles.
		MapRenderer.state.cells = new byte[MapRenderer.state.layerCount * MapRenderer.state.mapCols * MapRenderer.state.mapRows];
		for (i = 0; i < MapRenderer.state.cells.length; ++i) {
			MapRenderer.state.cells[i] = -1;
		}
		reader.readBlock(MapRenderer.state.cells, 0, MapRenderer.state.layerCount * MapRenderer.state.mapCols * MapRenderer.state.mapRows);
		LoadingBar.showWait();
		// One bit per cell, indexed row*mapCols + col. A set bit becomes collision value 1 and a
		// clear bit becomes 0.
		BitArray bs = new BitArray();
		bs.allocate(MapRenderer.state.mapCols * MapRenderer.state.mapRows);
		bs.read(reader);
		CollisionMap.instance.reset();
		CollisionMap.instance.resize(MapRenderer.state.mapCols, MapRenderer.state.mapRows);
		for (int row = 0; row < MapRenderer.state.mapRows; row++) {
			for (int col = 0; col < MapRenderer.state.mapCols; col++) {
				if (bs.getBit(MapRenderer.state.mapCols * row + col)) {
					CollisionMap.instance.setCell(col, row, 1);
				}
				else {
					CollisionMap.instance.setCell(col, row, 0);
				}
			}
		}
		LoadingBar.showWait();
		// Skips one further byte per cell before the reader is released.
		reader.skip(MapRenderer.state.mapCols * MapRenderer.state.mapRows);
		reader.release();
		return true;
	}
	
	/**
	 * Copies the pixels. Any pixel whose RGB equals one of the three listed values becomes 0,
	 * which is fully transparent. A new image with alpha is built from the result.
	 */
	private static Image makeTransparent(Image image) {
		Image dest = null;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0x00FFFFFF)==0x00F800F8 ||
				(pixels[i] & 0x00FFFFFF)==0x00FC00FC || (pixels[i] & 0x00FFFFFF)==0x00FF00FF) {
				pixels[i] = 0x00000000;
			}
		}
		dest = Image.createRGBImage(pixels, width, height, true);
		return dest;
	}
	
	static void setLabel(TextBuilder text) {
		MapRenderer.state.text = text.text;
	}
	
	/**
	 * Unlike scroll, this clamps only at the right and bottom edges. It then recomputes the
	 * offsets and repaints the entire buffer.
	 */
	void setViewport(int left, int top) {
		int right = left + MapRenderer.state.viewWidth;
		int bottom = top + MapRenderer.state.viewHeight;
		if (right > MapRenderer.state.mapPixelWidth) {
			left = MapRenderer.state.mapPixelWidth - MapRenderer.state.viewWidth;
		}
		if (bottom > MapRenderer.state.mapPixelHeight) {
			top = MapRenderer.state.mapPixelHeight - MapRenderer.state.viewHeight;
		}
		MapRenderer.state.scrollX = left;
		MapRenderer.state.scrollY = top;
		MapRenderer.updateOffsets();
		this.redrawLayers();
	}
	
	/**
	 * Paints all four wrapped parts, in the same layout drawFrame copies: (cacheX, cacheY) holds
	 * world (scrollX, scrollY), column 0 holds scrollX+tailX, and row 0 holds scrollY+tailY.
	 */
	private void redrawLayers() {
		UiRenderer.resetFlags(0);
		MapRenderer.drawTiles(MapRenderer.state.cacheX, MapRenderer.state.cacheY, MapRenderer.state.tailX, MapRenderer.state.tailY, MapRenderer.state.scrollX, MapRenderer.state.scrollY);
		MapRenderer.drawTiles(0, MapRenderer.state.cacheY, MapRenderer.state.cacheX, MapRenderer.state.tailY, MapRenderer.state.scrollX + MapRenderer.state.tailX, MapRenderer.state.scrollY);
		MapRenderer.drawTiles(MapRenderer.state.cacheX, 0, MapRenderer.state.tailX, MapRenderer.state.cacheY, MapRenderer.state.scrollX, MapRenderer.state.scrollY + MapRenderer.state.tailY);
		MapRenderer.drawTiles(0, 0, MapRenderer.state.cacheX, MapRenderer.state.cacheY, MapRenderer.state.scrollX + MapRenderer.state.tailX, MapRenderer.state.scrollY + MapRenderer.state.tailY);
	}
	
	static void resetView() {
		MapRenderer.state.buffer.drawAt(0, 0);
	}
	
	/**
	 * Layout: eleven shorts (two zeros, view size, map id, cache offsets, scroll), then
	 * group0Count, then the command count. Each command follows as five ints, and last comes a
	 * 320-byte text field.
	 */
	void writeState(ByteWriter stream) {
		MapEffect command = null;
		int pos = 0;
		pos = this.commands.size();
		stream.writeShort(0);
		stream.writeShort(0);
		stream.writeShort(MapRenderer.state.viewWidth);
		stream.writeShort(MapRenderer.state.viewHeight);
		stream.writeShort(MapRenderer.state.mapId);
		stream.writeShort(MapRenderer.state.cacheX);
		stream.writeShort(MapRenderer.state.cacheY);
		stream.writeShort(MapRenderer.state.tailX);
		stream.writeShort(MapRenderer.state.tailY);
		stream.writeShort(MapRenderer.state.scrollX);
		stream.writeShort(MapRenderer.state.scrollY);
		stream.writeInt(MapRenderer.state.group0Count);
		stream.writeInt(pos);
		// Commands are written from the highest index down. readState passes each one in read
		// order to the same insertFirst call that addCommand uses.
		while(pos-- > 0) {
			command = (MapEffect)this.commands.get(pos);
			stream.writeInt(command.type);
			stream.writeInt(command.remaining);
			stream.writeInt(command.param);
			stream.writeInt(command.duration);
			stream.writeInt(command.flags);
		}
		String scriptText = MapRenderer.state.text;
		byte[] buffer = null;
		try {
			buffer = scriptText.getBytes("UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The UTF-8 bytes go straight into the writer's array. The position then moves a fixed 320
		// bytes whatever the text length.
		System.arraycopy(buffer, 0, stream.buffer, stream.position, buffer.length);
		stream.position += 320;
	}
	
	void readState(ByteReader stream) {
		int pos = 0;
		// The saved origin, view size and cache offsets are skipped.
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		// loadMap returns at once if this map is already loaded.
		this.loadMap(stream.readShort());
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		MapRenderer.state.scrollX = stream.readShort();
		MapRenderer.state.scrollY = stream.readShort();
		MapRenderer.state.group0Count = stream.readInt();
		this.commands.clearByKind();
		pos = stream.readInt();
		while(pos-- > 0) {
			MapEffect command = new MapEffect();
			// Read with readInt, as writeState wrote them.
			command.type = stream.readInt();
			command.remaining = stream.readInt();
			command.param = stream.readInt();
			command.duration = stream.readInt();
			command.flags = stream.readInt();
			this.commands.insertFirst(command, 0);
		}
		MapRenderer.state.text = stream.readString(MapRenderer.state.text);
		// setViewport recomputes the cache offsets from the restored scroll and repaints.
		// redrawLayers then paints the buffer a second time.
		this.setViewport(MapRenderer.state.scrollX, MapRenderer.state.scrollY);
		this.redrawLayers();
	}
	
	/**
	 * Updates all inserted commands. Returns true if there're still active
	 * commands.
	 * 
	 * @return	True if there are remaining commands; false if not.
	 */
	boolean updateCommands() {
		// Walks from the end, so removeAt(i) does not shift entries still to be visited.
		int i = this.commands.size();
		while (i-- > 0) {
			MapEffect command = (MapEffect)this.commands.get(i);
			// remaining counts down the frames left. A command is removed when it reaches 1. A
			// command whose remaining is 0 or negative never expires.
			if (command.remaining > 1) {
				--command.remaining;
			}
			else {
				if (command.remaining==1) {
					this.commands.removeAt(i);
				}
			}
		}
		return (this.commands.size() > 0);
	}
}
