/**
 * Drives a unit on the battle map, built on Entity. canPlace sets a fresh unit up from its type
 * row in scriptTable and GameDataTables.unitTable: stats, range, history, mode and starting
 * equipment. Frames of the unit's animation send commands to handleFrameCommand. While the unit is
 * locked for its own action, these go out to the entities in spriteRefs, and runBattleStep applies
 * the acting unit's current skill to each one. Otherwise some commands are passed on to the unit
 * in followerLink. onStateChange turns each state into an animation frame. The static tables,
 * panels and 8x8 visited and seen masks are shared by every instance, so initStatics must run
 * before any row lookup. read and write keep the links, history, equipment and UnitMover state in
 * one fixed order.
 */
public final class PlayerCharacter extends Entity {
    /**
     * Set by setMode and saved as a single byte. The value 5 passed to setMode means the type's
     * default from scriptTable column 3.
     */
    private int mode;
    /**
     * Count of stored critical hits. Effect kind 41 adds to it, and when this unit attacks and its
     * critical roll fails, each positive count forces one critical and is used up.
     */
    private int bonusCounter;
    /**
     * Subtype of the entity last bound by setTarget. canPlace resets it to -1.
     */
    int targetId;
    /**
     * scriptTable column 10 of the unit's type, returned as its target priority.
     */
    private int baseLevel;
    /**
     * Last code given to pushHistory, kept at full int width while the history array stores it as
     * a byte.
     */
    int recentCode;
    int auxValue;
    int auxCount;
    /**
     * Four slots, 0 to 3. write always stores four, and equip sends an item of category 2 to slot
     * 3 when slot 2 is taken.
     */
    private ItemStack[] equipment = new ItemStack[4];
    /**
     * Ten history codes, newest in slot 0. The constructor marks slot 0 with -1.
     */
    byte[] recentHistory;
    /**
     * Bound by setTarget, for example to an attacker within this unit's range after a hit. In the
     * hasTarget branch of handleFrameCommand, several commands are passed on to its actor.
     */
    SpriteRef followerLink;
    /**
     * Cleared by unload and release, and not part of the saved layout.
     */
    SpriteRef pendingLink;
    /**
     * Written first among this class's links and restored by read.
     */
    SpriteRef storedLink;
    /**
     * Bound by setFollower and resolved by getMaster. Saved after the UnitMover block.
     */
    SpriteRef masterLink;
    ActionPlan terrainInfo;
    VectorList[] stepTiles;
    int pendingStep;
    Route[] pendingRoutes = new Route[5];
    VectorList moveMaskB;
    VectorList moveSet;
    VectorList moveMaskA;
    VectorList spriteRight;
    VectorList spriteIdle;
    ObjectQueue mapRoute;
    int stepCount;
    ShortPoint savedPosition;
    ShortPoint lastPos;
    /**
     * Position that frame command 1/5 places the unit at.
     */
    ShortPoint startPos = new ShortPoint(0, 0);
    int actionStep;
    boolean isMoving;
    boolean isBusy;
    boolean savedFlag;
    boolean isAutoMove;
    boolean wasInteracting;
    /**
     * True when scriptTable column 12 of the type is 1. isFlying reports it.
     */
    private boolean hasRunPerk;
    /**
     * Cleared by resetRoute and canPlace, and saved and loaded with the history.
     */
    boolean turnPending;

    // turn, move and target state that UnitMover drives and saves
    AnimatedSprite activeRef;
    SpriteRef disturbTarget;
    int firstDirection;
    int idleTicks;
    boolean isFinishing;
    /**
     * Set by reset(). It decides which branch of handleFrameCommand runs: the locked one fans
     * commands out to the links.
     */
    boolean isLocked;
    /**
     * scriptTable column 13 of the type. isInRange compares distances against it inclusively.
     */
    int range;
    ShortPoint routeTarget;
    int spriteFrame;
    int spriteTick;
    SpriteRef targetRef;
    int turnCount;
    /**
     * scriptTable column 0 of the type, or 0 when that cell is absent, set through refreshZone.
     * Entering state 3 zeroes it.
     */
    int zone;

    static VectorList sharedTiles;
    static AnimatedSprite mainPanel;
    /**
     * Unit type table, resource 29106, with rows indexed by type. This class reads columns 0 zone,
     * 3 default mode, 4 frame index, 5 tile, 6 team, 7 tier, 8 can run, 9 route bank and variant,
     * 10 base level, 12 run perk, 13 range and 16 first history code.
     */
    static RecordTable scriptTable;
    static AnimatedSprite overlayPanel;
    private static AnimatedSprite secondaryPanel;
    /**
     * 64 bits read as an 8x8 grid, where cell (x, y) is bit x*8+y.
     */
    static BitArray visitedMask;
    static BitArray seenMask;
    /**
     * Damage multiplier table, resource 29114. Rows are the attack element and columns the
     * defender's stats.mode, with values in percent.
     */
    private static RecordTable skillTable;

    // direction offset lists, grouped into banks selected by the unit's route column
    private ShortPoint[][] routeSlots = new ShortPoint[1][];
    private ShortPoint[] mainRoutes;
    private ShortPoint[] routeDown;
    private ShortPoint[] routeLeft;
    private ShortPoint[] routeUp;
    private ShortPoint[][] routeSets;
    private ShortPoint[] routeMoveSetA;
    private ShortPoint[] routeMoveSetB;
    private ShortPoint[] routeSpecialA;
    private ShortPoint[] routeSpecialB;
    private ShortPoint[][] routeSetsB;
    private ShortPoint[] routeAltN;
    private ShortPoint[] routeAltE;
    private ShortPoint[] routeAltS;
    private ShortPoint[] routeAltW;
    private ShortPoint[][] routeAltSets;

    /**
     * Four banks. getRouteBank picks one by scriptTable column 9, so the order set up in the
     * constructor fixes what each column value means.
     */
    private ShortPoint[][][] routeBanks;

    /**
     * One sprite sheet kept across drawFrame and showFrame calls. It is only rebuilt when the
     * sheet key changes, so runs of frames from one sheet reuse it.
     */
    private static SpriteCanvas cachedPanel = null;
    private static int cachedKey = 0;

    public PlayerCharacter() {
        // Each offset list ends with a null entry. The four single-step lists go up (0,-1), down
        // (0,1), left (-1,0) and right (1,0), the same 0 to 3 order that faceToward uses for
        // directions.
        mainRoutes = new ShortPoint[2];
        mainRoutes[0] = Vectors.OFFSET_0_NEG1;
        mainRoutes[1] = null;
        routeDown = new ShortPoint[2];
        routeDown[0] = Vectors.OFFSET_0_POS1;
        routeDown[1] = null;
        routeLeft = new ShortPoint[2];
        routeLeft[0] = Vectors.OFFSET_NEG1_ZERO;
        routeLeft[1] = null;
        routeUp = new ShortPoint[2];
        routeUp[0] = Vectors.OFFSET_1_ZERO;
        routeUp[1] = null;

        routeSets = new ShortPoint[4][];
        routeSets[0] = mainRoutes;
        routeSets[1] = routeDown;
        routeSets[2] = routeLeft;
        routeSets[3] = routeUp;

        // Bank 2 holds the three cells two rows above, the three cells one row below, and pairs of
        // cells two columns to the left and to the right.
        routeMoveSetA = new ShortPoint[4];
        routeMoveSetA[0] = Vectors.OFFSET_NEG1_NEG2;
        routeMoveSetA[1] = Vectors.OFFSET_0_NEG2;
        routeMoveSetA[2] = Vectors.OFFSET_1_NEG2;
        routeMoveSetA[3] = null;

        routeMoveSetB = new ShortPoint[4];
        routeMoveSetB[0] = Vectors.OFFSET_NEG1_POS1;
        routeMoveSetB[1] = Vectors.OFFSET_0_POS1;
        routeMoveSetB[2] = Vectors.OFFSET_1_POS1;
        routeMoveSetB[3] = null;

        routeSpecialA = new ShortPoint[3];
        routeSpecialA[0] = Vectors.OFFSET_NEG2_NEG1;
        routeSpecialA[1] = Vectors.OFFSET_NEG2_ZERO;
        routeSpecialA[2] = null;

        routeSpecialB = new ShortPoint[3];
        routeSpecialB[0] = Vectors.OFFSET_2_NEG1;
        routeSpecialB[1] = Vectors.OFFSET_2_ZERO;
        routeSpecialB[2] = null;

        routeSetsB = new ShortPoint[4][];
        routeSetsB[0] = routeMoveSetA;
        routeSetsB[1] = routeMoveSetB;
        routeSetsB[2] = routeSpecialA;
        routeSetsB[3] = routeSpecialB;

        // Bank 3 holds three-cell lines two rows above, two rows below, two columns left and two
        // columns right, in that order.
        routeAltN = new ShortPoint[4];
        routeAltN[0] = Vectors.OFFSET_NEG1_NEG2;
        routeAltN[1] = Vectors.OFFSET_0_NEG2;
        routeAltN[2] = Vectors.OFFSET_1_NEG2;
        routeAltN[3] = null;

        routeAltE = new ShortPoint[4];
        routeAltE[0] = Vectors.OFFSET_NEG1_POS2;
        routeAltE[1] = Vectors.OFFSET_0_POS2;
        routeAltE[2] = Vectors.OFFSET_1_POS2;
        routeAltE[3] = null;

        routeAltS = new ShortPoint[4];
        routeAltS[0] = Vectors.OFFSET_NEG2_NEG1;
        routeAltS[1] = Vectors.OFFSET_NEG2_ZERO;
        routeAltS[2] = Vectors.OFFSET_NEG2_POS1;
        routeAltS[3] = null;

        routeAltW = new ShortPoint[4];
        routeAltW[0] = Vectors.OFFSET_2_NEG1;
        routeAltW[1] = Vectors.OFFSET_2_ZERO;
        routeAltW[2] = Vectors.OFFSET_2_POS1;
        routeAltW[3] = null;

        routeAltSets = new ShortPoint[4][];
        routeAltSets[0] = routeAltN;
        routeAltSets[1] = routeAltE;
        routeAltSets[2] = routeAltS;
        routeAltSets[3] = routeAltW;

        // Bank 0 is routeSlots, whose single list is still null.
        routeBanks = new ShortPoint[4][][];
        routeBanks[0] = routeSlots;
        routeBanks[1] = routeSets;
        routeBanks[2] = routeSetsB;
        routeBanks[3] = routeAltSets;

        // UnitMover's per-unit state is reset before the links are cleared. The skill set starts
        // null until canPlace or a load supplies one.
        UnitMover.reset(this);
        stats.skills = null;
        mapRoute = null;
        storedLink = null;
        pendingLink = null;
        followerLink = null;
        masterLink = null;
        pendingStep = 0;
        // History holds ten codes. Only slot 0 is set, to -1.
        recentHistory = new byte[10];
        recentHistory[0] = -1;
        lastPos = new ShortPoint(0, 0);
        savedPosition = new ShortPoint(0, 0);
    }

    @Override
    final void release() {
        // UnitMover and the skill set let go of this unit before its links and equipment slots are
        // dropped. Entity.release runs last, so its own state is freed after this class's.
        UnitMover.INSTANCE.dispose(this);
        EquipStatCalculator.clearSkills(this);
        recentHistory = null;
        pendingLink = null;
        storedLink = null;
        followerLink = null;
        masterLink = null;
        for (int i2 = 0; i2 < 4; i2++) {
            equipment[i2] = null;
        }
        super.release();
    }

    /**
     * Column 0 of the unit row parsed as an int. canPlace uses it as the sheet id. A non-numeric
     * cell throws NumberFormatException.
     */
    static int getIdField(int row) {
        return Integer.parseInt(GameDataTables.unitTable[row][0]);
    }

    /**
     * Column 1 is the animation index, and -1 means the row has no image, so nothing is drawn and
     * false is returned. A side of 2 or 3 passed in overrides column 2. Example: side 2 with
     * spawnY 100 draws at 130, and side 3 with vpHeight 240 draws at 210 whatever spawnY is.
     * spawnY is the x and scrollX the y given to drawAt.
     */
    static boolean showEntry(int row, int spawnY, int scrollX, int vpHeight, int side) {
        int animIdx = Integer.parseInt(GameDataTables.unitTable[row][1]);
        if (animIdx == -1) {
            return false;
        }
        int screenX = spawnY;
        if (side != 2 && side != 3) {
            side = Integer.parseInt(GameDataTables.unitTable[row][2]);
        }
        switch (side) {
            case 2:
                screenX += 30;
                break;
            case 3:
                screenX = vpHeight - 30;
                break;
            default:
                break;
        }
        mainPanel.drawAt(animIdx, screenX, scrollX);
        return true;
    }

    /**
     * Does the opposite of showEntry: it draws column 3 as text only when column 1, cut to a byte,
     * is -1. A stored 255 also becomes -1 after the cast. The text is drawn left-aligned in colour
     * (196, 177, 131) with a width of 300.
     */
    static void showDialogue(int row, int spawnY, int scrollX) {
        byte animIdx = (byte) Integer.parseInt(GameDataTables.unitTable[row][1]);
        if (animIdx != -1) {
            return;
        }
        UiRenderer.setColor(GameCanvas.graphics, 196, 177, 131);
        TextBuilder msg = RecordTable.toText(GameDataTables.unitTable[row][3]);
        TextRenderer.instance.drawLeft(msg, spawnY, scrollX, 300, 2, 4);
    }

    // sprite sheet index and x offset of a tile inside the sheet
    static SetFrame setFrameCoords(SetFrame frame, int unitX, int unitY,
                                   int frameCount, int animIdx, int sheetTotalTiles) {
        // animIdx must be non-zero or the division throws. With unitX 28 and animIdx 1, as both
        // callers pass, index 12 gives sheet 12/5 = 2 and srcX 12%5*28 = 56.
        frame.sheet = sheetTotalTiles / (animIdx * 5);
        frame.srcX = sheetTotalTiles % 5 * unitX;
        return frame;
    }

    static void drawFrame(int row, int scrollX, int spawnY) {
        // Frame index from column 4 of the given row. -1 means no icon.
        int animIdx = scriptTable.getValue(row, 4);
        if (animIdx != -1) {
            SetFrame coords = PlayerCharacter.setFrameCoords(new SetFrame(), 28, 28, 5, 1, animIdx);
            // Sheets live at resource key 4091 plus the sheet number, so index 12 draws from key
            // 4093 the 28x28 region starting at x 56.
            if (cachedKey != 4091 + coords.sheet) {
                cachedKey = 4091 + coords.sheet;
                cachedPanel = UiRenderer.createSprite(cachedKey);
            }
            cachedPanel.drawRegion(scrollX, spawnY, coords.srcX, 0, 28, 28);
        }
    }

    static int getTier(int row) {
        // scriptTable column 7 of the row.
        return scriptTable.getInt(row, 7);
    }

    static int getFieldByte(int row) {
        // Column 1 parsed and cut to a byte, so 255 reads as -1.
        return (byte) Integer.parseInt(GameDataTables.unitTable[row][1]);
    }

    static TextBuilder getSpriteSheet(int row) {
        // Column 3 of the unit row as text, the same cell getDisplayName reads.
        return RecordTable.toText(GameDataTables.unitTable[row][3]);
    }

    static int getOptionalInt(int row) {
        // Column 0 when the row has that cell, else 0. refreshZone stores the result as zone.
        return scriptTable.hasCell(row, 0) ?
                scriptTable.getInt(row, 0) :
                0;
    }

    static void initStatics() {
        // Resources are loaded by fixed id. Each panel releases any instance from an earlier call
        // before it is replaced, so calling this twice does not keep two panels alive.
        skillTable = new RecordTable();
        skillTable.load(29114);

        scriptTable = new RecordTable();
        scriptTable.load(29106);

        if (mainPanel != null) {
            mainPanel.release();
        }
        mainPanel = null;
        mainPanel = new AnimatedSprite();
        mainPanel.setTile(11302, true);

        if (secondaryPanel != null) {
            secondaryPanel.release();
        }
        secondaryPanel = null;
        secondaryPanel = new AnimatedSprite();
        secondaryPanel.setTile(5999, true);

        CursorAnimation.instance.load();
        // visitedMask starts all false and seenMask all true, before the loop below sets the
        // diagonal and edges.
        visitedMask = new BitArray();
        visitedMask.allocate(64);
        visitedMask.fill(false);
        seenMask = new BitArray();
        seenMask.allocate(64);
        seenMask.fill(true);

        // For i from 0 to 7, cell (i,i) becomes visited and not seen, and the row-0 and column-0
        // cells become not seen. Example: (3,3) ends visited, (3,0) and (0,3) not seen, and (2,5)
        // stays seen and not visited.
        int i = 0;
        while (i < 8) {
            PlayerCharacter.setVisited(i, i, true);
            PlayerCharacter.setSeen(i, i, false);
            PlayerCharacter.setSeen(i, 0, false);
            PlayerCharacter.setSeen(0, i, false);
            i += 1;
        }
        sharedTiles = new VectorList();
        EquipStatCalculator.instance.loadTables();
        if (DamageDisplay.labelSheet != null) {
            DamageDisplay.labelSheet.release();
        }
        DamageDisplay.labelSheet = null;
        DamageDisplay.labelSheet = new AnimatedSprite();
        DamageDisplay.labelSheet.setTile(5900, true);

        // Three icon tables used by ClassHistoryEntry, loaded with the unit data.
        ClassHistoryEntry.iconA = new RecordTable();
        ClassHistoryEntry.iconA.load(29102);
        ClassHistoryEntry.iconB = new RecordTable();
        ClassHistoryEntry.iconB.load(29103);
        ClassHistoryEntry.iconC = new RecordTable();
        ClassHistoryEntry.iconC.load(29104);
    }

    static void releaseStatics() {
        // Frees roughly in reverse of initStatics. After this the masks and tables are null, so
        // isVisited, isSeen and every scriptTable lookup throw NullPointerException until
        // initStatics runs again.
        if (DamageDisplay.labelSheet != null) {
            DamageDisplay.labelSheet.release();
        }
        DamageDisplay.labelSheet = null;
        EquipStatCalculator.instance.releaseTables();
        if (sharedTiles != null) {
            sharedTiles.clear();
        }
        sharedTiles = null;
        seenMask = null;
        visitedMask = null;
        CursorAnimation.release();
        if (secondaryPanel != null) {
            secondaryPanel.release();
        }
        secondaryPanel = null;
        if (mainPanel != null) {
            mainPanel.release();
        }
        mainPanel = null;
        scriptTable = null;
        skillTable = null;
    }

    static boolean isVisited(int x, int y) {
        // x and y must each be 0 to 7 to stay inside the 64 bits. Example: (2,5) reads bit 21.
        return visitedMask.getBit((x << 3) + y);
    }

    static boolean isSeen(int x, int y) {
        return seenMask.getBit((x << 3) + y);
    }

    static void setVisited(int x, int y, boolean value) {
        // Same indexing as isVisited: x shifted left by 3 plus y.
        visitedMask.setBit((x << 3) + y, value);
    }

    static void setSeen(int x, int y, boolean value) {
        seenMask.setBit((x << 3) + y, value);
    }

    final boolean hasPendingMove() {
        return isMoving;
    }

    final boolean isInteractive() {
        return isBusy;
    }

    /**
     * Whether an action aimed at the cell can be planned (UnitMover.targetPoint).
     */
    final boolean canTarget(ShortPoint cell) {
        return UnitMover.INSTANCE.targetPoint(this, cell);
    }

    /**
     * A job change makes the unit a unit of that type; callers recalculate the stats.
     */
    final void changeJob(int job) {
        subtype = job;
    }

    final void clearTarget() {
        // Drops both the flag and the reference, so onStateChange in state 2 falls back to no new
        // animation.
        hasTarget = false;
        targetRef = null;
    }

    final void draw() {
        BlendState savedState = new BlendState();
        // Only state 10 switches to blend state 6 with value 80. The saved state is restored right
        // after Entity.draw, so sprites drawn later are not faded.
        if (this.state == 10) {
            savedState = SpriteCanvas.setState(6, 80);
        }
        super.draw();
        if (this.state == 10) {
            SpriteCanvas.applyState(savedState);
        }
    }

    final void showFrame(int scrollX, int spawnY) {
        // Same drawing as drawFrame, but from this unit's own type row with the column read
        // unsigned. It shares the cached sheet.
        int frameIdx = scriptTable.getUnsignedValue(subtype, 4);
        if (frameIdx != -1) {
            SetFrame coords = PlayerCharacter.setFrameCoords(new SetFrame(), 28, 28, 5, 1, frameIdx);
            if (cachedKey != 4091 + coords.sheet) {
                cachedKey = 4091 + coords.sheet;
                cachedPanel = UiRenderer.createSprite(cachedKey);
            }
            cachedPanel.drawRegion(scrollX, spawnY, coords.srcX, 0, 28, 28);
        }
    }

    final Route getRouteSet() {
        // currentSkill must be set, or this throws.
        return currentSkill.getFrontSlot();
    }

    final int getTurnCount() {
        return turnCount;
    }

    final int getTargetPriority() {
        // baseLevel comes from scriptTable column 10 when the unit is placed.
        return this.baseLevel;
    }

    final Skill getBasicAttack() {
        // The first entry the skill walker yields for 15, or null when it yields none.
        ObjectCursor c = EquipStatCalculator.getSkills(this).walkerFor(15);
        Skill unit = null;
        if (c.hasNext()) {
            unit = (Skill) c.next();
        }
        return unit;
    }

    final ShortPoint[][] getRouteBank() {
        // Column 9 of the type must be 0 to 3, or the array lookup throws. canPlace also copies
        // this column into variant.
        return routeBanks[scriptTable.getInt(subtype, 9)];
    }

    final ItemStack getEquipped(int id) {
        // Ids that Rect.inRange rejects for the bounds 0 and 3 return null instead of indexing the
        // array.
        if (!Rect.inRange(0, 3, id)) {
            return null;
        }
        return equipment[id];
    }

    final ItemStack[] getEquipment() {
        // Returns the field itself, so writes through it change the unit's slots directly.
        return this.equipment;
    }

    final int getScreenTiles() {
        // Integer division, so a speed of 14 gives 3.
        return stats.current.speed / 4;
    }

    final TextBuilder buildPartyList() {
        // Class name for the newest history code.
        return ClassHistoryEntry.classNameOf(recentCode);
    }

    final VectorList queryEquippable(int slot) {
        return Inventory.queryEquippable(this, slot);
    }

    final TextBuilder getDisplayName() {
        return RecordTable.toText(GameDataTables.unitTable[subtype][3]);
    }

    final void setMode(int n) {
        // 5 is the only sentinel: setMode(5) with column 3 holding 2 gives mode 2. Any other value
        // is stored as given.
        if (n == 5) mode = scriptTable.getInt(subtype, 3);
        else mode = n;
    }

    final int getMode() {
        return this.mode;
    }

    final PlayerCharacter getMaster() {
        // Null when no master was ever bound. Otherwise it resolves the bound link.
        if (masterLink == null) {
            return null;
        }
        return masterLink.getActor();
    }

    final PlayerCharacter asActor() {
        return this;
    }

    final void unload() {
        // pendingLink is dropped before Entity unloads.
        pendingLink = null;
        super.unload();
    }

    final void resetRoute() {
        turnPending = false;
        // Only types with column 16 reseed the history. Slot 0 is overwritten with -1 before the
        // push, so the previous newest code is lost. Example: [7, 4, ...] becomes [code, -1, 4,
        // ...].
        if (scriptTable.hasCell(subtype, 16)) {
            recentHistory[0] = -1;
            pushHistory(scriptTable.getUnsignedValue(subtype, 16));
        }
    }

    // newest code goes to slot 0, older ones shift back
    final void pushHistory(int val) {
        // Copies slots 8 down to 0 into 9 down to 1, dropping the oldest entry in slot 9, then
        // stores the new code in slot 0. A code of 200 is stored as the byte -56 while recentCode
        // keeps 200.
        int i1 = 10;
        recentCode = val;
        while (i1-- > 1) {
            recentHistory[i1] = recentHistory[i1 - 1];
        }
        recentHistory[0] = (byte) recentCode;
    }

    final void setFollower(PlayerCharacter target) {
        // A null target returns without touching an existing masterLink.
        if (target == null) {
            return;
        }
        this.masterLink = new SpriteRef();
        this.masterLink.bind(target);
        if (masterLink != null) {
            // The unit this one now follows is switched to auto-move.
            masterLink.getActor().isAutoMove = true;
        }
    }

    final void selectSkill(Skill skill, boolean isSceneReload) {
        // Routes are prepared for any non-null skill. Targets are refreshed only when the hp field
        // is not 1, the value canPlace and setRunning leave in it.
        super.selectSkill(skill, isSceneReload);
        if (skill != null) {
            UnitMover.prepareRoutes(this);
            if (hp != 1) {
                UnitMover.INSTANCE.refreshTargets(this, isSceneReload);
            }
        }
    }

    /**
     * The selected unit of a loaded battle is in the middle of its turn: as at the turn's start,
     * its cell is freed (the load marked every unit's cell) and it is locked for its action.
     */
    final void reset() {
        super.unregister();
        isLocked = true;
        // Replays the current state so its animation is chosen again for the locked unit.
        onStateChange(state);
        idleTicks = 0;
        refreshZone();
    }

    final boolean tryMoveTo(ShortPoint point) {
        // Only cells carrying flags 40 in the collision map get an approach planned. Any other
        // cell returns false with nothing changed.
        if (CollisionMap.instance.hasFlags(point, 40)) {
            UnitMover.planApproach(this, point);
            return true;
        }
        return false;
    }

    final boolean isInteractable() {
        // The UnitMover update is the real work here. The result is always true.
        UnitMover.INSTANCE.update(this);
        return true;
    }

    final void setRunning() {
        // Action step 22 or hp 1 means the unit is already running, so the transition is
        // skipped.
        if (pendingStep != 22) {
            if (hp != 1) {
                UnitMover.INSTANCE.changeState(this, 22);
                if (hp != 1) {
                    hp = 1;
                }
                // After the transition, a live unit returns to state 0 unless it is already there.
                if (alive && state != 0) {
                    onStateChange(0);
                }
            }
        }
    }

    final boolean canPlace(int type, int dir, int role) {
        // Clears per-battle state for the unit row given as type. Many later lookups read subtype
        // instead, so they come from whichever row subtype names when they run.
        state = 0;
        kind = 1;
        sheetId = getIdField(type);
        bonusCounter = 0;
        targetId = -1;
        isAutoMove = false;
        wasInteracting = false;
        turnPending = false;
        range = scriptTable.getUnsignedValue(type, 13);
        setFollower(null);
        refreshZone();
        this.equipment[0] = null;
        this.equipment[1] = null;
        this.equipment[2] = null;
        this.equipment[3] = null;
        // Stats are set up with dir and refreshed before the history and level fields are seeded.
        EquipStatCalculator.initState(this, dir);
        EquipStatCalculator.instance.refreshStats(this);
        cooldown = 1;
        resetRoute();
        pendingStep = 0;
        baseLevel = scriptTable.getInt(subtype, 10);
        turnCount = 0;
        // Any value in column 12 other than 1 leaves the unit without the run perk.
        hasRunPerk = scriptTable.getInt(subtype, 12) == 1;
        setMode(role);
        // Stats are recalculated once the mode is set, and again by each equip below.
        EquipStatCalculator.instance.recalculate(this);
        // starting equipment of this unit type
        RecordTable table1 = new RecordTable();
        // Row type of table 29097 lists item types. Reading stops at the last column, a missing
        // cell or -1, so a row of 7, 12, -1 equips two items. Each one goes to its own category
        // slot without taking anything from the inventory.
        table1.load(29097);
        if (type < table1.rowCount()) {
            int slot = 0;
            while (true) {
                int itemType;
                if (slot >= table1.columnCount || !table1.hasCell(type, slot)
                        || (itemType = table1.getUnsignedValue(type, slot++)) == -1) {
                    break;
                }
                ItemStack item = new ItemStack();
                item.setType(itemType);
                equip(item, -1, false);
            }
        }
        // Team, hp marker, facing 1 and idle state are set after equipment, so equip's
        // recalculations see the earlier values.
        this.team = scriptTable.getInt(subtype, 6);
        this.hp = 1;
        setDirection(1);
        onStateChange(0);
        this.tile = scriptTable.getUnsignedValue(subtype, 5);
        variant = scriptTable.getInt(subtype, 9);
        // The action gauge starts full at base speed.
        stats.gauge = stats.base.speed;
        return true;
    }

    final boolean canRun() {
        // True only when column 8 is exactly 1.
        return scriptTable.getInt(subtype, 8) == 1;
    }

    final boolean isInRange(Entity cmp) {
        ShortPoint pt1 = new ShortPoint(0, 0);
        ShortPoint pt2 = new ShortPoint(0, 0);
        pt1 = fillPosition(pt1);
        pt2 = cmp.fillPosition(pt2);
        // The distance is compared inclusively: with range 3, a distance of 3 is in range and 4 is
        // not.
        int dist = SeededRandomUtil.INSTANCE.distanceBetween(pt1, pt2);
        if (dist <= range) {
            return true;
        }
        return false;
    }

    final boolean isFlying() {
        // Reports the run perk flag set from column 12.
        return hasRunPerk;
    }

    // queues the action on the linked entity, or on all spriteRefs when no index is set
    private boolean isRunPerk(int cmd, int param, int count) {
        int obj;
        // timer used as a link index: 0 or more sends to that one link only, and an index past the
        // end returns false with no effect. A negative timer sends to every link, last to first.
        if ((obj = timer) >= 0) {
            if (obj >= spriteRefs.size()) {
                return false;
            }
            SpriteRef ent = (SpriteRef) spriteRefs.get(obj);
            PlayerCharacter caricative = ent.getActor();
            // A link with no live entity is skipped, and the call still counts as handled.
            if (caricative != null)
                caricative.tryDespawn(cmd, param, count);
            return true;
        }
        int i1 = spriteRefs.size();
        while (i1-- > 0) {
            SpriteRef ent = (SpriteRef) spriteRefs.get(i1);
            Entity chapstick = ent.getActor();
            if (chapstick != null) {
                chapstick.tryDespawn(cmd, param, count);
            }
        }
        return true;
    }

    private void sendCommandTo(int dir, int entityMapIndex) {
        // 4 means no facing. A direction from terrainInfo is reversed, so linked entities are
        // turned to face the opposite way before they seek.
        int facing = 4;
        if (terrainInfo != null && (facing = terrainInfo.direction) != 4) {
            facing = CollisionMap.oppositeDir(facing);
        }
        int trackerIdx;
        if ((trackerIdx = timer) >= 0) {
            if (trackerIdx >= spriteRefs.size()) {
                return;
            }
            SpriteRef ref = (SpriteRef) spriteRefs.get(trackerIdx);
            Entity linked = ref.getActor();
            // a link whose entity is gone takes no order, as in the loop below
            if (linked == null) return;
            if (facing != 4) {
                linked.setDirection(facing);
            }
            linked.seekEntry(dir, entityMapIndex);
            return;
        }
        int i2 = spriteRefs.size();
        while (i2-- > 0) {
            SpriteRef ref = (SpriteRef) spriteRefs.get(i2);
            Entity linked = ref.getActor();
            if (linked != null) {
                if (facing != 4) {
                    linked.setDirection(facing);
                }
                linked.seekEntry(dir, entityMapIndex);
            }
        }
    }

    final void setTarget(Entity target) {
        // A null target is ignored and the earlier follower stays bound.
        if (target != null) {
            followerLink = new SpriteRef();
            followerLink.bind(target);
            targetId = target.subtype;
        }
    }

    final boolean handleFrameCommand(int cmd, int arg1, int arg2, int arg3) {
        // Commands 6 and 7 skip Entity and both branches below. Any other command goes to Entity
        // first, and if Entity handles it, true is returned at once.
        if (cmd != 6 && cmd != 7) {
            if (super.handleFrameCommand(cmd, arg1, arg2, arg3)) {
                return true;
            }
            // A locked unit is acting itself and sends commands to its links. A unit that has a
            // target instead passes several commands on to its follower. Both branches return
            // false.
            if (isLocked) {
                switch (cmd) {
                    case 1:
                        switch (arg1) {
                            case 0:
                                // 1/0 enters state 6, the skill animation.
                                onStateChange(6);
                                break;
                            case 1: {
                                trySpawn(1, 0, 0);
                                int effectId;
                                // currentSkill must be set here. Effect ids from 0 to 254 spawn an
                                // effect entity facing the unit's way, while 255 or negative ids
                                // spawn nothing.
                                if ((effectId = currentSkill.getEffectId()) >= 0 && effectId < 255) {
                                    int sheet = AnimatedSprite.getSheetId(effectId);
                                    int anim = -AnimatedSprite.getAnimKey(effectId);
                                    Creature effect = spawnBullet(sheet, anim, direction, 2, 1, 1);
                                    effect.handleFrameCommand(5, 5, 0, 0);
                                }
                                break;
                            }
                            case 2:
                                placeAt(this.origin);
                                break;
                            case 3:
                                stepQueue(0);
                                break;
                            case 4:
                                stepQueue(3);
                                break;
                            case 5:
                                placeAt(this.startPos);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (arg1) {
                            case 0:
                                // Sub-commands run as 1, 3, 2, so linked entities are handled by
                                // isRunPerk, then hit by runBattleStep, and only then ordered to
                                // seek.
                                handleFrameCommand(cmd, 1, arg2, arg3);
                                handleFrameCommand(cmd, 3, arg2, arg3);
                                handleFrameCommand(cmd, 2, arg2, arg3);
                                break;
                            case 1:
                                isRunPerk(0, 0, 0);
                                break;
                            case 2:
                                sendCommandTo(0, 0);
                                break;
                            case 3: {
                                int index;
                                // The same timer rule as isRunPerk: one linked unit or all of them
                                // takes this unit's skill as a hit.
                                if ((index = timer) >= 0) {
                                    if (index < spriteRefs.size()) {
                                        SpriteRef ref = (SpriteRef) spriteRefs.get(index);
                                        PlayerCharacter target = ref.getActor();
                                        if (target != null)
                                            target.runBattleStep(this);
                                    }
                                    break;
                                }
                                int i = spriteRefs.size();
                                while (i-- > 0) {
                                    SpriteRef ref = (SpriteRef) spriteRefs.get(i);
                                    PlayerCharacter target = ref.getActor();
                                    if (target != null) {
                                        target.runBattleStep(this);
                                    }
                                }
                                break;
                            }
                            case 5: {
                                int index;
                                // Targets enter state 7, which plays the hit animation with the
                                // entry-33 overlay.
                                if ((index = timer) >= 0) {
                                    if (index < spriteRefs.size()) {
                                        SpriteRef npc = (SpriteRef) spriteRefs.get(index);
                                        PlayerCharacter target = npc.getActor();
                                        if (target != null)
                                            target.onStateChange(7);
                                    }
                                    break;
                                }
                                int i4 = spriteRefs.size();
                                while (i4-- > 0) {
                                    SpriteRef npc = (SpriteRef) spriteRefs.get(i4);
                                    PlayerCharacter target = npc.getActor();
                                    if (target != null) {
                                        target.onStateChange(7);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (arg1) {
                            case 0:
                                // Sub-commands 0 and 1 spawn on this unit, while 2 and 3 call
                                // isRunPerk on the linked entities.
                                trySpawn(4, arg3, arg2);
                                break;
                            case 1:
                                trySpawn(3, arg2, 0);
                                break;
                            case 2:
                                isRunPerk(3, arg3, arg2);
                                break;
                            case 3:
                                isRunPerk(2, AnimatedSprite.findIndex(arg2), 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (arg1) {
                            case 0:
                                Entity.tryFlagPair(this, arg2, direction);
                                break;
                            case 1:
                                // Uses flag pair arg2 when stepQueue(1) succeeds, otherwise arg3.
                                if (stepQueue(1)) {
                                    Entity.tryFlagPair(this, arg2, direction);
                                    break;
                                }
                                Entity.tryFlagPair(this, arg3, direction);
                                break;
                            case 2:
                                seekByKey(AnimatedSprite.findIndex(arg2), direction);
                                break;
                            case 3:
                                sendCommandTo(3, arg2);
                                break;
                            case 4:
                                sendCommandTo(2, AnimatedSprite.findIndex(arg2));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (arg1) {
                            case 2:
                                // Only 5/2 is handled here. It puts the unit into the running
                                // transition.
                                setRunning();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else if (hasTarget) {
                // The follower may be null when no link was bound or its entity is gone, and each
                // use below checks for that.
                PlayerCharacter follower = null;
                if (followerLink != null) {
                    follower = followerLink.getActor();
                }
                switch (cmd) {
                    case 1:
                        if (follower != null) {
                            follower.handleFrameCommand(cmd, arg1, arg2, arg3);
                        }
                        break;
                    case 2:
                        switch (arg1) {
                            case 0:
                                // Same 1, 3, 2 order as the locked branch. The recursive calls
                                // fall into this branch again only while isLocked stays false and
                                // hasTarget true.
                                handleFrameCommand(2, 1, arg2, arg3);
                                handleFrameCommand(2, 3, arg2, arg3);
                                handleFrameCommand(2, 2, arg2, arg3);
                                break;
                            case 1:
                                tryDespawn(0, 0, 0);
                                break;
                            case 2:
                                seekEntry(0, 0);
                                break;
                            case 3:
                                if (follower != null) {
                                    // The follower's current skill is applied to this unit, not
                                    // the other way round.
                                    runBattleStep(follower);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (arg1) {
                            case 0:
                            case 1:
                                if (follower != null) {
                                    follower.handleFrameCommand(cmd, arg1, arg2, arg3);
                                }
                                break;
                            case 2:
                                tryDespawn(3, arg3, arg2);
                                break;
                            case 3:
                                tryDespawn(2, AnimatedSprite.findIndex(arg2), 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (arg1) {
                            case 0:
                            case 2:
                                if (follower != null) {
                                    follower.handleFrameCommand(cmd, arg1, arg2, arg3);
                                }
                                break;
                            case 3:
                                Entity.tryFlagPair(this, arg2, direction);
                                break;
                            case 4:
                                seekByKey(AnimatedSprite.findIndex(arg2), direction);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        // commands 6 and 7 are handed to the map renderer
        MapRenderer.instance.addCommand((cmd - 6 << 3) + arg1, arg2, arg3);
        return true;
    }

    private void showFoundMessage() {
        // Rolls loot, adds it to the inventory, disables this entity, and posts a notice that
        // states the quantity and the item name.
        ItemStack loot = ItemStack.rollLoot(2);
        String nameText = new StringBuffer("找到了").append(loot.quantity).append("个[").append(
                loot.getName().text).append("]。").toString();
        Inventory.instance.addItemEntry(loot);
        this.disable();
        State.current.pushNotice(new TextBuilder(nameText));
    }

    // applies the attacker's current action to this character
    private boolean runBattleStep(PlayerCharacter attacker) {
        // validHit makes the damage stage below run. lethalHit replaces damage with the target's
        // full hp.
        boolean validHit = false;
        boolean lethalHit = false;
        int healAmount = 0;
        int rawAttackDmg = 0;
        int defense = 0;
        Skill attackSkill = attacker.currentSkill;
        int hitKind = 2;
        SkillEffects effects = new SkillEffects();
        // The state is marked active even when the attacker has no skill and nothing else happens.
        State.current.activated = true;
        if (attackSkill == null) {
            return false;
        }
        attackSkill.reset();
        effects = attackSkill.computeStats(attacker, effects);
        int effectSlotCursor = 0;
        // Slots are read until kind 255, but the cursor check below stops after the first two.
        // Each slot draws its own roll from 0 to 99, whether or not it is used.
        while (effects.kinds[effectSlotCursor] != 255) {
            int roll = SeededRandomUtil.INSTANCE.nextInt(100);
            int cmd = effects.values[effectSlotCursor];
            switch (effects.kinds[effectSlotCursor]) {
                case 1: {
                    // The item is looked up by the skill's rank. Its slots are read as type and
                    // bonus pairs until type -1.
                    ItemStack item = Inventory.findItem(attackSkill.rank);
                    int effectIndex = 0;
                    if (item != null) {
                        // Item type 133 does nothing and returns false unless mask cell (1, tile)
                        // is visited.
                        if (item.typeId == 133 && !isVisited(1, tile)) {
                            return false;
                        }
                        int effectType;
                        while ((effectType = item.getSlotValue(effectIndex)) != -1) {
                            int shared = item.getBonus(effectIndex);
                            effectIndex++;
                            // A fallen unit only takes type 21 (revive), and a live one skips it.
                            if (!this.alive && effectType != 21 || this.alive && effectType == 21) {
                                continue;
                            }
                            switch (effectType) {
                                case 17:
                                    if (shared == 23) {
                                        BuffManager.instance.removeSecondSlot(this);
                                        continue;
                                    }
                                    // Removes buffs of the bonus's type. Bonus 23 removes the
                                    // second buff slot instead.
                                    BuffManager.instance.removeBuffOfType(this, shared);
                                    continue;
                                case 19:
                                    EquipStatCalculator.updateMp(this, shared);
                                    continue;
                                case 21:
                                    this.activate();
                                    // After reviving, item 133 ends the hit with false, so its
                                    // later slots and any damage are skipped.
                                    if (item.typeId == 133) {
                                        return false;
                                    }
                                    continue;
                                case 22:
                                    this.showFoundMessage();
                                    continue;
                                case 23: {
                                    // A full reset: buffs and history go, and all four items go
                                    // back to the inventory before the skill set is rebuilt.
                                    BuffManager.instance.removeAllBuffs(this);
                                    resetRoute();
                                    unequip(3);
                                    unequip(2);
                                    unequip(1);
                                    unequip(0);
                                    // The skill set's total level is read before the null check, so
                                    // stats.skills must already be non-null here. Each level lost
                                    // on rebuild refunds 100 exp; 5 levels before and 3 after
                                    // gives +200.
                                    int before = stats.skills.totalLevel();
                                    if (stats.skills != null) {
                                        stats.skills.skills = null;
                                    }
                                    stats.skills = null;
                                    stats.skills = new SkillSet();
                                    stats.skills.loadInitialSkills(subtype);
                                    int after = stats.skills.totalLevel();
                                    stats.exp += 100 * (before - after);
                                    EquipStatCalculator.instance.recalculate(this);
                                    State.current.activated = true;
                                    continue;
                                }
                                case 24:
                                    // The hp bonus is raised only while the total stays below
                                    // 65535: 65500 plus 50 is refused with notice 279. Stats are
                                    // recalculated either way.
                                    if (stats.base.hpBonus + shared < 65535) {
                                        stats.base.hpBonus += shared;
                                    } else {
                                        State.current.pushNotice(TextAndConstants.loadString(279));
                                    }
                                    EquipStatCalculator.instance.recalculate(this);
                                    continue;
                                case 25:
                                    // The bonus is added only while the mp bonus is zero or less.
                                    // Once it is positive, notice 279 is shown instead.
                                    if (stats.base.mpBonus <= 0) {
                                        stats.base.mpBonus += shared;
                                    } else {
                                        State.current.pushNotice(TextAndConstants.loadString(279));
                                    }
                                    EquipStatCalculator.instance.recalculate(this);
                                    continue;
                                default:
                                    // Any other type sets the heal amount, so a later slot of this
                                    // kind replaces an earlier one.
                                    healAmount = shared;
                                    continue;
                            }
                        }
                    }
                    break;
                }
                case 2:
                    // The slot value is the raw damage, and it also turns on the damage stage.
                    rawAttackDmg = cmd;
                    validHit = true;
                    break;
                case 3: {
                    // Pushes this unit up to cmd cells along the attacker's facing, and stops one
                    // cell back at the first cell canPlace rejects. With cmd 3 and the second cell
                    // blocked, the unit ends one cell away.
                    int moveDir = attacker.direction;
                    int steps = cmd;
                    ShortPoint point = fillPosition(new ShortPoint(0, 0));
                    while (steps-- > 0) {
                        point = Vectors.stepDir(point, moveDir, 1);
                        if (!CollisionMap.instance.canPlace(point.x, point.y, this, 65)) {
                            point = Vectors.stepDir(point, moveDir, -1);
                            break;
                        }
                    }
                    // The unit is unregistered before placeAt, so its old cell is freed before the
                    // new one is taken.
                    unregister();
                    placeAt(point);
                    markDirty();
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    // The value is a percent chance against the 0 to 99 roll, and the buff type is
                    // the kind minus 13. Kind 15 with value 40 gives buff type 2 on 40 of the 100
                    // rolls. The next three values are passed through as buff parameters.
                    if (roll < effects.values[effectSlotCursor]) {
                        BuffManager.instance.addBuff(this, effects.kinds[effectSlotCursor] - 13, effects.values[effectSlotCursor + 1],
                                effects.values[effectSlotCursor + 2], effects.values[effectSlotCursor + 3]);
                    }
                    break;
                case 36:
                    if (attacker != null) {
                        // Kind 36 puts pending buff 11 on the attacker, not on the target.
                        BuffManager.queuePendingBuff(attacker, 11, 3, 700, 700);
                    }
                    break;
                case 37:
                    healAmount = cmd;
                    break;
                case 38:
                    // An execute: an unlocked target whose hp is at or under percentOf(maxHp, cmd)
                    // takes a lethal hit.
                    if (!isLocked() && stats.hp <= SeededRandomUtil.percentOf(stats.current.maxHp, cmd)) {
                        lethalHit = true;
                        validHit = true;
                    }
                    break;
                case 39:
                    // Only a self-cast applies. This unit's hp and mp come from values 0 and 1,
                    // and every other linked entity that can see it gains values 2 and 3.
                    if (attacker.equals(this)) {
                        stats.hp = effects.values[0];
                        stats.mp = effects.values[1];
                        int count = spriteRefs.size();
                        int index = 0;
                        while (index < count) {
                            SpriteRef ref = (SpriteRef) spriteRefs.get(index++);
                            Entity linked = ref.getActor();
                            if (linked != null && !linked.equals(this) && linked.canSeeActor(this)) {
                                EquipStatCalculator.updateHp(linked, effects.values[2]);
                                EquipStatCalculator.updateMp(linked, effects.values[3]);
                            }
                        }
                    }
                    break;
                case 40:
                    // hp is scaled by percentOf, and mp is set through clampRange between 0 and
                    // max mp.
                    stats.hp = SeededRandomUtil.percentOf(stats.hp, effects.values[effectSlotCursor]);
                    stats.mp = SeededRandomUtil.clampRange(0, stats.current.maxMp, stats.mp, effects.values[effectSlotCursor + 1]);
                    break;
                case 41:
                    bonusCounter += cmd;
                    break;
                case 42:
                    this.showFoundMessage();
                    break;
                case 43:
                    // A fallen unit is revived, and a live one has its state cleared.
                    if (!this.alive) {
                        this.activate();
                        break;
                    }
                    clearState();
                    break;
                default:
                    break;
            }
            if (++effectSlotCursor >= 2) {
                break;
            }
        }
        // A fallen unit in state 10 ends here, before healing or damage.
        if (this.state == 10 && !this.alive) {
            return true;
        }
        if (healAmount != 0) {
            // The heal is queued as action kind 3 and applied. hp is then raised back to 1 if it
            // reached 0, so a negative heal never fells the unit.
            queueAction(3, healAmount);
            EquipStatCalculator.updateHp(this, healAmount);
            if (stats.hp <= 0) {
                stats.hp = 1;
            }
            State.current.activated = true;
        }
        // Skills with no damage or execute effect end here with true.
        if (!validHit) {
            return true;
        }
        if (!this.alive) {
            return false;
        }
        // The target only retaliates against attackers within its own range.
        if (isInRange(attacker)) {
            setTarget((Entity) attacker);
        }
        attacker.getDisplayName();
        getDisplayName();
        // Dodge chance is evasion minus the attacker's hit rate, out of 100. With 30 and 10, rolls
        // 0 to 19 dodge: the state is cleared and no damage is dealt.
        if (stats.hp > 0 && attackSkill.isDodgeable() && attackSkill.isDodgeable()
                && SeededRandomUtil.INSTANCE.nextInt(100) < stats.current.evasion - attacker.stats.current.hitRate) {
            clearState();
            return false;
        }
        // Element 5 takes on the attacker's own mode. Example: raw 80 with a table value of 150
        // gives 120.
        int turn = stats.mode;
        int tech = attackSkill.getElement();
        if (tech == 5) {
            tech = attacker.stats.mode;
        }
        int damage = rawAttackDmg * skillTable.getUnsignedValue(tech, turn) / 100;
        // Magic is reduced by resistance but ignores defense and blocking. Physical hits can be
        // blocked, which queues action kind 2 and deals nothing.
        if (attackSkill.isMagic()) {
            damage = SeededRandomUtil.percentOf(damage, 100 - stats.current.resistance);
        } else {
            defense = stats.current.defense;
            if (SeededRandomUtil.INSTANCE.nextInt(100) < stats.guard.blockRate) {
                queueAction(2, 0);
                return false;
            }
        }
        // Defense is subtracted and the result floored at 0: 120 against 50 gives 70.
        int shared = damage - defense;
        if (shared <= 0) {
            shared = 0;
        }
        // A critical comes from the roll against the attacker's critical rate, or else from one
        // stored bonus count. It doubles the damage (70 becomes 140) and changes the queued action
        // kind from 2 to 0.
        if (attackSkill.canCrit()) {
            if (SeededRandomUtil.INSTANCE.nextInt(100) < attacker.stats.current.critical) {
                hitKind = 0;
            } else if (attacker.bonusCounter > 0) {
                hitKind = 0;
                attacker.bonusCounter--;
            }
            if (hitKind == 0) {
                shared <<= 1;
            }
        }
        if (!attackSkill.isMagic()) {
            short damageCut;
            // Physical damage is cut by damageCut percent after the critical is doubled.
            if ((damageCut = stats.guard.damageCut) != 0) {
                shared = SeededRandomUtil.percentOf(shared, 100 - damageCut);
            }
            if (shared <= 0) {
                shared = 0;
            }
        }
        if (lethalHit) {
            // A lethal hit takes the whole current hp and queues no damage number.
            shared = stats.hp;
        } else {
            queueAction(hitKind, -shared);
        }
        if (this.alive) {
            // When hp drops to 1 or below, the attacker gains bonusRate exp, money is added when
            // the attacker's tile is 1, and this unit is disabled.
            EquipStatCalculator.updateHp(this, -shared);
            if (stats.hp <= 1) {
                attacker.stats.exp += stats.current.bonusRate;
                if (attacker.tile == 1) {
                    Inventory.instance.addMoney(stats.current.bonusDamage);
                }
                disable();
            }
        } else {
            stopMoving();
            disable();
        }
        return true;
    }

    /**
     * A unit whose type has a zone (scriptTable column 0) keeps chasing its target even when it is
     * out of range; the zone is cleared when the unit falls.
     */
    final boolean canRetarget() {
        return zone != 0;
    }

    /**
     * Turns to face the other entity's tile: along the axis with the larger distance, 0 up, 1 down,
     * 2 left and 3 right.
     */
    final void faceToward(Entity other) {
        // When dx and dy are the same size, the vertical axis wins: dx 2 with dy -2 faces up (0).
        // With no difference at all, the facing stays as it is.
        ShortPoint from = fillPosition(new ShortPoint(0, 0));
        ShortPoint to = other.fillPosition(new ShortPoint(0, 0));
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            setDirection(dx < 0 ? 2 : 3);
        } else {
            setDirection(dy < 0 ? 0 : 1);
        }
    }

    /**
     * Drops the rest of a queued walk, so UnitMover starts no further step of it.
     */
    final void stopMoving() {
        if (mapRoute != null) {
            mapRoute.clear();
        }
    }

    final void attackArea(Box area) {
        int i = 0;
        // The count is taken once, so entities added during the loop are not visited. Each match
        // is attached to this unit, made to seek entry 0, and then hit with this unit's skill.
        int count = ObjectManager.instance.size();
        while (i < count) {
            Entity entity = (Entity) ObjectManager.instance.get(i++);
            PlayerCharacter player;
            if ((player = entity.asActor()) != null && isInRange(player)
                    && RectUtil.rectContainsPoint(area, player.offsetX, player.offsetY)) {
                player.onAttach((Entity) this);
                player.seekEntry(0, 0);
                player.runBattleStep(this);
            }
        }
    }

    final boolean triggerCheck() {
        // State 5 only stays set when trySpawn(0, 0, 0) succeeds, since a failure moves the unit
        // to 6. An inactive unit returns before the spawn, so the check is true with nothing
        // spawned.
        onStateChange(5);
        return this.state == 5;
    }

    /**
     * Returns the removed item to the inventory and recomputes stats. The result is false if the
     * slot was already empty.
     */
    private boolean unequip(int slot) {
        ItemStack removed = equipment[slot];
        equipment[slot] = null;
        if (removed != null) {
            // The item's extra options are removed before stats are recalculated, so its bonuses
            // do not outlive it.
            EquipStatCalculator.instance.removeExtraOptions(this, removed);
            Inventory.instance.addItem(removed.typeId, removed.quantity);
            EquipStatCalculator.instance.recalculate(this);
            return true;
        }
        return false;
    }

    final boolean equip(ItemStack item, int target, boolean saveState) {
        // With no target given, the item's own slot is used, and an item for slot 2 goes to slot 3
        // when 2 is taken. The slot holds a new item of the same type, and the displaced one goes
        // back to the inventory.
        if (target == -1 && (target = item.getBagCategory()) == 2 && equipment[2] != null) {
            target = 3;
        }
        // The slot gets a fresh item of the same type, so nothing else from the given stack is
        // carried over. A target outside 0 to 3 throws.
        ItemStack invCopy = new ItemStack();
        invCopy.setType(item.typeId);
        unequip(target);
        // Only a saving equip takes one of the item from the inventory. canPlace passes false, so
        // starting equipment costs nothing.
        if (saveState) {
            Inventory.instance.consumeItem(item, 1);
        }
        equipment[target] = invCopy;
        EquipStatCalculator.instance.applyExtraOptions(this, invCopy);
        EquipStatCalculator.instance.recalculate(this);
        return true;
    }

    private void refreshZone() {
        // Taken again from the type row whenever the unit is placed or reset.
        zone = getOptionalInt(subtype);
    }

    /**
     * The layout must match write field for field. The second link is read and dropped, and read
     * restores only as many equipment slots as the stored count, in descending order.
     */
    final void read(ByteReader input) {
        super.read(input);
        storedLink = SpriteRef.read(input);
        // This link slot is read and discarded.
        SpriteRef.read(input);
        recentCode = input.readInt();
        input.readBlock(recentHistory, 0, 10);
        turnPending = input.readBoolean();
        // Slots are filled from count-1 down to 0. A count above 4 would index past the array, and
        // a count below 4 leaves the higher slots untouched.
        int e = input.readByte();
        while (e-- > 0) {
            equipment[e] = null;
            if (input.readByte() == 0) {
                equipment[e] = null;
                continue;
            }
            equipment[e] = new ItemStack();
            equipment[e].read(input);
        }
        followerLink = SpriteRef.read(input);
        // UnitMover reads its part between followerLink and masterLink, mirroring save.
        UnitMover.load(this, input);
        masterLink = SpriteRef.read(input);
        isAutoMove = input.readBoolean();
        // Stored as a byte, so a mode above 127 comes back negative, for example 200 reads as -56.
        mode = input.readByte();
    }

    final void write(ByteWriter out) {
        super.write(out);
        SpriteRef.write(storedLink, out);
        // This slot is always written as an empty link, which read consumes and discards.
        SpriteRef.write(null, out);
        out.writeInt(recentCode);
        out.writeBytes(recentHistory, 0, 10);
        out.writeBoolean(turnPending);
        int e = 4;
        // Equipment slots are written as 4, then slots 3 down to 0, each a 0 or 1 flag before its
        // data.
        out.writeByte((byte) 4);
        while (e-- > 0) {
            if (equipment[e] == null) {
                out.writeByte((byte) 0);
                continue;
            }
            out.writeByte((byte) 1);
            equipment[e].write(out);
        }
        SpriteRef.write(followerLink, out);
        // UnitMover's block sits between the two links, as load expects.
        UnitMover.save(this, out);
        SpriteRef.write(masterLink, out);
        out.writeBoolean(isAutoMove);
        out.writeByte((byte) mode);
    }

    final void onStateChange(int newState) {
        // A loop, so a state can hand over to another (5 to 6) without recursion. Leaving state 2
        // always stops the queued walk, and the overlay is always dropped.
        while (true) {
            int previousState = state;
            int effectAnim = -1;
            state = newState;
            switch (previousState) {
                case 2:
                    stopMoving();
                    break;
                default:
                    break;
            }
            // base animation index is four per state
            int nextAnim = state << 2;
            if (overlay != null) {
                overlay.release();
            }
            overlay = null;
            // The old overlay is released even while the unit is invisible, but no new animation
            // is chosen until it is active again.
            if (!active) {
                return;
            }
            switch (state) {
                case 0:
                    // Type 19 and units with buff 11 try effect animation 91. If seekByKey fails,
                    // they fall back to the idle frame 0.
                    if (subtype != 19 && !BuffManager.instance.hasBuff(this, 11)) {
                        break;
                    }
                    effectAnim = AnimatedSprite.getAnimKey(91);
                    break;
                case 2:
                    // With no target, 255 leaves the current frame as it is. Otherwise the skill's
                    // animation plays.
                    if (targetRef == null) {
                        nextAnim = 255;
                        break;
                    }
                    nextAnim = currentSkill.getAnimId();
                    break;
                case 3:
                    // A falling unit loses its buffs, zone and queued walk, and plays frame 12
                    // onward.
                    BuffManager.instance.removeAllBuffs(this);
                    zone = 0;
                    stopMoving();
                    break;
                case 5:
                    // A failed spawn switches to state 6 and the loop runs again for it.
                    if (!trySpawn(0, 0, 0)) {
                        newState = 6;
                        continue;
                    }
                    break;
                case 6:
                    if (currentSkill != null) {
                        nextAnim = currentSkill.getAnimId();
                    }
                    break;
                case 7: {
                    // Plays state 2's frames (8) under a hit overlay from entry 33, placed at the
                    // unit's offset.
                    nextAnim = 2 << 2;
                    int dir = AnimatedSprite.getSheetId(33);
                    int dir2 = AnimatedSprite.getAnimKey(33);
                    this.overlay = new AnimatedSprite();
                    this.overlay.setTile(dir, true);
                    this.overlay.seekByKey(dir2, direction);
                    this.overlay.setPosition(offsetX, offsetY);
                    break;
                }
                case 8:
                    nextAnim = 255;
                    break;
                case 9:
                    nextAnim = 255;
                    break;
                case 10:
                case 11:
                    nextAnim = 255;
                    // Neither state changes the frame. Type 63 also sets counter to 1.
                    if (subtype == 63) {
                        counter = 1;
                    }
                    break;
                case 12:
                    // Returns before any frame is chosen and keeps the current one, after the
                    // overlay has already been released.
                    return;
                default:
                    break;
            }
            if (effectAnim >= 0 && seekByKey(effectAnim, direction)) {
                return;
            }
            // A value whose low byte is 255, or any negative value, leaves the frame unchanged.
            if ((nextAnim & 0xff) != 255 && nextAnim >= 0) {
                if (hasNextEntry(nextAnim)) {
                    seekFrame(nextAnim + direction);
                    return;
                }
                seekFrame(nextAnim);
                return;
            }
            return;
        }
    }
}
