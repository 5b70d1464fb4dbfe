/**
 * Battle screen: unit deployment, turn order, unit commands, map triggers and
 * the status panel.
 */
public final class MapScreen extends Gamestate {
    BattleCamera canvasView;
    /**
     * The unit whose turn it is. select() replaces it with a new reference, and onPause() clears
     * it.
     */
    static SpriteRef selection;
    /**
     * Set in onEnter() and cleared first in onPause(); the static helpers do nothing while it is
     * null.
     */
    private static MapScreen current;
    static boolean skipMoveAnimation = false;
    /**
     * The summon made by the last opcode 114. Opcode 115 adds units to it, so 114 must run before
     * it.
     */
    private UnitGroup lastSummon;
    /**
     * Event ids queued by onEvent() as Integer objects; phase 27 drains them against triggers of
     * kinds 7 and 0.
     */
    private VectorList pendingEvents;
    /**
     * Start cells from opcode 39, in script order. Deployment always fills them from first to
     * last.
     */
    private VectorList startPositions;
    /**
     * Points collected by opcode 120. It is null between paths, because opcode 121 hands the list
     * off and clears it.
     */
    private VectorList path;
    /**
     * Triggers added by opcode 104, removed when they fire, and saved by writeState().
     */
    private VectorList triggers;
    private BattleCommandMenu commandMenu;
    /**
     * Decided by setPhase() from the new phase alone: true only for phases 3, 18 and 21 to 24.
     */
    private boolean cursorVisible;
    /**
     * Cursor in map cells, not pixels; the cursor methods keep it inside the map.
     */
    private ShortPoint cursor = new ShortPoint(0, 0);
    private ShortPoint panelStart = new ShortPoint(0, 0);
    private ShortPoint panelEnd = new ShortPoint(0, 0);
    /**
     * Banner for phases 41 and 16646152; leavePhase() unregisters and releases it when either
     * phase is left.
     */
    private OutcomeBanner resultPanel;
    /**
     * The current phase. writeState() saves it, and readState() restores it without running any
     * entry action.
     */
    int mode;
    /**
     * The phase that phase 16 enters once no level-up is due. Whichever phase enters 16 sets it
     * first.
     */
    private int nextPhase;
    /**
     * Updates counted in phase 19 before the summon acts.
     */
    private int summonWait;
    private Rect statusRect = new Rect();
    /**
     * Set by markRedraw() and onEnter(); while it is set, paint() redraws the status panel.
     */
    private static boolean hudDirty;
    private AnimatedSprite statusIcons;
    /**
     * Highest ally count seen in this battle; onEnter() resets it to 0.
     */
    private int allyPeak;
    /**
     * The unit shown in the hover box at the top of the screen; null hides the box.
     */
    private static SpriteRef hovered;
    /**
     * Objective texts. Command 34 replaces them, pushStatus() shows them, and they are saved with
     * the state.
     */
    private static TextBuilder victoryText;
    private static TextBuilder defeatText;
    /**
     * Rectangle of the previous opcode 57 call.
     */
    private Rect areaRect = new Rect();
    /**
     * Top-left corner of the deployment panel. The last openSteps entry equals panelSize, so the
     * opening ends at full size.
     */
    private ShortPoint panelOrigin = new ShortPoint(11, 14);
    private ShortPoint panelSize = new ShortPoint(163, 94);
    // frame sizes of the deployment panel while it opens
    private ShortPoint[] openSteps = {new ShortPoint(43, 20), new ShortPoint(103, 30), new ShortPoint(143, 70), new ShortPoint(163, 94)};
    /**
     * One sprite shared by every instance; it is created when missing and dropped by onPause().
     */
    private static SpriteCanvas backdrop = null;
    /**
     * Hover box height in pixels.
     */
    private static int hoverHeight = 31;
    /**
     * Effect kind for opcode 57 modes 4 to 7, stored as mode - 4, so mode 6 gives kind 2.
     */
    private int effectKind;

    public MapScreen() {
        // The sprite is created only when none exists, so a second MapScreen reuses it.
        if (backdrop == null) {
            backdrop = UiRenderer.createSprite(1003);
        }
    }

    /**
     * Only sets a hovered unit while a battle is active and a unit is selected. Type 63 is never
     * hovered. The HUD is invalidated in every case so that an old box is cleared.
     */
    static void setHovered(PlayerCharacter unit) {
        if (current != null) {
            hovered = null;
            // hovered is cleared first, so a rejected unit still removes the previous box.
            if (unit != null && selection != null && unit.subtype != 63) {
                hovered = new SpriteRef();
                hovered.bind(unit);
            }
            markRedraw();
        }
    }

    /**
     * Does nothing outside a battle, while current is null.
     */
    static void markRedraw() {
        if (current != null) {
            hudDirty = true;
        }
    }

    /**
     * The map view reports how far it actually moved, which may be less than requested at the map
     * edge. Every entity is shifted by the negative of that amount so that entities stay on their
     * cells on screen.
     */
    static void scrollMap(int dx, int dy) {
        MapRenderer.instance.scroll(dx, dy);
        int shiftX = -MapRenderer.state.deltaX;
        int shiftY = -MapRenderer.state.deltaY;
        if (shiftX != 0 || shiftY != 0) {
            VectorList entities = ObjectManager.instance;
            int index = 0;
            int count = entities.size();
            // Every entity in the list is moved, not only units, so chests and summons keep their
            // cells too.
            while (index < count) {
                ((Entity) entities.get(index++)).move(shiftX, shiftY);
            }
        }
    }

    /**
     * Sets up all lists and the first phase. current must be set before resetState() and resume()
     * run, because the static helpers check it.
     */
    final void onEnter() {
        this.depth = 2;
        enter();
        this.statusIcons = new AnimatedSprite();
        this.statusIcons.setTile(5900, true);
        hovered = null;
        // A banner left from an earlier battle is released before the field is cleared.
        if (this.resultPanel != null) {
            this.resultPanel.release();
        }
        this.resultPanel = null;
        selection = null;
        this.pendingEvents = new VectorList();
        current = this;
        this.startPositions = new VectorList();
        this.startPositions.kind = 2;
        this.triggers = new VectorList();
        this.triggers.kind = 1;
        resetState();
        this.commandMenu = new BattleCommandMenu();
        this.canvasView = new BattleCamera(8);
        // 16646149 is the entry phase; the first update moves it to phase 2, and then phase 7
        // follows.
        this.mode = 16646149;
        // The status panel fills the screen below the map view, from viewHeight to the bottom
        // edge.
        this.statusRect.left = 0;
        this.statusRect.top = MapRenderer.state.viewHeight;
        this.statusRect.right = GameCanvas.screenWidth;
        this.statusRect.bottom = GameCanvas.screenHeight;
        this.panelStart.x = 0;
        this.panelStart.y = (short) MapRenderer.state.viewHeight;
        this.panelEnd.x = (short) GameCanvas.screenWidth;
        this.panelEnd.y = (short) MapRenderer.state.viewHeight;
        hudDirty = true;
        // mode already holds the entry phase here, so the phase 4 branch of resume() does not run.
        resume();
        // Stage ids 9314 to 9319 have their theme rotated by three within 14..19. For example, 14
        // becomes 17 and 17 becomes 14 ((17 - 14 + 3) % 6 = 0, giving 14). Other stages use
        // stageId - 9300 unchanged.
        int theme;
        if (14 <= (theme = ScriptInterpreter.instance.scriptId - 9300) && theme <= 19)
            theme = 14 + (theme - 14 + 3) % 6;
        GameSession.saveHeader.chapter = ScriptInterpreter.instance.getRegister(1);
        GameSession.saveHeader.flags = theme;
        GameSession.saveHeader.height = 0;
        this.allyPeak = 0;
        TextAndConstants.loadString(280);
        skipMoveAnimation = false;
        // Default objective texts. Command 34 may replace them, and writeState() saves whichever
        // are current.
        victoryText = TextAndConstants.loadString(280);
        defeatText = TextAndConstants.loadString(281);
    }

    /**
     * Tears down the battle. Party members are recalled before the lists are cleared, so that they
     * survive the entity release below.
     */
    final void onPause() {
        // current is cleared first, so any setHovered() or markRedraw() call during teardown does
        // nothing.
        current = null;
        defeatText = null;
        victoryText = null;
        GameSession.chatState = null;
        Gamestate.removeFinished();
        PlayerCharacter unit;
        // The selected unit is set running before the selection is dropped.
        if (selection != null && (unit = selection.getActor()) != null) {
            unit.setRunning();
        }
        selection = null;
        VectorList members = PartyRoster.instance.members;
        for (int i = 0; i < members.size(); i++) {
            PlayerCharacter member = (PlayerCharacter) members.get(i);
            if (ObjectManager.instance.findExisting(member) != null) {
                PartyRoster.instance.removeFromMap(member);
            }
        }
        // The queue is reset before its size is read, and then every entry is removed.
        TurnQueue.instance.reset();
        int queued = TurnQueue.instance.size();
        // Both lists are walked from the end so that removeAt never shifts unvisited entries. A
        // queued entity that is also on the map is left for the map loop to release.
        while (queued-- > 0) {
            Entity entity = (Entity) TurnQueue.instance.get(queued);
            if (ObjectManager.instance.indexOfFrom(entity, 0) == -1 && entity != null) {
                entity.release();
            }
            TurnQueue.instance.removeAt(queued);
        }
        int placed = ObjectManager.instance.size();
        while (placed-- > 0) {
            Entity entity = (Entity) ObjectManager.instance.get(placed);
            // Party members are never released here; they are cleared from the party afterwards.
            if (!PartyRoster.instance.contains(entity) && entity != null) {
                entity.release();
            }
            ObjectManager.instance.removeAt(placed);
        }
        // Party flags are reset only after both lists are emptied.
        PartyRoster.instance.resetFlags();
        if (this.commandMenu != null) {
            if (BattleCommandMenu.menuSprite != null) {
                BattleCommandMenu.menuSprite.release();
            }
            BattleCommandMenu.menuSprite = null;
        }
        this.commandMenu = null;
        if (this.triggers != null) {
            this.triggers.printDebug();
        }
        this.triggers = null;
        if (this.startPositions != null) {
            this.startPositions.printDebug();
        }
        this.startPositions = null;
        if (this.pendingEvents != null) {
            this.pendingEvents.printDebug();
        }
        this.pendingEvents = null;
        hovered = null;
        if (this.resultPanel != null) {
            this.resultPanel.release();
        }
        this.resultPanel = null;
        selection = null;
        if (this.statusIcons != null) {
            this.statusIcons.release();
        }
        this.statusIcons = null;
        // leavePhase() still sees the last mode, so its exit steps run here. It must come before
        // canvasView is cleared, because phases 12, 32 and 35 move the camera on exit.
        leavePhase();
        this.canvasView = null;
        // The next MapScreen constructor creates the backdrop again.
        backdrop = null;
        if (AnimatedSprite.current != null) {
            AnimatedSprite.current.clearCurrent();
        }
        GameCanvas.clearImageCache();
    }

    /**
     * The collision map is cleared for the battle before the script's init section loads the map.
     */
    private void resetState() {
        CollisionMap.instance.reset();
    }

    /**
     * While the unit waits for a command, the right soft key offers the command menu.
     */
    private void showCommandSoftKey() {
        UiRenderer.setSoftKeys("\u884c\u52a8", null);
    }

    /**
     * Shows a unit that an action hits in the hover box; the acting unit stays selected, as the
     * phases after an action read it.
     */
    static void setHoveredEntity(Entity entity) {
        setHovered(entity.asActor());
    }

    /**
     * Passing null clears the selection. Either way the HUD is marked for redraw.
     */
    private static void select(Entity entity) {
        selection = null;
        if (entity != null) {
            selection = new SpriteRef();
            selection.bind(entity);
        }
        markRedraw();
    }

    /**
     * Returns true when a level-up dialog was pushed. Experience earned by a unit with a master is
     * moved to the owner before the check, so only the owner levels up.
     */
    private boolean checkLevelUp(PlayerCharacter unit) {
        // Only units with status 0 are checked; any other status returns false at once.
        if (unit != null && unit.status() == 0) {
            SpriteRef master;
            if ((master = unit.masterLink) != null) {
                // The owner is read through the master link and must exist once the link is set.
                PlayerCharacter owner = master.getActor();
                owner.stats.exp += unit.stats.exp;
                unit.stats.exp = 0;
                unit = owner;
            }
            // At 100 experience a unit levels up. A unit at max level is held at exactly 100 and
            // never gets the dialog.
            if (unit.alive && unit.stats.exp >= 100) {
                // While turnPending is set, experience is clamped to 100 and no dialog opens yet,
                // so a later check can still level the unit.
                if (unit.turnPending) {
                    unit.stats.exp = 100;
                    return false;
                }
                // Commands are reset before the dialog is pushed.
                MapRenderer.instance.resetCommands();
                push(new LevelUpDialog(unit, this));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Kinds other than 2 and 3 are true only when some registered trigger matches all the
     * arguments.
     */
    private boolean hasTrigger(int kind, int arg0, int arg1, int arg2) {
        boolean registered = false;
        // This first loop only checks that a trigger of this kind exists at all.
        int count = this.triggers.size();
        for (int i = 0; i < count; i++) {
            if (((BattleTrigger) this.triggers.get(i)).kind == kind) {
                registered = true;
                break;
            }
        }
        // False when no trigger of this kind is registered, even for kinds 2 and 3.
        if (!registered) {
            return false;
        }
        // Kinds 2 and 3 ignore the arguments and test the board state. Kind 3 is true when no
        // living unit hostile to side 1 is not also its ally. Kind 2 is true when no living unit
        // is allied with side 1 (the party has fallen). An empty board makes both true.
        switch (kind) {
            case 2:
            case 3: {
                int index = ObjectManager.instance.size();
                while (index-- > 0) {
                    PlayerCharacter unit = ((Entity) ObjectManager.instance.get(index)).asActor();
                    if (unit != null && unit.alive) {
                        if (kind == 3) {
                            if (unit.isPassable(1) && !unit.setFrame(1)) {
                                return false;
                            }
                            continue;
                        }
                        if (kind == 2 && unit.setFrame(1)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            default:
                for (int i = 0; i < this.triggers.size(); i++) {
                    if (((BattleTrigger) this.triggers.get(i)).matches(kind, arg0, arg1, arg2)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Fires at most one trigger per call, the first that matches, and removes it before running
     * its action so it can never fire twice. Action 0 runs a script event, action 1 enters phase
     * 16646150, and action 2 enters phase 39.
     */
    private boolean fireTrigger(int kind, int arg0, int arg1, int arg2) {
        // hasTrigger() gates kinds 2 and 3 on the board state. The loop then picks the trigger by
        // matches() alone.
        if (hasTrigger(kind, arg0, arg1, arg2)) {
            for (int i = 0; i < this.triggers.size(); i++) {
                BattleTrigger trigger = (BattleTrigger) this.triggers.get(i);
                if (trigger.matches(kind, arg0, arg1, arg2)) {
                    this.triggers.remove(trigger);
                    switch (trigger.value) {
                        case 0:
                            // The trigger's flags are cast to short and used as the script start,
                            // with extraA and extraB passed along.
                            ScriptInterpreter.instance.startScriptRun((short) trigger.flags, trigger.extraA, trigger.extraB, null, 0);
                            break;
                        case 1:
                            setPhase(16646150);
                            break;
                        case 2:
                            setPhase(39);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Undoes the effects of the phase being left. It always runs before phase changes in setPhase.
     */
    private void leavePhase() {
        // One point is reused for the position lookup in the camera case.
        ShortPoint pos = new ShortPoint(0, 0);
        PlayerCharacter unit = null;
        if (selection != null)
            unit = selection.getActor();
        switch (this.mode) {
            // Leaving phases 4 and 27 only sets activated.
            case 4:
            case 27:
                this.activated = true;
                return;

            case 10:
                return;

            // Leaving these phases moves the camera back to the selected unit, and activated is
            // left unchanged.
            case 12:
            case 32:
            case 35:
                if (unit != null) {
                    ShortPoint at = unit.fillPosition(pos);
                    this.canvasView.moveToPoint(at);
                }
                break;

            // Leaving the move-preview phases commits the unit to the cursor cell and facing.
            case 21:
            case 24:
                if (unit != null) {
                    UnitMover.stampEffectRoute(unit, this.cursor, unit.direction);
                    UnitMover.clearRouteMarks(unit);
                }
                this.activated = true;
                return;

            // Both banner phases share this exit, so either banner is removed the same way.
            case 41:
            case 16646152:
                Widget.unregister(this.resultPanel);
                if (this.resultPanel != null)
                    this.resultPanel.release();
                this.resultPanel = null;
                this.activated = true;
                return;

            default:
                break;
        }
    }

    /**
     * Always returns true. Cursor visibility is decided from the new phase before any entry action
     * runs; many entry actions chain straight into another setPhase.
     */
    private boolean setPhase(int next) {
        ShortPoint pos = new ShortPoint(0, 0);
        // The old phase is left before mode changes, so leavePhase() sees the phase being left.
        leavePhase();
        PlayerCharacter unit = null;
        if (selection != null)
            unit = selection.getActor();
        switch (next) {
            case 3:
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
                this.cursorVisible = true;
                break;

            default:
                this.cursorVisible = false;
                break;
        }
        // mode is set before the entry action runs, so a nested setPhase() treats this phase as
        // the one being left.
        this.mode = next;
        switch (this.mode) {
            case 0:
                this.tickCount = 0;
                break;

            case 1:
                this.activated = true;
                // Phase 1 hands over straight to turn selection, so mode ends at 26 once the call
                // returns.
                setPhase(26);
                ScriptInterpreter.instance.resume();
                PartyRoster.instance.resetCursor();
                break;

            // Only checks whether at least one unbenched, present, unplaced member has a free
            // start position. No unit is placed here.
            case 4: {
                int found = 0;
                // One cursor is shared by all members, so a cell found for one member is not
                // offered again to the next.
                ObjectCursor spots = this.startPositions.newCursor();
                scan: for (int i = 0; !PartyRoster.instance.isPartyFull() && i < PartyRoster.instance.members.size(); i++) {
                    PlayerCharacter member;
                    if (!(member = (PlayerCharacter) PartyRoster.instance.members.get(i)).isLocked && !member.wasInteracting
                            && ObjectManager.instance.findExisting(member) == null) {
                        ShortPoint spot;
                        do {
                            if (!spots.hasNext())
                                continue scan;
                            spot = (ShortPoint) spots.next();
                        } while (ObjectManager.instance.findAtPoint(spot) != null);
                        found = 1;
                    }
                }
                // choice is preset to 1 so that dismissing the message box keeps deployment open
                // in resume(); choice 0 ends deployment.
                Dialog.selectedResult = 1;
                // The full-party check comes first, so a full party shows only that message.
                if (PartyRoster.instance.isPartyFull()) {
                    Dialog full = new Dialog();
                    full.setup(StringTable.INSTANCE.partyFull, StringTable.INSTANCE.caption, 0);
                    push(full);
                    // Returning early here skips the overlay phase update at the end of this
                    // method.
                    return false;
                }
                if (found == 0) {
                    Dialog noUnits = new Dialog();
                    noUnits.setup(StringTable.INSTANCE.noDeployable, StringTable.INSTANCE.caption, 0);
                    push(noUnits);
                    return false;
                }
                // The roster cursor moves on only when neither message box was shown.
                PartyRoster.instance.advanceCursor();
                break;
            }

            case 5:
                this.tickCount = 0;
                break;

            case 6:
                this.tickCount = 0;
                break;

            // With no start positions or an empty party, deployment is skipped and the battle goes
            // straight to phase 1.
            case 7:
                PartyRoster.instance.resetCursor();
                PartyRoster.instance.setBounds(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y);
                if (!this.startPositions.isEmpty() && !PartyRoster.instance.isEmpty()) {
                    ShortPoint first = (ShortPoint) this.startPositions.get(0);
                    // The camera snaps to the first start cell before the panel opens in phase 5.
                    this.canvasView.snapTo(first.x, first.y);
                    setPhase(5);
                    break;
                }
                setPhase(1);
                break;

            // Clears cached images for ids 1..1999 before the level-up check, then continues with
            // phase 27.
            case 13:
                this.nextPhase = 27;
                for (int id = 1; id < 2000; id++) {
                    int slot;
                    if ((slot = SeededRandomUtil.mapCodeToIndex(id)) >= 0) {
                        // Ids with no image slot give a negative index and are skipped.
                        GameCanvas.images[slot] = null;
                    }
                }
                setPhase(16);
                break;

            case 14:
                // Phase 14 is a passage: it sets the unit's state and moves straight on to phase
                // 22.
                UnitMover.INSTANCE.changeState(unit, 31);
                setPhase(22);
                break;

            // Only side 1 units occupying at most two cells can open chests. Chests must be sealed
            // and orthogonally adjacent, one cell away. Type 65 always opens; type 66 needs skill
            // 63.
            case 15:
                // open sealed chests next to the unit
                if (unit != null && unit.tile == 1) {
                    ShortPoint at = unit.fillPosition(new ShortPoint(0, 0));
                    short ux = at.x;
                    short uy = at.y;
                    ShortPoint spot = new ShortPoint(0, 0);
                    ShortPoint[] cells = unit.currentFrames();
                    String message = "";
                    boolean looted;
                    if (cells.length <= 2) {
                        SkillSet skills = EquipStatCalculator.getSkills(unit);
                        boolean canOpenLocked = skills.findSkill(63) != null;
                        int count = ObjectManager.instance.size();
                        while (count-- > 0) {
                            Entity entity = (Entity) ObjectManager.instance.get(count);
                            MapObject chest;
                            // Every kind 0 entity is cast to MapObject, and only sealed ones are
                            // considered.
                            if ((chest = entity.kind == 0 ? (MapObject) entity : null) != null && chest.sealed) {
                                switch (chest.subtype) {
                                    case 65:
                                        break;
                                    case 66:
                                        if (!canOpenLocked) {
                                            continue;
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                // For a unit at (4, 7), chests at (4, 6), (4, 8), (3, 7) and (5,
                                // 7) qualify; diagonal cells do not.
                                if ((spot = chest.fillPosition(spot)).x == ux && GameGlobals.abs(spot.y - uy) == 1
                                        || spot.y == uy && GameGlobals.abs(spot.x - ux) == 1) {
                                    ItemStack loot;
                                    // Item 140 adds gold worth price times count instead of an
                                    // item. For example, price 5 with count 3 gives 15.
                                    if ((loot = chest.loot).typeId == 140) {
                                        Inventory.instance.addMoney(loot.getPrice() * loot.quantity);
                                        message = new StringBuffer("\u83b7\u5f97\u4e86\n[").append(loot.getPrice() * loot.quantity)
                                                .append("\u91d1]").toString();
                                    } else {
                                        TextBuilder name = loot.getName();
                                        Inventory.instance.addItemEntry(loot.copy());
                                        message = new StringBuffer("\u83b7\u5f97\u4e86").append(loot.quantity).append("\u4e2a\n[")
                                                .append(name.text).append("]").toString();
                                    }
                                    // Unsealing keeps the chest from being opened again on a later
                                    // turn.
                                    chest.seekFrame(1);
                                    chest.sealed = false;
                                }
                            }
                        }
                        // A message is set only when at least one chest was opened. Only the last
                        // chest opened is named in it.
                        if (message.length() > 0) {
                            pushNotice(new TextBuilder(message));
                            looted = true;
                        } else {
                            looted = false;
                        }
                    } else {
                        looted = false;
                    }
                    // After looting, the method returns before the overlay phase is updated;
                    // otherwise phase 15 continues in update().
                    if (looted)
                        return true;
                }
                // With nothing looted, phase 15 stays set, and update() picks the next phase.
                break;

            case 19: {
                // The selection must hold a summon here; update() checks for a missing one only in
                // phase 19.
                UnitGroup summon = selection.getImage();
                // hp serves as a turn state: 3 while acting. Phase 20 sets it to 1 once the summon
                // is done.
                summon.hp = 3;
                summon.peekUnit();
                summon.setState(1);
                ShortPoint at = summon.fillPosition(pos);
                this.summonWait = 0;
                // Without the follow camera, summonWait starts at 2, so the next update already
                // passes the wait check.
                if (SaveData.instance.soundOn) {
                    this.canvasView.startMove(at.x, at.y);
                    break;
                }
                this.summonWait = 2;
                break;
            }

            case 20:
                // The summon enters state 2 when the wait in phase 19 is over.
                selection.getImage().setState(2);
                break;

            case 21:
                UnitMover.INSTANCE.previewAt(unit, this);
                break;

            case 22:
                UnitMover.INSTANCE.changeState(unit, 30);
                break;

            // With no targets, the unit's action ends through phase 28.
            case 23:
                if (UnitMover.canMove(unit)) {
                    UnitMover.INSTANCE.refresh(unit);
                    // The cursor starts on the unit's own cell.
                    this.cursor = unit.fillPosition(this.cursor);
                    updateCursorStyle();
                    MapRenderer.instance.resetCommands();
                    break;
                }
                setPhase(28);
                break;

            case 24:
                UnitMover.INSTANCE.changeState(unit, 32);
                // The cursor is moved to a valid target first, because the effect area is marked
                // from the cursor.
                snapCursorToTarget();
                UnitMover.markEffectArea(unit, this.cursor, unit.direction);
                break;

            case 25:
                // While the menu is open, phase 25 in update() reads its selectedMenu.
                push(this.commandMenu);
                break;

            case 28:
                // The unit's action ends here, and chest opening in phase 15 follows.
                UnitMover.INSTANCE.changeState(unit, 22);
                setPhase(15);
                break;

            case 29:
                UnitMover.INSTANCE.changeState(unit, 28);
                break;

            case 30:
                UnitMover.INSTANCE.changeState(unit, 20);
                break;

            case 31:
                // The unit follows its path; phase 32 then waits until its pendingStep reaches 0.
                UnitMover.INSTANCE.followPath(unit);
                setPhase(32);
                break;

            case 32:
            case 35:
                UnitMover.INSTANCE.changeState(unit, 18);
                break;

            case 34:
                // A unit that has not acted and does not have status 1 gets a command turn.
                // Otherwise its turn is ended at once.
                if (!unit.hasPendingMove() && unit.status() != 1) {
                    // hp 2 marks a unit taking its command turn; hp 3 marks one whose turn ends at
                    // once.
                    unit.hp = 2;
                    UnitMover.INSTANCE.changeState(unit, 29);
                    setPhase(38);
                    break;
                }
                unit.hp = 3;
                UnitMover.INSTANCE.changeState(unit, 1);
                setPhase(10);
                break;

            case 37: {
                ShortPoint at = unit.fillPosition(pos);
                // The camera moves to the unit that was picked; update() enters phase 34 on the
                // next pass.
                this.canvasView.startMove(at.x, at.y);
                break;
            }

            // Phase 39 sends the running script method to its end offset before resuming it, then
            // shows banner 1.
            case 39: {
                ScriptInterpreter runner;
                if ((runner = ScriptInterpreter.instance).currentMethod != null)
                    runner.dispatch(runner.currentMethod.info.endOffset);
                ScriptInterpreter.instance.resume();
                setPhase(41);
                break;
            }

            case 41:
                // The banner is registered as an active widget and is also drawn by paint() in
                // this phase.
                this.resultPanel = new OutcomeBanner(1);
                Widget.activeWidgets.add(this.resultPanel);
                break;

            // Phase 16646150 sends the running script method to its fail offset, and the script
            // runner takes over from there.
            case 16646150: {
                ScriptInterpreter runner;
                if ((runner = ScriptInterpreter.instance).currentMethod != null)
                    runner.dispatch(runner.currentMethod.info.failOffset);
                break;
            }

            case 16646152:
                this.resultPanel = new OutcomeBanner(0);
                Widget.activeWidgets.add(this.resultPanel);
                break;

            default:
                break;
        }
        // This runs after any nested setPhase(), so the overlay gets the phase finally reached,
        // which may differ from next.
        CollisionMap.instance.setPhase(this.mode);
        return true;
    }

    private void updateHovered() {
        setHovered(ObjectManager.instance.getActorAt(this.cursor));
    }

    /**
     * The target style needs both flag bits 0x02 and 0x20 set on the cell.
     */
    private void updateCursorStyle() {
        // For example, cell flags 0x32 give mode 1, while 0x20 alone gives mode 3.
        if ((CollisionMap.instance.cellOf(this.cursor) & 0x22) == 34) {
            CursorAnimation.instance.setMode(1);
            return;
        }
        CursorAnimation.instance.setMode(3);
    }

    /**
     * Moves the cursor to the nearest valid cell for the selected unit, and turns the unit to the
     * direction reported back by the overlay.
     */
    final ShortPoint snapCursorToTarget() {
        ShortPoint from = new ShortPoint(0, 0);
        // A selected unit is required here; there is no null check.
        PlayerCharacter unit = selection.getActor();
        from.x = this.cursor.x;
        from.y = this.cursor.y;
        // facing is a one-element array that findTarget() fills as an extra return value.
        int[] facing = new int[1];
        ShortPoint target = CollisionMap.instance.findTarget(unit, from, facing);
        this.cursor.x = target.x;
        this.cursor.y = target.y;
        unit.direction = facing[0];
        updateCursorStyle();
        updateHovered();
        CollisionMap.instance.setPhase(this.mode);
        this.canvasView.startFastMove(this.cursor.x, this.cursor.y);
        return this.cursor;
    }

    private void moveCameraTo(ShortPoint target) {
        this.canvasView.snapTo(target.x, target.y);
    }

    /**
     * Map sizes are in pixels with 16-pixel cells. For example, a mapHeight of 320 allows y from 0
     * to 19.
     */
    private void cursorDown() {
        if (this.cursor.y + 1 < MapRenderer.state.mapPixelHeight / 16) {
            this.cursor.y++;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorLeft() {
        // The cursor never goes below column 0.
        if (this.cursor.x > 0) {
            this.cursor.x--;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorRight() {
        // For example, a mapPixelWidth of 256 allows x from 0 to 15.
        if (this.cursor.x + 1 < MapRenderer.state.mapPixelWidth / 16) {
            this.cursor.x++;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorUp() {
        // The cursor never goes above row 0.
        if (this.cursor.y > 0) {
            this.cursor.y--;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    /**
     * Items are drawn in order, each over the last: map, overlay, deployment marks, cursor,
     * entities, phase panels, sprite, status panel, hover box or map title, then soft keys.
     */
    final void paint() {
        // Works on a copy of the cursor so that converting to screen space does not alter the map
        // cursor.
        ShortPoint screenPos = new ShortPoint(this.cursor.x, this.cursor.y);
        UiRenderer.setClip(0, 0, MapRenderer.state.viewWidth, MapRenderer.state.viewHeight);
        MapRenderer.instance.drawFrame(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        CollisionMap.instance.draw();
        switch (this.mode) {
            case 3:
                UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
                // falls through: the start positions are shown as well
            case 4:
                CollisionMap.markPath(this.startPositions);
                break;

            default:
                break;
        }

        PlayerCharacter highlight = null;
        if (this.cursorVisible) {
            // The screen position is written into screenPos, so this.cursor stays in map cells.
            ShortPoint marker = MapRenderer.copyToScreen(screenPos, this.cursor);
            UiRenderer.setDrawColor(0xffffff);
            UiRenderer.fillRect(GameCanvas.graphics, marker.x - 2, marker.y - 2, 19, 19);
            UiRenderer.fillRect(GameCanvas.graphics, marker.x, marker.y, 15, 15);
            UiRenderer.drawCursor(marker.x + 2, marker.y + 2, 12, 11);
            if (hovered != null)
                highlight = hovered.getActor();
        }
        // Entities are clipped 49 pixels above the bottom so that they never draw over the status
        // panel.
        UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight - 49);
        ObjectManager.instance.drawAll(highlight);
        UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        overlay: {
            if (selection != null) {
                Entity unit;
                // While a summon is selected, paint() stops here, so the phase panels, status
                // panel and hover box are not drawn.
                if ((unit = selection.getActor()) != null && unit.asSpecial() != null)
                    return;
                switch (this.mode) {
                    case 21:
                    case 23:
                    case 24:
                    case 25:
                        break;

                    case 22:
                        showCommandSoftKey();
                        break;

                    default:
                        break overlay;
                }
                // Phases 21, 23, 24 and 25 show the back label; phase 22 keeps the command key set
                // above.
                if (this.mode != 22)
                    UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
            }
        }
        switch (this.mode) {
            case 0:
                // Phase 0 plays the opening steps in reverse, shrinking the panel to close it.
                // With four steps, frame 0 draws 163x94 and frame 3 draws 43x20.
                FramePainter.INSTANCE.paintBevelAt(this.panelOrigin.x, this.panelOrigin.y,
                        this.openSteps[GameGlobals.lengthOf(this.openSteps) - 1 - this.tickCount].x,
                        this.openSteps[GameGlobals.lengthOf(this.openSteps) - 1 - this.tickCount].y);
                break;

            case 4:
                FramePainter.INSTANCE.paintBevelAt(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y + 5);
                // The roster draws with the tick count while taking input.
                PartyRoster.instance.draw(this.tickCount);
                break;

            // Phase 5 plays the same steps forward, growing the panel until it reaches panelSize.
            case 5:
                FramePainter.INSTANCE.paintBevelAt(this.panelOrigin.x, this.panelOrigin.y, this.openSteps[this.tickCount].x,
                        this.openSteps[this.tickCount].y);
                break;

            case 6:
                FramePainter.INSTANCE.paintBevelAt(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y);
                PartyRoster.instance.drawLimited(this.tickCount);
                break;

            case 41:
            case 16646152:
                this.resultPanel.draw();
                break;

            default:
                break;
        }
        if (AnimatedSprite.current != null) {
            // The sprite is clipped like the entities, so it stays off the status panel.
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight - 49);
            AnimatedSprite.current.draw();
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        }
        // The status panel is redrawn only when marked dirty, or on every frame during deployment
        // phases 3 and 4.
        if (hudDirty || Widget.hasWidgets() || this.mode == 3 || this.mode == 4) {
            Entity shown = null;
            Rect icon = new Rect();
            UnitGroup summon;
            // If the selection has no unit but has a summon, the panel shows the summon's owner.
            // This happens only while the script runner is idle.
            if (selection != null && ScriptInterpreter.instance.isFinished() && (shown = selection.getActor()) == null
                    && (summon = selection.getImage()) != null)
                shown = summon.peekUnit();
            // Blend state and clip are saved here and restored at the end of the panel.
            BlendState blend = SpriteCanvas.setState(0, 100);
            Rect clip = UiRenderer.setClipFrom(this.statusRect);
            UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(14, 54, 97));
            UiRenderer.drawLine(GameCanvas.graphics, this.statusRect.left, this.statusRect.top, this.statusRect.right - 1, this.statusRect.top);
            UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(0, 20, 40));
            UiRenderer.drawLine(GameCanvas.graphics, this.statusRect.left, this.statusRect.bottom - 1, this.statusRect.right - 1,
                    this.statusRect.bottom - 1);
            int topColor;
            int bottomColor;
            // The bottom colour of the gradient depends on isFirstSlot(1), then isVisited(1,
            // tile), then tile 0, checked in that order; it is grey when nothing is shown.
            if (shown != null) {
                if (shown.isFirstSlot(1)) {
                    topColor = SeededRandomUtil.packRgb(0, 0, 0);
                    bottomColor = SeededRandomUtil.packRgb(0, 33, 100);
                } else if (PlayerCharacter.isVisited(1, ((PlayerCharacter) shown).tile)) {
                    topColor = SeededRandomUtil.packRgb(0, 0, 0);
                    bottomColor = SeededRandomUtil.packRgb(33, 100, 33);
                } else if (((PlayerCharacter) shown).tile == 0) {
                    topColor = SeededRandomUtil.packRgb(0, 0, 0);
                    bottomColor = SeededRandomUtil.packRgb(120, 120, 120);
                } else {
                    topColor = SeededRandomUtil.packRgb(0, 0, 0);
                    bottomColor = SeededRandomUtil.packRgb(120, 33, 0);
                }
            } else {
                topColor = SeededRandomUtil.packRgb(0, 0, 0);
                bottomColor = SeededRandomUtil.packRgb(100, 100, 100);
            }
            UiRenderer.fillGradient(this.statusRect.left, this.statusRect.top + 1, this.statusRect.right - this.statusRect.left,
                    this.statusRect.bottom - this.statusRect.top - 2, topColor, bottomColor, 1);
            icon.left = this.statusRect.left + 2;
            icon.top = this.statusRect.top + 3 + 7;
            icon.right = icon.left + 32;
            icon.bottom = icon.top + 32;
            int hp, maxHp, mp, maxMp;
            int exp, maxExp;
            if (shown != null) {
                hp = shown.stats.hp;
                maxHp = shown.stats.current.maxHp;
                mp = shown.stats.mp;
                maxMp = shown.stats.current.maxMp;
                exp = shown.stats.exp;
                maxExp = 100;
            } else {
                // An empty panel draws every gauge at 0 of 0.
                hp = maxHp = mp = maxMp = exp = maxExp = 0;
            }
            // The experience gauge is capped at 100 for display, even if the stored value is
            // higher.
            if (exp > maxExp)
                exp = maxExp;
            this.statusIcons.drawAt(0, this.statusRect.left + 37, this.statusRect.top + 8);
            // For a panel at left 0 that is 240 pixels wide, the HP and MP gauges are 240 - 36 -
            // 49 = 155 pixels wide and the EXP gauge is 133.
            FramePainter.paintGauge(0, this.statusRect.left + 36, this.statusRect.top + 4, this.statusRect.left
                    + SpriteCanvas.width(this.statusRect) - 36 - 49, 3, hp, maxHp);
            // With maxHp 0, no fraction is drawn, so an empty panel never shows 0/0.
            if (maxHp > 0)
                UiRenderer.drawScore(hp, maxHp, this.statusRect.right - 52, this.statusRect.top + 8, 1);
            this.statusIcons.drawAt(1, this.statusRect.left + 37, this.statusRect.top + 20 + 4);
            FramePainter.paintGauge(1, this.statusRect.left + 36, this.statusRect.top + 16 + 4, this.statusRect.left
                    + SpriteCanvas.width(this.statusRect) - 36 - 49, 3, mp, maxMp);
            if (maxMp > 0)
                UiRenderer.drawScore(mp, maxMp, this.statusRect.right - 52, this.statusRect.top + 20 + 4, 1);
            this.statusIcons.drawAt(2, this.statusRect.left + 37, this.statusRect.top + 29 + 8);
            FramePainter.paintGauge(2, this.statusRect.left + 52 + 6, this.statusRect.top + 31 + 6 + 4, this.statusRect.left
                    + SpriteCanvas.width(this.statusRect) - 52 - 49 - 6, 2, exp, maxExp);
            VectorList entities = ObjectManager.instance;
            int allies = 0;
            int count = entities.size();
            while (count-- > 0) {
                Entity entity;
                // Allies are actors for which isVisited(1, tile) holds; other entities are not
                // counted.
                if ((entity = (Entity) entities.get(count)).asActor() != null && PlayerCharacter.isVisited(1, entity.tile))
                    allies++;
            }

            // The ally peak only grows during a battle, so the panel shows current allies against
            // the most ever seen. For example, 3/5 after two losses from five.
            if (allies > this.allyPeak)
                this.allyPeak = allies;
            if (this.allyPeak > 0)
                UiRenderer.drawScore(allies, this.allyPeak, this.statusRect.right - 2, this.statusRect.top + 36, 1);
            SpriteCanvas.copyClip(clip);
            SpriteCanvas.applyState(blend);
        }
        UiRenderer.setClip(0, 0, MapRenderer.state.viewWidth, MapRenderer.state.viewHeight);
        if (hovered != null) {
            PlayerCharacter target;
            if ((target = hovered.getActor()) != null) {
                int centerX = GameCanvas.screenWidth / 2;
                TextBuilder name = target.getDisplayName();
                BlendState blend = SpriteCanvas.setState(0, 0);
                int icons = BuffManager.countActiveSlots(target);
                int boxWidth;
                // The hover box holds the name, 8 pixels of padding and 13 pixels per status icon,
                // with a minimum width of 50.
                if ((boxWidth = TextRenderer.measureText(name) + 8 + icons * 13) < 50)
                    boxWidth = 50;
                int left;
                // The box is centred on the screen. On a 240-pixel screen the 64-pixel box runs
                // from left 88 to right 152.
                int right = (left = centerX - boxWidth / 2) + boxWidth;
                UiRenderer.setDrawColor(0);
                UiRenderer.fillRect(GameCanvas.graphics, left + 6, 3, boxWidth - 1, hoverHeight - 1);
                UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(19, 47, 75));
                UiRenderer.fillRect(GameCanvas.graphics, left + 1 + 6, 4, boxWidth - 3, hoverHeight - 3);
                SpriteCanvas.setState(1, 0);
                UiRenderer.fillAlphaRect(left + 2 + 6, 5, boxWidth - 4, 27, 0, 50);
                SpriteCanvas.setState(0, 0);
                UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(210, 217, 135));
                int textX = left + 2 + 13 + 2;
                TextRenderer.drawText(name, textX, 7, 4);
                int hp = target.stats.hp;
                int maxHp = target.stats.current.maxHp;
                int mp = target.stats.mp;
                int maxMp = target.stats.current.maxMp;
                // The gauge width leaves room for all but one icon on the right of the text.
                int gaugeWidth = right - textX - 2 - 2 - 13 * (icons - 1);
                FramePainter.paintGauge(0, textX, 28, gaugeWidth, 1, hp, maxHp);
                FramePainter.paintGauge(1, textX, 30, gaugeWidth, 1, mp, maxMp);
                SpriteCanvas.applyState(blend);
            }
        } else if (this.canvasView.active) {
            TextBuilder title = new TextBuilder(MapRenderer.state.text);
            FramePainter.INSTANCE.drawTextBox(GameCanvas.centerX, 5, -1, title, 1);
        }
        UiRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.cursorVisible)
            UiRenderer.setSoftKeys(null, GameCanvas.getText(3410));
        if (DialogBox.instance.isClosing())
            DialogBox.instance.draw();
        if (ScriptInterpreter.instance.skippable)
            UiRenderer.setSoftKeys(null, GameCanvas.getText(3411));
    }

    final void redraw() {
        super.redrawParents();
        // Marking the HUD dirty makes a full redraw repaint the status panel as well.
        markRedraw();
        paint();
    }

    /**
     * skipMoveAnimation is only set here; within this class, only onEnter() clears it.
     */
    final void onInput(int keyCode) {
        Entity unit;
        if (selection != null && (unit = selection.getActor()) != null && unit.group == 1) {
            skipMoveAnimation = true;
        }
        // The flag is set before the key is dispatched, so handlers reached through
        // super.onInput() already see it.
        super.onInput(keyCode);
        UiRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    final void onAction(int key) {
        VectorList members = PartyRoster.instance.members;
        keys: switch (this.mode) {
            // Phase 3 places the member chosen in phase 4. Key -7 goes back to the list, -5 places
            // the member, and the arrow keys move the cursor.
            case 3:
                switch (key) {
                    case -7:
                        setPhase(4);
                        break;

                    case -5: {
                        ObjectCursor spots = VectorList.iterator(this.startPositions);
                        ShortPoint spot;
                        do {
                            // A cursor that is not on a start cell places nothing; only the camera
                            // moves.
                            if (!spots.hasNext()) {
                                this.canvasView.startMove(this.cursor.x, this.cursor.y);
                                return;
                            }
                            spot = (ShortPoint) spots.next();
                        } while (!Vectors.equalsVec(this.cursor, spot));
                        // An occupied start cell leaves phase 3 unchanged.
                        if (ObjectManager.instance.findAtPoint(this.cursor) == null) {
                            Entity member = (Entity) members.get(PartyRoster.instance.cursor);
                            PartyRoster.activate(member, this.cursor);
                            member.setDirection(1);
                            setPhase(4);
                        }
                        break;
                    }

                    case -4:
                        cursorRight();
                        break;

                    case -3:
                        cursorLeft();
                        break;

                    case -2:
                        cursorDown();
                        break;

                    case -1:
                        cursorUp();
                        break;

                    default:
                        break;
                }
                // The camera follows the cursor after every key in phase 3.
                this.canvasView.startMove(this.cursor.x, this.cursor.y);
                return;

            // When the party list handles the key, the chosen member either gets the first free
            // start cell, or is lifted off the map with the cursor left on its old cell. Phase 3
            // then lets the player place it.
            case 4:
                if (PartyRoster.instance.handleKey(key)) {
                    Entity member = (Entity) PartyRoster.instance.members.get(PartyRoster.instance.cursor);
                    if (ObjectManager.instance.findExisting(member) == null) {
                        ObjectCursor spots = this.startPositions.newCursor();
                        // If every start cell is taken, the cursor is left on the last one.
                        while (spots.hasNext()) {
                            ShortPoint spot = (ShortPoint) spots.next();
                            this.cursor.x = spot.x;
                            this.cursor.y = spot.y;
                            if (ObjectManager.instance.findAtPoint(this.cursor) == null)
                                break;
                        }
                    } else {
                        this.cursor = member.fillPosition(this.cursor);
                        PartyRoster.instance.removeFromMap(member);
                    }
                    setPhase(3);
                    return;
                }
                if (key != -7) {
                    // Key 35 fills the free start cells in party order until the party is full or
                    // no cell remains, then closes the panel.
                    if (key == 35) {
                        // place every remaining member on a free start position
                        ObjectCursor spots = this.startPositions.newCursor();
                        scan: for (int i = 0; !PartyRoster.instance.isPartyFull() && i < members.size(); i++) {
                            PlayerCharacter member;
                            if (!(member = (PlayerCharacter) members.get(i)).isLocked && !member.wasInteracting
                                    && ObjectManager.instance.findExisting(member) == null) {
                                ShortPoint spot;
                                do {
                                    if (!spots.hasNext())
                                        continue scan;
                                    spot = (ShortPoint) spots.next();
                                } while (ObjectManager.instance.findAtPoint(spot) != null);
                                PartyRoster.activate(member, spot);
                            }
                        }
                        // Phase 0 closes the panel and then turns to phase 1.
                        setPhase(0);
                        return;
                    }
                    // Key 42 closes deployment only when the party reports ready; otherwise an
                    // error is shown.
                    if (key == 42) {
                        if (PartyRoster.instance.anyActive()) {
                            setPhase(0);
                            return;
                        }
                        pushWarningNotice(TextAndConstants.loadString(194));
                        return;
                    }
                }
                break;

            case 18:
            case 22:
            case 23:
                switch (key) {
                    // In phase 23, -7 ends the turn. In phases 18 and 22 it puts the cursor back
                    // on the unit and opens the command menu.
                    case -7:
                        if (this.mode == 23) {
                            setPhase(28);
                            return;
                        }
                        this.cursor = selection.getActor().fillPosition(this.cursor);
                        moveCameraTo(this.cursor);
                        updateCursorStyle();
                        setPhase(25);
                        break;

                    // Confirming on the unit's own cell opens the command menu, or ends the turn
                    // if the unit is done. On an interactive cell, the interaction starts. Attacks
                    // are allowed only outside phase 23 and only on cells the unit can target.
                    case -5:
                        // In phase 18 the confirm key does nothing.
                        if (this.mode != 18) {
                            PlayerCharacter unit = selection.getActor();
                            ShortPoint at = unit.fillPosition(new ShortPoint(0, 0));
                            if (Vectors.equalsVec(this.cursor, at)) {
                                if (unit.hasPendingMove()) {
                                    setPhase(28);
                                    break keys;
                                }
                                setPhase(25);
                                this.commandMenu.menuCursor = 0;
                            } else {
                                int flags;
                                // Bit 0x10 is tested first, so a cell with both 0x10 and 0x20
                                // starts an interaction, not an attack.
                                if (((flags = CollisionMap.instance.cellOf(this.cursor)) & 0x10) != 0) {
                                    UnitMover.INSTANCE.buildPath(unit, this.cursor);
                                    setPhase(35);
                                    break keys;
                                }
                                if (this.mode != 23 && (flags & 0x20) != 0 && unit.canTarget(this.cursor))
                                    setPhase(31);
                            }
                            return;
                        }
                        break keys;

                    case -4:
                        cursorRight();
                        return;

                    case -3:
                        cursorLeft();
                        return;

                    case -2:
                        cursorDown();
                        return;

                    case -1:
                        cursorUp();
                        return;

                    default:
                        break;
                }
                return;

            case 21:
            case 24:
                switch (key) {
                    case -7:
                        if (this.mode == 21) {
                            Entity unit = selection.getActor();
                            if (102 <= unit.currentSkill.typeId) {
                                unit.currentSkill.getClass();
                            }
                            setPhase(25);
                            // Backing out of phase 21 reopens the menu in its state 7; backing out
                            // of phase 24 reopens it as it was.
                            this.commandMenu.setState(7);
                            return;
                        }
                        setPhase(25);
                        break;

                    case -5: {
                        PlayerCharacter unit = selection.getActor();
                        // Unreachable cells show an error, and the phase stays the same.
                        if (UnitMover.INSTANCE.targetPoint(unit, this.cursor)) {
                            UnitMover.stampEffectRoute(unit, this.cursor, unit.direction);
                            if (this.mode == 21) {
                                // A confirmed target leads to phase 29 from phase 21, and to phase
                                // 30 from phase 24.
                                setPhase(29);
                                break keys;
                            }
                            setPhase(30);
                            break keys;
                        }
                        pushWarningNotice(TextAndConstants.loadString(193));
                        return;
                    }

                    case -4:
                    case -3:
                    case -2:
                    case -1: {
                        int direction = KeyInput.instance.direction(key);
                        ShortPoint from = new ShortPoint(this.cursor.x, this.cursor.y);
                        PlayerCharacter unit = selection.getActor();
                        // The new cell comes from relocate(), not from adding the direction to the
                        // cursor.
                        ShortPoint to = UnitMover.INSTANCE.relocate(unit, from, direction);
                        this.cursor.x = to.x;
                        this.cursor.y = to.y;
                        moveCameraTo(this.cursor);
                        updateCursorStyle();
                        updateHovered();
                        CollisionMap.instance.setPhase(this.mode);
                        return;
                    }

                    default:
                        break;
                }
                return;

            // A confirm key skips the result panel animation; the phase moves on once the panel
            // reports it is done.
            case 41:
                if (KeyInput.isConfirm(key))
                    this.resultPanel.dismissRequested = true;
                if (this.resultPanel.isFinished())
                    setPhase(40);
                break;

            case 16646152:
                if (KeyInput.isConfirm(key))
                    this.resultPanel.dismissRequested = true;
                if (this.resultPanel.isFinished()) {
                    setPhase(16646151);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when a pushed screen closes, including the deployment message boxes.
     */
    final void resume() {
        switch (this.mode) {
            case 4:
                // Choice 0 from a message box ends deployment. Any other choice passes key -7 to
                // the party list, and deployment stays open.
                if (Dialog.selectedResult == 0) {
                    setPhase(0);
                    return;
                }
                PartyRoster.instance.handleKey(-7);
                break;

            default:
                break;
        }
    }

    final void onEvent(int id) {
        // Ids are boxed and queued; phase 27 consumes them from the head of the queue.
        this.pendingEvents.add(new Integer(id));
    }

    /**
     * Needs victoryText and defeatText set, so it works only between onEnter() and onPause().
     */
    static void pushStatus() {
        ObjectiveScreen dialog = new ObjectiveScreen();
        TextBuilder victory = TextBuilder.copyOf(victoryText);
        TextBuilder defeat = TextBuilder.copyOf(defeatText);
        dialog.mapName = MapRenderer.state.text;
        dialog.victoryLabel = TextAndConstants.loadString(168);
        // Line breaks become NUL characters for the dialog.
        dialog.victoryText = new TextBuilder(victory.text.replace('\n', '\0'));
        dialog.defeatLabel = TextAndConstants.loadString(169);
        dialog.defeatText = new TextBuilder(defeat.text.replace('\n', '\0'));
        State.current.push(dialog);
    }

    /**
     * Command 34 replaces both objective texts from the script and skips six more units of script
     * data.
     */
    final boolean processFreeCommand(int command) {
        switch (command) {
            case 34:
                victoryText = ScriptInterpreter.instance.readString();
                defeatText = ScriptInterpreter.instance.readString();
                ScriptInterpreter.instance.advance(6);
                pushStatus();
                return false;

            default:
                return super.processFreeCommand(command);
        }
    }

    final boolean processExtendedCommand(int opcode) {
        switch (opcode) {
            case 39: {
                ShortPoint spot = new ShortPoint(0, 0);
                // Coordinates are truncated to short.
                spot.x = (short) ScriptInterpreter.instance.readInt();
                spot.y = (short) ScriptInterpreter.instance.readInt();
                // The first start position also positions the camera.
                if (this.startPositions.size() == 0)
                    this.canvasView.snapTo(spot.x, spot.y);
                this.startPositions.add(spot);
                return true;
            }

            case 43: {
                int id = ScriptInterpreter.instance.readInt();
                int kind = ScriptInterpreter.instance.readInt();
                int amount = ScriptInterpreter.instance.readInt();
                PlayerCharacter unit;
                if ((unit = (PlayerCharacter) ObjectManager.instance.findById(id)) != null) {
                    Widget.activeWidgets.add(new UnitWalkEffect(unit, kind, amount));
                }
                return false;
            }

            case 44: {
                int id = ScriptInterpreter.instance.readInt();
                int amount = ScriptInterpreter.instance.readInt();
                PlayerCharacter unit;
                if ((unit = (PlayerCharacter) ObjectManager.instance.findById(id)) != null) {
                    Widget.activeWidgets.add(new UnitAnimationEffect(unit, amount));
                }
                return false;
            }

            case 45: {
                int id = ScriptInterpreter.instance.readInt();
                int amount = ScriptInterpreter.instance.readInt();
                PlayerCharacter unit;
                if ((unit = (PlayerCharacter) ObjectManager.instance.findById(id)) != null) {
                    Widget.activeWidgets.add(new UnitPoseWidget(unit, amount));
                }
                return true;
            }

            case 55: {
                ShortPoint pos = new ShortPoint(0, 0);
                int id = ScriptInterpreter.instance.readInt();
                Entity entity;
                // An unknown id leaves the camera where it is.
                if ((entity = ObjectManager.instance.findById(id)) == null)
                    return true;
                ShortPoint at = entity.fillPosition(pos);
                this.canvasView.snapTo(at.x, at.y);
                return true;
            }

            case 56: {
                ShortPoint pos = new ShortPoint(0, 0);
                int id = ScriptInterpreter.instance.readInt();
                Entity entity;
                if ((entity = ObjectManager.instance.findById(id)) == null)
                    return true;
                ShortPoint at = entity.fillPosition(pos);
                this.canvasView.startFastMove(at.x, at.y);
                return true;
            }

            // Mode selects the action: 0 defeats matching units and flashes the screen, 1 sets
            // sight, 2 changes job, 3 sets facing, 4..7 queue effect kinds 0..3, and 8 queues a
            // popup. Unknown modes return at once without touching any unit.
            case 57: {
                // apply an action to every unit inside a rectangle
                int left = ScriptInterpreter.instance.readInt();
                int top = ScriptInterpreter.instance.readInt();
                int right = ScriptInterpreter.instance.readInt();
                int bottom = ScriptInterpreter.instance.readInt();
                int mode = ScriptInterpreter.instance.readInt();
                int value = ScriptInterpreter.instance.readInt();
                ShortPoint pos = new ShortPoint(0, 0);
                boolean proceed = true;
                int action;
                switch (mode) {
                    case 0:
                        action = 1;
                        // The wait widget is added even when no unit lies inside the rectangle.
                        Widget.activeWidgets.add(new UnitsIdleWait());
                        break;

                    case 1:
                        action = 2;
                        break;

                    case 2:
                        action = 3;
                        break;

                    case 3:
                        action = 4;
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        action = 5;
                        this.effectKind = mode - 4;
                        break;

                    case 8:
                        action = 6;
                        break;

                    default:
                        return true;
                }
                // The dirty mark uses the rectangle from the previous call; areaRect is updated
                // only after the loop.
                SpriteCanvas.normalize(this.areaRect);
                int count = ObjectManager.instance.size();
                while (count-- > 0) {
                    Entity entity;
                    if ((entity = (Entity) ObjectManager.instance.get(count)) instanceof PlayerCharacter) {
                        PlayerCharacter unit;
                        pos = (unit = (PlayerCharacter) entity).fillPosition(pos);
                        // Bounds are inclusive on all four sides. For example, 2, 3 to 4, 5 covers
                        // a 3 by 3 block.
                        if (left <= pos.x && pos.x <= right && top <= pos.y && pos.y <= bottom) {
                            switch (action) {
                                case 1:
                                    // Only kind 1 units are defeated, have their job changed or
                                    // are turned.
                                    if (unit.kind == 1) {
                                        boolean matched;
                                        // For defeat, value -3 matches all units, -2 faction 1, -1
                                        // side 1, and any other value a unit type.
                                        switch (value) {
                                            case -3:
                                                matched = true;
                                                break;
                                            case -2:
                                                matched = unit.isPassable(1);
                                                break;
                                            case -1:
                                                matched = unit.isFirstSlot(1);
                                                break;
                                            default:
                                                matched = unit.subtype == value;
                                                break;
                                        }
                                        if (matched && unit.alive)
                                            unit.disable();
                                    }
                                    // proceed becomes false only when a unit inside the rectangle
                                    // received a defeat, effect or popup action.
                                    proceed = false;
                                    // This happens for every unit inside the rectangle, even one
                                    // whose kind is not 1 or that did not match.
                                    continue;

                                case 2:
                                    new StringBuffer("\uc2dc\uc57c ").append(value).toString();
                                    if (entity != null)
                                        unit.range = value;
                                    continue;

                                case 3:
                                    if (unit.kind == 1) {
                                        unit.changeJob(value);
                                        EquipStatCalculator.instance.recalculate(unit);
                                    }
                                    continue;

                                case 4:
                                    if (unit.kind == 1)
                                        unit.setDirection(value);
                                    continue;

                                case 5:
                                    if (entity instanceof PlayerCharacter) {
                                        Widget.activeWidgets.add(new UnitWalkEffect(unit, this.effectKind, value));
                                    }
                                    proceed = false;
                                    continue;

                                case 6:
                                    if (entity instanceof PlayerCharacter) {
                                        Widget.activeWidgets.add(new UnitAnimationEffect(unit, value));
                                    }
                                    proceed = false;
                                    continue;

                                default:
                                    return true;
                            }
                        }
                    }
                }
                this.areaRect.left = left;
                this.areaRect.top = top;
                this.areaRect.right = right;
                this.areaRect.bottom = bottom;
                // Modes 1 to 3 always return true.
                return proceed;
            }

            case 58: {
                int type = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ShortPoint pos = new ShortPoint(0, 0);
                Entity object = Entity.create(0, type, 0, 4);
                pos.x = (short) x;
                pos.y = (short) y;
                object.placeAt(pos);
                ObjectManager.instance.addEntity(object);
                return true;
            }

            case 59: {
                int type = ScriptInterpreter.instance.readInt();
                int index = ScriptInterpreter.instance.readInt();
                MapObject object;
                if ((object = (MapObject) ObjectManager.instance.find(type, index)) != null) {
                    // The object is taken out of the map list before release, so later scans never
                    // see a released object.
                    object.unregister();
                    ObjectManager.instance.remove(object);
                    object.release();
                }
                return true;
            }

            case 86: {
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                this.canvasView.snapTo(x, y);
                return false;
            }

            case 87: {
                int target = ScriptInterpreter.instance.readInt();
                this.canvasView.follow(target);
                return true;
            }

            case 88: {
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                this.canvasView.startFastMove(x, y);
                return false;
            }

            case 89:
                this.canvasView.maxStep = ScriptInterpreter.instance.readInt();
                return true;

            case 104: {
                int kind = ScriptInterpreter.instance.readInt();
                int arg0 = ScriptInterpreter.instance.readInt();
                int arg1 = ScriptInterpreter.instance.readInt();
                int arg2 = ScriptInterpreter.instance.readInt();
                int arg3 = ScriptInterpreter.instance.readInt();
                int arg4 = ScriptInterpreter.instance.readInt();
                int action;
                int value0;
                int value1;
                int value2;
                // Action 0 reads its three values as unsigned shorts from the method data, while
                // other actions read ints. fireTrigger() later uses action 0's first value as the
                // script start.
                if ((action = ScriptInterpreter.instance.readInt()) == 0) {
                    value0 = ScriptInterpreter.instance.currentMethod.readUnsignedShort();
                    value1 = ScriptInterpreter.instance.currentMethod.readUnsignedShort();
                    value2 = ScriptInterpreter.instance.currentMethod.readUnsignedShort();
                } else {
                    value0 = ScriptInterpreter.instance.readInt();
                    value1 = ScriptInterpreter.instance.readInt();
                    value2 = ScriptInterpreter.instance.readInt();
                }
                BattleTrigger trigger = new BattleTrigger();
                // These fields are saved and restored by writeState() and readState() in this same
                // order.
                trigger.kind = kind;
                trigger.key = arg0;
                trigger.minX = arg1;
                trigger.minY = arg2;
                trigger.maxX = arg3;
                trigger.maxY = arg4;
                trigger.value = action;
                trigger.flags = value0;
                trigger.extraA = value1;
                trigger.extraB = value2;
                this.triggers.add(trigger);
                return true;
            }

            case 107: {
                PlayerCharacter unit;
                // The selected unit is set running before the fail-offset phase.
                if (selection != null && (unit = selection.getActor()) != null)
                    unit.setRunning();
                setPhase(16646150);
                return true;
            }

            case 108: {
                PlayerCharacter unit;
                // The selected unit is set running before phase 39.
                if (selection != null && (unit = selection.getActor()) != null)
                    unit.setRunning();
                setPhase(39);
                return true;
            }

            case 114: {
                ShortPoint pos = new ShortPoint(0, 0);
                int tag = ScriptInterpreter.instance.readInt();
                pos.x = (short) ScriptInterpreter.instance.readInt();
                pos.y = (short) ScriptInterpreter.instance.readInt();
                this.lastSummon = (UnitGroup) Entity.create(2, 64, 0, 4);
                this.lastSummon.setTag(tag);
                this.lastSummon.placeAt(pos);
                // The summon joins both the turn queue and the map, and it is remembered for
                // opcode 115.
                TurnQueue.instance.add(this.lastSummon);
                ObjectManager.instance.add(this.lastSummon);
                return true;
            }

            case 115: {
                int tag = ScriptInterpreter.instance.readInt();
                int motion = ScriptInterpreter.instance.readInt();
                int frames = ScriptInterpreter.instance.readInt();
                // These motions are all played as motion 24. At speed setting 1, each motion lasts
                // two extra frames.
                if (motion == 33 || motion == 26 || motion == 15 || motion == 13 || motion == 43)
                    motion = 24;
                if (motion == 30 || motion == 32 || motion == 14)
                    motion = 24;
                if (GameSession.saveHeader.mode == 1)
                    frames += 2;
                // Uses the summon created by the last opcode 114, so that opcode must come first.
                this.lastSummon.spawnUnit(motion, frames, tag);
                return true;
            }

            case 119: {
                int tag = ScriptInterpreter.instance.readInt();
                VectorList entities = ObjectManager.instance;
                int index = 0;
                int count = entities.size();
                UnitGroup found;
                while (true) {
                    if (index >= count) {
                        found = null;
                        break;
                    }
                    Entity entity;
                    UnitGroup summon;
                    // Kind 2 entities are cast to UnitGroup. Only the first one with the tag gets
                    // action 6; with no match nothing happens.
                    if ((entity = (Entity) entities.get(index++)).kind == 2 && (summon = (UnitGroup) entity).tag == tag) {
                        found = summon;
                        break;
                    }
                }
                if (found != null)
                    found.setState(6);
                return true;
            }

            // The path list is created on the first point and collects points until opcode 121.
            case 120: {
                if (this.path == null) {
                    this.path = new VectorList();
                    this.path.kind = 2;
                }
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                // 2130770944 marks a point that is not added
                if (x != 2130770944)
                    this.path.add(Vectors.of(x, y));
                return true;
            }

            case 121: {
                // The last point is duplicated before the path is handed to the move effect. The
                // list is then dropped, so the next opcode 120 starts a new path.
                ShortPoint last = (ShortPoint) this.path.last();
                // Opcode 120 must have run first, or path is null here.
                this.path.add(Vectors.copy(last));
                Widget.activeWidgets.add(new PathFollower(this.path));
                this.path.printDebug();
                this.path = null;
                return false;
            }

            case 123: {
                int type = ScriptInterpreter.instance.readInt();
                int item = ScriptInterpreter.instance.readInt();
                int count = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ShortPoint pos = new ShortPoint(0, 0);
                // Type 63 spawns a unit instead of a chest, and item and count are ignored.
                if (type == 63)
                    Gamestate.spawnUnit(type, 0, x, y, 5);
                else {
                    MapObject chest = (MapObject) Entity.create(0, type, 0, 4);
                    pos.x = (short) x;
                    pos.y = (short) y;
                    chest.loot = new ItemStack();
                    chest.loot.setType(item);
                    chest.loot.quantity = count;
                    chest.placeAt(pos);
                    // the chest joins the map's entities, as opcode 58's objects do
                    ObjectManager.instance.addEntity(chest);
                }
                return true;
            }

            case 129:
                // Opcodes 129 and 130 enter the banner phases directly, without the script jumps
                // of phases 16646150 and 39.
                setPhase(16646152);
                return false;

            case 130:
                setPhase(41);
                return false;

            default:
                return super.processExtendedCommand(opcode);
        }
    }

    final boolean readState(ByteReader in) {
        super.readState(in);
        // The read order mirrors writeState(): base state, camera, cursor, triggers, mode,
        // selection, cursorVisible, then the texts.
        this.canvasView.readState(in);
        this.cursor = Vectors.readVec(in);
        // Stored triggers replace the current list only when the save flag was written as true.
        if (in.readBoolean()) {
            // The list made by onEnter() is reused, so it must exist before loading.
            this.triggers.clear();
            // The trigger count is stored in one signed byte, so counts above 127 read back
            // negative and no triggers are loaded. Fields must be read in exactly the order
            // writeState() writes them.
            byte count = in.readByte();
            // For example, 130 triggers are written as byte -126 and read back as none, and 256
            // are written as 0.
            for (int i = 0; i < count; i++) {
                BattleTrigger trigger = new BattleTrigger();
                trigger.kind = in.readInt();
                trigger.key = in.readInt();
                trigger.minX = in.readInt();
                trigger.minY = in.readInt();
                trigger.maxX = in.readInt();
                trigger.maxY = in.readInt();
                trigger.value = in.readInt();
                trigger.flags = in.readInt();
                trigger.extraA = in.readInt();
                trigger.extraB = in.readInt();
                this.triggers.add(trigger);
            }
        }
        // mode is restored without setPhase(), so no entry or exit action runs; only the overlay
        // is told the phase at the end.
        this.mode = in.readInt();
        // The selected unit is refreshed after loading so its cached state matches the restored
        // data.
        if ((selection = SpriteRef.read(in)) != null) {
            selection.getActor().reset();
        }
        this.cursorVisible = in.readBoolean();
        // The objective texts are read into the existing TextBuilder objects, so onEnter() must
        // have created them before readState() runs.
        victoryText.readFrom(in);
        defeatText.readFrom(in);
        CollisionMap.instance.setPhase(this.mode);
        return true;
    }

    final boolean writeState(ByteWriter out) {
        super.writeState(out);
        this.canvasView.writeState(out);
        Vectors.writeVec(this.cursor, out);
        // The flag lets readState() tell whether a trigger list follows. The field order here must
        // match readState() exactly.
        if (out.writeBoolean(this.triggers != null)) {
            int count = this.triggers.size();
            out.writeByte((byte) count);
            for (int i = 0; i < count; i++) {
                BattleTrigger trigger = (BattleTrigger) this.triggers.get(i);
                out.writeInt(trigger.kind);
                out.writeInt(trigger.key);
                out.writeInt(trigger.minX);
                out.writeInt(trigger.minY);
                out.writeInt(trigger.maxX);
                out.writeInt(trigger.maxY);
                out.writeInt(trigger.value);
                out.writeInt(trigger.flags);
                out.writeInt(trigger.extraA);
                out.writeInt(trigger.extraB);
            }
        }
        out.writeInt(this.mode);
        SpriteRef.write(selection, out);
        out.writeBoolean(this.cursorVisible);
        // Objective texts are written last; readState() reads them in the same position.
        victoryText.writeTo(out);
        defeatText.writeTo(out);
        return true;
    }

    /**
     * Returns whether this screen is still current. Widgets and the script run first, and phases
     * advance only while the script is finished.
     */
    final boolean update() {
        // The input cooldown counts down once per update and never goes below 0.
        KeyInput.instance.cooldown--;
        if (KeyInput.instance.cooldown < 0)
            KeyInput.instance.cooldown = 0;
        // When updateWidgetsAndScript() returns false and the script is suspended, the phases are
        // skipped and allDone is returned.
        if (!updateWidgetsAndScript() && ScriptInterpreter.instance.suspended)
            return this.allDone;
        // A screen pushed on top stops the phase logic for this update.
        if (!State.isCurrent(this))
            return false;
        if (!ScriptInterpreter.instance.isFinished())
            return true;
        VectorList entities = ObjectManager.instance;
        int index = 0;
        int total = entities.size();
        while (index < total) {
            ((Entity) entities.get(index++)).isInteractable();
        }
        // The camera updates before the phases, so a camera move started in a phase takes effect
        // on the next update.
        this.canvasView.update();
        PlayerCharacter unit = null;
        if (selection != null)
            unit = selection.getActor();
        boolean result;
        done: {
            phases: switch (this.mode) {
                case 0:
                    // The panel has closed once tickCount has passed every opening step.
                    if (this.tickCount >= GameGlobals.lengthOf(this.openSteps))
                        setPhase(1);
                    break;

                case 2:
                    setPhase(7);
                    break;

                case 5:
                    if (this.tickCount >= GameGlobals.lengthOf(this.openSteps))
                        setPhase(6);
                    break;

                case 6:
                    // The party list opening runs for 8 frames before input is taken.
                    if (this.tickCount >= 8)
                        setPhase(4);
                    break;

                case 8:
                    // Phase 8 steps the unit through its action by pendingStep; step 23 ends the
                    // action through the level-up check in phase 13.
                    switch (unit.pendingStep) {
                        case 0:
                            UnitMover.INSTANCE.changeState(unit, 22);
                            break;

                        case 10:
                            UnitMover.INSTANCE.changeState(unit, 11);
                            break;

                        case 15:
                            UnitMover.INSTANCE.changeState(unit, 16);
                            break;

                        case 17:
                            UnitMover.INSTANCE.changeState(unit, 18);
                            break;

                        case 19:
                            UnitMover.INSTANCE.changeState(unit, 20);
                            break;

                        case 22:
                            UnitMover.INSTANCE.changeState(unit, 23);
                            break;

                        case 23:
                            setPhase(13);
                            break;

                        default:
                            break;
                    }
                    result = true;
                    break done;

                case 10:
                    // Phase 10 waits until pendingStep is 4, 10, 22 or 23, then hands over to
                    // phase 8.
                    switch (unit.pendingStep) {
                        case 4:
                        case 10:
                        case 22:
                        case 23:
                            setPhase(8);
                            break;

                        default:
                            break;
                    }
                    break;

                // Animation state 22 goes straight to the end of the turn; any other state returns
                // to command phase 38.
                case 15:
                    if (unit.pendingStep != 22)
                        setPhase(38);
                    else
                        setPhase(27);
                    result = State.isCurrent(this);
                    break done;

                // Level-up checks run before phase nextPhase is entered. The selected unit is
                // checked first, then every map unit from the end of the list. At most one dialog
                // is pushed per update, and this phase repeats until none is due.
                case 16: {
                    int count = ObjectManager.instance.size();
                    if (checkLevelUp(unit)) {
                        result = false;
                        break done;
                    }
                    do {
                        if (count-- <= 0) {
                            // Reached only when no unit needs a level-up; nextPhase was set by the
                            // phase that entered 16.
                            result = setPhase(this.nextPhase);
                            break done;
                        }
                    } while (!checkLevelUp(((Entity) ObjectManager.instance.get(count)).asActor()));
                    result = false;
                    break done;
                }

                case 17:
                    setPhase(27);
                    break;

                case 19:
                    // A summon that is gone clears the selection and goes to the level-up check.
                    if (selection.getImage() == null) {
                        selection = null;
                        setPhase(13);
                        break;
                    }
                    // The summon waits three updates after phase 19 before acting, unless
                    // summonWait started at 2.
                    if (++this.summonWait > 2)
                        setPhase(20);
                    break;

                case 20: {
                    UnitGroup summon;
                    if ((summon = selection.getImage()) != null) {
                        switch (summon.getState()) {
                            case 5:
                                // Action 5 means the summon has finished; it is marked done for
                                // the round and reset before the level-up check.
                                summon.hp = 1;
                                summon.setState(0);
                                result = setPhase(13);
                                break done;

                            default:
                                break;
                        }
                        break;
                    }
                    result = setPhase(13);
                    break done;
                }

                case 22:
                    result = true;
                    break done;

                // Menu result -1 opens phase 14, 0 ends the turn, 2 moves, and 3 and 4 both open
                // the commands phase.
                case 25:
                    // Any other value leaves phase 25 unchanged, so the update waits.
                    switch (this.commandMenu.selectedMenu) {
                        case -1:
                            setPhase(14);
                            break;

                        case 0:
                            setPhase(28);
                            break;

                        case 2:
                            setPhase(24);
                            break;

                        case 3:
                            setPhase(21);
                            break;

                        case 4:
                            setPhase(21);
                            break;

                        default:
                            break;
                    }
                    break;

                // Picks the next unit to act. If any unit on the map has an hp (turn state) other than 1,
                // this pass stops and waits for it. Otherwise the queue is cleaned and the unit
                // with the highest gauge is chosen.
                case 26: {
                    // pick the next unit to act: highest gauge first
                    int i = 0;
                    while (i < ObjectManager.instance.size()) {
                        Entity member;
                        if ((member = ((Entity) ObjectManager.instance.get(i++)).asActor()) != null) {
                            if (member.hp == 1)
                                continue;
                            break phases;
                        }
                    }
                    // An empty queue leaves phase 26 unchanged until units are queued.
                    if (TurnQueue.instance.size() <= 0)
                        break;
                    TurnQueue queue = TurnQueue.instance;
                    Entity next = null;
                    int best = -1;
                    int n = queue.size();
                    // Dead entries are removed from the back so that indices not yet visited stay
                    // valid. The queue cursor moves back one when an entry before it is removed,
                    // so it keeps pointing at the same waiting entity.
                    while (n-- > 0) {
                        if (!((Entity) queue.get(n)).alive) {
                            queue.removeAt(n);
                            if (queue.cursor > n)
                                queue.cursor--;
                        }
                    }
                    int m = queue.size();
                    // Units with status 2 are never chosen and never gain gauge. Ties go to the
                    // lowest index, because the scan runs from the end and only a strictly greater
                    // gauge replaces the candidate.
                    while (m-- > 0) {
                        Entity candidate;
                        // best starts at -1, so a gauge of 0 or more can win.
                        if ((candidate = (Entity) queue.get(m)).stats.gauge > best && candidate.status() != 2) {
                            best = candidate.stats.gauge;
                            next = candidate;
                        }
                    }
                    // The boost is how far the best gauge is from 100, never less than 0. For
                    // example, if the best gauge is 70, every waiting unit from the queue cursor
                    // onward gains 30, so the chosen unit reaches 100 and the others keep their
                    // relative order.
                    int boost;
                    if ((boost = 100 - best) < 0)
                        boost = 0;
                    int size = queue.size();
                    while (queue.cursor < size) {
                        Entity waiting = (Entity) queue.get(queue.cursor++);
                        if (waiting.status() != 2)
                            waiting.stats.gauge += boost;
                    }
                    // The cursor is reset only after the boost loop, so the next pick boosts the
                    // whole queue again.
                    next.beginTurn();
                    queue.cursor = 0;
                    select(next);
                    // A summon whose work is done is sent action 6 and skipped, and the turn pick
                    // runs again. A summon that is not done goes through phases 19 and 20 instead
                    // of the normal command phases.
                    if (next.asSpecial() != null) {
                        UnitGroup summon;
                        if ((summon = next.asSpecial()).isFinished()) {
                            summon.setState(6);
                            setPhase(26);
                            break;
                        }
                        setPhase(19);
                        break;
                    }
                    setPhase(37);
                    break;
                }

                // Handles pending events and end-of-turn triggers after an action has finished.
                case 27: {
                    MapRenderer.instance.resetCommands();
                    setHovered(null);
                    // While events are queued, this pass only drains them and returns. Phase 26 is
                    // entered on a later update, once the queue is empty.
                    if (this.pendingEvents.size() > 0) {
                        while (!this.pendingEvents.isEmpty()) {
                            boolean fired = false;
                            boolean consumed = true;
                            // The head of the queue is unboxed; an id is removed only once it is
                            // consumed.
                            int id = (Integer) this.pendingEvents.first();
                            Entity entity;
                            // The id is the fallen unit's type: kind 7 fires when no unit of that
                            // type is left, or the first one found is no longer alive. Kind 0 fires
                            // for the same type.
                            if (((entity = (PlayerCharacter) ObjectManager.instance.findByKind(id)) == null || !entity.alive)
                                    && fireTrigger(7, id, 0, 0))
                                fired = true;
                            // If kind 7 has already fired in this pass, the kind 0 trigger is
                            // deferred and the id stays queued. The next loop iteration takes the
                            // same head again; kind 7 has been removed by then, so kind 0 fires
                            // and the id is consumed.
                            if (hasTrigger(0, id, 0, 0)) {
                                if (fired)
                                    consumed = false;
                                else
                                    fireTrigger(0, id, 0, 0);
                            }
                            if (consumed)
                                this.pendingEvents.remove(new Integer(id));
                        }
                        break;
                    }
                    // Phase 26 is set before the trigger checks, so a trigger that changes the
                    // phase overrides it.
                    setPhase(26);
                    // Kind 3 and kind 2 are checked first and are global. If either fires, the
                    // per-unit triggers below do not run for this turn.
                    if (selection != null && !fireTrigger(3, 0, 0, 0) && !fireTrigger(2, 0, 0, 0)) {
                        PlayerCharacter actor;
                        if ((actor = selection.getActor()) != null) {
                            ShortPoint pos = new ShortPoint(0, 0);
                            Entity ref = selection.findSprite();
                            // The selection's sprite is marked done with hp 1, so the next phase
                            // 26 does not wait on it.
                            ref.hp = 1;
                            ShortPoint at = actor.fillPosition(pos);
                            actor.isMoving = false;
                            // Kind 1 matches the acting unit's type and cell. Kind 5 matches only
                            // the cell, and only for side 1 units. Either one ends the turn's
                            // trigger checks.
                            if (fireTrigger(1, actor.subtype, at.x, at.y) || actor.tile == 1 && fireTrigger(5, at.x, at.y, 0))
                                break;
                            int count = ObjectManager.instance.size();
                            while (count-- > 0) {
                                PlayerCharacter other;
                                if ((other = ((Entity) ObjectManager.instance.get(count)).asActor()) == null)
                                    continue;
                                // 2130770944 is the same sentinel as in path points
                                if (other.targetId != -1 && fireTrigger(6, other.subtype, other.targetId, 2130770944))
                                    break;
                                // targetId is reset to -1 after each unit is checked, except the
                                // one whose trigger fired and stopped the loop.
                                other.targetId = -1;
                            }
                        }
                        // Selection is cleared here, so the next phase 26 starts with no selected
                        // unit.
                        select(null);
                    }
                    break;
                }

                case 29:
                case 30:
                    if (unit == null) {
                        setPhase(28);
                    } else if (unit.pendingStep == 0) {
                        // A unit that is still able to act and has targets goes on to targeting
                        // after the level-up check; otherwise the turn ends. Image ids 1901..1999
                        // are released first.
                        if (!unit.isInteractive() && UnitMover.canMove(unit))
                            this.nextPhase = 23;
                        else
                            this.nextPhase = 28;
                        for (int id = 1901; id < 2000; id++) {
                            int slot;
                            if ((slot = SeededRandomUtil.mapCodeToIndex(id)) >= 0) {
                                GameCanvas.images[slot] = null;
                            }
                        }
                        setPhase(16);
                        result = State.isCurrent(this);
                        break done;
                    }
                    result = true;
                    break done;

                case 32:
                case 35:
                    if (unit.pendingStep == 0) {
                        if (!unit.hasPendingMove()) {
                            // After an interaction (phase 35), the command menu reopens. After an
                            // attack (phase 32), phase 30 follows.
                            if (this.mode != 32) {
                                setPhase(25);
                                this.commandMenu.menuCursor = 0;
                                result = false;
                                break done;
                            }
                            setPhase(30);
                        } else {
                            // A unit with a pending move ends its turn.
                            setPhase(28);
                        }
                    }
                    result = true;
                    break done;

                case 37:
                    setPhase(34);
                    break;

                case 38:
                    // Step 4 returns to command phase 22 with the cursor on the unit, step 23 ends
                    // the turn through phase 13, and other steps wait.
                    if (unit.pendingStep == 4) {
                        this.cursor = unit.fillPosition(this.cursor);
                        setPhase(22);
                        break;
                    }
                    if (unit.pendingStep == 23)
                        setPhase(13);
                    break;

                // The next scene starts only when both the script and the effects are idle. After
                // the defeat banner (16646151) the game goes back to the title the same way.
                case 40:
                case 16646151:
                    if (!ScriptInterpreter.instance.suspended && !Widget.hasWidgets()) {
                        GameSession.instance.resetToTitle();
                        result = false;
                        break done;
                    }
                    result = true;
                    break done;

                case 41:
                    result = true;
                    break done;

                case 16646149:
                    setPhase(2);
                    break;

                case 16646152:
                    result = true;
                    break done;

                default:
                    break;
            }
            result = true;
        }
        // An early result skips the phase 3 cursor conversion below.
        if (!result)
            return State.current == this;
        switch (this.mode) {
            case 3:
                MapRenderer.copyToScreen(new ShortPoint(0, 0), this.cursor);
                break;

            default:
                break;
        }
        return State.current == this;
    }

    final void tick() {
        MapRenderer.instance.updateCommands();
        CollisionMap.instance.tick();
        super.tick();
        ObjectManager.instance.cleanup();
        if (selection != null) {
            Entity unit;
            // While a summon is selected, the cursor animation is not updated.
            if ((unit = selection.getActor()) != null && unit.asSpecial() != null)
                return;
            switch (this.mode) {
                case 10:
                case 18:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 34:
                    // The info bar is updated only for units not under control 1.
                    if (unit.group != 1)
                        CursorAnimation.instance.update();
                    break;

                default:
                    break;
            }
        }
    }
}
