/**
 * Refers to an entity by uniqueId, with a cached ObjectManager list index as a hint, and resolves
 * it on each access so the reference survives reordering of the list. write and read store both
 * fields behind a presence flag.
 */
public final class SpriteRef {
    /**
     * Only a hint that may be stale; a successful scan in findSprite refreshes it.
     */
    int listIndex;
    int spriteId;
    
    final boolean bind(Entity sprite) {
        if (sprite == null) return false;

        this.spriteId = sprite.uniqueId;
        this.listIndex = 0;
        // The result is discarded; the call only caches the entity's current list index.
        findSprite();
        return true;
    }
    
    final UnitGroup getImage() {
        Entity sprite = findSprite();
        return sprite == null ? null : sprite.asSpecial();
    }
    
    /**
     * Resolves the stored id to a live entity: the cached list index is tried first, then a full
     * scan, then the party roster. Null only if all three miss.
     */
    final Entity findSprite()
    {
        VectorList list = ObjectManager.instance;
        int count = list.size();
        int targetId = spriteId;
        Entity foundSprite = null;
        // Fast path: listIndex 4 with size 10 checks only element 4, while an index at or past
        // size goes straight to the scan.
        if ((listIndex < count) && (foundSprite = (Entity) list.get(listIndex)) != null && foundSprite.uniqueId == targetId) {
            return foundSprite;
        }

        
        for (int idx = 0; idx < count; idx++) {
            Entity tst = (Entity) list.get(idx);
            if (tst.uniqueId == targetId) {
                foundSprite = tst;
                listIndex = idx;
                return foundSprite;
            }
        }

        // not in the object list; ask the party roster
        return PartyRoster.instance.findByUniqueId(spriteId);
    }
    
    final PlayerCharacter getActor() {
        Entity sprite = findSprite();
        return sprite == null ? null : sprite.asActor();
    }
    
    static SpriteRef wrap(Entity target) {
        if (target != null) {
            SpriteRef ref = new SpriteRef();
            ref.bind(target);
            return ref;
        } else {
            return null;
        }
    }
    
    static void write(SpriteRef sprite, ByteWriter out) {
        // The two ints follow the flag only when the flag call returns true; read expects the same
        // order.
        if (out.writeBoolean(sprite != null)) {
            out.writeInt(sprite.listIndex);
            out.writeInt(sprite.spriteId);
        }

    }
    
    static SpriteRef read(ByteReader in) {
        if (in.readBoolean()) {
            SpriteRef ref = new SpriteRef();
            ref.listIndex = in.readInt();
            ref.spriteId = in.readInt();
            return ref;
        } else {
            return null;
        }
    }
    
    static SpriteRef copy(SpriteRef src) {
        // The copy resolves the entity again, so it is null when the entity can no longer be
        // found.
        return src == null ? null : wrap(src.findSprite());
    }
}
