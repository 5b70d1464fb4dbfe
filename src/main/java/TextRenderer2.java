final public class TextRenderer2 {
    public static TextRenderer2 instance = new TextRenderer2();
    private int[] charWidths;
    private byte[] textBytes;
    private SpriteCanvas font;
    private SpriteCanvas smallFont;
    private SpriteCanvas iconFont;

    public TextRenderer2() {
        // start offset of each glyph in the font strip, indexed by character code minus 32
        charWidths = new int[70];
        charWidths[0] = -4;
        charWidths[2] = 1;
        charWidths[3] = 4;
        charWidths[4] = 9;
        charWidths[5] = 9;
        charWidths[6] = 13;
        charWidths[7] = 13;
        charWidths[8] = 14;
        charWidths[9] = 16;
        charWidths[10] = 18;
        charWidths[11] = 21;
        charWidths[12] = 24;
        charWidths[13] = 27;
        charWidths[14] = 28;
        charWidths[15] = 31;
        charWidths[16] = 32;
        charWidths[17] = 35;
        charWidths[18] = 38;
        charWidths[19] = 41;
        charWidths[20] = 44;
        charWidths[21] = 47;
        charWidths[22] = 50;
        charWidths[23] = 53;
        charWidths[24] = 56;
        charWidths[25] = 59;
        charWidths[26] = 62;
        charWidths[27] = 63;
        charWidths[28] = 64;
        charWidths[29] = 67;
        charWidths[30] = 70;
        charWidths[31] = 73;
        charWidths[32] = 77;
        charWidths[33] = 77;
        charWidths[34] = 81;
        charWidths[35] = 85;
        charWidths[36] = 89;
        charWidths[37] = 93;
        charWidths[38] = 97;
        charWidths[39] = 101;
        charWidths[40] = 105;
        charWidths[41] = 109;
        charWidths[42] = 112;
        charWidths[43] = 116;
        charWidths[44] = 120;
        charWidths[45] = 124;
        charWidths[46] = 129;
        charWidths[47] = 133;
        charWidths[48] = 137;
        charWidths[49] = 141;
        charWidths[50] = 145;
        charWidths[51] = 149;
        charWidths[52] = 153;
        charWidths[53] = 156;
        charWidths[54] = 160;
        charWidths[55] = 165;
        charWidths[56] = 170;
        charWidths[57] = 173;
        charWidths[58] = 178;
        charWidths[59] = 182;
        charWidths[60] = 184;
        charWidths[61] = 187;
        charWidths[62] = 189;
        charWidths[63] = 192;
        charWidths[64] = 195;
        charWidths[65] = 196;
        charWidths[66] = 199;
        charWidths[67] = 200;
        charWidths[68] = 203;
        charWidths[69] = 208;

        smallFont = null;
        iconFont = null;
    }


    /**
     * drawText
     *
     * @param t
     * @param x
     * @param y
     */
    final void drawText(TextBuilder t, int x, int y) {
        textBytes = t.text.getBytes();
        drawString(new String(textBytes), x, y);
    }

    /**
     * drawString
     *
     * @param s
     * @param x
     * @param y
     */
    private void drawString(String s, int x, int y) {
        if (smallFont == null) {
            smallFont = UiRenderer.createSprite(4125);
        }
        font = smallFont;
        byte[] mtxt = s.getBytes();

        // Stops at a zero byte or at the end of the array; an empty string draws nothing.
        for (int i = 0; i < mtxt.length && mtxt[i] != 0; ) {
            byte xs = mtxt[i];
            // Letters are folded to upper case; bytes above 'z' are moved down by the distance
            // from '[' to 'a'.
            if (xs >= 'a') {
                if (xs <= 'z') xs += ('A' - 'a');
                else xs += ('A' - '[');
            }
            // A space, and a byte with no glyph (control or non-ASCII), takes 4 pixels; the x++
            // that follows adds 1 pixel of spacing after every character.
            if (xs <= 32 || xs > 100) {
                x += 4;
            } else {
                // Index xs + 1 must be below 70, so the character codes drawn can only go up to
                // 100 after folding.
                xs -= 32;
                int sz = charWidths[xs + 1] - charWidths[xs];
                font.drawRegion(x, y, charWidths[xs], 0, sz, 5);
                x += sz;
            }
            x++;
            i++;
            if (i >= mtxt.length) break;
        }
    }

    /**
     * drawIcon
     *
     * @param index
     * @param x
     * @param y
     */
    final void drawIcon(int index, int x, int y) {
        if (iconFont == null) {
            iconFont = UiRenderer.createSprite(4008);
        }
        int xOffset = 0;
        int iconWidth = 24;
        // Indexes above 11 use an x offset of 11 and fixed positions in the strip; indexes 0 to 11
        // are 24-pixel cells, so index 3 starts at pixel 72.
        if (index > 11) {
            xOffset = 11;
            iconWidth = 37;
        }
        if (index <= 11) {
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
