/**
 * Runs one unit's turn on the tile map as a state machine, and every method takes the unit to work
 * on. changeState runs the exit action of pc.pendingStep and then the entry action of the new
 * step, chaining through states in one call until an entry returns. update is then called to
 * advance the settled step. Planning fills pc.terrainInfo with an ActionPlan whose kind (20
 * approach, 30 move then strike, 40 strike in place) is mapped to further states. buildPath turns
 * the breadth layers from expandMoveRange into a queue of step directions, and update walks that
 * queue. Temporary CollisionMap cell bits and the static PlayerCharacter.sharedTiles list are
 * shared between calls, so each mark must be cleared by its paired method. save and load must keep
 * the same field order.
 */
public final class UnitMover {
	/**
	 * Read when entering states 2 and 10. When set, entering 2 skips collecting and marking enemy
	 * zones, and entering 10 clears the reached marks of the move range. Nothing in this class
	 * sets it.
	 */
	boolean cancelRequested = false;

	static UnitMover INSTANCE = new UnitMover();

	/**
	 * Plans a move toward goal. The front slot's offsets are placed around goal, and among those
	 * cells that carry bit 16 (reached this turn) the one nearest the unit is picked. The plan
	 * runs from that cell to goal, facing opposite to the phase of the chosen offset. For a kind 0
	 * route, a copy rotated one step is iterated instead, and that copy is cleared at the end. If
	 * no cell qualifies, the plan starts from the (1000, 1000) sentinel with oppositeDir(4).
	 */
	static void planApproach(PlayerCharacter pc, ShortPoint goal) {
		ShortPoint loc = new ShortPoint(0, 0);
		ShortPoint candidate = new ShortPoint(0, 0);
		ShortPoint bestSpot = new ShortPoint(0, 0);
		int bestDirection = 4;
		Route copiedRoute = null;
		Route route = pc.currentSkill.getFrontSlot();
		ShortPoint startPoint = pc.fillPosition(loc);
		RoutePointCursor iter;

		if (route.kind == 0) {
			Route rotated = new Route();
			int count = route.points.size();
			int st = 0;
			rotated.kind = 0;
			rotated.routeId = 0;
			// This is a do-while, so get(0) is read before count is checked, and the route must
			// hold at least one point.
			do {
				ShortPoint copied = Vectors.copy((ShortPoint) route.points.get(st));
				Vectors.rotate(copied, 1);
				rotated.points.add(copied);
			} while (++st < count);
			copiedRoute = rotated;
			iter = (RoutePointCursor) rotated.pointIterator();
		} else {
			iter = (RoutePointCursor) route.pointIterator();
		}

		// Sentinel far from any map cell, so the first reached candidate nearer than it replaces
		// it.
		bestSpot.x = 1000;
		bestSpot.y = 1000;

		// next() runs before hasNext is tested, so an empty route cannot pass through here.
		do {
			ShortPoint p = (ShortPoint) iter.next();
			candidate.x = p.x;
			candidate.y = p.y;
			Vectors.addVec(candidate, goal);

			// The comparison is strict, so of two candidates at equal distance the earlier one in
			// route order is kept.
			if (CollisionMap.instance.hasFlags(candidate, 16)
					&& SeededRandomUtil.INSTANCE.distanceBetween(startPoint, bestSpot) > SeededRandomUtil.INSTANCE.distanceBetween(startPoint, candidate)) {
				bestSpot.x = candidate.x;
				bestSpot.y = candidate.y;
				bestDirection = iter.phase();
			}
		} while (iter.inner.hasNext());

		// bestDirection is still 4 when no candidate qualified, and oppositeDir then receives 4.
		pc.terrainInfo = new ActionPlan();
		pc.terrainInfo.set(bestSpot, goal, CollisionMap.oppositeDir(bestDirection), pc.currentSkill);

		if (copiedRoute != null)
			copiedRoute.clear();
	}

	/**
	 * Advances the settled step once. Each state change returns the result of changeState, and the
	 * bottom returns true. The loop only repeats through the continue in the walking branch, so
	 * one call can finish a step and start the next one.
	 */
	final boolean update(PlayerCharacter pc) {
		while (true) {
			switch (pc.pendingStep) {
			// Search state. It first looks for a tile from which the current skill reaches any
			// object. Failing that, it gathers the in-range actors from sharedTiles and picks one
			// by getTargetPriority. It then plans against that actor, going to 12 on success and
			// to 22, the end of the turn, otherwise.
			case 9: {
				ActionPlan info;
				if ((info = findAttackSpot(pc, null)) != null) {
					pc.terrainInfo = info;
					return changeState(pc, 12);
				}

				// spriteRefs is reused as the candidate list for this search and is cleared first
				// so that earlier hits are not counted.
				pc.spriteRefs.clear();
				int st = 0;
				while (st < PlayerCharacter.sharedTiles.size()) {
					PlayerCharacter enemy = (PlayerCharacter) PlayerCharacter.sharedTiles.get(st++);
					if (pc.isInRange(enemy)) {
						pc.spriteRefs.add(SpriteRef.wrap(enemy));
					}
				}

				ActionPlan found;
				if (!pc.spriteRefs.isEmpty()) {
					VectorList candidates = pc.spriteRefs;
					PlayerCharacter target = null;
					int count = candidates.size();
					// Bounds start at the extremes and the comparisons are strict, so ties keep
					// the earlier candidate. For priority 1 with hp 40 then 25, min goes from
					// maxValue to 40 to 25, and the unit with 25 is chosen.
					int min = GameGlobals.maxValue;
					int score = 0;
					int max = GameGlobals.minValue;
					ShortPoint loc = new ShortPoint(0, 0);
					ShortPoint candidatePos = new ShortPoint(0, 0);
					int index = 0;
					ShortPoint orgPos = pc.fillPosition(loc);
					// Priorities 0 (distance) and 1 (hp) choose the lowest score, and every other
					// priority chooses the highest.
					boolean pickHighest;
					switch (pc.getTargetPriority()) {
					case 0:
					case 1:
						pickHighest = false;
						break;
					default:
						pickHighest = true;
						break;
					}

					while (index < count) {
						PlayerCharacter candidate = ((SpriteRef) candidates.get(index++)).getActor();
						if (candidate != null) {
							switch (pc.getTargetPriority()) {
							case 0:
								candidatePos = candidate.fillPosition(candidatePos);
								score = SeededRandomUtil.INSTANCE.distanceBetween(orgPos, candidatePos);
								break;
							case 1:
								score = candidate.stats.hp;
								break;
							case 2:
								score = candidate.stats.current.attackMax;
								break;
							case 3:
								score = candidate.stats.current.defense;
								break;
							case 4:
								score = candidate.stats.current.speed;
								break;
							case 5:
								score = candidate.stats.current.special;
								break;
							default:
								break;
							}

							if (pickHighest) {
								if (max < score) {
									target = candidate;
									max = score;
								}
								continue;
							}
							if (min > score) {
								target = candidate;
								min = score;
							}
						}
					}
					found = planAgainst(pc, target);
				} else {
					found = null;
				}

				if (found != null) {
					pc.terrainInfo = found;
					return changeState(pc, 12);
				}
				return changeState(pc, 22);
			}

			// Runs only while move points remain, and otherwise moves to state 5 to try the next
			// skill. For each reachable tile it records which entities the front slot reaches from
			// that tile. It then takes the first record whose entity is the target and plans to
			// walk there and strike (17). Without such a record it plans only to walk (15).
			case 14: {
				if (pc.getScreenTiles() <= 0) {
					return changeState(pc, 5);
				}

				Entity target = pc.targetRef.findSprite();
				VectorList list = new VectorList();
				ObjectCursor cursor = VectorList.iterator(pc.spriteRight);
				Route route = pc.currentSkill.getFrontSlot();
				ShortPoint loc = new ShortPoint(0, 0);
				VectorList marked = new VectorList();

				while (cursor.hasNext()) {
					ShortPoint tile = (ShortPoint) cursor.next();
					if (CollisionMap.instance.inBounds(tile)) {
						ObjectCursor offsets = route.pointIterator();
						while (offsets.hasNext()) {
							ShortPoint offset = (ShortPoint) offsets.next();
							loc.x = tile.x;
							loc.y = tile.y;
							loc = Vectors.addVec(loc, offset);

							// Mask 0x102 tests bits 2 and 256 together. The cell must have bit 2
							// set and bit 256 clear, so each cell is recorded only for the first
							// reachable tile that reaches it.
							if (CollisionMap.instance.inBounds(loc) && (CollisionMap.instance.cellOf(loc) & 0x102) == 2) {
								Holder holder = new Holder();
								holder.point.x = tile.x;
								holder.point.y = tile.y;
								holder.entity = ObjectManager.instance.findAtPoint(loc);
								list.add(holder);
								marked.add(Vectors.copy(loc));
								CollisionMap.instance.orCellOf(loc, 256);
							}
						}
					}
				}

				// bit 256 is cleared on the cells that were marked (an entity's origin may be another cell)
				ObjectCursor markedIter = marked.newCursor();
				while (markedIter.hasNext()) {
					ShortPoint position = (ShortPoint) markedIter.next();
					CollisionMap.instance.andCellOf(position, -257);
				}

				// holder is reset to null after every record that does not match, so after the
				// loop it is non-null only when the target was found.
				Holder holder = null;
				ObjectCursor holderIter = list.newCursor();
				while (holderIter.hasNext()) {
					holder = (Holder) holderIter.next();
					if (target == holder.entity) {
						break;
					}
					holder = null;
				}

				if (holder != null) {
					// This writes into the existing terrainInfo, so a plan must already be present
					// when state 14 settles.
					pc.terrainInfo.from.x = holder.point.x;
					pc.terrainInfo.from.y = holder.point.y;
					pc.terrainInfo.to = holder.entity.fillPosition(pc.terrainInfo.to);
					pc.terrainInfo.unit = pc.currentSkill.copy();
					return changeState(pc, 17);
				}
				return changeState(pc, 15);
			}

			case 16:
			case 18:
			case 25:
				// With skipMoveAnimation set (a key pressed since the path was built) or move animation
				// turned off, the queued route is dropped and the unit is placed directly at the
				// route target, facing its first direction.
				if (MapScreen.skipMoveAnimation || !SaveData.instance.soundOn) {
					pc.mapRoute.clear();
					pc.onStateChange(0);
					pc.placeAt(pc.routeTarget);
					pc.setDirection(pc.firstDirection);
				}

				// Once the queue is empty and no step is being walked, hp (the turn kind) chooses what
				// follows. Kind 2 returns to idle. Kind 3 strikes from state 18 only if not yet
				// moved, and otherwise ends the turn. Any other kind returns to idle too.
				if (pc.state != 1 && pc.mapRoute.size() <= 0) {
					if (pc.mapRoute != null)
						pc.mapRoute.printDebug();
					pc.mapRoute = null;
					pc.onStateChange(0);
					switch (pc.hp) {
					case 2:
						return changeState(pc, 0);
					case 3:
						if (pc.pendingStep == 18 && !pc.isMoving) {
							return changeState(pc, 19);
						}
						return changeState(pc, 22);
					default:
						return changeState(pc, 0);
					}
				}

				if (pc.state != 1) {
					// take the next queued direction and merge repeated steps
					if (pc.mapRoute.size() > 0) {
						// The first queued direction starts the walk through moveTo.
						int direction = (Integer) pc.mapRoute.dequeue();
						pc.moveTo(direction);
						// Consecutive equal directions fold into one velocity target, so a straight run
						// is walked as a single stroke.
						while (pc.mapRoute.size() > 0 && direction == ((Integer) pc.mapRoute.peek()).intValue()) {
							pc.mapRoute.dequeue();
							// Each further equal direction pushes the velocity target one tile on.
							// For a queue of 1, 1, 1, 3, the unit moves once in direction 1,
							// shifts twice, and leaves 3 queued.
							pc.velocity = Vectors.shiftByDir(pc.velocity, direction);
						}
					}
					// After a step has started, the check for arrival runs on a later call, once
					// the unit is in state 1.
					break;
				}

				// While walking (state 1), arrival is reached once the position has reached or passed
				// the velocity target along the axis of travel. Directions 0 and 1 test dy, and 2 and 3
				// test dx.
				if (!pc.isRunning()) {
					boolean arrived = false;
					// tile is the unit's current screen position, and dx and dy are what remains
					// to reach the velocity target. With direction 1, velocity.y 96 and tile.y 98,
					// dy is -2, so the unit has arrived and move(dx, -2) snaps it into place.
					ShortPoint tile = MapRenderer.toScreen(new ShortPoint(0, 0), pc.offsetX, pc.offsetY);
					int dx = pc.velocity.x - tile.x;
					int dy = pc.velocity.y - tile.y;
					switch (pc.direction) {
					case 0:
						arrived = dy >= 0;
						break;
					case 1:
						arrived = dy <= 0;
						break;
					case 2:
						arrived = dx >= 0;
						break;
					case 3:
						arrived = dx <= 0;
						break;
					default:
						break;
					}
					if (arrived) {
						pc.onStateChange(0);
						// Snaps the remaining pixel difference. The continue re-runs this state in
						// the same tick so the next queued step can begin without a pause.
						pc.move(dx, dy);
						continue;
					}
				}
				break;

			// Waits until ObjectManager reports idle. If the stored counter link still resolves to
			// an actor with hp above 0 and without buff 7, the counter runs in state 34. Otherwise
			// the link is dropped, and the turn kind in hp chooses between ending the turn (3) and
			// returning to idle.
			case 20:
				if (ObjectManager.instance.isIdle()) {
					Entity linked = null;
					pc.onStateChange(0);
					if (pc.storedLink != null) {
						linked = pc.storedLink.getActor();
					}
					if (linked != null && linked.stats.hp > 0 && !BuffManager.instance.hasBuff(linked, 7)) {
						return changeState(pc, 34);
					}
					pc.storedLink = null;
					if (pc.hp == 3) {
						return changeState(pc, 22);
					}
					return changeState(pc, 0);
				}
				break;

			case 21:
				return changeState(pc, 22);

			// Entering 22 has already finished the turn, so the next update moves to 23, which has
			// no entry action.
			case 22:
				return changeState(pc, 23);

			case 28:
				if (ObjectManager.instance.isIdle()) {
					return changeState(pc, 0);
				}
				break;

			// After animations finish, selectSkill(null, true) runs before the unit returns to
			// idle. Leaving 33 also clears the skill and the references.
			case 33:
				if (ObjectManager.instance.isIdle()) {
					pc.selectSkill(null, true);
					return changeState(pc, 0);
				}
				break;

			// The counter has played out. The link is dropped, and the turn kind in hp decides
			// whether the turn ends.
			case 34:
				if (ObjectManager.instance.isIdle()) {
					pc.storedLink = null;
					if (pc.hp == 3) {
						return changeState(pc, 22);
					}
					return changeState(pc, 0);
				}
				break;

			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Each pass runs the exit action for pc.pendingStep and then the entry action for state. An
	 * entry that sets state and continues makes another pass, so every intermediate state also
	 * gets its exit action. A call that starts at 1 can pass through 29, 2, 3, 5, 6 and 12 and
	 * settle in 10. The value returned is the one from the entry action that stops the chain.
	 */
	final boolean changeState(PlayerCharacter pc, int state) {
		states: while (true) {
			// leaving the current step
			switch (pc.pendingStep) {
			case 20:
			case 28:
				// The pending effect is applied once, and its power is then zeroed so that a
				// second exit from these states does not apply it again.
				if (pc.stats.pendingEffectPower > 0) {
					BuffManager.instance.addBuff(pc,
							pc.stats.pendingEffectId,
							pc.stats.pendingEffectPower,
							pc.stats.pendingEffectDuration,
							pc.stats.pendingEffectExtra);
					pc.stats.pendingEffectPower = 0;
				}
				// undoes the one-pixel nudge of entering these states, so the unit stays on its cell
				pc.move(0, -1);
				// Skill types 102 to 105 use up one of their item each time they leave these
				// states.
				if (102 <= pc.currentSkill.typeId && pc.currentSkill.typeId <= 105) {
					ItemStack item = Inventory.findItem(pc.currentSkill.rank);
					Inventory.instance.consumeItem(item, 1);
				}
				break;
			case 32:
				clearRouteMarks(pc);
				break;
			// Leaving 33 drops the unit and the active reference, so anything later that reads
			// pc.currentSkill must not run after this state.
			case 33:
				pc.isLocked = false;
				pc.isFinishing = false;
				pc.disturbTarget = null;
				if (pc.activeRef != null)
					pc.activeRef.release();
				pc.activeRef = null;
				if (pc.currentSkill != null)
					pc.currentSkill.clearSlots();
				pc.currentSkill = null;
				pc.spriteRefs.clear();
				pc.clearCurrent();
				break;
			case 34:
				pc.isFinishing = false;
				pc.isLocked = true;
				pc.storedLink = null;
				if (pc.activeRef != null)
					pc.activeRef.release();
				pc.activeRef = null;
				break;
			default:
				break;
			}

			// This is set before the entry action, so entry code such as the check for 28 in case
			// 20 and 28 sees the new step.
			pc.pendingStep = state;

			switch (state) {
			case 0:
				if (pc.active) {
					pc.onStateChange(0);
				}
				return true;

			// Chooses whom to act on. A frozen unit, or one that cannot retarget, loses its target
			// and follower. In mode 1 a valid follower is kept. Otherwise a live target that is
			// retargetable or in range is kept, and failing that a party member chosen by mode 2
			// to 5 is used. The nearest qualifying actor is the last fallback. With no target at
			// all, buffs tick and the turn ends through 21.
			case 1: {
				PlayerCharacter actor = null;

				if (pc.frozen) {
					pc.targetRef = null;
					pc.followerLink = null;
				}

				if (!pc.canRetarget()) {
					pc.targetRef = null;
					pc.followerLink = null;
				}

				if (pc.getMode() == 1 && pc.followerLink != null) {
					// The follower is dropped when it is gone, inactive or isBlockedBy holds for
					// it. A follower that still exists also has its target cleared.
					if ((actor = pc.followerLink.getActor()) == null || !actor.active || pc.isBlockedBy(actor)) {
						pc.followerLink = null;
						if (actor != null)
							actor.clearTarget();
						actor = null;
					}
				} else {
					if (pc.targetRef != null) {
						Entity entity;
						if ((entity = pc.targetRef.getActor()) != null && entity.active) {
							if (pc.canRetarget() || pc.isInRange(pc.targetRef.findSprite())) {
								state = 29;
								continue;
							}
						} else {
							pc.targetRef = null;
							pc.followerLink = null;
						}
					}

					if (!pc.frozen) {
						ObjectManager objManager = ObjectManager.instance;
						PlayerCharacter member = null;
						switch (pc.getMode()) {
						case 2:
							member = objManager.partyMember(0);
							break;
						case 3:
							member = objManager.partyMember(1);
							break;
						case 4:
							member = objManager.partyMember(2);
							break;
						case 5:
							member = objManager.partyMember(3);
							break;
						default:
							break;
						}
						actor = member;
					}
				}

				// The chosen follower or party member is accepted only when it is active and is
				// either retargetable or in range.
				if (actor != null && actor.active && (pc.canRetarget() || pc.isInRange(actor))) {
					pc.targetRef = SpriteRef.wrap(actor);
					state = 29;
					continue;
				}

				pc.followerLink = null;
				pc.targetRef = null;

				if (pickNearestEnemy(pc)) {
					state = 29;
					continue;
				}

				BuffManager.tickBuffs(pc);
				state = 21;
				continue;
			}

			// collectEnemies and markEnemyZones must run before state 3, because expandMoveRange
			// treats bit 4, which markEnemyZones sets, as blocking.
			case 2:
				if (cancelRequested) {
					state = 3;
					continue;
				}
				CursorAnimation.instance.setMode(0);
				collectEnemies(pc);
				markEnemyZones(pc);
				state = 3;
				continue;

			// Builds the move range and selects the basic attack. On layer 0 it also collects into
			// moveSet every in-bounds cell that the attack can reach from any reached tile. It
			// then saves the start position and locks the unit. Turn kind 2 goes to state 4, which
			// has no entry action, and any other kind goes to the skill loop in 5.
			case 3: {
				pc.unregister();
				expandMoveRange(pc);
				pc.selectSkill(pc.getBasicAttack(), false);

				if (pc.getLayer() == 0) {
					ShortPoint loc = new ShortPoint(0, 0);
					Route route = pc.currentSkill.getFrontSlot();

					pc.moveSet = new VectorList();
					pc.moveSet.kind = 2;

					for (int st = 0; st < pc.spriteTick; st++) {
						ObjectCursor cursor2 = pc.stepTiles[st].newCursor();
						while (cursor2.hasNext()) {
							ShortPoint p = (ShortPoint) cursor2.next();
							RoutePointCursor iter = (RoutePointCursor) route.pointIterator();
							while (iter.inner.hasNext()) {
								ShortPoint p2 = (ShortPoint) iter.next();
								loc.x = p2.x;
								loc.y = p2.y;
								loc = Vectors.addVec(loc, p);

								// Bit 32 is checked and then set, so a cell reachable from several
								// tiles enters moveSet once. finishTurn clears it with mask -33.
								if (CollisionMap.instance.inBounds(loc) && (CollisionMap.instance.cellOf(loc) & 0x20) == 0) {
									pc.moveSet.add(Vectors.copy(loc));
									CollisionMap.instance.orCellOf(loc, 32);
								}
							}
						}
					}
				}

				pc.savedPosition = pc.fillPosition(pc.savedPosition);
				pc.isLocked = true;

				if (pc.hp != 2) {
					state = 5;
					continue;
				}
				state = 4;
				continue;
			}

			// Advances spriteFrame to the next usable skill. State 29 sets spriteFrame to -1, so
			// the first increment starts at skill 0. With three skills of which only index 1 is
			// usable, spriteFrame goes 0 and then 1, and that skill is selected. Past the last
			// skill the turn ends through 21.
			case 5: {
				SkillSet cells = EquipStatCalculator.getSkills(pc);
				Skill action;
				do {
					if (++pc.spriteFrame >= cells.skills.size()) {
						state = 21;
						// The labelled continue is needed because a plain continue inside the
						// do-while would jump to its condition and call getSkill with an index
						// past the end.
						continue states;
					}
				} while (!(action = cells.getSkill(pc.spriteFrame)).isUsable());

				pc.selectSkill(action, false);
				state = 6;
				continue;
			}

			case 6:
				if (pc.targetRef != null) {
					PlayerCharacter targetActor;
					// The references are cleared when the actor is gone, inactive or out of range.
					// An actor that is still active is planned against below all the same, and
					// planAgainst approaches it when it is out of range.
					if ((targetActor = pc.targetRef.getActor()) == null || !targetActor.active || !pc.isInRange(targetActor)) {
						pc.followerLink = null;
						pc.targetRef = null;
					}

					// a target gone from the map (inactive) is not planned against: the next action is tried
					if (targetActor != null && targetActor.active) {
						pc.terrainInfo = planAgainst(pc, targetActor);

						// Kinds 10 and 20 do not strike, so while another skill remains the loop
						// tries it first. The last skill accepts a non-striking plan.
						if (pc.terrainInfo.kind == 10 || pc.terrainInfo.kind == 20) {
							ShortPoint loc2 = new ShortPoint(0, 0);
							SkillSet cells = EquipStatCalculator.getSkills(pc);
							pc.fillPosition(loc2);
							if (pc.spriteFrame + 1 < cells.skills.size()) {
								state = 5;
								continue;
							}
						}
						state = 12;
						continue;
					}

					pc.followerLink = null;
					pc.targetRef = null;
				}
				state = 5;
				continue;

			// Rebuilds the target highlights (bit 8) for the current skill from the unit's own
			// position before looking for a strike.
			case 7:
				if (pc.spriteIdle != null) {
					clearHighlights(pc.spriteIdle);
					if (pc.spriteIdle != null)
						pc.spriteIdle.printDebug();
					pc.spriteIdle = collectTargetTiles(pc, true);
				}
				state = 8;
				continue;

			// Tries to strike from where the unit stands (through 12), and otherwise searches in
			// state 9.
			case 8: {
				ShortPoint position = pc.fillPosition(new ShortPoint(0, 0));
				pc.terrainInfo = null;
				ActionPlan info;
				if ((info = findAdjacentAttack(pc, position, null)) != null) {
					pc.terrainInfo = info;
					state = 12;
					continue;
				}
				state = 9;
				continue;
			}

			case 10:
				if (cancelRequested)
					clearMoveRange(pc, false);

				if (pc.terrainInfo != null) {
					// placeAt receives the plan's start tile and may return another point, which
					// then becomes the plan's start.
					pc.terrainInfo.from = CollisionMap.instance.placeAt(pc, pc.terrainInfo.from);
				}
				return true;

			// Maps the plan kind to the next step: 10 goes to 23, 20 walks (15), 30 walks then
			// strikes (17), 40 strikes in place (19, then 28), and 50 goes to 33. An unknown kind
			// stops in 11 after onStateChange(0).
			case 11:
				switch (pc.terrainInfo.kind) {
				case 10:
					state = 23;
					continue;
				case 20:
					state = 15;
					continue;
				case 30:
					state = 17;
					continue;
				case 40:
					state = 19;
					continue;
				case 50:
					state = 33;
					continue;
				default:
					new StringBuffer("\uc561\uc158\uc815\ubcf4\uc5d0 \ub530\ub978 \uc774\ub3d9\uc778\ub370 \uc0c1\ud0dc \uac12 \uc774\uc0c1  ")
							.append(pc.terrainInfo.kind).toString();
					pc.onStateChange(0);
					return true;
				}

			case 12:
				state = 10;
				continue;

			// Checks again after a move: a strike from the current tile goes through 12, a target
			// already in the attack area goes through 19, and otherwise the reachable tiles are
			// searched in 14.
			case 13: {
				if (findAdjacentAttack(pc, pc.fillPosition(new ShortPoint(0, 0)), null) != null) {
					state = 12;
					continue;
				}
				if (isInAttackArea(pc, pc.targetRef.findSprite())) {
					state = 19;
					continue;
				}
				state = 14;
				continue;
			}

			// Both pairs build the path to the plan's start tile. States 16 and 18 then settle,
			// and update walks the queue in them.
			case 15:
				buildPath(pc, pc.terrainInfo.from);
				state = 16;
				continue;

			case 16:
				pc.isBusy = true;
				return true;

			case 17:
				buildPath(pc, pc.terrainInfo.from);
				state = 18;
				continue;

			case 18:
				// isBusy is set only when the path has steps, so a strike without moving leaves it
				// clear. finishTurn reads it to choose its recovery rates.
				if (pc.mapRoute.size() > 0)
					pc.isBusy = true;
				return true;

			case 19:
				state = 28;
				continue;

			// Performs the strike. The skill cost is paid, the position is saved and the unit is
			// nudged one pixel, a nudge that is undone on exit. For 28 the route marks are
			// cleared. The unit faces the strike, the view moves, the hit targets are collected
			// and notified, and a single hit target may prepare a counter.
			case 20:
			case 28: {
				EquipStatCalculator.updateMp(pc, -pc.currentSkill.getCost());
				pc.savedPosition = pc.fillPosition(pc.savedPosition);
				pc.move(0, 1);

				if (pc.pendingStep == 28)
					clearRouteMarks(pc);

				int direction = pc.terrainInfo.direction;
				pc.isMoving = true;
				// A plan with no facing (4) is struck facing 1, and the hit area is then read from
				// pendingRoutes[1].
				if (direction == 4)
					direction = 1;
				pc.setDirection(direction);

				ShortPoint loc = new ShortPoint(0, 0);
				ShortPoint loc2 = new ShortPoint(0, 0);
				ShortPoint current = pc.fillPosition(loc);
				loc2.x = pc.terrainInfo.to.x;
				loc2.y = pc.terrainInfo.to.y;

				// move the view three quarters of the way toward the destination
				ShortPoint viewTarget = Vectors.addVec(Vectors.divideBy(Vectors.multiplyBy(Vectors.subtractVec(loc2, current), 3, 3), 4, 4), current);
				// Example: from (2, 2) toward (6, 10), the difference is (4, 8). Times 3 gives
				// (12, 24), divided by 4 gives (3, 6), and adding the start gives a view target of
				// (5, 8).
				MapScreen screen = (MapScreen) Gamestate.instance;
				screen.canvasView.moveToPoint(viewTarget);

				pc.startPos.x = pc.terrainInfo.to.x;
				pc.startPos.y = pc.terrainInfo.to.y;
				pc.spriteRefs.clear();

				collectHitTargets(pc, pc.terrainInfo.to, direction);
				notifyTargets(pc);

				PlayerCharacter hitTarget;
				// A counter is considered only when exactly one actor was hit. storedLink is what
				// update checks when state 20 settles.
				if (pc.spriteRefs.size() == 1
						&& (hitTarget = ((SpriteRef) pc.spriteRefs.get(0)).getActor()) != null
						&& tryCounter(hitTarget, pc)) {
					pc.storedLink = SpriteRef.wrap(hitTarget);
				}

				pc.triggerCheck();

				if (!pc.spriteRefs.isEmpty()) {
					MapScreen.setHoveredEntity(((SpriteRef) pc.spriteRefs.get(0)).getActor());
				}
				return true;
			}

			// The turn is finished on entry, and update then moves the unit on to 23.
			case 22:
				finishTurn(pc);
				return true;

			// Builds a path back to lastPos. Only 25 is walked by update.
			case 25:
			case 26:
				buildPath(pc, pc.lastPos);
				return true;

			// Starts a turn by resetting the flags. spriteFrame is set to -1 so that state 5
			// begins at skill 0. A unit with buff 7 or buff 12 skips straight to the end of the
			// turn.
			case 29:
				BuffManager.tickBuffs(pc);
				BuffManager.instance.beginTurn(pc);
				pc.isAutoMove = true;
				pc.isBusy = false;
				pc.isMoving = false;
				pc.timer = -1;
				pc.spriteFrame = -1;
				pc.spriteRefs.clear();

				if (!BuffManager.instance.hasBuff(pc, 7) && !BuffManager.instance.hasBuff(pc, 12)) {
					state = 2;
					continue;
				}
				state = 22;
				continue;

			// Only this case leaves the switch with break, so reaching 30, directly or from 31,
			// ends with onStateChange(0).
			case 30:
				break;

			// Returns the unit to the position saved in state 3 or 20, then settles in 30.
			case 31:
				pc.placeAt(pc.savedPosition);
				pc.isBusy = false;
				state = 30;
				continue;

			// Marks the basic attack's reach with bit 4096. clearRouteMarks removes the mark when
			// the unit leaves 32 and when it enters 28.
			case 32:
				pc.selectSkill(pc.getBasicAttack(), true);
				markAttackRoute(pc);
				return true;

			// The countering unit strikes back at disturbTarget, which tryCounter stored, and
			// keeps its facing when the plan has none (4).
			case 33: {
				pc.isLocked = true;
				pc.isFinishing = false;
				pc.spriteRefs.add(SpriteRef.copy(pc.disturbTarget));
				notifyTargets(pc);
				int direction;
				if ((direction = pc.terrainInfo.direction) != 4) {
					pc.setDirection(direction);
				}
				pc.triggerCheck();
				return true;
			}

			// The rest of the chain runs on the linked actor. The next pass runs the exit action
			// for that actor's own pendingStep and sets its step to 33, while the original unit
			// stays in 34. storedLink must be non-null here.
			case 34: {
				pc.isBusy = true;
				pc.isLocked = false;
				pc.isFinishing = true;
				PlayerCharacter target;
				if ((target = pc.storedLink.getActor()) != null) {
					pc.clearCurrent();
					state = 33;
					pc = target;
					continue;
				}
				pc.storedLink = null;
				return true;
			}

			default:
				return true;
			}

			pc.onStateChange(0);
			return true;
		}
	}

	/**
	 * Finds where to stand in order to strike. Each object that matches the skill and is in range
	 * is considered, or only the given entity when one is passed. For each cell of its shape,
	 * findPath searches the tiles with reached flag 16 for a standing spot. Of the spots found,
	 * the one nearest the unit is copied into the result. The result is kind 40 when the spot is
	 * the current tile, and kind 30 when the unit must move first.
	 */
	private ActionPlan findAttackSpot(PlayerCharacter pc, Entity only) {
		ShortPoint targetPos = new ShortPoint(0, 0);
		int direction = 0;
		ShortPoint shapeCell = new ShortPoint(0, 0);
		ShortPoint[] ends = new ShortPoint[2];
		ShortPoint from = new ShortPoint(0, 0);
		ShortPoint to = new ShortPoint(0, 0);
		ShortPoint position = new ShortPoint(0, 0);
		// These are the same five route references as pendingRoutes, placed in a separate array
		// for findPath.
		Route[] clonedRoutes = new Route[5];

		VectorList spots = new VectorList();
		spots.kind = 1;

		ShortPoint orgPos = pc.fillPosition(position);
		int numObjects = ObjectManager.instance.size();
		Route routeSet = pc.getRouteSet();

		clonedRoutes[0] = pc.pendingRoutes[0];
		clonedRoutes[1] = pc.pendingRoutes[1];
		clonedRoutes[2] = pc.pendingRoutes[2];
		clonedRoutes[3] = pc.pendingRoutes[3];
		clonedRoutes[4] = pc.pendingRoutes[4];

		while (numObjects-- > 0) {
			Entity target = (Entity) ObjectManager.instance.get(numObjects);

			// With a single entity given, numObjects drops to 0, so the loop body runs once.
			if (only != null) {
				numObjects = 0;
				target = only;
			}

			if (pc.matchesCondition(target, pc.currentSkill) && pc.isInRange(target)) {
				targetPos = target.fillPosition(targetPos);
				ShortPoint[] actorShape = target.currentFrames();

				for (int shapeIndex = 0; actorShape[shapeIndex] != null; shapeIndex++) {
					shapeCell.x = (short) (targetPos.x + actorShape[shapeIndex].x);
					shapeCell.y = (short) (targetPos.y + actorShape[shapeIndex].y);

					// ends carries the two points in and out of findPath, and they are read back
					// afterwards so any points stored there are kept. The last direction found is
					// also passed to the next search.
					ends[0] = from;
					ends[1] = to;
					int found = CollisionMap.instance.findPath(ends, direction, orgPos, shapeCell, routeSet, clonedRoutes, 16);
					from = ends[0];
					to = ends[1];

					if (found >= 0) {
						direction = found;
						ActionPlan spotInfo = new ActionPlan();
						spotInfo.set(from, to, direction, pc.currentSkill);
						spots.add(spotInfo);
					}
				}
			}
		}

		if (spots != null) {
			ShortPoint spotPos = new ShortPoint(0, 0);
			ActionPlan nearest = null;
			int st = spots.size();
			// The list is scanned from its end with a strict comparison, so among spots at equal
			// distance the one added last wins.
			int bestDistance = 10000;
			ShortPoint start = pc.fillPosition(new ShortPoint(0, 0));

			while (st-- > 0) {
				ActionPlan spot = (ActionPlan) spots.get(st);
				spotPos.x = spot.from.x;
				spotPos.y = spot.from.y;
				int distance;
				if ((distance = SeededRandomUtil.INSTANCE.distanceBetween(start, spotPos)) < bestDistance) {
					bestDistance = distance;
					nearest = spot;
				}
			}

			ActionPlan result;
			if (nearest != null) {
				ActionPlan copy = new ActionPlan();
				copy.unit = nearest.unit.copy();
				copy.direction = nearest.direction;
				copy.from.x = nearest.from.x;
				copy.from.y = nearest.from.y;
				copy.to.x = nearest.to.x;
				copy.to.y = nearest.to.y;
				copy.kind = nearest.kind;
				result = copy;
				// Standing on the spot already means striking in place (40). Otherwise the unit
				// walks there first (30).
				if (Vectors.equalsVec(start, result.from)) {
					result.kind = 40;
				} else {
					result.kind = 30;
				}
			} else {
				result = null;
			}

			spots.clear();
			spots.printDebug();
			return result;
		}
		return null;
	}

	/**
	 * Clears bit 4096, which markAttackRoute set. It uses the same front-slot offsets around the
	 * unit's current position, so the unit and its skill must be unchanged since the mark was set.
	 */
	static void clearRouteMarks(PlayerCharacter pc) {
		ShortPoint loc = new ShortPoint(0, 0);
		ObjectCursor cursor = pc.currentSkill.getFrontSlot().pointIterator();
		ShortPoint position = pc.fillPosition(loc);
		CollisionMap.instance.andOffsetsIfInBounds(position, cursor, -4097);
	}

	/**
	 * Appends every actor for which isBlockedBy holds to the static sharedTiles list. The list is
	 * not cleared here, so refresh and finishTurn clear it first to avoid duplicates.
	 */
	static void collectEnemies(PlayerCharacter pc) {
		int st = 0;
		int count = ObjectManager.instance.size();

		while (st < count) {
			PlayerCharacter actor;
			if ((actor = ((Entity) ObjectManager.instance.get(st++)).asActor()) != null && pc.isBlockedBy(actor)) {
				PlayerCharacter.sharedTiles.add(actor);
			}
		}
	}

	/**
	 * For each actor in sharedTiles for which isBlockedBy holds, its shape cells get bits 2 and 4
	 * and are listed in both masks. Unless the actor or the unit flies, the cells of its
	 * four-direction route bank also get bit 4 and are listed in mask B. clearEnemyZones later
	 * removes bit 4 through mask B and bit 2 through mask A.
	 */
	static void markEnemyZones(PlayerCharacter pc) {
		ShortPoint enemyPos = new ShortPoint(0, 0);
		ShortPoint cell = new ShortPoint(0, 0);
		ShortPoint zonePoint = new ShortPoint(0, 0);
		int count = PlayerCharacter.sharedTiles.size();

		pc.moveMaskA = new VectorList();
		pc.moveMaskA.kind = 2;
		pc.moveMaskB = new VectorList();
		pc.moveMaskB.kind = 2;

		int st = 0;
		while (st < count) {
			PlayerCharacter enemy = (PlayerCharacter) PlayerCharacter.sharedTiles.get(st++);

			if (pc.isBlockedBy(enemy)) {
				enemyPos = enemy.fillPosition(enemyPos);
				ShortPoint[] shape = enemy.currentFrames();
				ShortPoint[][] routeBank = enemy.getRouteBank();

				// Shape arrays end at the first null entry, and route bank rows are read the same
				// way.
				for (int st2 = 0; shape[st2] != null; st2++) {
					cell.x = enemyPos.x;
					cell.y = enemyPos.y;
					cell = Vectors.addVec(cell, shape[st2]);
					pc.moveMaskA.add(Vectors.copy(cell));
					pc.moveMaskB.add(Vectors.copy(cell));
					CollisionMap.instance.orCellOf(cell, 6);
				}

				if (!enemy.isFlying() && !pc.isFlying()) {
					int side = 0;
					do {
						if (routeBank[side] != null) {
							for (int st3 = 0; routeBank[side][st3] != null; st3++) {
								zonePoint.x = enemyPos.x;
								zonePoint.y = enemyPos.y;
								zonePoint = Vectors.addVec(zonePoint, routeBank[side][st3]);
								// Route bank cells are bounds-checked before they are marked, but
								// shape cells are marked without a check.
								if (CollisionMap.instance.inBounds(zonePoint)) {
									pc.moveMaskB.add(Vectors.copy(zonePoint));
									CollisionMap.instance.orCellOf(zonePoint, 4);
								}
							}
						}
					} while (++side < 4);
				}
			}
		}
	}

	/**
	 * Builds pc.spriteTick = getScreenTiles() + 1 layers by breadth. Layer n holds the tiles first
	 * reached in n steps, and spriteRight collects all of them. Bit 16 marks a tile as reached.
	 */
	private static boolean expandMoveRange(PlayerCharacter pc) {
		int layerCount = pc.getScreenTiles() + 1;

		pc.spriteTick = layerCount;
		pc.stepTiles = new VectorList[layerCount];
		pc.spriteRight = new VectorList();
		pc.spriteRight.kind = 2;

		for (int st = 0; st < layerCount; st++) {
			pc.stepTiles[st] = new VectorList();
			pc.stepTiles[st].kind = 2;
		}

		ShortPoint recall = new ShortPoint(0, 0);
		ShortPoint footprintCell = new ShortPoint(0, 0);
		ShortPoint[][] routeBank = pc.getRouteBank();
		ShortPoint loc = new ShortPoint(0, 0);
		// Both masks include bits 4 (enemy zones) and 16 (already reached). Mask 85 also includes
		// bit 1, which a unit that canRun ignores by using 84. Bit 2 is in neither mask.
		int blockingMask = 85;

		if (pc.canRun())
			blockingMask = 84;

		ShortPoint tile = pc.fillPosition(recall);
		VectorList layer = pc.stepTiles[0];
		layer.add(Vectors.copy(tile));
		pc.spriteRight.add(Vectors.copy(tile));
		// The start tile is marked reached, so no later footprint may cover it again.
		CollisionMap.instance.orCellOf(tile, 16);

		// each layer holds the tiles reachable with one more step
		for (int expansionIndex = 1; expansionIndex < layerCount; expansionIndex++) {
			VectorList previousLayer = layer;
			layer = pc.stepTiles[expansionIndex];

			int st2 = 0;
			while (st2 < previousLayer.size()) {
				ShortPoint location = (ShortPoint) previousLayer.get(st2);
				tile.x = location.x;
				tile.y = location.y;

				int direction = 0;
				while (true) {
					int st4 = 0;
					boolean fits = true;
					// Every footprint offset for this direction must land in bounds on a tile
					// without blocking flags. Entry 0 of each direction is read unconditionally,
					// so it must not be null.
					do {
						footprintCell.x = (short) (tile.x + routeBank[direction][st4].x);
						footprintCell.y = (short) (tile.y + routeBank[direction][st4].y);

						if (!CollisionMap.instance.inBounds(footprintCell)) {
							fits = false;
							break;
						}
						if ((CollisionMap.instance.cellOf(footprintCell) & blockingMask) != 0) {
							fits = false;
							break;
						}
					} while (routeBank[direction][++st4] != null);

					if (fits) {
						loc.x = tile.x;
						loc.y = tile.y;
						// The new tile is the neighbour in this direction. Bit 16 is set on it at
						// once, so any later footprint that covers it is blocked. With
						// getScreenTiles() of 2 there are three layers: the start, its fitting
						// neighbours, and theirs.
						loc = Vectors.addVec(loc, Vectors.NEIGHBOURS[direction]);
						layer.add(Vectors.copy(loc));
						pc.spriteRight.add(Vectors.copy(loc));
						CollisionMap.instance.orCellOf(loc, 16);
					}

					if (++direction >= 4) {
						st2++;
						break;
					}
				}
			}
		}

		return pc.stepTiles[0] != null;
	}

	private static void clearMoveRange(PlayerCharacter pc, boolean release) {
		// Layers are walked from the last to the first, and every listed tile has bit 16 cleared.
		int layerIndex = pc.spriteTick;

		// Mask -17 clears the reached mark (bit 16). With release set, the layers are also released
		// and the range is emptied.
		while (layerIndex-- > 0) {
			VectorList layer = pc.stepTiles[layerIndex];
			ObjectCursor iter = layer.newCursor();

			while (iter.hasNext()) {
				ShortPoint loc = (ShortPoint) iter.next();
				CollisionMap.instance.andCellOf(loc, -17);
			}

			if (release)
				layer.printDebug();
		}

		if (release) {
			pc.stepTiles = null;
			pc.spriteTick = 0;
		}
	}

	/**
	 * Marks the basic front slot's reach around the current tile with bit 4096, which
	 * clearRouteMarks undoes.
	 */
	private static void markAttackRoute(PlayerCharacter pc) {
		ShortPoint loc = pc.fillPosition(new ShortPoint(0, 0));
		ObjectCursor iter = pc.currentSkill.getFrontSlot().pointIterator();
		CollisionMap.instance.orOffsets(loc, iter, 4096);
	}

	/**
	 * Finds the layer that holds target, then steps back one layer at a time. In each earlier
	 * layer it takes the first tile one orthogonal step from the current tile and queues that
	 * step's direction. Directions are queued in the order found, from the target backwards. A
	 * target in no layer leaves an empty queue, and routeTarget and firstDirection are then
	 * unchanged.
	 */
	final void buildPath(PlayerCharacter pc, ShortPoint target) {
		ShortPoint loc = new ShortPoint(0, 0);
		int steps = pc.spriteTick;

		for (int st = 0; st < steps; st++) {
			VectorList layer = pc.stepTiles[st];
			for (int st2 = 0; st2 < layer.size(); st2++) {
				ShortPoint p = (ShortPoint) layer.get(st2);
				loc.x = p.x;
				loc.y = p.y;

				if (Vectors.equalsVec(target, loc)) {
					int back = st;
					pc.mapRoute = new ObjectQueue();
					ShortPoint current = target;

					// walk back through the layers, queuing the direction of each step
					while (back-- > 0) {
						VectorList previous = pc.stepTiles[back];
						for (int st3 = 0; st3 < previous.size(); st3++) {
							ShortPoint candidate = (ShortPoint) previous.get(st3);
							// delta is the current tile minus the earlier tile. From (5, 4) to (5,
							// 3), delta is (0, -1), which gives direction 0.
							ShortPoint delta = Vectors.subtractVec(new ShortPoint(current.x, current.y), candidate);
							int direction;
							if (delta.x == 0) {
								if (delta.y == -1) {
									direction = 0;
								} else if (delta.y == 1) {
									direction = 1;
								} else {
									// 4 marks a tile that is not an orthogonal neighbour, and such
									// a tile is skipped.
									direction = 4;
								}
							} else if (delta.y == 0) {
								if (delta.x == -1) {
									direction = 2;
								} else if (delta.x == 1) {
									direction = 3;
								} else {
									direction = 4;
								}
							} else {
								direction = 4;
							}

							if (direction != 4) {
								pc.mapRoute.enqueue(new Integer(direction));
								current = candidate;
								break;
							}
						}
					}

					// The skip flag is cleared here, so only a key pressed after the path is built
					// skips the walking animation.
					MapScreen.skipMoveAnimation = false;
					pc.routeTarget = target;
					if (pc.mapRoute.size() > 0) {
						pc.firstDirection = (Integer) pc.mapRoute.get(0);
						return;
					}
					// A target in layer 0 is the unit's own tile, so there is no step and the
					// current facing is kept.
					pc.firstDirection = pc.direction;
					return;
				}
			}
		}
		pc.mapRoute = new ObjectQueue();
	}

	/**
	 * Picks the nearest actor that isBlockedBy and is in range. Objects are scanned from the last
	 * index down with a strict comparison, so ties go to the higher index. The distance must be
	 * below the 10000 start value for the actor to be chosen.
	 */
	private static boolean pickNearestEnemy(PlayerCharacter pc) {
		PlayerCharacter target = null;
		int nearestDistance = 10000;
		ShortPoint point = new ShortPoint(0, 0);
		ShortPoint candidatePos = new ShortPoint(0, 0);
		int count = ObjectManager.instance.size();
		ShortPoint orgPos = pc.fillPosition(point);

		while (count-- > 0) {
			PlayerCharacter candidate;
			if ((candidate = ((Entity) ObjectManager.instance.get(count)).asActor()) != null
					&& pc.isBlockedBy(candidate) && pc.isInRange(candidate)) {
				candidatePos = candidate.fillPosition(candidatePos);
				int distance;
				if ((distance = SeededRandomUtil.INSTANCE.distanceBetween(candidatePos, orgPos)) < nearestDistance) {
					nearestDistance = distance;
					target = candidate;
				}
			}
		}

		if (target != null) {
			pc.targetRef = SpriteRef.wrap(target);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the target is no longer held by ObjectManager. An out-of-range target is
	 * approached (kind 20). Otherwise the order is a strike from the current tile, then a spot to
	 * walk to and strike from, then an approach.
	 */
	private ActionPlan planAgainst(PlayerCharacter pc, PlayerCharacter target) {
		ShortPoint orgPos = pc.fillPosition(new ShortPoint(0, 0));

		if (ObjectManager.instance.findExisting(target) == null)
			return null;

		if (!pc.isInRange(target)) {
			return approach(pc, target);
		}

		ActionPlan plan;
		if ((plan = findAdjacentAttack(pc, orgPos, target)) != null)
			return plan;

		if ((plan = findAttackSpot(pc, target)) != null)
			return plan;

		return approach(pc, target);
	}

	/**
	 * Makes two passes over the front-slot offsets around orgPos. The first looks for a cell with
	 * bit 8 set that holds target, or any cell with bit 8 when target is null. The second looks
	 * for an offset cell whose effect area, checked by routeHits, reaches such a cell. Either way
	 * the result is a kind 40 plan from orgPos, facing the matching offset's phase.
	 */
	private ActionPlan findAdjacentAttack(PlayerCharacter pc, ShortPoint orgPos, Entity target) {
		Route route = pc.currentSkill.getFrontSlot();
		ShortPoint cell = new ShortPoint(0, 0);
		RoutePointCursor iter = (RoutePointCursor) route.pointIterator();
		int direction;

		do {
			if (!iter.inner.hasNext()) {
				// no target directly in reach: look for a tile whose effect area hits one
				RoutePointCursor areaIter = (RoutePointCursor) route.pointIterator();
				int areaDirection;
				do {
					if (!areaIter.inner.hasNext()) {
						return null;
					}
					ShortPoint areaOffset = (ShortPoint) areaIter.next();
					areaDirection = areaIter.phase();
					cell.x = orgPos.x;
					cell.y = orgPos.y;
					cell = Vectors.addVec(cell, areaOffset);
				} while (!routeHits(pc, cell, target, areaDirection));

				ActionPlan plan = new ActionPlan();
				plan.from.x = orgPos.x;
				plan.from.y = orgPos.y;
				plan.to.x = cell.x;
				plan.to.y = cell.y;
				plan.direction = areaDirection;
				plan.kind = 40;
				return plan;
			}

			ShortPoint offset = (ShortPoint) iter.next();
			direction = iter.phase();
			cell.x = orgPos.x;
			cell.y = orgPos.y;
			cell = Vectors.addVec(cell, offset);
		} while (!(CollisionMap.instance.hasFlags(cell, 8) && (target == null || target == ObjectManager.instance.findAtPoint(cell))));

		ShortPoint ownPos = new ShortPoint(0, 0);
		ActionPlan plan = new ActionPlan();
		plan.from.x = orgPos.x;
		plan.from.y = orgPos.y;
		plan.to.x = cell.x;
		plan.to.y = cell.y;
		// Aiming at the unit's own cell means there is no facing, which is recorded as 4.
		if (Vectors.equalsVec(pc.fillPosition(ownPos), cell)) {
			direction = 4;
		}
		plan.direction = direction;
		plan.kind = 40;
		return plan;
	}

	static boolean canMove(PlayerCharacter pc) {
		// expandMoveRange puts the start tile first in spriteRight, so a size above 1 means at
		// least one other tile was reached.
		if ((pc.spriteRight.size() > 1) && !pc.frozen)
			return true;

		return false;
	}

	/**
	 * True when one of the front-slot cells around the unit has bit 2 set and holds target. Every
	 * such cell is listed first, and the list is then searched for target.
	 */
	private boolean isInAttackArea(PlayerCharacter pc, Entity target) {
		boolean found = false;
		VectorList hits = new VectorList();
		ObjectCursor cursor = pc.currentSkill.getFrontSlot().pointIterator();
		ShortPoint orgPos = new ShortPoint(0, 0);
		ShortPoint loc = new ShortPoint(0, 0);
		ShortPoint position = pc.fillPosition(orgPos);

		while (cursor.hasNext()) {
			ShortPoint p = (ShortPoint) cursor.next();
			loc.x = p.x;
			loc.y = p.y;
			loc = Vectors.addVec(loc, position);

			if ((2 & CollisionMap.instance.cellOf(loc)) == 2) {
				Holder holder = new Holder();
				holder.entity = ObjectManager.instance.findAtPoint(loc);
				holder.point.x = position.x;
				holder.point.y = position.y;
				hits.add(holder);
			}
		}

		ObjectCursor entries = VectorList.iterator(hits);
		while (entries.hasNext()) {
			Holder holder = (Holder) entries.next();
			if (holder.entity == target) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * The cells are absolute, so ORIGIN is used as the base offset when bit 8 is cleared. The list
	 * is then emptied.
	 */
	private static void clearHighlights(VectorList tiles) {
		if (tiles == null)
			return;

		ObjectCursor iter = tiles.newCursor();
		CollisionMap.instance.andOffsets(Vectors.ORIGIN, iter, -9);
		tiles.clearAll();
	}

	/**
	 * Marks with bit 8, and lists, the cells that the current skill may aim at. For conditions 0
	 * to 2 these are the shape cells of every matching entity. For approach types they are the
	 * cells around the reachable tiles that canApproach accepts. In update mode only the unit's
	 * current tile is used as the base. Any other condition gives an empty list.
	 */
	private static VectorList collectTargetTiles(PlayerCharacter pc, boolean isUpdateMode) {
		VectorList tiles = new VectorList();
		ShortPoint pos = new ShortPoint(0, 0);
		int mode = pc.currentSkill.getTargetCondition();
		ShortPoint cell = new ShortPoint(0, 0);

		tiles.kind = 2;

		boolean simple;
		switch (mode) {
		case 0:
		case 1:
		case 2:
			simple = true;
			break;
		default:
			simple = false;
			break;
		}

		if (simple) {
			int size = ObjectManager.instance.size();
			for (int st = 0; st < size; st++) {
				Entity entity = (Entity) ObjectManager.instance.get(st);
				pos = entity.fillPosition(pos);

				// An entity whose own cell already has bit 8 is skipped, so an entity that another
				// entity's shape has marked is not added twice.
				if (!CollisionMap.instance.hasFlags(pos, 8) && pc.matchesCondition(entity, pc.currentSkill)) {
					ShortPoint[] shape = entity.currentFrames();
					for (int st2 = 0; shape[st2] != null; st2++) {
						cell.x = pos.x;
						cell.y = pos.y;
						cell = Vectors.addVec(cell, shape[st2]);
						tiles.add(Vectors.copy(cell));
						CollisionMap.instance.orCellOf(cell, 8);
					}
				}
			}
			return tiles;
		}

		if (CollisionMap.isApproachType(mode)) {
			ObjectCursor cursorActor = pc.spriteRight.newCursor();
			Route route = pc.currentSkill.getFrontSlot();

			while (cursorActor.hasNext()) {
				ShortPoint origin = (ShortPoint) cursorActor.next();

				// In update mode the base is replaced by the unit's position, and the method
				// returns after that first pass, so only the current tile is scanned.
				if (isUpdateMode)
					origin = pc.fillPosition(origin);

				ObjectCursor routeIter = route.pointIterator();
				while (true) {
					if (!routeIter.hasNext()) {
						if (!isUpdateMode)
							break;
						return tiles;
					}

					ShortPoint motion = (ShortPoint) routeIter.next();
					pos.x = motion.x;
					pos.y = motion.y;
					pos = Vectors.addVec(pos, origin);

					if (CollisionMap.instance.inBounds(pos)
							&& !CollisionMap.instance.matchesMask(pos, 8)
							&& CollisionMap.instance.canApproach(origin, pos, pc, mode)) {
						CollisionMap.instance.orCellOf(pos, 8);
						tiles.add(Vectors.copy(pos));
					}
				}
			}
			return tiles;
		}

		return tiles;
	}

	/**
	 * Removes the effect-area mark (bit 128) at from and moves one step with moveStep. The mark is
	 * then set again at the new point. stepCount selects which of the five pendingRoutes is used.
	 */
	final ShortPoint relocate(PlayerCharacter pc, ShortPoint from, int direction) {
		stampEffectRoute(pc, from, pc.stepCount);
		ShortPoint to = CollisionMap.instance.moveStep(pc, pc.currentSkill.getFrontSlot(), direction, from);
		markEffectArea(pc, to, pc.stepCount);
		return to;
	}

	final void followPath(PlayerCharacter pc) {
		buildPath(pc, pc.terrainInfo.from);
	}

	/**
	 * Fills spriteRefs with the entities that the effect area pendingRoutes[direction] hits around
	 * center. Conditions 3 and 4 collect nothing and report true. Otherwise the result is whether
	 * any reference is held.
	 */
	private boolean collectHitTargets(PlayerCharacter fromActor, ShortPoint center, int direction) {
		ShortPoint p = new ShortPoint(0, 0);
		ShortPoint p3 = new ShortPoint(0, 0);
		int mode = fromActor.currentSkill.getTargetCondition();
		fromActor.spriteRefs.isEmpty();

		switch (mode) {
		case 3:
		case 4:
			return true;

		default: {
			VectorList marked = new VectorList();
			ObjectCursor iter = fromActor.pendingRoutes[direction].pointIterator();

			while (iter.hasNext()) {
				ShortPoint p2 = (ShortPoint) iter.next();
				p.x = p2.x;
				p.y = p2.y;
				p = Vectors.addVec(p, center);

				Entity entity;
				if (CollisionMap.instance.inBounds(p)
						&& !CollisionMap.instance.matchesMask(p, 1024)
						&& (entity = ObjectManager.instance.findAtPoint(p)) != null
						&& fromActor.matchesCondition(entity, fromActor.currentSkill)) {
					ShortPoint p4 = new ShortPoint(0, 0);
					p3 = entity.fillPosition(p3);
					p4.x = p3.x;
					p4.y = p3.y;

					// mark the whole shape so the same actor is only collected once
					ShortPoint[] shape = entity.currentFrames();
					ShortPoint cell = new ShortPoint(0, 0);
					int st = 0;
					// This is a do-while, so shape[0] is read before the null check and must
					// exist.
					do {
						cell.x = shape[st].x;
						cell.y = shape[st].y;
						cell = Vectors.addVec(cell, p4);
						CollisionMap.instance.orCellOf(cell, 1024);
						marked.add(Vectors.copy(cell));
						st++;
					} while (shape[st] != null);

					fromActor.spriteRefs.add(SpriteRef.wrap(entity));
				}
			}

			ObjectCursor cursor = VectorList.iterator(marked);
			while (cursor.hasNext()) {
				CollisionMap.instance.andCellOf((ShortPoint) cursor.next(), -1025);
			}

			marked.clearAll();
			marked.printDebug();

			if (fromActor.spriteRefs.isEmpty()) {
				return false;
			}
			return true;
		}
		}
	}

	/**
	 * The order matters. Stale marks and lists are removed before rebuilding, and enemy zones are
	 * marked before expandMoveRange reads bit 4.
	 */
	final void refresh(PlayerCharacter pc) {
		PlayerCharacter.sharedTiles.clear();
		clearEnemyZones(pc);
		clearMoveRange(pc, true);
		collectEnemies(pc);
		markEnemyZones(pc);
		expandMoveRange(pc);
	}

	/**
	 * Writes the turn state in a fixed order that load reads back. Each block that may be absent
	 * is preceded by a boolean flag, and the block is written only when that flag is true.
	 */
	static void save(PlayerCharacter pc, ByteWriter out) {
		if (out.writeBoolean(pc.terrainInfo != null)) {
			ActionPlan info = pc.terrainInfo;
			Vectors.writeVec(info.from, out);
			Vectors.writeVec(info.to, out);
			out.writeInt(info.direction);
			info.unit.writeState(out);
			out.writeInt(info.kind);
		}

		if (out.writeBoolean(pc.stepTiles != null)) {
			out.writeInt(pc.spriteTick);
			for (int st = 0; st < pc.spriteTick; st++) {
				int count = pc.stepTiles[st].size();
				out.writeInt(count);
				for (int st2 = 0; st2 < count; st2++) {
					ShortPoint p = (ShortPoint) pc.stepTiles[st].get(st2);
					Vectors.writeVec(p, out);
				}
			}
		}

		// stepCount is always written, because it indexes pendingRoutes when the unit is later
		// restored.
		out.writeInt(pc.stepCount);

		for (int st = 0; st < 5; st++) {
			if (out.writeBoolean(pc.pendingRoutes[st] != null)) {
				Route route = pc.pendingRoutes[st];
				out.writeInt(route.routeId);
				out.writeInt(route.kind);
				VectorList.writeList(route.points, out);
			}
		}

		out.writeBoolean(pc.isMoving);
		out.writeBoolean(pc.isBusy);
		out.writeBoolean(pc.isAutoMove);
		Vectors.writeVec(pc.lastPos, out);
		Vectors.writeVec(pc.savedPosition, out);
		// Only whether spriteRefs exists is saved, not its contents, so load recreates it empty.
		out.writeBoolean(pc.spriteRefs != null);
		VectorList.writeList(pc.moveMaskB, out);
		VectorList.writeList(pc.moveSet, out);
		VectorList.writeList(pc.moveMaskA, out);
		VectorList.writeList(pc.spriteRight, out);
		VectorList.writeList(pc.spriteIdle, out);

		if (out.writeBoolean(pc.mapRoute != null)) {
			int count = pc.mapRoute.size();
			out.writeInt(count);
			for (int st = 0; st < count; st++) {
				out.writeInt((Integer) pc.mapRoute.get(st));
			}
		}

		out.writeBoolean(pc.savedFlag);
	}

	/**
	 * Reads in the same order as save. A block whose flag is false leaves its field null, or 0 for
	 * spriteTick. Lists that existed before the read have printDebug called on them, and route
	 * arrays are cleared before being dropped.
	 */
	static void load(PlayerCharacter pc, ByteReader in) {
		pc.terrainInfo = null;
		if (in.readBoolean()) {
			pc.terrainInfo = new ActionPlan();
			ActionPlan info = pc.terrainInfo;
			info.from = Vectors.readVec(in);
			info.to = Vectors.readVec(in);
			info.direction = in.readInt();
			info.unit = new Skill();
			info.unit.readState(in);
			info.kind = in.readInt();
		}

		if (in.readBoolean()) {
			pc.spriteTick = in.readInt();
			pc.stepTiles = new VectorList[pc.spriteTick];
			for (int st = 0; st < pc.spriteTick; st++) {
				int count = in.readInt();
				pc.stepTiles[st] = new VectorList();
				pc.stepTiles[st].kind = 2;
				for (int st2 = 0; st2 < count; st2++) {
					ShortPoint p = Vectors.readVec(in);
					pc.stepTiles[st].add(Vectors.copy(p));
				}
			}
		} else {
			pc.spriteTick = 0;
			if (pc.stepTiles != null) {
				for (int st = 0; st < pc.stepTiles.length; st++) {
					pc.stepTiles[st].printDebug();
				}
			}
			pc.stepTiles = null;
		}

		pc.stepCount = in.readInt();

		for (int st = 0; st < 5; st++) {
			if (in.readBoolean()) {
				pc.pendingRoutes[st] = new Route();
				Route route = pc.pendingRoutes[st];
				route.routeId = in.readInt();
				route.kind = in.readInt();
				route.points = VectorList.readList(in);
			} else {
				if (pc.pendingRoutes[st] != null)
					pc.pendingRoutes[st].clear();
				pc.pendingRoutes[st] = null;
			}
		}

		pc.isMoving = in.readBoolean();
		pc.isBusy = in.readBoolean();
		pc.isAutoMove = in.readBoolean();
		pc.lastPos = Vectors.readVec(in);
		pc.savedPosition = Vectors.readVec(in);

		if (pc.spriteRefs != null)
			pc.spriteRefs.printDebug();
		pc.spriteRefs = null;
		if (in.readBoolean()) {
			// The hit list is rebuilt empty with kind 1, the same kind that reset uses.
			pc.spriteRefs = new VectorList();
			pc.spriteRefs.kind = 1;
		}

		pc.moveMaskB = VectorList.readList(in);
		pc.moveSet = VectorList.readList(in);
		pc.moveMaskA = VectorList.readList(in);
		pc.spriteRight = VectorList.readList(in);
		pc.spriteIdle = VectorList.readList(in);

		if (in.readBoolean()) {
			if (pc.mapRoute != null)
				pc.mapRoute.printDebug();
			pc.mapRoute = new ObjectQueue();
			int count = in.readInt();
			for (int st = 0; st < count; st++) {
				int direction = in.readInt();
				pc.mapRoute.enqueue(new Integer(direction));
			}
		} else {
			if (pc.mapRoute != null)
				pc.mapRoute.printDebug();
			pc.mapRoute = null;
		}

		pc.savedFlag = in.readBoolean();
	}

	/**
	 * Each hit actor that still exists gets pc as its target and turns to face it.
	 */
	private static void notifyTargets(PlayerCharacter pc) {
		int st = 0;
		while (st < pc.spriteRefs.size()) {
			PlayerCharacter target;
			if ((target = ((SpriteRef) pc.spriteRefs.get(st++)).getActor()) != null) {
				target.setTarget(pc);
				target.faceToward(pc);
			}
		}
	}

	/**
	 * Builds five effect-area routes from the skill's secondary route, indexed by facing. Indexes
	 * 0 and 4 (no facing) are unrotated copies. For kind 2, indexes 1 to 3 are rotated by 1, 2 and
	 * 3 steps. Any other kind uses the same unrotated shape for every index.
	 */
	static void prepareRoutes(PlayerCharacter pc) {
		for (int st = 0; st < 5; st++) {
			if (pc.pendingRoutes[st] != null)
				pc.pendingRoutes[st].clear();

			pc.pendingRoutes[st] = null;
		}

		Route right = pc.currentSkill.getSecondary();

		new StringBuffer("castingAbility null unit : ").append(pc.subtype).toString();
		new StringBuffer("explosionMask null .. ab : ").append(pc.currentSkill.typeId).toString();

		pc.pendingRoutes[0] = right.copy();
		pc.pendingRoutes[4] = right.copy();

		if (right.kind == 2) {
			pc.pendingRoutes[1] = right.copy();
			pc.pendingRoutes[1].rotatePoints(1);
			pc.pendingRoutes[2] = right.copy();
			pc.pendingRoutes[2].rotatePoints(2);
			pc.pendingRoutes[3] = right.copy();
			pc.pendingRoutes[3].rotatePoints(3);
			return;
		}

		pc.pendingRoutes[1] = right.copy();
		pc.pendingRoutes[2] = right.copy();
		pc.pendingRoutes[3] = right.copy();
	}

	/**
	 * Clears the previous bit 8 highlights before rebuilding them, so no stale aim cells remain.
	 */
	final void refreshTargets(PlayerCharacter pc, boolean isUpdateMode) {
		clearHighlights(pc.spriteIdle);

		if (pc.spriteIdle != null)
			pc.spriteIdle.printDebug();

		pc.spriteIdle = collectTargetTiles(pc, isUpdateMode);
	}

	/**
	 * Rebuilds the aim cells from the unit's tile and marks the attack reach (4096). It also marks
	 * the effect area (128) at the target the cursor snaps to, using pendingRoutes[stepCount].
	 */
	final void previewAt(PlayerCharacter pc, MapScreen screen) {
		if (pc.spriteIdle != null) {
			clearHighlights(pc.spriteIdle);
			pc.spriteIdle.printDebug();
			pc.spriteIdle = null;
		}

		pc.spriteIdle = collectTargetTiles(pc, true);

		markAttackRoute(pc);
		markEffectArea(pc, screen.snapCursorToTarget(), pc.stepCount);
	}

	/**
	 * Sets bit 128 on the effect-area cells around loc. stampEffectRoute removes them.
	 */
	static void markEffectArea(PlayerCharacter pc, ShortPoint loc, int direction) {
		ObjectCursor iter = pc.pendingRoutes[direction].pointIterator();
		CollisionMap.instance.orOffsets(loc, iter, 128);
	}

	/**
	 * True at the first effect-area cell around loc that has bit 8 and holds target, or any such
	 * cell when target is null.
	 */
	private static boolean routeHits(PlayerCharacter pc, ShortPoint loc, Entity target, int direction) {
		ObjectCursor iter = pc.pendingRoutes[direction].pointIterator();
		ShortPoint hitCell = new ShortPoint(0, 0);
		boolean hit = false;

		while (iter.hasNext()) {
			hitCell.x = loc.x;
			hitCell.y = loc.y;
			hitCell = Vectors.addVec(hitCell, (ShortPoint) iter.next());

			if (CollisionMap.instance.hasFlags(hitCell, 8)
					&& (target == null || target == ObjectManager.instance.findAtPoint(hitCell))) {
				hit = true;
				break;
			}
		}

		return hit;
	}

	/**
	 * Recovery happens only when the character has not moved. isBusy chooses between the two pairs
	 * of table rates, and hp is restored only for units allied with side 1 (the player's). After
	 * that, every mark and list this turn created is cleared and released.
	 */
	private void finishTurn(PlayerCharacter pc) {
		pc.resetRoute();
		BuffManager.instance.endTurn(pc);

		// All cleanup depends on isAutoMove, which state 29 sets and which is cleared below. A
		// second call in the same turn therefore does nothing beyond resetRoute and endTurn.
		if (pc.isAutoMove) {
			if (!pc.isMoving) {
				// Table values 10 and 11 are the rates for a unit that moved along a path
				// (isBusy), and 12 and 13 the rates for one that did not. Each gain is
				// percentOf(max, rate) plus option points, clamped between 0 and the maximum.
				int hpRate = TextAndConstants.instance.getValue(10);
				int mpRate = TextAndConstants.instance.getValue(11);

				if (!pc.isBusy) {
					hpRate = TextAndConstants.instance.getValue(12);
					mpRate = TextAndConstants.instance.getValue(13);
				}

				if (PlayerCharacter.isVisited(1, pc.tile)) {
					pc.stats.hp = SeededRandomUtil.clampRange(0, pc.stats.current.maxHp, pc.stats.hp,
							SeededRandomUtil.percentOf(pc.stats.current.maxHp, hpRate) + pc.stats.optionPoints.secondary);
				}

				pc.stats.mp = SeededRandomUtil.clampRange(0, pc.stats.current.maxMp, pc.stats.mp,
						SeededRandomUtil.percentOf(pc.stats.current.maxMp, mpRate) + pc.stats.optionPoints.primary);
			}

			pc.markDirty();
			pc.clearCurrent();

			ShortPoint loc = new ShortPoint(0, 0);
			if (pc.moveSet != null) {
				ObjectCursor iter = pc.moveSet.newCursor();
				// Clears bit 32, which state 3 put on moveSet cells. loc stays (0, 0), so the
				// listed cells act as absolute positions.
				CollisionMap.instance.andOffsetsIfInBounds(loc, iter, -33);
			}

			clearMoveRange(pc, true);

			int st = pc.spriteRefs.size();
			while (st-- > 0) {
				PlayerCharacter target;
				if ((target = ((SpriteRef) pc.spriteRefs.get(st)).getActor()) != null)
					target.clearTarget();
			}

			pc.spriteRefs.clear();

			if (pc.spriteIdle != null) {
				clearHighlights(pc.spriteIdle);
				pc.spriteIdle.printDebug();
				pc.spriteIdle = null;
			}

			// sharedTiles and the zone masks are cleared together, so the next turn's
			// collectEnemies starts from an empty list.
			PlayerCharacter.sharedTiles.clear();
			clearEnemyZones(pc);

			pc.selectSkill(null, false);

			pc.isAutoMove = false;
			pc.isLocked = false;
			pc.isFinishing = false;
			pc.disturbTarget = null;
			pc.storedLink = null;

			if (pc.mapRoute != null)
				pc.mapRoute.printDebug();
			pc.mapRoute = null;

			pc.terrainInfo = null;

			int index = 5;
			while (index-- > 0) {
				if (pc.pendingRoutes[index] != null)
					pc.pendingRoutes[index].clear();

				pc.pendingRoutes[index] = null;
			}

			int step = pc.spriteTick;
			while (step-- > 0) {
				if (pc.stepTiles[step] != null)
					pc.stepTiles[step].printDebug();

				pc.stepTiles[step] = null;
			}

			pc.stepTiles = null;
			pc.spriteTick = 0;

			if (pc.moveSet != null)
				pc.moveSet.printDebug();
			pc.moveSet = null;

			if (pc.spriteRight != null)
				pc.spriteRight.printDebug();
			pc.spriteRight = null;

			// lastPos.x is set far off the map, and hp, the turn kind that update reads, returns
			// to 1.
			pc.lastPos.x = 10000;
			pc.hp = 1;
		}
	}

	/**
	 * Picks the reachable tile with the smallest weighted distance to the target. The result is kind 20
	 * with no facing (4). Only to.x is set, to 10000.
	 */
	private static ActionPlan approach(PlayerCharacter pc, Entity target) {
		ObjectCursor reachable = pc.spriteRight.newCursor();
		ShortPoint closest = new ShortPoint(0, 0);
		ShortPoint point = new ShortPoint(0, 0);
		// The comparison is strict, so among tiles at equal weighted distance the first in
		// spriteRight order is kept.
		int nearestDistance = 100000000;
		ShortPoint targetPos = target.fillPosition(point);

		while (reachable.hasNext()) {
			ShortPoint tile = (ShortPoint) reachable.next();
			int distance;
			if ((distance = SeededRandomUtil.INSTANCE.weightedDistance(targetPos, tile)) < nearestDistance) {
				nearestDistance = distance;
				closest.x = tile.x;
				closest.y = tile.y;
			}
		}

		ActionPlan tempInfo = new ActionPlan();
		tempInfo.direction = 4;
		tempInfo.from.x = closest.x;
		tempInfo.from.y = closest.y;
		tempInfo.to.x = 10000;
		tempInfo.kind = 20;
		return tempInfo;
	}

	/**
	 * Plans a strike at a chosen cell and stores it in terrainInfo. Condition 5 aims straight at
	 * the cell facing 1. An approach type that canApproach uses the offset's index in the front
	 * route as the facing. Otherwise the first front-slot offset landing on target must have an
	 * effect area covering a bit 8 cell. Returns false when no plan results.
	 */
	final boolean targetPoint(PlayerCharacter pc, ShortPoint target) {
		ShortPoint p = new ShortPoint(0, 0);
		int mode = pc.currentSkill.getTargetCondition();
		ShortPoint ownPos = pc.fillPosition(p);
		ActionPlan plan;

		if (mode == 5) {
			plan = new ActionPlan();
			plan.unit = pc.currentSkill.copy();
			plan.from.x = ownPos.x;
			plan.from.y = ownPos.y;
			plan.to.x = target.x;
			plan.to.y = target.y;
			plan.direction = 1;
			plan.kind = 40;
		} else {
			ShortPoint cell = new ShortPoint(0, 0);
			ActionPlan candidate = new ActionPlan();
			Route route = pc.currentSkill.getFrontSlot();
			ActionPlan routePlan;

			if (!CollisionMap.isApproachType(mode) || !CollisionMap.instance.canApproach(ownPos, target, pc, mode)) {
				RoutePointCursor iter = (RoutePointCursor) route.pointIterator();
				while (true) {
					if (iter.inner.hasNext()) {
						cell.x = ownPos.x;
						cell.y = ownPos.y;
						Vectors.addVec(cell, (ShortPoint) iter.next());
						int direction = iter.phase();

						// Only the first offset that lands on target is tested. If its effect area
						// covers no highlighted cell, the loop falls through to routePlan = null.
						if (!Vectors.equalsVec(target, cell))
							continue;

						if (routeHits(pc, cell, null, direction)) {
							candidate.from.x = ownPos.x;
							candidate.from.y = ownPos.y;
							candidate.to.x = cell.x;
							candidate.to.y = cell.y;

							if (Vectors.equalsVec(ownPos, cell)) {
								direction = 4;
							}

							candidate.direction = direction;
							candidate.kind = 40;
							routePlan = candidate;
							break;
						}
					}
					routePlan = null;
					break;
				}
			} else {
				candidate.unit = pc.currentSkill.copy();
				candidate.from.x = ownPos.x;
				candidate.from.y = ownPos.y;
				candidate.to.x = target.x;
				candidate.to.y = target.y;

				ShortPoint offset = new ShortPoint(target.x, target.y);
				Vectors.subtractVec(offset, ownPos);
				// The facing is the index of the target's offset from the unit within the front
				// route.
				candidate.direction = route.indexOfPoint(offset);
				candidate.kind = 40;
				routePlan = candidate;
			}
			plan = routePlan;
		}

		if (plan != null) {
			pc.startPos.x = target.x;
			pc.startPos.y = target.y;
			pc.terrainInfo = plan;
			return true;
		}
		return false;
	}

	/**
	 * Mask -5 clears bit 4 on every zone cell and -3 clears bit 2 on shape cells. Shape cells are
	 * in both lists, so they lose both bits.
	 */
	static void clearEnemyZones(PlayerCharacter pc) {
		if (pc.moveMaskB != null) {
			ObjectCursor iter = pc.moveMaskB.newCursor();
			CollisionMap.instance.andOffsets(Vectors.ORIGIN, iter, -5);

			pc.moveMaskB.clear();
			pc.moveMaskB.printDebug();
			pc.moveMaskB = null;
		}

		if (pc.moveMaskA != null) {
			ObjectCursor iter = pc.moveMaskA.newCursor();
			CollisionMap.instance.andOffsets(Vectors.ORIGIN, iter, -3);

			pc.moveMaskA.clear();
			pc.moveMaskA.printDebug();
			pc.moveMaskA = null;
		}
	}

	/**
	 * Passes 128 to unmarkRoute for the effect-area cells around center, undoing markEffectArea at
	 * the same point and index.
	 */
	static void stampEffectRoute(PlayerCharacter pc, ShortPoint center, int direction) {
		CollisionMap.instance.unmarkRoute(center, pc.pendingRoutes[direction], (short) 128);
	}

	/**
	 * A counter needs no existing plan, a melee unit, no buff 7, sides that are not allied,
	 * and a distance of exactly 2. It then succeeds with a roll under the defender's
	 * stats.current.special, so a value of 30 passes on rolls 0 to 29 out of 100.
	 */
	private static boolean tryCounter(PlayerCharacter defender, PlayerCharacter attacker) {
		ShortPoint cell = new ShortPoint(0, 0);
		ShortPoint ownPos = new ShortPoint(0, 0);
		ShortPoint otherPos = new ShortPoint(0, 0);
		Skill attackerUnit = attacker.currentSkill;

		if (defender.disturbTarget != null)
			return false;

		if (defender.terrainInfo == null
				&& attackerUnit.isMelee()
				&& !BuffManager.instance.hasBuff(defender, 7)
				&& !PlayerCharacter.isVisited(defender.tile, attacker.tile)) {
			defender.terrainInfo = null;
			ShortPoint ownCell = defender.fillPosition(ownPos);
			ShortPoint attackerCell = attacker.fillPosition(otherPos);

			if (SeededRandomUtil.INSTANCE.distanceBetween(ownCell, attackerCell) != 2)
				return false;

			if (SeededRandomUtil.INSTANCE.nextInt(100) >= defender.stats.current.special)
				return false;

			defender.selectSkill(defender.getBasicAttack(), true);

			// Looks for a basic-attack offset from the defender that lands on the attacker, and
			// uses its phase as the facing. When no offset matches, there is no counter.
			RoutePointCursor iter = (RoutePointCursor) defender.currentSkill.getFrontSlot().pointIterator();
			int direction;
			do {
				if (!iter.inner.hasNext()) {
					return false;
				}
				ShortPoint p = (ShortPoint) iter.next();
				cell.x = p.x;
				cell.y = p.y;
				cell = Vectors.addVec(cell, ownCell);
				direction = iter.phase();
			} while (!Vectors.equalsVec(cell, attackerCell));

			defender.terrainInfo = new ActionPlan();
			defender.terrainInfo.set(ownCell, attackerCell, direction, defender.currentSkill);
			defender.terrainInfo.kind = 40;
			// disturbTarget makes the first check above reject any further counter, and state 33
			// strikes back at this reference.
			defender.disturbTarget = SpriteRef.wrap(attacker);
			return true;
		}

		return false;
	}

	/**
	 * Prepares the unit's per-turn holders: an empty kind 1 hit list, no plan and no effect
	 * routes.
	 */
	static void reset(PlayerCharacter pc) {
		pc.spriteRefs = new VectorList();
		pc.spriteRefs.kind = 1;

		pc.terrainInfo = null;

		for (int st = 0; st < 5; st++) {
			if (pc.pendingRoutes[st] != null)
				pc.pendingRoutes[st].clear();

			pc.pendingRoutes[st] = null;
		}
	}

	/**
	 * Finishes the turn first when the unit is not idle (step 0), so that its marks are cleared
	 * before every list and reference is dropped.
	 */
	final void dispose(PlayerCharacter pc) {
		if (pc.pendingStep != 0)
			finishTurn(pc);

		if (pc.mapRoute != null)
			pc.mapRoute.printDebug();
		pc.mapRoute = null;

		if (pc.spriteIdle != null)
			pc.spriteIdle.printDebug();
		pc.spriteIdle = null;

		if (pc.spriteRight != null)
			pc.spriteRight.printDebug();
		pc.spriteRight = null;

		if (pc.moveMaskB != null)
			pc.moveMaskB.printDebug();
		pc.moveMaskB = null;

		if (pc.moveMaskA != null)
			pc.moveMaskA.printDebug();
		pc.moveMaskA = null;

		if (pc.moveSet != null)
			pc.moveSet.printDebug();
		pc.moveSet = null;

		pc.terrainInfo = null;
		pc.targetRef = null;

		for (int st = 0; st < 5; st++) {
			if (pc.pendingRoutes[st] != null)
				pc.pendingRoutes[st].clear();

			pc.pendingRoutes[st] = null;
		}

		if (pc.spriteRefs != null)
			pc.spriteRefs.printDebug();
		pc.spriteRefs = null;
	}
}
