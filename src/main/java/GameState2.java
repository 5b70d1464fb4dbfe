/**
 * Singleton responsible for persisting and restoring game
 * state. This includes writing the current state into the
 * save buffer, restoring all game objects from a previously
 * saved buffer, and cleaning up resources when the current
 * screen is replaced. It also initializes the core singletons
 * during startup.
 */
public final class GameState2 {

	static GameState2 instance = new GameState2();

	static void initSingletons() {
		GameState2.connection = new ItemSet();
		GameState2.connection.areas = new VectorList();
		GameState2.connection.areas.kind = 2;
		Audio.reset();
		TurnQueue.instance = new TurnQueue();
		Widget.manager = new VectorList();
		ScriptInterpreter.instance = new ScriptInterpreter();
		PartyRoster.instance = new PartyRoster();
		ObjectManager.instance = new ObjectManager();
		DialogBox.instance = new DialogBox();
		Inventory.inventory = new VectorList();
		Inventory.inventory.kind = 1;
		Box box;
		(box = DialogBox.instance.box).setSize(GameCanvas.screenWidth - 2, DialogBox.PANEL_HEIGHT);
		box.x = 1;
		box.setBottom(GameCanvas.screenHeight - 15);
		GameState2.chatState = null;
	}

	static void loadState(ByteReader g, Slot slot) {
		Slot updated = g.readRecord(slot);
		long marker = g.readLong();
		if (-1L != marker)
			resetState(updated, 0);
	}

	private static Slot resetState(Slot slot, int first) {
		for (int i = 0; i < slot.table.length; i++)
			slot.table[i] = -1;

		slot.bytesOut = UiRenderer.getTickCounter();
		slot.bytesIn = 0L;
		slot.depth = 0;
		slot.flags = 0;
		slot.width = first;
		slot.compressed = false;
		return slot;
	}

	/**
	 * Writes the whole game in a fixed order; readSave must read the same fields in the same
	 * order, so adding, removing or reordering a write here breaks every existing save.
	 */
	final void writeSave(ByteWriter xe) {
		// Play time is added up before the header is written, so the saved total includes the time
		// up to this save.
		updatePlayTime(GameState2.saveState);
		GameState2.saveState.name = ChapterTitleScreen.currentChapterTitle().text;
		GameState2.writeState(xe, GameState2.saveState);
		ScriptInterpreter.instance.writeState(xe);
		Inventory.save(xe);
		MapRenderer.instance.writeState(xe);
		CollisionMap.instance.write(xe);
		xe.writeBytes(PlayerCharacter.visitedMask.bits, 0, PlayerCharacter.visitedMask.byteLength);
		xe.writeBytes(PlayerCharacter.seenMask.bits, 0, PlayerCharacter.seenMask.byteLength);
		PartyRoster.instance.write(xe);
		ObjectManager obj_mgr = ObjectManager.instance;
		xe.writeInt(obj_mgr.nextId);
		// Two zero ints are written after nextId, but readSave reads only nextId before the entity
		// count, so the two readers do not line up field for field.
		xe.writeInt(0);
		xe.writeInt(0);
		int sz = obj_mgr.size();
		xe.writeInt(sz);
		int i = 0;

		// Each entity is either a flag of true plus its uniqueId, or a flag of false plus its full
		// record; readSave uses the flag to choose findByKind or Entity.read.
		while (i < sz) {
			Entity unitaff = (Entity) obj_mgr.get(i++);

			// entities owned by the inventory panel are stored by id only
			if (xe.writeBoolean(PartyRoster.instance.findByUniqueId(unitaff.uniqueId) != null)) {
				xe.writeInt(unitaff.uniqueId);
				continue;
			}

			unitaff.write(xe);
		}

		TurnQueue testPanel = TurnQueue.instance;
		sz = testPanel.size();
		xe.writeInt(testPanel.cursor);
		xe.writeInt(sz);

		for (i = 0; i < sz; i++) {
			Entity unitEntity = (Entity) testPanel.get(i);
			xe.writeInt(unitEntity.uniqueId);
		}

		Gamestate.instance.writeState(xe);

		if (xe.writeBoolean(GameState2.chatState != null))
			GameState2.chatState.writeTo(xe);

		DialogBox.instance.writeState(xe);
		VectorList regions = GameState2.connection.areas;
		// Regions are written from the last index down to zero; readSave puts each one in with
		// insertFirst, which brings the list back in its first order.
		i = regions.size();
		xe.writeInt(i);

		while (i-- > 0) {
			Region r = (Region) regions.get(i);
			xe.writeInt(r.id);
			xe.writeBoolean(r.active);
			xe.writeBoolean(r.visited);
			xe.writeBoolean(r.cleared);
		}

		// copy of the data following the fixed-size header
		byte[] datacopy = new byte[xe.buffer.length - 1324];
		System.arraycopy(xe.buffer, 1324, datacopy, 0, datacopy.length);
		// The -1 end marker is what readSave checks for its return value.
		xe.writeLong(-1L);
		SaveData.instance.save();
	}

	/**
	 * Adds the ticks since the last mark to bytesIn and moves the mark to now. For example, with a
	 * mark of 1000 and a clock of 1600, bytesIn goes up by 600. A clock that has gone backwards
	 * adds 0 instead of a negative amount.
	 */
	static Slot updatePlayTime(Slot slot) {
		long currentTime = UiRenderer.getTickCounter();
		long delta = currentTime - slot.bytesOut;
		if (delta < 0L)
			delta = 0L;
		slot.bytesIn += delta;
		slot.bytesOut = currentTime;
		return slot;
	}

	/**
	 * Header layout: a 2-byte length plus the UTF-8 name inside a fixed 256-byte field, four ints,
	 * one compressed byte, the slot buffer, two longs, the table, then a -1 long. The name has to
	 * fit in 254 bytes, because a longer one runs into the fields after it.
	 */
	private static void writeState(ByteWriter xe, Slot slot) {
		byte[] bytes = null;

		try {
			bytes = slot.name.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the encoding failed, bytes is still null here and this line throws.
		short len = (short) bytes.length;
		SeededRandomUtil.writeShort(xe.buffer, xe.position, len);
		System.arraycopy(bytes, 0, xe.buffer, xe.position + 2, bytes.length);
		// Moves past the whole 256-byte name field, whatever length the name has.
		xe.position += 256;
		SeededRandomUtil.writeInt(xe.buffer, xe.position, slot.width);
		xe.position += 4;
		SeededRandomUtil.writeInt(xe.buffer, xe.position, slot.height);
		xe.position += 4;
		SeededRandomUtil.writeInt(xe.buffer, xe.position, slot.depth);
		xe.position += 4;
		SeededRandomUtil.writeInt(xe.buffer, xe.position, slot.flags);
		xe.position += 4;
		xe.buffer[xe.position++] = (byte) (slot.compressed ? 1 : 0);
		System.arraycopy(slot.buffer, 0, xe.buffer, xe.position, slot.buffer.length);
		xe.position += slot.buffer.length;
		SeededRandomUtil.writeLong(xe.buffer, xe.position, slot.bytesIn);
		xe.position += 8;
		SeededRandomUtil.writeLong(xe.buffer, xe.position, slot.bytesOut);
		xe.position += 8;

		for (int i = 0; i < slot.table.length; i++) {
			SeededRandomUtil.writeInt(xe.buffer, xe.position, slot.table[i]);
			xe.position += 4;
		}

		xe.writeLong(-1L);
	}

	/**
	 * Writes only the header again: the stored file is read, its first 1324 bytes are replaced
	 * with a fresh header, and the result is written back. If the file cannot be opened, nothing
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
		writeState(writer, GameState2.saveState);
		// The header must fit in the buffer that was read back; a stored file shorter than 1324
		// bytes makes this copy throw.
		System.arraycopy(writer.buffer, 0, buffer, 0, writer.buffer.length);

		RecordStorage outStore;
		(outStore = new RecordStorage()).open(SaveSlotMenu.currentFile, 0);
		outStore.writeFrom(buffer, 0, buffer.length);
		reader.reset();
		store.save();
		writer.release();
		outStore.save();
		SaveData.instance.save();
	}

	static void resetAll() {
		MapRenderer.instance.loadMap(-1);

		if (ScriptInterpreter.instance != null) {
			ScriptInterpreter script = ScriptInterpreter.instance;
			script.globalData = null;

			if (script.scripts != null) {
				for (int i = 0; i < script.scripts.length; i++) {
					if (script.scripts[i] != null)
						script.scripts[i].release();

					script.scripts[i] = null;
				}

				script.scripts = null;
			}

			script.code = null;
			script.registers = null;
			script.localVars = null;

			while (script.stack.size() > 0) {
				Frame state = (Frame) script.stack.pop();
				state.localVars = null;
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
	 * The new screen goes in before resetAll, so the old one's resources are released after it has
	 * been replaced.
	 */
	final void setScreen(State screen) {
		State screenMgr = State.current;
		screenMgr.replace2(screen);
		resetAll();
	}

	final void startGame(int mapId, int difficulty) {
		SaveSlotMenu.selectSlot(SaveData.instance.slot);
		// Starting a game removes the stored data under the key at the selected slot plus 2.
		RecordStorage.deleteStore(SaveSlotMenu.saveKeys[SaveData.instance.slot + 2]);
		resetState(GameState2.saveState, mapId);
		ScriptInterpreter.instance.reset();
		State.current.replace2(new BlankGameScreen());
		Gamestate.instance = (Gamestate) State.current;
		ScriptInterpreter.instance.startScriptRun((short) 9010, 0, 0, null, 0);
		ScriptInterpreter.instance.runStep();
		ScriptInterpreter.instance.setRegister(10, mapId);
		ScriptInterpreter.instance.setRegister(17, 0);
		Inventory.setMoney(50000);

		// starting items: up to six (item, amount) pairs from the string table
		int offs = 26;
		for (int n = 0; n < 6; n++) {
			int itemId;
			if ((itemId = StringTable2.instance.getValue(offs++)) != -1) {
				int amount = StringTable2.instance.getValue(offs++);
				Inventory.instance.giveItem(itemId, amount);
			}
		}

		int scriptId = 9400;
		int chapter = 0;

		int tableValue;
		// With scriptId fixed at 9400, tableValue is 100, so this search is skipped and chapter
		// stays 0.
		if ((tableValue = scriptId - 9300) >= 0 && tableValue <= 99) {
			RecordTable table;
			(table = new RecordTable()).load(29116);

			for (int row = 0; table.hasCell(row, 0); row++) {
				int col = 0;

				while (table.hasCell(row, col)) {
					if (table.getValue(row, col++) == tableValue) {
						if (chapter <= 0)
							chapter = row;

						// Setting row to 100 ends the outer loop after the first match.
						row = 100;
					}
				}
			}
		}

		ScriptInterpreter.instance.setRegister(1, chapter);
		WorldMapScreen.loadAreas(chapter);

		ScriptInterpreter.instance.startScript((short) scriptId, 0);

		// pending items are stored as (target slot, type, quantity) triples
		for (int p = 0; p + 2 < ArrayUtil.lengthOf(SaveData.data.labels); p += 3) {
			if (SaveData.data.labels[p] != -1 && SaveData.data.labels[p] == GameState2.saveState.width) {
				ItemStack item;
				(item = new ItemStack()).setType(SaveData.data.labels[p + 1]);
				item.quantity = SaveData.data.labels[p + 2];
				int slot = 0;

				if (item.typeId == 149) {
					GameState2.saveState.compressed = true;
				} else if (item.typeId != 146) {
					// If there is no -1 entry, this scan runs past the end of the table.
					for (; GameState2.saveState.table[slot] != -1; slot++) {
						;
					}

					GameState2.saveState.table[slot] = item.typeId;
					slot++;
					GameState2.saveState.table[slot] = item.quantity;
				} else {
					SaveData.instance.save();
				}

				SaveData.data.labels[p] = -1;
			}
		}

		processQueue();
		SaveData.instance.save();

		if (needsFlush) {
			SaveSlotMenu.writeSlotFile(SaveData.instance.slot);
		}
	}

	final boolean readSave(ByteReader g) {
		// Saves shorter than 1412 bytes are turned down before any state is changed.
		if (g.read() < 1412)
			return false;

		State.current.replace2(new BlankGameScreen());
		loadState(g, GameState2.saveState);
		// Resets the play-time mark to now, so time spent while the game was not loaded is never
		// counted.
		GameState2.saveState.bytesOut = UiRenderer.getTickCounter();
		ScriptInterpreter.instance.readState(g);
		Inventory.load(g);
		MapRenderer.instance.readState(g);
		CollisionMap.instance.read(g);
		PlayerCharacter.visitedMask.read(g);
		PlayerCharacter.seenMask.read(g);
		PartyRoster.instance.read(g);
		ObjectManager objMgr = ObjectManager.instance;
		objMgr.nextId = g.readInt();
		g.setMode(8);
		int count = g.readInt();

		while (count-- > 0) {
			Entity entity;
			if (g.readBoolean()) {
				int id = g.readInt();
				entity = PartyRoster.instance.findByUniqueId(id);
			} else {
				entity = Entity.readEntity(g);
			}

			objMgr.addEntity(entity);
		}

		objMgr.sortForDrawing();
		TurnQueue testPanel = TurnQueue.instance;
		testPanel.cursor = g.readInt();
		int sz = g.readInt();

		for (int i = 0; i < sz; i++) {
			Entity entity = ObjectManager.instance.findById(g.readInt());

			if (entity != null)
				testPanel.add(entity);
		}

		Gamestate.instance.readState(g);
		GameState2.chatState = null;

		if (g.readBoolean()) {
			GameState2.chatState = new TextBuilder();
			GameState2.chatState.readFrom(g);
		}

		DialogBox.instance.readState(g);
		int regionCount = g.readInt();
		GameState2.connection.areas.clear();

		while (regionCount-- > 0) {
			VectorList regions = GameState2.connection.areas;
			Region region = new Region();
			region.id = g.readInt();
			region.active = g.readBoolean();
			region.visited = g.readBoolean();
			region.cleared = g.readBoolean();
			regions.insertFirst(region, 0);
		}

		// copy of the data following the fixed-size header
		byte[] datacopy = new byte[g.size - 1324];
		System.arraycopy(g.buffer, 1324, datacopy, 0, datacopy.length);
		long marker = g.readLong();
		processQueue();
		// Returns true only if the end marker was found where it was expected.
		return marker == -1L;
	}

	/**
	 * Table entries are (item, amount) pairs. For each pair, the code tries to add the items; a
	 * pair whose amount was fully handed over is cleared, otherwise it keeps the amount that
	 * remains. For example, a pair of (7, 5) where 3 could be added becomes (7, 2). Any pair that
	 * was there makes needsFlush true, and the header is then saved again.
	 */
	final void processQueue() {
		needsFlush = false;

		int i = 0;
		while (i < ArrayUtil.lengthOf(GameState2.saveState.table)) {
			int idx1;
			if ((idx1 = GameState2.saveState.table[i]) != -1) {
				int idx2 = GameState2.saveState.table[i + 1];
				int r = -1;

				if (idx2 > 0)
					r = findAvailable(idx1, idx2);

				if (r != idx2)
					GameState2.saveState.table[i + 1] = idx2 - r;
				else {
					GameState2.saveState.table[i] = -1;
					GameState2.saveState.table[i + 1] = -1;
				}

				needsFlush = true;
			}

			i += 2;
		}

		if (GameState2.saveState.compressed)
			findAvailable(149, 1);

		if (needsFlush)
			persist();

	}

	/**
	 * Tries amt, then amt minus 1, and so on down to 1, and returns the first count that addItem
	 * accepted, or 0 if it accepted none.
	 */
	private static int findAvailable(int idx1, int amt) {
		while (amt > 0 && !Inventory.instance.addItem(idx1, amt))
			amt--;

		return amt;
	}

	static boolean needsFlush;
	static TextBuilder chatState;
	static ItemSet connection;
	static Slot saveState;
}
