/**
 * Holds one skill as a type row plus a base level and bonus points, and reads everything else from
 * shared tables: text columns of GameDataTables.skillTable, plus skillStats and formulaTable.
 * initTables must run before any stat or formula lookup. Values that depend on level scale with
 * totalLevel, which is level plus points capped at the maximum level. init or readState sets the
 * type, then reset builds the two Route patterns.
 */
public final class Skill extends ListEntry {
  /**
   * Rows are typeIds; getCost, getValue, getMaxHp, getCooldown and getStat read its columns and
   * bitfields.
   */
  private static RecordTable skillStats;
  /**
   * Per-type formula cells that computeStats reads as operand, factor and operator groups.
   */
  private static RecordTable formulaTable;
  int typeId;
  byte level = 0;
  /**
   * Bonus levels on top of level, drained by spendPoints; totalLevel adds both before capping.
   */
  byte points = 0;
  Route primary;
  private Route secondary;
  /**
   * Copied by copy but not written by writeState, so it is lost across a save and load.
   */
  int rank;

  final void clearSlots() {
    this.secondary = null;
    this.primary = null;
  }

  static void initTables() {
    skillStats = new RecordTable();
    skillStats.load(29091);
    formulaTable = new RecordTable();
    formulaTable.load(29112);
  }
  /**
   * Goes through init, so the copy's level is capped again and it gets its own freshly loaded
   * Routes.
   */
  final Skill copy() {
    Skill entry = new Skill();
    entry.init(this.typeId, this.level, this.points);
    entry.rank = this.rank;
    return entry;
  }
  /**
   * Adds in byte arithmetic and caps only from above: level 8 plus 5 with a maximum of 10 gives
   * 10, and a negative delta is not floored.
   */
  final void gainLevel(int delta) {
    this.level += delta;
    if (this.level > getMaxLevel()) this.level = ((byte)getMaxLevel());
  }
  final void addPoints(int delta) { this.points += delta; }

  /**
   * Drains points until either points or amount hits zero, and returns true when there were too
   * few: points 3 and amount 5 leave 0 and return true, while points 5 and amount 3 leave 2 and
   * return false.
   */
  final boolean spendPoints(int amount) {
    boolean insufficient = this.points < amount;
    while ((this.points > 0) && (amount > 0)) {
      this.points -= 1; amount -= 1;
    }
    return insufficient;
  }

  final int totalLevel() {
    int total = this.level + this.points;
    int maxLvl =getMaxLevel();
    if (total <= maxLvl) return total; else return maxLvl;
  }
  final int getLevel() {
    return this.level;
  }
  final int getAnimId() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][13]);
  }
  final Route getSecondary() {
    return this.secondary;
  }
  final int getMaxLevel() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][17]);
  }
  final TextBuilder getName() {
    return RecordTable.toText(GameDataTables.skillTable[this.typeId][1]);
  }

  final int getCost() {
    return skillStats.getValue(this.typeId, 10);
  }

  /**
   * Reads column statIdx + 11; only stat 0 grows, by (totalLevel - 1) * growth / maxLevel, so
   * growth 20 at level 6 of 10 adds 10, and level 1 adds nothing.
   */
  final int getValue(int statIdx) {
    int base = skillStats.getValue(this.typeId, statIdx + 11);
    if (statIdx == 0) {
      int growth = skillStats.getBitField(this.typeId, 4);
      base += (totalLevel() - 1) * growth / getMaxLevel();
    }

    return base;
  }
  final Route getFrontSlot() {
    return this.primary;
  }
  final int getGroup() {
    int grp = Integer.parseInt(GameDataTables.skillTable[this.typeId][18]);
    if (grp == -1) return 0;

    return grp;
  }
  final int getTargetRelation() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][15]);
  }
  final int getElement() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][14]);
  }

  /**
   * The effect sprite that a hit spawns (table 29113 row); 255 or -1 for none.
   */
  final int getEffectId() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][9]);
  }
  final int getTargetCondition() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][16]);
  }
  final TextBuilder getDescription() {
    return RecordTable.toText(GameDataTables.skillTable[this.typeId][21]);
  }
  final TextBuilder getSummary() {
    return RecordTable.toText(GameDataTables.skillTable[this.typeId][21]);
  }
  final int getKind() {
    return Integer.parseInt(GameDataTables.skillTable[this.typeId][0]);
  }
  /**
   * Level and points are added to the current values, so on a new Skill they end up equal to the
   * arguments, with the level capped.
   */
  final void init(int typeIdx, int baseLevel, int bonusPoints) {
    this.typeId = typeIdx;
    gainLevel(baseLevel);
    addPoints(bonusPoints);
    reset();
  }

  /**
   * Loads the skill's two point patterns, its reach and its area, from columns 19 and 20.
   */
  final void reset() {
    int sec1 = Integer.parseInt(GameDataTables.skillTable[this.typeId][19]);
    int sec2 = Integer.parseInt(GameDataTables.skillTable[this.typeId][20]);

    // If either column is negative, the Routes keep whatever they held, which is null on a new
    // skill.
    if ((sec1 < 0) || (sec2 < 0)) return;

    this.primary = new Route();
    this.primary.load(sec1, true);
    this.secondary = new Route();
    this.secondary.load(sec2, false);
  }

  /**
   * Points come before level, the order writeState uses; the level read here is not capped.
   */
  final void readState(ByteReader in) {
    this.typeId = in.readInt();
    this.points = ((byte)in.readUnsignedByte());
    this.level = ((byte)in.readUnsignedByte());
    reset();
  }
  final void writeState(ByteWriter out) {
    out.writeInt(this.typeId);
    out.writeByte(this.points);
    out.writeByte(this.level);
  }

  /**
   * Orders by typeId, then totalLevel, while levels differ by under 10: types 4 and 3 at levels 1
   * and 9 give 10 - 8 = 2.
   */
  static int compare(Skill a, Skill b) {
    return (a.typeId - b.typeId) * 10 + (a.totalLevel() - b.totalLevel());
  }

  final boolean isSpecialType() {
    new StringBuffer("어빌리티 적용타입 번호 오류 ").append(0).append("<2").toString();
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][10]) == 2) return true;
    return false;
  }

  final boolean isMelee() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][3]) != 0) return true;
    return false;
  }

  final boolean isNotBasicAttack() {
    if (getKind() != 15) return true;
    return false;
  }

  /**
   * An action that a unit carries out by choice: neither a passive (kind 0, whose outputs
   * applyPassiveSkills adds to the stats) nor the basic attack (kind 15, getBasicAttack).
   */
  final boolean isUsable() {
    return isNotBasicAttack() && getKind() != 0;
  }

  final boolean isMagic() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][6]) != 0) return true;
    return false;
  }

  final boolean isDodgeable() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][8]) != 0) return true;
    return false;
  }

  final boolean canCrit() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][7]) != 0) return true;
    return false;
  }

  final boolean isAura() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][4]) != 0) return true;
    return false;
  }

  /**
   * Each group is an operand code, a factor and an optional operator. The codes 0, 1, 2, 3, 5, 6
   * and 12 are replaced by a roll, a stat, the level or 1, and any other code is used as its own
   * value. The product is folded into the running total with the pending operator, which starts as
   * 13.
   */
  final SkillEffects computeStats(PlayerCharacter player, SkillEffects result)
  {
    int index = this.typeId;

    int slot = 0;

    for (int k = 0; k < result.values.length; k++)
      result.values[k] = -1;
    // kinds is cleared up to the length of values
    for (int k = 0; k < result.values.length; k++)
      result.kinds[k] = -1;

    int baseStat = player.stats.current.dexterity;
    int bonusStat = player.stats.current.strength;
    int extraStat = player.stats.current.intellect;
    // Both rolls are drawn on every call, so each call advances the seeded sequence twice whatever
    // the formula uses.
    int roll = SeededRandomUtil.INSTANCE.nextIntInRange(player.stats.current.attackMin, player.stats.current.attackMax);
    int bonusRoll = SeededRandomUtil.INSTANCE.nextIntInRange(player.stats.current.magicMin, player.stats.current.magicMax);

    RecordTable table = formulaTable;
    int acc = 0;
    int operator = 13;

    result.kinds[0] = Integer.parseInt(GameDataTables.skillTable[this.typeId][10]);
    result.kinds[1] = Integer.parseInt(GameDataTables.skillTable[this.typeId][11]);

    int cell = 0;
    while (table.hasCell(index, cell))
    {
      int operand = table.getBitField(index, cell++);

      // Code 15 ends at once, without storing the pending total.
      if (operand == 15) {
        return result;
      }

      int factor = table.getUnsignedValue(index, cell++);
      switch (operand)
      {
      case 0:
        operand = roll;
        break;
      case 1:
        operand = baseStat;
        break;
      case 2:
        operand = extraStat;
        break;
      case 3:
        operand = totalLevel();
        break;
      case 5:
        operand = bonusRoll;
        break;
      case 6:
        operand = bonusStat;
        break;
      case 12:
        operand = 1;
        break;
      default:
        break;
      }

      acc = SeededRandomUtil.applyOperation(operator, acc, operand * factor);

      // With no cell after a factor, the total goes into the current slot and the loop stops; an
      // operator other than 14 waits for the next operand.
      if (table.hasCell(index, cell)) {
        operator = table.getBitField(index, cell++);
        switch (operator)
        {
        // 14 stores the result and starts the next slot
        case 14:
          result.values[slot] = acc;
          acc = 0;
          operator = 13;
          slot++;
          continue;
        default:
          continue;
        }
      }

      result.values[slot] = acc;
      break;
    }

    return result;
  }

  final boolean isSplash() {
    if (Integer.parseInt(GameDataTables.skillTable[this.typeId][5]) > 0) return true;
    return false;
  }

  private static SpriteCanvas spriteSheet = null;

  /**
   * Passes iconId * 15 as the offset into the shared sheet, 45 for icon 3, with a 15 by 15 size;
   * column 2 of -1 means no icon.
   */
  final void drawIcon(int x, int y, int anchor) {
    int iconId = Integer.parseInt(GameDataTables.skillTable[this.typeId][2]);
    if (iconId == -1) return;

    int[] pos = UiRenderer.alignCoords(x, y, 15, 15, anchor);
    int drawX = pos[0];int drawY = pos[1];

    // The shared sheet is created on first use and then reused by every skill.
    if (spriteSheet == null) spriteSheet = UiRenderer.createSprite(4040);
    spriteSheet.drawRegion(drawX, drawY, iconId * 15, 0, 15, 15);
  }

  /**
   * Fills a 5 by 7 area in colour 0 at offset 9, 7 inside the icon area and writes totalLevel over
   * it in the small font.
   */
  final void drawFrame(int x, int y, int anchor)
  {
    TextBuilder text = new TextBuilder();

    int[] pos = UiRenderer.alignCoords(x, y, 15, 15, anchor);
    int drawX = pos[0];int drawY = pos[1];

    UiRenderer.setDrawColor(0);
    UiRenderer.fillScreenRect(drawX + 9, drawY + 7, 5, 7);

    TextBuilder levelText = text.formatIntTo(text, "%d", totalLevel());

    SmallFontRenderer.instance.drawText(levelText, drawX + 10, drawY + 8);
  }

  final int getColor() {
    switch (getKind()) {
    case 2:
    case 3:
    case 4:
    case 5:
      return 16711680;
    case 14:
      return 3381606;
    case 1:
    case 13:
      return 3368703;
    case 0:
      return 32768;
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
      return 10040166; }
    return 16777215;
  }

  /**
   * The division truncates before the times 4: increment 3 at level 6 of 10 gives 5 * 3 / 10 = 1,
   * so 4 is added to column 7.
   */
  final int getMaxHp()
  {
    int base = skillStats.getUnsignedValue(this.typeId, 7);
    int increment = skillStats.getBitField(this.typeId, 0);
    return base + (totalLevel() - 1) * increment / getMaxLevel() * 4;
  }

  final int getCooldown()
  {
    int base = skillStats.getUnsignedValue(this.typeId, 9);
    int increment = skillStats.getBitField(this.typeId, 3);
    return base + (totalLevel() - 1) * increment / getMaxLevel();
  }

  /**
   * Reads column 6 + 2 * statId, so stat 1 reads column 8 and only stat 1 adds growth from
   * bitfield 1.
   */
  final int getStat(int statId) {
    int val = skillStats.getValue(this.typeId, 6 + (statId << 1));

    if (statId == 1) {
      int bonus = skillStats.getBitField(this.typeId, 1);
      val += (totalLevel() - 1) * bonus / getMaxLevel();
    }
    return val;
  }

  static TextBuilder nameOf(int typeIdx) { return RecordTable.toText(GameDataTables.skillTable[typeIdx][1]); }
}
