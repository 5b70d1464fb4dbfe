/**
 * Represents a group of units as a single entity that keeps only their ids and looks up each
 * member through ObjectManager. canPlace resets the group, then spawnUnit places each member on a
 * neighbouring cell, averages their speed into the group, and registers the member with
 * ObjectManager. setState drives the group's turn through phases in state2, and isInteractable
 * polls the members and advances from phase 2 to 3, 4 and then 5 once every member reports the
 * awaited step. read and write stream the counters, tag and member ids in the same order, and
 * isFinished and the phase code prune ids whose units are gone.
 */
public final class UnitGroup extends Entity {
    /**
     * Set through setTag and streamed with the group.
     */
    int tag;
    /**
     * Member ids in spawn order; the first one is the lead unit returned by peekUnit.
     */
    private VectorList unitIds;
    /**
     * Indexes DIRECTIONS and advances on every spawnUnit call, including those that create no
     * unit.
     */
    private int spawnCount;
    /**
     * The group's phase, from 0 to 6, set only by setState.
     */
    private int state2;
    /**
     * Spawn offsets indexed by spawnCount, so the first nine spawns land on distinct neighbouring
     * cells around the group position; the last entry pushes any later spawn far off.
     */
    static ShortPoint[] DIRECTIONS = { new ShortPoint(0, 0), new ShortPoint(-1, 1), new ShortPoint(1, 1), new ShortPoint(-1, -1), new ShortPoint(1, -1), new ShortPoint(0, 1), new ShortPoint(-1, 0), new ShortPoint(1, 0), new ShortPoint(0, -1), new ShortPoint(10000, 10000) };
    
    final void spawnUnit(int subtype, int type, int kind) {
        // Either listed subtype creates no unit, but still uses up the next offset in DIRECTIONS.
        if (subtype == -1 || subtype == 2130770944) {
            this.spawnCount++;
            return;
        } final ShortPoint pos = new ShortPoint(0, 0); int memberCount;
        if (this.unitIds == null) {
            memberCount = 0; this.unitIds = new VectorList();
        } else {
            memberCount = this.unitIds.size();
        } final ShortPoint spawnPos = this.fillPosition(pos); final Entity member = Entity.create(1, subtype, type, kind);
        member.tile = 2; member.group = 3;
        spawnPos.x += UnitGroup.DIRECTIONS[this.spawnCount].x;
        spawnPos.y += UnitGroup.DIRECTIONS[this.spawnCount].y;
        member.findFreeSpot(spawnPos);
        // keep the running average over all units of the group
        this.stats.base.speed = (short)((this.stats.base.speed * memberCount + member.stats.base.speed) / (memberCount + 1));
        // The group's team is raised to the highest team among its members.
        if (this.team < member.team) {
            this.team = (short)member.team;
        }
        // Only the unit id is kept; the unit itself joins the object manager, and a lookup by
        // id returns null once it is gone.
        this.unitIds.add(new Integer(member.uniqueId));
        ObjectManager.instance.addEntity(member);
        // The group takes the tile of the member spawned last.
        this.tile = member.tile;
        // The gauge starts at the averaged speed: for example, two members averaging 4 plus a new
        // member of speed 10 give (8 + 10) / 3 = 6.
        this.stats.gauge = this.stats.base.speed;
        this.spawnCount++;
    }
    
    /**
     * Walks from the end so that removeAt does not shift ids that are still to be checked.
     */
    private void pruneUnits() {
        int size;
        if (this.unitIds == null) {
            size = 0;
        }
        else {
            size = this.unitIds.size();
        }
        while (size-- > 0) {
            if (this.getUnit(size) == null) {
                this.unitIds.removeAt(size);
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
     * Throws if unitIds is null; callers rely on canPlace or spawnUnit having created it.
     */
    final PlayerCharacter peekUnit() {
        if (this.unitIds.isEmpty()) {
            return null;
        }
        return ObjectManager.instance.getActorById((int)this.unitIds.first());
    }
    
    final int getState() {
        return this.state2;
    }
    
    /**
     * Returns null for an id that no longer resolves in ObjectManager.
     */
    private PlayerCharacter getUnit(final int index) {
        return ObjectManager.instance.getActorById((int)this.unitIds.get(index));
    }
    
    // the group has no sprite sheet of its own: nothing to load or unload (a saved group is loaded back)
    final void load() {
    }

    final void unload() {
    }
    
    /**
     * Resets the group to an empty, idle state and always returns true.
     */
    final boolean canPlace(final int subtype, final int type, final int kind) {
        this.kind = 2; this.tile = -1; this.subtype = subtype;
        this.variant = 0; this.unitIds = new VectorList(); this.stats.base.speed = 0;
        this.team = 0; this.hp = 1;
        // the group has no sprite sheet of its own: no frame, so the entity list's frame step passes it by
        this.currentFrame = -1;
        return true;
    }
    
    /**
     * Prunes first, so the group counts as finished once every member is gone, and also straight
     * after canPlace when nothing has been spawned.
     */
    final boolean isFinished() {
        this.pruneUnits();
        return this.unitIds.isEmpty();
    }
    
    /**
     * Field order must match write exactly: spawnCount, state2, tag, count, then the ids.
     */
    final void read(final ByteReader byteReader) {
        super.read(byteReader);
        this.spawnCount = byteReader.readInt();
        this.state2 = byteReader.readInt();
        this.tag = byteReader.readInt();
        // Needs an existing unitIds list; the ids read next replace the current ones.
        this.unitIds.clearByKind();
        // The count comes first, followed by that many ids.
        for (int count = byteReader.readInt(), i = 0; i < count; ++i) {
            this.unitIds.add(new Integer(byteReader.readInt()));
        }
    }
    
    final void write(final ByteWriter byteWriter) {
        super.write(byteWriter);
        byteWriter.writeInt(this.spawnCount);
        byteWriter.writeInt(this.state2);
        byteWriter.writeInt(this.tag);
        int size;
        if (this.unitIds == null) {
            size = 0;
        }
        else {
            size = this.unitIds.size();
        }
        // A null list is written as a count of 0 with no ids.
        byteWriter.writeInt(size);
        for (int i = 0; i < size; ++i) {
            byteWriter.writeInt((int)this.unitIds.get(i));
        }
    }
    
    final void onStateChange(final int n) {
    }
    
    final void release() {
        // Outside phases 0 and 6, the turn is first ended through phase 5, which moves members to
        // step 22 and clears the enemy zones.
        if (this.state2 == 0 || this.state2 == 6) {
            super.release();
            return;
        }
        this.setState(5);
        super.release();
    }
    
    /**
     * A case can switch to another phase by assigning state and continuing the loop, as phase 1
     * does with an empty group. Every path returns true.
     */
    final boolean setState(int state) {
        while (true) {
            this.state2 = state;
            switch (this.state2) {
                case 0: {
                    UnitMover.INSTANCE.cancelRequested = false;
                    return true;
                }
                case 1: {
                    this.pruneUnits();
                    // cancelRequested stays true while the turn runs; phases 0, 5 and 6 clear it
                    // again.
                    UnitMover.INSTANCE.cancelRequested = true;
                    final PlayerCharacter unit = this.peekUnit();
                    if (unit == null) {
                        // nothing left to move: finish the turn
                        state = 5;
                        continue;
                    }
                    // The group moves to the lead unit's position before its enemies are collected
                    // and their zones marked.
                    this.offsetX = unit.offsetX;
                    this.offsetY = unit.offsetY;
                    UnitMover.collectEnemies(unit);
                    UnitMover.markEnemyZones(unit);
                    return true;
                }
                case 2: {
                    int size;
                    if (this.unitIds == null) {
                        size = 0;
                    }
                    else {
                        size = this.unitIds.size();
                    }
                    while (size-- > 0) {
                        final PlayerCharacter member = this.getUnit(size);
                        if (member != null) {
                            if (!member.alive) {
                                continue;
                            }
                            // An hp of 3 marks members started this turn; phase 4 reads this mark,
                            // and phase 5 sets hp back to 1.
                            member.hp = 3;
                            UnitMover.INSTANCE.changeState(member, 1);
                            // Keeps calling the member's isInteractable until its pendingStep is
                            // 10 or 23, so this phase returns only after each alive member has
                            // reached one of them.
                            while (member.pendingStep != 10) {
                                if (member.pendingStep == 23) {
                                    break;
                                }
                                member.isInteractable();
                            }
                        }
                    }
                    return true;
                }
                case 3: {
                    int size2;
                    if (this.unitIds == null) {
                        size2 = 0;
                    }
                    else {
                        size2 = this.unitIds.size();
                    }
                    while (size2-- > 0) {
                        final PlayerCharacter member = this.getUnit(size2);
                        // Only members that are alive and waiting at step 10 are moved on to step
                        // 11.
                        if (member != null && member.alive && member.pendingStep == 10) {
                            UnitMover.INSTANCE.changeState(member, 11);
                        }
                    }
                    return true;
                }
                case 4: {
                    int size3;
                    if (this.unitIds == null) {
                        size3 = 0;
                    }
                    else {
                        size3 = this.unitIds.size();
                    }
                    while (size3-- > 0) {
                        final PlayerCharacter member = this.getUnit(size3);
                        if (member != null) {
                            if (!member.alive) {
                                continue;
                            }
                            member.onStateChange(0);
                            Entity target;
                            if (member.storedLink != null) {
                                target = member.storedLink.findSprite();
                            }
                            else {
                                target = null;
                            }
                            // When the linked target is missing, has no hp left, or carries buff
                            // 7, the link is dropped and the member goes to step 22 if marked this
                            // turn or to 0 otherwise; a valid target sends the member to step 34.
                            if (target == null || target.stats.hp <= 0 || BuffManager.instance.hasBuff(target, 7)) {
                                member.storedLink = null;
                                if (member.hp == 3) {
                                    UnitMover.INSTANCE.changeState(member, 22);
                                }
                                else {
                                    UnitMover.INSTANCE.changeState(member, 0);
                                }
                            }
                            else {
                                UnitMover.INSTANCE.changeState(member, 34);
                            }
                        }
                    }
                    return true;
                }
                case 5: {
                    int size4;
                    if (this.unitIds == null) {
                        size4 = 0;
                    }
                    else {
                        size4 = this.unitIds.size();
                    }
                    while (size4-- > 0) {
                        final PlayerCharacter member = this.getUnit(size4);
                        if (member != null) {
                            // Every member still present goes to step 22, whether alive or not.
                            UnitMover.INSTANCE.changeState(member, 22);
                            member.hp = 1;
                        }
                    }
                    final PlayerCharacter lead = this.peekUnit();
                    if (lead != null) {
                        UnitMover.clearEnemyZones(lead);
                    }
                    this.hp = 1;
                    UnitMover.INSTANCE.cancelRequested = false;
                    return true;
                }
                case 6: {
                    UnitMover.INSTANCE.cancelRequested = false;
                    int size5;
                    if (this.unitIds == null) {
                        size5 = 0;
                    }
                    else {
                        size5 = this.unitIds.size();
                    }
                    while (size5-- > 0) {
                        final Entity member = this.getUnit(size5);
                        if (member != null) {
                            if (!member.alive) {
                                continue;
                            }
                            member.disable();
                        }
                    }
                    // The group itself is marked not alive after its alive members are disabled.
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
     * Polled while a turn runs: phase 2 waits for every member at step 10 or 23, and phases 3 and
     * 4 wait for step 0 or 23; an empty group advances at once.
     */
    final boolean isInteractable() {
        switch (this.state2) {
            case 2: {
                int allReady = 1;
                this.pruneUnits();
                int size;
                if (this.unitIds == null) {
                    size = 0;
                }
                else {
                    size = this.unitIds.size();
                }
                while (size-- > 0) {
                    final PlayerCharacter unit = this.getUnit(size);
                    if (unit.pendingStep != 10) {
                        if (unit.pendingStep != 23) {
                            allReady = 0;
                        }
                    }
                }
                if (allReady != 0) {
                    return this.setState(3);
                }
                break;
            }
            case 3: {
                int allReady = 1;
                this.pruneUnits();
                int size2;
                if (this.unitIds == null) {
                    size2 = 0;
                }
                else {
                    size2 = this.unitIds.size();
                }
                while (size2-- > 0) {
                    final PlayerCharacter unit = this.getUnit(size2);
                    // In phases 3 and 4, step 0 or 23 counts as done.
                    if (unit.pendingStep != 0) {
                        if (unit.pendingStep != 23) {
                            allReady = 0;
                        }
                    }
                }
                if (allReady != 0) {
                    return this.setState(4);
                }
                break;
            }
            case 4: {
                int allReady = 1;
                this.pruneUnits();
                int size3;
                if (this.unitIds == null) {
                    size3 = 0;
                }
                else {
                    size3 = this.unitIds.size();
                }
                while (size3-- > 0) {
                    final PlayerCharacter unit = this.getUnit(size3);
                    if (unit.pendingStep != 0) {
                        if (unit.pendingStep != 23) {
                            allReady = 0;
                        }
                    }
                }
                if (allReady != 0) {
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
    
    final void setTag(final int mode) {
        this.tag = mode;
    }
}
