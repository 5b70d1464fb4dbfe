/**
 * Draws text in a small bitmap font and fixed-size icons, using two sprite strips that are each
 * created on first use and then kept by the shared instance. drawText turns a TextBuilder's text
 * into bytes and drawString walks them, folding lowercase letters to uppercase and cutting each
 * glyph out of the font strip by the offset table built in the constructor. drawIcon turns an icon
 * index into the offset and width it hands to UiRenderer.drawSprite.
 */
final public class SmallFontRenderer {
    public static SmallFontRenderer instance = new SmallFontRenderer();
    private int[] glyphOffsets;
    private byte[] textBytes;
    private SpriteCanvas font;
    private SpriteCanvas smallFont;
    private SpriteCanvas iconFont;

    /**
     * Index 1 is never assigned and stays 0. A glyph's width is the difference between its offset
     * and the next one, so the table needs one more entry than the highest glyph index drawn (68).
     */
    public SmallFontRenderer() {
        // start offset of each glyph in the font strip, indexed by character code minus 32
        glyphOffsets = new int[70];
        glyphOffsets[0] = -4;
        glyphOffsets[2] = 1;
        glyphOffsets[3] = 4;
        glyphOffsets[4] = 9;
        glyphOffsets[5] = 9;
        glyphOffsets[6] = 13;
        glyphOffsets[7] = 13;
        glyphOffsets[8] = 14;
        glyphOffsets[9] = 16;
        glyphOffsets[10] = 18;
        glyphOffsets[11] = 21;
        glyphOffsets[12] = 24;
        glyphOffsets[13] = 27;
        glyphOffsets[14] = 28;
        glyphOffsets[15] = 31;
        glyphOffsets[16] = 32;
        glyphOffsets[17] = 35;
        glyphOffsets[18] = 38;
        glyphOffsets[19] = 41;
        glyphOffsets[20] = 44;
        glyphOffsets[21] = 47;
        glyphOffsets[22] = 50;
        glyphOffsets[23] = 53;
        glyphOffsets[24] = 56;
        glyphOffsets[25] = 59;
        glyphOffsets[26] = 62;
        glyphOffsets[27] = 63;
        glyphOffsets[28] = 64;
        glyphOffsets[29] = 67;
        glyphOffsets[30] = 70;
        glyphOffsets[31] = 73;
        glyphOffsets[32] = 77;
        glyphOffsets[33] = 77;
        glyphOffsets[34] = 81;
        glyphOffsets[35] = 85;
        glyphOffsets[36] = 89;
        glyphOffsets[37] = 93;
        glyphOffsets[38] = 97;
        glyphOffsets[39] = 101;
        glyphOffsets[40] = 105;
        glyphOffsets[41] = 109;
        glyphOffsets[42] = 112;
        glyphOffsets[43] = 116;
        glyphOffsets[44] = 120;
        glyphOffsets[45] = 124;
        glyphOffsets[46] = 129;
        glyphOffsets[47] = 133;
        glyphOffsets[48] = 137;
        glyphOffsets[49] = 141;
        glyphOffsets[50] = 145;
        glyphOffsets[51] = 149;
        glyphOffsets[52] = 153;
        glyphOffsets[53] = 156;
        glyphOffsets[54] = 160;
        glyphOffsets[55] = 165;
        glyphOffsets[56] = 170;
        glyphOffsets[57] = 173;
        glyphOffsets[58] = 178;
        glyphOffsets[59] = 182;
        glyphOffsets[60] = 184;
        glyphOffsets[61] = 187;
        glyphOffsets[62] = 189;
        glyphOffsets[63] = 192;
        glyphOffsets[64] = 195;
        glyphOffsets[65] = 196;
        glyphOffsets[66] = 199;
        glyphOffsets[67] = 200;
        glyphOffsets[68] = 203;
        glyphOffsets[69] = 208;

        smallFont = null;
        iconFont = null;
    }

    final void drawText(TextBuilder t, int x, int y) {
        // drawString works on the bytes again, so only the part before any zero byte is drawn.
        textBytes = t.text.getBytes();
        drawString(new String(textBytes), x, y);
    }

    private void drawString(String s, int x, int y) {
        // The strip is created once and reused by later calls.
        if (smallFont == null) {
            smallFont = UiRenderer.createSprite(4125);
        }
        // font is reassigned on every call, so drawString always uses the small font strip.
        font = smallFont;
        byte[] mtxt = s.getBytes();

        // Stops at a zero byte or at the end of the array; an empty string draws nothing.
        for (int i = 0; i < mtxt.length && mtxt[i] != 0; ) {
            byte xs = mtxt[i];
            // Bytes from '{' up to 127 are moved down by 26 instead; '{' (123) becomes 97 and is
            // then drawn as glyph index 65.
            if (xs >= 'a') {
                if (xs <= 'z') xs += ('A' - 'a');
                else xs += ('A' - '[');
            }
            // A space, and a byte with no glyph (control or non-ASCII), takes 4 pixels; the x++
            // that follows adds 1 pixel of spacing after every character.
            if (xs <= 32 || xs > 100) {
                x += 4;
            } else {
                xs -= 32;
                // For 'A' (65) the index is 33, so the glyph starts at 77 and is 81 − 77 = 4
                // pixels wide. Bytes up to 100 give an index of at most 68, and index 69 is the
                // last entry.
                int sz = glyphOffsets[xs + 1] - glyphOffsets[xs];
                font.drawRegion(x, y, glyphOffsets[xs], 0, sz, 5);
                x += sz;
            }
            x++;
            i++;
            if (i >= mtxt.length) break;
        }
    }

    /**
     * Icons 0 to 11 sit in 24-pixel steps; icons 12 to 16 each have their own offset and width,
     * and all icons above 11 get xOffset 11.
     */
    final void drawIcon(int index, int x, int y) {
        if (iconFont == null) {
            iconFont = UiRenderer.createSprite(4008);
        }
        int xOffset = 0;
        int iconWidth = 24;
        // An index above 16 matches no case below, so it is passed on unchanged with width 37.
        if (index > 11) {
            xOffset = 11;
            iconWidth = 37;
        }
        if (index <= 11) {
            // For example, icon 3 gives 72 with width 24.
            index = 24 * index;
        } else if (index == 12) {
            index = 201;
            iconWidth = 24;
        } else if (index == 13) {
            index = 39;
            iconWidth = 47;
        } else if (index == 14) {
            index = 0;
            iconWidth = 24;
        } else if (index == 15) {
            index = 99;
            iconWidth = 33;
        } else if (index == 16) {
            index = 139;
            iconWidth = 59;
        }
        UiRenderer.drawSprite(GameCanvas.graphics, x, y, iconFont, index, xOffset, iconWidth, 11, 20);
    }
}
