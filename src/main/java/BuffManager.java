/**
 * Buff system — applies, expires, and removes buffs on entities.
 * Buff slots: 0 holds IDs 0-4 (form changes), 2 holds IDs 5-12, 1 holds the rest.
 */
public final class BuffManager {

    /**
     * Single shared instance. The class has no instance fields, so all buff data lives in each
     * entity's stats arrays, indexed by slots 0 to 2.
     */
    static BuffManager instance = new BuffManager();

    /**
     * Counts down the timer of each occupied slot by one, scanning slots 2, 1, 0; empty slots (ID
     * -1) keep their timer. A buff added with duration 2 reads 0 after two calls and is then
     * removed by the next endTurn.
     */
    static void tickBuffs(Entity e) {
        int i = 3;
        while (i-- > 0) {
            if (e.stats.buffIds[i] != -1) {
                new StringBuffer("버프 턴 이상. ").append(e.stats.buffTimers[i]).append(" buff ").append(e.stats.buffIds[i]).toString();
                // Timers keep decreasing while a buff is present; removal happens separately in
                // endTurn once a timer reaches 0 or below.
                e.stats.buffTimers[i]--;
            }
        }
    }

    /**
     * Clears every occupied slot whose timer is 0 or below. Stats are recalculated and a map
     * redraw is requested once, and only if at least one slot was cleared, since removeBuff itself
     * does neither.
     */
    final void endTurn(Entity e) {
        int i = 3;
        boolean removed = false;
        while (i-- > 0) {
            if (e.stats.buffIds[i] != -1 && e.stats.buffTimers[i] <= 0) {
                removeBuff(e, i);
                removed = true;
            }
        }
        if (removed) {
            EquipStatCalculator.instance.recalculate(e);
            MapScreen.markRedraw();
        }
    }

    /**
     * Adjusts the entity's current stats from each slot's ID, value and extra; empty slots (-1)
     * and IDs with no case change nothing. Cases 8 and 11 scale strength by v1 and endurance by v2
     * through SeededRandomUtil.percentOf. Cases 18, 19 and 21 add v1 directly, without the
     * GameGlobals.max call the other additive cases use.
     */
    static void applyBuffEffects(Entity e) {
        int i = 3;
        while (i-- > 0) {
            int id = e.stats.buffIds[i];
            int v1 = e.stats.buffValues[i];
            int v2 = e.stats.buffExtras[i];
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // addBuff stores IDs 0 to 4 only in slot 0, so through it at most one of them
                    // sets mode per call.
                    e.stats.mode = id;
                    break;
                case 6:
                    e.stats.current.intellect = GameGlobals.max(e.stats.current.intellect + v1, 0);
                    break;
                case 8:
                case 11:
                    e.stats.current.strength = (short) SeededRandomUtil.percentOf(e.stats.current.strength, v1);
                    e.stats.current.endurance = (short) SeededRandomUtil.percentOf(e.stats.current.endurance, v2);
                    break;
                case 15:
                    e.stats.current.evasion = (short) GameGlobals.max(e.stats.current.evasion + v1, 0);
                    break;
                case 16:
                    e.stats.current.resistance = GameGlobals.max(e.stats.current.resistance + v1, 0);
                    e.stats.current.intellect = GameGlobals.max(e.stats.current.intellect + v2, 0);
                    break;
                case 17:
                    e.stats.current.intellect = GameGlobals.max(e.stats.current.intellect + v1, 0);
                    e.stats.current.resistance = GameGlobals.max(e.stats.current.resistance + v2, 0);
                    break;
                case 18:
                    e.stats.current.speed += v1;
                    break;
                case 19:
                    e.stats.current.intellect += v1;
                    break;
                case 21:
                    e.stats.current.intellect += v1;
                    break;
            }
        }
    }

    /**
     * Applies the start-of-turn effects of buffs 5 and 9 from their stored value; no other ID has
     * an effect here.
     */
    final void beginTurn(Entity e) {
        int i = 3;
        while (i-- > 0) {
            int id = e.stats.buffIds[i];
            int v = e.stats.buffValues[i];
            switch (id) {
                case 5:
                    // Buff 5 only ever lowers mp, down to v, and never raises it.
                    if (e.stats.mp > v) {
                        e.stats.mp = v;
                    }
                    break;
                case 9:
                    // Buff 9 queues action 2 with its value, then passes the bounds 1 and maxHp,
                    // the current hp and the value to SeededRandomUtil.clampRange to get the new
                    // hp.
                    e.queueAction(2, v);
                    e.stats.hp = SeededRandomUtil.clampRange(1, e.stats.current.maxHp, e.stats.hp, v);
                    break;
            }
        }
    }

    /**
     * All rejection checks run before any state changes, so a false return leaves the entity
     * untouched. On success the slot's previous buff is undone, the new ID, value, extra and
     * duration are stored, ID-specific effects are applied, stats are recalculated and
     * State.current.activated is set.
     */
    final boolean addBuff(Entity e, int buffId, int duration, int value, int extra) {
        // A buff that is already active cannot be added again
        if (hasBuff(e, buffId)) {
            return false;
        }
        // Buff 22 clears slot 2 and, while active, blocks IDs 5..12
        if (buffId == 22) {
            // Buff 22 itself lands in slot 1 (22 > 12), so clearing slot 2 here, together with the
            // check below, keeps IDs 5 to 12 out while it is active.
            removeSecondSlot(e);
        } else if (4 < buffId && buffId <= 12) {
            if (hasBuff(e, 22)) {
                return false;
            }
            if ((buffId == 10 || buffId == 7)
                    && PlayerCharacter.scriptTable.getInt(e.subtype, 2) > 0) {
                return false;
            }
            if (e.subtype == 16) {
                return false;
            }
        }

        // IDs 0-4 use slot 0, IDs 5-12 slot 2, the rest slot 1
        int slot = buffId <= 4 ? 0 : buffId <= 12 ? 2 : 1;
        if (slot == 2) {
            // Locked entities accept only ID 12 in slot 2; others never take ID 12
            if (e.isLocked()) {
                if (buffId != 12) {
                    return false;
                }
            } else if (buffId == 12) {
                return false;
            }
        }

        // Replacing a different buff in the same slot first reverts the old one. Adding 13 with
        // value 5 while 14 with value 3 holds slot 1 subtracts 3 from blockRate before adding 5 to
        // attackMod.
        removeBuff(e, slot);
        e.stats.buffIds[slot] = buffId;
        e.stats.buffValues[slot] = value;
        e.stats.buffExtras[slot] = extra;
        e.stats.buffTimers[slot] = duration;

        switch (buffId) {
            case 10:
            case 11:
                e.frozen = true;
                break;
            case 13:
                // Paired with the subtraction in removeBuff, so attackMod returns to its earlier
                // value when buff 13 ends; 14 works the same way on blockRate.
                e.stats.guard.attackMod += value;
                break;
            case 14:
                e.stats.guard.blockRate += value;
                break;
            case 20:
                // Buff 20 sets damageCut outright, while removal subtracts the value. Any prior
                // damageCut is therefore not restored.
                e.stats.guard.damageCut = (short) value;
                break;
        }

        EquipStatCalculator.instance.recalculate(e);
        State.current.activated = true;
        return true;
    }

    /**
     * Queues buff 11 on the entity (3 turns, values 700 and 700); UnitMover hands the pending
     * effect to addBuff when the entity next leaves state 20 or 28.
     */
    static void queuePendingBuff(Entity e, int type, int attack, int defense, int speed) {
        e.stats.pendingEffectPower = 3;
        e.stats.pendingEffectId = 11;
        e.stats.pendingEffectDuration = 700;
        e.stats.pendingEffectExtra = 700;
    }

    /**
     * Reverts the effects addBuff applied for the slot's ID and marks the slot empty with -1.
     * Value, extra and timer stay in their arrays, but every reader checks the ID first. Returns
     * false for slot -1, which findBuffSlot gives for a missing ID, or for a slot that is already
     * empty.
     */
    private boolean removeBuff(Entity e, int slot) {
        if (slot == -1 || e.stats.buffIds[slot] == -1) {
            return false;
        }
        int id = e.stats.buffIds[slot];
        int v = e.stats.buffValues[slot];
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The cast requires any entity holding IDs 0 to 4 to be a PlayerCharacter; mode
                // goes back to what getMode reports.
                e.stats.mode = ((PlayerCharacter) e).getMode();
                break;
            case 10:
                e.frozen = false;
                break;
            case 11:
                e.frozen = false;
                break;
            case 13:
                e.stats.guard.attackMod -= v;
                break;
            case 14:
                e.stats.guard.blockRate -= v;
                break;
            case 20:
                e.stats.guard.damageCut -= v;
                break;
        }
        e.stats.buffIds[slot] = -1;
        return true;
    }

    final boolean removeBuffOfType(Entity e, int buffId) {
        // Returns false when the ID is not present, because findBuffSlot then yields -1.
        return removeBuff(e, findBuffSlot(e, buffId));
    }

    final boolean removeSecondSlot(Entity e) {
        return removeBuff(e, 2);
    }

    final boolean hasBuff(Entity e, int buffId) {
        return findBuffSlot(e, buffId) != -1;
    }

    static int countActiveSlots(Entity e) {
        // Slot 0 counts as one whether or not it holds a buff, so the result is 1 to 3; with only
        // slot 2 filled it is 2.
        return 1 + (e.stats.buffIds[1] != -1 ? 1 : 0) + (e.stats.buffIds[2] != -1 ? 1 : 0);
    }

    private static int findBuffSlot(Entity e, int buffId) {
        // Scans slots 2, 1, 0 and returns the first whose ID matches, or -1 when none does.
        int i = 3;
        while (i-- > 0) {
            if (e.stats.buffIds[i] == buffId) {
                return i;
            }
        }
        return -1;
    }

    final void removeAllBuffs(Entity e) {
        // Reverts each slot's effects but, like removeBuff, neither recalculates stats nor
        // redraws.
        int i = 3;
        while (i-- > 0) {
            removeBuff(e, i);
        }
    }
}
