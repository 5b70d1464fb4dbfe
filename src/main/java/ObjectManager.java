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
	// unloads it and drops it from the turn queue.
	final Entity removeEntity(Entity entity) {
		int index;
		// An entity not in the list is returned untouched, with no unregister or unload.
		if ((index = indexOfFrom(entity, 0)) < 0) {
			return entity;
		}
		this.removeAt(index);
		entity.unregister();
		entity.unload();
		TurnQueue.instance.remove(entity);
		return entity;
	}

	/**
	 * Empties both lists and restarts the id counter; used when a game is left.
	 */
	final void reset() {
		this.clear();
		this.objects.clear();
		this.nextId = 10000;
	}

	final void sortForDrawing() {
		// Sorting runs before each draw pass, so draw order follows the sort with key 3.
		SeededRandomUtil.INSTANCE.ensureSorted(this, 3);
	}

	final void drawAll(PlayerCharacter highlighted) {
		this.sortForDrawing();
		int index = 0;
		// First loop: the draw-only objects
		for (int count = this.objects.size(); index < count; ++index) {
			Entity entity = (Entity) this.objects.get(index);
			if (RectUtil.rectContainsRange(entity, 0, 0,
					UiRenderer.screenWidth, UiRenderer.screenHeight)) {
				entity.draw();
			}
		}
		index = 0;
		// Second loop: main entity list
		for (int count = this.size(); index < count; ++index) {
			Entity entity = (Entity) this.get(index);
			// Skips registered entities, those outside the screen rect, and the one
			// AnimatedSprite.current points to.
			if (entity.registered || !RectUtil.rectContainsRange(entity, 0, 0,
					UiRenderer.screenWidth, UiRenderer.screenHeight)
					|| AnimatedSprite.current == entity) {
				continue;
			}
			if (entity instanceof PlayerCharacter) {
				boolean isTracked = highlighted == entity;
				// Only the tracked, locked player is drawn with canvas state 1/50, and that state
				// is restored right after.
				if (isTracked && entity.isLocked()) {
					BlendState clipRestore = SpriteCanvas.setState(1, 50);
					entity.draw();
					SpriteCanvas.applyState(clipRestore);
				} else {
					entity.draw();
				}
			} else {
				entity.draw();
			}
		}
	}

	// Find an entity whose footprint contains the given point.
	final Entity findAt(int x, int y) {
		int i = 0;
		int count = this.size();
		ShortPoint coords = new ShortPoint(0, 0);
		while (i < count) {
			Entity entity = (Entity) this.get(i++);
			// The same ShortPoint is reused for every entity to avoid one allocation per entity.
			coords = MapRenderer.instance.entityToScreen(coords, entity);
			int dx = x - coords.x;
			int dy = y - coords.y;
			ShortPoint[] frames = entity.currentFrames();
			// Frame arrays must end with a null entry; one with no null would run past its end.
			for (int j = 0; frames[j] != null; j++) {
				// A hit needs the exact offset to match a frame point, not a point inside a box.
				if (dx == frames[j].x && dy == frames[j].y) {
					return entity;
				}
			}
		}
		return null;
	}

	final Entity findByKind(int subtype) {
		int count = this.size();
		int idx = 0;
		while (idx < count) {
			Entity entity = (Entity) this.get(idx++);
			if (entity.subtype == subtype) {
				return entity;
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
			Entity entity = (Entity) this.get(i);
			if (entity.uniqueId != uniqueId) {
				continue;
			}
			return entity;
		}
		return null;
	}

	final PlayerCharacter getActorByKind(int subtype) {
		Entity entity = this.findByKind(subtype);
		if (null != entity) {
			return entity.asActor();
		}
		return null;
	}

	final PlayerCharacter getActorAt(ShortPoint pos) {
		Entity entity = this.findAt(pos.x, pos.y);
		if (null != entity && entity.asSpecial() == null) {
			return entity.asActor();
		}
		return null;
	}

	final PlayerCharacter getActorById(int uniqueId) {
		Entity entity = this.findById(uniqueId);
		if (entity != null) {
			return entity.asActor();
		}
		return null;
	}

	/**
	 * Walks from the last entity back; returns true only when every entity is idle and false at
	 * the first busy one.
	 */
	final boolean isIdle() {
		int sp = this.size();
		boolean idle;
		do {
			if (sp-- <= 0) {
				return true;
			}
			Entity entity = (Entity) this.get(sp);
			idle = true;
			if (entity.children.size() > 0) {
				idle = false;
			} else if (entity.pending.size() > 0) {
				idle = false;
			} else if (entity.damageDisplay != null) {
				idle = false;
			} else if (entity.children.size() > 0) {
				idle = false;
			} else {
				// State 0 is idle and states 3 and 11 are busy; any other state is idle once
				// isPaused (the entity's wait for its state to finish) gives false.
				switch (entity.state) {
				case 0:
					idle = true;
					break;
				case 3:
				case 11:
					idle = false;
					break;
				default:
					idle = !entity.isRunning();
				}
			}
		} while (idle);

		return false;
	}

	/** Party member n (PartyRoster's roster order) when it is on the map, else null. */
	final PlayerCharacter partyMember(int n) {
		Entity member = (Entity) PartyRoster.instance.members.get(n);
		if (member == null || this.findExisting(member) == null) {
			return null;
		}
		return member.asActor();
	}

	final Entity findExisting(Entity entity) {
		return this.indexOfFrom(entity, 0) >= 0 ? entity : null;
	}

	/**
	 * The index-th map object (kind 0) of the given type, counting from 0 in list order, or null.
	 */
	final Entity find(int type, int index) {
		int count = this.size();
		for (int i = 0; i < count; ++i) {
			Entity entity = (Entity) this.get(i);
			if (entity.kind == 0 && entity.subtype == type && index-- == 0) {
				return entity;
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
				entity = PartyRoster.instance.findById(subtype);
				break;
			default:entity = null; break;
		
		}
		// An inventory entity not already in this list is handed back to PartyRoster instead of
		// being created.
		if (entity != null && this.findExisting(entity) != entity) {
			PartyRoster.activate(entity, pos);
			return entity;
		} else {
			// addEntity() here loads the entity if needed, marks it dirty and appends it to the list.
			entity = Entity.create(spawnKind, subtype, group, 5);
			entity.placeAt(pos);
			this.addEntity(entity);
			return entity;
		}
	}

	final void discard(Entity entity) {
		// Entities that PartyRoster holds stay in the list.
		if (PartyRoster.instance.contains(entity)) {
			return;
		}
		removeEntity(entity);
	}

	// Walks the list backward, advancing each entity's frame.
	// Entities in state 12 are passed to discard(), except
	// kind 1 entities whose hp is not 1.
	final void cleanup() {
		int i = size();
		// Walking backward keeps indices valid when discard removes the current entity.
		while (i-- > 0) {
			Entity entity = (Entity) this.get(i);
			entity.nextFrame();
			if (entity.state != 12
					|| entity.kind == 1 && entity.hp != 1)
				continue;
			this.discard(entity);
		}
	}

	// Loads the entity if needed, marks it dirty and
	// appends it to the list.
	final void addEntity(Entity entity) {

		if (!entity.active) {
			entity.load();
		}
		entity.markDirty();
		add(entity);
	}
}
