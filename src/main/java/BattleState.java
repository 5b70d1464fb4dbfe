/**
 * Battle screen: unit deployment, turn order, unit commands, map triggers and
 * the status panel.
 */
public final class BattleState extends GameState {
    Camera camera;
    static UnitRef selected;
    private static BattleState current;
    static boolean playerTurn = false;
    private Summon lastSummon;
    private ObjectList pendingEvents;
    private ObjectList startPositions;
    private ObjectList path;
    private ObjectList triggers;
    private CommandMenu commandMenu;
    private boolean cursorVisible;
    private Point cursor = new Point(0, 0);
    private Point panelStart = new Point(0, 0);
    private Point panelEnd = new Point(0, 0);
    private ResultPanel resultPanel;
    int phase;
    private int nextPhase;
    private int summonWait;
    private Rect statusRect = new Rect();
    private static boolean hudDirty;
    private Sprite statusIcons;
    private int allyPeak;
    private static UnitRef hovered;
    private static Text victoryText;
    private static Text defeatText;
    private Rect areaRect = new Rect();
    private Point panelOrigin = new Point(11, 14);
    private Point panelSize = new Point(163, 94);
    // frame sizes of the deployment panel while it opens
    private Point[] openSteps = {new Point(43, 20), new Point(103, 30), new Point(143, 70), new Point(163, 94)};
    private static Surface backdrop = null;
    private static int hoverHeight = 31;
    private int effectKind;

    public BattleState() {
        if (backdrop == null) {
            backdrop = Gfx.loadSurface(1003);
        }
    }

    /**
     * Only sets a hovered unit while a battle is active and a unit is selected. Type 63 is never
     * hovered. The HUD is invalidated in every case so that an old box is cleared.
     */
    static void setHovered(Unit unit) {
        if (current != null) {
            hovered = null;
            if (unit != null && selected != null && unit.typeId != 63) {
                hovered = new UnitRef();
                hovered.set(unit);
            }
            invalidateHud();
        }
    }

    static void invalidateHud() {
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
        MapView.instance.scroll(dx, dy);
        int shiftX = -MapView.map.deltaX;
        int shiftY = -MapView.map.deltaY;
        if (shiftX != 0 || shiftY != 0) {
            ObjectList entities = EntityList.instance;
            int index = 0;
            int count = entities.size();
            while (index < count) {
                ((Entity) entities.get(index++)).shift(shiftX, shiftY);
            }
        }
    }

    /**
     * Sets up all lists and the first phase. current must be set before resetState() and resume()
     * run, because the static helpers check it.
     */
    final void enter() {
        this.inputMode = 2;
        this.statusIcons = null;
        this.statusIcons = new Sprite();
        this.statusIcons.load(5900, true);
        hovered = null;
        if (this.resultPanel != null) {
            this.resultPanel.release();
        }
        this.resultPanel = null;
        selected = null;
        this.pendingEvents = new ObjectList();
        current = this;
        this.startPositions = new ObjectList();
        this.startPositions.increment = 2;
        this.triggers = new ObjectList();
        this.triggers.increment = 1;
        resetState();
        this.commandMenu = new CommandMenu();
        this.camera = new Camera(8);
        // 16646149 is the entry phase; the first update moves it to phase 2, and then phase 7
        // follows.
        this.phase = 16646149;
        this.statusRect.left = 0;
        this.statusRect.top = MapView.map.viewHeight;
        this.statusRect.right = Device.width;
        this.statusRect.bottom = Device.height;
        this.panelStart.x = 0;
        this.panelStart.y = (short) MapView.map.viewHeight;
        this.panelEnd.x = (short) Device.width;
        this.panelEnd.y = (short) MapView.map.viewHeight;
        hudDirty = true;
        resume();
        // Stage ids 9314 to 9319 have their theme rotated by three within 14..19. For example, 14
        // becomes 17 and 17 becomes 14 (20 mod 6 = 2, plus 14 = 16? no: (17-14+3)%6 = 0, giving
        // 14). Other stages use stageId - 9300 unchanged.
        int theme;
        if (14 <= (theme = ScriptRunner.instance.stageId - 9300) && theme <= 19)
            theme = 14 + (theme - 14 + 3) % 6;
        Game.settings.level = ScriptRunner.instance.seek(1);
        Game.settings.theme = theme;
        Game.settings.page = 0;
        this.allyPeak = 0;
        TextTable.get(280);
        playerTurn = false;
        victoryText = TextTable.get(281);
        defeatText = TextTable.get(281);
    }

    /**
     * Tears down the battle. Party members are recalled before the lists are cleared, so that they
     * survive the entity release below.
     */
    final void exit() {
        current = null;
        defeatText = null;
        victoryText = null;
        Game.pending = null;
        GameState.resetAll();
        Unit unit;
        if (selected != null && (unit = selected.unit()) != null) {
            unit.endTurn();
        }
        selected = null;
        ObjectList members = Party.instance.members;
        for (int i = 0; i < members.size(); i++) {
            Unit member = (Unit) members.get(i);
            if (EntityList.instance.locate(member) != null) {
                Party.instance.recall((Entity) member);
            }
        }
        TurnQueue.instance.reset();
        int queued = TurnQueue.instance.size();
        // Both lists are walked from the end so that removeAt never shifts unvisited entries. A
        // queued entity that is also on the map is left for the map loop to release.
        while (queued-- > 0) {
            Entity entity = (Entity) TurnQueue.instance.get(queued);
            if (EntityList.instance.indexOf(entity, 0) == -1 && entity != null) {
                entity.release();
            }
            TurnQueue.instance.removeAt(queued);
        }
        int placed = EntityList.instance.size();
        while (placed-- > 0) {
            Entity entity = (Entity) EntityList.instance.get(placed);
            // Party members are never released here; they are cleared from the party afterwards.
            if (!Party.instance.contains((Object) entity) && entity != null) {
                entity.release();
            }
            EntityList.instance.removeAt(placed);
        }
        Party.instance.clear();
        this.camera = null;
        if (this.commandMenu != null) {
            if (CommandMenu.active != null) {
                CommandMenu.active.close();
            }
            CommandMenu.active = null;
        }
        this.commandMenu = null;
        if (this.triggers != null) {
            this.triggers.dispose();
        }
        this.triggers = null;
        if (this.startPositions != null) {
            this.startPositions.dispose();
        }
        this.startPositions = null;
        if (this.pendingEvents != null) {
            this.pendingEvents.dispose();
        }
        this.pendingEvents = null;
        hovered = null;
        if (this.resultPanel != null) {
            this.resultPanel.release();
        }
        this.resultPanel = null;
        selected = null;
        if (this.statusIcons != null) {
            this.statusIcons.release();
        }
        this.statusIcons = null;
        leavePhase();
        backdrop = null;
        if (Sprite.overlay != null) {
            Sprite.overlay.stop();
        }
        Device.releaseAll();
    }

    private static void select(Entity entity) {
        selected = null;
        if (entity != null) {
            selected = new UnitRef();
            selected.set(entity);
        }
        invalidateHud();
    }

    /**
     * Returns true when a level-up dialog was pushed. Experience earned by a unit with a master is
     * moved to the owner before the check, so only the owner levels up.
     */
    private boolean checkLevelUp(Unit unit) {
        if (unit != null && unit.status() == 0) {
            UnitRef master;
            if ((master = unit.master) != null) {
                Unit owner = master.unit();
                owner.stats.exp += unit.stats.exp;
                unit.stats.exp = 0;
                unit = owner;
            }
            // At 100 experience a unit levels up. A unit at max level is held at exactly 100 and
            // never gets the dialog.
            if (unit.alive && unit.stats.exp >= 100) {
                if (unit.maxLevel) {
                    unit.stats.exp = 100;
                    return false;
                }
                MapView.instance.stopEffects();
                push(new LevelUpDialog(unit, this));
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean hasTrigger(int kind, int arg0, int arg1, int arg2) {
        boolean registered = false;
        int count = this.triggers.size();
        for (int i = 0; i < count; i++) {
            if (((Trigger) this.triggers.get(i)).kind == kind) {
                registered = true;
                break;
            }
        }
        // False when no trigger of this kind is registered, even for kinds 2 and 3.
        if (!registered) {
            return false;
        }
        // Kinds 2 and 3 ignore the arguments and test the board state. Kind 3 is true when no
        // living faction-1 unit lacks state 1. Kind 2 is true when no living unit has state 1. An
        // empty board makes both true.
        switch (kind) {
            case 2:
            case 3: {
                int i1 = EntityList.instance.size();
                while (i1-- > 0) {
                    Entity unit = ((Entity) EntityList.instance.get(i1)).asUnit();
                    if (unit != null && unit.alive) {
                        if (kind == 3) {
                            if (unit.testFaction(1) && !unit.testState(1)) {
                                return false;
                            }
                            continue;
                        }
                        if (kind == 2 && unit.testState(1)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            default:
                for (int i = 0; i < this.triggers.size(); i++) {
                    if (((Trigger) this.triggers.get(i)).matches(kind, arg0, arg1, arg2)) {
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
        if (hasTrigger(kind, arg0, arg1, arg2)) {
            for (int i = 0; i < this.triggers.size(); i++) {
                Trigger trigger = (Trigger) this.triggers.get(i);
                if (trigger.matches(kind, arg0, arg1, arg2)) {
                    this.triggers.remove(trigger);
                    switch (trigger.action) {
                        case 0:
                            ScriptRunner.instance.runEvent((short) trigger.value0, trigger.value1, trigger.value2, null, 0);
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
        Point pos = new Point(0, 0);
        Unit unit = null;
        if (selected != null)
            unit = selected.unit();
        switch (this.phase) {
            case 4:
            case 27:
                this.dirty = true;
                return;

            case 10:
                return;

            case 12:
            case 32:
            case 35:
                if (unit != null) {
                    Point at = unit.position(pos);
                    this.camera.focus(at);
                }
                break;

            // Leaving the move-preview phases commits the unit to the cursor cell and facing.
            case 21:
            case 24:
                if (unit != null) {
                    Actions.moveUnit(unit, this.cursor, unit.facing);
                    Actions.finishMove(unit);
                }
                this.dirty = true;
                return;

            case 41:
            case 16646152:
                Effects.cancel(this.resultPanel);
                if (this.resultPanel != null)
                    this.resultPanel.release();
                this.resultPanel = null;
                this.dirty = true;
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
        Point pos = new Point(0, 0);
        leavePhase();
        Unit unit = null;
        if (selected != null)
            unit = selected.unit();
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
        this.phase = next;
        switch (this.phase) {
            case 0:
                this.frame = 0;
                break;

            case 1:
                this.dirty = true;
                setPhase(26);
                ScriptRunner.instance.endRound();
                Party.instance.resetCursor();
                break;

            // Only checks whether at least one unbenched, present, unplaced member has a free
            // start position. No unit is placed here.
            case 4: {
                int found = 0;
                ListWalker spots = this.startPositions.iterator();
                scan: for (int i = 0; !Party.instance.isFull() && i < Party.instance.members.size(); i++) {
                    Unit member;
                    if (!(member = (Unit) Party.instance.members.get(i)).benched && !member.away
                            && EntityList.instance.locate(member) == null) {
                        Point spot;
                        do {
                            if (!spots.hasNext())
                                continue scan;
                            spot = (Point) spots.next();
                        } while (EntityList.instance.at(spot) != null);
                        found = 1;
                    }
                }
                // choice is preset to 1 so that dismissing the message box keeps deployment open
                // in resume(); choice 0 ends deployment.
                MessageBox.choice = 1;
                if (found == 0) {
                    MessageBox noUnits = new MessageBox();
                    noUnits.setup(Strings.instance.noDeployable, Strings.instance.caption, 0);
                    push(noUnits);
                    return false;
                }
                if (Party.instance.isFull()) {
                    MessageBox full = new MessageBox();
                    full.setup(Strings.instance.partyFull, Strings.instance.caption, 0);
                    push(full);
                    return false;
                }
                Party.instance.open();
                break;
            }

            case 5:
                this.frame = 0;
                break;

            case 6:
                this.frame = 0;
                break;

            // With no start positions or an empty party, deployment is skipped and the battle goes
            // straight to phase 1.
            case 7:
                Party.instance.resetCursor();
                Party.instance.layout(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y);
                if (!this.startPositions.isEmpty() && !Party.instance.isEmpty()) {
                    Point first = (Point) this.startPositions.get(0);
                    this.camera.jumpTo(first.x, first.y);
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
                    if ((slot = Assets.slotOf(id)) >= 0) {
                        Device.images[slot] = null;
                    }
                }
                setPhase(16);
                break;

            case 14:
                Actions.instance.play(unit, 31);
                setPhase(22);
                break;

            // Only side 1 units occupying at most two cells can open chests. Chests must be sealed
            // and orthogonally adjacent, one cell away. Type 65 always opens; type 66 needs skill
            // 63.
            case 15:
                // open sealed chests next to the unit
                if (unit != null && unit.side == 1) {
                    Point at = unit.position(new Point(0, 0));
                    short ux = at.x;
                    short uy = at.y;
                    Point spot = new Point(0, 0);
                    Point[] cells = unit.cells();
                    String message = "";
                    boolean looted;
                    if (cells.length <= 2) {
                        SkillSet skills = Skills.of(unit);
                        boolean canOpenLocked = skills.find(63) != null;
                        int count = EntityList.instance.size();
                        while (count-- > 0) {
                            Entity entity = (Entity) EntityList.instance.get(count);
                            MapObject chest;
                            if ((chest = entity.kind == 0 ? (MapObject) entity : null) != null && chest.sealed) {
                                switch (chest.typeId) {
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
                                if ((spot = chest.position(spot)).x == ux && MathUtil.abs(spot.y - uy) == 1
                                        || spot.y == uy && MathUtil.abs(spot.x - ux) == 1) {
                                    ItemStack loot;
                                    // Item 140 adds gold worth price times count instead of an
                                    // item. For example, price 5 with count 3 gives 15.
                                    if ((loot = chest.loot).itemId == 140) {
                                        Inventory.instance.addGold(loot.price() * loot.count);
                                        message = new StringBuffer("\u83b7\u5f97\u4e86\n[").append(loot.price() * loot.count)
                                                .append("\u91d1]").toString();
                                    } else {
                                        Text name = loot.name();
                                        Inventory.instance.add(loot.toItem());
                                        message = new StringBuffer("\u83b7\u5f97\u4e86").append(loot.count).append("\u4e2a\n[")
                                                .append(name.value).append("]").toString();
                                    }
                                    chest.setFrame(1);
                                    chest.sealed = false;
                                }
                            }
                        }
                        // A message is set only when at least one chest was opened. Only the last
                        // chest opened is named in it.
                        if (message.length() > 0) {
                            pushText(new Text(message));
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
                break;

            case 19: {
                Summon summon = selected.summon();
                summon.turnState = 3;
                summon.owner();
                summon.setAction(1);
                Point at = summon.position(pos);
                this.summonWait = 0;
                // Without the follow camera, summonWait starts at 2, so the next update already
                // passes the wait check.
                if (Options.followCamera) {
                    this.camera.moveTo(at.x, at.y);
                    break;
                }
                this.summonWait = 2;
                break;
            }

            case 20:
                selected.summon().setAction(2);
                break;

            case 21:
                Actions.instance.openCommands(unit, this);
                break;

            case 22:
                Actions.instance.play(unit, 30);
                break;

            // With no targets, the unit's action ends through phase 28.
            case 23:
                if (Actions.hasTargets(unit)) {
                    Actions.instance.showTargets(unit);
                    this.cursor = unit.position(this.cursor);
                    updateCursorStyle();
                    MapView.instance.stopEffects();
                    break;
                }
                setPhase(28);
                break;

            case 24:
                Actions.instance.play(unit, 32);
                snapCursor();
                Actions.previewMove(unit, this.cursor, unit.facing);
                break;

            case 25:
                push(this.commandMenu);
                break;

            case 28:
                Actions.instance.play(unit, 22);
                setPhase(15);
                break;

            case 29:
                Actions.instance.play(unit, 28);
                break;

            case 30:
                Actions.instance.play(unit, 20);
                break;

            case 31:
                Actions.instance.beginAttack(unit);
                setPhase(32);
                break;

            case 32:
            case 35:
                Actions.instance.play(unit, 18);
                break;

            case 34:
                // A unit that has not acted and does not have status 1 gets a command turn.
                // Otherwise its turn is ended at once.
                if (!unit.hasActed && unit.status() != 1) {
                    unit.turnState = 2;
                    Actions.instance.play(unit, 29);
                    setPhase(38);
                    break;
                }
                unit.turnState = 3;
                Actions.instance.play(unit, 1);
                setPhase(10);
                break;

            case 37: {
                Point at = unit.position(pos);
                this.camera.moveTo(at.x, at.y);
                break;
            }

            case 39: {
                ScriptRunner runner;
                if ((runner = ScriptRunner.instance).script != null)
                    runner.seek(runner.script.labels.endLabel);
                ScriptRunner.instance.resume();
                setPhase(41);
                break;
            }

            case 41:
                this.resultPanel = new ResultPanel(1);
                Effects.queue.add(this.resultPanel);
                break;

            case 16646150: {
                ScriptRunner runner;
                if ((runner = ScriptRunner.instance).script != null)
                    runner.seek(runner.script.labels.failLabel);
                break;
            }

            case 16646152:
                this.resultPanel = new ResultPanel(0);
                Effects.queue.add(this.resultPanel);
                break;

            default:
                break;
        }
        MapOverlay.instance.setPhase(this.phase);
        return true;
    }

    private void updateHovered() {
        setHovered(EntityList.instance.unitAt(this.cursor));
    }

    /**
     * The target style needs both flag bits 0x02 and 0x20 set on the cell.
     */
    private void updateCursorStyle() {
        if ((MapOverlay.instance.flagsAt(this.cursor) & 0x22) == 34) {
            InfoBar.instance.setMode(1);
            return;
        }
        InfoBar.instance.setMode(3);
    }

    /**
     * Moves the cursor to the nearest valid cell for the selected unit, and turns the unit to the
     * direction reported back by the overlay.
     */
    final Point snapCursor() {
        Point from = new Point(0, 0);
        Unit unit = selected.unit();
        from.x = this.cursor.x;
        from.y = this.cursor.y;
        int[] facing = new int[1];
        facing[0] = 0;
        Point target = MapOverlay.instance.nearest(unit, from, facing);
        int direction = facing[0];
        this.cursor.x = target.x;
        this.cursor.y = target.y;
        unit.facing = direction;
        updateCursorStyle();
        updateHovered();
        MapOverlay.instance.setPhase(this.phase);
        this.camera.scrollTo(this.cursor.x, this.cursor.y);
        return this.cursor;
    }

    private void moveCameraTo(Point target) {
        this.camera.jumpTo(target.x, target.y);
    }

    /**
     * Map sizes are in pixels with 16-pixel cells. For example, a mapHeight of 320 allows y from 0
     * to 19.
     */
    private void cursorDown() {
        if (this.cursor.y + 1 < MapView.map.mapHeight / 16) {
            this.cursor.y++;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorLeft() {
        if (this.cursor.x > 0) {
            this.cursor.x--;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorRight() {
        if (this.cursor.x + 1 < MapView.map.mapWidth / 16) {
            this.cursor.x++;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    private void cursorUp() {
        if (this.cursor.y > 0) {
            this.cursor.y--;
            updateHovered();
            moveCameraTo(this.cursor);
            updateCursorStyle();
        }
    }

    final void paint() {
        // Works on a copy of the cursor so that converting to screen space does not alter the map
        // cursor.
        Point screenPos = new Point(this.cursor.x, this.cursor.y);
        Gfx.setClip(0, 0, MapView.map.viewWidth, MapView.map.viewHeight);
        MapView.instance.draw(0, 0, Gfx.width, Gfx.height);
        MapOverlay.instance.draw();
        switch (this.phase) {
            case 3:
                Gfx.drawSoftkeys(Device.text(3412), null);
                // falls through: the start positions are shown as well
            case 4:
                MapOverlay.drawMarks(this.startPositions);
                break;

            default:
                break;
        }

        Unit highlight = null;
        if (this.cursorVisible) {
            Point marker = MapView.toScreen(screenPos, this.cursor);
            Gfx.setColor(0xffffff);
            Gfx.fillRect(Device.graphics, marker.x - 2, marker.y - 2, 19, 19);
            Gfx.fillRect(Device.graphics, marker.x, marker.y, 15, 15);
            Gfx.drawCursor(marker.x + 2, marker.y + 2, 12, 11);
            if (hovered != null)
                highlight = hovered.unit();
        }
        // Entities are clipped 49 pixels above the bottom so that they never draw over the status
        // panel.
        Gfx.clipRect(Device.graphics, 0, 0, Gfx.width, Gfx.height - 49);
        EntityList.instance.draw(highlight);
        Gfx.clipRect(Device.graphics, 0, 0, Gfx.width, Gfx.height);
        overlay: {
            if (selected != null) {
                Entity unit;
                if ((unit = selected.unit()) != null && unit.summon() != null)
                    return;
                switch (this.phase) {
                    case 21:
                    case 23:
                    case 24:
                    case 25:
                        break;

                    case 22:
                        drawDialogs();
                        break;

                    default:
                        break overlay;
                }
                if (this.phase != 22)
                    Gfx.drawSoftkeys(Device.text(3412), null);
            }
        }
        switch (this.phase) {
            case 0:
                // Phase 0 plays the opening steps in reverse, shrinking the panel to close it.
                // With four steps, frame 0 draws 163x94 and frame 3 draws 43x20.
                Widgets.instance.drawFrame(this.panelOrigin.x, this.panelOrigin.y,
                        this.openSteps[MathUtil.length(this.openSteps) - 1 - this.frame].x,
                        this.openSteps[MathUtil.length(this.openSteps) - 1 - this.frame].y);
                break;

            case 4:
                Widgets.instance.drawFrame(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y + 5);
                Party.instance.drawList(this.frame);
                break;

            // Phase 5 plays the same steps forward, growing the panel until it reaches panelSize.
            case 5:
                Widgets.instance.drawFrame(this.panelOrigin.x, this.panelOrigin.y, this.openSteps[this.frame].x,
                        this.openSteps[this.frame].y);
                break;

            case 6:
                Widgets.instance.drawFrame(this.panelOrigin.x, this.panelOrigin.y, this.panelSize.x, this.panelSize.y);
                Party.instance.drawOpening(this.frame);
                break;

            case 41:
            case 16646152:
                this.resultPanel.draw();
                break;

            default:
                break;
        }
        if (Sprite.overlay != null) {
            Gfx.clipRect(Device.graphics, 0, 0, Gfx.width, Gfx.height - 49);
            Sprite.overlay.render();
            Gfx.clipRect(Device.graphics, 0, 0, Gfx.width, Gfx.height);
        }
        // The status panel is redrawn only when marked dirty, or on every frame during deployment
        // phases 3 and 4.
        if (hudDirty || StatusBar.isDirty() || this.phase == 3 || this.phase == 4) {
            Entity shown = null;
            Rect icon = new Rect();
            Summon summon;
            // If the selection has no unit but has a summon, the panel shows the summon's owner.
            // This happens only while the script runner is idle.
            if (selected != null && ScriptRunner.instance.isIdle() && (shown = selected.unit()) == null
                    && (summon = selected.summon()) != null)
                shown = summon.owner();
            DrawState blend = Surface.setBlend(0, 100);
            Rect clip = Gfx.pushClip(this.statusRect);
            Gfx.setColor(Assets.rgb(14, 54, 97));
            Gfx.drawLine(Device.graphics, this.statusRect.left, this.statusRect.top, this.statusRect.right - 1, this.statusRect.top);
            Gfx.setColor(Assets.rgb(0, 20, 40));
            Gfx.drawLine(Device.graphics, this.statusRect.left, this.statusRect.bottom - 1, this.statusRect.right - 1,
                    this.statusRect.bottom - 1);
            int topColor;
            int bottomColor;
            if (shown != null) {
                if (shown.testSide(1)) {
                    topColor = Assets.color(0, 0, 0);
                    bottomColor = Assets.color(0, 33, 100);
                } else if (shown.testSide(1)) {
                    topColor = Assets.color(0, 0, 0);
                    bottomColor = Assets.color(33, 100, 33);
                } else if (((Unit) shown).side == 0) {
                    topColor = Assets.color(0, 0, 0);
                    bottomColor = Assets.color(120, 120, 120);
                } else {
                    topColor = Assets.color(0, 0, 0);
                    bottomColor = Assets.color(120, 33, 0);
                }
            } else {
                topColor = Assets.color(0, 0, 0);
                bottomColor = Assets.color(100, 100, 100);
            }
            Gfx.fillGradient(this.statusRect.left, this.statusRect.top + 1, this.statusRect.right - this.statusRect.left,
                    this.statusRect.bottom - this.statusRect.top - 2, topColor, bottomColor, 1);
            icon.left = this.statusRect.left + 2;
            icon.top = this.statusRect.top + 3 + 7;
            icon.right = icon.left + 32;
            icon.bottom = icon.top + 32;
            int hp, maxHp, mp, maxMp;
            int exp, maxExp;
            if (shown != null) {
                hp = shown.stats.hp;
                maxHp = shown.stats.base.maxHp;
                mp = shown.stats.mp;
                maxMp = shown.stats.base.maxMp;
                exp = shown.stats.exp;
                maxExp = 100;
            } else {
                hp = maxHp = mp = maxMp = exp = maxExp = 0;
            }
            // The experience gauge is capped at 100 for display, even if the stored value is
            // higher.
            if (exp > maxExp)
                exp = maxExp;
            this.statusIcons.drawFrame(0, this.statusRect.left + 37, this.statusRect.top + 8);
            Widgets.drawGauge(0, this.statusRect.left + 36, this.statusRect.top + 4, this.statusRect.left
                    + Surface.widthOf(this.statusRect) - 36 - 49, 3, hp, maxHp);
            // With maxHp 0, no fraction is drawn, so an empty panel never shows 0/0.
            if (maxHp > 0)
                Gfx.drawFraction(hp, maxHp, this.statusRect.right - 52, this.statusRect.top + 8, 1);
            this.statusIcons.drawFrame(1, this.statusRect.left + 37, this.statusRect.top + 20 + 4);
            Widgets.drawGauge(1, this.statusRect.left + 36, this.statusRect.top + 16 + 4, this.statusRect.left
                    + Surface.widthOf(this.statusRect) - 36 - 49, 3, mp, maxMp);
            if (maxMp > 0)
                Gfx.drawFraction(mp, maxMp, this.statusRect.right - 52, this.statusRect.top + 20 + 4, 1);
            this.statusIcons.drawFrame(2, this.statusRect.left + 37, this.statusRect.top + 29 + 8);
            Widgets.drawGauge(2, this.statusRect.left + 52 + 6, this.statusRect.top + 31 + 6 + 4, this.statusRect.left
                    + Surface.widthOf(this.statusRect) - 52 - 49 - 6, 2, exp, maxExp);
            ObjectList entities = EntityList.instance;
            int allies = 0;
            int count = entities.size();
            while (count-- > 0) {
                Entity entity;
                if ((entity = (Entity) entities.get(count)).asUnit() != null && Unit.sameSide(1, entity.side))
                    allies++;
            }

            // The ally peak only grows during a battle, so the panel shows current allies against
            // the most ever seen. For example, 3/5 after two losses from five.
            if (allies > this.allyPeak)
                this.allyPeak = allies;
            if (this.allyPeak > 0)
                Gfx.drawFraction(allies, this.allyPeak, this.statusRect.right - 2, this.statusRect.top + 36, 1);
            Surface.popClip(clip);
            Surface.restoreBlend(blend);
        }
        new Point(0, 0);
        Gfx.setClip(0, 0, MapView.map.viewWidth, MapView.map.viewHeight);
        if (hovered != null) {
            Unit target;
            if ((target = hovered.unit()) != null) {
                int centerX = Device.width / 2;
                Text name = target.name();
                DrawState blend = Surface.setBlend(0, 0);
                int icons = StatusIcons.iconCount(target);
                int boxWidth;
                // The hover box holds the name, 8 pixels of padding and 13 pixels per status icon,
                // with a minimum width of 50.
                if ((boxWidth = TextRenderer.width(name) + 8 + icons * 13) < 50)
                    boxWidth = 50;
                int left;
                int right = (left = centerX - boxWidth / 2) + boxWidth;
                Gfx.setColor(0);
                Gfx.fillRect(Device.graphics, left + 6, 3, boxWidth - 1, hoverHeight - 1);
                Gfx.setColor(Assets.rgb(19, 47, 75));
                Gfx.fillRect(Device.graphics, left + 1 + 6, 4, boxWidth - 3, hoverHeight - 3);
                Surface.setBlend(1, 0);
                Gfx.fillShaded(left + 2 + 6, 5, boxWidth - 4, 27, 0, 50);
                Surface.setBlend(0, 0);
                Gfx.setColor(Assets.rgb(210, 217, 135));
                int textX = left + 2 + 13 + 2;
                TextRenderer.draw(name, textX, 7, 4);
                int hp = target.stats.hp;
                int maxHp = target.stats.base.maxHp;
                int mp = target.stats.mp;
                int maxMp = target.stats.base.maxMp;
                // The gauge width leaves room for all but one icon on the right of the text.
                int gaugeWidth = right - textX - 2 - 2 - 13 * (icons - 1);
                Widgets.drawGauge(0, textX, 28, gaugeWidth, 1, hp, maxHp);
                Widgets.drawGauge(1, textX, 30, gaugeWidth, 1, mp, maxMp);
                Surface.restoreBlend(blend);
            }
        } else if (this.camera.showTitle) {
            Text title = new Text(MapView.map.title);
            Widgets.instance.drawBanner(Device.font, 5, -1, title, 1);
        }
        Gfx.setClip(0, 0, Device.width, Device.height);
        if (this.cursorVisible)
            Gfx.drawSoftkeys(null, Device.text(3410));
        if (Popup.instance.isVisible())
            Popup.instance.draw();
        if (ScriptRunner.instance.skippable)
            Gfx.drawSoftkeys(null, Device.text(3411));
    }

    final void redraw() {
        super.redraw();
        invalidateHud();
        paint();
    }

    /**
     * playerTurn is only set here; within this class, only enter() clears it.
     */
    final void step(int delta) {
        Entity unit;
        if (selected != null && (unit = selected.unit()) != null && unit.control == 1) {
            playerTurn = true;
        }
        super.step(delta);
        Gfx.setClip(0, 0, Device.width, Device.height);
    }

    final void keyPressed(int key) {
        ObjectList members = Party.instance.members;
        keys: switch (this.phase) {
            case 3:
                switch (key) {
                    case -7:
                        setPhase(4);
                        break;

                    case -5: {
                        ListWalker spots = ObjectList.iteratorOf(this.startPositions);
                        Point spot;
                        do {
                            if (!spots.hasNext()) {
                                this.camera.moveTo(this.cursor.x, this.cursor.y);
                                return;
                            }
                            spot = (Point) spots.next();
                        } while (!Points.same(this.cursor, spot));
                        if (EntityList.instance.at(this.cursor) == null) {
                            Entity member = (Entity) members.get(Party.instance.index);
                            Party.place(member, this.cursor);
                            member.face(1);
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
                this.camera.moveTo(this.cursor.x, this.cursor.y);
                return;

            // When the party list handles the key, the chosen member either gets the first free
            // start cell, or is lifted off the map with the cursor left on its old cell. Phase 3
            // then lets the player place it.
            case 4:
                if (Party.instance.handleKey(key)) {
                    int index = Party.instance.index;
                    Entity member = (Entity) Party.instance.members.get(index);
                    if (EntityList.instance.locate(member) == null) {
                        ListWalker spots = this.startPositions.iterator();
                        while (spots.hasNext()) {
                            Point spot = (Point) spots.next();
                            this.cursor.x = spot.x;
                            this.cursor.y = spot.y;
                            if (EntityList.instance.at(this.cursor) == null)
                                break;
                        }
                    } else {
                        this.cursor = member.position(this.cursor);
                        Party.instance.recall(member);
                    }
                    setPhase(3);
                    return;
                }
                if (key != -7) {
                    // Key 35 fills the free start cells in party order until the party is full or
                    // no cell remains, then closes the panel.
                    if (key == 35) {
                        // place every remaining member on a free start position
                        ListWalker spots = this.startPositions.iterator();
                        scan: for (int i = 0; !Party.instance.isFull() && i < members.size(); i++) {
                            Unit member;
                            if (!(member = (Unit) members.get(i)).benched && !member.away
                                    && EntityList.instance.locate(member) == null) {
                                Point spot;
                                do {
                                    if (!spots.hasNext())
                                        continue scan;
                                    spot = (Point) spots.next();
                                } while (EntityList.instance.at(spot) != null);
                                Party.place(member, spot);
                            }
                        }
                        setPhase(0);
                        return;
                    }
                    // Key 42 closes deployment only when the party reports ready; otherwise an
                    // error is shown.
                    if (key == 42) {
                        if (Party.instance.isReady()) {
                            setPhase(0);
                            return;
                        }
                        showError(TextTable.get(194));
                        return;
                    }
                }
                break;

            case 18:
            case 22:
            case 23:
                switch (key) {
                    case -7:
                        if (this.phase == 23) {
                            setPhase(28);
                            return;
                        }
                        this.cursor = selected.unit().position(this.cursor);
                        moveCameraTo(this.cursor);
                        updateCursorStyle();
                        setPhase(25);
                        break;

                    // Confirming on the unit's own cell opens the command menu, or ends the turn
                    // if the unit is done. On an interactive cell, the interaction starts. Attacks
                    // are allowed only outside phase 23 and only on cells the unit can target.
                    case -5:
                        if (this.phase != 18) {
                            Unit unit = selected.unit();
                            Point at = unit.position(new Point(0, 0));
                            if (Points.same(this.cursor, at)) {
                                if (unit.isDone()) {
                                    setPhase(28);
                                    break keys;
                                }
                                setPhase(25);
                                this.commandMenu.selection = 0;
                            } else {
                                int flags;
                                if (((flags = MapOverlay.instance.flagsAt(this.cursor)) & 0x10) != 0) {
                                    Actions.instance.interactAt(unit, this.cursor);
                                    setPhase(35);
                                    break keys;
                                }
                                if (this.phase != 23 && (flags & 0x20) != 0 && unit.canTarget(this.cursor))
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
                        if (this.phase == 21) {
                            Entity unit = selected.unit();
                            if (102 <= unit.info.value) {
                                unit.info.getClass();
                            }
                            setPhase(25);
                            this.commandMenu.choose(7);
                            return;
                        }
                        setPhase(25);
                        break;

                    case -5: {
                        Unit unit = selected.unit();
                        // Unreachable cells show an error, and the phase stays the same.
                        if (Actions.instance.canReach(unit, this.cursor)) {
                            Actions.moveUnit(unit, this.cursor, unit.facing);
                            if (this.phase == 21) {
                                setPhase(29);
                                break keys;
                            }
                            setPhase(30);
                            break keys;
                        }
                        showError(TextTable.get(193));
                        return;
                    }

                    case -4:
                    case -3:
                    case -2:
                    case -1: {
                        int direction = Keys.instance.direction(key);
                        Point from = new Point(this.cursor.x, this.cursor.y);
                        Unit unit = selected.unit();
                        Point to = Actions.instance.stepCursor(unit, from, direction);
                        this.cursor.x = to.x;
                        this.cursor.y = to.y;
                        moveCameraTo(this.cursor);
                        updateCursorStyle();
                        updateHovered();
                        MapOverlay.instance.setPhase(this.phase);
                        return;
                    }

                    default:
                        break;
                }
                return;

            // A confirm key skips the result panel animation; the phase moves on once the panel
            // reports it is done.
            case 41:
                if (Keys.isConfirm(key))
                    this.resultPanel.skipped = true;
                if (this.resultPanel.isDone())
                    setPhase(40);
                break;

            case 16646152:
                if (Keys.isConfirm(key))
                    this.resultPanel.skipped = true;
                if (this.resultPanel.isDone()) {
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
        switch (this.phase) {
            case 4:
                if (MessageBox.choice == 0) {
                    setPhase(0);
                    return;
                }
                Party.instance.handleKey(-7);
                break;

            default:
                break;
        }
    }

    final void queueEvent(int id) {
        this.pendingEvents.add(new Integer(id));
    }

    static void showObjectives() {
        ObjectiveDialog dialog = new ObjectiveDialog();
        Text victory = Text.copy(victoryText);
        Text defeat = Text.copy(defeatText);
        dialog.title = MapView.map.title;
        dialog.victoryLabel = TextTable.get(168);
        // Line breaks become NUL characters for the dialog.
        dialog.victoryText = new Text(victory.value.replace('\n', '\0'));
        dialog.defeatLabel = TextTable.get(169);
        dialog.defeatText = new Text(defeat.value.replace('\n', '\0'));
        Screen.top.push(dialog);
    }

    /**
     * Command 34 replaces both objective texts from the script and skips six more units of script
     * data.
     */
    final boolean handleCommand(int command) {
        switch (command) {
            case 34:
                victoryText = null;
                defeatText = null;
                victoryText = ScriptRunner.instance.readText();
                defeatText = ScriptRunner.instance.readText();
                ScriptRunner.instance.skip(6);
                showObjectives();
                return false;

            default:
                return super.handleCommand(command);
        }
    }

    final boolean handleScript(int opcode) {
        switch (opcode) {
            case 39: {
                Point spot = new Point(0, 0);
                spot.x = (short) ScriptRunner.instance.readInt();
                spot.y = (short) ScriptRunner.instance.readInt();
                // The first start position also positions the camera.
                if (this.startPositions.size() == 0)
                    this.camera.jumpTo(spot.x, spot.y);
                this.startPositions.add(spot);
                return true;
            }

            case 43: {
                int id = ScriptRunner.instance.readInt();
                int kind = ScriptRunner.instance.readInt();
                int amount = ScriptRunner.instance.readInt();
                Unit unit;
                if ((unit = (Unit) EntityList.instance.byId(id)) != null) {
                    Effects.queue.add(new UnitEffect(unit, kind, amount));
                }
                return false;
            }

            case 44: {
                int id = ScriptRunner.instance.readInt();
                int amount = ScriptRunner.instance.readInt();
                Unit unit;
                if ((unit = (Unit) EntityList.instance.byId(id)) != null) {
                    Effects.queue.add(new UnitPopup(unit, amount));
                }
                return false;
            }

            case 45: {
                int id = ScriptRunner.instance.readInt();
                int amount = ScriptRunner.instance.readInt();
                Unit unit;
                if ((unit = (Unit) EntityList.instance.byId(id)) != null) {
                    Effects.queue.add(new UnitShake(unit, amount));
                }
                return true;
            }

            case 55: {
                Point pos = new Point(0, 0);
                int id = ScriptRunner.instance.readInt();
                Entity entity;
                if ((entity = EntityList.instance.byId(id)) == null)
                    return true;
                Point at = entity.position(pos);
                this.camera.jumpTo(at.x, at.y);
                return true;
            }

            case 56: {
                Point pos = new Point(0, 0);
                int id = ScriptRunner.instance.readInt();
                Entity entity;
                if ((entity = EntityList.instance.byId(id)) == null)
                    return true;
                Point at = entity.position(pos);
                this.camera.scrollTo(at.x, at.y);
                return true;
            }

            // Mode selects the action: 0 defeats matching units and flashes the screen, 1 sets
            // sight, 2 changes job, 3 sets facing, 4..7 queue effect kinds 0..3, and 8 queues a
            // popup. Unknown modes return at once without touching any unit.
            case 57: {
                // apply an action to every unit inside a rectangle
                int left = ScriptRunner.instance.readInt();
                int top = ScriptRunner.instance.readInt();
                int right = ScriptRunner.instance.readInt();
                int bottom = ScriptRunner.instance.readInt();
                int mode = ScriptRunner.instance.readInt();
                int value = ScriptRunner.instance.readInt();
                Point pos = new Point(0, 0);
                boolean proceed = true;
                int action;
                switch (mode) {
                    case 0:
                        action = 1;
                        Effects.queue.add(new ScreenFlash());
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
                Surface.markDirty(this.areaRect);
                int count = EntityList.instance.size();
                while (count-- > 0) {
                    Entity entity;
                    if ((entity = (Entity) EntityList.instance.get(count)) instanceof Unit) {
                        Unit unit;
                        pos = (unit = (Unit) entity).position(pos);
                        if (left <= pos.x && pos.x <= right && top <= pos.y && pos.y <= bottom) {
                            switch (action) {
                                case 1:
                                    if (unit.kind == 1) {
                                        boolean matched;
                                        // For defeat, value -3 matches all units, -2 faction 1, -1
                                        // side 1, and any other value a unit type.
                                        switch (value) {
                                            case -3:
                                                matched = true;
                                                break;
                                            case -2:
                                                matched = unit.testFaction(1);
                                                break;
                                            case -1:
                                                matched = unit.testSide(1);
                                                break;
                                            default:
                                                matched = unit.typeId == value;
                                                break;
                                        }
                                        if (matched && unit.alive)
                                            unit.defeat();
                                    }
                                    // proceed becomes false only when a unit inside the rectangle
                                    // received a defeat, effect or popup action.
                                    proceed = false;
                                    continue;

                                case 2:
                                    new StringBuffer("\uc2dc\uc57c ").append(value).toString();
                                    if (entity != null)
                                        entity.sight = value;
                                    continue;

                                case 3:
                                    if (unit.kind == 1) {
                                        unit.changeJob(value);
                                        Skills.instance.refresh(unit);
                                    }
                                    continue;

                                case 4:
                                    if (unit.kind == 1)
                                        unit.face(value);
                                    continue;

                                case 5:
                                    if (entity instanceof Unit) {
                                        Effects.queue.add(new UnitEffect(unit, this.effectKind, value));
                                    }
                                    proceed = false;
                                    continue;

                                case 6:
                                    if (entity instanceof Unit) {
                                        Effects.queue.add(new UnitPopup(unit, value));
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
                return proceed;
            }

            case 58: {
                int type = ScriptRunner.instance.readInt();
                int x = ScriptRunner.instance.readInt();
                int y = ScriptRunner.instance.readInt();
                Point pos = new Point(0, 0);
                Entity object = (MapObject) Entity.create(0, type, 0, 4);
                pos.x = (short) x;
                pos.y = (short) y;
                object.setPosition(pos);
                EntityList.instance.put(object);
                return true;
            }

            case 59: {
                int type = ScriptRunner.instance.readInt();
                int index = ScriptRunner.instance.readInt();
                MapObject object;
                if ((object = (MapObject) EntityList.instance.find(type, index)) != null) {
                    object.refresh();
                    EntityList.instance.remove((Object) object);
                    object.release();
                }
                return true;
            }

            case 86: {
                int x = ScriptRunner.instance.readInt();
                int y = ScriptRunner.instance.readInt();
                this.camera.jumpTo(x, y);
                return false;
            }

            case 87: {
                int target = ScriptRunner.instance.readInt();
                this.camera.follow(target);
                return true;
            }

            case 88: {
                int x = ScriptRunner.instance.readInt();
                int y = ScriptRunner.instance.readInt();
                this.camera.scrollTo(x, y);
                return false;
            }

            case 89:
                this.camera.mode = ScriptRunner.instance.readInt();
                return true;

            case 104: {
                int kind = ScriptRunner.instance.readInt();
                int arg0 = ScriptRunner.instance.readInt();
                int arg1 = ScriptRunner.instance.readInt();
                int arg2 = ScriptRunner.instance.readInt();
                int arg3 = ScriptRunner.instance.readInt();
                int arg4 = ScriptRunner.instance.readInt();
                int action;
                int value0;
                int value1;
                int value2;
                if ((action = ScriptRunner.instance.readInt()) == 0) {
                    value0 = ScriptRunner.instance.script.nextValue();
                    value1 = ScriptRunner.instance.script.nextValue();
                    value2 = ScriptRunner.instance.script.nextValue();
                } else {
                    value0 = ScriptRunner.instance.readInt();
                    value1 = ScriptRunner.instance.readInt();
                    value2 = ScriptRunner.instance.readInt();
                }
                Trigger trigger = new Trigger();
                trigger.kind = kind;
                trigger.arg0 = arg0;
                trigger.arg1 = arg1;
                trigger.arg2 = arg2;
                trigger.arg3 = arg3;
                trigger.arg4 = arg4;
                trigger.action = action;
                trigger.value0 = value0;
                trigger.value1 = value1;
                trigger.value2 = value2;
                this.triggers.add(trigger);
                return true;
            }

            case 107: {
                Unit unit;
                if (selected != null && (unit = selected.unit()) != null)
                    unit.endTurn();
                setPhase(16646150);
                return true;
            }

            case 108: {
                Unit unit;
                if (selected != null && (unit = selected.unit()) != null)
                    unit.endTurn();
                setPhase(39);
                return true;
            }

            case 114: {
                Point pos = new Point(0, 0);
                int tag = ScriptRunner.instance.readInt();
                pos.x = (short) ScriptRunner.instance.readInt();
                pos.y = (short) ScriptRunner.instance.readInt();
                this.lastSummon = (Summon) Entity.create(2, 64, 0, 4);
                this.lastSummon.setTag(tag);
                this.lastSummon.setPosition(pos);
                TurnQueue.instance.add(this.lastSummon);
                EntityList.instance.add((Object) this.lastSummon);
                return true;
            }

            case 115: {
                int tag = ScriptRunner.instance.readInt();
                int motion = ScriptRunner.instance.readInt();
                int frames = ScriptRunner.instance.readInt();
                // These motions are all played as motion 24. At speed setting 1, each motion lasts
                // two extra frames.
                if (motion == 33 || motion == 26 || motion == 15 || motion == 13 || motion == 43)
                    motion = 24;
                if (motion == 30 || motion == 32 || motion == 14)
                    motion = 24;
                if (Game.settings.speed == 1)
                    frames += 2;
                // Uses the summon created by the last opcode 114, so that opcode must come first.
                this.lastSummon.playMotion(motion, frames, tag);
                return true;
            }

            case 119: {
                int tag = ScriptRunner.instance.readInt();
                ObjectList entities = EntityList.instance;
                int index = 0;
                int count = entities.size();
                Summon found;
                while (true) {
                    if (index >= count) {
                        found = null;
                        break;
                    }
                    Entity entity;
                    Summon summon;
                    if ((entity = (Entity) entities.get(index++)).kind == 2 && (summon = (Summon) entity).tag == tag) {
                        found = summon;
                        break;
                    }
                }
                if (found != null)
                    found.setAction(6);
                return true;
            }

            // The path list is created on the first point and collects points until opcode 121.
            case 120: {
                if (this.path == null) {
                    this.path = new ObjectList();
                    this.path.increment = 2;
                }
                int x = ScriptRunner.instance.readInt();
                int y = ScriptRunner.instance.readInt();
                // 2130770944 marks a point that is not added
                if (x != 2130770944)
                    this.path.add(Points.make(x, y));
                return true;
            }

            case 121: {
                // The last point is duplicated before the path is handed to the move effect. The
                // list is then dropped, so the next opcode 120 starts a new path.
                Point last = (Point) this.path.last();
                this.path.add(Points.copy(last));
                Effects.queue.add(new PathMove(this.path));
                this.path.dispose();
                this.path = null;
                return false;
            }

            case 123: {
                int type = ScriptRunner.instance.readInt();
                int item = ScriptRunner.instance.readInt();
                int count = ScriptRunner.instance.readInt();
                int x = ScriptRunner.instance.readInt();
                int y = ScriptRunner.instance.readInt();
                Point pos = new Point(0, 0);
                if (type == 63)
                    GameState.dropTreasure(type, 0, x, y, 5);
                else {
                    MapObject chest = (MapObject) Entity.create(0, type, 0, 4);
                    pos.x = (short) x;
                    pos.y = (short) y;
                    chest.loot = new ItemStack();
                    chest.loot.setItem(item);
                    chest.loot.count = count;
                    chest.setPosition(pos);
                }
                return true;
            }

            case 129:
                setPhase(16646152);
                return false;

            case 130:
                setPhase(41);
                return false;

            default:
                return super.handleScript(opcode);
        }
    }

    final boolean load(SaveReader in) {
        super.load(in);
        this.camera.load(in);
        this.cursor = Points.read(in);
        // Stored triggers replace the current list only when the save flag was written as true.
        if (in.readBoolean()) {
            this.triggers.reset();
            // The trigger count is stored in one signed byte, so counts above 127 read back
            // negative and no triggers are loaded. Fields must be read in exactly the order save()
            // writes them.
            byte count = in.readByte();
            for (int i = 0; i < count; i++) {
                Trigger trigger = new Trigger();
                trigger.kind = in.readInt();
                trigger.arg0 = in.readInt();
                trigger.arg1 = in.readInt();
                trigger.arg2 = in.readInt();
                trigger.arg3 = in.readInt();
                trigger.arg4 = in.readInt();
                trigger.action = in.readInt();
                trigger.value0 = in.readInt();
                trigger.value1 = in.readInt();
                trigger.value2 = in.readInt();
                this.triggers.add(trigger);
            }
        }
        this.phase = in.readInt();
        // The selected unit is refreshed after loading so its cached state matches the restored
        // data.
        if ((selected = UnitRef.read(in)) != null) {
            selected.unit().refresh();
        }
        this.cursorVisible = in.readBoolean();
        // The objective texts are read into the existing Text objects, so enter() must have
        // created them before load() runs.
        victoryText.read(in);
        defeatText.read(in);
        MapOverlay.instance.setPhase(this.phase);
        return true;
    }

    final boolean save(SaveWriter out) {
        super.save(out);
        this.camera.save(out);
        Points.write(this.cursor, out);
        // The flag lets load() tell whether a trigger list follows. The field order here must
        // match load() exactly.
        if (out.writeBoolean(this.triggers != null)) {
            int count = this.triggers.size();
            out.writeByte((byte) count);
            for (int i = 0; i < count; i++) {
                Trigger trigger = (Trigger) this.triggers.get(i);
                out.writeInt(trigger.kind);
                out.writeInt(trigger.arg0);
                out.writeInt(trigger.arg1);
                out.writeInt(trigger.arg2);
                out.writeInt(trigger.arg3);
                out.writeInt(trigger.arg4);
                out.writeInt(trigger.action);
                out.writeInt(trigger.value0);
                out.writeInt(trigger.value1);
                out.writeInt(trigger.value2);
            }
        }
        out.writeInt(this.phase);
        UnitRef.write(selected, out);
        out.writeBoolean(this.cursorVisible);
        // Objective texts are written last; load() reads them in the same position.
        victoryText.write(out);
        defeatText.write(out);
        return true;
    }

    final boolean update() {
        // The input cooldown counts down once per update and never goes below 0.
        Timers.input.cooldown--;
        if (Timers.input.cooldown < 0)
            Timers.input.cooldown = 0;
        if (!isReady() && ScriptRunner.instance.busy)
            return this.lastResult;
        if (!Screen.isActive(this))
            return false;
        if (!ScriptRunner.instance.isIdle())
            return true;
        ObjectList entities = EntityList.instance;
        int index = 0;
        int total = entities.size();
        while (index < total) {
            ((Entity) entities.get(index++)).tick();
        }
        this.camera.update();
        Unit unit = null;
        if (selected != null)
            unit = selected.unit();
        boolean result;
        done: {
            phases: switch (this.phase) {
                case 0:
                    // The panel has closed once frame has passed every opening step.
                    if (this.frame >= MathUtil.length(this.openSteps))
                        setPhase(1);
                    break;

                case 2:
                    setPhase(7);
                    break;

                case 5:
                    if (this.frame >= MathUtil.length(this.openSteps))
                        setPhase(6);
                    break;

                case 6:
                    // The party list opening runs for 8 frames before input is taken.
                    if (this.frame >= 8)
                        setPhase(4);
                    break;

                case 8:
                    switch (unit.animState) {
                        case 0:
                            Actions.instance.play(unit, 22);
                            break;

                        case 10:
                            Actions.instance.play(unit, 11);
                            break;

                        case 15:
                            Actions.instance.play(unit, 16);
                            break;

                        case 17:
                            Actions.instance.play(unit, 18);
                            break;

                        case 19:
                            Actions.instance.play(unit, 20);
                            break;

                        case 22:
                            Actions.instance.play(unit, 23);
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
                    switch (unit.animState) {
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
                    if (unit.animState != 22)
                        setPhase(38);
                    else
                        setPhase(27);
                    result = Screen.isActive(this);
                    break done;

                // Level-up checks run before phase nextPhase is entered. The selected unit is
                // checked first, then every map unit from the end of the list. At most one dialog
                // is pushed per update, and this phase repeats until none is due.
                case 16: {
                    int count = EntityList.instance.size();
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
                    } while (!checkLevelUp(((Entity) EntityList.instance.get(count)).asUnit()));
                    result = false;
                    break done;
                }

                case 17:
                    setPhase(27);
                    break;

                case 19:
                    if (selected.summon() == null) {
                        selected = null;
                        setPhase(13);
                        break;
                    }
                    // The summon waits three updates after phase 19 before acting, unless
                    // summonWait started at 2.
                    if (++this.summonWait > 2)
                        setPhase(20);
                    break;

                case 20: {
                    Summon summon;
                    if ((summon = selected.summon()) != null) {
                        switch (summon.action()) {
                            case 5:
                                // Action 5 means the summon has finished; it is marked done for
                                // the round and reset before the level-up check.
                                summon.turnState = 1;
                                summon.setAction(0);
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
                    switch (this.commandMenu.result) {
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

                // Picks the next unit to act. If any unit on the map has a turnState other than 1,
                // this pass stops and waits for it. Otherwise the queue is cleaned and the unit
                // with the highest gauge is chosen.
                case 26: {
                    // pick the next unit to act: highest gauge first
                    int i = 0;
                    while (i < EntityList.instance.size()) {
                        Entity member;
                        if ((member = ((Entity) EntityList.instance.get(i++)).asUnit()) != null) {
                            if (member.turnState == 1)
                                continue;
                            break phases;
                        }
                    }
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
                    if (next.summon() != null) {
                        Summon summon;
                        if ((summon = next.summon()).isDone()) {
                            summon.setAction(6);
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
                    MapView.instance.stopEffects();
                    setHovered((Unit) null);
                    // While events are queued, this pass only drains them and returns. Phase 26 is
                    // entered on a later update, once the queue is empty.
                    if (this.pendingEvents.size() > 0) {
                        while (!this.pendingEvents.isEmpty()) {
                            boolean fired = false;
                            boolean consumed = true;
                            int id = (Integer) this.pendingEvents.head();
                            Entity entity;
                            // Kind 7 fires for an id whose unit is missing or no longer alive.
                            // Kind 0 fires for the same id.
                            if (((entity = (Unit) EntityList.instance.byId(id)) == null || !entity.alive)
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
                    setPhase(26);
                    // Kind 3 and kind 2 are checked first and are global. If either fires, the
                    // per-unit triggers below do not run for this turn.
                    if (selected != null && !fireTrigger(3, 0, 0, 0) && !fireTrigger(2, 0, 0, 0)) {
                        Entity actor;
                        if ((actor = selected.unit()) != null) {
                            Point pos = new Point(0, 0);
                            Entity ref = selected.entity();
                            ref.turnState = 1;
                            Point at = actor.position(pos);
                            // Kind 1 matches the acting unit's type and cell. Kind 5 matches only
                            // the cell, and only for side 1 units. Either one ends the turn's
                            // trigger checks.
                            if (fireTrigger(1, actor.typeId, at.x, at.y) || actor.side == 1 && fireTrigger(5, at.x, at.y, 0))
                                break;
                            int count = EntityList.instance.size();
                            while (count-- > 0) {
                                Unit other;
                                if ((other = ((Entity) EntityList.instance.get(count)).asUnit()) == null)
                                    continue;
                                // 2130770944 is the same sentinel as in path points
                                if (other.talkId != -1 && fireTrigger(6, other.typeId, other.talkId, 2130770944))
                                    break;
                                other.talkId = -1;
                            }
                            actor.moved = false;
                        }
                        // Selection is cleared here, so the next phase 26 starts with no selected
                        // unit.
                        select((Entity) null);
                    }
                    break;
                }

                case 29:
                case 30:
                    if (unit == null) {
                        setPhase(28);
                    } else if (unit.animState == 0) {
                        // A unit that is still able to act and has targets goes on to targeting
                        // after the level-up check; otherwise the turn ends. Image ids 1901..1999
                        // are released first.
                        if (!unit.isBusy() && Actions.hasTargets(unit))
                            this.nextPhase = 23;
                        else
                            this.nextPhase = 28;
                        for (int id = 1901; id < 2000; id++) {
                            int slot;
                            if ((slot = Assets.slotOf(id)) >= 0) {
                                Device.images[slot] = null;
                            }
                        }
                        setPhase(16);
                        result = Screen.isActive(this);
                        break done;
                    }
                    result = true;
                    break done;

                case 32:
                case 35:
                    if (unit.animState == 0) {
                        if (!unit.isDone()) {
                            // After an interaction (phase 35), the command menu reopens. After an
                            // attack (phase 32), phase 30 follows.
                            if (this.phase != 32) {
                                setPhase(25);
                                this.commandMenu.selection = 0;
                                result = false;
                                break done;
                            }
                            setPhase(30);
                        } else {
                            setPhase(28);
                        }
                    }
                    result = true;
                    break done;

                case 37:
                    setPhase(34);
                    break;

                case 38:
                    if (unit.animState == 4) {
                        this.cursor = unit.position(this.cursor);
                        setPhase(22);
                        break;
                    }
                    if (unit.animState == 23)
                        setPhase(13);
                    break;

                // The next scene starts only when both the script and the effects are idle.
                case 40:
                    if (!ScriptRunner.instance.busy && !Effects.isBusy()) {
                        Game.instance.nextScene();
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
        if (!result)
            return Screen.top == this;
        switch (this.phase) {
            case 3:
                MapView.toScreen(new Point(0, 0), this.cursor);
                break;

            default:
                break;
        }
        return Screen.top == this;
    }

    final void animate() {
        MapView.instance.update();
        MapOverlay.instance.update();
        super.animate();
        EntityList.instance.animate();
        if (selected != null) {
            Entity unit;
            if ((unit = selected.unit()) != null && unit.summon() != null)
                return;
            switch (this.phase) {
                case 10:
                case 18:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 34:
                    // The info bar is updated only for units not under control 1.
                    if (unit.control != 1)
                        InfoBar.instance.update();
                    break;

                default:
                    break;
            }
        }
    }
}
