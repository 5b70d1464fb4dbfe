/**
 * A grid panel of up to eight slots, four per row, listing the party in members plus a second list,
 * reserveMembers, that is saved alongside it and swapped with it by moveBetween.
 */
public final class PartyRoster extends Box
{
    /**
     * Shared roster returned by instance(); the field is package-visible and not final, so code in
     * the package can replace it.
     */
    static PartyRoster instance = new PartyRoster();

    static PartyRoster instance() {
        return instance;
    }

    /**
     * Index of the highlighted slot, which draw places at column cursor % 4 and row cursor / 4.
     * handleKey keeps it within 0 to members.size() - 1, so it ends at -1 when members is empty.
     */
    int cursor;
    VectorList members = new VectorList();
    /**
     * In this class it changes only through read, moveBetween and the clear in releaseAll, and
     * contains is the only lookup that searches it.
     */
    private VectorList reserveMembers; 

    public PartyRoster()
    {
        members.kind = 1;
        reserveMembers = new VectorList();
        reserveMembers.kind = 1;
        setBounds(10, 50, 120, 35);
    }

    /**
     * Walks backwards so removeAt(i) never shifts an index still to be visited; each entry is
     * taken off the map through removeFromMap before it is dropped and released.
     */
    final void releaseAll() {
        int i = members.size();
        while (i-- > 0) {
            PlayerCharacter player = ((PlayerCharacter)members.get(i));
            Entity entity;
            // The ObjectManager counterpart goes through removeFromMap, which acts only while that
            // entity still equals an entry of members, so removeAt has to come after it.
            if ( ( entity = ObjectManager.instance.findExisting(player) ) != null)
            {
                removeFromMap(entity);
            }

            members.removeAt(i);
            if (player != null)
                player.release();
        }

        // Both lists are cleared after the loop, so reserveMembers entries are dropped without being
        // released.
        reserveMembers.clearByKind();
        members.clearByKind();
    }

    /**
     * Scans from the end and drops the highest-index member whose actor has subtype id: subtypes
     * [3, 5, 3] with id 3 remove index 2. With no match it returns unchanged. The list entry is
     * dropped even when removeFromMap finds no equal member.
     */
    final void removeMember(int id)
    {
        int index = members.size();
        Entity entity;
        // The old index is tested before the decrement, so the first pass reads size() - 1 and an
        // empty list returns at once.
        do {
            if (index-- <= 0)
                return;
        } while ((entity = ((PlayerCharacter)members.get(index)).asActor()) == null || entity.subtype != id);

        removeFromMap(entity);
        members.removeAt(index);
    }

    /**
     * Takes the entity out of ObjectManager and marks it not alive only if it is in members; it stays
     * in the list, so callers remove it themselves.
     */
    final boolean removeFromMap(Entity entity) {
        Entity match = null;

        int index = members.size();
        while (index-- > 0) {
            if (members.get(index).equals(entity)) {
                match = entity;
                break;
            }
        }

        if (match != null)
        {
            ObjectManager.instance.removeEntity(entity);
            entity.alive = false;
            return true;
        }
        return false;
    }

    /**
     * Returns the highest-index member whose subtype equals pid, or null if none matches. Every
     * entry is cast to PlayerCharacter, so members may hold only that type.
     */
    final Entity findById(int pid) {
        int index = members.size();
        PlayerCharacter player;
        do {
            if (index-- <= 0)
                return null;
            player = ((PlayerCharacter)members.get(index));
        }
        while (player.subtype != pid);

        return player;
    }

    /**
     * Scans forward and returns the first entry with that uniqueId, while findById returns the
     * last match. Returns null when none matches.
     */
    final Entity findByUniqueId(int uniqueId)
    {
        int count = members.size();

        for(int index = 0; index < count; ++index)
        {
            Entity match = (Entity)members.get(index);
            if(match.uniqueId == uniqueId)
                return match;
        }

        return null;
    }

    /**
     * Orders by subtype through subtraction: subtypes 2 and 7 give -5, so a sorts before b.
     */
    static int compareById(PlayerCharacter a, PlayerCharacter b) {
        return a.subtype - b.subtype;
    }

    /**
     * Clears each member's lock and interaction flags and all its buffs. refreshStats runs last,
     * so stats are recomputed after the buffs are gone.
     */
    final void resetFlags() {
        int i = members.size();
        while (i-- > 0) {
            PlayerCharacter player = (PlayerCharacter)members.get(i);
            player.isLocked = false;
            player.wasInteracting = false;
            BuffManager.instance.removeAllBuffs(player);
            EquipStatCalculator.instance.refreshStats(player);
        }
    }

    /**
     * Order matters: the entity is loaded and flagged active before it is placed and its speed
     * synced, then it is added to ObjectManager and TurnQueue.
     */
    static void activate(Entity entity, ShortPoint position) {
        entity.load();
        entity.alive = true;
        entity.onStateChange(0);
        entity.placeAt(position);
        entity.syncSpeed();
        ObjectManager.instance.addEntity(entity);
        TurnQueue.instance.add(entity);
    }

    final int indexOf(PlayerCharacter member) {
        return members.indexOfFrom(member, 0);
    }

    /**
     * Besides returning cursor to slot 0, it marks every member alive, recomputes its stats and
     * calls onStateChange(0), in that order.
     */
    final void resetCursor() {
        int i = members.size();
        while (i-- > 0) {
            PlayerCharacter player = (PlayerCharacter)members.get(i);
            player.alive = true;
            EquipStatCalculator.instance.refreshStats(player);
            player.onStateChange(0);
        }
        cursor = 0;
    }

    /**
     * Layout: count, entries of members, count, entries of reserveMembers; read must consume them in
     * this same order.
     */
    final void write(ByteWriter w) {
        int i = members.size();
        w.writeInt(i);
        for (int index = 0; index < i; ++index)
        {
            ((Entity)members.get(index)).write(w);
        }

        i = reserveMembers.size();
        w.writeInt(i);
        for (int index = 0; index < i; ++index)
        {
            ((Entity)reserveMembers.get(index)).write(w);
        }
    }

    /**
     * Appends to both lists without clearing them, so entries already present stay ahead of the
     * loaded ones.
     */
    final void read(ByteReader r) {
        int count = r.readInt();
        for (int i = 0; i < count; ++i) {
            Entity entity = Entity.readEntity(r);
            members.add(entity);
        }
        count = r.readInt();
        for (int i = 0; i < count; ++i) {
            Entity extra = Entity.readEntity(r);
            reserveMembers.add(extra);
        }
    }

    /**
     * Searches ObjectManager from the end for an actor with subtype id and adds that existing
     * actor with tile 1. Only when none exists is a new entity built by Entity.create, with tile 1
     * and group 0. Nothing checks for duplicates, so repeated calls add repeated entries.
     */
    final void addMember(int id) {
        int i = ObjectManager.instance.size();
        Entity actor;
        Entity newMember;
        do {
            if (i-- <= 0) {
                newMember = Entity.create(1, id, 0, 5);
                newMember.tile = 1;
                newMember.group = 0;
                members.add(newMember);
                return;
            }
        } while ((actor = ((Entity)ObjectManager.instance.get(i)).asActor()) == null || actor.subtype != id);
        actor.tile = 1;
        members.add(actor);
    }

    /**
     * Starts at the current cursor, inclusive, and stops at the first member that is not active,
     * not interacting and not locked. For example, cursor 1 with members 1 and 2 active and member
     * 3 free gives 3. If no member qualifies, cursor stays put.
     */
    final void advanceCursor() {
        for (int i = cursor; i < members.size(); i++) {
            PlayerCharacter player = (PlayerCharacter)members.get(i);
            if (!player.active && !player.wasInteracting && !player.isLocked) {
                cursor = i;
                return;
            }
        }
    }

    /**
     * Counts members that are active or locked against a threshold of 4, which rises to 5 when the
     * save header is compressed. For example, 4 counted with compressed set gives 4 < 5, so the
     * result is false.
     */
    final boolean isPartyFull() {
        int count = 0;
        int remaining = members.size();
        int required = 4;
        while (remaining > 0) {
            remaining--;
            PlayerCharacter player = (PlayerCharacter)members.get(remaining);
            if (player.active || player.isLocked) {
                count++;
            }
        }
        if (GameSession.saveHeader.compressed)
            required++;
        if (count >= required)
            return true;
        return false;
    }

    /**
     * True when no member is active or locked, including an empty list. anyActive tests the same
     * condition and returns exactly the opposite.
     */
    final boolean allIdle() {
        int i = members.size();
        while (i > 0) {
            i--;
            PlayerCharacter player = (PlayerCharacter)members.get(i);
            if (player.active || player.isLocked) {
                return false;
            }
        }
        return true;
    }

    final boolean anyActive() {
        int i = members.size();
        while (i > 0) {
            i--;
            PlayerCharacter player = (PlayerCharacter)members.get(i);
            if (player.active || player.isLocked) {
                return true;
            }
        }
        return false;
    }

    final boolean handleKey(int input) {
        // -4 and -3 move one slot and -2 and -1 move four, which is one row of draw's four-column
        // grid. Single steps cross row ends, so slot 3 plus one is slot 4.
        switch (input) {
        case -4:
            cursor++;
            break;
        case -3:
            cursor--;
            break;
        case -2:
            cursor += 4;
            break;
        case -1:
            cursor -= 4;
            break;
        // Returns true only when the member under the cursor is neither locked nor interacting.
        // This returns before the clamp, while a cursor past the end falls through to it and
        // yields false.
        case -5:
            if (cursor < members.size()) {
                PlayerCharacter player = (PlayerCharacter)members.get(cursor);
                if (!player.isLocked && !player.wasInteracting) {
                    return true;
                }
                return false;
            }
            break;
        // The member is taken off the map but stays in members with alive set to false.
        case -7:
            PlayerCharacter selected = (PlayerCharacter)members.get(cursor);
            if (selected != null && !selected.isLocked && !selected.wasInteracting && selected.active) {
                removeFromMap(selected);
            }
            break;
        default:
            break;
        }
        // Clamps to 0..size-1. With 6 members, cursor 3 moved by -2 becomes 7 and is set to 5.
        if (cursor < 0) {
            cursor = 0;
        } else if (cursor >= members.size()) {
            cursor = members.size() - 1;
        }
        return false;
    }

    /**
     * The highlight is painted first, 2 pixels outside its 30-pixel cell, and is the only use of
     * alpha. Cells sit 36 pixels apart, so slot 5 is at x + 47, y + 47. All eight cells are
     * filled, and members past the eighth are not shown.
     */
    final void draw(int alpha) {
        FramePainter.paintEdgeShading(x + 11 + 36 * (cursor % 4) - 2, y + 11 + 36 * (cursor / 4) - 2, 34, 34, alpha);
        int i = members.size();
        for (int slot = 0; slot < 8; slot++) {
            int slotX = x + 11 + 36 * (slot % 4);
            int slotY = y + 11 + 36 * (slot / 4);
            UiRenderer.setDrawColor(0);
            UiRenderer.fillScreenRect(slotX, slotY, 30, 30);
            if (slot < i) {
                PlayerCharacter player = (PlayerCharacter)members.get(slot);
                player.showFrame(slotX + 1, slotY + 1);
                // The strip shows one icon, with locked taking priority over interacting and
                // interacting over active.
                if (player.active || player.isLocked || player.wasInteracting) {
                    UiRenderer.setDrawColor(4225);
                    UiRenderer.fillScreenRect(slotX + 1, slotY + 22, 28, 7);
                    if (player.isLocked) {
                        SmallFontRenderer.instance.drawIcon(12, slotX + 1, slotY + 23 - 4);
                    } else if (player.wasInteracting) {
                        SmallFontRenderer.instance.drawIcon(13, slotX + 3, slotY + 23 - 4);
                    } else if (player.active) {
                        SmallFontRenderer.instance.drawIcon(14, slotX + 3, slotY + 23 - 4);
                    }
                }
            }
        }
        SmallFontRenderer.instance.drawIcon(15, x + 11, y + 81);
        SmallFontRenderer.instance.drawIcon(16, x + 100 - 10, y + 81);
    }

    /**
     * Works like draw but shows only the first limit members, clamped to the list size, and marks
     * only active ones. It paints no highlight and no bottom icons. A limit of 0 or less leaves
     * all eight cells empty.
     */
    final void drawLimited(int limit) {
        int i;
        if (limit > members.size()) {
            limit = members.size();
        }
        for (i = 0; i < 8; i++) {
            int slotX = x + 11 + 36 * (i % 4);
            int slotY = y + 11 + 36 * (i / 4);
            UiRenderer.setDrawColor(0);
            UiRenderer.fillScreenRect(slotX, slotY, 30, 30);
            if (i < limit) {
                PlayerCharacter player = (PlayerCharacter)members.get(i);
                player.showFrame(slotX + 1, slotY + 1);
                if (player.active) {
                    UiRenderer.setDrawColor(4225);
                    UiRenderer.fillScreenRect(slotX + 1, slotY + 22, 28, 7);
                    SmallFontRenderer.instance.drawIcon(14, slotX + 3, slotY + 23 - 4);
                }
            }
        }
    }

    /**
     * intoParty true moves from reserveMembers into members, false moves the other way; only the
     * move out of members takes the entity out of ObjectManager.
     */
    final void moveBetween(int pid, boolean intoParty)
    {
        Entity found = null;
        VectorList sourceList;
        VectorList targetList;

        if(intoParty)
        {
            sourceList = reserveMembers;
            targetList = members;
        } else
        {
            sourceList = members;
            targetList = reserveMembers;
        }

        // Scanning from the end picks the highest-index entry when several share subtype pid.
        int count = sourceList.size();
        while(count-- > 0)
        {
            Entity e = (Entity)sourceList.get(count);
            if(e.subtype == pid)
            {
                found = e;
                break;
            }
        }

        if(found == null)
            return;

        sourceList.remove(found);
        targetList.add(found);

        if(!intoParty)
            ObjectManager.instance.removeEntity(found);

        // Stats are recomputed and the flags below cleared whichever list receives the entity. The
        // order of reserveMembers is left as appended.
        EquipStatCalculator.instance.refreshStats(found);

        if((found instanceof PlayerCharacter))
        {
            PlayerCharacter pc = (PlayerCharacter)found;
            pc.wasInteracting = false;
            pc.isLocked = false;
        }

        // members is re-sorted whichever way the move went.
        SeededRandomUtil.INSTANCE.sortList(members, 2);
    }

    /**
     * True when the party (members) is empty; reserveMembers are not counted.
     */
    final boolean isEmpty() {
        return members.isEmpty();
    }

    final boolean contains(Object obj) {
        // Unlike indexOf and isEmpty, this checks both lists.
        if (members.indexOfFrom(obj, 0) == -1 && reserveMembers.indexOfFrom(obj, 0) == -1) {
            return false;
        }
        return true;
    }
}
