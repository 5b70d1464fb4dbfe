public final class ListPage extends State {
    private VectorList records;
    private int mode;
    private Rect bounds;
    private static int iconSize = 21;
    private static int panelHeight = 143;
    static Object lastResult;
    private int state;
    private TextBuilder detailText;
    private int firstIndex;
    private int selectedIndex;
    private int count;
    private int pageSize;
    private int footerHeight;
    private int availableMp;
    private PlayerCharacter context;
    private SpriteCanvas highlightSprite;

    private int rowPitch() {
        return (panelHeight - 4 + 2 - footerHeight) / pageSize;
    }

    public ListPage(int mode, int x, int y, PlayerCharacter context, int selected) {
        bounds = new Rect();
        pageSize = -1;
        footerHeight = -1;

        records = null;
        detailText = null;
        this.mode = mode;
        state = 0;
        int posY = y;
        int posX = x;
        switch (this.mode) {
            case 1:
                posY -= panelHeight - 1;
                break;
            case 2:
                posX -= 80;
                posY -= panelHeight / 2;
                break;
            case 3:
                posX -= 159;
                posY -= panelHeight - 1;
                break;
        }
        if (posX < 0) {
            posX = 0;
        } else if (posX + 160 > GameCanvas.screenWidth) {
            posX = GameCanvas.screenWidth - 160;
        }
        bounds.left = posX;
        bounds.top = posY;
        bounds.right = posX + 160;
        bounds.bottom = posY + panelHeight;
        lastResult = new Integer(-2);
        this.context = context;
        availableMp = this.context.stats.mp;
        if (pageSize < 3) {
            pageSize = 6;
            resetScroll();
        }
        if (selected != -1) {
            this.selectedIndex = selected;
        }
        firstIndex = this.selectedIndex / pageSize * pageSize;
        highlightSprite = UiRenderer.createSprite(1042);
    }

    final void onEnter() {
    }

    final void onPause() {
        highlightSprite.image = null;
        highlightSprite = null;
    }

    private void loadText() {
        detailText = null;
        switch (mode) {
            case 1:
            case 2:
            case 3:
                ListEntry entry = (ListEntry) records.get(selectedIndex);
                detailText = new TextBuilder(entry.getDescription().text.replace('\n', '\u0000'));
                break;
        }
    }

    private boolean moveCursor(int key) {
        int prev = selectedIndex;

        switch (key) {
            case -2:
                if (selectedIndex + 1 < count) {
                    selectedIndex++;
                    if (selectedIndex - firstIndex >= pageSize) {
                        firstIndex += pageSize;
                    }
                }
                break;
            case -1:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < firstIndex) {
                        firstIndex -= pageSize;
                    }
                }
                break;
            case -4:
                if (selectedIndex + pageSize < count) {
                    selectedIndex += pageSize;
                    firstIndex += pageSize;
                } else {
                    selectedIndex = count - 1;
                    firstIndex = selectedIndex / pageSize * pageSize;
                }
                break;
            case -3:
                if (selectedIndex > pageSize) {
                    selectedIndex -= pageSize;
                    firstIndex -= pageSize;
                } else {
                    selectedIndex = 0;
                    firstIndex = 0;
                }
                break;
        }

        if (prev != selectedIndex) {
            loadText();
            return true;
        }
        return false;
    }

    private void resetScroll() {
        pageSize = 6;
        footerHeight = 10;
        firstIndex = selectedIndex / pageSize * pageSize;
    }

    final void onAction(int key) {
        switch (state) {
            case 3:
                if (moveCursor(key)) {
                    break;
                }

                switch (key) {
                    case -7:
                        lastResult = new Integer(-1);
                        setState(5);
                        break;
                    case -6:
                        if (pageSize == 6) {
                            pageSize = 3;
                            footerHeight = 70;
                            firstIndex = selectedIndex / pageSize * pageSize;
                            break;
                        }
                        resetScroll();
                        setState(4);
                        break;
                    case -5:
                        Skill unit;
                        switch (mode) {
                            case 1:
                                int groupValue = (unit = (Skill) records.get(selectedIndex)).getGroup();

                                if (availableMp >= groupValue) {
                                    lastResult = unit.copy();
                                    break;
                                }
                                pushNotice(new TextBuilder(TextAndConstants.loadString(182).text));
                                return;
                            case 2:
                                lastResult = ((Skill) records.get(selectedIndex)).copy();
                                break;
                            case 3:
                                ItemStack item = (ItemStack) records.get(selectedIndex);
                                lastResult = new Integer(item.typeId);
                                break;
                        }
                        setState(5);
                        break;
                }
                break;
            case 4:
                if (moveCursor(key)) {
                    break;
                }

                switch (key) {
                    case -7:
                    case -5:
                        setState(3);
                        break;
                    case 42:
                        setState(3);
                        break;
                }
                break;
        }
    }

    private boolean setState(int next) {
        lbl:
        while (true) {
            while (true) {
                state = next;

                switch (next) {
                    case 1:
                        switch (mode) {
                            case 1: {
                                SkillSet cells = context.stats.skills;
                                UsableSkillFilter filter = new UsableSkillFilter();
                                FilteredIterator filtered = new FilteredIterator();
                                filtered.setup(cells.skills.newCursor(), filter);

                                records = new VectorList();
                                records.kind = 1;
                                while (filtered.hasNext()) {
                                    Skill skill = ((Skill) filtered.next()).copy();

                                    records.add(skill);
                                }

                                if (records.size() <= 0) {
                                    setState(5);
                                    pushNotice(TextAndConstants.loadString(291));
                                    return false;
                                }

                                SeededRandomUtil.INSTANCE.sortList(records, 0);
                                break;
                            }
                            case 2: {
                                int index = 0;
                                records = new VectorList();
                                records.kind = 1;

                                SkillSet items = EquipStatCalculator.getSkills(context);
                                byte[] codes = context.recentHistory;
                                byte code;
                                // the code list ends with -1
                                for (; (code = codes[index]) != -1; index++) {
                                    int cell = 0;
                                    int typeId;
                                    for (; cell < ClassHistoryEntry.iconC.columnCount && ClassHistoryEntry.iconC.hasCell(code, cell) &&
                                            (typeId = ClassHistoryEntry.iconC.getValue(code, cell++)) != -1; ) {
                                        int level = ClassHistoryEntry.iconC.getValue(code, cell++);
                                        Skill prev = items.findSkill(typeId);
                                        int k = records.size();

                                        do {
                                            if (k-- <= 0) {
                                                int newLevel;
                                                if (prev == null) {
                                                    newLevel = 1;
                                                } else {
                                                    if (prev.getLevel() >= level) {
                                                        break;
                                                    }

                                                    newLevel = prev.getLevel() + 1;
                                                }

                                                Skill created;
                                                (created = new Skill()).init(typeId, newLevel, 0);
                                                records.add(created);
                                                break;
                                            }
                                        } while (((Skill) records.get(k)).typeId != typeId);
                                    }
                                }

                                if (records.size() <= 0) {
                                    context.turnPending = true;
                                    next = 5;
                                    continue lbl;
                                }

                                SeededRandomUtil.INSTANCE.sortList(records, 0);
                                break;
                            }
                            case 3:
                                records = Inventory.queryByCategory(3);
                                if (records.isEmpty()) {
                                    setState(5);
                                    pushWarningNotice(TextAndConstants.loadString(292));
                                    return false;
                                }
                                break;
                        }

                        count = records.size();
                        next = 2;
                        continue lbl;
                    case 4:
                        loadText();
                        break;
                    case 5:
                        if (mode == 2) {
                            if (lastResult.equals(new Integer(-1))) {
                                pushWarningNotice(TextAndConstants.loadString(293));
                                setState(3);
                                return false;
                            }

                            if (lastResult.equals(new Integer(-2))) {
                                next = 6;
                                continue lbl;
                            }
                        }
                        break;
                    case 6:
                        System.gc();
                        pop();
                        return false;
                }

                return true;
            }
        }
    }

    final boolean update() {
        switch (state) {
            case 0:
                return setState(1);
            case 2:
                return setState(3);
            case 5:
                return setState(6);
        }
        return true;
    }

    private void drawHeader() {
        SpriteCanvas.setState(0, 0);

        UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(0, 88, 178));
        UiRenderer.drawRectOutline(GameCanvas.graphics, bounds.left, bounds.top, SpriteCanvas.width(bounds) - 1,
                SpriteCanvas.height(bounds) - 1);

        SpriteCanvas.setState(1, 70);
        UiRenderer.fillAlphaRect(bounds.left + 1, bounds.top + 1, SpriteCanvas.width(bounds) - 2, SpriteCanvas.height(bounds) - 2, 0, 70);

        SpriteCanvas.setState(0, 0);
    }

    final void paint() {
        redrawParents();
        BlendState saved = SpriteCanvas.getState();

        UiRenderer.setClipRect(GameCanvas.graphics, bounds.left, bounds.top, SpriteCanvas.width(bounds) - 1,
                SpriteCanvas.height(bounds) - 1);

        switch (state) {
            case 3:
                drawHeader();
                ListPage self = this;
                BlendState savedInner = SpriteCanvas.getState();

                int offset = 0;
                SpriteCanvas.setState(0, 0);

                UiRenderer.setDrawColor(0);
                UiRenderer.fillScreenRect(self.bounds.left + 3, self.bounds.bottom - self.footerHeight,
                        SpriteCanvas.width(self.bounds) - 5, self.footerHeight - 3);
                UiRenderer.setSoftKeys(GameCanvas.getText(3412), GameCanvas.getText(3414));

                UiRenderer.setDrawColorRgb(0, 88, 179);
                UiRenderer.fillScreenRect(self.bounds.left + 43, self.bounds.bottom - self.footerHeight + 3, 78, 1);
                if (self.firstIndex != 0) {
                    int rows = (self.count + self.pageSize - 1) / self.pageSize;
                    int row = self.firstIndex / self.pageSize;
                    offset = 43 * row / (rows - 1);
                }

                UiRenderer.setDrawColorRgb(69, 161, 255);
                UiRenderer.fillScreenRect(self.bounds.left + 43 + offset, self.bounds.bottom - self.footerHeight + 2, 36, 3);

                switch (self.mode) {
                    case 1:
                    case 2:
                    case 3:
                        int visible;
                        if ((visible = self.count - self.firstIndex) > self.pageSize) {
                            visible = self.pageSize;
                        }

                        for (int row = 0; row < visible; row++) {
                            ListEntry entry = (ListEntry) self.records.get(self.firstIndex + row);
                            int rowTop = self.bounds.top + 4 + row * self.rowPitch();
                            int rowMid = rowTop + self.rowPitch() / 2;

                            SpriteCanvas.setState(0, 0);
                            if (self.firstIndex + row == self.selectedIndex) {
                                SpriteCanvas.setState(2, 0);

                                int barX = self.bounds.left + 157 - 109;
                                if (self.mode == 3) {
                                    self.highlightSprite.drawRegion(barX, rowMid - iconSize / 2, 0, 0, 109, 13);
                                    self.highlightSprite.drawRegion(barX, rowMid - iconSize / 2 + (iconSize - 13), 0, 0, 109, 13);
                                } else {
                                    self.highlightSprite.drawRegion(barX, rowMid - iconSize / 2, 0, 0, 109, 13);
                                    self.highlightSprite.drawRegion(barX, rowMid - iconSize / 2 + (iconSize - 13), 0, 0,
                                            109, 13);
                                }

                                UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth,
                                        UiRenderer.screenHeight);
                            }

                            entry.drawIcon(self.bounds.left + 3, rowMid, 2);
                            if (self.mode == 1) {
                                entry.drawFrame(self.bounds.left + 3, rowMid, 2);
                            }

                            UiRenderer.setDrawColor(16777215);
                            TextBuilder line = entry.getName();
                            TextRenderer.instance.drawLeft(line, self.bounds.left + 21, rowMid, 300, 2, 6);
                            line.assignTextTo(line, "");

                            switch (self.mode) {
                                case 1:
                                    line.appendInt(((Skill) entry).getGroup());
                                    break;
                                case 2:
                                    line.appendInt(((Skill) entry).getLevel());
                                    line.appendText("级");
                                    break;
                                case 3:
                                    line.appendInt(((ItemStack) entry).quantity);
                                    break;
                            }

                            SpriteCanvas.setState(5, SeededRandomUtil.packRgbAlt(210, 207, 135));
                            TextRenderer.instance.drawLeft(line, self.bounds.right - 3 - 2, rowMid, 300, 2, 10);
                        }

                        if (self.pageSize == 3) {
                            TextBlock block = new TextBlock();
                            int blockW = SpriteCanvas.width(self.bounds) - 10;
                            int blockH = self.footerHeight - 3 - 7;

                            ListEntry entry = (ListEntry) self.records.get(self.selectedIndex);
                            TextBuilder line = new TextBuilder(entry.getSummary().text.replace('\n', '\u0000'));

                            SpriteCanvas.setState(0, 0);
                            UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(210, 207, 135));

                            TextRenderer.instance.wrapText(block, blockW, 1, line.text);

                            int gap = (blockH - block.count * TextRenderer.lineSpacing) / (block.count + 1);

                            TextRenderer.instance.drawLeft(line, self.bounds.left + 5, self.bounds.bottom - blockH + gap,
                                    blockW, gap, 4);
                        }
                }

                SpriteCanvas.applyState(savedInner);
                break;
            case 4:
                drawHeader();
                self = this;
                switch (mode) {
                    case 1:
                    case 2:
                    case 3:
                        ListEntry entry;
                        (entry = (ListEntry) self.records.get(self.selectedIndex)).drawIcon(
                                SpriteCanvas.centerX(self.bounds) - 8, self.bounds.top + 4, 20);
                        UiRenderer.setDrawColor(16777215);
                        TextRenderer.instance.drawCentered(self.detailText, SpriteCanvas.centerX(self.bounds),
                                self.bounds.top + 8 + 16, SpriteCanvas.width(self.bounds) - 6, 1, 2);
                        SpriteCanvas.applyState(saved);
                        return;
                    default:
                        SpriteCanvas.applyState(saved);
                        return;
                }
            default:
                break;
        }

        SpriteCanvas.applyState(saved);
    }

    final void redraw() {
    }

}
