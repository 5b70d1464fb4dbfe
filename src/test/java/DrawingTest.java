import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drawing and text: what the renderers leave on a 240x320 image, read back pixel by pixel. */
public class DrawingTest {
	private static final int GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
	private Graphics shown;
	private Image screen;

	@Before
	public void setUp() {
		Host.start();
		// The shared graphics is saved and swapped for a fresh all-black image, so pixel counts
		// start from black. tearDown puts it back, since these statics outlive the test.
		shown = GameCanvas.graphics;
		screen = Image.createImage(240, 320);
		GameCanvas.graphics = screen.getGraphics();
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 240, 320);
		// SpriteCanvas draws through its own graphics field, which must point at the same image.
		SpriteCanvas.instance.graphics = GameCanvas.graphics;
		SpriteCanvas.setClip(0, 0, 240, 320);
		SpriteCanvas.setState(0, 0);
	}

	@After
	public void tearDown() {
		SpriteCanvas.setState(0, 0);
		GameCanvas.graphics = shown;
		SpriteCanvas.instance.graphics = shown;
	}

	/** How many pixels of the screen's area have the colour rgb. */
	private int count(int rgb, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		screen.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; ++i) {
			// getRGB returns ARGB, so alpha is masked off before comparing.
			if ((px[i] & 0xFFFFFF) == rgb) {
				++n;
			}
		}
		return n;
	}

	private int count(int rgb) {
		return count(rgb, 0, 0, 240, 320);
	}

	/** How many pixels of the area are a shade of rgb (text is drawn smoothed, here on black). */
	private int shades(int rgb, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		screen.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; ++i) {
			// Black never counts, even when rgb is 0.
			boolean shade = (px[i] & 0xFFFFFF) != 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int c = px[i] >> shift & 0xFF;
				// A channel that rgb leaves at zero must stay under 0x20, and one it sets must
				// pass 0x60. Smoothed edges of green text count as green, but white or grey pixels
				// do not.
				shade &= (rgb >> shift & 0xFF) == 0 ? c < 0x20 : c > 0x60;
			}
			n += shade ? 1 : 0;
		}
		return n;
	}

	private int shades(int rgb) {
		return shades(rgb, 0, 0, 240, 320);
	}

	/** Data that the shipped game lacks, put on the class path as /res_data/<id> for this run. */
	private static void resource(int id, byte[] data) throws Exception {
		// Written under the class path's root, so a resource lookup of /res_data/<id> finds it.
		// deleteOnExit removes it only when the JVM ends.
		File file = new File(new File(DrawingTest.class.getResource("/").toURI()), "res_data/" + id);
		file.getParentFile().mkdirs();
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static byte[] image(String name) throws Exception {
		InputStream in = DrawingTest.class.getResourceAsStream("/img/" + name);
		byte[] data = new byte[in.available()];
		new java.io.DataInputStream(in).readFully(data);
		return data;
	}

	// --- coloured text ("&c" and a digit selects palette colour: 1 green, 2 blue) ---

	/** Both coloured runs of a wrapped line are drawn, side by side. */
	@Test
	public void wrappedLineDrawsEveryColouredRun() {
		TextRenderer.instance.drawWrapped("&c1AB&c2CD", 10, 10, 200, 2, 20);
		assertTrue("first run", shades(GREEN) > 0);
		assertTrue("second run", shades(BLUE) > 0);
	}

	/** A paragraph whose second line holds two colour tags is drawn to its end, last line or not. */
	@Test(timeout = 10000)
	public void paragraphWithTwoTagsOnItsSecondLineEnds() {
		// \0 ends a line, so the tags sit on the second line. The timeout turns a drawing loop
		// that never ends into a failure instead of a hang.
		TextRenderer.instance.drawParagraph("AB\0&c1CD&c2EF", 10, 10, 200, 2, WHITE, 0, 20);
		// The first paragraph is checked above row 150 and the second starts at y 160, so the two
		// areas never overlap.
		assertTrue(shades(BLUE, 0, 0, 240, 150) > 0);
		TextRenderer.instance.drawParagraph("AB\0&c1CD&c2EF\0GH", 10, 160, 200, 2, WHITE, 0, 20);
		assertTrue(shades(BLUE, 0, 160, 240, 160) > 0);
	}

	/** A run with no tag before it keeps the colour set for it, not a tag's of an earlier call. */
	@Test
	public void untaggedRunKeepsTheCurrentColour() {
		// The first call ends on blue. The second, untagged, must use the white set just before
		// it.
		TextRenderer.instance.drawColoredText("&c2AB", 0, 5, 10, 10, 0, 0, 0);
		UiRenderer.setDrawColor(WHITE);
		TextRenderer.instance.drawColoredText("CD", 0, 2, 10, 40, 0, 0, 0);
		assertTrue(shades(WHITE, 0, 40, 240, 25) > 0);
		assertEquals(0, shades(BLUE, 0, 40, 240, 25));
	}

	/** An empty level or quantity text (the digit font) draws nothing and does not throw. */
	@Test
	public void emptyDigitFontTextDrawsNothing() {
		SmallFontRenderer.instance.drawText(new TextBuilder(""), 10, 10);
		// 240 * 320 = 76800: every pixel is still black.
		assertEquals(240 * 320, count(0));
	}

	// --- numbers, sprites and fades ---

	/** A zero is drawn as one digit of the digit strip (number_img.png, light grey). */
	@Test
	public void zeroIsDrawnAsADigit() {
		UiRenderer.drawScore(0, 0, 200, 20, 1);
		// the score, the separator glyph and the second value: 3 cells of 8x10
		assertEquals(3 * 80, count(0xE6E6E6));
	}

	/** A fade of 100 (opaque) hands back the state before it, which applyState then restores. */
	@Test
	public void opaqueFadeRestoresThePreviousState() {
		SpriteCanvas.setState(3, 80);
		// setState returns the state it replaced. Applying that value must bring back mode 3 with
		// value 80.
		SpriteCanvas.applyState(SpriteCanvas.setState(1, 100));
		assertEquals(3, SpriteCanvas.getState().mode);
		assertEquals(80, SpriteCanvas.getState().value);
	}

	/** A vertical gradient over 200 lines from black to red runs evenly to red. */
	@Test
	public void longGradientReachesItsEndColour() {
		UiRenderer.fillGradient(0, 0, 4, 200, 0x000000, 0xFF0000, 1);
		int[] column = new int[200];
		screen.getRGB(column, 0, 1, 0, 0, 1, 200);
		// The red channel must never fall from one line to the next.
		for (int i = 1; i < 200; ++i) {
			assertTrue("line " + i, (column[i] & 0xFF0000) >= (column[i - 1] & 0xFF0000));
		}
		// The last line must be exactly 0xFF0000, not one step short of it.
		assertEquals(0xFF0000, column[199] & 0xFFFFFF);
	}

	/** A sprite whose image is absent is empty and draws nothing; it does not throw. */
	@Test
	public void spriteOfAnAbsentImageIsEmpty() {
		// 4001.png and 500.png (the mirrored copy that 2500 asks for) are not shipped
		SpriteCanvas plain = UiRenderer.createSprite(4001);
		SpriteCanvas mirrored = UiRenderer.createSprite(2500);
		plain.drawAligned(10, 10, 0);
		mirrored.drawAligned(10, 10, 0);
		assertEquals(0, plain.width + plain.height + mirrored.width + mirrored.height);
		assertEquals(240 * 320, count(0));
	}

	/** An image loaded by id (a tile set's picture under /res_data) is drawn at its full size. */
	@Test
	public void imageLoadedByIdIsDrawn() throws Exception {
		// 4107.png's bytes are stored under id 6190, so the 16x16 white node is drawn through the
		// load-by-id path.
		resource(6190, image("4107.png"));
		SpriteCanvas picture = new SpriteCanvas();
		picture.loadImage(6190);
		picture.drawAt(20, 20);
		assertEquals(16 * 16, count(WHITE));
	}

	/**
	 * A sheet's part flipped both ways (state 4) whose image is a special item (1039, left null
	 * by the lazy loader) leaves later sprites drawn.
	 */
	@Test
	public void flippedPartWithNoImageLeavesLaterSpritesDrawn() throws Exception {
		java.io.ByteArrayOutputStream sheet = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(sheet);
		out.writeShort(0);
		out.writeByte(1); // one image code
		// The high bits 0xC000 over image code 1039 give the flip both ways.
		out.writeShort(0xC000 | 1039);
		out.writeShort(1); // one frame: 16x16 of image 0
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(16);
		out.writeShort(16);
		out.writeByte(0);
		out.writeInt(0); // no sequences
		out.writeByte(0); // no animations
		out.writeShort(0);
		resource(5930, sheet.toByteArray());
		// The frame is drawn only for its effect. The sprite after it must still cover all 16 * 16
		// = 256 pixels, so nothing the flip set may carry over.
		new SpriteSheet(5930).drawFrame(0, 0, 0);
		// the white 16x16 node of the world map's sheet
		UiRenderer.createSprite(4107).drawAt(20, 20);
		assertEquals(16 * 16, count(WHITE));
	}

	// --- maps ---

	/**
	 * A map of 141 tiles of one tile set (6100: floor, wall), the last one a wall in the top left
	 * cell, the rest floors: its 141st tile is drawn from its own slot.
	 */
	@Test
	public void tileBeyondTheHundredAndTwentySeventhIsDrawn() throws Exception {
		int cols = 15, rows = 20, tiles = 141;
		java.io.ByteArrayOutputStream map = new java.io.ByteArrayOutputStream();
		map.write(new byte[20]);
		// 141 as a signed byte is -115. The tile count and later the cell index 140 only read
		// right if taken unsigned. 6100 goes in as a high and a low byte.
		map.write(new byte[] { (byte) cols, (byte) rows, 0, 1, 1, 0, 6100 >> 8, (byte) (6100 & 0xFF), 0, 0, (byte) tiles, (byte) tiles });
		map.write(new byte[tiles]); // tile set 0, not animated
		byte[] ids = new byte[tiles];
		ids[tiles - 1] = 1; // the wall
		map.write(ids);
		byte[] cells = new byte[cols * rows];
		// Cell 0 (top left) uses tile 140, the last, whose id is the wall.
		cells[0] = (byte) (tiles - 1);
		map.write(cells);
		// One bit per cell, rounded up: (15 * 20 + 7) / 8 = 38 bytes.
		map.write(new byte[(cols * rows + 7) / 8]);
		resource(7013, map.toByteArray());
		try {
			MapRenderer.instance.loadMap(7013);
			MapRenderer.instance.setViewport(0, 0);
			int[] px = new int[2];
			// (8,8) samples the wall cell and (24,8) a floor cell beside it.
			MapRenderer.state.buffer.image.getRGB(px, 0, 2, 8, 8, 1, 1);
			MapRenderer.state.buffer.image.getRGB(px, 1, 2, 24, 8, 1, 1);
			assertEquals("wall", 0x6E6E6E, px[0] & 0xFFFFFF);
			assertEquals("floor", 0x46783C, px[1] & 0xFFFFFF);
		} finally {
			// Unloaded in finally, so later tests never see this map even when an assert fails.
			MapRenderer.instance.loadMap(-1);
		}
	}
}
