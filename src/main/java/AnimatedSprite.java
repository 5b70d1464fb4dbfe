/**
 * Plays a frame animation from a SpriteSheet shared through a static cache, and keeps this Box's
 * bounds on the shown frame. load takes the sheet from the cache (creating it on a miss) and
 * raises its refCount, and unload lowers it and releases the sheet at zero. seekFrame picks a
 * sequence, seekEntry walks the sheet's packed frameData to one entry and sets its frame, and
 * nextFrame, called once per tick, holds, repeats or advances entries, wrapping through restart
 * while isRunning is true. initTables must run before load, since it creates the cache. write and
 * read save and restore the playback state in the same field order.
 */
public class AnimatedSprite extends Box {

	/**
	 * Sprite index of the shown frame in the sheet, or -1 when none is shown; setPosition and
	 * setFrame skip the bounds while it is -1.
	 */
	int    currentFrame;
	/**
	 * Cache key and SpriteSheet id; -1 keeps setTile from loading.
	 */
	int    sheetId;
	/**
	 * Selected sequence, or -1 before any seek; load seeks it again when it is 0 or more.
	 */
	int    sequence;
	int    offsetX;
	int    offsetY;
	/**
	 * Entry offset read in seekEntry and applied through move each time an entry is entered, so it
	 * adds up over the entries.
	 */
	int    originX;
	int    originY;

//	------------------------------------[[ frame box representation ]]
	int    clipX;
	int    clipY;
	int    clipWidth;
	int    clipHeight;

	/**
	 * True from load until unload; seekFrame, draw, drawAt and hasNextEntry do nothing while it is
	 * false.
	 */
	boolean active = false;

	/**
	 * Byte position in frameData of the current entry, used by nextFrame and by the one-step path
	 * in seekEntry.
	 */
	private int    dataPos;
	private int    frameCounter;
	/**
	 * Ticks the current entry lasts; nextFrame stays on the entry while frameCounter + 1 is below
	 * it.
	 */
	int    frameCount;
	/**
	 * Current entry index, -1 before the first, so advance always seeks entryCounter + 1.
	 */
	private int    entryCounter;
	private int    entrySize;
	// per-entry repeat counters
	private byte[] repeatCounts = null;

	private boolean looping;
	private Box   spriteState;

	SpriteSheet spriteSheet;

	static AnimatedSprite current;

	/**
	 * Percent: 0 or less skips drawing, and below 100 draws through a blend state.
	 */
	int opacity = 100;

	/**
	 * One row per record: x holds column 0 and y column 1, which getSheetId, getAnimKey and
	 * findIndex read.
	 */
	private static Box[] frameTable = null;
	/**
	 * Maps a boxed sheet id to the SpriteSheet shared by every loaded sprite; it is recreated on
	 * each initTables call, while frameTable is built once.
	 */
	private static ObjectMap cache = null;

//	==================================================[[ constructor ]]

	public AnimatedSprite () {
		spriteState = new Box();
	}

	void release () {
		spriteState = null;
		repeatCounts = null;
		// unload runs after spriteState and repeatCounts are dropped, and clears active before
		// clearCurrent, so the release that clearCurrent makes on this sprite does not unload
		// twice.
		if (active) unload();
	}

//	--------------------------------------------[[ static sprite data ]]

	static int getSheetId (int id) {
		return frameTable[id].x;
	}

	static int getAnimKey (int id) {
		return frameTable[id].y;
	}

	static void initTables () {
		RecordTable file;
		int n;

		cache = new ObjectMap();

		if (frameTable == null) {
			file = new RecordTable();
			file.load(0x71B9);
			frameTable = new Box[n = file.rowCount()];

			for (int i = 0; i < n; ++i) {
				frameTable[i] = new Box();
				frameTable[i].x = file.getValue(i, 0);
				frameTable[i].y = file.getValue(i, 1);
			}
		}
	}

//	-------------------------------------------------[[ implemented ]]

	final void setTile (int id, boolean autoLoad) {

		looping  = false;
		sheetId = id;
		currentFrame   = -1;
		sequence = -1;

		if (sheetId != -1 && autoLoad) {
			load();
		}
	}

	final void setLooping (boolean status) {
		looping = status;
	}

	void load () {
		SpriteSheet sheet;
		int         id;
		active = true;
		if (repeatCounts == null) {
			// A one-slot array lets nextFrame index repeatCounts before any seek sizes it.
			repeatCounts = new byte[1];
		}
		if ((sheet = (SpriteSheet) cache.get(new Integer(id = sheetId))) == null) {
			sheet = new SpriteSheet(id);
			cache.put(new Integer(id), sheet);
		}
		// Each load must be matched by one unload, which releases the sheet when the count reaches
		// 0.
		sheet.refCount++;
		spriteSheet = sheet;

		if (sequence >= 0) {
			seekFrame(sequence);
		}
	}

	void unload () {
		SpriteSheet sheet;

		active = false;
		if ((sheet = spriteSheet) != null) {
			--sheet.refCount;
			if (sheet.refCount <= 0) {
				cache.remove(new Integer(sheet.spriteId));
				sheet.release();
			}
		}
		spriteSheet = null;
		currentFrame = -1;
		clearCurrent();
	}

//	============================================[[ loaded sequence ]]

	final void makeCurrent () {
		current = this;
	}

	final void clearCurrent () {
		if (this == current) {
			if (current != null) {
				current.release();
			}
			current = null;
		}
	}

	/**
	 * sequence is stored even when inactive so a later load can seek it. With zero entries the
	 * frame is cleared and advance returns false.
	 */
	final boolean seekFrame (int entryIndex) {
		sequence = entryIndex;
		if (!active) {
			return false;
		}
		entrySize = spriteSheet.getEntryCount(sequence);
		repeatCounts = null;
		if (entrySize > 0) {
			repeatCounts = new byte[entrySize];
		} else {
			repeatCounts = new byte[1];
			currentFrame = -1;
		}

		entryCounter = -1;

		return advance();
	}

	private boolean seekEntry (int frameIndex, int entryIndex) {
		AnimationStep layout;
		int    cx;
		int    nOffsets;
		int    op;

		op = 0;
		cx = 0;

		// each entry: 5 header bytes, a count byte, then count 4-byte items
		if (entryIndex <= 0 || entryCounter != frameIndex || entryCounter + 1 != entryIndex) {
			// Full walk: each skipped entry is 5 header bytes, a count byte and count four-byte
			// items. With counts 1 and 3 in entries 0 and 1, entry 2 starts at frameStart + 2 + 10
			// + 18.
			op += spriteSheet.frameStart[frameIndex] + 2;
			for (cx = 0; cx < entryIndex; cx++) {
				op += 5;
				op += 1 + (spriteSheet.frameData[op] << 2);
			}
			dataPos = op;
		} else {
			// Steps one entry on from dataPos instead of walking from the sequence start.
			op += dataPos;
			op += 5;
			op += 1 + (spriteSheet.frameData[op] << 2);
			dataPos = op;
		}

		sequence = frameIndex;
		entryCounter = entryIndex;
		frameCounter = 0;
		
		if (spriteSheet.hasNoEntries(sequence)) {
			setFrame(-1);
			frameCount = 0;
			return false;
		}
		layout   = spriteSheet.readFrame(dataPos);
		nOffsets = layout.commandCount;
		originX  = layout.offsetX;
		originY  = layout.offsetY;

		// A positive count becomes 1. A negative count is kept and then replaced by a random value
		// bounded by its magnitude; a result of 0 goes straight to nextFrame.
		if (frameCount > 0) {
			frameCount = 1;
		}
		setFrame(layout.frameIndex);
		if (frameCount < 0) {
			frameCount = SeededRandomUtil.INSTANCE.nextInt(-frameCount);
			if (frameCount == 0) {
				return nextFrame();
			}
		}

		// Commands run from last to first, each passed as left, top, bottom, right; the handler's
		// result is ignored.
		while (nOffsets-- > 0) {
			Rect offset;
			offset = layout.commands[nOffsets];
			handleFrameCommand(offset.left, offset.top, offset.bottom, offset.right);
		}
		// The returned box replaces spriteState and is shifted by the sprite offset before
		// onAttach gets it.
		spriteState = spriteSheet.readPoint(spriteState, currentFrame);
		if (spriteState != null) {
			spriteState.move(offsetX, offsetY);
			onAttach(spriteState);
		}
		if (originX != 0 || originY != 0) move(originX, originY);
		return true;
	}

	private boolean advance () {
		if (entryCounter + 1 < entrySize) {
			return seekEntry(sequence, entryCounter + 1);
		}
		// At the end of the entries the sequence wraps to the start only while it runs on
		// (the looping flag, or a subclass that is still busy).
		if (entrySize > 0 && isRunning()) {
			return restart();
		}
		return false;
	}

	void draw () {
		BlendState size = new BlendState();
		if (active && opacity > 0) {
			if (opacity < 100) {
				// The state returned here is what applyState gets back after the draw.
				size = SpriteCanvas.setState(1, opacity);
			}
			spriteSheet.drawSequence(currentFrame, offsetX, offsetY);
			if (opacity < 100) SpriteCanvas.applyState(size);
		}
	}

	final void drawAt (int frameIndex, int x, int y) {
		spriteSheet.drawSequence(frameIndex, x, y);
	}

	/** Draws the current frame at x, y instead of at the sprite's own offset. */
	final void drawAt (int x, int y) {
		if (active) spriteSheet.drawSequence(currentFrame, x, y);
	}

	final void drawOverlay (int spriteIndex, int x, int y) {
		spriteSheet.drawFrame(spriteIndex, x, y);
	}

	/**
	 * Called once per tick; returns false once the sequence has no frame or cannot go on.
	 */
	boolean nextFrame () {
		AnimationStep r;
		if (frameCounter + 1 < frameCount) {
			++frameCounter;return true;
		}
		if (currentFrame < 0) {
			return false;
		}
		r = spriteSheet.readFrame(dataPos);
		if (entryCounter >= 0) {
			// low nibble: repeat count, high nibble: entries to step back
			if (repeatCounts[entryCounter] < (r.repeatInfo & 0x0f)) {
				++repeatCounts[entryCounter];
				// With repeatInfo 0x23 at entry 5, entry 3 is sought up to 3 times; after that the
				// counter resets and entry 6 follows.
				if (!seekEntry(sequence, entryCounter - ((r.repeatInfo & 0xf0) >> 4))) {
					return false;
				}
				return true;
			}
			repeatCounts[entryCounter] = 0;
		}
		if (!advance()) return false;
		return true;
	}

	boolean isRunning () {
		return looping;
	}

	final boolean isAtEnd () {
		return entryCounter + 1 >= entrySize && frameCounter + 1 >= frameCount;
	}

	/**
	 * Repeat counters are not cleared here; nextFrame resets each one when its repeats run out.
	 */
	final boolean restart () {
		entryCounter = -1;
		return advance();
	}

	private void setFrame (int spriteIndex) {
		Box rect;
		currentFrame = spriteIndex;
		if (currentFrame == -1) return;
		rect   = spriteSheet.readBox(currentFrame);
		clipX      = rect.x;
		clipY      = rect.y;
		clipWidth  = rect.width;
		clipHeight = rect.height;

		setPosition(offsetX, offsetY);
	}

	final void applyFrameBounds (Box r, int frameIndex) {
		Box rect;
		rect   = spriteSheet.readBox(frameIndex);
		r.x = rect.x;
		r.y = rect.y;
		r.width  = rect.width;
		r.height = rect.height;
	}

	/**
	 * Bounds are offset plus clip: offset (10,20) with clip (-4,-8,16,16) gives x 6, y 12, size 16
	 * by 16.
	 */
	void setPosition (int x, int y) {
		offsetX = x;
		offsetY = y;
		if (currentFrame == -1) return;
		this.x = x + clipX;
		this.y = y + clipY;
		width  = clipWidth;
		height = clipHeight;
	}

	final void move (int dx, int dy) {
		setPosition(offsetX + dx, offsetY + dy);
	}

	/**
	 * Returns true only for id 0 with subId 0 to 3.
	 */
	boolean handleFrameCommand (int id, int subId, int dx, int dy) {
		switch (id) {
			case 0:
				switch (subId) {
					case 0: return true;
					case 1: return true;
					case 2: return true;
					case 3: return true;
				}
				break;
		}
		return false;
	}

	void onAttach (Box r) {
	}

	final boolean seekByKey (int key, int k1) {
		Animation anim;
		int       n;
		int       i;

		// Starting at 0xff makes key 0xff fail the check below; a search with no match leaves i
		// equal to n.
		i = 0xff;

		n = spriteSheet.frameCount;
		// Key 0xff skips the search and returns false; otherwise k1 jumps ahead from the match
		// when the next record has a positive stepCount and a key of 0xff.
		if (key != 0xff) for (i = 0; i < n; ++i) {
			anim = spriteSheet.readAnimation(i);
			if (anim.key == key) {
				// With a match at 4, k1 2 and n 10, record 6 is sought when record 5 has a
				// positive stepCount and key 0xff.
				if (k1 > 0 && i + k1 < n) {
					anim = spriteSheet.readAnimation(i + 1);
					if (anim.stepCount > 0 && anim.key == 0xff) {
						i += k1;
					}
				}
				break;
			}
		}
		if (i == 0xff || i >= n) return false;
		if (!seekFrame(i)) return false;
		return true;
	}

	/**
	 * True when the record after entryIndex lies more than two records from the end, has entries
	 * and has key 255.
	 */
	final boolean hasNextEntry (int entryIndex) {
		if (!active) {
			return false;
		}
		if (entryIndex + 3 >= spriteSheet.frameCount) {
			return false;
		}
		if (spriteSheet.hasNoEntries(entryIndex + 1)) {
			return false;
		}
		return spriteSheet.readAnimation(entryIndex + 1).key == 255;
	}

	static int findIndex (int id) {
		// Scans frameTable keys from row 0 until a row whose key is 255, returning the first
		// matching row or -1.
		int i = 0;
		do {
			if (frameTable[i].y == id) return i;
			++i;
		} while (frameTable[i].y != 255);
		new StringBuffer("심볼을 찾을 수 없음. ").append(id).toString();
		return -1;
	}

	void write (ByteWriter os) {
		os.writeShort(sheetId);
		os.writeShort(offsetX);
		os.writeShort(offsetY);
		os.writeByte((byte)   opacity);
		os.writeBoolean(active);
		os.writeInt(currentFrame);
		os.writeInt(sequence);
		os.writeInt(dataPos);
		os.writeInt(frameCounter);
		os.writeInt(frameCount);
		os.writeInt(entryCounter);
		os.writeInt(entrySize);
		// repeatCounts is written only when there are two or more entries; read keeps the same
		// condition.
		if(entrySize > 1) {
			os.writeBytes(repeatCounts, 0, entrySize);
		}
	}

	void read (ByteReader is) {
		sheetId      = is.readShort();
		offsetX    = is.readShort();
		offsetY    = is.readShort();
		opacity    = is.readByte();
		int x = offsetX, y = offsetY;
		// Loading comes before the frame fields are read, so load uses the sequence value set
		// before this call and may move the offsets by that frame's origin; the saved ones are
		// put back.
		if (is.readBoolean()) load();
		setPosition(x, y);
		currentFrame  = is.readInt();
		sequence    = is.readInt();
		dataPos    = is.readInt();
		frameCounter  = is.readInt();
		frameCount = is.readInt();
		entryCounter  = is.readInt();
		entrySize     = is.readInt();
		if (entrySize > 1) {
			repeatCounts = null;
			repeatCounts = new byte[entrySize];
			is.readBlock(repeatCounts, 0, entrySize);
		}
	}
}
