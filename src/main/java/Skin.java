/**
 * Draws a highlight frame around a grid cell in the colours
 * of the currently selected skin, and saves and restores
 * which skin is selected.
 */
public final class Skin {
	/**
	 * Drawing goes through this instance, and frameCounter goes up by one on each draw call.
	 */
	static Skin instance = new Skin();
	private int frameCounter = 0;

	static SkinSelection current() {
		return selection;
	}

	/**
	 * Must run before the other methods, because they read selection. Selecting -1 leaves it
	 * inactive with no masks.
	 */
	static void init() {
		selection = new SkinSelection();
		select(-1);
	}

	/**
	 * Row 0 of a flagSets entry holds the count, and the next count values are copied into masks.
	 * flagSets[1] = {6, 4224, 4, 4096, 1, 128, 3} gives count 6 and masks {4224, 4, 4096, 1, 128,
	 * 3}. Passing -1 only clears active.
	 */
	static void select(int skinId) {
		selection.index = skinId;

		if (skinId == -1) {
			selection.active = false;
		} else {
			selection.active = true;
			selection.count = flagSets[skinId][0];
			selection.masks = new int[selection.count];
			System.arraycopy(flagSets[skinId], 1, selection.masks, 0, selection.count);
		}
	}

	static boolean isEnabled() {
		return selection.active;
	}

	/**
	 * Reads masks, which only a select with a real skin id fills in. With flagSets[1], 4224 fits
	 * in 16 bits, so palettes[4] is used: colour 8 for the four 13-pixel edges of a 15-by-15 cell
	 * and colour 9 for the 13-by-13 fill.
	 */
	final void draw(int xPos, int yPos, int zDelta) {
		int i = 0;
		frameCounter++;

		// values hold (flag, colour set) pairs; the first flag that fits in 16 bits is drawn
		do {
			if ((selection.masks[i] & 0xffff) == selection.masks[i]) {
				int[] skin = palettes[selection.masks[i + 1]];
				UiRenderer.setDrawColor(skin[8]);
				UiRenderer.drawLine(GameCanvas.graphics, xPos + 1, yPos, xPos + 1 + 12, yPos);
				UiRenderer.drawLine(GameCanvas.graphics, xPos, yPos + 1, xPos, yPos + 1 + 12);
				UiRenderer.drawLine(GameCanvas.graphics, xPos + 1, yPos + 14, xPos + 1 + 12, yPos + 14);
				UiRenderer.drawLine(GameCanvas.graphics, xPos + 14, yPos + 1, xPos + 14, yPos + 1 + 12);
				UiRenderer.setDrawColor(skin[9]);
				UiRenderer.resetFlags(0);
				UiRenderer.fillAlphaRect(xPos + 1, yPos + 1, 13, 13, skin[9], 0);
				UiRenderer.resetFlags(0);
				return;
			}

			i++;
			i++;
		} while (i < selection.count);
	}

	/**
	 * Only the index is stored. read passes it to select, which rebuilds count and masks from
	 * flagSets.
	 */
	static void write(ByteWriter out) {
		out.writeInt(selection.index);
	}

	static void read(ByteReader in) {
		select(in.readInt());
	}

	/**
	 * Twelve rows of ten colour values each, indexed by the second value of a mask pair. Only
	 * entries 8 and 9 are read by draw.
	 */
	static int[][] palettes;
	/**
	 * Each row starts with the number of values that follow, read as (flag, palette index) pairs.
	 */
	static int[][] flagSets;
	private static SkinSelection selection;

	static {
		int[][] sets = new int[12][];
		sets[0] = new int[]{461947, 6252543, 6910909, 5458818, 3820031, 3555493, 1384597, 1645870, 189, 3756799};
		sets[1] = new int[]{5964547, 15153722, 16676405, 11818799, 14318928, 9720111, 7878679, 2894115, 12976128,
				16737065};
		int[] set2 = new int[10];
		set2[0] = 15354182;
		set2[1] = 10168617;
		set2[2] = 15535887;
		set2[3] = 9510687;
		set2[4] = 6624533;
		set2[5] = 2894115;
		sets[2] = set2;
		sets[3] = new int[]{4196219, 11296767, 11758013, 8539002, 14449124, 9985437, 9449878, 2894115, 11337876,
				16726503};
		int[] set4 = new int[10];
		set4[0] = 16754617;
		set4[1] = 13992583;
		set4[2] = 14449124;
		set4[3] = 9720111;
		set4[4] = 7878679;
		set4[5] = 2894115;
		set4[8] = 11337876;
		set4[9] = 16726503;
		sets[4] = set4;
		sets[5] = new int[]{479355, 6252543, 7200903, 5154638, 9753991, 5947717, 4228912, 2894115, 189, 3756799};
		sets[6] = new int[]{461947, 6252543, 5591677, 8229047, 3820031, 3555493, 1384597, 1645870, 189, 3756799};
		sets[7] = new int[]{5964547, 15153722, 9455142, 13341791, 14318928, 9720111, 7878679, 2894115, 12976128,
				16737065};
		int[] set8 = new int[10];
		set8[0] = 10882871;
		set8[1] = 13654370;
		set8[2] = 15535887;
		set8[3] = 9510687;
		set8[4] = 6624533;
		set8[5] = 2894115;
		sets[8] = set8;
		sets[9] = new int[]{4196219, 11296767, 7685230, 11758013, 14449124, 9985437, 9449878, 2894115, 11337876,
				16726503};
		int[] set10 = new int[10];
		set10[0] = 16754617;
		set10[1] = 13992583;
		set10[2] = 14449124;
		set10[3] = 9720111;
		set10[4] = 7878679;
		set10[5] = 2894115;
		set10[8] = 11337876;
		set10[9] = 16726503;
		sets[10] = set10;
		sets[11] = new int[]{479355, 6252543, 4626246, 10470805, 9753991, 5947717, 4228912, 2894115, 189, 3756799};
		palettes = sets;
		// Four rows of seven ints. Rows 0, 2 and 3 leave the entries they do not set at zero.
		int[][] flags = new int[4][];
		int[] flags0 = new int[7];
		flags0[0] = 4;
		flags0[1] = 16;
		flags0[3] = 32;
		flags0[4] = 1;
		flags[0] = flags0;
		flags[1] = new int[]{6, 4224, 4, 4096, 1, 128, 3};
		int[] flags2 = new int[7];
		flags2[0] = 2;
		flags2[1] = 16;
		flags[2] = flags2;
		int[] flags3 = new int[7];
		flags3[0] = 2;
		flags3[1] = 65535;
		flags3[2] = 5;
		flags[3] = flags3;
		flagSets = flags;
	}
}
