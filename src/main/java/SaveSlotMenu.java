/**
 * Lists two save slots with a summary of each and saves, loads or deletes their record stores
 * according to the mode passed in. A menu built in modes 0 and 2 waits for keys, while in modes 1,
 * 3 and 4 update saves or loads on its first pass. enterState performs each step and pushes
 * confirmation Dialogs, canHandle turns a dialog answer into the next step, and the load queued as
 * state 12 runs from update. saveToSlot and loadFromSlot rebuild the State stack themselves, so
 * their callers return false and stop. Keys are ignored until paint has run once.
 */
public final class SaveSlotMenu extends State {
    private Box panel;
    /**
     * Indices 0 and 1 are the two slot rows and index 2 the footer box under them.
     */
    private Box[] slotButtons = new Box[3];
    /**
     * Step set by enterState: 0 is browsing, 1 and 4 to 6 wait on a Dialog answered in canHandle,
     * 3 and 11 act at once, and 12 loads in update.
     */
    private int state;
    /**
     * 0 loads on confirm, 1 saves to slot, 3 saves to slot + 2, 4 loads from slot + 2; mode 2
     * hides the delete key and does nothing on confirm.
     */
    private int mode;
    /**
     * Cursor row and store index; modes 3 and 4 add 2 to it to reach the second record of the same
     * pair.
     */
    private int slot;
    private int slotCount;
    private TextBuilder deleteKeyLabel;
    private TextBuilder footerText;
    /**
     * Store names by slot index: 0 and 1 are the two slots, 2 and 3 their second records, and
     * index % 2 maps any of the first four to its pair.
     */
    static final String[] saveKeys = new String[]{"SLOT1SAV", "SLOT2SAV", "SLOT1CHP", "SLOT2CHP", "G3EP2CFG"};
    /**
     * writeSlotFile and selectSlot store the full key, while loadFromSlot and mode 3 saves then
     * replace it with the pair's key, so loading record 2 leaves saveKeys[0].
     */
    static String currentFile;
    /**
     * Static summaries shared by every instance, one per pair; refreshSlot fills them and
     * selectSlot hands one to GameSession.saveHeader.
     */
    private static Slot[] slotData = new Slot[2];
    private boolean showDeleteKey;
    private boolean active;
    /**
     * False until paint has run once; onInput ignores keys until then.
     */
    private boolean ready = false;
    /**
     * Pixel offset of a long label on the selected row, decremented each paint; cursor moves set
     * it to 6.
     */
    private int scrollOffset = 0;

    /**
     * Modes 0 and 2 make the menu take key input; modes 1, 3 and 4 leave it inactive, and
     * update then acts for them on the first pass in state 0.
     */
    public SaveSlotMenu(int mode) {
        this.ready = false;
        this.mode = mode;

        // Each new menu replaces both shared summaries with fresh Slot objects, so a header taken
        // earlier by selectSlot keeps the old object.
        for (int i = 0; i < 2; ++i) {
            slotData[i] = new Slot();
        }

        switch (this.mode) {
            case 0:
            case 2:
                this.active = true;
                break;
            case 1:
            case 3:
            case 4:
                this.active = false;
        }

    }

    /**
     * An empty or missing record resets the summary to the "no save" form that the painter tests:
     * null name, mode -1, zero time and zero flags.
     */
    private final void refreshSlot(int slotIndex) {
        // slotIndex % 2 picks the summary, so reading record 2 would fill summary 0.
        Slot info = slotData[slotIndex % 2];
        if (getSlotSize(slotIndex) <= 0) {
            info.name = null;
            info.mode = -1;
            info.playTime = 0L;
            info.flags = 0;
        } else {
            RecordStorage store;
            (store = new RecordStorage()).open(saveKeys[slotIndex], 1);
            StreamSource source;
            (source = new StreamSource()).setSource(store);
            ByteReader reader;
            (reader = new ByteReader()).load(source);
            // The reader is reset and the store saved only after the summary has been parsed out
            // of it, so the stream must stay open until readHeader returns.
            GameSession.readHeader(reader, info);
            reader.release();
            store.save();
        }
    }

    /**
     * Enters a step and does its entry work; it returns true when the menu keeps running in that
     * step and false once a Dialog, notice or save has taken over.
     */
    private boolean enterState(int stateIndex) {
        do {
            Dialog menuDialog = null;
            this.state = stateIndex;
            switch (stateIndex) {
                case 0:
                    // Modes 1 and 3 load straight away from update, so reading both summaries
                    // would be wasted work there.
                    if (this.mode != 1 && this.mode != 3) {
                        this.refreshSlot(0);
                        this.refreshSlot(1);
                    }
                    break;
                // State 1 asks for delete confirmation; an answer of 0 in canHandle leads to state
                // 3.
                case 1:
                    (menuDialog = new Dialog()).setOptionsFromIds(253, 2, 0, 277, 278);
                    break;
                case 3:
                    // Deleting removes both the slot's store and its second record at slot + 2,
                    // then loops to state 0 so the summaries are read again.
                    RecordStorage.deleteStore(saveKeys[this.slot]);
                    RecordStorage.deleteStore(saveKeys[this.slot + 2]);
                    stateIndex = 0;
                    continue;
                // State 4's dialog branches in canHandle: answer 0 goes to state 5 and 1 to state
                // 6.
                case 4:
                    (menuDialog = new Dialog()).setOptionsFromIds(255, 2, 0, 256, 257);
                    break;
                case 5:
                    // State 5 needs at least one filled slot; with both empty the menu returns to
                    // state 0 and shows a notice instead.
                    if (getSlotSize(0) <= 0 && getSlotSize(1) <= 0) {
                        this.enterState(0);
                        this.pushNotice(TextAndConstants.loadString(247));
                        return false;
                    }

                    (menuDialog = new Dialog()).setOptionsFromIds(259, 2, 0, 16, 17);
                    break;
                case 6:
                    // State 6 is the opposite: its dialog appears only when both slots are empty.
                    if (getSlotSize(0) <= 0 && getSlotSize(1) <= 0) {
                        (menuDialog = new Dialog()).setOptionsFromIds(260, 2, 0, 16, 17);
                        break;
                    }

                    this.enterState(0);
                    this.pushNotice(TextAndConstants.loadString(246));
                    return false;
                case 11:
                    this.saveToSlot(this.slot);
                    return false;
            }

            if (menuDialog != null) {
                this.push(menuDialog);
                return false;
            }
            return true;
        } while (true);
    }

    /**
     * A size of 0 or less is treated everywhere here as an empty slot.
     */
    private static int getSlotSize(int slotIndex) {
        return RecordStorage.readSize(saveKeys[slotIndex]);
    }

    static void deleteSlot(int slotIndex) {
        RecordStorage.deleteStore(saveKeys[slotIndex]);
    }

    final void onEnter() {
        this.ready = false;
        this.panel = new Box();
        this.panel.setBounds(0, 0, 162, 130);
        this.showDeleteKey = this.mode != 2;
        this.slotCount = 2;
        // Two rows give a panel 41 + 2 * 38 = 117 tall, centred on the screen.
        int height = 41 + this.slotCount * 38;
        this.panel.setSize(this.panel.width, height);
        this.panel.setCenterY(GameCanvas.centerY);
        this.panel.setCenterX(GameCanvas.centerX);
        this.slotButtons[0] = new Box();
        this.slotButtons[0].setBounds(0, 0, 148, 49);
        this.slotButtons[1] = new Box();
        this.slotButtons[1].setBounds(0, 0, 148, 49);
        this.slotButtons[2] = new Box();
        this.slotButtons[2].setBounds(0, 0, 136, 20);
        this.slotButtons[0].setCenterX(this.panel.getCenterX());
        // Rows are stacked 8 below the panel top with 3 between them, and the footer box 17 below
        // the second row.
        this.slotButtons[0].y = this.panel.y + 8;
        this.slotButtons[1].setCenterX(this.panel.getCenterX());
        this.slotButtons[1].y = this.slotButtons[0].getBottom() + 3;
        this.slotButtons[2].setCenterX(this.panel.getCenterX());
        this.slotButtons[2].y = this.slotButtons[1].getBottom() + 17;
        // The cursor starts on the slot last made active, so it may point past the two slot rows
        // if SaveData.instance.slot holds a larger value.
        this.slot = SaveData.instance.slot;
        TextAndConstants.loadString(248);
        this.deleteKeyLabel = TextAndConstants.loadString(249);
        this.footerText = TextAndConstants.loadString(251);
        this.enterState(0);
    }

    final void onResume() {
    }

    final void onAction(int keyCode) {
    }

    /**
     * Releases the layout and text objects that onEnter builds.
     */
    final void onPause() {
        this.deleteKeyLabel = null;
        this.footerText = null;
        this.slotButtons[2] = null;
        this.slotButtons[1] = null;
        this.slotButtons[0] = null;
        this.panel = null;
    }

    /**
     * The result of writeSlotFile decides the path: on failure only the top state is popped and an
     * error text replaces its data, on success the whole stack is unwound down to the game state.
     */
    private void saveToSlot(int slotIndex) {
        // Reduces State.current to its base state so the popping below starts from there.
        State.current = State.getBase(State.current);

        if (!writeSlotFile(slotIndex)) {
            Gamestate poppedState = (Gamestate) (State.current = State.current.pop());
            poppedState.pushWarningNotice(TextAndConstants.loadString(181));
        } else {
            State gameState = State.current = State.popAll(State.current);
            // The success notice is skipped when a flush was requested, which is when loadFromSlot
            // calls this; otherwise mode 3 also records the pair key, so record 3 gives
            // saveKeys[1].
            if (!GameSession.needsFlush) {
                if (this.mode == 3) {
                    currentFile = saveKeys[slotIndex % 2];
                    gameState.pushNotice(TextAndConstants.loadString(263));
                } else {
                    gameState.pushNotice(TextAndConstants.loadString(262));
                }
            }

            GameSession.needsFlush = false;
        }
    }

    /**
     * Makes the slot current, clears the State stack and reads the whole session from the store;
     * the result tells whether readSave succeeded.
     */
    private boolean loadFromSlot(int slotIndex) {
        // selectSlot runs first so SaveData remembers the pair index and GameSession.saveHeader
        // points at that summary before the stack is cleared.
        selectSlot(slotIndex);
        State.current = State.popAll(State.current);
        RecordStorage store;
        (store = new RecordStorage()).open(saveKeys[slotIndex], 1);
        StreamSource stream;
        (stream = new StreamSource()).setSource(store);
        ByteReader reader;
        (reader = new ByteReader()).load(stream);
        boolean loaded = GameSession.instance.readSave(reader);
        reader.release();
        store.save();
        currentFile = saveKeys[slotIndex % 2];
        // A failed read removes these party members and puts an error text on the current
        // state instead of continuing.
        if (!loaded) {
            PartyRoster.instance.removeMember(0);
            PartyRoster.instance.removeMember(3);
            PartyRoster.instance.removeMember(5);
            PartyRoster.instance.removeMember(1);
            State.current = State.current.pushWarningNotice(TextAndConstants.loadString(264));
        }

        // A load that asks for a flush writes the freshly read state straight back to the same
        // record through saveToSlot.
        if (GameSession.needsFlush) {
            this.saveToSlot(slotIndex);
        }

        return loaded;
    }

    /**
     * Fails only when the base state is not a Gamestate; otherwise the session is written into a
     * 51200-byte buffer and only the bytes from 0 up to writer.position go into the store.
     */
    static boolean writeSlotFile(int slotIndex) {
        if (!((State.current = State.getBase(State.current)) instanceof Gamestate)) {
            return false;
        } else {
            String key;
            currentFile = key = saveKeys[slotIndex];
            ByteWriter writer;
            (writer = new ByteWriter()).allocate(51200);
            GameSession.instance.writeSave(writer);
            // An existing store with the same key is deleted before it is reopened with mode 0 and
            // filled.
            if (RecordStorage.storeExists(key)) {
                RecordStorage.deleteStore(key);
            }

            RecordStorage store;
            (store = new RecordStorage()).open(key, 0);
            store.writeFrom(writer.buffer, 0, writer.position);
            writer.release();
            store.save();

            return true;
        }
    }

    /**
     * currentFile gets the full key but SaveData gets the pair index: slot 3 stores 1 and makes
     * slotData[1] the session header.
     */
    static final void selectSlot(int slotIndex) {
        currentFile = saveKeys[slotIndex];
        int pairIndex = slotIndex % 2;
        SaveData.instance.slot = pairIndex;
        GameSession.saveHeader = slotData[pairIndex];
        SaveData.instance.save();
    }

    /**
     * Only modes 0 and 2 take keys, and only after the first paint has set ready.
     */
    final void onInput(int keyCode) {
        if (this.active) {
            if (!this.ready) {
                return;
            }

            switch (state) {
                case 0:
                    switch (keyCode) {
                        case -7:
                            scrollOffset = 0;
                            pop();
                            break;
                        case -6:
                            // The delete prompt only opens for a filled slot, and only when the
                            // delete soft key is shown, which is every mode but 2.
                            if (this.showDeleteKey)
                                if (this.slot < 2 && getSlotSize(this.slot) > 0) {
                                    this.enterState(1);
                                } else {
                                    pushNotice(TextAndConstants.loadString(250));
                                }
                            break;
                        case -5:
                            switch (this.mode) {
                                case 0:
                                    // Mode 0 loads a filled slot by moving to state 12, which
                                    // update handles on its next pass; an empty slot stores the
                                    // cursor in SaveData and pushes a ModeSelectScreen.
                                    if (this.slot < 2)
                                        if (getSlotSize(this.slot) > 0) {
                                            this.enterState(12);
                                        } else {
                                            ModeSelectScreen msg = new ModeSelectScreen();
                                            SaveData.instance.slot = this.slot;
                                            push(msg);
                                        }
                                    break;

                                case 1:
                                    if (10000000L < 51200 - getSlotSize(this.slot)) {
                                        pushNotice(TextAndConstants.loadString(244));
                                    } else {
                                        this.saveToSlot(this.slot);
                                    }
                            }
                            break;
                        case -2:
                            // The cursor stops at the last row, and scrollOffset 6 restarts the
                            // label scroll.
                            if (this.slot < this.slotCount - 1) {
                                ++this.slot;
                            }
                            scrollOffset = 6;
                            break;
                        case -1:
                            if (this.slot > 0) {
                                --this.slot;
                            }
                            scrollOffset = 6;
                    }
                case 12:
                    break;
            }
        }
    }

    /**
     * Answers for the dialog states from Dialog.selectedResult; in states 5 and 6 an answer of 0
     * moves on to 7 or 8, and anything else goes back to browsing.
     */
    final boolean canHandle(int selectedResult) {
        switch (this.state) {
            case 1:
                System.out.println("~~~~~~~~~~~~~");
                switch (Dialog.selectedResult) {
                    case 0:
                        return this.enterState(3);
                    case 1:
                    default:
                        return this.enterState(0);
                }
            case 4:
                switch (Dialog.selectedResult) {
                    case 0:
                        return this.enterState(5);
                    case 1:
                        return this.enterState(6);
                    default:
                        return this.enterState(0);
                }
            case 5:
                switch (Dialog.selectedResult) {
                    case 0:
                        return this.enterState(7);
                    default:
                        return this.enterState(0);
                }
            case 6:
                switch (Dialog.selectedResult) {
                    case 0:
                        return this.enterState(8);
                    default:
                        return this.enterState(0);
                }
            default:
                return true;
        }
    }

    /**
     * Modes 1, 3 and 4 act on the first pass in state 0 and return false; the other modes keep the
     * menu running.
     */
    final boolean update() {
        boolean result = false;
        switch (this.state) {
            case 0:
                switch (this.mode) {
                    case 1:
                        this.saveToSlot(this.slot);
                        break;
                    case 3:
                        this.saveToSlot(this.slot + 2);
                        break;
                    case 4:
                        // Mode 4 needs a cursor and a filled second record; otherwise a notice is
                        // pushed on the state that State.popAll returns.
                        if (this.slot == -1 || getSlotSize(this.slot + 2) <= 0) {
                            State.popAll(this).pushNotice(TextAndConstants.loadString(247));
                        } else {
                            // The session is reset before the record is read into it.
                            GameSession.resetAll();
                            GameSession.instance.resetToTitle();
                            this.loadFromSlot(this.slot + 2);
                        }
                        break;
                    default:
                        result = true;
                }
                break;
            case 9:
                // State 9 returns to browsing through enterState.
                return this.enterState(0);
            case 12:
                this.loadFromSlot(this.slot);
                break;
            default:
                result = true;
        }

        return result;
    }

    final void paint() {
        this.redrawParents();
        FramePainter.INSTANCE.paintFrame(this.panel);

        for (int slot = 0; slot < this.slotCount; slot++) {
            Box button;
            int x = (button = this.slotButtons[slot]).x;
            int y = button.y;
            // The selected row adds 50 to every colour channel below, so it draws brighter.
            int shade = this.slot == slot ? 50 : 0;
            FramePainter.INSTANCE.paintState(button, this.slot == slot);
            if (slot < 2) {
                Slot info = slotData[slot];
                UiRenderer.setDrawColorRgb(shade, shade, shade);
                UiRenderer.setDrawColorRgb(shade + 40, shade + 52, shade + 125);
                UiRenderer.drawText(GameCanvas.graphics, new StringBuffer(String.valueOf(slot + 1)).append(".").toString(), x + 3, y + 23, 36);
                // A mode of -1 marks an empty slot, so no label from menuLabelsC is drawn for it.
                if (info.mode != -1) {
                    // Summary mode 1 gets its own label colour, and the mode also indexes
                    // menuLabelsC.
                    if (info.mode == 1) {
                        UiRenderer.setDrawColorRgb(shade + 134, shade + 44, shade + 44);
                    } else {
                        UiRenderer.setDrawColorRgb(shade + 191, shade + 191, shade + 118);
                    }
                    UiRenderer.drawText(GameCanvas.graphics, StringTable.INSTANCE.menuLabelsC[info.mode], x + 21, y + 23, 36);
                }
                UiRenderer.setDrawColorRgb(shade + 40, shade + 52, shade + 125);
                // playTime is stored in milliseconds; 125000 becomes 125 seconds before it is
                // formatted.
                String time = SeededRandomUtil.formatTime((int) (info.playTime / 1000L));
                UiRenderer.drawText(GameCanvas.graphics, time, x + 147, y + 23, 36 + 4);
                UiRenderer.setDrawColorRgb(shade + 205, shade + 205, shade + 205);
                String label;
                // No name means no save; flags 55 has its own labels, a fixed one for one name and
                // stage 1 for any other.
                if (info.name == null) {
                    label = "\u65b0\u6e38\u620f";
                } else if (info.flags == 55) {
                    if (info.name.compareTo("\u53cd\u65d7") == 0) {
                        label = "\u6559\u5b66\u5173";
                    } else {
                        String name = info.name;
                        label = new StringBuffer(String.valueOf(name)).append("(\u7b2c").append(1).append("\u5173)")
                                .toString();
                    }
                } else {
                    String name = info.name;
                    int depth = info.chapter;
                    int flags = info.flags;
                    int stage = 0;
                    // map the saved chapter and map id to the displayed stage number
                    switch (depth) {
                        // Chapters 7 and 8 count from map 23, so flags 25 gives stage 3; chapters
                        // 12 to 14 add 6 to the count from 31, so flags 33 gives stage 9.
                        case 7:
                            stage = flags - 23 + 1;
                            break;
                        case 8:
                            stage = flags - 23 + 1;
                            break;
                        case 9:
                            switch (flags) {
                                case 26:
                                    stage = 5;
                                    break;
                                case 27:
                                    stage = 4;
                                    break;
                                case 28:
                                    stage = 6;
                                    break;
                                // Unlisted flags in chapters 9 to 11 leave stage 0.
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (flags) {
                                case 26:
                                    stage = 5;
                                    break;
                                case 28:
                                    stage = 6;
                                    break;
                                case 29:
                                    stage = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            switch (flags) {
                                case 27:
                                    stage = 5;
                                    break;
                                case 28:
                                    stage = 6;
                                    break;
                                case 30:
                                    stage = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 12:
                            stage = flags - 31 + 1 + 6;
                            if (flags == 99) {
                                stage = 12;
                            }
                            break;
                        case 13:
                            stage = flags - 31 + 1 + 6;
                            break;
                        case 14:
                            stage = flags - 31 + 1 + 6;
                            if (flags == 99) {
                                stage = 22;
                            }
                            break;
                        default:
                            // Any other chapter counts from 48, so flags 50 gives stage 2.
                            stage = flags - 48;
                            break;
                    }
                    label = new StringBuffer(String.valueOf(name)).append("(\u7b2c").append(stage).append("\u5173)").toString();
                }

                // A label up to 140 wide is drawn in place; a wider one is clipped to a box 142
                // wide and, on the selected row only, slides left one pixel per paint.
                if (UiRenderer.textWidth(label) <= 140) {
                    UiRenderer.drawText(GameCanvas.graphics, label, x + 75, y + 30 + 15, 33);
                } else {
                    UiRenderer.setClipRect(GameCanvas.graphics, x + 5, y + 20, 142, 39);
                    if (this.slot == slot) {
                        --this.scrollOffset;
                        // Once the label is fully past, for example below -210 for a width of 200,
                        // it restarts at 140.
                        if (this.scrollOffset < -(UiRenderer.textWidth(label) + 10)) {
                            this.scrollOffset = 140;
                        }

                        UiRenderer.drawText(GameCanvas.graphics, label, x + 5 + this.scrollOffset, y + 30 + 15, 36);
                    } else {
                        UiRenderer.drawText(GameCanvas.graphics, label, x + 5, y + 30 + 15, 36);
                    }

                    // The clip goes back to the full screen so later drawing is not cut.
                    UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
                }
            } else {
                // The third box shows the footer text centred in it.
                UiRenderer.setDrawColorRgb(shade + 73, shade + 97, shade + 130);
                TextRenderer.drawText(this.footerText, button.getCenterX(), button.getCenterY(), 3);
            }
        }

        if (this.showDeleteKey) {
            UiRenderer.setSoftKeys(GameCanvas.getText(3412), this.deleteKeyLabel.text);
        }

        // Setting ready here lets onInput start accepting keys after the first full paint.
        this.ready = true;
    }

}
