/**
 * Singleton responsible for persisting and restoring game
 * state. This includes writing the current state into the
 * save buffer, restoring all game objects from a previously
 * saved buffer, and cleaning up resources when the current
 * screen is replaced. It also initializes the core singletons
 * during startup.
 */
public final class GameSession {

	static GameSession instance = new GameSession();

	/**
	 * Rebuilds the core singletons, so every list, roster and manager starts empty.
	 * DialogBox.instance must be created before its box is sized further down. The dialog box
	 * spans the screen width minus 2 and is PANEL_HEIGHT (69) pixels tall.
	 */
	static void initSingletons() {
		GameSession.sharedLists = new ItemSet();
		GameSession.sharedLists.areas = new VectorList();
		GameSession.sharedLists.areas.kind = 2;
		ShopState.reset();
		CollisionMap.instance.reset();
		TurnQueue.instance = new TurnQueue();
		Widget.activeWidgets = new VectorList();
		ScriptInterpreter.instance = new ScriptInterpreter();
		PartyRoster.instance = new PartyRoster();
		ObjectManager.instance = new ObjectManager();
		DialogBox.instance = new DialogBox();
		Inventory.inventory = new VectorList();
		Inventory.inventory.kind = 1;
		// Sets the dialog box at x = 1 with its bottom edge 15 pixels above the bottom of the
		// screen.
		Box box;
		(box = DialogBox.instance.box).setSize(GameCanvas.screenWidth - 2, DialogBox.PANEL_HEIGHT);
		box.x = 1;
		box.setBottom(GameCanvas.screenHeight - 15);
		GameSession.chatState = null;
	}

	/**
	 * Reads the slot and then the long that writeHeader places after it. Any value other than -1
	 * means the header is not usable, so the slot is reset to mode 0 instead of keeping what was
	 * read.
	 */
	static void readHeader(ByteReader reader, Slot slot) {
		Slot updated = reader.readSlot(slot);
		long marker = reader.readLong();
		if (-1L != marker)
			resetHeader(updated, 0);
	}

	/**
	 * Marks every pendingItems entry as free (-1) and starts play time from zero with the mark at
	 * the current tick, so updatePlayTime counts only from now on.
	 */
	private static Slot resetHeader(Slot slot, int mode) {
		for (int i = 0; i < slot.pendingItems.length; i++)
			slot.pendingItems[i] = -1;

		slot.playTimeMark = UiRenderer.getTickCounter();
		slot.playTime = 0L;
		slot.chapter = 0;
		slot.flags = 0;
		slot.mode = mode;
		slot.compressed = false;
		return slot;
	}

	/**
	 * Writes the save in exactly the order readSave reads it back, so any field added, removed or
	 * moved here has to be changed at the same place in readSave.
	 */
	final void writeSave(ByteWriter writer) {
		updatePlayTime(GameSession.saveHeader);
		GameSession.saveHeader.name = ChapterTitleScreen.currentChapterTitle().text;
		GameSession.writeHeader(writer, GameSession.saveHeader);
		ScriptInterpreter.instance.writeState(writer);
		Inventory.save(writer);
		MapRenderer.instance.writeState(writer);
		CollisionMap.instance.write(writer);
		writer.writeBytes(PlayerCharacter.visitedMask.bits, 0, PlayerCharacter.visitedMask.byteLength);
		writer.writeBytes(PlayerCharacter.seenMask.bits, 0, PlayerCharacter.seenMask.byteLength);
		PartyRoster.instance.write(writer);
		ObjectManager objects = ObjectManager.instance;
		// nextId is followed by two zero ints, which readSave skips with skip(8).
		writer.writeInt(objects.nextId);
		writer.writeInt(0);
		writer.writeInt(0);
		int sz = objects.size();
		writer.writeInt(sz);
		int i = 0;

		// Each entity is either a flag of true plus its uniqueId, or a flag of false plus its full
		// record; readSave uses the flag to choose findByUniqueId or Entity.readEntity.
		while (i < sz) {
			Entity entity = (Entity) objects.get(i++);

			// entities owned by the party roster are stored by id only
			if (writer.writeBoolean(PartyRoster.instance.findByUniqueId(entity.uniqueId) != null)) {
				writer.writeInt(entity.uniqueId);
				continue;
			}

			entity.write(writer);
		}

		// The turn queue is stored as its cursor, a count and one uniqueId per entry. readSave
		// resolves each id through ObjectManager.findById and leaves out ids that no longer
		// resolve.
		TurnQueue testPanel = TurnQueue.instance;
		sz = testPanel.size();
		writer.writeInt(testPanel.cursor);
		writer.writeInt(sz);

		for (i = 0; i < sz; i++) {
			Entity unitEntity = (Entity) testPanel.get(i);
			writer.writeInt(unitEntity.uniqueId);
		}

		Gamestate.instance.writeState(writer);

		// A boolean records whether chatState exists, and its text follows only when it is true.
		if (writer.writeBoolean(GameSession.chatState != null))
			GameSession.chatState.writeTo(writer);

		DialogBox.instance.writeState(writer);
		VectorList regions = GameSession.sharedLists.areas;
		i = regions.size();
		writer.writeInt(i);

		// Regions are written from the last index to the first. readSave inserts each one at index
		// 0, so the order comes back as it was: A, B, C is written as C, B, A and rebuilt as A, B,
		// C.
		while (i-- > 0) {
			Region r = (Region) regions.get(i);
			writer.writeInt(r.id);
			writer.writeBoolean(r.active);
			writer.writeBoolean(r.visited);
			writer.writeBoolean(r.cleared);
		}

		// copy of the data following the fixed-size header
		byte[] datacopy = new byte[writer.buffer.length - 1324];
		System.arraycopy(writer.buffer, 1324, datacopy, 0, datacopy.length);
		// End marker that readSave reads last; it returns true only if this is -1.
		writer.writeLong(-1L);
		SaveData.instance.save();
	}

	/**
	 * Adds the ticks since the last mark to playTime and moves the mark to now. For example, with a
	 * mark of 1000 and a clock of 1600, playTime goes up by 600. A clock that has gone backwards
	 * adds 0 instead of a negative amount.
	 */
	static Slot updatePlayTime(Slot slot) {
		long currentTime = UiRenderer.getTickCounter();
		long delta = currentTime - slot.playTimeMark;
		if (delta < 0L)
			delta = 0L;
		slot.playTime += delta;
		slot.playTimeMark = currentTime;
		return slot;
	}

	/**
	 * Header layout: a 2-byte length plus the UTF-8 name inside a fixed 256-byte field, four ints,
	 * one compressed byte, the slot buffer, two longs, pendingItems, then a -1 long. The name has to
	 * fit in 254 bytes, because a longer one runs into the fields after it.
	 */
	private static void writeHeader(ByteWriter writer, Slot slot) {
		byte[] bytes = null;

		try {
			bytes = slot.name.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The length is stored as a 2-byte short at the start of the 256-byte name field.
		short len = (short) bytes.length;
		SeededRandomUtil.writeShort(writer.buffer, writer.position, len);
		System.arraycopy(bytes, 0, writer.buffer, writer.position + 2, bytes.length);
		// The position moves by the full 256 bytes whatever the name's length, so every later
		// field keeps a fixed offset.
		writer.position += 256;
		SeededRandomUtil.writeInt(writer.buffer, writer.position, slot.mode);
		writer.position += 4;
		SeededRandomUtil.writeInt(writer.buffer, writer.position, slot.height);
		writer.position += 4;
		SeededRandomUtil.writeInt(writer.buffer, writer.position, slot.chapter);
		writer.position += 4;
		SeededRandomUtil.writeInt(writer.buffer, writer.position, slot.flags);
		writer.position += 4;
		writer.buffer[writer.position++] = (byte) (slot.compressed ? 1 : 0);
		System.arraycopy(slot.buffer, 0, writer.buffer, writer.position, slot.buffer.length);
		writer.position += slot.buffer.length;
		SeededRandomUtil.writeLong(writer.buffer, writer.position, slot.playTime);
		writer.position += 8;
		SeededRandomUtil.writeLong(writer.buffer, writer.position, slot.playTimeMark);
		writer.position += 8;

		for (int i = 0; i < slot.pendingItems.length; i++) {
			SeededRandomUtil.writeInt(writer.buffer, writer.position, slot.pendingItems[i]);
			writer.position += 4;
		}

		// Trailing -1 that readHeader checks; if it is anything else, the header read back is
		// reset.
		writer.writeLong(-1L);
	}

	/**
	 * Rewrites only the header of the current save file. It loads the whole record, writes a fresh
	 * header into a 1324-byte writer, copies it over the start of the loaded bytes and stores the
	 * result, so the body after the header stays as it was. If the file cannot be opened, nothing
	 * is written.
	 */
	final void persist() {
		RecordStorage store;
		if (!(store = new RecordStorage()).open(SaveSlotMenu.currentFile, 1))
			return;
		StreamSource inputStream;
		(inputStream = new StreamSource()).setSource(store);
		ByteReader reader;
		(reader = new ByteReader()).load(inputStream);
		byte[] buffer = reader.buffer;
		ByteWriter writer;
		(writer = new ByteWriter()).allocate(1324);
		writeHeader(writer, GameSession.saveHeader);
		System.arraycopy(writer.buffer, 0, buffer, 0, writer.buffer.length);

		RecordStorage outStore;
		(outStore = new RecordStorage()).open(SaveSlotMenu.currentFile, 0);
		outStore.writeFrom(buffer, 0, buffer.length);
		reader.release();
		store.save();
		writer.release();
		outStore.save();
		SaveData.instance.save();
	}

	/**
	 * Tears down per-game state: it unloads the map, clears the script interpreter's pools,
	 * methods and stack, and releases the party roster, player statics and shared scene. Fresh
	 * interpreter and roster instances then replace the old ones, and objects and inventory are
	 * reset.
	 */
	static void resetAll() {
		MapRenderer.instance.loadMap(-1);

		if (ScriptInterpreter.instance != null) {
			ScriptInterpreter script = ScriptInterpreter.instance;
			script.stringPool = null;

			if (script.methods != null) {
				for (int i = 0; i < script.methods.length; i++) {
					if (script.methods[i] != null)
						script.methods[i].release();

					script.methods[i] = null;
				}

				script.methods = null;
			}

			script.memory = null;
			script.registers = null;
			script.localVars = null;

			// Each frame's local variables are dropped as it is popped, before the stack itself is
			// cleared.
			while (script.stack.size() > 0) {
				Frame frame = (Frame) script.stack.pop();
				frame.localVars = null;
			}

			if (script.stack != null)
				script.stack.printDebug();

			script.stack = null;
		}

		ScriptInterpreter.instance = null;
		ScriptInterpreter.instance = new ScriptInterpreter();

		if (PartyRoster.instance != null)
			PartyRoster.instance.releaseAll();

		PartyRoster.instance = null;
		PartyRoster.instance = new PartyRoster();
		PlayerCharacter.releaseStatics();

		if (Entity.sharedScene != null)
			Entity.sharedScene.release();

		Entity.sharedScene = null;
		Entity.initSharedScene();
		ObjectManager.instance.reset();
		Inventory.inventory.clearByKind();
	}

	final void resetToTitle() {
		setScreen(new TitleMenuScreen());
	}

	/**
	 * resetAll runs after the new screen has been installed.
	 */
	final void setScreen(State screen) {
		State.current.replace(screen);
		resetAll();
	}

	/**
	 * Starts a new game in the given mode. It deletes the slot's store, resets the header, runs
	 * one step of script 9010 and seeds the registers, 50000 money and the starting items. It then
	 * picks a chapter, grants bonus items and flushes any pending items.
	 */
	final void startGame(int mode, int storyScriptId) {
		SaveSlotMenu.selectSlot(SaveData.instance.slot);
		RecordStorage.deleteStore(SaveSlotMenu.saveKeys[SaveData.instance.slot + 2]);
		resetHeader(GameSession.saveHeader, mode);
		ScriptInterpreter.instance.reset();
		State.current.replace(new BlankGameScreen());
		Gamestate.instance = (Gamestate) State.current;
		ScriptInterpreter.instance.startScriptRun((short) 9010, 0, 0, null, 0);
		ScriptInterpreter.instance.runStep();
		ScriptInterpreter.instance.setRegister(10, mode);
		ScriptInterpreter.instance.setRegister(17, 0);
		Inventory.setMoney(50000);

		// starting items: up to six (item, amount) pairs from the string table
		int offs = 26;
		for (int n = 0; n < 6; n++) {
			int itemId;
			if ((itemId = TextAndConstants.instance.getValue(offs++)) != -1) {
				int amount = TextAndConstants.instance.getValue(offs++);
				Inventory.instance.giveItem(itemId, amount);
			}
		}

		int scriptId = 9400;
		int chapter = 0;

		int tableValue;
		// The table lookup needs scriptId minus 9300 to lie between 0 and 99 (9305 gives 5). The
		// chapter is the first row that contains that value, and setting row to 100 ends the
		// search.
		if ((tableValue = scriptId - 9300) >= 0 && tableValue <= 99) {
			RecordTable table;
			(table = new RecordTable()).load(29116);

			for (int row = 0; table.hasCell(row, 0); row++) {
				int col = 0;

				while (table.hasCell(row, col)) {
					if (table.getValue(row, col++) == tableValue) {
						if (chapter <= 0)
							chapter = row;

						row = 100;
					}
				}
			}
		}

		ScriptInterpreter.instance.setRegister(1, chapter);
		WorldMapScreen.loadAreas(chapter);

		ScriptInterpreter.instance.startScript((short) scriptId, 0);

		// bonus items are stored as (game mode, type, quantity) triples
		for (int p = 0; p + 2 < GameGlobals.lengthOf(SaveData.data.bonusItems); p += 3) {
			if (SaveData.data.bonusItems[p] != -1 && SaveData.data.bonusItems[p] == GameSession.saveHeader.mode) {
				ItemStack item;
				(item = new ItemStack()).setType(SaveData.data.bonusItems[p + 1]);
				item.quantity = SaveData.data.bonusItems[p + 2];
				int slot = 0;

				// Type 149 sets the compressed flag and type 146 only saves. Any other type is
				// queued as an (id, amount) pair in the first free pendingItems slot.
				if (item.typeId == 149) {
					GameSession.saveHeader.compressed = true;
				} else if (item.typeId != 146) {
					for (; GameSession.saveHeader.pendingItems[slot] != -1; slot++) {
						;
					}

					GameSession.saveHeader.pendingItems[slot] = item.typeId;
					slot++;
					GameSession.saveHeader.pendingItems[slot] = item.quantity;
				} else {
					SaveData.instance.save();
				}

				// The mode entry is set to -1, so the same bonus cannot be granted again.
				SaveData.data.bonusItems[p] = -1;
			}
		}

		processQueue();
		SaveData.instance.save();

		// needsFlush is set by processQueue whenever pendingItems held at least one pair.
		if (needsFlush) {
			SaveSlotMenu.writeSlotFile(SaveData.instance.slot);
		}
	}

	/**
	 * Returns false before touching any state if fewer than 1412 bytes are available. Otherwise it
	 * restores everything in writeSave's order and returns whether the end marker was -1.
	 */
	final boolean readSave(ByteReader reader) {
		if (reader.available() < 1412)
			return false;

		State.current.replace(new BlankGameScreen());
		readHeader(reader, GameSession.saveHeader);
		// Moving the mark to now keeps the time between saving and loading out of the next
		// updatePlayTime.
		GameSession.saveHeader.playTimeMark = UiRenderer.getTickCounter();
		ScriptInterpreter.instance.readState(reader);
		Inventory.load(reader);
		MapRenderer.instance.readState(reader);
		CollisionMap.instance.read(reader);
		PlayerCharacter.visitedMask.read(reader);
		PlayerCharacter.seenMask.read(reader);
		PartyRoster.instance.read(reader);
		ObjectManager objMgr = ObjectManager.instance;
		objMgr.nextId = reader.readInt();
		reader.skip(8);
		int count = reader.readInt();

		while (count-- > 0) {
			Entity entity;
			// true means the entity belongs to the party roster and only its uniqueId was stored.
			if (reader.readBoolean()) {
				int id = reader.readInt();
				entity = PartyRoster.instance.findByUniqueId(id);
			} else {
				entity = Entity.readEntity(reader);
			}

			objMgr.addEntity(entity);
		}

		// Sorting happens once, after every entity has been added.
		objMgr.sortForDrawing();
		TurnQueue testPanel = TurnQueue.instance;
		testPanel.cursor = reader.readInt();
		int sz = reader.readInt();

		for (int i = 0; i < sz; i++) {
			Entity entity = ObjectManager.instance.findById(reader.readInt());

			if (entity != null)
				testPanel.add(entity);
		}

		Gamestate.instance.readState(reader);
		GameSession.chatState = null;

		if (reader.readBoolean()) {
			GameSession.chatState = new TextBuilder();
			GameSession.chatState.readFrom(reader);
		}

		DialogBox.instance.readState(reader);
		int regionCount = reader.readInt();
		GameSession.sharedLists.areas.clear();

		while (regionCount-- > 0) {
			VectorList regions = GameSession.sharedLists.areas;
			Region region = new Region();
			region.id = reader.readInt();
			region.active = reader.readBoolean();
			region.visited = reader.readBoolean();
			region.cleared = reader.readBoolean();
			// Inserting at index 0 undoes the reversed order in which writeSave stored the
			// regions.
			regions.insertFirst(region, 0);
		}

		// copy of the data following the fixed-size header
		byte[] datacopy = new byte[reader.size - 1324];
		System.arraycopy(reader.buffer, 1324, datacopy, 0, datacopy.length);
		long marker = reader.readLong();
		// Pending items are processed even when the marker check fails.
		processQueue();
		return marker == -1L;
	}

	/**
	 * Walks pendingItems as (itemId, amount) pairs and adds as many of each as the inventory
	 * accepts. A partly added pair keeps the remainder: amount 5 with 3 accepted leaves 2. A fully
	 * added pair is cleared to -1. If any pair was present, the header is persisted.
	 */
	final void processQueue() {
		needsFlush = false;

		int i = 0;
		while (i < GameGlobals.lengthOf(GameSession.saveHeader.pendingItems)) {
			int itemId;
			if ((itemId = GameSession.saveHeader.pendingItems[i]) != -1) {
				int amount = GameSession.saveHeader.pendingItems[i + 1];
				int added = -1;

				if (amount > 0)
					added = addAsManyAsFit(itemId, amount);

				if (added != amount)
					GameSession.saveHeader.pendingItems[i + 1] = amount - added;
				else {
					GameSession.saveHeader.pendingItems[i] = -1;
					GameSession.saveHeader.pendingItems[i + 1] = -1;
				}

				needsFlush = true;
			}

			i += 2;
		}

		// While compressed is set, each call tries to add one item 149.
		if (GameSession.saveHeader.compressed)
			addAsManyAsFit(149, 1);

		if (needsFlush)
			persist();

	}

	/**
	 * Tries amount, then one less, and so on down to 1, and returns the first count that addItem
	 * accepted, or 0 if it accepted none.
	 */
	private static int addAsManyAsFit(int itemId, int amount) {
		while (amount > 0 && !Inventory.instance.addItem(itemId, amount))
			amount--;

		return amount;
	}

	static boolean needsFlush;
	static TextBuilder chatState;
	static ItemSet sharedLists;
	static Slot saveHeader;
}
