/**
 * Rebuilds an entity's derived combat stats from two record tables, its equipment options, passive
 * skills and buffs, and saves or restores its whole stat block to a byte stream. loadTables must
 * fill the tables of the shared instance before recalculate runs. recalculate fills base values
 * from the subtype row and the tier rows, copies them into current, and adds equipment and skill
 * options. It then applies buffs and the strength, intellect, dexterity, vitality and endurance
 * shares of applyStatBonus, and finally re-clamps HP and MP. readTableValue evaluates one row of
 * the extra table as a chain of stat-times-factor terms. writeState and readState share one fixed
 * field order and must change together, and applyExtraOptions and removeExtraOptions adjust option
 * points and skill points that recalculate never resets.
 */
public final class EquipStatCalculator {
  /**
   * Created eagerly by the static block, so every caller shares this one calculator and the tables
   * it loads.
   */
  static EquipStatCalculator instance;
  /**
   * Subtype rows of base values, read by recalculate; null until loadTables runs and again after
   * releaseTables, so recalculate must not be called in those windows.
   */
  private RecordTable baseData = null;
  /**
   * Tier rows evaluated by readTableValue, with the same null lifetime as baseData.
   */
  private RecordTable extraData;

  static {
    instance = new EquipStatCalculator();
  }

  /**
   * Replaces both tables with freshly loaded ones each time it is called.
   */
  final void loadTables() {
    baseData = new RecordTable();
    baseData.load(29111);
    extraData = new RecordTable();
    extraData.load(29115);
  }

  /**
   * Drops both tables; a later recalculate or readTableValue needs loadTables to run again first.
   */
  final void releaseTables() {
    baseData = null;
    extraData = null;
  }

  // A row holds (source, factor) pairs joined by operator codes; the terms are folded left to right.
  private int readTableValue(Entity entity, int index) {
    int col = 0;
    // Each tier owns a block of 12 rows starting at tier 1, so tier 2 with index 9 gives row 9 +
    // 12 = 21. Tier 0 would give a negative row, which is why both callers only reach this with
    // tiers 1 to 3.
    int row = index + (12 * (entity.stats.tier - 1));
    // The first term is combined with the starting result 0 under operator 13; every later
    // operator is read from the row itself.
    int op = 13;
    RecordTable extra = extraData;
    // Spirit is taken from the base block, while every other source stat comes from the current
    // block.
    int spirit = entity.stats.base.spirit;
    int result = 0;

    // A row with no cell at column 0 yields 0. Each pass consumes a source code and a factor, then
    // one operator code if more cells follow.
    while (extra.hasCell(row, col)) {
      int value = extra.getBitField(row, col++);
      int amount = extra.getValue(row, col++);
      // Codes 1, 2, 3, 4, 6 and 7 pick a stat and code 12 turns the term into the bare factor; any
      // other code falls through and multiplies the factor by the code value itself.
      switch (value) {
        case 1:
          value = entity.stats.current.dexterity;
          break;
        case 2:
          value = entity.stats.current.intellect;
          break;
        case 3:
          value = spirit;
          break;
        case 4:
          value = entity.stats.current.endurance;
          break;
        case 6:
          value = entity.stats.current.strength;
          break;
        case 7:
          value = entity.stats.current.vitality;
          break;
        case 12:
          value = 1;
      }

      // Example: with source code 6, strength 40 and factor 3, the term is 120, which is then
      // combined into result under the current operator.
      result = SeededRandomUtil.applyOperation(op, result, value * amount);
      // Stops right after a term when the row ends, so a row closes without a trailing operator.
      if (!extra.hasCell(row, col)) {
        break;
      }
      op = extra.getBitField(row, col++);
    }

    return result;
  }

  private void applyStatBonus(Entity entity) {

    // Tiers outside 0..3 get no derived bonuses at all; tier 0 gets the stat-based shares below
    // but skips the table rows.
    if (entity.stats.tier < 0 || entity.stats.tier > 3) {
      return;
    }

    // attackMax is derived from attackMin before attackMin itself is raised, and magicMax likewise
    // from magicMin; swapping the pairs would fold the minimum's share into the maximum as well.
    // Constants 0 to 7 of TextAndConstants give the shares in the order used here.
    entity.stats.current.attackMax =
        entity.stats.current.attackMin + SeededRandomUtil.percentOf(entity.stats.current.strength, TextAndConstants.instance.getValue(0));
    entity.stats.current.attackMin =
        entity.stats.current.attackMin + SeededRandomUtil.percentOf(entity.stats.current.strength, TextAndConstants.instance.getValue(1));
    entity.stats.current.magicMax =
        entity.stats.current.magicMin + SeededRandomUtil.percentOf(entity.stats.current.intellect, TextAndConstants.instance.getValue(2));
    entity.stats.current.magicMin =
        entity.stats.current.magicMin + SeededRandomUtil.percentOf(entity.stats.current.intellect, TextAndConstants.instance.getValue(3));
    // These four shares are added on top of whatever the equipment options and buffs already put
    // into the fields after recalculate reset them.
    entity.stats.current.hitRate += SeededRandomUtil.percentOf(entity.stats.current.dexterity, TextAndConstants.instance.getValue(4));
    entity.stats.current.evasion += SeededRandomUtil.percentOf(entity.stats.current.dexterity, TextAndConstants.instance.getValue(5));
    entity.stats.current.recovery += SeededRandomUtil.percentOf(entity.stats.current.vitality, TextAndConstants.instance.getValue(6));
    entity.stats.current.defense += SeededRandomUtil.percentOf(entity.stats.current.endurance, TextAndConstants.instance.getValue(7));

    if (entity.stats.tier > 0) {
      // The extra damage is a random pick between table rows 11 and 10 of the tier block and
      // accumulates with +=, while bonusRate below is overwritten.
      entity.stats.current.bonusDamage +=
          SeededRandomUtil.INSTANCE.nextIntInRange(

              readTableValue(entity, 11),
              readTableValue(entity, 10));

      // Row 9 is truncated to short before it is stored.
      entity.stats.current.bonusRate = (short) readTableValue(entity, 9);
    }
  }

  /**
   * Resets the per-entity state for the given subtype and sets base spirit from l. The three buff slot
   * ids start at -1, and the other counters and option points start at 0.
   */
  static void initState(Entity entity, int l) {
    // Tier is derived from the subtype before anything else, because recalculate and
    // readTableValue depend on it.
    entity.stats.tier = PlayerCharacter.getTier(entity.subtype);
    // A new SkillSet always replaces any previous one, so a set captured earlier by another holder
    // is not touched here.
    entity.stats.skills = new SkillSet();
    entity.stats.skills.loadInitialSkills(entity.subtype);
    entity.stats.base.spirit = l;

    entity.stats.base.hpBonus = 0;
    entity.stats.base.mpBonus = 0;
    entity.stats.counter = 0;
    entity.stats.optionPoints.secondary = 0;
    entity.stats.optionPoints.primary = 0;
    // optionPoints.permanent is left as it was, unlike the other three option counters.
    entity.stats.optionPoints.temporary = 0;

    // Only the first three buffIds entries are set; the other buff arrays keep their contents.
    for (int i = 0; i < 3; i++) {
      entity.stats.buffIds[i] = -1;
    }
    entity.stats.state = 0;
  }

  /**
   * The cells of the old set are dropped before the reference is cleared, so any other holder of
   * the same SkillSet also sees it empty.
   */
  static void clearSkills(Entity entity) {
    if (entity.stats.skills != null) {
      entity.stats.skills.skills = null;
    }
    entity.stats.skills = null;
  }

  /**
   * Fixed layout that readState must mirror field for field. The scalar ints come first, then four
   * shorts for option points, then the buff value, id, extra and timer arrays with no length
   * prefix, and last an optional skill list. The array lengths must therefore match on both sides.
   */
  static void writeState(
      Entity entity, ByteWriter writer) {
    // writerCopy is the same object as writer, so every position bump here advances the caller's
    // writer too, and the skill section continues right after the buff arrays.
    StatBlock stats = entity.stats;
    ByteWriter writerCopy = writer;
    // Each int takes 4 bytes at the current position and the position is advanced by hand
    // afterwards; the 42 ints of the fixed block take 168 bytes.
    SeededRandomUtil.writeInt(writer.buffer, writerCopy.position, stats.tier);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.mode);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.hp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.mp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.gauge);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.counter);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.maxHp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.maxMp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.critical);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.special);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.strength);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.intellect);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.dexterity);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.vitality);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.endurance);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.resistance);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.speed);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.spirit);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.reserved);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.hpBonus);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.base.mpBonus);
    writerCopy.position += 4;
    // In the current block maxMp precedes maxHp, the reverse of the base block, and readState
    // follows the same order.
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.strength);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.intellect);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.dexterity);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.vitality);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.endurance);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.resistance);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.speed);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.maxMp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.maxHp);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.attackMin);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.attackMax);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.magicMin);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.magicMax);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.critical);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.defense);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.hitRate);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.evasion);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.recovery);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.special);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.bonusDamage);
    writerCopy.position += 4;
    SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position, stats.current.bonusRate);
    writerCopy.position += 4;
    // The four option shorts take 8 bytes, so the fixed part ends 176 bytes after the start,
    // before the buff arrays.
    SeededRandomUtil.writeShort(writerCopy.buffer, writerCopy.position, stats.optionPoints.permanent);
    writerCopy.position += 2;
    SeededRandomUtil.writeShort(writerCopy.buffer, writerCopy.position, stats.optionPoints.temporary);
    writerCopy.position += 2;
    // secondary is narrowed to short for writing, so a value outside the short range does not
    // survive a round trip.
    SeededRandomUtil.writeShort(
        writerCopy.buffer, writerCopy.position, (short) stats.optionPoints.secondary);

    writerCopy.position += 2;
    SeededRandomUtil.writeShort(writerCopy.buffer, writerCopy.position, stats.optionPoints.primary);
    writerCopy.position += 2;

    // Each buff array adds 4 bytes per element, so four arrays of length n take 16n bytes.
    for (int i = 0; i < stats.buffValues.length; i++) {
      SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position,
          stats.buffValues[i]);
      writerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffIds.length; i++) {
      SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position,
          stats.buffIds[i]);
      writerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffExtras.length; i++) {
      SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position,
          stats.buffExtras[i]);
      writerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffTimers.length; i++) {
      SeededRandomUtil.writeInt(writerCopy.buffer, writerCopy.position,
          stats.buffTimers[i]);
      writerCopy.position += 4;
    }

    // The presence flag comes before the list. When skills is null, nothing else follows.
    if (writer.writeBoolean(
        entity.stats.skills != null)) {
      SkillSet cells =
          entity.stats.skills;
      ByteWriter writer2 = writer;
      SkillSet cellSet = cells;
      ObjectCursor cursor =
          cells.skills.newCursor();
      // The count and each skill field are written as single bytes, so a set with more than 255
      // skills, or an id above 255, wraps.
      writer2.writeByte(
          (byte) (cellSet.skills.size()));

      // Each skill occupies exactly 4 bytes in cursor order: type id, level, points, rank.
      while (cursor.hasNext()) {
        Skill unit = (Skill)
            cursor.next();
        writer2.writeByte((byte) (unit.typeId));
        writer2.writeByte(unit.level);
        writer2.writeByte(unit.points);
        writer2.writeByte((byte) (unit.rank));
      }
    }
  }

  static void readState(
      Entity entity, ByteReader reader) {
    // The current skill set is captured first so that the instance stays the same and is refilled
    // in place rather than replaced.
    SkillSet cells =
        entity.stats.skills;
    // readerCopy aliases reader, so the position reached here carries over to the boolean and byte
    // reads that follow.
    StatBlock stats = entity.stats;
    ByteReader readerCopy = reader;
    // Fields are read in exactly the order writeState wrote them, and any new field must be added
    // at the same spot in both methods.
    stats.tier = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.mode = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.hp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.mp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.gauge = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.counter = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.maxHp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.maxMp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.critical = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.special = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.strength = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.intellect = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.dexterity = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.vitality = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.endurance = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.resistance = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.speed = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.spirit = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.reserved = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.hpBonus = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.base.mpBonus = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.strength = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.intellect = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.dexterity = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.vitality = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.endurance = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.resistance = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.speed = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.maxMp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.maxHp = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.attackMin = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.attackMax = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.magicMin = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.magicMax = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.critical = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.defense = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.hitRate = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.evasion = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.recovery = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.special = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    stats.current.bonusDamage = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 4;
    // bonusRate is read as a full int even though applyStatBonus stores a value narrowed to short.
    stats.current.bonusRate = SeededRandomUtil.readInt(
        readerCopy.buffer, readerCopy.position);

    readerCopy.position += 4;
    // Each option value takes 2 bytes and is cast back to short from the readShort result.
    stats.optionPoints.permanent = (short) SeededRandomUtil.readShort(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 2;
    stats.optionPoints.temporary = (short) SeededRandomUtil.readShort(
        readerCopy.buffer, readerCopy.position);
    readerCopy.position += 2;
    stats.optionPoints.secondary = (short) SeededRandomUtil.readShort(
        readerCopy.buffer, readerCopy.position);

    readerCopy.position += 2;
    stats.optionPoints.primary = (short) SeededRandomUtil.readShort(
        readerCopy.buffer, readerCopy.position);

    readerCopy.position += 2;

    // The arrays are filled to their existing lengths, which must equal the writer's lengths or
    // every following field shifts.
    for (int i = 0; i < stats.buffValues.length; i++) {
      stats.buffValues[i] = SeededRandomUtil.readInt(
          readerCopy.buffer, readerCopy.position);
      readerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffIds.length; i++) {
      stats.buffIds[i] = SeededRandomUtil.readInt(
          readerCopy.buffer, readerCopy.position);
      readerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffExtras.length; i++) {
      stats.buffExtras[i] = SeededRandomUtil.readInt(
          readerCopy.buffer, readerCopy.position);
      readerCopy.position += 4;
    }

    for (int i = 0; i < stats.buffTimers.length; i++) {
      stats.buffTimers[i] = SeededRandomUtil.readInt(
          readerCopy.buffer, readerCopy.position);
      readerCopy.position += 4;
    }


    entity.stats.skills = cells;

    // When the flag is set, skills must already be non-null, because it is cleared and refilled
    // directly.
    if (reader.readBoolean()) {
      SkillSet cells1 =
          entity.stats.skills;
      ByteReader reader2 = reader;
      SkillSet cellSet = cells1;
      // Clearing first means the skills held before the call are dropped even when the incoming
      // count is 0.
      cells1.skills.clear();
      // The count is read back as a signed byte here, so a count written above 127 comes back
      // negative and the loop reads no skills.
      int count = reader2.readByte();

      while (count-- > 0) {
        // The id is read unsigned, so ids 128 to 255 written by writeState come back intact;
        // level, points and rank are read signed.
        int id = reader2.readUnsignedByte();
        byte level = reader2.readByte();
        byte points = reader2.readByte();
        byte rank = reader2.readByte();
        Skill unit;
        (unit = new Skill()).init(id, level, points);
        unit.rank = rank;
        // Skills are appended in stream order and sortSkills is not called, so the order is the
        // one writeState's cursor produced.
        cellSet.skills.add(unit);
      }
    }

  }

  final void refreshStats(Entity entity) {
    // Buffs are removed before recalculate, so the rebuilt stats exclude every buff effect.
    BuffManager.instance.removeAllBuffs(entity);
    recalculate(entity);
    // hp is filled to the new current.maxHp only after recalculate has set that maximum; mp is set
    // to 100 directly rather than through updateMp.
    entity.stats.hp = entity.stats.current.maxHp;
    entity.alive = true;
    entity.stats.mp = 100;
  }

  // Restores half of the missing HP and MP.
  final void restoreHalf(Entity entity) {
    // recalculate runs first so the missing amounts are measured against fresh maxima, and
    // updateHp and updateMp then apply the amounts through their clamps.
    recalculate(entity);
    updateHp(entity,
        SeededRandomUtil.percentOf(entity.stats.current.maxHp - entity.stats.hp, 50));
    updateMp(entity,
        SeededRandomUtil.percentOf(entity.stats.current.maxMp - entity.stats.mp, 50));
  }

  /**
   * Each skill from walker 0 computes two option slots against the entity, and slots 0 and 1 are
   * both applied. The entity must be a PlayerCharacter for the cast to succeed.
   */
  private void applyPassiveSkills(Entity entity) {
    // Requires skills to be non-null.
    ObjectCursor cursor =
        entity.stats.skills.walkerFor(0);
    while (cursor.hasNext()) {
      Skill unit = (Skill)
          cursor.next();
      // A fresh SkillEffects is passed for each skill, and the object computeStats returns is the
      // one applied.
      SkillEffects buffers = new SkillEffects();
      SkillEffects buffers1 =
          unit.computeStats((PlayerCharacter) entity,
              buffers);
      // The boolean results are ignored, so a slot with a type outside 4..12 is skipped without
      // notice.
      applyOption(entity, buffers1, 0);
      applyOption(entity, buffers1, 1);
    }
  }

  private boolean applyOption(
      Entity entity, SkillEffects buffers, int index) {
    int type = buffers.kinds[index];
    int value = buffers.values[index];
    // Types 4 to 12 are applied and return true, and any other type leaves the entity unchanged
    // and returns false. These codes differ from the equipment option ids in recalculate, where 4
    // is intellect and 5 is max HP.
    if ((4 <= type) && (type <= 12)) {
      switch (type) {
        case 4:
          int amount = value;
          Entity entity1 = entity;
          entity.stats.current.maxHp += amount;
          // Only a negative result is raised to 1: maxHp 10 with value -15 becomes 1, while value
          // -10 leaves it at 0.
          if (entity1.stats.current.maxHp < 0) {
            entity1.stats.current.maxHp = 1;
          }
          break;
        case 5:
          int amount1 = value;
          Entity entity2 = entity;
          entity.stats.current.strength += amount1;
          break;
        case 6:
          int amount2 = value;
          Entity entity3 = entity;
          entity.stats.current.vitality += amount2;
          break;
        case 7:
          int amount3 = value;
          Entity entity4 = entity;
          entity.stats.current.dexterity += amount3;
          break;
        case 8:
          int amount4 = value;
          Entity entity5 = entity;
          entity.stats.current.intellect += amount4;
          break;
        case 9:
          int amount5 = value;
          Entity entity6 = entity;
          entity.stats.current.resistance += amount5;
          break;
        case 10:
          int amount6 = value;
          Entity entity7 = entity;
          entity.stats.current.critical += amount6;
          // Critical is floored at 0, so a value of -20 against critical 5 ends at 0.
          if (entity7.stats.current.critical < 0) {
            entity7.stats.current.critical = 0;
          }
          break;
        case 11:
          // Type 11 goes through addSpecialStat, the same path equipment option 0 uses.
          addSpecialStat(entity, value);
          break;
        case 12:
          int amount7 = value;
          Entity entity8 = entity;
          entity.stats.current.endurance += amount7;
      }
      return true;
    }
    return false;
  }

  private static void addSpecialStat(Entity entity, int amount) {
    // No floor is applied, so special can go negative.
    entity.stats.current.special += amount;
  }

  static SkillSet getSkills(Entity entity) {
    // Returns the entity's live set, so changes made through it affect the entity directly; it is
    // null after clearSkills.
    return entity.stats.skills;
  }

  /**
   * Rebuilds the current stats from scratch in a fixed order. The order is: the base table plus
   * tier rows, then a copy of base into current, then equipment options, then passive skills, then
   * buffs, and last the derived bonuses. The HP and MP clamps run last so they use the final
   * maxima.
   */
  final void recalculate(Entity entity) {
    // Stays null for entities that are not a PlayerCharacter, which also skips the mode update and
    // the equipment step.
    ItemStack[] options = null;
    PlayerCharacter actor;
    if ((actor = entity.asActor()) != null) {
      options = actor.getEquipment();
    }

    Entity entity1 = entity;
    EquipStatCalculator calc = this;
    // A subtype with no row in baseData keeps its previous base values, including any set by
    // readState.
    if (baseData.hasCell(entity1.subtype, 0)) {
      // Column map for the row: 0 max HP, 1 max MP, 2 strength, 3 dexterity, 4 intellect, 5
      // vitality, 6 endurance, 7 resistance, 8 critical, 9 special, 10 speed.
      entity1.stats.base.strength = calc.baseData.getValue(entity1.subtype, 2);
      entity1.stats.base.dexterity = calc.baseData.getValue(entity1.subtype, 3);
      entity1.stats.base.intellect = calc.baseData.getValue(entity1.subtype, 4);
      entity1.stats.base.vitality = calc.baseData.getValue(entity1.subtype, 5);

      entity1.stats.base.endurance = calc.baseData.getValue(entity1.subtype, 6);

      entity1.stats.base.resistance = calc.baseData.getValue(entity1.subtype, 7);
      entity1.stats.base.critical = calc.baseData.getValue(entity1.subtype, 8);
      entity1.stats.base.special = calc.baseData.getValue(entity1.subtype, 9);
      entity1.stats.base.speed = calc.baseData.getValue(entity1.subtype, 10);

      // hpBonus and mpBonus, reset by initState and restored by readState, are added here, so they
      // carry into every rebuild.
      entity1.stats.base.maxHp = calc.baseData.getValue(entity1.subtype, 0) + entity1.stats.base.hpBonus;

      // The floor to 1 applies to the table value plus hpBonus, before the tier rows are added;
      // maxMp has no floor.
      if (entity1.stats.base.maxHp <= 0) {
        entity1.stats.base.maxHp = 1;
      }

      entity1.stats.base.maxMp = calc.baseData.getValue(entity1.subtype, 1) + entity1.stats.base.mpBonus;

      // Tier rows use indices 0 and 2 to 8; index 1 is not read, and indices 9 to 11 are left for
      // applyStatBonus.
      if (1 <= entity1.stats.tier && entity1.stats.tier <= 3) {
        entity1.stats.base.maxHp += calc.readTableValue(entity1, 0);
        entity1.stats.base.strength += calc.readTableValue(entity1, 2);
        entity1.stats.base.intellect += calc.readTableValue(entity1, 3);
        entity1.stats.base.dexterity += calc.readTableValue(entity1, 4);
        entity1.stats.base.vitality += calc.readTableValue(entity1, 5);
        entity1.stats.base.endurance += calc.readTableValue(entity1, 6);
        entity1.stats.base.critical += calc.readTableValue(entity1, 7);
        entity1.stats.base.special += calc.readTableValue(entity1, 8);
      }
    }

    Entity entity2 = entity;
    // Derived stats are zeroed so that equipment, skills, buffs and applyStatBonus add onto a
    // clean value on each rebuild.
    entity.stats.current.attackMin = 0;
    entity2.stats.current.attackMax = 0;
    entity2.stats.current.magicMin = 0;
    entity2.stats.current.magicMax = 0;
    entity2.stats.current.defense = 0;
    entity2.stats.current.hitRate = 0;
    entity2.stats.current.evasion = 0;
    entity2.stats.current.recovery = 0;
    entity2.stats.current.bonusDamage = 0;
    entity2.stats.current.bonusRate = 0;
    // Most primary stats are narrowed to short on this copy, so a base value above 32767 wraps;
    // maxHp, critical and special are copied without narrowing.
    entity2.stats.current.maxHp = entity2.stats.base.maxHp;
    entity2.stats.current.maxMp = (short)
        entity2.stats.base.maxMp;
    entity2.stats.current.strength = (short)
        entity2.stats.base.strength;
    entity2.stats.current.dexterity = (short)
        entity2.stats.base.dexterity;
    entity2.stats.current.intellect = (short)
        entity2.stats.base.intellect;
    entity2.stats.current.vitality = (short)
        entity2.stats.base.vitality;
    entity2.stats.current.endurance = (short)
        entity2.stats.base.endurance;
    entity2.stats.current.resistance = (short)
        entity2.stats.base.resistance;
    entity2.stats.current.critical =
        entity2.stats.base.critical;
    entity2.stats.current.special =
        entity2.stats.base.special;
    entity2.stats.current.speed = (short)
        entity2.stats.base.speed;

    if (actor != null) {
      // mode is refreshed only for actors, and other entities keep whatever mode they had.
      entity.stats.mode = actor.getMode();
    }

    if (actor != null) {
      ItemStack[] options1 = options;
      Entity entity3 = entity;
      EquipStatCalculator calc1 = this;
      // A null equipment array means no equipment option is applied.
      if (options1 != null) {
        int i = 4;
        // The four equipment slots are visited from index 3 down to 0. Each slot's option list ends at
        // the first id equal to -1.
        while (i-- > 0) {
          ItemStack option;
          if ((option = options1[i]) != null) {
            // index drives both getSlotValue and getBonus, so the id at position k pairs with the
            // bonus at position k.
            int index = 0;
            for (int id = option.getSlotValue(0); id != -1;
                id = option.getSlotValue(++index)) {
              int value = option.getBonus(index);
              int type = id;
              Entity entity4 = entity3;
              EquipStatCalculator calc2 = calc1;
              // Ids 0 to 11 are handled here; ids 12 and above, such as the option and skill
              // points of applyExtraOptions, fall through with no effect.
              switch (type) {
                case 0:
                  addSpecialStat(entity4, value);
                  break;
                case 1:
                  entity4.stats.current.critical += value;
                  break;
                case 2:
                  entity4.stats.current.dexterity += value;
                  break;
                case 3:
                  entity4.stats.current.strength += value;
                  break;
                case 4:
                  entity4.stats.current.intellect += value;
                  break;
                case 5:
                  // Each max HP option prints a trace line to standard output on every rebuild.
                  System.out.println(
                      new StringBuffer(
                          "g3Property.ItemOption_reanalyze() ITEMOPTION_MAXHP value : ")
                          .append(value).toString());

                  entity4.stats.current.maxHp += value;
                  // Same floor as in applyOption: only a negative total becomes 1.
                  if (entity4.stats.current.maxHp < 0) {
                    entity4.stats.current.maxHp = 1;
                  }
                  break;
                case 6:
                  entity4.stats.current.maxMp += value;
                  break;
                case 7:
                  entity4.stats.current.resistance += value;
                  break;
                case 8:
                  entity4.stats.current.endurance += value;
                  break;
                case 9:
                  entity4.stats.current.defense += value;
                  break;
                case 10:
                  entity4.stats.current.attackMin += value;
                  break;
                case 11:
                  entity4.stats.current.magicMin += value;
              }
            }
          }
        }
      }
    }

    // Passive skills come after equipment and before buffs, and applyStatBonus runs after both, so
    // its derived shares use the buffed primary stats.
    applyPassiveSkills(entity);
    BuffManager.applyBuffEffects(entity);
    applyStatBonus(entity);
    // A delta of 0 only re-applies the bounds, pulling hp and mp down when the new maxima are
    // lower.
    updateHp(entity, 0);
    updateMp(entity, 0);
  }

  static void updateHp(Entity entity, int delta) {
    // The bounds passed to clampRange are 0 and current.maxHp, with delta applied to the stored
    // hp.
    entity.stats.hp =
        SeededRandomUtil.clampRange(
            0, entity.stats.current.maxHp, entity.stats.hp, delta);
  }

  static void updateMp(Entity entity, int delta) {
    // Same pattern as updateHp, bounded by current.maxMp.
    entity.stats.mp =
        SeededRandomUtil.clampRange(
            0, entity.stats.current.maxMp, entity.stats.mp, delta);
  }

  /**
   * Adds one point to an existing skill with this id, or creates a new skill with level 0 and one
   * point. Observers are notified in both cases.
   */
  private static void addSkillPoint(Entity entity, int skillId) {
    SkillSet cells = entity.stats.skills;
    int count = 1;
    int id = skillId;
    SkillSet cellSet = cells;
    Skill unit;
    // Requires skills to be non-null; a duplicate id adds to the existing entry instead of
    // creating a second one.
    if ((unit = cells.findSkill(id)) != null) {
      unit.addPoints(count);
    } else {
      Skill unit1;
      (unit1 = new Skill()).init(id, 0, count);
      cellSet.skills.add(unit1);
    }
    // The set is re-sorted after either path, so a new entry takes its sorted place.
    cellSet.sortSkills();
  }

  /**
   * Applies the persistent option effects, with types 12..16 and 20, and returns true if any entry
   * was applied. Types 15, 16 and 20 apply only when the entity already holds skill 80, 84 or 81,
   * so removeExtraOptions must not assume that every entry was added.
   */
  final boolean applyExtraOptions(Entity entity, ItemStack option) {
    boolean anyApplied = false;
    int id;
    // Entries end at the first id -1, so an option whose slot 0 is -1 applies nothing and returns
    // false.
    for (int i = 0; (id = option.getSlotValue(i)) != -1; i++) {
      int value = option.getBonus(i);
      int type = id;
      Entity entity1 = entity;
      int applied;
      switch (type) {
        case 12:
          entity1.stats.optionPoints.primary += value;
          applied = 1;
          break;
        case 13:
          entity1.stats.optionPoints.secondary += value;
          applied = 1;
          break;
        case 14:
          // For types 14, 15, 16 and 20 the bonus is a skill id, not an amount, and each entry
          // adds exactly one point to that skill.
          addSkillPoint(entity1, value);
          applied = 1;
          break;
        case 15:
          if (entity1.stats.skills.findSkill(80) == null) {
            applied = 0;
            break;
          }
          addSkillPoint(entity1, value);
          applied = 1;
          break;
        case 16:
          if (entity1.stats.skills.findSkill(84) == null) {
            applied = 0;
            break;
          }
          addSkillPoint(entity1, value);
          applied = 1;
          break;
        case 20:
          if (entity1.stats.skills.findSkill(81) == null) {
            applied = 0;
            break;
          }
          addSkillPoint(entity1, value);
          applied = 1;
          break;
        default:
          applied = 0;
          break;
      }
      // Example: ids 12 and 15 with bonuses 3 and 40 add 3 to primary, then add a point to skill
      // 40 only if skill 80 is held; the result is true either way because of the first entry.
      if (applied != 0) {
        anyApplied = true;
      }
    }
    return anyApplied;
  }

  /**
   * This reverses applyExtraOptions. Types 14, 15, 16 and 20 remove one skill point without
   * checking the prerequisite skills and always count as applied, even when the skill is missing.
   */
  final boolean removeExtraOptions(
      Entity entity, ItemStack option) {
    boolean anyApplied = false;
    int id;
    for (int i = 0; (id = option.getSlotValue(i)) != -1; i++) {
      int value = option.getBonus(i);
      int type = id;
      Entity entity1 = entity;
      int applied;
      switch (type) {
        case 12:
          // No floor is applied to the subtraction.
          entity1.stats.optionPoints.primary -= value;
          applied = 1;
          break;
        case 13:
          entity1.stats.optionPoints.secondary -= value;
          applied = 1;
          break;
        case 14:
        case 15:
        case 16:
        case 20:
          SkillSet cells =
              entity1.stats.skills;
          int count = 1;
          int id2 = value;
          SkillSet cellSet = cells;
          Skill unit;
          if ((unit = cells.findSkill(id2)) != null) {
            // spendPoints takes one point per entry, mirroring the single point addSkillPoint
            // adds.
            unit.spendPoints(count);
            // A skill whose total level reaches 0 is removed from the set and has its slots
            // cleared.
            if (unit.totalLevel() == 0) {
              cellSet.skills.remove(unit);
              unit.clearSlots();
            }
          }
          // Unlike addSkillPoint, no sortSkills call follows a removal.
          applied = 1;
          break;

        default:
          applied = 0;
          break;
      }
      if (applied != 0) {
        anyApplied = true;
      }
    }
    return anyApplied;
  }
}
