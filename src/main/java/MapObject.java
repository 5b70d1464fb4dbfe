/**
 * Kind 0 map object. MapScreen opens those of subtype 65 and 66 as chests, and the sealed flag and
 * loot are saved after the base entity data.
 */
public final class MapObject extends Entity {

	ItemStack loot = null;
	// a chest holds its loot until a unit opens it
	boolean sealed = true;

	MapObject() {
	}

	/**
	 * A map object never reports an owner.
	 */
	final TextBuilder getOwner() {
		return null;
	}
	
	final boolean canPlace(int subtype, int x, int y) {
		// Placement always succeeds; this resets the entity fields and returns true.
		this.variant = 1;
	    this.kind = 0;
	    // isInteractable always returns true here, so group is always 2.
	    this.group = isInteractable()?2:1;
	    this.tile = -1;
	    this.sheetId = PlayerCharacter.getIdField(subtype);
	    this.seekFrame(0);
	    this.solid = true;
	    return true;
	}
	
	final void onStateChange(int state) {
	}

	/**
	 * Reads in the order write() emits: base entity data, sealed, the loot flag, then the loot.
	 */
	final void read(ByteReader src) {
		super.read(src);
		this.sealed = src.readBoolean();
		// The flag comes first, and write must emit the same boolean before the loot data or reads
		// fall out of step.
		if (src.readBoolean()) {
			this.loot = new ItemStack();
			this.loot.read(src);
		} else {
			this.loot = null;
		}
	}
	
	final void write(ByteWriter dst) {
		super.write(dst);
		dst.writeBoolean(sealed);
		// writeBoolean's return value gates the loot write, so it is assumed to return the value
		// it wrote.
		if (dst.writeBoolean(loot != null)) {
			this.loot.write(dst);	
		}
	}
	
	final void release() {
		// The loot is dropped before unregistering so the released chest no longer holds it.
		this.loot = null;
		this.unregister();
		super.release();
	}
	final boolean isInteractable() {
		return true;
	}
}
