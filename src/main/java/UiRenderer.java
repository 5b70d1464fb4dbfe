/*
 * Static drawing and input helpers for a MIDP game screen. Most drawing goes to
 * GameCanvas.graphics or a passed Graphics: numbers come from a digit strip, text and image
 * regions are positioned by the same alignX/alignY flag rules, and alpha rectangles are built as
 * ARGB pixel arrays cut to the clip. createSprite turns an image ID into a SpriteCanvas after a
 * hidden-ID check and a remap table. Shared static state must be set before use: font before
 * drawText or textWidth, and the screen size before fillScreen or setSoftKeys. The digit and
 * soft-key images load lazily on first use.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * UI/rendering utilities — drawText, image loading, sprites, input helpers,
 * time access, label helpers, and low-level graphics primitives.
 */
public final class UiRenderer {

    /**
     * Set through setScreenSize; fillScreen and setSoftKeys read them, so both draw at the origin
     * until it is called.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Font font = null;

    /**
     * Raised by code outside this class and read once each by consumeKeyPress and
     * consumeKeyRelease, which clear them.
     */
    public static boolean keyPressPending = false;
    public static boolean keyReleasePending = false;
    public static int pendingKeyCode = 0;
    public static String[] softKeyLabels = new String[] { "", "" };
    public static State menuState = null;

    /**
     * Loaded on the first drawNumber call and kept for all later calls.
     */
    private static Image numberImage = null;

    /**
     * createSprite returns null for any ID in this list; in the 2000 range it checks the ID minus
     * 2000.
     */
    private static int[] hiddenImageIds = { 1039, 1040, 1043, 1100, 1101, 1997, 1998, 1999, 4005, 4115, 4123, 6171 };
    /**
     * Rows of {from, to}; mapImageId uses the first row whose first entry matches, so 11000 loads
     * as 11001 and IDs in no row load unchanged.
     */
    private static int[][] idRemapTable = {
        { 11000, 11001 },
        { 11007, 11014 },
        { 11031, 11002 },
        { 11034, 11002 },
        { 11036, 11002 },
        { 11037, 11002 },
        { 11038, 11002 },
        { 11039, 11002 },
        { 11041, 11002 },
        { 11042, 11002 },
        { 11045, 11002 },
        { 4220, 11002 },
        { 4221, 11002 },
        { 4222, 11002 },
        { 4223, 11002 },
        { 4224, 11002 },
        { 4225, 11002 },
        { 4226, 11002 },
        { 4227, 11002 },
        { 4228, 11002 },
        { 4229, 11002 },
        { 4230, 11002 },
        { 4231, 11002 },
        { 4232, 11002 },
        { 4251, 11002 },
        { 4250, 11002 },
        { 4252, 11002 },
        { 4253, 11002 },
        { 11011, 11005 }
    };

    /**
     * Set by setImageMode; drawSprite draws nothing while it is 4.
     */
    private static int imageMode = 0;
    public static Image softKeyImage = null;

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // ======================== Digit Rendering ========================

    private static int countDigits(int n) {
        int count = 0;
        // Zero yields 1 digit, like any other one-digit value.
        for (int v = Math.abs(n); v > 0 || count == 0; v /= 10) count++;
        return count;
    }

    /**
     * Draws a number using digit sprites.
     *
     * @param n the number to draw
     * @param direction 0=left-align, 1=right-align, other values draw the glyph at offset 80
     */
    public static void drawNumber(int n, int x, int y, int direction) {
        if (numberImage == null) {
            numberImage = loadImage("number_img.png");
        }
        // Negative numbers are not drawn at all.
        if (n < 0) return;
        int digits = countDigits(n);
        int value = n;
        if (direction == 0) {
            for (int i = 0; i < digits; i++) {
                drawImageFrame(GameCanvas.graphics, x + 8 * (digits - i - 1), y, numberImage, (value % 10) * 8, 0, 8, 10, 0x14);
                value /= 10;
            }
        } else if (direction == 1) {
            for (int i = 0; i < digits; i++) {
                drawImageFrame(GameCanvas.graphics, x - 8 * (i + 1), y, numberImage, (value % 10) * 8, 0, 8, 10, 0x14);
                value /= 10;
            }
        } else {
            drawImageFrame(GameCanvas.graphics, x, y, numberImage, 80, 0, 8, 10, 0x14);
        }
    }

    /**
     * Lays out score, a gap, the separator glyph (direction 2) and meso, so meso ends at rightX.
     * With score 12, meso 345 and rightX 200, the score starts at 147, the separator at 166 and
     * meso at 176.
     */
    public static void drawScore(int score, int meso, int rightX, int y, int align) {
        int scoreWidth = countDigits(score) * 8;
        int mesoWidth = countDigits(meso) * 8;
        drawNumber(score, rightX - scoreWidth - mesoWidth - 8 - 5, y, 0);
        drawNumber(0, rightX - mesoWidth - 8 - 2, y, 2);
        drawNumber(meso, rightX - mesoWidth, y, 0);
    }

    // ======================== Text Rendering ========================

    private static int alignX(int x, int textWidth, int align) {
        if ((align & 4) != 0) return x;
        if ((align & 1) != 0) return x - textWidth / 2;
        if ((align & 8) != 0) return x - textWidth;
        return x;
    }

    private static int alignY(int y, int textHeight, int align) {
        // Top (0x10) takes precedence over centre (2), and centre over bottom (0x20).
        if ((align & 0x10) != 0) return y;
        if ((align & 2) != 0) return y - textHeight / 2;
        if ((align & 0x20) != 0) return y - textHeight;
        return y;
    }

    /**
     * Draws text with alignment. align flags: 1=center X, 2=center Y, 4=left,
     * 8=right, 0x10=top, 0x20=bottom. Default (no align) draws top-left.
     */
    public static void drawText(Graphics g, String text, int x, int y, int align) {
        g.setFont(font);
        int tx = alignX(x, font.stringWidth(text), align);
        // Vertical alignment uses a fixed height of 19 rather than the font's height, so centring
        // at y=50 puts the top at 41.
        int ty = alignY(y, 19, align);
        if (text.length() > 0) {
            g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ======================== Primitives ========================

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Only a negative x is corrected, by moving the left edge to 0 and shrinking the width; x=-10
     * with w=30 clips 0 to 20, and a box wholly left of 0 gets an empty clip. y is passed through,
     * and exceptions are printed rather than thrown.
     */
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        try {
            if (x < 0) {
                if (x + w > 0) {
                    g.setClip(0, y, w + x, h);
                } else {
                    g.setClip(0, 0, 0, 0);
                }
            } else {
                g.setClip(x, y, w, h);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        if (w < 0 || h < 0) return;
        g.drawRect(x, y, w, h);
    }

    public static void fillScreenRect(int x, int y, int w, int h) {
        fillRect(GameCanvas.graphics, x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (w < 0 || h < 0) return;
        // Fills h + 1 rows, matching the vertical extent of the h + 1 rows drawRect covers for the
        // same box.
        g.fillRect(x, y, w, h + 1);
    }

    public static void fillScreen(Graphics g, int r, int grn, int b) {
        g.setColor(r, grn, b);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void setRgbColor(Graphics g, int color) {
        // Unpacks 0xRRGGBB; 0x2030FF gives 32, 48, 255.
        g.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    public static void setColor(Graphics g, int r, int grn, int b) {
        g.setColor(r, grn, b);
    }

    public static int packRgb(int r, int g, int b) {
        // Each channel is masked to its own byte, so r = 256 adds nothing rather than spilling
        // into the top byte.
        return ((r << 16) & 0xFF0000) | ((g << 8) & 0xFF00) | (b & 0xFF);
    }

    /**
     * The path is used as given, unlike loadImage. Each pixel gets an alpha from its brightest
     * channel: 200 or more makes it opaque, anything less loses 30 (floored at 0), and below 100
     * each channel is also raised by 70, capped at 255. So (40, 60, 90) becomes (110, 130, 160)
     * with alpha 60. Pure magenta becomes fully transparent, a positive transparent replaces every
     * other alpha, and any failure returns null.
     */
    public static Image loadTintedImage(String path, int transparent) {
        try {
            Image src = Image.createImage(path);
            int w = src.getWidth();
            int h = src.getHeight();
            int[] pix = new int[w * h];
            src.getRGB(pix, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Each pixel is read and written at the same index and visited once, so the
                    // reversed column order leaves the picture unmirrored.
                    int idx = y * w + (w - x - 1);
                    int c = pix[idx];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    // The brightest of the three channels.
                    int maxRgb = (r > b) ? r : b;
                    if (maxRgb < g) maxRgb = g;
                    int alpha = maxRgb;
                    if (alpha < 200) {
                        if (alpha < 100) {
                            r += 70;
                            g += 70;
                            b += 70;
                            if (r > 255) r = 255;
                            if (g > 255) g = 255;
                            if (b > 255) b = 255;
                        }
                        alpha -= 30;
                    } else {
                        alpha = 255;
                    }
                    if (alpha < 0) alpha = 0;
                    if ((c & 0xFFFFFF) != 0xFF00FF) {
                        if (transparent > 0) {
                            pix[idx] = (transparent << 24) | (r << 16) | (g << 8) | b;
                        } else {
                            pix[idx] = (alpha << 24) | (r << 16) | (g << 8) | b;
                        }
                    } else {
                        pix[idx] = 0;
                    }
                }
            }
            return Image.createRGBImage(pix, w, h, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isHiddenImage(int id) {
        for (int i = 0; i < hiddenImageIds.length; i++) {
            if (id == hiddenImageIds[i]) return true;
        }
        return false;
    }

    public static int mapImageId(int id) {
        int result = id;
        for (int i = 0; i < idRemapTable.length; i++) {
            if (id == idRemapTable[i][0]) {
                result = idRemapTable[i][1];
                break;
            }
        }
        return result;
    }

    /**
     * Prefixes "/img/"; a failure is logged and gives null, which the drawing and sprite code
     * check for.
     */
    public static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage("/img/" + filename);
        } catch (Exception e) {
            System.out.println("CreateImage Fail : " + filename);
            e.printStackTrace();
        }
        return img;
    }

    /**
     * IDs 2000 to 3999, except 2066, are handled by their base: 2105 loads 105.png mirrored, and
     * 3039 returns null because 1039 is hidden. Other IDs are checked and remapped directly. Three
     * mapped IDs go through loadTintedImage with transparent 0, so their alpha comes from pixel
     * brightness.
     */
    public static SpriteCanvas createSprite(int id) {
        if (2066 != id && 2000 <= id && id < 4000) {
            int baseId = id - 2000;
            if (isHiddenImage(baseId)) return null;
            int mappedId = mapImageId(baseId);
            SpriteCanvas spr = new SpriteCanvas();
            spr.image = loadImage(mappedId + ".png");
            // An absent image (null from loadImage) leaves an empty sprite that draws nothing.
            spr.width = spr.image == null ? 0 : spr.image.getWidth();
            spr.height = spr.image == null ? 0 : spr.image.getHeight();
            // The image is replaced by a mirrored copy, so later draws of this
            // sprite need no transform of their own.
            spr.image = spr.image == null ? null : Image.createImage(spr.image, 0, 0, spr.width, spr.height, Sprite.TRANS_MIRROR);
            // This branch stores the original ID in imageId, while the other branch stores the
            // mapped ID.
            spr.imageId = id;
            return spr;
        }
        if (isHiddenImage(id)) return null;
        int mappedId = mapImageId(id);
        SpriteCanvas spr = new SpriteCanvas();
        if (mappedId != 1100 && mappedId != 1943 && mappedId != 1944) {
            spr.image = loadImage(mappedId + ".png");
        } else {
            spr.image = loadTintedImage("/img/" + mappedId + ".png", 0);
        }
        spr.width = spr.image == null ? 0 : spr.image.getWidth();
        spr.height = spr.image == null ? 0 : spr.image.getHeight();
        spr.imageId = mappedId;
        return spr;
    }

    // ======================== Input ========================

    public static boolean consumeKeyPress() {
        // Read-and-clear, so each pending press is reported to only one caller.
        boolean result = keyPressPending;
        keyPressPending = false;
        return result;
    }

    public static boolean consumeKeyRelease() {
        boolean result = keyReleasePending;
        keyReleasePending = false;
        return result;
    }

    // ======================== Resources ========================

    public static byte[] loadResource(String filename) {
        try {
            InputStream stream = UiRenderer.class.getResourceAsStream("/res_data/" + filename);
            // The stream is read to its end (available() and a single read may give less than the
            // whole resource). A missing resource gives a null stream, which ends up in the catch
            // and returns null.
            java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
            byte[] data = new byte[1024];
            for (int n; (n = stream.read(data)) != -1; ) whole.write(data, 0, n);
            data = whole.toByteArray();
            stream.close();
            System.out.println("loadResource name : " + filename);
            return data;
        } catch (Exception e) {
            System.out.println("0 loadResource ERR : name : " + filename);
            e.printStackTrace();
            return null;
        }
    }

    // ======================== Alpha Rect ========================

    private static void drawAlphaRect(Graphics g, int color, int x, int y, int w, int h, int alpha) {
        // MIDP draws only the part inside the clip (a cell partly above the screen);
        // MicroEmulator's drawRGB throws outside its image, so the rect is cut to the clip here
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
        h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
        if (w <= 0 || h <= 0) return;
        x = left;
        y = top;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) pixels[i] = color;
        for (int i = 0; i < pixels.length; i++) {
            // Every pixel holds color, so this test passes only when color has a non-zero top
            // byte; the callers guarantee that by adding Integer.MIN_VALUE.
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = ((255 - alpha) << 24) | (pixels[i] & 0xFFFFFF);
            }
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    public static void drawAlphaRectAt(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        // Adding Integer.MIN_VALUE sets the top bit, so even black (0x000000) passes the alpha
        // test in drawAlphaRect instead of staying fully transparent.
        drawAlphaRect(g, rgb + Integer.MIN_VALUE, x, y, w, h, alpha);
    }

    // ======================== Image Drawing ========================

    public static void setImageMode(int mode, int flags) {
        // Negative modes are ignored and keep the current mode.
        if (mode < 0) return;
        imageMode = mode;
    }

    /**
     * Draws an image region with transform 2 at a top-left anchor; the transform
     * and anchor arguments are ignored.
     */
    public static void drawImage(Graphics g, int x, int y, Image image, int sx, int sy, int sw, int sh, int transform, int anchor) {
        drawImageRegion(g, x, y, image, sx, sy, sw, sh, 2, 0x14);
    }

    /**
     * Draws a sprite's image region untransformed at a top-left anchor; the transform
     * argument is ignored. Skips when imageMode == 4.
     */
    public static void drawSprite(Graphics g, int x, int y, SpriteCanvas sprite, int sx, int sy, int sw, int sh, int transform) {
        if (imageMode == 4) return;
        drawImageRegion(g, x, y, sprite.image, sx, sy, sw, sh, 0, 0x14);
    }

    /**
     * Draws a region with transform 0 (no rotation/flip).
     */
    public static void drawImageFrame(Graphics g, int x, int y, Image image, int sx, int sy, int sw, int sh, int anchor) {
        drawImageRegion(g, x, y, image, sx, sy, sw, sh, 0, anchor);
    }

    /**
     * The anchor is resolved against the requested size before the source is cut to the image
     * bounds, so clipping never moves the destination. sx=-3 with sw=10 becomes sx 0 with sw 7
     * drawn at the same spot, and the final draw always uses top-left because alignment is already
     * applied.
     */
    private static void drawImageRegion(Graphics g, int x, int y, Image image, int sx, int sy, int sw, int sh, int transform, int anchor) {
        if (image == null) return;
        int ax = alignX(x, sw, anchor);
        int ay = alignY(y, sh, anchor);

        if (sx < 0) {
            sw += sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            sy = 0;
        }
        if (sx + sw > image.getWidth()) sw = image.getWidth() - sx;
        if (sy + sh > image.getHeight()) sh = image.getHeight() - sy;

        g.drawRegion(image, sx, sy, sw, sh, transform, ax, ay, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets softKeysChanged, stores each non-null label as a char array and draws its box on
     * GameCanvas.graphics; a null label clears that side and draws nothing. The right side is
     * handled first.
     */
    public static final void setSoftKeys(String rightLabel, String leftLabel) {
        int iconX = 0;
        GameGlobals.softKeysChanged = true;

        if (softKeyImage == null) {
            softKeyImage = loadImage("softkey.png");
        }

        if (rightLabel == null) {
            GameGlobals.rightSoftKeyLabel = null;
        } else {
            GameGlobals.rightSoftKeyLabel = rightLabel.toCharArray();
            // Each known label selects a 23-pixel-wide cell in the softkey strip. Unknown labels
            // keep the previous iconX, so the right side can reuse the left side's cell.
            if (rightLabel.equals("\u83dc\u5355")) iconX = 0;
            else if (rightLabel.equals("\u8fd4\u56de")) iconX = 23;
            else if (rightLabel.equals("\u884c\u52a8")) iconX = 46;
            else if (rightLabel.equals("\u60c5\u62a5")) iconX = 69;
            else if (rightLabel.equals("\u5220\u9664")) iconX = 92;
            else if (rightLabel.equals("\u5f00\u59cb")) iconX = 115;
            else if (rightLabel.equals("\u8df3\u8fc7")) iconX = 138;

            GameCanvas.graphics.setColor(35, 48, 66);
            // With a 240-wide screen the right box spans columns 208 to 239, and anchor 24 (right
            // and top) puts its 23-wide icon at 212 to 234, mirroring the left box at 0 to 31 with
            // its icon at 4.
            fillRect(GameCanvas.graphics, (screenWidth - 1) - 31, (screenHeight - 15) - 1, 31, 15);
            GameCanvas.graphics.setColor(247, 209, 176);
            drawRectOutline(GameCanvas.graphics, (screenWidth - 1) - 31, (screenHeight - 15) - 1, 31, 15);
            drawImageFrame(GameCanvas.graphics, (screenWidth - 4) - 1, (screenHeight - 13) - 1, softKeyImage, iconX, 0, 23, 11, 24);
        }

        if (leftLabel == null) {
            GameGlobals.leftSoftKeyLabel = null;
        } else {
            GameGlobals.leftSoftKeyLabel = leftLabel.toCharArray();
            // iconX starts at 0 on each call and the right side sets it first, so an unknown left
            // label takes the right label's cell, or 0 when the right label is null or unknown.
            if (leftLabel.equals("\u83dc\u5355")) iconX = 0;
            else if (leftLabel.equals("\u8fd4\u56de")) iconX = 23;
            else if (leftLabel.equals("\u884c\u52a8")) iconX = 46;
            else if (leftLabel.equals("\u60c5\u62a5")) iconX = 69;
            else if (leftLabel.equals("\u5220\u9664")) iconX = 92;
            else if (leftLabel.equals("\u5f00\u59cb")) iconX = 115;
            else if (leftLabel.equals("\u8df3\u8fc7")) iconX = 138;

            GameCanvas.graphics.setColor(35, 48, 66);
            fillRect(GameCanvas.graphics, 0, (screenHeight - 15) - 1, 31, 15);
            GameCanvas.graphics.setColor(247, 209, 176);
            drawRectOutline(GameCanvas.graphics, 0, (screenHeight - 15) - 1, 31, 15);
            drawImageFrame(GameCanvas.graphics, 4, (screenHeight - 13) - 1, softKeyImage, iconX, 0, 23, 11, 0x14);
        }
    }

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int getTickCounter() {
        return GameGlobals.elapsedTime;
    }

    // ======================== Compatibility Helpers ========================

    static Rect setClip(int x, int y, int w, int h) {
        return SpriteCanvas.setClip(x, y, w, h);
    }

    static Rect setClipFrom(Rect r) {
        // Converts edges to a size: left 10 and right 50 give width 40.
        return SpriteCanvas.setClip(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }

    static void setDrawColorRgb(int r, int g, int b) {
        SpriteCanvas.instance.setColor(packRgb(r, g, b));
    }

    static void setDrawColor(int color) {
        // Only this variant skips the call when GameCanvas.graphics is null; setDrawColorRgb
        // always passes through.
        if (GameCanvas.graphics != null) {
            SpriteCanvas.instance.setColor(color);
        }
    }

    static void resetFlags(int flag) {
        SpriteCanvas.setState(1, 0);
    }

    static void fillAlphaRect(int x, int y, int w, int h, int rgb, int alpha) {
        // Same top-bit addition as drawAlphaRectAt, drawn on GameCanvas.graphics.
        drawAlphaRect(GameCanvas.graphics, rgb + Integer.MIN_VALUE, x, y, w, h, alpha);
    }

    static void fillGradient(int sx, int sy, int w, int h, int startRgb, int endRgb, int rotation) {
        SpriteCanvas.gradientFill(SpriteCanvas.instance, sx, sy, w, h, startRgb, endRgb, 1);
    }

    static void drawAt(int x, int y) {
        SpriteCanvas.fillIfVisible(SpriteCanvas.instance, x, y);
    }

    static void drawSpriteAt(SpriteCanvas sprite, int dx, int dy, int anchor) {
        sprite.drawAligned(dx, dy, anchor);
    }

    /**
     * Draws the map cursor: the shared overlay sprite (sheet 5900, animated by CursorAnimation) centred
     * in the w x h box at x, y.
     */
    static void drawCursor(int x, int y, int w, int h) {
        PlayerCharacter.overlayPanel.setPosition(x + w / 2, y + h / 2);
        PlayerCharacter.overlayPanel.draw();
    }

    /**
     * Returns {x, y} without drawing. Unlike alignX, right (8) is checked before centre (1) and
     * subtracts w - 1, so x is the last column: x=100, w=20 gives 81 for right and 90 for centre.
     * Bottom (0x20) subtracts h - 1 in the same way.
     */
    static int[] alignCoords(int x, int y, int w, int h, int align) {
        int[] coords = new int[2];
        if ((align & 8) > 0) {
            x -= w - 1;
        } else if ((align & 1) > 0) {
            x -= w / 2;
        }
        if ((align & 0x20) > 0) {
            y -= h - 1;
        } else if ((align & 2) > 0) {
            y -= h / 2;
        }
        coords[0] = x;
        coords[1] = y;
        return coords;
    }
}
