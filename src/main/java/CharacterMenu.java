/**
 * Shows one party member on four tabs, each with sub-pages: mode 0 has equipment slots and
 * attribute gauges, mode 1 a ClassHistoryEntry list, mode 2 a Skill list, and mode 3 five item
 * categories with the getMoney count. The sub-pages cover an equip flow, inventory items and
 * scrollable detail text. onAction mostly records intent in the queued flags, moveDirection and
 * jumpTarget; update applies that intent once per call according to screenState (menu depth 0 to
 * 4) and mode (body 0 to 10), and paint draws the body chosen by mode. cursorPositions and
 * scrollOffsets hold, per depth, the selected index and its row on the visible page, and paint
 * writes the rowCount and rowsPerPage that update uses to bound moves. loadItems swaps the shared
 * items list whenever the mode or shown member changes, and onPause drops it together with two
 * sprites that onEnter recreates.
 */
final public class CharacterMenu extends State
{

    /**
     * Height of the header panel. The content panel starts 2 pixels below it, so it is 218 - (46 +
     * 2) = 170 pixels tall, and paint, drawPanel and drawItemList derive every body coordinate
     * from that.
     */
    private int headerHeight = 46;

    /**
     * Shared list behind the current body, replaced by loadItems. Depending on mode its entries
     * are cast to ClassHistoryEntry (modes 1, 7), Skill (modes 2, 8) or ItemStack (modes 4, 9,
     * 10), so mode and list must change together. It is null after onPause until a list mode loads
     * it again.
     */
    private VectorList items;

    /**
     * Item whose detail page is shown in modes 6 and 10. The list painters of mode 4 and
     * drawItemList also write each drawn row into it, so after a list frame it holds the last
     * visible row; the transitions into mode 6 assign it again before use.
     */
    private ItemStack selectedItem;

    /**
     * Glyph strip read by drawNumericText; onEnter creates it and onPause drops it.
     */
    private SpriteCanvas digitSprite;

    /**
     * Sprite from which a 12x7 region at (62, 0) is drawn beside the getMoney count in mode 3 and
     * drawItemList; recreated by onEnter after onPause.
     */
    private SpriteCanvas scrollBarSprite;

    private int[][] colorTable = new int[3][3];

    /**
     * Left edge of the whole frame; the side strip starts here and the header and content panels
     * start 22 pixels to the right.
     */
    private int originX;

    /**
     * Top edge of the 218-pixel-tall frame, clamped so it is never negative.
     */
    private int originY;

    /**
     * Set by onAction for an up or down key and cleared by update when applied; moveDirection says
     * which way.
     */
    private boolean verticalQueued;

    /**
     * Left or right intent, applied by update at depth 0 (tab change) and at depth 1 (equipment
     * slot) and only discarded at depths 2 and 3.
     */
    private boolean horizontalQueued;

    /**
     * Set when the keypad action code picks an option of the two-option menu directly; update
     * turns it into a confirm in the same call.
     */
    private boolean jumpQueued;

    private boolean confirmQueued;

    /**
     * Back-out intent; update steps back one depth and maps the mode back to the page it came
     * from.
     */
    private boolean cancelQueued;

    /**
     * Soft key -6 intent to open the detail page (mode 6) for an equipped item or a candidate.
     */
    private boolean detailQueued;

    /**
     * Option index 0 or 1 copied into the depth-2 cursor and offset when jumpQueued is applied.
     */
    private int jumpTarget;

    /**
     * Menu depth 0 to 4. It indexes cursorPositions and scrollOffsets, and both onAction and
     * update branch on it together with mode.
     */
    private int screenState;

    /**
     * Mode restored when the detail page (mode 6) is cancelled: 0 returns to the slot row at depth
     * 1, 4 to the candidate list at depth 3.
     */
    private int returnMode;

    /**
     * Number of party members, read once per onEnter; it is the upper bound for selectedIndex at
     * depth 0.
     */
    private int memberCount;

    /**
     * Number of cursor positions of the current body. paint writes it every frame and update reads
     * it as the bound for down moves, so a body's moves are limited by its last painted size.
     */
    private int rowCount;

    /**
     * Party member whose pages are shown; the header, the attribute rows and the skill list are
     * all read for this index.
     */
    private int selectedIndex;

    /**
     * Body being shown: 0 to 3 are the tabs drawn by drawPanel, 4 to 10 the sub-pages entered from
     * them. The tab strip compares tab index with mode, so only modes 0 to 3 highlight a tab.
     */
    private int mode;

    /**
     * Per-depth index of the selected entry, one slot for each screenState value 0 to 4. On detail
     * text pages it counts scroll positions instead.
     */
    private int[] cursorPositions;

    /**
     * Per-depth row of the selection within the visible page, so the first visible entry is cursor
     * minus offset. In mode 0 at depth 1 it is the highlighted equipment slot 0 to 3.
     */
    private int[] scrollOffsets;

    private int selectionRow;

    /**
     * Visible rows of the current body, written by paint and cut to rowCount for short lists;
     * update stops the offset at rowsPerPage - 1.
     */
    private int rowsPerPage;

    /**
     * Roster index the menu was opened for. While it is not -1, confirming an equipment slot is
     * refused for any other member.
     */
    private int initialIndex;

    /**
     * Direction of the queued move: 0 up, 1 down, 2 left, 3 right.
     */
    private int moveDirection;

    private int handledTickCount;

    /**
     * Horizontal offset of a selected name wider than its 90-pixel clip. Each painted frame moves
     * it one pixel left; once it passes minus the name width it restarts at 90, so the name enters
     * again from the right edge of the clip.
     */
    private int textScroll = 0;

    /**
     * True between pushing the confirmation dialog for a special item and the next update, which
     * then reads Dialog.selectedResult.
     */
    private boolean awaitingResult;

    /**
     * Item the pending dialog is about; on result 0 one unit of it is consumed and a stack of its
     * secondary type and quantity is added.
     */
    private ItemStack pendingItem;

    /**
     * Sprite drawn at the left end of the equipment slot row. The constructor creates it, so
     * unlike the digit and bar sprites it survives onPause.
     */
    private SpriteCanvas cursorSprite;

    /**
     * Both per-depth arrays get five entries, one for each screenState from 0 to 4.
     */
    public CharacterMenu() {
        this.cursorPositions = new int[5];
        this.scrollOffsets = new int[5];
        this.cursorSprite = UiRenderer.createSprite(4050);
        // -1 marks that no direction has been queued yet.
        this.moveDirection = -1;
        this.handledTickCount = 0;
    }

    /**
     * Chooses the starting member: a character with a master selects the master's roster index,
     * otherwise the character's own. The index stays in initialIndex for the equip restriction in
     * onAction and is copied into selectedIndex, which onEnter publishes; a negative index shows
     * member 0 instead. Example: index 7 gives selectedIndex 7 and selectionRow 4.
     */
    final void restoreSelection(PlayerCharacter character) {
        if(character != null && character.getMaster() != null) {
            this.initialIndex = PartyRoster.instance.indexOf(character.getMaster());
        } else {
            this.initialIndex = PartyRoster.instance.indexOf(character);
        }

        this.selectedIndex = this.initialIndex;
        if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }

        // selectionRow is the selection's row in a five-row window, capped at row 4.
        if(this.selectedIndex < 5) {
            this.selectionRow = this.selectedIndex;
        } else {
            this.selectionRow = 4;
        }

    }

    /**
     * Lays out and resets the screen each time it becomes active: centres the frame, recreates the
     * sprites dropped by onPause, clears every queued intent and returns to the depth-0 equipment
     * tab. It keeps selectedIndex, so a preceding restoreSelection decides which member is shown.
     */
    final void onEnter() {
        this.awaitingResult = false;
        // Subtracts 182 from the screen width and halves it; a 240-pixel-wide screen gives originX
        // 29.
        this.originX = (GameCanvas.screenWidth - 182) / 2;
        // The frame is 218 pixels tall, so subtracting 109 centres it on viewCenterY; the clamp
        // keeps it on screen when that centre lies above 109.
        this.originY = GameCanvas.viewCenterY - 109;
        if(this.originY < 0) {
            this.originY = 0;
        }

        this.colorTable[0][0] = SeededRandomUtil.packRgb(255, 83, 83);
        this.colorTable[0][1] = SeededRandomUtil.packRgb(217, 9, 62);
        this.colorTable[0][2] = SeededRandomUtil.packRgb(157, 21, 21);
        this.colorTable[1][0] = SeededRandomUtil.packRgb(106, 77, 255);
        this.colorTable[1][1] = SeededRandomUtil.packRgb(59, 26, 224);
        this.colorTable[1][2] = SeededRandomUtil.packRgb(39, 15, 161);
        this.colorTable[2][0] = SeededRandomUtil.packRgb(255, 217, 83);
        this.colorTable[2][1] = SeededRandomUtil.packRgb(217, 176, 32);
        this.colorTable[2][2] = SeededRandomUtil.packRgb(174, 138, 14);
        // onPause drops these two sprites, so they must be recreated here before paint uses them.
        this.digitSprite = UiRenderer.createSprite(4009);
        this.scrollBarSprite = UiRenderer.createSprite(4011);
        this.verticalQueued = false;
        this.horizontalQueued = false;
        this.jumpQueued = false;
        this.confirmQueued = false;
        this.cancelQueued = false;
        this.detailQueued = false;
        this.screenState = 0;
        this.jumpTarget = 0;
        // memberCount bounds the selection that is moved in state 0.
        this.memberCount = PartyMemberAccess.getMemberCount();
        this.mode = 0;

        // Only depths 0 to 3 are cleared here; depth 4 is cleared whenever its detail page is
        // cancelled.
        for(int i = 0; i < 4; ++i) {
            this.scrollOffsets[i] = 0;
            this.cursorPositions[i] = 0;
        }

        // Makes the shown member current in PartyMemberAccess; the slot, equip and entry-list
        // calls take no member index, unlike getAttribute and getSkillList.
        PartyMemberAccess.instance.setCurrent(this.selectedIndex);
    }

    /**
     * Releases the list and the digit and scroll bar sprites. onEnter creates the sprites again,
     * so onEnter must run before the next draw.
     */
    final void onPause() {
        if(this.items != null) {
            this.items.printDebug();
        }

        this.items = null;
        this.scrollBarSprite = null;
        this.digitSprite = null;
    }

    /**
     * Translates one key press into queued intent for update. Which keys count depends on
     * screenState and mode, and keys not listed for the current pair are ignored. Codes -5 and -7
     * act as confirm and cancel and -6 as the detail key. The exceptions that act at once are the
     * pop at depth 0, the refused-equip notice and the textScroll resets.
     */
    final void onAction(int keyCode) {
        int actionCode;
        // An action code of 0 or 1 from KeyInput while the two-option menu (mode 5) is open
        // selects that option directly, before keyCode is examined at all.
        if((actionCode = KeyInput.instance.getActionCode()) >= 0 && actionCode < 2 && this.screenState == 2 && this.mode == 5) {
            this.jumpTarget = actionCode;
            this.jumpQueued = true;
        } else {
            switch(this.screenState) {
            case 0:
                // Each key is accepted as either a soft/direction code (negative) or its numeric
                // keypad twin. Only state 0 accepts the keypad digits.
                // Up and down pick the party member whose page is shown.
                if(keyCode == -1 || keyCode == 50) {
                    this.moveDirection = 0;
                    this.verticalQueued = true;
                    return;
                }

                if(keyCode == -2 || keyCode == 56) {
                    this.moveDirection = 1;
                    this.verticalQueued = true;
                    return;
                }

                if(keyCode == -3 || keyCode == 52) {
                    // moveDirection uses 0 for up, 1 for down, 2 for left and 3 for right. The key
                    // handler only records intent; update applies it on the next tick.
                    this.moveDirection = 2;
                    this.horizontalQueued = true;
                    return;
                }

                if(keyCode == -4 || keyCode == 54) {
                    this.moveDirection = 3;
                    this.horizontalQueued = true;
                    return;
                }

                if(keyCode == -5 || keyCode == 53) {
                    this.confirmQueued = true;
                    return;
                }

                // Cancel at depth 0 leaves the whole screen at once instead of queuing anything.
                if(keyCode == -7) {
                    pop();
                    return;
                }
                break;
            // Depth 1 takes keys only for tab modes 0 to 3: mode 0 moves between slots with left
            // and right, and the list tabs move with up and down.
            case 1:
                switch(this.mode) {
                case 0:
                    if(keyCode == -3) {
                        this.moveDirection = 2;
                        this.horizontalQueued = true;
                        return;
                    }

                    if(keyCode == -4) {
                        this.moveDirection = 3;
                        this.horizontalQueued = true;
                        return;
                    }

                    // When initialIndex is set and differs from the shown member, confirm is
                    // refused with notice text 298 and confirmQueued is cleared, so slots open
                    // only for the member the menu was entered for.
                    if(keyCode == -5) {
                        if(this.initialIndex != -1 && this.initialIndex != this.selectedIndex) {
                            this.confirmQueued = false;
                            pushNotice(TextAndConstants.instance.getString(298));
                        } else {
                            this.confirmQueued = true;
                        }

                        return;
                    }

                    if(keyCode == -7) {
                        this.cancelQueued = true;
                        return;
                    }

                    // -6 asks for the detail page of the equipped item under the slot cursor;
                    // update ignores it when that slot is empty.
                    if(keyCode == -6) {
                        this.detailQueued = true;
                        return;
                    }

                    return;
                case 1:
                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -5) {
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.cancelQueued = true;
                        return;
                    }

                    return;
                case 2:
                    // In the skill tab a move restarts the marquee at offset 10, so a newly
                    // highlighted long name starts near its left edge; confirm and cancel reset it
                    // to 0.
                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.textScroll = 10;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.textScroll = 10;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -5) {
                        this.textScroll = 0;
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.textScroll = 0;
                        this.cancelQueued = true;
                        return;
                    }

                    return;
                case 3:
                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -5) {
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.cancelQueued = true;
                        return;
                    }

                    return;
                default:
                    return;
                }
            // Depth 2 hosts the two-option menu (mode 5), the category item list (mode 9) and the
            // entry and skill detail pages (modes 7 and 8).
            case 2:
                if(this.mode == 5) {
                    if(keyCode == -5) {
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.cancelQueued = true;
                        return;
                    }

                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                        return;
                    }
                    return;
                }

                if(this.mode == 9) {
                    if(keyCode == -5) {
                        this.textScroll = 0;
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.textScroll = 0;
                        this.cancelQueued = true;
                        return;
                    }

                    if(keyCode == -1) {
                        this.textScroll = 10;
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.textScroll = 10;
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                        return;
                    }
                    return;
                }

                // The detail pages of modes 7 and 8 only scroll; confirm and cancel both back out
                // to the list.
                if(this.mode != 8 && this.mode != 7) {
                    return;
                }

                if(keyCode == -1) {
                    this.moveDirection = 0;
                    this.verticalQueued = true;
                    return;
                }

                if(keyCode == -2) {
                    this.moveDirection = 1;
                    this.verticalQueued = true;
                    return;
                }

                if(keyCode == -5 || keyCode == -7) {
                    this.cancelQueued = true;
                    return;
                }

                return;
            case 3:
                // Depth 3 in mode 4 is the candidate list for the chosen slot: confirm equips, and
                // -6 opens the candidate's detail page.
                if(this.mode == 4) {
                    if(keyCode == -5) {
                        this.textScroll = 0;
                        this.confirmQueued = true;
                        return;
                    }

                    if(keyCode == -7) {
                        this.textScroll = 0;
                        this.cancelQueued = true;
                        return;
                    }

                    if(keyCode == -1) {
                        this.textScroll = 10;
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.textScroll = 10;
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -6) {
                        this.detailQueued = true;
                        return;
                    }
                    return;
                }

                // Mode 10 is a scroll-only item detail page; confirm and cancel both back out to
                // the category list.
                if(this.mode == 10) {
                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                    } else if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                    }

                    if(keyCode == -5 || keyCode == -7) {
                        this.textScroll = 0;
                        this.cancelQueued = true;
                        return;
                    }
                }
                break;
            // Depth 4 is entered only with mode 6; confirm and cancel both leave it.
            case 4:
                if(keyCode != -5 && keyCode != -7) {
                    if(keyCode == -1) {
                        this.moveDirection = 0;
                        this.verticalQueued = true;
                        return;
                    }

                    if(keyCode == -2) {
                        this.moveDirection = 1;
                        this.verticalQueued = true;
                    }
                } else {
                    this.textScroll = 0;
                    this.cancelQueued = true;
                }
            }

        }
    }

    /**
     * Applies the intent queued by onAction and clears it. A pending dialog result is handled
     * first. After that, the branch for screenState reads the flags in a fixed order: vertical,
     * horizontal, jump, confirm, detail, cancel. A jump therefore becomes a confirm within the
     * same call, and a cancel is applied after any confirm. It returns false on calls that push a
     * dialog or a result notice, true otherwise.
     */
    final boolean update() {
        if(this.awaitingResult) {
            this.awaitingResult = false;
            // Only result 0 exchanges the item; any other result falls through to ordinary
            // handling of the queued flags.
            switch(Dialog.selectedResult) {
            case 0: {
                ItemStack reward;
                (reward = new ItemStack()).setType(this.pendingItem.secondaryType);
                reward.quantity = this.pendingItem.secondaryQuantity;
                String message = new StringBuffer("\u83b7\u5f97\u4e86").append(reward.quantity).append("\u4e2a\n[")
                        .append(reward.getName().text).append("]\u3002").toString();
                // The reward is added before one unit of the pending item is consumed. loadItems
                // then rebuilds the category list so it reflects both changes and its cursor is
                // clamped to the new size.
                Inventory.instance.addItemEntry(reward);
                Inventory.instance.consumeItem(this.pendingItem, 1);
                this.loadItems(this.mode);
                this.pushNotice(new TextBuilder(message));
                return false;
            }
            default:
                break;
            }
        }

        switch(this.screenState) {
        case 0:
            if(this.verticalQueued) {
                this.verticalQueued = false;
                if(this.moveDirection == 0) {
                    // The selection and selectionRow move together. selectionRow stops at 0 and 4
                    // while selectedIndex keeps going, giving a five-row window that scrolls once
                    // the edge is reached.
                    if(this.selectedIndex > 0) {
                        if(this.selectionRow > 0) {
                            --this.selectionRow;
                        }

                        --this.selectedIndex;
                    }
                } else if(this.moveDirection == 1 && this.selectedIndex < this.memberCount - 1) {
                    if(this.selectionRow < 4) {
                        ++this.selectionRow;
                    }

                    ++this.selectedIndex;
                }

                // The current entry in PartyMemberAccess follows the selection on every vertical
                // step, including a step that was blocked at an edge.
                PartyMemberAccess.instance.setCurrent(this.selectedIndex);
                // Reloads the current tab's list for the new member; modes 0 and 3 keep no list.
                this.loadItems(this.mode);
            }

            // A tab change resets the depth-0 cursor and offset, which paint uses to scroll the
            // list tabs while at depth 0. It then clamps the tab to 0..3 and loads that tab's
            // list.
            if(this.horizontalQueued) {
                this.scrollOffsets[this.screenState] = 0;
                this.cursorPositions[this.screenState] = 0;
                this.horizontalQueued = false;
                if(this.moveDirection == 2) {
                    if(this.mode > 0) {
                        --this.mode;
                    }
                } else if(this.moveDirection == 3 && this.mode < 3) {
                    ++this.mode;
                }

                this.loadItems(this.mode);
            }

            // Confirm at depth 0 only enters depth 1 of the current tab; mode stays the same.
            if(this.confirmQueued) {
                ++this.screenState;
                this.confirmQueued = false;
            }
            break;
        case 1:
            // Cursor and offset move together. Example with rowsPerPage 6: from cursor 5, offset
            // 5, down gives cursor 6, offset 5, so the first visible entry becomes 1 and the page
            // scrolls. Going up, the offset falls first, and the page scrolls only once the offset
            // is 0.
            if(this.verticalQueued) {
                this.verticalQueued = false;
                if(this.moveDirection == 0) {
                    if(this.cursorPositions[this.screenState] > 0) {
                        if(this.scrollOffsets[this.screenState] > 0) {
                            --this.scrollOffsets[this.screenState];
                        }

                        --this.cursorPositions[this.screenState];
                    }
                } else if(this.moveDirection == 1 && this.cursorPositions[this.screenState] < this.rowCount - 1) {
                    if(this.scrollOffsets[this.screenState] < this.rowsPerPage - 1) {
                        ++this.scrollOffsets[this.screenState];
                    }

                    ++this.cursorPositions[this.screenState];
                }
            }

            // Left and right are queued here only in mode 0, where the offset is the equipment
            // slot 0 to 3 and the cursor is kept equal to it, so getEquippedItem and the slot
            // highlight agree.
            if(this.horizontalQueued) {
                this.horizontalQueued = false;
                if(this.moveDirection == 2) {
                    if(this.scrollOffsets[this.screenState] > 0) {
                        --this.scrollOffsets[this.screenState];
                        this.cursorPositions[this.screenState] = this.scrollOffsets[this.screenState];
                    }
                } else if(this.moveDirection == 3 && this.scrollOffsets[this.screenState] < 3) {
                    ++this.scrollOffsets[this.screenState];
                    this.cursorPositions[this.screenState] = this.scrollOffsets[this.screenState];
                }
            }

            if(this.jumpQueued) {
                this.scrollOffsets[this.screenState] = this.jumpTarget;
                this.cursorPositions[this.screenState] = this.jumpTarget;
                this.jumpQueued = false;
                this.confirmQueued = true;
            }

            // Each tab has one page at depth 2: 0 opens the two-option menu (5), 1 the entry
            // detail (7), 2 the skill detail (8), 3 the category item list (9). Modes 5, 7 and 8
            // keep the depth-1 list, which the detail pages read through cursorPositions[1]. Mode
            // 9 loads the category given by cursorPositions[1].
            if(this.confirmQueued) {
                this.confirmQueued = false;
                if(this.mode == 0) {
                    ++this.screenState;
                    this.mode = 5;
                } else if(this.mode == 3) {
                    ++this.screenState;
                    this.mode = 9;
                } else if(this.mode == 2) {
                    ++this.screenState;
                    this.mode = 8;
                } else if(this.mode == 1) {
                    ++this.screenState;
                    this.mode = 7;
                }

                this.scrollOffsets[this.screenState] = 0;
                this.cursorPositions[this.screenState] = 0;
                this.loadItems(this.mode);
            }

            // Detail is offered only for a filled slot; returnMode 0 makes cancel come back to
            // this slot row.
            if(this.detailQueued) {
                this.detailQueued = false;
                if(this.mode == 0) {
                    this.selectedItem = PartyMemberAccess.instance.getEquippedItem(this.cursorPositions[this.screenState]);
                    if(this.selectedItem != null) {
                        this.returnMode = this.mode;
                        this.screenState = 4;
                        this.mode = 6;
                    }
                }
            }

            // Cancel clears this depth's cursor and offset and returns to tab selection at depth 0
            // with the mode unchanged.
            if(this.cancelQueued) {
                this.cursorPositions[this.screenState] = 0;
                this.scrollOffsets[this.screenState] = 0;
                --this.screenState;
                this.cancelQueued = false;
            }
            break;
        case 2:
            // Moves follow the depth-1 rule, bounded by the rowCount that paint wrote for mode 5,
            // 7, 8 or 9.
            if(this.verticalQueued) {
                this.verticalQueued = false;
                if(this.moveDirection == 0) {
                    if(this.cursorPositions[this.screenState] > 0) {
                        if(this.scrollOffsets[this.screenState] > 0) {
                            --this.scrollOffsets[this.screenState];
                        }

                        --this.cursorPositions[this.screenState];
                    }
                } else if(this.moveDirection == 1 && this.cursorPositions[this.screenState] < this.rowCount - 1) {
                    if(this.scrollOffsets[this.screenState] < this.rowsPerPage - 1) {
                        ++this.scrollOffsets[this.screenState];
                    }

                    ++this.cursorPositions[this.screenState];
                }
            }

            if(this.horizontalQueued) {
                this.verticalQueued = false;
            }

            // The direct option pick is applied as a cursor placement followed by a confirm.
            if(this.jumpQueued) {
                this.scrollOffsets[this.screenState] = this.jumpTarget;
                this.cursorPositions[this.screenState] = this.jumpTarget;
                this.jumpQueued = false;
                this.confirmQueued = true;
            }

            if(this.confirmQueued) {
                this.confirmQueued = false;
                if(this.mode == 5) {
                    // Option 0 opens the candidate list at depth 3 for the slot in
                    // cursorPositions[1]; option 1 goes back to the slot row at depth 1.
                    if(this.cursorPositions[this.screenState] == 0) {
                        ++this.screenState;
                        this.mode = 4;
                        this.scrollOffsets[this.screenState] = 0;
                        this.cursorPositions[this.screenState] = 0;
                    } else if(this.cursorPositions[this.screenState] == 1) {
                        this.mode = 0;
                        this.screenState = 1;
                    }
                } else if(this.mode == 9) {
                    // An empty category cannot be opened, so confirm turns into a cancel that is
                    // handled further down in the same call.
                    if(this.items.size() > 0) {
                        ItemStack chosen;
                        // Items of the special type go through a confirmation dialog instead of
                        // the detail page. The result is handled at the top of the next update,
                        // and returning here skips the rest of this call.
                        if(ItemStack.isSpecialType(chosen = (ItemStack)this.items.get(this.cursorPositions[this.screenState]))) {
                            Dialog dialog;
                            (dialog = new Dialog()).setOptionsFromIds(299, 2, 0, 16, 17);
                            this.awaitingResult = true;
                            this.pendingItem = chosen;
                            this.push(dialog);
                            return false;
                        }

                        // Any other item opens its detail page, mode 10, at depth 3; that page
                        // reads the item through cursorPositions[2].
                        ++this.screenState;
                        this.mode = 10;
                        this.scrollOffsets[this.screenState] = 0;
                        this.cursorPositions[this.screenState] = 0;
                    } else {
                        this.cancelQueued = true;
                    }
                }

                // For mode 4 this loads the candidate list. Modes 0 and 10 load nothing, so mode
                // 10 keeps the category list it reads from.
                this.loadItems(this.mode);
            }

            // Backing out maps each depth-2 mode to the tab it came from: 5 to 0, 9 to 3, 8 to 2
            // and 7 to 1. It then reloads that tab's list.
            if(this.cancelQueued) {
                this.cursorPositions[this.screenState] = 0;
                this.scrollOffsets[this.screenState] = 0;
                --this.screenState;
                this.cancelQueued = false;
                if(this.mode == 5) {
                    this.mode = 0;
                } else if(this.mode == 9) {
                    this.mode = 3;
                } else if(this.mode == 8) {
                    this.mode = 2;
                } else if(this.mode == 7) {
                    this.mode = 1;
                }

                this.loadItems(this.mode);
            }
            break;
        case 3:
            if(this.verticalQueued) {
                this.verticalQueued = false;
                if(this.moveDirection == 0) {
                    if(this.cursorPositions[this.screenState] > 0) {
                        if(this.scrollOffsets[this.screenState] > 0) {
                            --this.scrollOffsets[this.screenState];
                        }

                        --this.cursorPositions[this.screenState];
                    }
                } else if(this.moveDirection == 1 && this.cursorPositions[this.screenState] < this.rowCount - 1) {
                    if(this.scrollOffsets[this.screenState] < this.rowsPerPage - 1) {
                        ++this.scrollOffsets[this.screenState];
                    }

                    ++this.cursorPositions[this.screenState];
                }
            }

            if(this.horizontalQueued) {
                this.horizontalQueued = false;
            }

            if(this.confirmQueued) {
                this.confirmQueued = false;
                // Confirm on the candidate list equips the selected candidate into slot
                // cursorPositions[1] of the current member, then returns to the slot row at depth
                // 1 in mode 0. An empty list returns without equipping.
                if(this.mode == 4) {
                    this.mode = 0;
                    if(this.items.size() > 0) {
                        this.selectedItem = (ItemStack)this.items.get(this.cursorPositions[this.screenState]);
                        PartyMemberAccess.instance.getCurrentMember().equip(this.selectedItem, this.cursorPositions[1], true);
                    }

                    this.screenState = 1;
                }

                this.loadItems(this.mode);
            }

            if(this.detailQueued) {
                this.detailQueued = false;
                // A candidate's detail page records returnMode 4, so cancel comes back to this
                // list.
                if(this.mode == 4 && this.items.size() > 0) {
                    this.selectedItem = (ItemStack)this.items.get(this.cursorPositions[this.screenState]);
                    this.returnMode = this.mode;
                    this.screenState = 4;
                    this.mode = 6;
                }
            }

            // Backing out of depth 3 maps 10 to 9 and 4 to 5 and reloads; for mode 9 this rebuilds
            // the category list and clamps its cursor.
            if(this.cancelQueued) {
                this.cursorPositions[this.screenState] = 0;
                this.scrollOffsets[this.screenState] = 0;
                --this.screenState;
                this.cancelQueued = false;
                if(this.mode == 10) {
                    this.mode = 9;
                } else if(this.mode == 4) {
                    this.mode = 5;
                }

                this.loadItems(this.mode);
            }
            break;
        case 4:
            if(this.verticalQueued) {
                this.verticalQueued = false;
                if(this.moveDirection == 0) {
                    if(this.cursorPositions[this.screenState] > 0) {
                        if(this.scrollOffsets[this.screenState] > 0) {
                            --this.scrollOffsets[this.screenState];
                        }

                        --this.cursorPositions[this.screenState];
                    }
                } else if(this.moveDirection == 1 && this.cursorPositions[this.screenState] < this.rowCount - 1) {
                    if(this.scrollOffsets[this.screenState] < this.rowsPerPage - 1) {
                        ++this.scrollOffsets[this.screenState];
                    }

                    ++this.cursorPositions[this.screenState];
                }
            }

            // Cancel first sets the fallback of depth 3 and mode 5, then returnMode overrides it.
            // 0 goes to the slot row at depth 1, and 4 goes to the candidate list at depth 3,
            // which loadItems(4) rebuilds for the same slot.
            if(this.cancelQueued) {
                this.cursorPositions[this.screenState] = 0;
                this.scrollOffsets[this.screenState] = 0;
                this.cancelQueued = false;
                --this.screenState;
                this.mode = 5;
                if(this.returnMode == 0) {
                    this.screenState = 1;
                    this.mode = this.returnMode;
                } else if(this.returnMode == 4) {
                    this.screenState = 3;
                    this.mode = this.returnMode;
                }

                this.loadItems(this.mode);
            }
            break;
        default:
            break;
        }

        ++this.handledTickCount;
        return true;
    }

    /**
     * Paints the whole screen each frame: the frame, the header, the tab strip, and then the body
     * for the current mode.
     */
    final void paint() {
        // Parents are redrawn first so this screen lies on top of them; the shared pen origin is
        // reset because drawBorder and drawPanel move that pen.
        this.redrawParents();
        PositionHelper.resetOrigin(PositionHelper.sharedPosition);
        UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
        // Panel 0 draws nothing; panel 1 is the header and panel 2 the tab strip with the content
        // frame.
        this.drawPanel(0);
        this.drawPanel(1);
        this.drawPanel(2);
        // Repeats drawPanel's content rectangle: x = originX + 22, y below the 46-pixel header and
        // a 2-pixel gap, height 170. The body starts 3 pixels in and 29 down, leaving
        // contentHeight = 170 - 31 = 139. It is cleared to black, 129 pixels wide, before the mode
        // is drawn.
        int panelX = this.originX + 47 - 25;
        int panelY = this.originY + this.headerHeight + 2;
        int panelHeight = 218 - (this.headerHeight + 2);
        int contentX = panelX + 3;
        int contentY = panelY + 19 + 10;
        int contentHeight = panelHeight - 31;
        UiRenderer.setDrawColor(0);
        UiRenderer.fillScreenRect(contentX, contentY, 129, contentHeight);
        UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
        switch(this.mode) {
        case 0: {
            // Mode 0 layout: innerHeight is 170 - 33 = 137 and margin = (137 - 20 - 48 - 2 - 50) /
            // 2 = 8. That puts the slot row 8 pixels below top and the first gauge row at top + 2
            // * 8 + 16 = top + 32.
            int top = panelY + 21;
            int innerHeight = panelHeight - 33;
            int margin = (innerHeight - 20 - 48 - 2 - 50) / 2;
            this.cursorSprite.drawAt(contentX + 34, top + margin);
            // Four 20-pixel slot frames spaced 19 apart, so neighbours share a border line; an
            // empty slot leaves only the grey frame.
            for(int slot = 0; slot < 4; slot++) {
                ItemStack member = PartyMemberAccess.instance.getEquippedItem(slot);
                drawBorder(contentX + 34 + slot * 19, top + margin, 20, 20, SeededRandomUtil.packRgb(107, 107, 115));
                if(member != null) {
                    member.drawIcon(contentX + 34 + slot * 19 + 2, top + margin + 2, 20);
                }
            }
            // At depth 1 the selected slot gets a white frame over its grey one, placed by the
            // slot index kept in scrollOffsets[1].
            if(this.screenState == 1) {
                drawBorder(contentX + 34 + 19 * this.scrollOffsets[this.screenState], top + margin, 20, 20, 16777215);
            }
            int rowY = top + (margin << 1) + 16;
            SmallFontRenderer.instance.drawIcon(0, contentX + 9, rowY - 6);
            TextBuilder text;
            (text = new TextBuilder()).formatTwoIntsTo(text, "%d/%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 0), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 1));
            this.drawNumericText(text, contentX + 9 + 110, rowY, 1, 0);
            FramePainter.paintGauge(0, contentX + 9, rowY + 6, 110, 3, PartyMemberAccess.instance.getAttribute(this.selectedIndex, 0), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 1));
            rowY += 17;
            SmallFontRenderer.instance.drawIcon(1, contentX + 9, rowY - 6);
            text.formatTwoIntsTo(text, "%d/%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 2), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 3));
            this.drawNumericText(text, contentX + 9 + 110, rowY, 1, 0);
            FramePainter.paintGauge(1, contentX + 9, rowY + 6, 110, 3, PartyMemberAccess.instance.getAttribute(this.selectedIndex, 2), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 3));
            rowY += 17;
            SmallFontRenderer.instance.drawIcon(2, contentX + 9, rowY - 6);
            text.formatTwoIntsTo(text, "%d/%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 4), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 5));
            this.drawNumericText(text, contentX + 9 + 110, rowY, 1, 0);
            FramePainter.paintGauge(2, contentX + 9, rowY + 6, 110, 2, PartyMemberAccess.instance.getAttribute(this.selectedIndex, 4), PartyMemberAccess.instance.getAttribute(this.selectedIndex, 5));
            rowY += 12;
            SmallFontRenderer.instance.drawIcon(3, contentX + 9, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 6));
            this.drawNumericText(text, contentX + 55, rowY + 3, 1, 0);
            SmallFontRenderer.instance.drawIcon(4, contentX + 27 + 47, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 11));
            this.drawNumericText(text, contentX + 9 + 110, rowY + 3, 1, 0);
            rowY += 13;
            SmallFontRenderer.instance.drawIcon(5, contentX + 9, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 7));
            this.drawNumericText(text, contentX + 55, rowY + 3, 1, 0);
            SmallFontRenderer.instance.drawIcon(6, contentX + 27 + 47, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 12));
            this.drawNumericText(text, contentX + 9 + 110, rowY + 3, 1, 0);
            rowY += 13;
            SmallFontRenderer.instance.drawIcon(7, contentX + 9, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 8));
            this.drawNumericText(text, contentX + 55, rowY + 3, 1, 0);
            SmallFontRenderer.instance.drawIcon(8, contentX + 27 + 47, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 13));
            this.drawNumericText(text, contentX + 9 + 110, rowY + 3, 1, 0);
            rowY += 13;
            SmallFontRenderer.instance.drawIcon(9, contentX + 9, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 9));
            this.drawNumericText(text, contentX + 55, rowY + 3, 1, 0);
            SmallFontRenderer.instance.drawIcon(10, contentX + 27 + 47, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 14));
            this.drawNumericText(text, contentX + 9 + 110, rowY + 3, 1, 0);
            rowY += 13;
            SmallFontRenderer.instance.drawIcon(11, contentX + 9, rowY);
            text.formatIntTo(text, "%d", PartyMemberAccess.instance.getAttribute(this.selectedIndex, 10));
            this.drawNumericText(text, contentX + 55, rowY + 3, 1, 0);
            return;
        }
        case 1: {
            // List tabs fit 21-pixel rows into contentHeight - 8. With contentHeight 139 that is
            // 131 / 21 = 6 rows and rowGap (131 - 126) / 5 = 1, so the scroll track is 22 * 5 + 21
            // = 131 pixels tall.
            this.rowsPerPage = (contentHeight - 8) / 21;
            int rowGap = (contentHeight - 8 - 21 * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = this.items.size();
            // First visible entry; with cursor 7 and offset 5, rows 0 to 5 show entries 2 to 7.
            int first = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4, 7, (rowGap + 21) * (this.rowsPerPage - 1) + 21, SeededRandomUtil.packRgb(50, 50, 53));
            if(this.rowCount > 1) {
                // The thumb scales the cursor over the track: 10 entries with cursor 3 give 22 * 5
                // * 3 / 9 = 36 pixels down. Lists of 0 or 1 entry skip it, since rowCount - 1
                // would be zero.
                int thumb = (rowGap + 21) * (this.rowsPerPage - 1) * this.cursorPositions[this.screenState] / (this.rowCount - 1);
                FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4 + thumb, 7, 21, SeededRandomUtil.packRgb(165, 165, 165));
            }
            // Short lists draw only their entries. The cut value stays in rowsPerPage, so update
            // also stops the offset at the last entry.
            if(this.rowsPerPage > this.rowCount) {
                this.rowsPerPage = this.rowCount;
            }
            for(int row = 0; row < this.rowsPerPage; row++) {
                ClassHistoryEntry entry = (ClassHistoryEntry)this.items.get(row + first);
                // The selected row, only while at depth 1, gets a grey bar and a black copy of its
                // title one pixel down and right, which shadows the coloured title drawn next.
                if(row == this.scrollOffsets[this.screenState] && this.screenState == 1) {
                    FramePainter.INSTANCE.paintAccentAt(contentX + 8 - 4, contentY + 4 + (rowGap + 21) * row, 93, 21, SeededRandomUtil.packRgb(165, 165, 165));
                    UiRenderer.setDrawColor(0);
                    TextRenderer.drawText(entry.title, contentX + 8 + 1, contentY + 4 + (rowGap + 21) * row + 1, 4);
                }
                // highlight the selected row, dim past and future entries, mark the current one
                if(row == this.scrollOffsets[this.screenState] && this.screenState == 1) {
                    UiRenderer.setDrawColorRgb(255, 255, 255);
                } else if(row + first < PartyMemberAccess.getCurrentIndex()) {
                    UiRenderer.setDrawColorRgb(165, 165, 165);
                } else if(row + first > PartyMemberAccess.getCurrentIndex()) {
                    UiRenderer.setDrawColorRgb(100, 100, 100);
                }
                if(row + first == PartyMemberAccess.getCurrentIndex()) {
                    UiRenderer.setDrawColorRgb(255, 169, 77);
                }
                TextRenderer.drawText(entry.title, contentX + 8, contentY + 4 + (rowGap + 21) * row, 4);
            }
            return;
        }
        case 2: {
            this.rowsPerPage = (contentHeight - 8) / 21;
            int rowGap = (contentHeight - 8 - 21 * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = this.items.size();
            int first = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4, 7, (rowGap + 21) * (this.rowsPerPage - 1) + 21, SeededRandomUtil.packRgb(50, 50, 53));
            if(this.rowCount > 1) {
                int thumb = (rowGap + 21) * (this.rowsPerPage - 1) * this.cursorPositions[this.screenState] / (this.rowCount - 1);
                FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4 + thumb, 7, 21, SeededRandomUtil.packRgb(165, 165, 165));
            }
            if(this.rowsPerPage > this.rowCount) {
                this.rowsPerPage = this.rowCount;
            }
            for(int row = 0; row < this.rowsPerPage; row++) {
                Skill skill = (Skill)this.items.get(row + first);
                // Text is centred vertically in the 21-pixel row. A 90-pixel clip right of the
                // 19-pixel icon column keeps long names and their marquee inside the row.
                int textY = contentY + 4 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2;
                UiRenderer.setClipRect(GameCanvas.graphics, contentX + 4 + 19, textY, 90, 21);
                if(row == this.scrollOffsets[this.screenState] && this.screenState == 1) {
                    FramePainter.INSTANCE.paintAccentAt(contentX + 4 + 19, contentY + 4 + (rowGap + 21) * row, 94, 21, SeededRandomUtil.packRgb(165, 165, 165));
                    UiRenderer.setDrawColor(0);
                    // A name wider than the clip scrolls by textScroll, which this frame advances
                    // by one pixel; the black shadow is drawn one pixel right of and below the
                    // white copy.
                    if(UiRenderer.textWidth(skill.getName().text) > 90) {
                        this.textScroll--;
                        if(this.textScroll < -UiRenderer.textWidth(skill.getName().text)) {
                            this.textScroll = 90;
                        }
                        TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 4 + 19 + 1 + this.textScroll, textY + 1, 121, 4);
                        UiRenderer.setDrawColor(16777215);
                        TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 4 + 19 + this.textScroll, textY, 121, 4);
                    } else {
                        TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 4 + 19 + 1, textY + 1, 121, 4);
                        UiRenderer.setDrawColor(16777215);
                        TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 4 + 19, textY, 121, 4);
                    }
                } else {
                    // Unselected skills are drawn in the skill's own colour.
                    UiRenderer.setDrawColor(skill.getColor());
                    TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 4 + 19, textY, 121, 4);
                }
                UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
                skill.drawIcon(contentX + 4, contentY + 4 + (rowGap + 21) * row, 20);
                skill.drawFrame(contentX + 4, contentY + 4 + (rowGap + 21) * row, 20);
            }
            return;
        }
        case 3: {
            TextBuilder countText = new TextBuilder();
            // Mode 3 shows a money box at the top right: a 68x11 frame, a black 66x9 fill, the
            // sprite region, and the count right-aligned to end 26 pixels from the right edge.
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 6 - 68, contentY + 4, 68, 11, SeededRandomUtil.packRgb(107, 107, 115));
            UiRenderer.setDrawColor(0);
            UiRenderer.fillScreenRect(contentX + 129 - 6 - 68 + 1, contentY + 4 + 1, 66, 9);
            this.scrollBarSprite.drawRegion(contentX + 129 - 21, contentY + 4 + 3, 62, 0, 12, 7);
            countText.formatIntTo(countText, "%d", PartyMemberAccess.getMoney());
            this.drawNumericText(countText, contentX + 129 - 26, contentY + 4 + 3, 1, 3);
            // Category rows start 15 pixels lower than the lists, so 23 pixels are reserved: (139
            // - 23) / 21 = 5 rows with gap (116 - 105) / 4 = 2. rowCount is fixed at 5, matching
            // labels 184 to 188, so the cursor reaches each label.
            this.rowsPerPage = (contentHeight - 23) / 21;
            int rowGap = (contentHeight - 23 - 21 * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = 5;
            for(int row = 0; row < this.rowsPerPage; row++) {
                TextBuilder label = TextAndConstants.loadString(row + 184);
                if(row == this.scrollOffsets[this.screenState] && this.screenState == 1) {
                    FramePainter.INSTANCE.paintAccentAt(contentX + 4 + 1, contentY + 19 + (rowGap + 21) * row, 110, 21, SeededRandomUtil.packRgb(165, 165, 165));
                    UiRenderer.setDrawColor(0);
                    TextRenderer.drawText(label, contentX + 4 + 2 + 1, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 4);
                }
                UiRenderer.setDrawColor(16777215);
                TextRenderer.drawText(label, contentX + 4 + 2, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 4);
            }
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 19, 7, (rowGap + 21) * (this.rowsPerPage - 1) + 18, SeededRandomUtil.packRgb(50, 50, 53));
            if(this.rowCount > 1) {
                int thumb = (rowGap + 21) * (this.rowsPerPage - 1) * this.cursorPositions[this.screenState] / (this.rowCount - 1);
                FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 19 + thumb, 7, 21, SeededRandomUtil.packRgb(165, 165, 165));
            }
            return;
        }
        case 4: {
            // The candidate list uses the list-tab layout. Its highlight does not test screenState
            // because mode 4 exists only at depth 3, and an empty list shows text 300 instead of
            // rows.
            this.rowsPerPage = (contentHeight - 8) / 21;
            int rowGap = (contentHeight - 8 - 21 * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = this.items.size();
            int first = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4, 7, (rowGap + 21) * (this.rowsPerPage - 1) + 21, SeededRandomUtil.packRgb(50, 50, 53));
            if(this.rowCount > 1) {
                int thumb = (rowGap + 21) * (this.rowsPerPage - 1) * this.cursorPositions[this.screenState] / (this.rowCount - 1);
                FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 4 + thumb, 7, 21, SeededRandomUtil.packRgb(165, 165, 165));
            }
            if(this.rowCount < this.rowsPerPage) {
                this.rowsPerPage = this.rowCount;
            }
            if(this.rowCount == 0) {
                UiRenderer.setDrawColor(16777215);
                TextRenderer.instance.measureLineWidth(TextAndConstants.instance.getString(300), 0, contentX + 12 - 3, contentY + 8, 121, 4);
                return;
            }
            for(int row = 0; row < this.rowsPerPage; row++) {
                // Each drawn row is written into selectedItem, so after this loop it holds the
                // last visible candidate rather than the one under the cursor.
                this.selectedItem = (ItemStack)this.items.get(row + first);
                UiRenderer.setClipRect(GameCanvas.graphics, contentX + 4 + 23, contentY + 5 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 90, 21);
                if(row == this.scrollOffsets[this.screenState]) {
                    FramePainter.INSTANCE.paintAccentAt(contentX + 4 + 20, contentY + 4 + (rowGap + 21) * row, 93, 21, SeededRandomUtil.packRgb(165, 165, 165));
                    UiRenderer.setDrawColor(0);
                    if(UiRenderer.textWidth(this.selectedItem.getName().text) > 90) {
                        this.textScroll--;
                        if(this.textScroll < -UiRenderer.textWidth(this.selectedItem.getName().text)) {
                            this.textScroll = 90;
                        }
                        TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 23 + this.textScroll,
                                contentY + 5 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
                        UiRenderer.setDrawColor(16777215);
                        TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22 + this.textScroll,
                                contentY + 4 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
                    } else {
                        TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 23,
                                contentY + 5 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
                        UiRenderer.setDrawColor(16777215);
                        TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22,
                                contentY + 4 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
                    }
                } else {
                    UiRenderer.setDrawColor(16777215);
                    TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22,
                            contentY + 4 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
                }
                UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
                this.selectedItem.drawIcon(contentX + 4 + 2, contentY + 4 + (rowGap + 21) * row + 2, 20);
                this.selectedItem.drawFrame(contentX + 4 + 2, contentY + 4 + (rowGap + 21) * row + 2, 20);
                UiRenderer.setDrawColor(this.selectedItem.getColor());
            }
            return;
        }
        case 5:
            // Two fixed options, labels 189 and 190, spaced one text line plus 4 pixels apart;
            // rowCount 2 bounds the cursor for update.
            this.rowCount = 2;
            for(int row = 0; row < this.rowCount; row++) {
                TextBuilder label = TextAndConstants.loadString(row + 189);
                if(row == this.cursorPositions[this.screenState]) {
                    int[] size = new int[2];
                    TextRenderer.instance.measureLine(size, label, 0, 129);
                    FramePainter.INSTANCE.paintAccentAt(contentX + 8, contentY + 8 + row * (TextRenderer.getLineSpacing() + 4) - 2, 93, TextRenderer.getLineSpacing() + 4, SeededRandomUtil.packRgb(165, 165, 165));
                    UiRenderer.setDrawColor(0);
                    TextRenderer.drawText(label, contentX + 12 + 1, contentY + 8 + row * (TextRenderer.getLineSpacing() + 4) + 1, 4);
                }
                UiRenderer.setDrawColor(16777215);
                TextRenderer.instance.measureLineWidth(label, 0, contentX + 12, contentY + 8 + row * (TextRenderer.getLineSpacing() + 4), 121, 4);
            }
            return;
        case 6: {
            // The item's description has each newline replaced by a NUL character before its lines
            // are counted and wrapped.
            TextBuilder description = new TextBuilder(this.selectedItem.getDescription().text.replace('\n', '\0'));
            // Lines are one text line plus 2 pixels tall within contentHeight - 24, which leaves
            // 24 pixels for the icon and name. A line spacing of 12 gives 115 / 14 = 8 lines.
            this.rowsPerPage = (contentHeight - 24) / (TextRenderer.getLineSpacing() + 2);
            int lineGap = (contentHeight - 24 - (TextRenderer.getLineSpacing() + 2) * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = TextRenderer.instance.countLines(description, 105);
            int firstLine = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            // When the text is longer than one page, rowCount becomes the number of scroll
            // positions and the cursor becomes the first visible line. Example: 10 lines with a
            // 6-line page gives 5 positions, 0..4.
            if(this.rowCount > this.rowsPerPage) {
                this.rowCount = this.rowCount - this.rowsPerPage + 1;
                firstLine = this.cursorPositions[this.screenState];
            }
            this.selectedItem.drawIcon(contentX + 8, contentY + 4, 20);
            UiRenderer.setDrawColor(this.selectedItem.getColor());
            // The name is clipped to 90 pixels right of the icon and centred vertically in the
            // 24-pixel title band.
            UiRenderer.setClipRect(GameCanvas.graphics, contentX + 8 + 24, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 90, 21);
            if(UiRenderer.textWidth(this.selectedItem.getName().text) > 90) {
                this.textScroll--;
                if(this.textScroll < -UiRenderer.textWidth(this.selectedItem.getName().text)) {
                    this.textScroll = 90;
                }
                TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 8 + 24 + this.textScroll, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            } else {
                TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 8 + 24, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            }
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
            UiRenderer.setDrawColor(65280);
            // Green body text starts at firstLine and shows at most rowsPerPage lines.
            drawWrappedText(description.text, contentX + 8, contentY + 24, 115, lineGap + 2, firstLine, this.rowsPerPage);
            return;
        }
        case 7: {
            this.rowsPerPage = (contentHeight - 24) / (TextRenderer.getLineSpacing() + 2);
            int lineGap = (contentHeight - 24 - (TextRenderer.getLineSpacing() + 2) * this.rowsPerPage) / (this.rowsPerPage - 1);
            // The entry is the one selected in the depth-1 list, read through screenState - 1.
            ClassHistoryEntry entry = (ClassHistoryEntry)this.items.get(this.cursorPositions[this.screenState - 1]);
            TextBuilder description;
            if(entry.description != null) {
                description = entry.description;
            } else {
                // build the "name value" list once and cache it on the entry
                TextBuilder built = new TextBuilder();
                int column = 0;
                int valueId;
                // Reads the entry's row of ClassHistoryEntry.iconB two columns at a time: a value
                // id formatted with Skill.nameOf, then the number in the next column, as "%s %d".
                // It stops at the column count, at a missing cell or at an id of -1. Example:
                // cells 12, 3, -1 give one line from nameOf(12) and 3.
                while(column < ClassHistoryEntry.iconB.columnCount && ClassHistoryEntry.iconB.hasCell(entry.index, column) && (valueId = ClassHistoryEntry.iconB.getValue(entry.index, column++)) != -1) {
                    TextBuilder line = new TextBuilder();
                    built.appendBuilder(line.formatTwoObjectsTo(line, "%s %d", Skill.nameOf(valueId).text, new Integer(ClassHistoryEntry.iconB.getValue(entry.index, column++))));
                }
                entry.description = built;
                description = entry.description;
            }
            String text = TextBuilder.copyOf(description).text;
            this.rowCount = TextRenderer.instance.countLines(new TextBuilder(text), 105);
            int firstLine = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            if(this.rowCount > this.rowsPerPage) {
                this.rowCount = this.rowCount - this.rowsPerPage + 1;
                firstLine = this.cursorPositions[this.screenState];
            }
            UiRenderer.setDrawColor(16776960);
            // Yellow title above white body text; rowCount and firstLine follow the mode 6 rule.
            TextRenderer.drawText(entry.title, contentX + 8, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 4);
            UiRenderer.setDrawColor(16777215);
            drawWrappedText(text, contentX + 8, contentY + 24, 115, lineGap + 2, firstLine, this.rowsPerPage);
            return;
        }
        case 8: {
            Skill skill;
            // The skill is the one selected in the depth-1 skill list.
            TextBuilder description = (skill = (Skill)this.items.get(this.cursorPositions[this.screenState - 1])).getDescription();
            // The drawn body is the "&c3" sequence followed by the description, while the line
            // count is taken from the description alone.
            TextBuilder body = TextBuilder.of("&c3");
            this.rowsPerPage = (contentHeight - 24) / (TextRenderer.getLineSpacing() + 2);
            int lineGap = (contentHeight - 24 - (TextRenderer.getLineSpacing() + 2) * this.rowsPerPage) / (this.rowsPerPage - 1);
            this.rowCount = TextRenderer.instance.countLines(description, 105);
            int firstLine = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            if(this.rowCount > this.rowsPerPage) {
                this.rowCount = this.rowCount - this.rowsPerPage + 1;
                firstLine = this.cursorPositions[this.screenState];
            }
            skill.drawIcon(contentX + 8, contentY + 4, 20);
            UiRenderer.setDrawColor(skill.getColor());
            UiRenderer.setClipRect(GameCanvas.graphics, contentX + 8 + 19, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 90, 21);
            if(UiRenderer.textWidth(skill.getName().text) > 90) {
                this.textScroll--;
                if(this.textScroll < -UiRenderer.textWidth(skill.getName().text)) {
                    this.textScroll = 90;
                }
                TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 8 + 19 + this.textScroll, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            } else {
                TextRenderer.instance.measureLineWidth(skill.getName(), 0, contentX + 8 + 19, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            }
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
            UiRenderer.setDrawColor(65280);
            body.appendBuilder(description);
            drawWrappedText(body.text, contentX + 8, contentY + 24, 115, lineGap + 2, firstLine, this.rowsPerPage);
            return;
        }
        case 9:
            this.drawItemList();
            return;
        case 10: {
            this.rowsPerPage = (contentHeight - 24) / (TextRenderer.getLineSpacing() + 2);
            int lineGap = (contentHeight - 24 - (TextRenderer.getLineSpacing() + 2) * this.rowsPerPage) / (this.rowsPerPage - 1);
            // The item is the one selected in the depth-2 category list.
            this.selectedItem = (ItemStack)this.items.get(this.cursorPositions[this.screenState - 1]);
            TextBuilder description = new TextBuilder(this.selectedItem.getDescription().text.replace('\n', '\0'));
            this.rowCount = TextRenderer.instance.countLines(description, 105);
            int firstLine = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
            if(this.rowCount > this.rowsPerPage) {
                this.rowCount = this.rowCount - this.rowsPerPage + 1;
                firstLine = this.cursorPositions[this.screenState];
            }
            this.selectedItem.drawIcon(contentX + 8, contentY + 4, 20);
            UiRenderer.setDrawColor(this.selectedItem.getColor());
            UiRenderer.setClipRect(GameCanvas.graphics, contentX + 8 + 19, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 90, 21);
            if(UiRenderer.textWidth(this.selectedItem.getName().text) > 90) {
                this.textScroll--;
                if(this.textScroll < -UiRenderer.textWidth(this.selectedItem.getName().text)) {
                    this.textScroll = 90;
                }
                TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 8 + 24 + this.textScroll, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            } else {
                TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 8 + 24, contentY + (24 - TextRenderer.getLineSpacing()) / 2, 113, 4);
            }
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
            UiRenderer.setDrawColor(65280);
            drawWrappedText(description.text, contentX + 8, contentY + 24, 115, lineGap + 2, firstLine, this.rowsPerPage);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Redraws through super.redraw and then paints this screen.
     */
    final void redraw() {
        super.redraw();
        this.paint();
    }

    /**
     * Outlines a width x height rectangle with the shared pen. From (x, y) it draws right width -
     * 1, down height - 1, then back left and up, so a 20x20 border covers x..x+19 and y..y+19.
     */
    private static void drawBorder(int x, int y, int width, int height, int color) {
        Pen pen;
        PositionHelper.resetOrigin(pen = PositionHelper.sharedPosition);
        UiRenderer.setDrawColor(color);
        PositionHelper.moveTo(pen, x, y);
        PositionHelper.instance.drawHorizontal(pen, width - 1);
        PositionHelper.instance.drawVertical(pen, height - 1);
        PositionHelper.instance.drawHorizontal(pen, -(width - 1));
        PositionHelper.instance.drawVertical(pen, -(height - 1));
    }

    /**
     * Replaces items for the given mode. Modes 1, 2 and 9 load the entry list, the shown member's
     * skill list and the category list for cursorPositions[screenState - 1]. If the new list is
     * shorter than the cursor allows, the current depth's cursor and offset both go to its last
     * index; example: 3 entries with cursor 5 leave both at 2. Mode 4 loads candidates for slot
     * cursorPositions[1] without clamping, and other modes keep the loaded list.
     */
    private void loadItems(int listMode) {
        switch(listMode) {
        case 0:
            return;
        case 1:
            if(this.items != null) {
                this.items.printDebug();
            }
            this.items = PartyMemberAccess.instance.getEntryList();
            if(this.items != null) {
                int last;
                if((last = this.items.size() - 1) < 0) {
                    last = 0;
                }
                if(last < this.cursorPositions[this.screenState]) {
                    this.cursorPositions[this.screenState] = last;
                    this.scrollOffsets[this.screenState] = last;
                    return;
                }
            }
            break;
        case 2:
            if(this.items != null) {
                this.items.printDebug();
            }
            this.items = PartyMemberAccess.instance.getSkillList(this.selectedIndex);
            if(this.items != null) {
                int last;
                if((last = this.items.size() - 1) < 0) {
                    last = 0;
                }
                if(last < this.cursorPositions[this.screenState]) {
                    this.cursorPositions[this.screenState] = last;
                    this.scrollOffsets[this.screenState] = last;
                    return;
                }
            }
            break;
        case 3:
            return;
        case 4:
            if(this.items != null) {
                this.items.printDebug();
            }
            this.items = PartyMemberAccess.instance.getCandidateList(this.cursorPositions[1]);
            return;
        case 5:
            return;
        case 6:
            return;
        case 7:
            return;
        case 8:
            return;
        case 9:
            if(this.items != null) {
                this.items.printDebug();
            }
            this.items = Inventory.queryByCategory(this.cursorPositions[this.screenState - 1]);
            if(this.items != null) {
                int last;
                if((last = this.items.size() - 1) < 0) {
                    last = 0;
                }
                if(last < this.cursorPositions[this.screenState]) {
                    this.cursorPositions[this.screenState] = last;
                    this.scrollOffsets[this.screenState] = last;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws one of three rectangles, rebuilt on each call: 0 is the side strip at originX (45 x
     * 218), 1 the header (135 x 46) and 2 the content panel below it. Panel 0 returns without
     * drawing.
     */
    private void drawPanel(int panel) {
        // rows: side strip, header, content area; columns: x, y, width, height
        int[][] rects;
        (rects = new int[3][4])[0][0] = this.originX;
        rects[0][1] = this.originY;
        rects[0][2] = 45;
        rects[0][3] = 218;
        rects[1][0] = this.originX + 47 - 25;
        rects[1][1] = this.originY;
        rects[1][2] = 135;
        rects[1][3] = this.headerHeight;
        rects[2][0] = this.originX + 47 - 25;
        rects[2][1] = this.originY + rects[1][3] + 2;
        rects[2][2] = rects[1][2];
        rects[2][3] = 218 - (this.headerHeight + 2);
        switch(panel) {
        case 0:
            return;
        case 1: {
            FramePainter.paintAccent(rects[panel][0], rects[panel][1], rects[panel][2], rects[panel][3], SeededRandomUtil.packRgb(0, 0, 0), SeededRandomUtil.packRgb(51, 85, 131));
            UiRenderer.fillGradient(rects[panel][0] + 2, rects[panel][1] + 2, rects[panel][2] - 4, rects[panel][3] - 4, SeededRandomUtil.packRgb(0, 0, 0), SeededRandomUtil.packRgb(0, 31, 69), 1);
            // The 32-pixel portrait frame starts at (height - 28) / 2 - 2, which is 7 for the
            // 46-pixel header; the black fill and the portrait sit 1 and 2 pixels inside it.
            drawBorder(rects[panel][0] + 4, rects[panel][1] + (rects[panel][3] - 28) / 2 - 2, 32, 32, SeededRandomUtil.packRgb(50, 50, 53));
            FramePainter.fillSquare(rects[panel][0] + 5, rects[panel][1] + (rects[panel][3] - 28) / 2 - 1, 30, 30, 0);
            PartyMemberAccess.instance.drawPortrait(this.selectedIndex, rects[panel][0] + 6, rects[panel][1] + (rects[panel][3] - 28) / 2, true);
            // Splits the header height, minus 4 pixels of frame and two text lines, into three
            // equal gaps: the name follows the first gap, the title the second. With a line
            // spacing of 12 the gap is (42 - 24) / 3 = 6.
            int gap = (rects[panel][3] - 4 - (TextRenderer.getLineSpacing() << 1)) / 3;
            UiRenderer.setDrawColor(16776960);
            TextRenderer.instance.measureLineWidth(PartyMemberAccess.instance.getName(this.selectedIndex), 0, rects[panel][0] + 35 + 4, rects[panel][1] + 2 + gap, 82, 4);
            UiRenderer.setDrawColor(16777215);
            TextRenderer.instance.measureLineWidth(PartyMemberAccess.instance.getTitle(this.selectedIndex), 0, rects[panel][0] + 35 + 4, rects[panel][1] + 2 + (gap << 1) + TextRenderer.getLineSpacing(), 82, 4);
            return;
        }
        case 2: {
            int tabWidth = (rects[panel][2] - 5) / 4;
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, 240, 320);
            FramePainter.paintAccent(rects[panel][0], rects[panel][1], rects[panel][2], rects[panel][3], SeededRandomUtil.packRgb(0, 0, 0), SeededRandomUtil.packRgb(51, 85, 131));
            Pen pen;
            PositionHelper.resetOrigin(pen = PositionHelper.sharedPosition);
            PositionHelper.moveTo(pen, rects[panel][0] + (tabWidth + 1), rects[panel][1]);
            PositionHelper.instance.drawVertical(pen, 25);
            PositionHelper.moveTo(pen, rects[panel][0] + (tabWidth + 1 << 1), rects[panel][1]);
            PositionHelper.instance.drawVertical(pen, 25);
            PositionHelper.moveTo(pen, rects[panel][0] + (tabWidth + 1) * 3, rects[panel][1]);
            PositionHelper.instance.drawVertical(pen, 25);
            PositionHelper.moveTo(pen, rects[panel][0], rects[panel][1] + 19 + 6);
            PositionHelper.instance.drawHorizontal(pen, rects[panel][2]);
            // Below the strip the inner area is filled black and outlined in grey on its top and
            // left sides.
            FramePainter.INSTANCE.paintAccentAt(rects[panel][0] + 2, rects[panel][1] + 19 + 8, rects[panel][2] - 4, rects[panel][3] - 29, 0);
            UiRenderer.setDrawColorRgb(107, 107, 115);
            PositionHelper.moveTo(pen, rects[panel][0] + rects[panel][2] - 3, rects[panel][1] + 28);
            PositionHelper.instance.drawHorizontal(pen, 5 - rects[panel][2]);
            PositionHelper.instance.drawVertical(pen, rects[panel][3] - 31);
            String[] tabLabels = {GameCanvas.getText(3339), GameCanvas.getText(3340), GameCanvas.getText(3341), GameCanvas.getText(3342)};
            for(int tab = 0; tab < 4; tab++) {
                // The tab equal to mode gets a white 29x21 box with black text, and the others get
                // white text, so sub-page modes 4 to 10 highlight no tab.
                if(tab == this.mode) {
                    UiRenderer.setDrawColor(16777215);
                    Pen tabPen;
                    PositionHelper.resetOrigin(tabPen = PositionHelper.sharedPosition);
                    PositionHelper.fillBox(tabPen, rects[panel][0] + 2 + (tabWidth + 1) * this.mode, rects[panel][1] + 2, 29, 21);
                    UiRenderer.setDrawColor(0);
                } else {
                    UiRenderer.setDrawColor(16777215);
                }
                TextRenderer.instance.measureLineWidth(TextBuilder.of(tabLabels[tab]), 0, rects[panel][0] + 2 + 4 + (tabWidth + 1) * tab, rects[panel][1] + 2 + 1, 26, 4);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Paints the mode-9 category list under a money box like mode 3's. It computes its own
     * contentY = panelY + 21 and contentHeight = 137, giving (137 - 23) / 21 = 5 rows with gap
     * (114 - 105) / 4 = 2. Rows start 19 pixels down to clear the box.
     */
    private void drawItemList() {
        int panelX = this.originX + 47 - 25;
        int panelY = this.originY + this.headerHeight + 2;
        int panelHeight = 218 - (this.headerHeight + 2);
        int contentX = panelX + 3;
        int contentY = panelY + 21;
        int contentHeight = panelHeight - 33;
        FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 6 - 68, contentY + 7, 68, 11, SeededRandomUtil.packRgb(107, 107, 115));
        UiRenderer.setDrawColor(0);
        UiRenderer.fillScreenRect(contentX + 129 - 6 - 68 + 1, contentY + 8, 66, 9);
        this.scrollBarSprite.drawRegion(contentX + 129 - 21, contentY + 10, 62, 0, 12, 7);
        TextBuilder countText;
        (countText = new TextBuilder()).formatIntTo(countText, "%d", PartyMemberAccess.getMoney());
        this.drawNumericText(countText, contentX + 129 - 26, contentY + 10, 1, 3);
        this.rowsPerPage = (contentHeight - 23) / 21;
        int rowGap = (contentHeight - 23 - 21 * this.rowsPerPage) / (this.rowsPerPage - 1);
        this.rowCount = this.items.size();
        // An empty category shows text 300 and no scroll bar; update then turns a confirm into a
        // cancel.
        if(this.rowCount == 0) {
            UiRenderer.setDrawColor(16777215);
            TextRenderer.instance.measureLineWidth(TextAndConstants.instance.getString(300), 0, contentX + 12 - 3, contentY + 22, 121, 4);
            return;
        }
        int first = this.cursorPositions[this.screenState] - this.scrollOffsets[this.screenState];
        FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 19, 7, (rowGap + 21) * (this.rowsPerPage - 1) + 18, SeededRandomUtil.packRgb(50, 50, 53));
        if(this.rowCount > 1) {
            int thumb = (rowGap + 21) * (this.rowsPerPage - 1) * this.cursorPositions[this.screenState] / (this.rowCount - 1);
            FramePainter.INSTANCE.paintAccentAt(contentX + 129 - 10, contentY + 19 + thumb, 7, 21, SeededRandomUtil.packRgb(165, 165, 165));
        }
        // Cutting rowsPerPage to rowCount also limits how far update can move the offset.
        if(this.rowCount < this.rowsPerPage) {
            this.rowsPerPage = this.rowCount;
        }
        for(int row = 0; row < this.rowsPerPage; row++) {
            // selectedItem serves as the row variable, so each drawn row overwrites it.
            this.selectedItem = (ItemStack)this.items.get(row + first);
            UiRenderer.setClipRect(GameCanvas.graphics, contentX + 4 + 22 + 1, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 90, 21);
            // The selected row gets a dark grey bar and a shadowed white name, with the marquee
            // for long names; other rows use the item's own colour.
            if(row == this.scrollOffsets[this.screenState]) {
                FramePainter.INSTANCE.paintAccentAt(contentX + 4 + 20, contentY + 19 + (rowGap + 21) * row, 93, 21, SeededRandomUtil.packRgb(58, 58, 58));
                UiRenderer.setDrawColor(0);
                if(UiRenderer.textWidth(this.selectedItem.getName().text) > 90) {
                    this.textScroll--;
                    if(this.textScroll < -UiRenderer.textWidth(this.selectedItem.getName().text)) {
                        this.textScroll = 90;
                    }
                    TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22 + 1 + this.textScroll, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 121, 4);
                    UiRenderer.setDrawColor(16777215);
                    TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22 + this.textScroll, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 121, 4);
                } else {
                    TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22 + 1, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 121, 4);
                    UiRenderer.setDrawColor(16777215);
                    TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2 + 1, 121, 4);
                }
            } else {
                UiRenderer.setDrawColor(this.selectedItem.getColor());
                TextRenderer.instance.measureLineWidth(this.selectedItem.getName(), 0, contentX + 4 + 22, contentY + 19 + (rowGap + 21) * row + (21 - TextRenderer.getLineSpacing()) / 2, 121, 4);
            }
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
            this.selectedItem.drawIcon(contentX + 4 + 2, contentY + 19 + (rowGap + 21) * row + 2, 20);
            this.selectedItem.drawFrame(contentX + 4 + 2, contentY + 19 + (rowGap + 21) * row + 2, 20);
        }
    }

    /**
     * Right-aligns text to end at x: each character advances 4 pixels, so five characters start at
     * x - 20. Characters '+' to '9' map to columns 0 to 14 of 3x5 glyphs in digitSprite, and row
     * picks the 5-pixel strip row. The money counts use row 3, the attribute rows row 0, and other
     * characters leave a gap. Example: '/' is 47, so glyph 4 is read at source x 12.
     */
    private void drawNumericText(TextBuilder text, int x, int y, int anchor, int row) {
        int length = text.length;
        int startX = x - length * 4;
        for(int i = 0; i < length; i++) {
            byte ch = text.text.getBytes()[i];
            // the glyph strip covers the characters '+' through '9', 3x5 pixels each
            int glyph = -1;
            if(ch > 42 && ch < 58) {
                glyph = ch - 43;
            }
            if(glyph >= 0) {
                this.digitSprite.drawRegion(startX + i * 4, y, glyph * 3, row * 5, 3, 5);
            }
        }
    }

    private static void drawWrappedText(String text, int x, int y, int width, int lineSpacing, int firstLine, int lineCount) {
        int end = firstLine + lineCount;
        TextBlock wrapped = new TextBlock();
        TextBlock layout;
        int total = (layout = TextRenderer.instance.wrapText(wrapped, 115, 2, text)).count;
        if(end > total) {
            end = total;
        }
        for(int line = firstLine; line < end; line++) {
            TextRenderer.drawLine(layout.lines[line], 0, x, y + (line - firstLine) * (TextRenderer.getLineSpacing() + lineSpacing), UiRenderer.textWidth(layout.lines[line]));
        }
    }
}
