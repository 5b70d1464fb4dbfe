/**
 * Represents one inventory stack as a type id and a quantity, and parses most other attributes on
 * demand from the string columns of row typeId in GameData.itemTable. setType and read both
 * rebuild a cached stat description from the row's slot columns. For types 141 to 144, setType
 * also draws a second item from a weighted loot table; that table is loaded lazily into a static
 * field and dropped after the roll. read and write stream the same fields in the same order, and
 * include the secondary pair only for those types. Icon sheets and kind names are shared statics,
 * filled by the first constructor and by initNames.
 */
public final class ItemStack extends ListEntry {
    /**
     * 23 entries, indexed by the kind column (getKind) in the tooltips.
     */
    private static TextBuilder[] kindNames;
    /**
     * Capped at 99 by addQuantity, pinned to 1 for type 149, and reset to 1 by every setType call.
     */
    int quantity;
    /**
     * Row index into GameData.itemTable and GameData.itemDescriptions; setType truncates it to a
     * short, and it is streamed as a short.
     */
    int typeId;
    /**
     * Together with secondaryQuantity, only read and written for types where isSpecialType holds.
     */
    int secondaryType;
    int secondaryQuantity;
    /**
     * Cached stat line; buildDescription sets it to null while it rebuilds and stores the finished
     * builder at the end.
     */
    private TextBuilder description;
    /**
     * Eight texts (3391 to 3398) loaded on every construction; a %h token picks one as bonus minus
     * 5.
     */
    private String[] labels;
    /**
     * Five sheets from sprites 4041 to 4045, loaded by the first constructor that finds the array
     * null.
     */
    private static SpriteCanvas[] iconSheets;
    /**
     * Null between rolls; rollLoot and the setType call that loaded it both set it back to null.
     */
    private static RecordTable lootTable;
    public ItemStack() {
        this.labels = new String[] { GameCanvas.getText(3391), GameCanvas.getText(3392), GameCanvas.getText(3393), GameCanvas.getText(3394), GameCanvas.getText(3395), GameCanvas.getText(3396), GameCanvas.getText(3397), GameCanvas.getText(3398) };
        this.description = null;
        if (ItemStack.iconSheets == null) {
            ItemStack.iconSheets = new SpriteCanvas[5];
            for (int i = 0; i < 5; ++i) {
                // Sheet i comes from sprite 4041 + i, the same id drawIcon builds for sheets
                // outside this cache.
                ItemStack.iconSheets[i] = UiRenderer.createSprite(i + 4041);
            }
        }
    }
    
    static boolean isSpecialType(final ItemStack item) {
        // Types 141 to 144 carry a second item rolled from the loot table and saved with it.
        return 141 <= item.typeId && item.typeId <= 144;
    }
    
    /**
     * Fills all 23 entries from strings 59 to 81, last entry first; until this runs, every entry
     * is null.
     */
    static void initNames() {
        for (int i = ItemStack.kindNames.length; i-- > 0; ItemStack.kindNames[i] = TextAndConstants.loadString(i + 59)) {}
    }
    
    static int compareByType(final ItemStack a, final ItemStack b) {
        // Ids fit in a short, so the difference cannot overflow; the result is negative when a has
        // the lower id.
        return a.typeId - b.typeId;
    }
    
    /**
     * Row columns used by this class: 0 name, 1 icon id, 2 kind, 3 shop tab, 4 bag category, 5
     * colour flag, 7 range, 8 price, 9 category, 10 stack flag, then slot and bonus pairs from 12
     * on.
     */
    final int getBagCategory() {
        return Integer.parseInt(GameData.itemTable[this.typeId][4]);
    }
    
    final int getKind() {
        return Integer.parseInt(GameData.itemTable[this.typeId][2]);
    }
    
    final int getShopTab() {
        return Integer.parseInt(GameData.itemTable[this.typeId][3]);
    }
    
    final TextBuilder getName() {
        return RecordTable.toText(GameData.itemTable[this.typeId][0]);
    }
    
    final int getColor() {
        if (1 == Integer.parseInt(GameData.itemTable[this.typeId][5])) {
            // A flag of 1 gives the packed colour (255, 217, 62); any other value gives 16777215,
            // which is 0xFFFFFF, white.
            return SeededRandomUtil.packRgb(255, 217, 62);
        }
        return 16777215;
    }
    
    /**
     * Slot i sits in column 12 + 2i, and its bonus sits in the next column (getBonus); for
     * example, i = 1 reads column 14 and its bonus in 15. Returns -1 when the row has no such
     * column, which ends the loop in buildDescription.
     */
    final int getSlotValue(final int i) {
        final int typeId = this.typeId;
        final int column = 12 + i * 2;
        final String[][] itemTable = GameData.itemTable;
        int inRange = 0;
        check: {
            if (typeId < itemTable.length && column < itemTable[typeId].length) {
                inRange = 1;
                break check;
            }
            inRange = 0;
        }
        if (inRange != 0) {
            return Integer.parseInt(GameData.itemTable[typeId][column]);
        }
        return -1;
    }
    
    final int getBonus(final int i) {
        return Integer.parseInt(GameData.itemTable[this.typeId][13 + i * 2]);
    }
    
    final int getPrice() {
        return Integer.parseInt(GameData.itemTable[this.typeId][8]);
    }
    
    /**
     * Unlike setType, this rolls nothing; the description is built before the secondary pair is
     * read because it depends only on the row.
     */
    final void read(final ByteReader byteReader) {
        this.typeId = byteReader.readShort();
        this.quantity = byteReader.readShort();
        this.buildDescription();
        if (isSpecialType(this)) {
            this.secondaryType = byteReader.readShort();
            this.secondaryQuantity = byteReader.readShort();
        }
    }
    
    final void write(final ByteWriter byteWriter) {
        byteWriter.writeShort(this.typeId);
        byteWriter.writeShort(this.quantity);
        if (isSpecialType(this)) {
            byteWriter.writeShort(this.secondaryType);
            byteWriter.writeShort(this.secondaryQuantity);
        }
    }
    
    final int getRange() {
        // Adds 102 to column 7, so a stored 0 yields a range of 102.
        return 102 + Integer.parseInt(GameData.itemTable[this.typeId][7]);
    }
    
    final int getCategory() {
        return Integer.parseInt(GameData.itemTable[this.typeId][9]);
    }
    
    final boolean isStackable() {
        // Stackable whenever column 10 holds a value above 0.
        return Integer.parseInt(GameData.itemTable[this.typeId][10]) > 0;
    }
    
    /**
     * Returns true only when this call loaded record 29094, which tells the caller that it must
     * drop the table afterwards.
     */
    private static boolean ensureLookup() {
        if (ItemStack.lootTable == null) {
            (ItemStack.lootTable = new RecordTable()).load(29094);
            return true;
        }
        return false;
    }
    
    /**
     * Draws a roll from 0 to 9999 and subtracts the weights in row 2, where the entries are three
     * columns wide and the first weight is in column 2. For example, with weights 3000 then 5000,
     * a roll of 4200 leaves 1200 after column 2 and goes negative at column 5. The loaded table is
     * always dropped at the end.
     */
    static ItemStack rollLoot(final int n) {
        int roll = SeededRandomUtil.INSTANCE.nextInt(10000);
        int column = 2;
        ensureLookup();
        // walk the weight columns until the roll is used up
        while ((roll -= ItemStack.lootTable.getUnsignedValue(2, column)) >= 0) {
            column += 3;
        }
        // The type and the quantity lie two columns and one column before the weight that ended
        // the walk; for the example above, these are columns 3 and 4.
        final int lootType = ItemStack.lootTable.getUnsignedValue(2, column - 2);
        final int lootQuantity = ItemStack.lootTable.getUnsignedValue(2, column - 1);
        final ItemStack item = new ItemStack();
        item.setType(lootType);
        item.quantity = lootQuantity;
        ItemStack.lootTable = null;
        return item;
    }
    
    private TextBuilder getDescriptionText() {
        if (this.description == null) {
            this.buildDescription();
        }
        // Returns a copy so that callers who append to the result leave the cached line untouched.
        return TextBuilder.copyOf(this.description);
    }
    
    /**
     * An icon id of -1 draws nothing. Otherwise, for example, id 37 selects sheet 3 and cell 7,
     * which is column 2 and row 1 of the five-wide grid, so the source is (32, 16).
     */
    final void drawIcon(final int x, final int y, final int anchor) {
        final int iconId;
        if ((iconId = Integer.parseInt(GameData.itemTable[this.typeId][1])) == -1) {
            return;
        }
        final int[] alignCoords = UiRenderer.alignCoords(x, y, 16, 16, anchor);
        final int drawX = alignCoords[0];
        final int drawY = alignCoords[1];
        // tens digit picks the sheet, units digit the 16x16 cell in a 5-wide grid
        final int sheet = iconId / 10;
        final int cell = iconId % 10;
        final int srcX = cell % 5 << 4;
        final int srcY = cell / 5 << 4;
        SpriteCanvas sprite;
        // Sheets outside 0 to 4 are not cached, and a new sprite is created on each draw.
        if (sheet >= 0 && sheet <= 4) {
            sprite = ItemStack.iconSheets[sheet];
        }
        else {
            sprite = UiRenderer.createSprite(sheet + 4041);
        }
        sprite.drawRegion(drawX, drawY, srcX, srcY, 16, 16);
    }
    
    /**
     * Aligns a 16x16 cell, fills a 10x7 box in colour 0 at offset (7, 9), and writes the quantity
     * in the small font at (8, 10), near the lower right of the cell.
     */
    final void drawFrame(final int x, final int y, final int anchor) {
        final TextBuilder textBuilder = new TextBuilder();
        final int[] alignCoords = UiRenderer.alignCoords(x, y, 16, 16, anchor);
        final int i = alignCoords[0];
        final int j = alignCoords[1];
        UiRenderer.setDrawColor(0);
        UiRenderer.fillScreenRect(i + 7, j + 9, 10, 7);
        final TextBuilder formatIntTo = textBuilder.formatIntTo(textBuilder, "%d", this.quantity);
        SmallFontRenderer.instance.drawText(formatIntTo, i + 8, j + 10);
    }
    
    /**
     * Puts the kind name in brackets on the first line and the stat description on the second; the
     * only difference from getSummary is the tag before the second bracket (&c3 here, &c1 there).
     */
    final TextBuilder getTooltip() {
        final TextBuilder textBuilder = new TextBuilder();
        final TextBuilder descriptionText = this.getDescriptionText();
        textBuilder.appendText("&c7[");
        textBuilder.appendBuilder(ItemStack.kindNames[this.getKind()]);
        textBuilder.appendText("]");
        textBuilder.appendText("\n&c3[");
        textBuilder.appendBuilder(descriptionText);
        textBuilder.appendText("]");
        return textBuilder;
    }
    
    final TextBuilder getDescription() {
        // The per-type text from itemDescriptions, which is separate from the stat line that
        // buildDescription builds.
        return RecordTable.toText(GameData.itemDescriptions[this.typeId]);
    }
    
    final TextBuilder getSummary() {
        final TextBuilder textBuilder = new TextBuilder();
        final TextBuilder descriptionText = this.getDescriptionText();
        textBuilder.appendText("&c7[");
        textBuilder.appendBuilder(ItemStack.kindNames[this.getKind()]);
        textBuilder.appendText("]");
        textBuilder.appendText("\n&c1[");
        textBuilder.appendBuilder(descriptionText);
        textBuilder.appendText("]");
        return textBuilder;
    }
    
    /**
     * Type 149 is forced to 1 and always succeeds; any other type fails and stays unchanged when
     * the sum would pass 99, as with 95 + 5.
     */
    final boolean addQuantity(final int amount) {
        if (this.typeId == 149) {
            this.quantity = 1;
            return true;
        }
        if (this.quantity + amount <= 99) {
            this.quantity += amount;
            return true;
        }
        return false;
    }
    
    final boolean removeQuantity(final int amount) {
        // Succeeds only when something is left, so removing 3 from 3 returns false and keeps the
        // quantity at 3.
        if (this.quantity - amount > 0) {
            this.quantity -= amount;
            return true;
        }
        return false;
    }
    
    final ItemStack copy() {
        final ItemStack copy = new ItemStack();
        // For special types, setType rolls a new secondary item and draws from the shared random;
        // the next lines overwrite that roll with the original's pair.
        copy.setType(this.typeId);
        copy.quantity = this.quantity;
        copy.secondaryType = this.secondaryType;
        copy.secondaryQuantity = this.secondaryQuantity;
        return copy;
    }
    
    /**
     * Always resets quantity to 1, so callers set any other quantity after this call, as rollLoot
     * and copy do.
     */
    final void setType(final int type) {
        this.typeId = (short)type;
        this.quantity = 1;
        this.buildDescription();
        if (isSpecialType(this)) {
            final int typeId = this.typeId;
            int roll = SeededRandomUtil.INSTANCE.nextInt(10000);
            // Each special type owns one weight column, read from row 3 downward. Type 142, for
            // example, uses weights in column 5, and its type and quantity are in columns 3 and 4
            // of the row where the roll goes negative.
            final int column = (typeId - 141) * 3 + 2;
            int row = 3;
            final boolean loaded = ensureLookup();
            while ((roll -= ItemStack.lootTable.getUnsignedValue(row, column)) >= 0) {
                ++row;
            }
            final int lootType = ItemStack.lootTable.getUnsignedValue(row, column - 2);
            final int lootQuantity = ItemStack.lootTable.getUnsignedValue(row, column - 1);
            final ItemStack loot = new ItemStack();
            // A special loot type recurses into this method; the nested ensureLookup returns
            // false, so the table survives until the outer roll is done.
            loot.setType(lootType);
            loot.quantity = lootQuantity;
            // only drop the table if this call loaded it
            if (loaded) {
                ItemStack.lootTable = null;
            }
            this.secondaryType = loot.typeId;
            this.secondaryQuantity = loot.quantity;
        }
    }
    
    /**
     * Category 5 yields an empty line. Otherwise each slot's format from statFormats is expanded
     * with that slot's bonus, and the results are joined with ", ". For example, "Speed %d%%" with
     * bonus 10 copies "Speed ", appends 10 for %d, and then appends "%" for %%, giving "Speed
     * 10%".
     */
    private void buildDescription() {
        int i = 0;
        final TextBuilder textBuilder = new TextBuilder();
        this.description = null;
        if (this.getCategory() != 5) {
            int formatId;
            while ((formatId = this.getSlotValue(i)) != -1) {
                final TextBuilder recordText = RecordTable.toText(GameData.statFormats[formatId]);
                final int length = recordText.length;
                final TextBuilder line = new TextBuilder();
                int index = 0;
                // expand %d, %a, %h and %% placeholders of the format text
                while (index < length) {
                    final int start = index;
                    final int token;
                    // Each pass copies the literal text before the nearest token (the first '%'), then
                    // emits the token's value.
                    if ((index = recordText.text.indexOf("%d", index)) >= 0 && index == recordText.text.indexOf('%', start)) {
                        if (start < index) {
                            line.appendBuilder(new TextBuilder(recordText.text.substring(start, index)));
                        }
                        token = 0;
                        index += 2;
                    }
                    else if ((index = recordText.text.indexOf("%a", start)) >= 0 && index == recordText.text.indexOf('%', start)) {
                        if (start < index) {
                            line.appendBuilder(new TextBuilder(recordText.text.substring(start, index)));
                        }
                        token = 1;
                        index += 2;
                    }
                    else if ((index = recordText.text.indexOf("%h", start)) >= 0 && index == recordText.text.indexOf('%', start)) {
                        if (start < index) {
                            line.appendBuilder(new TextBuilder(recordText.text.substring(start, index)));
                        }
                        token = 2;
                        index += 2;
                    }
                    else if ((index = recordText.text.indexOf("%%", start)) >= 0) {
                        if (start < index) {
                            line.appendBuilder(new TextBuilder(recordText.text.substring(start, index)));
                        }
                        token = 3;
                        index += 2;
                    }
                    else {
                        // No token remains: the default case copies the tail, and the token > 3
                        // check ends the scan.
                        token = 4;
                        index = length;
                    }
                    switch (token) {
                        default: {
                            line.appendBuilder(new TextBuilder(recordText.text.substring(start, index)));
                            break;
                        }
                        case 0: {
                            line.appendInt(this.getBonus(i));
                            break;
                        }
                        case 1: {
                            line.appendBuilder(Skill.nameOf(this.getBonus(i)));
                            break;
                        }
                        case 2: {
                            // Bonus values below 23 pick labels[bonus - 5]; values of 23 or more
                            // use text 3399.
                            if (this.getBonus(i) < 23) {
                                line.appendText(this.labels[this.getBonus(i) - 5]);
                                break;
                            }
                            line.appendText(GameCanvas.getText(3399));
                            break;
                        }
                        case 3: {
                            line.appendText("%");
                            break;
                        }
                    }
                    if (token > 3) {
                        break;
                    }
                }
                if (line == null) {
                    break;
                }
                // Lines after the first are preceded by ", ".
                if (i > 0) {
                    textBuilder.appendText(", ");
                }
                textBuilder.appendBuilder(line);
                ++i;
            }
        }
        this.description = textBuilder;
    }
    
    static {
        // Sized for the 23 kinds named by initNames; the entries stay null until that method runs.
        ItemStack.kindNames = new TextBuilder[23];
        ItemStack.iconSheets = null;
        ItemStack.lootTable = null;
    }
}
