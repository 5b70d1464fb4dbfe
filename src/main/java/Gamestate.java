public class Gamestate extends State {
    static Gamestate instance = new Gamestate();
    private int pendingDelay;
    boolean allDone;

    public Gamestate()
    {
        this.pendingDelay = 0;
        this.allDone = false;
    }

    void paint()
    {
        MapRenderer.instance.drawFrame(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        ObjectManager.instance.drawAll(null);
        if (DialogBox.instance.isClosing()) {
            DialogBox.instance.draw();
        }
    }

    final void setMenuSoftKeys()
    {
        if (this instanceof MapScreen) {
            UiRenderer.setSoftKeys(GameCanvas.getText(3412), GameCanvas.getText(3410));
        } else if (this instanceof WorldMapScreen) {
            UiRenderer.setSoftKeys(null, GameCanvas.getText(3410));
        }
    }

    void loadMap(int mapId)
    {
        if (MapRenderer.instance.loadMap(mapId)) {
            MapRenderer.instance.setViewport(0, 0);
        }
    }

    void onInput(int keyCode)
    {
        switch (keyCode) {
        case -5:
            if (DialogBox.instance.isRunning()) {
                DialogBox.instance.onKey(keyCode);
                return;
            }
            break;
        case -6:
            if (ScriptInterpreter.instance.skippable) {
                int i;
                for (i = 0; i < Widget.activeWidgets.size(); i++) {
                    Widget.activeWidgets.get(i);
                }
                ScriptInterpreter interp = ScriptInterpreter.instance;
                if (interp.skippable) {
                    interp.setRegister(12, 1);
                    // skip statements until opcode 79 is reached
                    while (true) {
                        switch (interp.currentMethod.peekUnsignedByte()) {
                        case 78:
                            interp.readByte();
                            continue;
                        case 79:
                            interp.skippable = false;
                            interp.readByte();
                            break;
                        case 100:
                            interp.readByte();
                            DialogBox.instance.close();
                            continue;
                        default:
                            interp.skipStatement();
                            continue;
                        }
                        break;
                    }
                }
                if (DialogBox.instance.isRunning()) {
                    DialogBox.instance.onKey(keyCode);
                    return;
                }
                break;
            }
            if (!DialogBox.instance.isRunning()) {
                int depth = State.current.depth;
                if (depth == 2) {
                    MapScreen mapScreen = (MapScreen) State.current;
                    if (mapScreen.mode == 22) {
                        push(new GameMenuScreen());
                        return;
                    }
                } else if (depth == 3) {
                    push(new GameMenuScreen());
                    return;
                }
            }
            break;
        default:
            break;
        }
    }

    void onEvent(int eventCode)
    {
    }

    final void enter()
    {
        Gamestate.instance = this;
        this.pendingDelay = 0;
        DialogBox.instance.close();
    }

    static void removeFinished()
    {
        int i = Widget.activeWidgets.size();
        while (i-- > 0) {
            Widget w = (Widget) Widget.activeWidgets.get(i);
            if (w.enabled) w = null;
            
            Widget.activeWidgets.remove(w);
        }
    }

    private static void queueCountdown(int ticks)
    {
        Countdown c = new Countdown();
        c.remaining = ticks;
        Widget.activeWidgets.add(c);
    }

    boolean processFreeCommand(int command)
    {
        boolean finished = false;
        System.out.println(new StringBuffer("Gamestate.processFreeCommand() _s cmd : ").append(command).toString());
        switch (command) {
        case 25:
            ScriptInterpreter.instance.advance(10);
            ScriptInterpreter.instance.lastResult = ChoiceScreen.chosenIndex;
            finished = true;
            break;

        case 35:
            int handle = ScriptInterpreter.instance.getRegister(11);
            ScriptInterpreter.instance.advance(10);
            ScriptInterpreter.instance.startScript(handle, 0);
            finished = false;
            break;

        case 36:
            int actorId = ScriptInterpreter.instance.readInt();
            int itemId = ScriptInterpreter.instance.readInt();
            int amount = ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(4);

            PlayerCharacter pc = (PlayerCharacter) PartyRoster.instance.findById(actorId);
            if (pc == null) {
                pc = (PlayerCharacter) ObjectManager.instance.findByKind(actorId);
            }

            SkillSet cells = EquipStatCalculator.getSkills(pc);
            if (amount > 0) {
                cells.addSkillLevels(itemId, amount);
            } else {
                int loss = -amount;
                Skill cell = cells.findSkill(itemId);
                if (cell != null) {
                    cell.level -= loss;
                    if (cell.level < 0) {
                        cell.level = 0;
                    }
                    if (cell.totalLevel() == 0) {
                        cells.skills.remove(cell);
                        cell.clearSlots();
                    }
                }
            }
            EquipStatCalculator.instance.recalculate(pc);
            finished = true;
            break;

        case 37:
            DialogBox.instance.close();
            Gamestate.this.activated = true;
            int ticks = ScriptInterpreter.instance.readInt();
            queueCountdown(ticks);
            this.pendingDelay = ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(6);
            finished = false;
            break;

        case 38:
            TextBuilder label = ScriptInterpreter.instance.readString();
            pushWarningNotice(label);
            ScriptInterpreter.instance.advance(8);
            finished = false;
            break;

        case 39:
            ScriptInterpreter.instance.readString();
            ScriptInterpreter.instance.readString();
            ScriptInterpreter.instance.readString();
            ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.readInt();
            finished = true;
            break;

        case 40:
            ScriptInterpreter.instance.advance(10);
            if (ScriptInterpreter.instance.scriptId == 9421 && GameGlobals.introStage == 2) {
                ScriptInterpreter.instance.scriptId = 9202;
                GameGlobals.introStage = 3;
            }

            push(new SaveSlotMenu(3));
            finished = false;
            if (GameGlobals.introStage == 3) {
                ScriptInterpreter.instance.scriptId = 9421;
                GameGlobals.introStage = 4;
            }
            break;

        case 41:
            ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(8);
            GameSession.updatePlayTime(GameSession.saveHeader);
            if (GameSession.saveHeader.mode == 0) {
                if (SaveData.data.clearState <= 0) {
                    SaveData.data.clearState = 1;
                }
            } else {
                SaveData.data.clearState = 2;
            }
            GameSession.saveHeader.flags = 99;
            GameSession.instance.persist();
            SaveData.instance.save();
            GameSession.instance.setScreen(new TitleScreen());
            finished = false;
            break;

        case 42:
            TextBuilder mapLabel = ScriptInterpreter.instance.readString();
            MapRenderer.setLabel(mapLabel);
            ScriptInterpreter.instance.advance(8);
            finished = true;
            break;

        case 43:
            ScriptInterpreter.instance.advance(10);
            SaveSlotMenu.deleteSlot(SaveData.instance.slot);
            SaveSlotMenu.deleteSlot(SaveData.instance.slot + 2);
            finished = true;
            break;

        case 44:
            int counterId = ScriptInterpreter.instance.readInt();
            int counterValue = ScriptInterpreter.instance.readInt();
            int counterFlag = ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(4);
            SaveData.instance.addBonusItem(counterId, counterValue, counterFlag);
            finished = true;
            break;

        default:
            break;
        }
        return finished;
    }

    boolean processExtendedCommand(int command)
    {
        boolean result = true;
        switch(command) {
            case 0x10:
                result = processFreeCommand(ScriptInterpreter.instance.readInt());
                break;
                
            case 0x28: {
                int spawnType = ScriptInterpreter.instance.readInt();
                int spawnX = ScriptInterpreter.instance.readInt();
                int spawnY = ScriptInterpreter.instance.readInt();
                int width = ScriptInterpreter.instance.readInt();
                int height = ScriptInterpreter.instance.readInt();
                if(GameSession.saveHeader.mode == 1)
                    spawnX += 2;
                ScriptInterpreter.instance.lastResult = spawnUnit(spawnType, spawnX, spawnY, width, height);
                result = true;
                break;
            }
                
            case 0x29: {
                int filter = ScriptInterpreter.instance.readInt();
                ObjectManager manager = ObjectManager.instance;
                int count = manager.size();
                while(count-- > 0)
                {
                    Entity entity = (Entity)manager.get(count);
                    if(entity.asActor() == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!PlayerCharacter.isVisited(1, entity.tile))
                            entity = null;
                    } else
                    if(filter == -2)
                    {
                        if(!PlayerCharacter.isSeen(1, entity.tile))
                            entity = null;
                    } else
                    if(filter != entity.subtype)
                        entity = null;
                    if(entity != null)
                        manager.discard(entity);
                }
                result = true;
                break;
            }
                
            case 0x2a: {
                int filter = ScriptInterpreter.instance.readInt();
                int group = ScriptInterpreter.instance.readInt();
                VectorList list = ObjectManager.instance;
                int count = list.size();
                while(count-- > 0)
                {
                    Entity entity = (Entity)list.get(count);
                    if(entity.asActor() == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!entity.isFirstSlot(1))
                            entity = null;
                    } else
                    if(filter == -2)
                    {
                        if(!entity.isPassable(1))
                            entity = null;
                    } else
                    if(filter != entity.subtype)
                        entity = null;
                    if(entity != null)
                        entity.group = group;
                }
                result = true;
                break;
            }
                
            case 0x2e: {
                int filterValue = ScriptInterpreter.instance.readInt();
                int direction = ScriptInterpreter.instance.readInt();
                short filter = (short)filterValue;
                VectorList list = ObjectManager.instance;
                int count = list.size();
                while(count-- > 0)
                {
                    Entity actor = ((Entity)list.get(count)).asActor();
                    if(actor == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!actor.isFirstSlot(1))
                            actor = null;
                    } else
                    if(filter == -2)
                    {
                        if(!actor.isPassable(1))
                            actor = null;
                    } else
                    if(filter != actor.subtype)
                        actor = null;
                    if(actor != null)
                        actor.setDirection(direction);
                }
                result = true;
                break;
            }
                
            case 0x2f: {
                int layer = ScriptInterpreter.instance.readInt();
                int tileId = ScriptInterpreter.instance.readInt();
                int flag = ScriptInterpreter.instance.readInt();
                PlayerCharacter.setVisited(layer, tileId, flag == 1);
                PlayerCharacter.setSeen(layer, tileId, flag != 1);
                result = true;
                break;
            }
                
            case 0x30: {
                int filter = ScriptInterpreter.instance.readInt();
                int tile = ScriptInterpreter.instance.readInt();
                VectorList mapobjs = ObjectManager.instance;
                int objcurr = mapobjs.size();
                while(objcurr-- > 0)
                {
                    Entity mapobj = (Entity)mapobjs.get(objcurr);
                    if(mapobj == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!mapobj.setFrame(1))
                            mapobj = null;
                    } else
                    if(filter == -2)
                    {
                        if(!mapobj.isPassable(1))
                            mapobj = null;
                    } else
                    if(filter != mapobj.subtype)
                        mapobj = null;
                    if(mapobj != null)
                        mapobj.tile = tile;
                }
                result = true;
                break;
            }
                
            case 0x31: {
                int memberId = ScriptInterpreter.instance.readInt();
                int spawnx = ScriptInterpreter.instance.readInt();
                int spawny = ScriptInterpreter.instance.readInt();
                ShortPoint spawnpos = new ShortPoint(0, 0);
                spawnpos.x = (short)spawnx;
                spawnpos.y = (short)spawny;
                PlayerCharacter ownerpc = (PlayerCharacter)PartyRoster.instance.findById(memberId);
                if(ownerpc == null) {
                    result = true;
                    break;
                }
                ownerpc.setDirection(1);
                PartyRoster.activate(ownerpc, spawnpos);
                ownerpc.wasInteracting = true;
                result = true;
                break;
            }
                
            case 0x32: {
                int spawnkind = ScriptInterpreter.instance.readInt();
                int leaderid = ScriptInterpreter.instance.readInt();
                int spawnx = ScriptInterpreter.instance.readInt();
                int spawny = ScriptInterpreter.instance.readInt();
                PlayerCharacter spawnowner = (PlayerCharacter)ObjectManager.instance.spawn(1, spawnkind, 0, spawnx, spawny);
                TurnQueue.instance.add(spawnowner);
                spawnowner.setDirection(1);
                spawnowner.setFollower((PlayerCharacter)PartyRoster.instance.findById(leaderid));
                result = true;
                break;
            }
                
            case 0x33: {
                int filter = ScriptInterpreter.instance.readInt();
                VectorList maplist = ObjectManager.instance;
                int mapcnt = maplist.size();
                Entity mapobj;
                while(mapcnt-- > 0)
                {
                    mapobj = (Entity)maplist.get(mapcnt);
                    if(mapobj.asActor() == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!PlayerCharacter.isVisited(1, mapobj.tile))
                            mapobj = null;
                    } else
                    if(filter == -2)
                    {
                        if(!PlayerCharacter.isSeen(1, mapobj.tile))
                            mapobj = null;
                    } else
                    if(filter != mapobj.subtype)
                        mapobj = null;
                    if(mapobj != null)
                        mapobj.disable();
                }

                UnitsIdleWait stageintro = new UnitsIdleWait();
                Widget.activeWidgets.add(stageintro);
                result = false;
                break;
            }
                
            case 0x34: {
                int actorKind = ScriptInterpreter.instance.readInt();
                int cellId = ScriptInterpreter.instance.readInt();
                ActionGate transition = new ActionGate();
                transition.finished = false;
                transition.actor = (PlayerCharacter)ObjectManager.instance.findByKind(actorKind);
                Skill unit = new Skill();
                unit.init(cellId, 1, 0);
                transition.actor.locked = true;
                transition.actor.selectSkill(unit, true);
                unit.clearSlots();
                transition.actor.triggerCheck();
                Widget.activeWidgets.add(transition);
                result = false;
                break;
            }
                
            case 0x35: {
                int filter = ScriptInterpreter.instance.readInt();
                int targetX = ScriptInterpreter.instance.readInt();
                int targetY = ScriptInterpreter.instance.readInt();
                VectorList list = ObjectManager.instance;
                int count = list.size();
                while(count-- > 0)
                {
                    Entity entity = (Entity)list.get(count);
                    if(entity.asActor() == null)
                        continue;
                    if(filter == -1)
                    {
                        if(!entity.isFirstSlot(1))
                            entity = null;
                    } else
                    if(filter == -2)
                    {
                        if(!entity.isPassable(1))
                            entity = null;
                    } else
                    if(filter != entity.subtype)
                        entity = null;
                    if(entity != null)
                        entity.spawnBullet(targetX, targetY, entity.direction, 2, 1, 0);
                }

                UnitsIdleWait stageintro = new UnitsIdleWait();
                Widget.activeWidgets.add(stageintro);
                result = false;
                break;
            }
                
            case 0x36: {
                int kind = ScriptInterpreter.instance.readInt();
                int posX = ScriptInterpreter.instance.readInt();
                int posY = ScriptInterpreter.instance.readInt();
                ObjectManager manager = ObjectManager.instance;
                Entity actor = manager.getActorByKind(kind);
                if(actor == null) {
                    manager.spawn(1, kind, 1, posX, posY);
                } else {
                    ShortPoint pos = new ShortPoint(0, 0);
                    pos.x = (short)posX;
                    pos.y = (short)posY;
                    // the actor leaves its cell for the free one nearest pos, which is then marked
                    actor.unregister();
                    actor.findFreeSpot(pos);
                    actor.markDirty();
                }
                result = true;
                break;
            }
                
            case 0x3c:
                PartyRoster.instance.addMember(ScriptInterpreter.instance.readInt());
                result = true;
                break;
                
            case 0x3d:
                PartyRoster.instance.removeMember(ScriptInterpreter.instance.readInt());
                result = true;
                break;
                
            case 0x3e:
                PartyRoster.instance.moveBetween(ScriptInterpreter.instance.readInt(), true);
                result = true;
                break;
                
            case 0x3f:
                PartyRoster.instance.moveBetween(ScriptInterpreter.instance.readInt(), false);
                result = true;
                break;
                
            case 0x60:
                for (int mapCode = 1901; mapCode < 2000; mapCode++) {
                    int imageIndex = SeededRandomUtil.mapCodeToIndex(mapCode);
                    if (imageIndex >= 0) { 
                        GameCanvas.images[imageIndex] = null;
                    }
                }
                DialogBox.instance.restart(1);
                result = true;
                break;
                
            case 0x61: {
                if (this.pendingDelay > 0) {
                    queueCountdown(this.pendingDelay);
                    this.pendingDelay = 0;
                    ScriptInterpreter.instance.advance(-1);
                    result = false;
                } else {
                    int portraitId = ScriptInterpreter.instance.readInt();
                    int alignFlag = ScriptInterpreter.instance.readInt();
                    TextBuilder chatText = ScriptInterpreter.instance.readString();
                    DialogBox.instance.show(portraitId, alignFlag, chatText);
                    result = false;
                }
                break;
            }
                
            case 0x63: {
                TextBuilder chatText = ScriptInterpreter.instance.readString();
                DialogBox.instance.open(chatText);
                result = false;
                break;
            }
                
            case 0x64:
                DialogBox.instance.close();
                Gamestate.this.activated = true;
                result = true;
                break;
                
            case 0x65: {
                ChoiceScreen.initialChoice = ScriptInterpreter.instance.readInt();
                ChoiceScreen choiceMenu = new ChoiceScreen();
                choiceMenu.active = true;
                for(int idx = 0; idx < 5; idx++) {
                    TextBuilder menuItem = ScriptInterpreter.instance.readString();
                    TextBuilder choiceItem = new TextBuilder(menuItem.text.replace('\n', '\u0000'));
                    if(menuItem.length > 0)
                    {
                        choiceMenu.itemList.add(choiceItem);
                        TextBlock textBlock = TextRenderer.instance.wrapText(new TextBlock(), 166, 2, choiceItem.text.replace('\n', '\u0000'));
                        choiceMenu.itemCount++;
                        choiceMenu.itemOffsets[choiceMenu.itemCount] = choiceMenu.itemOffsets[choiceMenu.itemCount] + textBlock.height;
                        choiceMenu.itemOffsets[choiceMenu.itemCount + 1] = choiceMenu.itemOffsets[choiceMenu.itemCount];
                    }
                }
                choiceMenu.setListMode(0);
                push(choiceMenu);
                result = false;
                break;
            }
                
            case 0x6d:
                result = runAction((byte)ScriptInterpreter.instance.readInt());
                break;
                
            case 0x71:
                push(new ChapterTitleScreen());
                result = false;
                break;
                
            case 0x7a: {
                int ticks = ScriptInterpreter.instance.readInt();
                if (ticks > 0) {
                    queueCountdown(ticks);
                    result = false;
                } else {
                    result = true;
                }
                break;
            }
                
            case 0x7c:
                ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.readInt();
                result = true;
                break;
                
            case 0x7d: {
                WaitTask wait = new WaitTask();
                Widget.activeWidgets.add(wait);
                if (!ScriptInterpreter.instance.skippable) {
                    pushWarningNotice(TextBuilder.of("skip\uBC94\uC704 \uB0B4\uC5D0\nsound_wait() \uC874\uC7AC\uD568."));
                }
                result = false;
                break;
            }
                
            case 0x7e:
                result = true;
                break;
                
            case 0x8a: {
                TextBuilder chatText = ScriptInterpreter.instance.readString();
                pushWarningNotice(chatText);
                result = false;
                break;
            }
                
            case 0x8b: {
                int itemId = ScriptInterpreter.instance.readInt();
                ItemStack item = Inventory.findItem(itemId);
                if(item != null) {
                    ScriptInterpreter.instance.lastResult = item.quantity;
                } else {
                    ScriptInterpreter.instance.lastResult = 0;
                }
                result = true;
                break;
            }
                
            case 0x8c: {
                int itemId = ScriptInterpreter.instance.readInt();
                int quantityLoss = ScriptInterpreter.instance.readInt();
                Inventory.instance.consumeItem(Inventory.findItem(itemId), quantityLoss);
                result = true;
                break;
            }
                
            case 0x8d: {
                int itemId = ScriptInterpreter.instance.readInt();
                int quantityGain = ScriptInterpreter.instance.readInt();
                Inventory.instance.addItem(itemId, quantityGain);
                result = true;
                break;
            }
                
            case 0x8e:
                GameSession.chatState = null;
                GameSession.chatState = ScriptInterpreter.instance.readString();
                result = true;
                break;
                
            case 0x95:
                ScriptInterpreter.instance.advance(2);
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    boolean runAction(byte action)
    {
        return false;
    }

    final boolean updateWidgetsAndScript()
    {
        if (Widget.hasWidgets()) {
            boolean widgetsFinished = true;
            int pendingWidgets = Widget.activeWidgets.size();
            while (pendingWidgets-- > 0) {
                Widget w = (Widget) Widget.activeWidgets.get(pendingWidgets);
                if (!w.update()) {
                    widgetsFinished = false;
                }
                if (w.isFinished()) {
                    Widget.activeWidgets.remove(w);
                }
            }
            this.allDone = widgetsFinished;
            if (!ScriptInterpreter.instance.waiting) {
                return false;
            }
            
            // a queued Countdown keeps the script waiting
            Countdown candidate = null;
            for (int i = Widget.activeWidgets.size(); i-- > 0;) {
                Widget w = (Widget) Widget.activeWidgets.get(i);
                if (w instanceof Countdown) {
                    candidate = (Countdown) w;
                    break;
                }
            }

            if (candidate != null) {
                return false;
            }
        }
        if (ScriptInterpreter.instance.suspended) {
            this.allDone = ScriptInterpreter.instance.runStep();
            return this.allDone;
        }
        this.allDone = true;
        return true;
    }

    boolean writeState(ByteWriter out)
    {
        return true;
    }

    boolean readState(ByteReader input)
    {
        return true;
    }

    void onEnter()
    {
    }

    void onPause()
    {
    }

    static int spawnUnit(int spawnType, int spawnX, int spawnY, int width, int height)
    {
        PlayerCharacter plyr = (PlayerCharacter)ObjectManager.instance.spawn(1, spawnType, spawnX, spawnY, width);
        plyr.setMode(height);
        EquipStatCalculator.instance.recalculate(plyr);
        TurnQueue.instance.add(plyr);
        return plyr.uniqueId;
    }
}
