/**
 * Map object with its own hit points, facing, stage and serialized state. Two creature lists hang
 * off it: children, drawn under the sprite, and pending, drawn over it. A frame set is chosen by
 * variant, and damage numbers come from damageDisplay.
 */
public class Entity extends AnimatedSprite {
    /**
     * Given a fresh value from ObjectManager.allocateId by create, then carried through write and
     * read so a restored entity keeps its id.
     */
    int uniqueId;
    int subtype;
    /**
     * Progress code that subclasses set through onStateChange. isRunning reads 0 to 9, and
     * nextFrame drives the death sequence through 3, then 10 or 11, then 12, and returns 6 to
     * idle.
     */
    int state;
    boolean solid;
    /**
     * Cleared by disable and set by activate and create. setFrame and isPassable answer false
     * while it is false, so a disabled entity neither sees nor blocks.
     */
    boolean alive;
    /**
     * Set only by inheritFrom. seekEntry needs it, and tryDespawn type 0 clears the state instead
     * of firing when it is false.
     */
    private boolean following;
    boolean locked;
    int stage;
    int group;
    /**
     * Source entity recorded by inheritFrom. tryDespawn reads its direction, so inheritFrom must
     * have run before tryDespawn fires.
     */
    private Entity parent;
    /**
     * Owned copy, never the caller's instance. Each replacement calls clearSlots on the old copy
     * before dropping it.
     */
    Skill currentSkill;
    boolean frozen;
    boolean visibleToAll;
    boolean registered;
    boolean dirty;
    boolean hasTarget;
    boolean paused2;
    private boolean hidden;
    /**
     * Creatures drawn above the sprite, after the damage display. spawnBullet adds here, and
     * nextFrame moves creatures between this list and children.
     */
    VectorList pending;
    /**
     * Creatures drawn beneath the sprite and the shadow layer.
     */
    VectorList children;
    /**
     * Copy of the source's current skill, made by inheritFrom. tryDespawn reads values from it.
     */
    Skill inheritedSkill;
    int hp;
    int direction;
    /**
     * Index into frameSets, so only 0 to 3 are valid. Any other value makes currentFrames throw.
     */
    int variant;
    DamageDisplay damageDisplay;
    /**
     * Target references that stepQueue walks, using timer as its cursor. trySpawn type 2 fires
     * from the entity of entry 0.
     */
    VectorList spriteRefs;
    /**
     * Cursor into spriteRefs for stepQueue. Once it reaches the list size, every stepQueue call
     * returns false.
     */
    int timer;
    ShortPoint origin;
    /**
     * After moveTo, holds the screen point one step away in the chosen direction. isRunning state
     * 1 compares the current screen position against it.
     */
    ShortPoint velocity;
    /**
     * When zero or more, draw renders this frame of sharedScene under the sprite with a blend
     * state. A negative value skips it.
     */
    int layer;
    SpriteRef slot;
    /**
     * Row into the visitedMask and seenMask bit sets. Each tile owns eight consecutive bits
     * starting at tile<<3.
     */
    int tile;
    /**
     * Chooses the subclass: 1 for PlayerCharacter (asActor), 2 for UnitGroup (asSpecial). write
     * emits it first so readEntity can pass it to create.
     */
    int kind;
    /**
     * Added to the entity's y offset when draw places the damage display.
     */
    int cooldown;
    /**
     * Second sprite that follows setPosition and is drawn over the entity. nextFrame seeks it back
     * to frame 13 whenever its animation ends.
     */
    AnimatedSprite overlay;
    int team;
    /**
     * Fade countdown for death state 11. It is serialized as one byte, so its values stay small.
     */
    int counter;
    StatBlock stats;
    /**
     * Nothing fills its only entry, so frameSets[0] holds one null.
     */
    private ShortPoint[] idleFrames = new ShortPoint[1];
    /**
     * Origin followed by a null end marker.
     */
    private ShortPoint[] walkFrames = new ShortPoint[2];
    /**
     * Nine offsets, the origin and its eight neighbours one unit apart, then a null end marker.
     */
    private ShortPoint[] attackFrames;
    private ShortPoint[] deathFrames;
    private ShortPoint[][] frameSets;
    /**
     * One sprite loaded with tile 5999 and shared by every entity. draw uses it for the layer
     * frame.
     */
    static AnimatedSprite sharedScene;

    /**
     * Tries the combined frame first and falls back to the base frame. For example, first 20 and
     * second 3 seeks 23, and if that fails seeks 20.
     */
    static void tryFlagPair(PlayerCharacter player, int first, int second) {
        if (!player.seekFrame(first + second)) {
            player.seekFrame(first);
        }
    }

    /**
     * Releases any earlier shared sprite before it creates a new one, so calling this again does
     * not keep the old sprite alive. It then sets up PlayerCharacter's static tables.
     */
    static void initSharedScene() {
        if (sharedScene != null) {
            sharedScene.release();
        }
        sharedScene = null;
        (sharedScene = new AnimatedSprite()).setTile(5999, true);
        PlayerCharacter.initStatics();
    }

    public Entity() {
        walkFrames[0] = Vectors.ORIGIN;
        walkFrames[1] = null;
        attackFrames = new ShortPoint[10];
        attackFrames[0] = Vectors.ORIGIN;
        attackFrames[1] = Vectors.OFFSET_NEG1_ZERO;
        attackFrames[2] = Vectors.OFFSET_1_ZERO;
        attackFrames[3] = Vectors.OFFSET_NEG1_NEG1;
        attackFrames[4] = Vectors.OFFSET_0_NEG1;
        attackFrames[5] = Vectors.OFFSET_1_NEG1;
        attackFrames[6] = Vectors.OFFSET_NEG1_POS1;
        attackFrames[7] = Vectors.OFFSET_0_POS1;
        attackFrames[8] = Vectors.OFFSET_1_POS1;
        attackFrames[9] = null;
        deathFrames = new ShortPoint[10];
        deathFrames[0] = Vectors.ORIGIN;
        deathFrames[1] = Vectors.OFFSET_NEG1_ZERO;
        deathFrames[2] = Vectors.OFFSET_1_ZERO;
        deathFrames[3] = Vectors.OFFSET_NEG1_NEG1;
        deathFrames[4] = Vectors.OFFSET_0_NEG1;
        deathFrames[5] = Vectors.OFFSET_1_NEG1;
        deathFrames[6] = Vectors.OFFSET_NEG1_POS1;
        deathFrames[7] = Vectors.OFFSET_0_POS1;
        deathFrames[8] = Vectors.OFFSET_1_POS1;
        deathFrames[9] = null;
        // The order here fixes what each variant value means: 0 idle, 1 walk, 2 attack, 3 death.
        frameSets = new ShortPoint[4][];
        frameSets[0] = idleFrames;
        frameSets[1] = walkFrames;
        frameSets[2] = attackFrames;
        frameSets[3] = deathFrames;
        velocity = new ShortPoint(0, 0);
        velocity.x = 10000;
        inheritedSkill = null;
        currentSkill = null;
        slot = null;
        paused2 = false;
        overlay = null;
        frozen = false;
        stats = new StatBlock();
        pending = new VectorList();
        pending.kind = 1;
        children = new VectorList();
        children.kind = 1;
        origin = new ShortPoint(0, 0);
    }

    /**
     * Tears down in order: clears the collision footprint, releases the overlay, drops both
     * creature lists, clears both skills' slots, and finally leaves ObjectManager if create added
     * it.
     */
    void release() {
        unregister();
        if (overlay != null) {
            overlay.release();
        }
        overlay = null;
        if (children != null) {
            children.printDebug();
        }
        children = null;
        if (pending != null) {
            pending.printDebug();
        }
        pending = null;
        if (inheritedSkill != null) {
            inheritedSkill.clearSlots();
        }
        inheritedSkill = null;
        if (currentSkill != null) {
            currentSkill.clearSlots();
        }
        currentSkill = null;
        slot = null;
        // Only registered entities were added by create, so only they are removed here.
        if (registered) {
            ObjectManager manager = ObjectManager.instance;
            manager.objects.remove(this);
        }
    }

    /**
     * Turns the entity's offsetX and offsetY into a screen-centred point through MapRenderer and
     * returns that point. Callers pass a fresh ShortPoint.
     */
    final ShortPoint fillPosition(ShortPoint pt) {
        return MapRenderer.instance.toScreenCentered(pt, offsetX, offsetY);
    }

    final ShortPoint[] currentFrames() {
        return frameSets[variant];
    }

    /**
     * Moves the entity, then every state-0 creature in both lists, then the overlay. Creatures in
     * any other state, such as ones that are playing, keep their own position.
     */
    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        VectorList childList = children;
        int count = childList.size();
        while (count-- > 0) {
            Creature creature;
            if ((creature = (Creature)childList.get(count)).state == 0) {
                creature.setPosition(x, y);
            }
        }
        VectorList pendingList = pending;
        int pendingCount = pendingList.size();
        while (pendingCount-- > 0) {
            Creature creature;
            if ((creature = (Creature)pendingList.get(pendingCount)).state == 0) {
                creature.setPosition(x, y);
            }
        }
        if (overlay != null) {
            overlay.setPosition(x, y);
        }
    }

    /**
     * Only an active entity has a footprint in the collision map to clear.
     */
    final void unregister() {
        if (active) {
            CollisionMap.instance.clearFootprint(this);
        }
    }

    /**
     * Overridable. syncSpeed skips refilling the gauge when this returns 2.
     */
    int getGroup() {
        return group;
    }

    final int getLayer() {
        return layer;
    }

    /**
     * kind 2 is trusted to mean a UnitGroup instance. Any other class with kind 2 would throw
     * ClassCastException here.
     */
    final UnitGroup asSpecial() {
        if (kind == 2) {
            return (UnitGroup)this;
        }
        return null;
    }

    TextBuilder getOwner() {
        return null;
    }

    /**
     * Puts the entity into the renderer at its own screen-centred position. The death sequence in
     * nextFrame calls it before the fade.
     */
    final void centerView() {
        ShortPoint pt = fillPosition(new ShortPoint(0, 0));
        MapRenderer.instance.placeEntity(this, pt.x, pt.y);
    }

    PlayerCharacter asActor() {
        if (kind == 1) {
            return (PlayerCharacter)this;
        }
        return null;
    }

    /**
     * Hook that create calls once subtype and stats.id are set. A subclass can set registered
     * here. create ignores the result.
     */
    boolean canPlace(int subtype, int pos1, int pos2) {
        return true;
    }

    /**
     * Reads bit (tile<<3)+frame of visitedMask. For example, tile 2 and frame 5 read bit 21. The
     * answer is false when this entity is dead or either value is negative.
     */
    final boolean setFrame(int frame) {
        if (!alive) {
            return false;
        }
        if (tile >= 0 && frame >= 0) {
            return PlayerCharacter.visitedMask.getBit((tile << 3) + frame);
        }
        return false;
    }

    /**
     * Asks whether this entity's visitedMask row marks the living player's tile.
     */
    final boolean canSeeActor(PlayerCharacter player) {
        if (!player.alive) {
            return false;
        }
        return setFrame(player.tile);
    }

    /**
     * Same bit layout as setFrame, but reads seenMask. A frozen entity reports true once the alive
     * and sign checks pass.
     */
    final boolean isPassable(int index) {
        if (!alive) {
            return false;
        }
        if (tile >= 0 && index >= 0) {
            if (frozen) {
                return true;
            }
            return PlayerCharacter.seenMask.getBit((tile << 3) + index);
        }
        return false;
    }

    /**
     * An entity never blocks itself, even when its own seenMask row marks its own tile.
     */
    final boolean isBlockedBy(PlayerCharacter player) {
        if (!player.alive) {
            return false;
        }
        if (equals(player)) {
            return false;
        }
        return isPassable(player.tile);
    }

    /**
     * Only actors can be locked: a positive value in column 1 of scriptTable for this subtype.
     */
    boolean isLocked() {
        if (kind == 1) {
            if (PlayerCharacter.scriptTable.getValue(subtype, 1) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Targeting test. relation 0 means same tile, 1 means isBlockedBy, 2 means setFrame on the
     * player tile. conditionType 0 means the player is not locked, 1 means locked, 2 means any
     * player. Condition 5 matches only subtype 63, and a non-actor self never.
     */
    final boolean checkCondition(int relation, Entity self, Skill unit) {
        // The condition code comes from the skill, and self is checked as an actor. For a
        // non-actor every code except 5 fails in the else branch.
        int conditionType = unit.getTargetCondition();
        PlayerCharacter player = self.asActor();
        if (conditionType == 5) {
            if (player != null && player.subtype == 63) {
                return true;
            }
            return false;
        }
        if (player != null) {
            // A running actor can only be targeted by a splash skill.
            boolean running = player.canRun();
            boolean splash = unit.isSplash();
            if (running && !splash) {
                return false;
            }

            boolean allied;
            // Relation narrows the match first, comparing this entity's tile or mask row with the
            // player's tile. For example, relation 1 with this tile 2 and player tile 3 reads
            // seenMask bit 19. Unknown relations skip this step.
            switch (relation) {
                case 0:
                    if (tile != player.tile) {
                        return false;
                    }
                    break;
                case 1:
                    if (!isBlockedBy(player)) {
                        return false;
                    }
                    break;
                case 2:
                    if (!(allied = setFrame(player.tile))) {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            // Codes 3 and 4, and any code not handled, reject the target.
            switch (conditionType) {
                case 0:
                    if (player != null) {
                        if (!player.isLocked()) {
                            return true;
                        }
                    }

                    return false;
                case 1:
                    if (player != null) {
                        if (player.isLocked()) {
                            return true;
                        }
                    }

                    return false;
                case 2:
                    if (player != null) {
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The relation comes from the same skill, so the skill decides both parts of the test.
     */
    final boolean matchesCondition(Entity self, Skill unit) {
        return checkCondition(unit.getTargetRelation(), self, unit);
    }

    final boolean isFirstSlot(int index) {
        if (tile >= 0 && tile == 1) {
            return true;
        }
        return false;
    }

    /**
     * First sets velocity to the current screen position, then faces dir and shifts one step that
     * way, then enters state 1. isRunning finishes the move once the position equals that target.
     */
    final void moveTo(int dir) {
        velocity = MapRenderer.toScreen(velocity, offsetX, offsetY);
        setDirection(dir);
        velocity = Vectors.shiftByDir(velocity, dir);
        onStateChange(1);
    }

    /**
     * Reports whether the current state is still in progress. States 2 and 4, and state 1 once its
     * target is reached, return to idle through onStateChange(0) and report false. States 0 and 5
     * stay true. State 8 falls to default.
     */
    final boolean isRunning() {
        ShortPoint pt = new ShortPoint(0, 0);
        switch (state) {
            case 0:
                return true;
            case 1:
                MapRenderer.toScreen(pt, offsetX, offsetY);
                if (Vectors.equalsVec(pt, velocity)) {
                    onStateChange(0);
                return false;
                }
                return true;
            case 2:
                onStateChange(0);
                return false;
            case 3:
            default:
                return false;
            case 4:
                onStateChange(0);
                return false;
            case 5:
                return true;
            case 6:
                return false;
            case 7:
                return false;
            case 9:
                return false;
        }
    }

    final void clearState() {
        // Action 1 puts the next damage slot into state 6, which draw shows as label 7. Only
        // living entities then go back to idle.
        queueAction(1, 0);
        if (alive) {
            onStateChange(0);
        }
    }

    /**
     * For types 0 to 2 the value comes from the unit stat, and 255 or more counts as invalid.
     * Types up to 3 map that value through the two AnimatedSprite tables. Type 2 fires from the
     * first target instead of from self.
     */
    final boolean trySpawn(int type, int value, int x) {
        int y;
        if (type <= 2) {
            // Type 0 reads stat 0, and types 1 and 2 both read stat 1.
            int statType = type <= 1 ? type : 1;
            value = currentSkill.getStat(statType);
            if (value < 0 || value >= 255) {
                return false;
            }
        }

        // Maps the value to a sheet and a negated animation key. The negative path makes
        // spawnBullet seek by key instead of by frame. For example, value 40 gives sheet
        // getSheetId(40) and path -getAnimKey(40).
        if (type <= 3) {
            x = AnimatedSprite.getSheetId(value);
            y = -AnimatedSprite.getAnimKey(value);
        } else {
            y = value;
        }

        if (type == 2) {
            SpriteRef spriteRef;
            Entity s;

            // Needs at least one entry in spriteRefs, with a bound entity. The bullet joins that
            // entity's pending list and takes its facing.
            s = (spriteRef = (SpriteRef)spriteRefs.get(0)).getActor();
            s.spawnBullet(x, y, s.direction, 2, 1, 2);
            return true;
        } else {
            spawnBullet(x, y, direction, 2, 1, 2);
            return true;
        }
    }

    /**
     * Type 0 without following clears the state and fails. Types up to 0 take the key from
     * inheritedSkill and fail outside 0 to 254. Types up to 2 map the key to a sheet and
     * animation. Larger types use a and b as given. The bullet uses parent's direction, so
     * inheritFrom must have run.
     */
    final boolean tryDespawn(int type, int b, int a) {
        if (type == 0 && !following) {
            clearState();
            return false;
        } else if (type <= 0 && ((b = inheritedSkill.getValue(type)) < 0 || b >= 255)) {
            return false;
        } else {
            int a2;
            int b2;
            if (type <= 2) {
                a2 = AnimatedSprite.getSheetId(b);
                b2 = -AnimatedSprite.getAnimKey(b);
            } else {
                a2 = a;
                b2 = b;
            }

            Entity owner = parent;
            spawnBullet(a2, b2, owner.direction, 2, 1, 2);
            return true;
        }
    }

    /**
     * Mode 0 moves timer forward past entries whose entity is null, hovers the first entity found,
     * and returns false once the list runs out. For example, timer 0 over [A, empty, C] hovers C
     * with timer 2. Other modes act on the current entry without moving timer.
     */
    final boolean stepQueue(int mode) {
        ShortPoint pt = new ShortPoint(0, 0);
        int count = spriteRefs.size();
        if (timer >= count) {
            return false;
        } else {
            SpriteRef spriteRef;
            Entity s;
            PlayerCharacter actor;
            if (mode == 0) {
                do {
                    if (++timer >= count) {
                        return false;
                    }
                } while ((actor = (spriteRef = (SpriteRef)spriteRefs.get(timer)).getActor()) == null);

                MapScreen.setHoveredEntity(actor);
                return true;
            } else if ((spriteRef = (SpriteRef)spriteRefs.get(timer)) == null) {
                return true;
            } else {
                s = spriteRef.getActor();
                switch (mode) {
                    case 3:
                        // a target whose entity is gone places nothing
                        if (s == null) break;
                        placeAt(s.fillPosition(pt));
                        move(0, 1);
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
    }

    /**
     * Places the entity into the collision map at its screen-centred position.
     */
    final void markDirty() {
        ShortPoint pt = fillPosition(new ShortPoint(0, 0));
        CollisionMap.instance.placeAt(this, pt);
    }

    /**
     * Needs following and alive. Mode 0 requests state 2 and reports whether the subclass actually
     * entered it. Mode 2 seeks by key. Other modes seek frame offset+direction, for example offset
     * 10 facing 3 gives frame 13.
     */
    final boolean seekEntry(int mode, int offset) {
        if (following && alive) {
            if (mode == 0) {
                onStateChange(2);
                if (state == 2) {
                    return true;
                }
                return false;
            } else {
                if (mode == 2) {
                    seekByKey(offset, direction);
                } else {
                    seekFrame(offset + direction);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Refills the turn gauge from the base speed for every group except 2.
     */
    final void syncSpeed() {
        if (getGroup() != 2) {
            stats.gauge = stats.base.speed;
        }
    }

    /**
     * Must mirror write field for field. kind, subtype and stats.id are not read here because
     * readEntity has already consumed them to build the object.
     */
    void read(ByteReader reader) {
        super.read(reader);
        state = reader.readInt();
        solid = reader.readBoolean();
        following = reader.readBoolean();
        locked = reader.readBoolean();
        stage = reader.readInt();
        team = reader.readByte();
        VectorList childList = children;
        // Empties the list before refilling it, so a second read does not duplicate creatures.
        childList.clearByKind();
        int childCount;
        // every child that write emitted is read back, so the later fields stay aligned
        if ((childCount = reader.readInt()) >= 0) {
            while (childCount-- > 0) {
                Creature creature;
                (creature = new Creature()).readState(reader);
                // write emits children from last to first, so inserting each one at the front
                // restores the original order. For example, [a,b,c] is written as c,b,a and
                // rebuilt as [a,b,c].
                childList.insertFirst(creature, 0);
            }
        }

        // A flag says whether a skill follows. The old skill's slots are cleared only when a new
        // one replaces it.
        if (reader.readBoolean()) {
            if (currentSkill != null) {
                currentSkill.clearSlots();
            }

            currentSkill = null;
            currentSkill = new Skill();
            currentSkill.readState(reader);
        }

        hp = reader.readInt();
        group = reader.readInt();
        direction = reader.readInt();
        registered = reader.readBoolean();
        variant = reader.readInt();
        alive = reader.readBoolean();
        timer = reader.readInt();
        dirty = reader.readBoolean();
        hasTarget = reader.readBoolean();
        hidden = reader.readBoolean();
        uniqueId = reader.readInt();
        origin = Vectors.readVec(reader);
        velocity = Vectors.readVec(reader);
        // The inherited skill is always dropped, even when the stream carries none.
        if (inheritedSkill != null) {
            inheritedSkill.clearSlots();
        }
        inheritedSkill = null;
        if (reader.readBoolean()) {
            inheritedSkill = new Skill();
            inheritedSkill.readState(reader);
        }

        layer = reader.readInt();
        slot = SpriteRef.read(reader);
        tile = reader.readInt();
        VectorList pendingList = pending;
        pendingList.clearByKind();
        // Same reversed write and front insert as the children list, so the order of pending is
        // kept.
        int pendingCount = reader.readInt();
        while (pendingCount-- > 0) {
            Creature creature;
            (creature = new Creature()).readState(reader);
            pendingList.insertFirst(creature, 0);
        }
        cooldown = reader.readInt();
        // write always sets this flag, so a stream this class produced always carries the
        // equipment stats.
        if (reader.readBoolean()) {
            EquipStatCalculator.readState(this, reader);
        }

        frozen = reader.readBoolean();
        counter = reader.readByte();
    }

    /**
     * The header of kind byte, subtype short and stats.id short comes first, and readEntity reads
     * it in that order to choose and construct the subclass before calling read.
     */
    void write(ByteWriter writer) {
        writer.writeByte((byte)kind);
        writer.writeShort(subtype);
        writer.writeShort(stats.id);
        super.write(writer);
        writer.writeInt(state);
        writer.writeBoolean(solid);
        writer.writeBoolean(following);
        writer.writeBoolean(locked);
        writer.writeInt(stage);
        writer.writeByte((byte)team);
        VectorList childList = children;
        int count = childList.size();
        writer.writeInt(count);
        // Written from the last index down. read relies on this when it inserts at the front.
        while (count-- > 0) {
            Creature creature;
            (creature = (Creature)childList.get(count)).write(writer);
        }

        // The written flag also decides whether the skill's state follows, which matches the flag
        // read expects.
        if (writer.writeBoolean(currentSkill != null)) {
            currentSkill.writeState(writer);
        }

        writer.writeInt(hp);
        writer.writeInt(group);
        writer.writeInt(direction);
        writer.writeBoolean(registered);
        writer.writeInt(variant);
        writer.writeBoolean(alive);
        writer.writeInt(timer);
        writer.writeBoolean(dirty);
        writer.writeBoolean(hasTarget);
        writer.writeBoolean(hidden);
        writer.writeInt(uniqueId);
        Vectors.writeVec(origin, writer);
        Vectors.writeVec(velocity, writer);
        // the inherited skill is saved as it stands (it stays the entity's); read restores it
        if (writer.writeBoolean(inheritedSkill != null)) {
            inheritedSkill.writeState(writer);
        }

        writer.writeInt(layer);
        SpriteRef.write(slot, writer);
        writer.writeInt(tile);
        VectorList pendingList = pending;
        int pendingCount = pendingList.size();
        writer.writeInt(pendingCount);
        while (pendingCount-- > 0) {
            Creature creature;
            (creature = (Creature)pendingList.get(pendingCount)).write(writer);
        }

        writer.writeInt(cooldown);
        if (writer.writeBoolean(true)) {
            EquipStatCalculator.writeState(this, writer);
        }

        writer.writeBoolean(frozen);
        writer.writeByte((byte)counter);
    }

    /**
     * Hook for state changes. The base class stores nothing, so state only changes where a
     * subclass does it.
     */
    void onStateChange(int newState) {

    }

    /**
     * Re-applies the current state so a subclass can refresh anything that depends on facing.
     */
    final void setDirection(int dir) {
        direction = dir;
        onStateChange(state);
    }

    final void placeAt(ShortPoint pt) {
        MapRenderer.instance.placeEntity(this, pt.x, pt.y);
    }

    /**
     * Probes up to nine anchors, each three steps out along a DIRECTIONS offset, and up to nine
     * neighbours of each, placing the entity on the first cell CollisionMap accepts with flag 64.
     * For example, start (10,10) with offset (1,0) gives anchor (13,10). pt is overwritten with
     * the chosen cell.
     */
    final void findFreeSpot(ShortPoint pt) {
        int inner = 0;
        ShortPoint start = new ShortPoint(pt.x, pt.y);

        int outer;
        // probe a 3x3 ring of anchors, each with its own 3x3 neighbourhood
        for (outer = 0; outer < 9; ++outer) {
            pt.x = (short)(start.x + UnitGroup.DIRECTIONS[outer].x * 3);
            pt.y = (short)(start.y + UnitGroup.DIRECTIONS[outer].y * 3);

            for (inner = 0; inner < 9; ++inner) {
                int x = pt.x + UnitGroup.DIRECTIONS[inner].x;
                int y = pt.y + UnitGroup.DIRECTIONS[inner].y;
                if (CollisionMap.instance.canPlace(x, y, this, 64)) {
                    pt.x = (short)x;
                    pt.y = (short)y;
                    placeAt(pt);
                    return;
                }
            }
        }

        // Reached only when every probe failed, so the entity falls back to the starting point.
        if (inner == 9 && outer == 9) {
            placeAt(start);
        }

    }

    /**
     * source must have a current skill to copy. The parent link and following flag let tryDespawn
     * and seekEntry act on this entity.
     */
    final void inheritFrom(Entity source) {
        Skill unit = source.currentSkill;
        hasTarget = true;
        parent = source;
        inheritedSkill = unit.copy();
        following = true;
    }

    /**
     * Ability types 102 to 105 are copied directly. Other types take the matching skill of the
     * entity's set when one exists, otherwise the skill itself. The old skill is always cleared first.
     */
    void selectSkill(Skill skill, boolean flag) {
        if (currentSkill != null) {
            currentSkill.clearSlots();
        }

        currentSkill = null;
        if (skill == null) {
            return;
        }

        // Ability types 102 to 105 are copied as given, without looking them up in the set.
        if (102 <= skill.typeId && skill.typeId < 106) {
            currentSkill = skill.copy();
        } else {
            SkillSet list = EquipStatCalculator.getSkills(this);
            int count = list.skills.size();

            // The first skill in the set that compares equal (0) wins, and its copy is kept.
            for (int i1 = 0; i1 < count; ++i1) {
                Skill candidate;
                if (Skill.compare(candidate = (Skill)list.skills.get(i1), skill) == 0) {
                    currentSkill = candidate.copy();
                    break;
                }
            }
        }

        // If nothing matched, the passed skill's own copy is kept, so a non-null skill always
        // leaves currentSkill set.
        if (currentSkill == null) {
            currentSkill = skill.copy();
        }

        new StringBuffer("못찾음.... 없는 어빌리티를 설정했구먼.ability id : ").append(skill.typeId).toString();
    }

    boolean isInteractable() {
        return true;
    }

    /**
     * Clears alive first so mask tests fail from then on. It then reports the subtype event,
     * drains MP by 1000, and enters state 3, where nextFrame waits before starting the fade.
     */
    final void disable() {
        alive = false;
        Gamestate.instance.onEvent(subtype);
        EquipStatCalculator.updateMp(this, -1000);
        onStateChange(3);
    }

    /**
     * The battle status: the form that buffs 0 to 4 set (stats.mode). The battle gives no command
     * turn at status 1 and no turn at all at status 2.
     */
    final int status() {
        return stats.mode;
    }

    /**
     * Called when the battle picks this entity to act: its turn gauge is spent.
     */
    final void beginTurn() {
        // For example, a gauge of 130 becomes 30, and 70 is clamped to 0 rather than going
        // negative.
        stats.gauge -= 100;
        if (stats.gauge < 0) {
            stats.gauge = 0;
        }
    }

    /**
     * Advances creatures, the damage display and the overlay, then the sprite itself. Returns
     * false once the sprite's own animation has ended.
     */
    boolean nextFrame() {
        int changed = 0;
        VectorList childList = children;
        VectorList pendingList = pending;
        int count = childList.size();

        // Finished creatures are removed and recorded as a change. Dragging creatures move to
        // pending.
        while (count-- > 0) {
            Creature creature;
            if (!(creature = (Creature)childList.get(count)).nextFrame()) {
                childList.removeAt(count);
                changed = 1;
            } else if (creature.dragging) {
                pendingList.add(creature);
                childList.removeAt(count);
            }
        }

        pendingList = pending;
        childList = children;
        int pendingCount = pendingList.size();

        // A creature that has just moved from children still has dragging set. Clearing it here
        // skips its second advance this frame. Pressed creatures move back to children.
        while (pendingCount-- > 0) {
            Creature creature;
            if ((creature = (Creature)pendingList.get(pendingCount)).dragging) {
                creature.dragging = false;
            } else if (!creature.nextFrame()) {
                pendingList.removeAt(pendingCount);
                changed = 1;
            } else if (creature.pressed) {
                creature.pressed = false;
                childList.add(creature);
                pendingList.removeAt(pendingCount);
            }
        }

        // Each slot moves one state per frame, for example 3 then 4 then 5, and 5 then counts
        // seven frames until it reaches 7.
        if (damageDisplay != null) {
            DamageDisplay dmg = damageDisplay;
            int idx = 0;
            int active = 0;

            // advance each of the six display slots; drop the display once all are finished
            do {
                switch (dmg.slotStates[idx]) {
                    case 0:
                        dmg.slotStates[idx] = 1;
                        break;
                    case 1:
                        dmg.slotStates[idx] = 2;
                        break;
                    case 2:
                    case 5:
                    case 6:
                    default:
                        // States 2, 5 and 6 count slotSteps up to 7 and then finish. Other values
                        // fall through here too.
                        if (++dmg.slotSteps[idx] >= 7) {
                            dmg.slotStates[idx] = 7;
                        }
                        break;
                    case 3:
                        dmg.slotSteps[idx] = 0;
                        dmg.slotStates[idx] = 4;
                        break;
                    case 4:
                        dmg.slotStates[idx] = 5;
                        break;
                    case 7:
                        ++active;
                }
            } while (++idx < 6);

            // All six slots at 7 means nothing is left to draw, so the display is dropped and
            // queueAction will build a fresh one.
            if (active >= 6) {
                damageDisplay = null;
            }
        }

        if (overlay != null && !overlay.nextFrame()) {
            overlay.seekFrame(13);
        }

        // Once the last creature finishes, the sprite is at its end and the state is 6, the entity
        // goes back to idle.
        if (changed != 0 && isAtEnd()) {
            if (pending.size() == 0 && children.size() == 0 && state == 6) {
                onStateChange(0);
            }
        }

        if (!super.nextFrame()) {
            if (!alive) {
                switch (state) {
                    case 3:
                        // Death waits until no creatures remain and the damage display is gone.
                        // Tile 1 then goes to state 10 and any other tile to the fading state 11.
                        if (children.size() == 0 && pending.size() == 0 && damageDisplay == null) {
                            centerView();
                            if (tile == 1) {
                                onStateChange(10);
                            } else {
                                onStateChange(11);
                            }

                            if (subtype != 63) {
                                // counter drives the fade in state 11. opacity drops
                                // 100*counter/7, for example counter 7 gives 100 and counter 3
                                // gives 42, then it is set to 100 and the state moves to 12.
                                counter = 7;
                            }
                        }
                        break;
                    case 11:
                        // Each frame lowers counter and opacity. Once counter is 0, opacity is
                        // restored and the state moves to 12.
                        if (counter > 0) {
                            counter--;
                            opacity = 100 * counter / 7;
                        } else {
                            opacity = 100;
                            onStateChange(12);
                        }
                        break;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears paused2 before the inherited load runs.
     */
    void load() {
        paused2 = false;
        super.load();
    }

    /**
     * Marks the entity alive, sets it idle, and adds it to the battle turn queue.
     */
    final void activate() {
        alive = true;
        onStateChange(0);
        TurnQueue.instance.add(this);
    }

    static Entity readEntity(ByteReader reader) {
        Entity entity;
        (entity = create(reader.readByte(), reader.readShort(), 0, reader.readShort())).read(reader);
        return entity;
    }

    /**
     * Builds the subclass chosen by the first argument, or returns null for an unknown one. It
     * then sets subtype, stats id and a new unique id, and marks the entity alive before canPlace
     * runs.
     */
    static Entity create(int variant, int subtype, int pos, int type) {
        Entity entity;
        switch (variant) {
            case 0:
                entity = new MapObject();
                break;
            case 1:
                entity = new PlayerCharacter();
                break;
            case 2:
                entity = new UnitGroup();
                break;
            case 3:
                entity = new FixedSprite();
                break;
            default:
                entity = null;
        }

        if (entity == null) {
            return null;
        } else {
            entity.subtype = subtype;
            entity.stats.id = type;
            entity.uniqueId = ObjectManager.allocateId();
            entity.alive = true;
            entity.canPlace(subtype, pos, type);
            // registered is only true here if canPlace set it. Those entities join ObjectManager,
            // and release removes them.
            if (entity.registered) {
                ObjectManager manager = ObjectManager.instance;
                manager.objects.add(entity);
            }

            return entity;
        }
    }

    /**
     * On first use it creates the display with all six slots at 7 (finished, nothing drawn). Each
     * call then writes the next slot of a ring of six. For example, nextSlot 5 writes slot 5 and
     * wraps to 0, so the seventh call overwrites the oldest slot.
     */
    final void queueAction(int action, int value) {
        if (damageDisplay == null) {
            damageDisplay = new DamageDisplay();
            DamageDisplay created = damageDisplay;
            Entity owner = this;
            DamageDisplay display = created;
            int remaining = 6;
            created.owner = owner;
            display.nextSlot = 0;
            while (remaining-- > 0) {
                display.slotStates[remaining] = 7;
            }
        }

        DamageDisplay dmg = damageDisplay;
        int v = value;
        int a = action;
        DamageDisplay d = dmg;
        int idx = dmg.nextSlot;
        // Action 0 starts slot state 3, action 1 state 6, action 2 state 0 and action 3 state 2.
        // Other actions leave the state unchanged but still reset the step and store the value.
        switch (a) {
            case 0:
                d.slotStates[idx] = 3;
                break;
            case 1:
                d.slotStates[idx] = 6;
                break;
            case 2:
                d.slotStates[idx] = 0;
                break;
            case 3:
                d.slotStates[idx] = 2;
        }

        d.slotSteps[idx] = 0;
        d.nextSlot = (d.nextSlot + 1) % 6;
        d.values[idx] = v;
    }

    /**
     * Creates a creature bound to this entity and positioned on it. Its state 0 makes it follow
     * setPosition. It is added to pending so it draws over the sprite.
     */
    final Creature spawnBullet(int type, int path, int echo, int mode, int ignoreRank, int power) {
        Creature bullet = new Creature();
        Creature bullet1 = bullet;

        Entity self = this;
        int value = power;
        int one = 1;
        int kind = type;
        Creature bullet2 = bullet;
        bullet.setTile(kind, true);
        bullet2.kind = value;
        bullet2.timer = one;
        bullet2.target = new SpriteRef();
        bullet2.target.bind(self);
        bullet2.state = 0;
        bullet2.setPosition(self.offsetX, self.offsetY);
        bullet1.value = echo;
        pending.add(bullet1);
        // A negative path means an animation key: it seeks by key -path. Otherwise it seeks frame
        // path+echo when the creature has a next entry at path, for example 20+3 gives frame 23,
        // and plain path when it does not.
        if (path < 0) {
            bullet1.seekByKey(-path, echo);
            return bullet1;
        } else {
            if (bullet1.hasNextEntry(path)) {
                bullet1.seekFrame(path + echo);
            } else {
                bullet1.seekFrame(path);
            }

            return bullet1;
        }
    }

    /**
     * Draw order: children, the shadow layer, the sprite, the overlay, the damage numbers, then
     * pending. So pending creatures appear above everything else.
     */
    void draw() {
        VectorList childList = children;
        int count = childList.size();

        int i1;
        for (i1 = 0; i1 < count; ++i1) {
            Creature creature;
            (creature = (Creature)childList.get(i1)).draw();
        }

        if (layer >= 0) {
            // The blend state returned by setState is put back once the layer is drawn, so later
            // draws are not blended.
            BlendState size = SpriteCanvas.setState(3, 80);
            sharedScene.drawAt(layer, offsetX, offsetY);
            SpriteCanvas.applyState(size);
        }

        super.draw();
        if (overlay != null) {
            overlay.draw();
        }

        if (damageDisplay != null) {
            DamageDisplay dmg = damageDisplay;
            i1 = 0;
            int i2 = dmg.owner.offsetX;
            // Steps drawn stay in the range 0 to 6, because nextFrame sets a slot to 7 once its
            // step reaches 7. State 7 draws nothing.
            int i3 = dmg.owner.offsetY + dmg.owner.cooldown;

            do {
                switch (dmg.slotStates[i1]) {
                    case 0:
                        DamageDisplay.labelSheet.drawAt(9, i2 + 3, i3);
                        break;
                    case 1:
                        dmg.drawValue(i1, i2, i3 + dmg.riseOffsets[dmg.slotSteps[i1]]);
                        DamageDisplay.labelSheet.drawAt(9, i2, i3);
                        break;
                    case 2:
                        dmg.drawValue(i1, i2, i3 + dmg.riseOffsets[dmg.slotSteps[i1]]);
                        break;
                    case 3:
                        DamageDisplay.labelSheet.drawAt(10, i2 + 3, i3);
                        break;
                    case 4:
                        DamageDisplay.labelSheet.drawAt(8, i2, i3);
                        DamageDisplay.labelSheet.drawAt(10, i2, i3);
                        break;
                    case 5:
                        DamageDisplay.labelSheet.drawAt(8, i2, i3 - 19 - 2);
                        dmg.drawValue(i1, i2, i3 + dmg.riseOffsets[dmg.slotSteps[i1]]);
                        break;
                    case 6:
                        DamageDisplay.labelSheet.drawAt(7, i2, i3 + dmg.riseOffsets[dmg.slotSteps[i1]]);
                }
            } while (++i1 < 6);
        }

        VectorList pendingList = pending;
        int pendingCount = pendingList.size();

        for (i1 = 0; i1 < pendingCount; ++i1) {
            Creature creature;
            (creature = (Creature)pendingList.get(i1)).draw();
        }

    }
}
