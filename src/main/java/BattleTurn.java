/**
 * Groups several spawned units into one turn entity whose id list drives a state machine: 1 picks
 * the lead unit, 2 starts moves, 3 and 4 wait for them to finish, 5 ends the turn and 6 disables
 * the group.
 */
public final class BattleTurn extends Entity {
    int mode;
    private VectorList unitList;
    private int tickCount;
    private int state2;
    /**
     * Spawn offsets indexed by tickCount, so the first nine spawns land on distinct neighbouring
     * cells around the group position; the last entry pushes any later spawn far off.
     */
    static ShortPoint[] DIRECTIONS = { new ShortPoint(0, 0), new ShortPoint(-1, 1), new ShortPoint(1, 1), new ShortPoint(-1, -1), new ShortPoint(1, -1), new ShortPoint(0, 1), new ShortPoint(-1, 0), new ShortPoint(1, 0), new ShortPoint(0, -1), new ShortPoint(10000, 10000) };
    
    final void spawnUnit(int subtype, int type, int kind) {
        // These subtypes spawn nothing but still use up a slot in DIRECTIONS, so offsets of the
        // units that follow stay where they would be.
        if (subtype == -1 || subtype == 2130770944) {
            this.tickCount++;
            return;
        } final ShortPoint pos = new ShortPoint(0, 0); int n;
        if (this.unitList == null) {
            n = 0; this.unitList = new VectorList();
        } else {
            n = this.unitList.size();
        } final ShortPoint spawnPos = this.fillPosition(pos); final Entity value = Entity.create(1, subtype, type, kind);
        value.tile = 2; value.group = 3;
        spawnPos.x += BattleTurn.DIRECTIONS[this.tickCount].x;
        spawnPos.y += BattleTurn.DIRECTIONS[this.tickCount].y;
        value.findFreeSpot(spawnPos);
        // keep the running average over all units of the group
        this.stats.base.speed = (short)((this.stats.base.speed * n + value.stats.base.speed) / (n + 1));
        // The group's team becomes the highest team value among its units.
        if (this.team < value.team) {
            this.team = (short)value.team;
        }
        // Only the unit id is kept; the unit itself is taken out of the object manager right
        // after, and lookups by id may return null later.
        this.unitList.add(new Integer(value.uniqueId));
        ObjectManager.instance.addEntity(value);
        this.tile = value.tile;
        this.stats.gauge = this.stats.base.speed;
        this.tickCount++;
    }
    
    /**
     * Walks from the end so removeAt does not shift indices still to be visited.
     */
    private void pruneUnits() {
        int size;
        if (this.unitList == null) {
            size = 0;
        }
        else {
            size = this.unitList.size();
        }
        while (size-- > 0) {
            final int n = size;
            if (this.getUnit(n) == null) {
                this.unitList.removeAt(n);
            }
        }
    }
    
    final void draw() {
    }
    
    final int getGroup() {
        return 1;
    }
    
    final TextBuilder getOwner() {
        return TextBuilder.of("\uadf8\ub8f9");
    }
    
    /**
     * Throws if unitList is null; callers rely on canPlace or spawnUnit having created it.
     */
    final PlayerCharacter peekUnit() {
        if (this.unitList.isEmpty()) {
            return null;
        }
        // The first id in the list is the lead unit whose position and move masks stand for the
        // group.
        return ObjectManager.instance.getActorById((int)this.unitList.first());
    }
    
    final int getState() {
        return this.state2;
    }
    
    private PlayerCharacter getUnit(final int n) {
        return ObjectManager.instance.getActorById((int)this.unitList.get(n));
    }
    
    // the group has no sprite sheet of its own: nothing to load or unload (a saved group is loaded back)
    final void load() {
    }

    final void unload() {
    }
    
    /**
     * Resets the group to an empty list with level and team 0; any ids held before are dropped,
     * and it always accepts.
     */
    final boolean canPlace(final int subtype, final int type, final int kind) {
        this.kind = 2; this.tile = -1; this.subtype = subtype;
        this.variant = 0; this.unitList = new VectorList(); this.stats.base.speed = 0;
        this.team = 0; this.hp = 1;
        // the group has no sprite sheet of its own: no frame, so the entity list's frame step passes it by
        this.currentFrame = -1;
        return true;
    }
    
    final boolean isFinished() {
        this.pruneUnits();
        return this.unitList.isEmpty();
    }
    
    /**
     * Field order must match write exactly: tickCount, state2, mode, count, then the ids.
     */
    final void read(final ByteReader byteReader) {
        super.read(byteReader);
        this.tickCount = byteReader.readInt();
        this.state2 = byteReader.readInt();
        this.mode = byteReader.readInt();
        // Needs an existing unitList; the ids read next replace the current ones.
        this.unitList.clearByKind();
        for (int count = byteReader.readInt(), i = 0; i < count; ++i) {
            this.unitList.add(new Integer(byteReader.readInt()));
        }
    }
    
    final void write(final ByteWriter byteWriter) {
        super.write(byteWriter);
        byteWriter.writeInt(this.tickCount);
        byteWriter.writeInt(this.state2);
        byteWriter.writeInt(this.mode);
        int size;
        if (this.unitList == null) {
            size = 0;
        }
        else {
            size = this.unitList.size();
        }
        // A null list is written as an empty one, so read gets a zero count.
        byteWriter.writeInt(size);
        for (int i = 0; i < size; ++i) {
            byteWriter.writeInt((int)this.unitList.get(i));
        }
    }
    
    final void onStateChange(final int n) {
    }
    
    final void release() {
        // States 0 and 6 need no wind-down; any other state ends the turn through state 5 first so
        // units are returned to rest.
        if (this.state2 == 0 || this.state2 == 6) {
            super.release();
            return;
        }
        this.setState(5);
        super.release();
    }
    
    final boolean setState(int state) {
        // Looping lets a state jump straight to another one without recursion, as state 1 does
        // when no unit is left.
        while (true) {
            this.state2 = state;
            switch (this.state2) {
                case 0: {
                    UnitMover.INSTANCE.cancelRequested = false;
                    return true;
                }
                case 1: {
                    this.pruneUnits();
                    UnitMover.INSTANCE.cancelRequested = true;
                    final PlayerCharacter unit = this.peekUnit();
                    if (unit == null) {
                        // nothing left to move: finish the turn
                        state = 5;
                        continue;
                    }
                    this.offsetX = unit.offsetX;
                    this.offsetY = unit.offsetY;
                    UnitMover.collectEnemies(unit);
                    UnitMover.markEnemyZones(unit);
                    return true;
                }
                case 2: {
                    int size;
                    if (this.unitList == null) {
                        size = 0;
                    }
                    else {
                        size = this.unitList.size();
                    }
                    while (size-- > 0) {
                        final PlayerCharacter unit2 = this.getUnit(size);
                        if (unit2 != null) {
                            if (!unit2.alive) {
                                continue;
                            }
                            unit2.hp = 3;
                            UnitMover.INSTANCE.changeState(unit2, 1);
                            // Steps the unit synchronously until it reaches step 10 or 23; a unit
                            // that never reaches either keeps this loop spinning.
                            while (unit2.pendingStep != 10) {
                                if (unit2.pendingStep == 23) {
                                    break;
                                }
                                unit2.isInteractable();
                            }
                        }
                    }
                    return true;
                }
                case 3: {
                    int size2;
                    if (this.unitList == null) {
                        size2 = 0;
                    }
                    else {
                        size2 = this.unitList.size();
                    }
                    while (size2-- > 0) {
                        final PlayerCharacter unit3 = this.getUnit(size2);
                        // Only units that have reached step 10 are moved on to step 11.
                        if (unit3 != null && unit3.alive && unit3.pendingStep == 10) {
                            UnitMover.INSTANCE.changeState(unit3, 11);
                        }
                    }
                    return true;
                }
                case 4: {
                    int size3;
                    if (this.unitList == null) {
                        size3 = 0;
                    }
                    else {
                        size3 = this.unitList.size();
                    }
                    while (size3-- > 0) {
                        final PlayerCharacter unit4 = this.getUnit(size3);
                        if (unit4 != null) {
                            if (!unit4.alive) {
                                continue;
                            }
                            unit4.onStateChange(0);
                            Entity target;
                            if (unit4.storedLink != null) {
                                target = unit4.storedLink.findSprite();
                            }
                            else {
                                target = null;
                            }
                            // A lost, dead or target carrying buff 7 clears the link; units marked
                            // hp 3 by state 2 go to 22, others to 0.
                            if (target == null || target.stats.hp <= 0 || BuffManager.instance.hasBuff(target, 7)) {
                                unit4.storedLink = null;
                                if (unit4.hp == 3) {
                                    UnitMover.INSTANCE.changeState(unit4, 22);
                                }
                                else {
                                    UnitMover.INSTANCE.changeState(unit4, 0);
                                }
                            }
                            else {
                                UnitMover.INSTANCE.changeState(unit4, 34);
                            }
                        }
                    }
                    return true;
                }
                case 5: {
                    int size4;
                    if (this.unitList == null) {
                        size4 = 0;
                    }
                    else {
                        size4 = this.unitList.size();
                    }
                    while (size4-- > 0) {
                        final PlayerCharacter unit5 = this.getUnit(size4);
                        if (unit5 != null) {
                            UnitMover.INSTANCE.changeState(unit5, 22);
                            unit5.hp = 1;
                        }
                    }
                    final PlayerCharacter unit6 = this.peekUnit();
                    if (unit6 != null) {
                        UnitMover.clearEnemyZones(unit6);
                    }
                    // hp 1 marks the group as no longer taking part, matching the reset in
                    // canPlace.
                    this.hp = 1;
                    UnitMover.INSTANCE.cancelRequested = false;
                    return true;
                }
                case 6: {
                    UnitMover.INSTANCE.cancelRequested = false;
                    int size5;
                    if (this.unitList == null) {
                        size5 = 0;
                    }
                    else {
                        size5 = this.unitList.size();
                    }
                    while (size5-- > 0) {
                        final Entity unit7 = this.getUnit(size5);
                        if (unit7 != null) {
                            if (!unit7.alive) {
                                continue;
                            }
                            unit7.disable();
                        }
                    }
                    super.alive = false;
                    return true;
                }
                default: {
                    return true;
                }
            }
        }
    }
    
    final void reset() {
    }
    
    /**
     * Polled each tick: advances 2 to 3 when every unit sits at step 10 or 23, and 3 to 4 and 4 to
     * 5 when every unit sits at step 0 or 23.
     */
    final boolean isInteractable() {
        switch (this.state2) {
            case 2: {
                int i = 1;
                this.pruneUnits();
                int size;
                if (this.unitList == null) {
                    size = 0;
                }
                else {
                    size = this.unitList.size();
                }
                while (size-- > 0) {
                    final PlayerCharacter unit = this.getUnit(size);
                    if (unit.pendingStep != 10) {
                        if (unit.pendingStep != 23) {
                            i = 0;
                        }
                    }
                }
                if (i != 0) {
                    return this.setState(3);
                }
                break;
            }
            case 3: {
                int j = 1;
                this.pruneUnits();
                int size2;
                if (this.unitList == null) {
                    size2 = 0;
                }
                else {
                    size2 = this.unitList.size();
                }
                while (size2-- > 0) {
                    final PlayerCharacter unit2 = this.getUnit(size2);
                    if (unit2.pendingStep != 0) {
                        if (unit2.pendingStep != 23) {
                            j = 0;
                        }
                    }
                }
                if (j != 0) {
                    return this.setState(4);
                }
                break;
            }
            case 4: {
                int k = 1;
                this.pruneUnits();
                int size3;
                if (this.unitList == null) {
                    size3 = 0;
                }
                else {
                    size3 = this.unitList.size();
                }
                while (size3-- > 0) {
                    final PlayerCharacter unit3 = this.getUnit(size3);
                    if (unit3.pendingStep != 0) {
                        if (unit3.pendingStep != 23) {
                            k = 0;
                        }
                    }
                }
                if (k != 0) {
                    return this.setState(5);
                }
                break;
            }
        }
        return true;
    }
    
    final boolean isLocked() {
        return true;
    }
    
    final void setMode(final int mode) {
        this.mode = mode;
    }
}
