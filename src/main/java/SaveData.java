/**
 * Keeps game settings in a record store. load reads fields into this object and the shared static
 * SettingsRecord in a fixed order, and save writes them in the same order, ending with a -1 long.
 * A missing store makes load reset to defaults. A read-back marker other than -1 makes it delete
 * the store, reset and save. The field order in load and save must stay in step.
 */
public final class SaveData {

	static SaveData instance = new SaveData();
	static SettingsRecord data = new SettingsRecord();

	boolean soundOn = true;
	private boolean firstRun = true;
	static boolean dirty = true;
	boolean digitCodeMatched = false;
	int slot;

	public SaveData() {
	}

	final void load() {
		if (RecordStorage.storeExists("G3EP2CFG")) {
			final RecordStorage rs = new RecordStorage();
			rs.open("G3EP2CFG", 1);
			final StreamSource source = new StreamSource();
			source.setSource(rs);
			final ByteReader in = new ByteReader();
			in.load(source);
			firstRun = in.readBoolean();
			data.speedSetting = in.readByte();
			soundOn = in.readBoolean();
			slot = in.readByte();
			data.updateRate = in.readByte();
			data.isCallable = in.readBoolean();
			data.scriptId = in.readInt();
			data.volume = in.readInt();
			// the music volume (0-4) is kept in this field of the settings record
			AudioPlayer.instance.volume = data.volume;
			data.isDefined = in.readBoolean();
			data.clearState = in.readByte();
			data.version = in.readByte();
			// the stored version is always replaced by 3
			data.version = 3;
			in.readInts(data.bonusItems, 0, data.bonusItems.length);
			data.isStatic = in.readBoolean();
			final long endMarker = in.readLong();
			in.release();
			rs.save();
			// Any marker but -1 replaces the stored settings with defaults.
			if (endMarker != -1L) {
				RecordStorage.deleteStore("G3EP2CFG");
				reset();
				save();
			}
		} else {
			reset();
		}
	}

	private void reset() {
		for (int i = 0; i < data.bonusItems.length; i++) {
			data.bonusItems[i] = -1;
		}
		data.isCallable = false;
		// Also passes the speed to GameCanvas as the frame delay.
		setGameSpeed(4);
		slot = 0;
		firstRun = true;
		soundOn = true;
		dirty = true;
		data.clearState = 0;
		data.volume = 0;
		data.isDefined = false;
		data.scriptId = 0;
		data.updateRate = 0;
	}

	static int getGameSpeed() {
		return data.speedSetting;
	}

	static void setGameSpeed(final int v) {
		data.speedSetting = v;
		GameCanvas.instance.setFrameDelay(v);
	}

	final void save() {
		final ByteWriter out = new ByteWriter();
		out.allocate(1024);
		out.writeBoolean(firstRun);
		out.writeByte((byte) data.speedSetting);
		out.writeBoolean(soundOn);
		out.writeByte((byte) slot);
		out.writeByte(data.updateRate);
		out.writeBoolean(data.isCallable);
		out.writeInt(data.scriptId);
		// The volume is copied back from AudioPlayer so changes made there are saved.
		data.volume = AudioPlayer.instance.volume;
		out.writeInt(data.volume);
		out.writeBoolean(data.isDefined);
		out.writeByte(data.clearState);
		out.writeByte(data.version);
		out.writeInts(data.bonusItems, 0, data.bonusItems.length);
		out.writeBoolean(data.isStatic);
		out.writeLong(-1L);
		final RecordStorage rs = new RecordStorage();
		rs.open("G3EP2CFG", 0);
		rs.writeFrom(out.buffer, 0, out.position);
		rs.save();
		out.release();
	}

	/**
	 * bonusItems holds (mode, itemType, quantity) triples up to a -1. The loop stops at the first
	 * -1, at a matching triple whose quantity is added in, or at the end, and the triple at i is
	 * written if it fits before saving. E.g. [2,5,1,-1,...] plus (2,5,3) rewrites the first triple
	 * as (2,5,4).
	 */
	final void addBonusItem(final int mode, final int itemType, int quantity) {
		int i = 0;
		while (data.bonusItems[i] != -1) {
			if ((data.bonusItems[i] == mode) && (data.bonusItems[i + 1] == itemType)) {
				quantity += data.bonusItems[i + 2];
				break;
			}
			i += 3;
			if (i >= data.bonusItems.length) break;
		}
		if (i + 2 < data.bonusItems.length) {
			data.bonusItems[i] = mode;
			data.bonusItems[i + 1] = itemType;
			data.bonusItems[i + 2] = quantity;
		}
		save();
	}
}
