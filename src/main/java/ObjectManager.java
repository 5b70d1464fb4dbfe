public final class ObjectManager extends VectorList {
	// Entity list with a unique-id counter and a secondary
	// list of objects that are only drawn.
	static ObjectManager instance;

	int nextId;
	// Never drops below 10000.

	VectorList objects;
	// Drawn before the main entity list.

	public ObjectManager() {
		super();
		this.kind = 1;
		this.nextId = 10000;
		this.objects = new VectorList();
	}

	// Takes the entity out of the list, unregisters and
	// unloads it and drops it from the test panel.
	final Entity addObject(Entity unit) {
		int index;
		// An entity not in the list is returned untouched, with no unregister or unload.
		if ((index = indexOfFrom(unit, 0)) < 0) {
			return unit;
		}
		this.removeAt(index);
		unit.unregister();
		unit.unload();
		TestPanel.instance.remove(unit);
		return unit;
	}

	/**
	 * Empties both lists and restarts the id counter; used when a game is left.
	 */
	final void reset() {
		this.clear();
		this.objects.clear();
		this.nextId = 10000;
	}

	final void broadcast() {
		// Sorting runs before each draw pass, so draw order follows the sort with key 3.
		SeededRandomUtil.INSTANCE.ensureSorted(this, 3);
	}

	final void updateAll(PlayerCharacter snapshot) {
		this.broadcast();
		int index = 0;
		// First loop: the draw-only objects
		for (int count = this.objects.size(); index < count; ++index) {
			Entity unit = (Entity) this.objects.get(index);
			if (RectUtil.rectContainsRange(unit, 0, 0,
					UiRenderer.screenWidth, UiRenderer.screenHeight)) {
				unit.draw();
			}
		}
		index = 0;
		// Second loop: main entity list
		for (int count = this.size(); index < count; ++index) {
			Entity unit = (Entity) this.get(index);
			// Skips registered entities, those outside the screen rect, and the one
			// AnimatedSprite.current points to.
			if (unit.registered || !RectUtil.rectContainsRange(unit, 0, 0,
					UiRenderer.screenWidth, UiRenderer.screenHeight)
					|| AnimatedSprite.current == unit) {
				continue;
			}
			if (unit instanceof PlayerCharacter) {
				boolean isTracked = snapshot == (PlayerCharacter) unit;
				// Only the tracked, locked player is drawn with canvas state 1/50, and that state
				// is restored right after.
				if (isTracked && unit.isLocked()) {
					Size clipRestore = SpriteCanvas.setState(1, 50);
					unit.draw();
					SpriteCanvas.applyState(clipRestore);
				} else {
					unit.draw();
				}
			} else {
				unit.draw();
			}
		}
	}

	// Find an entity whose footprint contains the given point.
	final Entity findAt(int x, int y) {
		int i = 0;
		int count = this.size();
		ShortPoint coords = new ShortPoint(0, 0);
		while (i < count) {
			Entity unit = (Entity) this.get(i++);
			// The same ShortPoint is reused for every entity to avoid one allocation per entity.
			coords = MapRenderer.instance.entityToScreen(coords, unit);
			int dx = x - coords.x;
			int dy = y - coords.y;
			ShortPoint[] frames = unit.currentFrames();
			// Frame arrays must end with a null entry; one with no null would run past its end.
			for (int j = 0; frames[j] != null; j++) {
				// A hit needs the exact offset to match a frame point, not a point inside a box.
				if (dx == frames[j].x && dy == frames[j].y) {
					return unit;
				}
			}
		}
		return null;
	}

	final Entity findByKind(int subtype) {
		int count = this.size();
		int idx = 0;
		while (idx < count) {
			Entity unit = (Entity) this.get(idx++);
			if (unit.subtype == subtype) {
				return unit;
			}
		}
		return null;
	}

	// Same hit test as findAt, taking a position.
	final Entity findAtPoint(ShortPoint coords) {
		return this.findAt(coords.x, coords.y);
	}

	final Entity findById(int uniqueId) {
		// searches by generated ID
		int i = 0;
		for (int count = this.size(); i < count; ++i) {
			Entity unit = (Entity) this.get(i);
			if (unit.uniqueId != uniqueId) {
				continue;
			}
			return unit;
		}
		return null;
	}

	final PlayerCharacter getActorByKind(int subtype) {
		Entity unit = this.findByKind(subtype);
		if (null != unit) {
			return unit.asActor();
		}
		return null;
	}

	final PlayerCharacter getActorAt(ShortPoint pos) {
		Entity unit = this.findAt(pos.x, pos.y);
		if (null != unit && unit.asSpecial() == null) {
			PlayerCharacter nt = unit.asActor();
			return nt;
		}
		return null;
	}

	final PlayerCharacter getActorById(int uniqueId) {
		Entity unit = this.findById(uniqueId);
		if (unit != null) {
			return unit.asActor();
		}
		return null;
	}

	/**
	 * Walks from the last entity back; returns true only when every entity is idle and false at
	 * the first busy one.
	 */
	final boolean isIdle() {
		int i = this.size();
		int sp = i;
		boolean idle;
		do {
			if (sp-- <= 0) {
				return true;
			}
			Entity unit = (Entity) this.get(sp);
			idle = true;
			if (unit.children.size() > 0) {
				idle = false;
			} else if (unit.pending.size() > 0) {
				idle = false;
			} else if (unit.animator != null) {
				idle = false;
			} else if (unit.children.size() > 0) {
				idle = false;
			} else {
				// State 0 is idle and states 3 and 11 are busy; any other state is idle once
				// isPaused (the entity's wait for its state to finish) gives false.
				switch (unit.state) {
				case 0:
					idle = true;
					break;
				case 3:
				case 11:
					idle = false;
					break;
				default:
					idle = !unit.isPaused();
				}
			}
		} while (idle);

		return false;
	}

	/** Party member n (InventoryPanel's roster order) when it is on the map, else null. */
	final PlayerCharacter partyMember(int n) {
		Entity member = (Entity) InventoryPanel.instance.items.get(n);
		if (member == null || this.findExisting(member) == null) {
			return null;
		}
		return member.asActor();
	}

	final Entity findExisting(Entity unit) {
		return this.indexOfFrom(unit, 0) >= 0 ? unit : null;
	}

	/**
	 * The index-th map object (kind 0) of the given type, counting from 0 in list order, or null.
	 */
	final Entity find(int type, int index) {
		int count = this.size();
		for (int i = 0; i < count; ++i) {
			Entity unit = (Entity) this.get(i);
			if (unit.kind == 0 && unit.subtype == type && index-- == 0) {
				return unit;
			}
		}
		return null;
	}

	// Next id (at least 10000) that no listed entity uses yet
	static int allocateId() {
		int i;
		int count;
		int id;
		do {
			i = 0;
			count = instance.size();
			// The counter goes up before use, so the first id handed out is 10001.
			++instance.nextId;
			// After int overflow the counter wraps negative, and this puts it back to 10000.
			if (instance.nextId < 10000) {
				instance.nextId = 10000;
			}
			id = instance.nextId;
			for (; i < count; ++i) {
				Entity t = (Entity) instance.get(i);
				if (id == t.uniqueId) {
					break;
				}
			}
		} while (i < count);

		return id;
	}
	
	final Entity spawn(int kind, int subtype, int group, int x, int y) {
		Entity entity;
		ShortPoint pos;
		(pos = new ShortPoint(0, 0)).x = (short)x;
		pos.y = (short)y;

		// Spawned entities always use kind 1; the kind argument is ignored
		int spawnKind = 1;
		switch(spawnKind) {
			case 1:
				entity = InventoryPanel.instance.findById(subtype);
				break;
			default:entity = null; break;
		
		}
		// An inventory entity not already in this list is handed back to InventoryPanel instead of
		// being created.
		if (entity != null && this.findExisting(entity) != entity) {
			InventoryPanel.activate(entity, pos);
			return entity;
		} else {
			// remove() here loads the entity if needed, marks it dirty and appends it to the list.
			entity = Entity.create(spawnKind, subtype, group, 5);
			entity.placeAt(pos);
			this.remove(entity);
			return entity;
		}
	}

	final void register(Entity unit) {
		// Entities that InventoryPanel holds stay in the list.
		if (InventoryPanel.instance.contains(unit)) {
			return;
		}
		addObject(unit);
	}

	// Walks the list backward, advancing each entity's frame.
	// Entities in state 12 are passed to register(), except
	// kind 1 entities whose hp is not 1.
	final void cleanup() {
		int i = size();
		// Walking backward keeps indices valid when register removes the current entity.
		while (i-- > 0) {
			Entity unit = (Entity) this.get(i);
			unit.nextFrame();
			if (unit.state != 12
					|| unit.kind == 1 && unit.hp != 1)
				continue;
			this.register(unit);
		}
	}

	// Loads the entity if needed, marks it dirty and
	// appends it to the list.
	final void remove(Entity unit) {

		if (!unit.active) {
			unit.load();
		}
		unit.markDirty();
		add(unit);
	}
}
