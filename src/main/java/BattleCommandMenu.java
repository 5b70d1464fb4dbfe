/**
 * Shows a bar of five command entries along the bottom of the battle view and turns keys into an
 * action for the selected actor. setState and update run a small state machine: state 0 leads
 * through 1 and timed state 2 to input state 3, where onAction moves menuCursor through the nav
 * table or confirms an entry. Entry 1 pushes a CharacterMenu, while entries 3 and 4 push a
 * ListPage and wait in state 5, where update applies the returned Skill and pops, or goes back to
 * state 3. Entries 0 and 2 and the basic-attack shortcut end in state 6, which pops the menu.
 */
public final class BattleCommandMenu extends State {
    /**
     * Base sprite frame for each entry, indexed like entryPositions and nav; the highlighted entry
     * is drawn with frame + 1, so entry 2 shows frame 15 normally and 16 when selected.
     */
    private int[] entryFrames = new int[]{11, 13, 15, 17, 19};
    /**
     * Maps a digit key to an entry by lastKey - 49, with -1 for keys that select nothing; key 55
     * gives index 6, which holds 3, so the cursor jumps to entry 3.
     */
    private byte[] digitKeyEntries = new byte[]{0, -1, 1, -1, -1, -1, 3, -1, 4};
    /**
     * One row per entry and one column per direction index set in onAction (0 to 3); each cell is
     * the entry reached from that row, or -1 to stay put. From the centre entry 2, direction 3
     * leads to entry 4 and direction 0 to entry 0.
     */
    private byte[][] nav = new byte[][]{{-1, 3, -1, 3}, {-1, 4, 4, -1}, {0, 1, 3, 4}, {0, -1, 0, 2}, {1, -1, 2, 1}};
    /**
     * Number of ticks a timed state lasts before update enters the next state number; 0 means the
     * state waits for input or a result.
     */
    private int stateTicks;
    static AnimatedSprite menuSprite;
    private PlayerCharacter actor;
    private ShortPoint[] entryPositions;
    /**
     * Index 0 to 4 of the highlighted entry; it picks the row of nav, the frame and position
     * drawn, and the action on confirm.
     */
    int menuCursor;
    private int menuState;
    /**
     * Entry that ended the menu: menuCursor on confirm or after a list result, or -1 when key -7
     * chose the basic attack directly.
     */
    int selectedMenu;
    /**
     * A 176-wide, 24-tall bar whose left edge is 88 left of GameCanvas.centerX and whose bottom is
     * the map view height.
     */
    private Rect bounds;

    public BattleCommandMenu() {
        this.entryPositions = new ShortPoint[5];
        this.bounds = new Rect();
        this.stacked = false;

        for (int i = 0; i < this.entryPositions.length; ++i) {
            this.entryPositions[i] = new ShortPoint(0, 0);
        }

        this.bounds.left = GameCanvas.centerX - 88;
        this.bounds.bottom = MapRenderer.state.viewHeight;
        this.bounds.top = this.bounds.bottom - 24;
        this.bounds.right = this.bounds.left + 176;
        // Entries 0 and 3 share the left edge and entries 1 and 4 the right edge, all on the
        // bottom line of the bar, so they differ only by the sprite frame from entryFrames.
        this.entryPositions[0].x = (short) (this.bounds.left);
        this.entryPositions[0].y = (short) (this.bounds.bottom);
        this.entryPositions[3].x = (short) (this.bounds.left);
        this.entryPositions[3].y = this.entryPositions[0].y;
        this.entryPositions[2].x = (short) SpriteCanvas.centerX(this.bounds);
        this.entryPositions[2].y = this.entryPositions[0].y;
        this.entryPositions[1].x = (short) (this.bounds.right - 1);
        this.entryPositions[1].y = this.entryPositions[0].y;
        this.entryPositions[4].x = (short) (this.bounds.right - 1);
        this.entryPositions[4].y = this.entryPositions[0].y;
        this.menuState = 0;
        this.menuCursor = 2;
        // The shared sprite is released before it is replaced, so only one BattleCommandMenu sprite is held
        // at a time.
        if (menuSprite != null) {
            menuSprite.release();
        }

        menuSprite = null;
        menuSprite = new AnimatedSprite();
        menuSprite.setTile(5900, true);
    }

    /**
     * Rebinds the actor from the current map selection and resets menuState to 0, so the next
     * update replays the opening states and recentres the cursor.
     */
    final void onEnter() {
        SpriteRef spriteRef = MapScreen.selection;
        this.menuState = 0;
        this.actor = spriteRef.getActor();
    }

    final void onResume() {
        this.activated = true;
    }

    /**
     * Builds the screen for the highlighted entry and pushes it over this menu; selectedIndex goes
     * on to ListPage, 0 when called from onAction and -1 from state 8.
     */
    private void openSubMenu(int selectedIndex) {
        State listScreen = null;
        Box iconRect = new Box();
        switch (this.menuCursor) {
            case 1:
                CharacterMenu itemScreen;
                (itemScreen = new CharacterMenu()).restoreSelection(this.actor);
                listScreen = itemScreen;
                break;
            case 2:
            default:
                break;
            case 3:
                // The list for entry 3 is placed from the bar's left edge and top line, offset by
                // the bounds of frame 17, entry 3's frame in entryFrames; state 5 then makes
                // update wait for ListPage.lastResult.
                menuSprite.applyFrameBounds(iconRect, 17);
                listScreen = new ListPage(1, this.bounds.left + iconRect.x, this.bounds.top - iconRect.y - 1, this.actor, selectedIndex);
                this.setState(5);
                break;
            case 4:
                menuSprite.applyFrameBounds(iconRect, 19);
                // Entry 4 uses frame 19 and anchors its list from the bar's right edge instead.
                listScreen = new ListPage(3, this.bounds.right + iconRect.x + iconRect.width - 1, this.bounds.top - iconRect.y - 1, this.actor, selectedIndex);
                this.setState(5);
        }

        this.push(listScreen);
    }

    /**
     * Reads the actor again from MapScreen.selection rather than the field, and acts only in input
     * state 3.
     */
    final void onAction(int keyCode) {
        PlayerCharacter actor = MapScreen.selection.getActor();
        switch (this.menuState) {
            case 3:
                if (KeyInput.instance.getLastKey() != -5) {
                    int lastKey;
                    switch (lastKey = KeyInput.instance.getLastKey()) {
                        case 49:
                        case 51:
                        case 55:
                        case 57:
                            byte target;
                            // A mapped digit moves the cursor and is turned into the confirm key
                            // -5, so the switch below runs that entry's action at once; drawMenu
                            // shows the new highlight first.
                            if ((target = this.digitKeyEntries[lastKey - 49]) != -1) {
                                this.menuCursor = target;
                                keyCode = -5;
                                this.drawMenu();
                            }
                            break;
                        case 53:
                            keyCode = -5;
                    }
                }

                int direction = -1;
                switch (keyCode) {
                    // Key -7 skips the menu: the actor takes its basic attack and state 6 pops the
                    // menu with selectedMenu -1.
                    case -7:
                        this.selectedMenu = -1;
                        actor.selectSkill(actor.getBasicAttack(), true);
                        this.setState(6);
                        break;
                    case -6:
                    default:
                        break;
                    case -5:
                        this.selectedMenu = this.menuCursor;
                        System.out.println(new StringBuffer("_BMENU_MAIN_MENU - KEY_FIRE  menuCursor : ").append(this.menuCursor).toString());
                        switch (this.menuCursor) {
                            case 0:
                                this.setState(6);
                                break;
                            case 1:
                                this.openSubMenu(0);
                                break;
                            case 2:
                                actor.selectSkill(actor.getBasicAttack(), true);
                                this.setState(6);
                                break;
                            case 3:
                                this.openSubMenu(0);
                                break;
                            case 4:
                                this.openSubMenu(0);
                        }
                        break;
                    case -4:
                        direction = 3;
                        break;
                    case -3:
                        direction = 2;
                        break;
                    case -2:
                        direction = 1;
                        break;
                    case -1:
                        direction = 0;
                }

                byte next;
                // A -1 cell leaves the cursor where it is, so moving off the edge of the bar does
                // nothing.
                if (direction != -1 && (next = this.nav[this.menuCursor][direction]) != -1) {
                    this.menuCursor = next;
                }
        }
    }

    final void onPause() {
        this.activated = true;
    }

    /**
     * State 1 sets the cursor to the centre and chains to state 2. Timed states 2 and 7 set
     * stateTicks 1, so update moves on to the next state number after one tick.
     */
    final boolean setState(int stateIndex) {
        // The loop lets one state hand on to another without returning, so state 1 re-runs the
        // resets for state 2.
        do {
            this.menuState = stateIndex;
            this.tickCount = 0;
            this.stateTicks = 0;
            this.activated = true;
            // The result is true while this menu stays on top and false once it has popped itself
            // or pushed a sub-screen.
            switch (this.menuState) {
                case 1:
                    this.menuCursor = 2;
                    stateIndex = 2;
                    continue;
                case 2:
                    this.stateTicks = 1;
                    return true;
                case 3:
                    State.current.activated = true;
                    return true;
                case 4:
                case 5:
                default:
                    return true;
                case 6:
                    this.pop();
                    return false;
                case 7:
                    this.stateTicks = 1;
                    return true;
                case 8:
                    // State 8 reopens the sub-screen for the current entry with selectedIndex -1.
                    this.openSubMenu(-1);
                    return false;
            }
        } while (true);
    }

    final boolean update() {
        // A timed state ends once tickCount, cleared by setState, reaches stateTicks; the next
        // state number is entered, so state 2 leads to 3 and state 7 to 8.
        if (this.stateTicks > 0 && this.tickCount >= this.stateTicks) {
            return this.setState(this.menuState + 1);
        } else {
            switch (this.menuState) {
                case 0:
                    return this.setState(1);
                case 5:
                    // Results -1 and -2 send the menu back to input state 3 instead of picking a
                    // skill.
                    if (!ListPage.lastResult.equals(new Integer(-2)) && !ListPage.lastResult.equals(new Integer(-1))) {
                        Skill picked;
                        // Entry 4 returns a type id that is built into a Skill here; entry 3
                        // returns a Skill directly, and any other entry leaves the result unused.
                        if (this.menuCursor == 4) {
                            ItemStack unitType = new ItemStack();
                            picked = new Skill();
                            unitType.setType(((Integer) ListPage.lastResult).intValue());
                            picked.init(unitType.getRange(), 1, 0);
                            picked.rank = unitType.typeId;
                        } else {
                            if (this.menuCursor != 3) {
                                System.out.println("3333333333333333333333333333333333333333333333333333333333333333333333333");
                                return true;
                            }

                            picked = (Skill) ListPage.lastResult;
                        }

                        // The pick goes to the actor saved in onEnter, then the menu records the
                        // entry and pops itself.
                        this.actor.selectSkill(picked, true);
                        if (picked != null) {
                            picked.clearSlots();
                        }

                        this.selectedMenu = this.menuCursor;
                        this.pop();
                        return false;
                    }

                    return this.setState(3);
                default:
                    return true;
            }
        }
    }

    /**
     * The highlighted entry is drawn last, so it sits on top of its neighbours; the overlays and
     * the soft-key image are placed from the bottom-right corner of the screen.
     */
    private void drawMenu() {
        int i = 5;

        while (i-- > 0) {
            if (i != this.menuCursor) {
                menuSprite.drawAt(this.entryFrames[i] + (i == this.menuCursor ? 1 : 0), this.entryPositions[i].x, this.entryPositions[i].y);
            }
        }

        menuSprite.drawAt(this.entryFrames[this.menuCursor] + 1, this.entryPositions[this.menuCursor].x, this.entryPositions[this.menuCursor].y);
        menuSprite.drawOverlay(8, UiRenderer.screenWidth - 34 - 4, UiRenderer.screenHeight - 49 - 15);
        menuSprite.drawOverlay(9, UiRenderer.screenWidth - 17 - 10, UiRenderer.screenHeight - 49 - 15);
        menuSprite.drawOverlay(10, UiRenderer.screenWidth - 17, UiRenderer.screenHeight - 49 - 15);
        UiRenderer.drawImageFrame(GameCanvas.graphics, UiRenderer.screenWidth - 8, UiRenderer.screenHeight - 49 - 11, UiRenderer.softKeyImage, 23, 0, 23, 11, 24);
    }

    /**
     * Redraws the screens below first, then draws the bar with the clip opened to the whole screen
     * and puts the previous clip back afterwards.
     */
    final void paint() {
        this.redrawParents();
        Rect screenClip = UiRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (this.menuState) {
            case 3:
            case 5:
            case 7:
                this.drawMenu();
        }

        UiRenderer.setClipFrom(screenClip);
    }

    final void redraw() {
        this.redrawParents();
        this.paint();
    }

    /**
     * Each tick also advances CollisionMap.instance while this menu is showing.
     */
    final void tick() {
        super.tick();
        CollisionMap.instance.tick();
    }

}
