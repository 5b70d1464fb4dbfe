public final class SaveData {

	static SaveData instance = new SaveData();
	static ScriptFrame data = new ScriptFrame();

	boolean soundOn = true;
	private boolean firstRun = true;
	static boolean dirty = true;
	boolean paused = false;
	int slot;

	public SaveData() {
		short[] ids = {-1, 8020, 8021};
	}

	final void load() {
		if (RecordStorage.deleteStoreIfEmpty("G3EP2CFG")) {
			final RecordStorage rs = new RecordStorage();
			rs.open("G3EP2CFG", 1);
			final StreamSource ir = new StreamSource();
			ir.setSource(rs);
			final ByteReader in = new ByteReader();
			in.load(ir);
			firstRun = in.readBoolean();
			data.argCount = in.readSymbol();
			soundOn = in.readBoolean();
			slot = in.readSymbol();
			data.level = in.readSymbol();
			data.isCallable = in.readBoolean();
			data.scriptId = in.readInt();
			data.returnPc = in.readInt();
			// the music volume (0-4) is kept in this field of the settings record
			AudioPlayer.instance.volume = data.returnPc;
			data.isDefined = in.readBoolean();
			data.type = in.readSymbol();
			data.version = in.readSymbol();
			// the stored version is always replaced by 3
			data.version = 3;
			in.readInts(data.labels, 0, data.labels.length);
			data.isStatic = in.readBoolean();
			final long th = in.readLong();
			in.reset();
			rs.save();
			if (th != -1L) {
				RecordStorage.deleteStore("G3EP2CFG");
				reset();
				save();
			}
		} else {
			reset();
		}
	}

	private void reset() {
		for (int i = 0; i < data.labels.length; i++) {
			data.labels[i] = -1;
		}
		data.isCallable = false;
		setFlag(4);
		slot = 0;
		firstRun = true;
		soundOn = true;
		dirty = true;
		data.type = 0;
		data.returnPc = 0;
		data.isDefined = false;
		data.scriptId = 0;
		data.level = 0;
	}

	static int getFlag() {
		return data.argCount;
	}

	static void setFlag(final int v) {
		data.argCount = v;
		GameCanvas.instance.setFrameDelay(v);
	}

	final void save() {
		final ByteWriter out = new ByteWriter();
		out.allocate(1024);
		out.writeBoolean(firstRun);
		out.writeByte((byte) data.argCount);
		out.writeBoolean(soundOn);
		out.writeByte((byte) slot);
		out.writeByte(data.level);
		out.writeBoolean(data.isCallable);
		out.writeInt(data.scriptId);
		data.returnPc = AudioPlayer.instance.volume;
		out.writeInt(data.returnPc);
		out.writeBoolean(data.isDefined);
		out.writeByte(data.type);
		out.writeByte(data.version);
		out.writeInts(data.labels, 0, data.labels.length);
		out.writeBoolean(data.isStatic);
		out.writeLong(-1L);
		final RecordStorage rs = new RecordStorage();
		rs.open("G3EP2CFG", 0);
		rs.writeFrom(out.buffer, 0, out.position);
		rs.save();
		out.release();
	}

	final void addCounter(final int scriptId, final int level, int value) {
		int i = 0;
		while (data.labels[i] != -1) {
			if ((data.labels[i] == scriptId) && (data.labels[i + 1] == level)) {
				value += data.labels[i + 2];
				break;
			}
			i += 3;
			if (i >= data.labels.length) break;
		}
		if (i + 2 < data.labels.length) {
			data.labels[i] = scriptId;
			data.labels[i + 1] = level;
			data.labels[i + 2] = value;
		}
		save();
	}
}
