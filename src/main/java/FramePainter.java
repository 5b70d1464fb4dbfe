/**
 * Paints framed UI pieces onto GameCanvas.graphics: bevelled panels, raised frames, selection
 * states, sprite-built text boxes, progress bars and gauges. The instance methods that take a Box
 * unpack it and paint the same layers the static painters do, and callers reach them through the
 * shared INSTANCE. Every primitive uses whatever colour UiRenderer.setDrawColor set last, so each
 * colour call must come before the draws it belongs to. Pen-based drawing reuses the single
 * PositionHelper.sharedPosition, which is reset or placed before each shape because its moves are
 * relative.
 */
public final class FramePainter {
    /**
     * Shared instance used by callers; the tile sprite it caches is then loaded at most once.
     */
    static FramePainter INSTANCE = new FramePainter();
    /**
     * Created on the first drawTextBox call from sprite id 4049 and reused after that.
     */
    private SpriteCanvas tileSet = null;

    /**
     * Paints the same layers as paintBevel, using the box's position and size.
     */
    final void paintFrame(Box rect) {
        int drawX = rect.x;
        int drawY = rect.y;
        int drawWidth = rect.width;
        int drawHeight = rect.height;
        paintBevel(drawX, drawY, drawWidth, drawHeight);
    }

    /**
     * Draws a grey outline, a black one offset by one pixel and a grey one offset by two, then
     * black 2-pixel shadow strips on the right and bottom edges, then a gradient fill. Example
     * x=10, y=20, w=100, h=50: outlines at (10,20) 97x47, (11,21) 95x45 and (12,22) 93x43; the
     * right strip runs from x=108 and the bottom strip from y=68; the gradient covers (13,23)
     * 92x42.
     */
    static void paintBevel(int drawX, int drawY, int drawWidth, int drawHeight) {
        UiRenderer.setDrawColor(SeededRandomUtil.packRgb(90, 96, 107));
        UiRenderer.drawRectOutline(GameCanvas.graphics, drawX, drawY, drawWidth - 3, drawHeight - 3);
        UiRenderer.drawRectOutline(GameCanvas.graphics, drawX + 2, drawY + 2, drawWidth - 7, drawHeight - 7);
        UiRenderer.setDrawColor(0);
        UiRenderer.drawRectOutline(GameCanvas.graphics, drawX + 1, drawY + 1, drawWidth - 5, drawHeight - 5);
        UiRenderer.fillScreenRect((drawX + drawWidth) - 2, drawY + 2, 2, drawHeight - 2);
        UiRenderer.fillScreenRect(drawX + 3, (drawY + drawHeight) - 2, drawWidth - 3, 2);
        UiRenderer.fillGradient(drawX + 3, drawY + 3, drawWidth - 8, drawHeight - 8, SeededRandomUtil.packRgb(0, 17, 28), SeededRandomUtil.packRgb(0, 28, 66), 1);
    }

    final void paintBevelAt(int drawX, int drawY, int drawWidth, int drawHeight) {
        paintBevel(drawX, drawY, drawWidth, drawHeight);
    }

    /**
     * Picks the colour by rotation modulo the palette length, so rising rotation values cycle
     * through the four entries; rotation 6 gives index 2. Java keeps the sign of a remainder, so a
     * negative rotation would give a negative index. The two overlapping outlines, 31x33 and
     * 33x31, form a square with its corner pixels left out.
     */
    static void paintEdgeShading(int x, int y, int highlightLength, int lowlightLength, int rotation) {
        int[] palette = {11974399, 14408703, 16777215, 14408703};
        UiRenderer.setDrawColor(palette[rotation % GameGlobals.lengthOf(palette)]);
        UiRenderer.drawRectOutline(GameCanvas.graphics, x + 1, y, 31, 33);
        UiRenderer.drawRectOutline(GameCanvas.graphics, x, y + 1, 33, 31);
    }

    final void paintBevelOf(Box rect) {
        paintBevelAt(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Fills the shadow box one pixel inside the area, then traces the wall with relative pen
     * moves. The horizontal steps (w-3, 1, -1, -(w-3), -1, 1) and the vertical steps (1, h-3, 1,
     * -1, -(h-3), -1) each sum to zero, so the path closes where it began at (x+1, y), with a
     * one-pixel notch at each corner.
     */
    static void paintAccent(int drawX, int drawY, int drawWidth, int drawHeight, int shadowColor, int innerWallColor) {
        Pen position = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
        UiRenderer.setDrawColor(shadowColor);
        PositionHelper.drawBox(position, drawX + 1, drawY + 1, drawWidth - 2, drawHeight - 2);
        UiRenderer.setDrawColor(innerWallColor);
        PositionHelper.moveBy(position, drawX + 1, drawY);
        PositionHelper.instance.drawHorizontal(position, drawWidth - 3);
        PositionHelper.instance.drawVertical(position, 1);
        PositionHelper.instance.drawHorizontal(position, 1);
        PositionHelper.instance.drawVertical(position, drawHeight - 3);
        PositionHelper.instance.drawHorizontal(position, -1);
        PositionHelper.instance.drawVertical(position, 1);
        PositionHelper.instance.drawHorizontal(position, -(drawWidth - 3));
        PositionHelper.instance.drawVertical(position, -1);
        PositionHelper.instance.drawHorizontal(position, -1);
        PositionHelper.instance.drawVertical(position, -(drawHeight - 3));
        PositionHelper.instance.drawHorizontal(position, 1);
        PositionHelper.instance.drawVertical(position, -1);
    }

    /**
     * Uses one colour for both the shadow and the wall.
     */
    final void paintAccentAt(int drawX, int drawY, int drawWidth, int drawHeight, int strokeColor) {
        paintAccent(drawX, drawY, drawWidth, drawHeight, strokeColor, strokeColor);
    }

    /**
     * When selected, the strip is 14 high, inset 3 from each side and ends 2 above the bottom
     * edge; for y=100, h=40 it covers rows 124 to 137. When not selected only a grey outline is
     * drawn, and what lies inside is left as it was.
     */
    final void paintState(Box rect, boolean selected) {
        int drawX = rect.x;
        int drawY = rect.y;
        int drawWidth = rect.width;
        int drawHeight = rect.height;
        if (selected) {
            UiRenderer.setDrawColor(16777215);
            UiRenderer.drawRectOutline(GameCanvas.graphics, drawX, drawY, drawWidth, drawHeight);
            UiRenderer.fillGradient(drawX + 3, (drawY + drawHeight) - 16, drawWidth - 6, 14, SeededRandomUtil.packRgb(0, 8, 65), SeededRandomUtil.packRgb(0, 23, 173), 1);
            return;
        }
        UiRenderer.setDrawColor(3753302);
        UiRenderer.drawRectOutline(GameCanvas.graphics, drawX, drawY, drawWidth, drawHeight);
    }

    /**
     * Builds the layers from the outside in, then fills the area inside the dark outline at offset
     * 3 in two parts: the top half gets a gradient and the bottom gets a solid fill. The bottom
     * takes the remainder so odd heights leave no gap; for h=49 the inner height 41 splits into 20
     * and 21. The black right and bottom strips come last, so they sit on top of the frame.
     */
    static void paintRaisedFrame(int drawX, int drawY, int drawWidth, int drawHeight) {
        Pen position = PositionHelper.sharedPosition = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
        UiRenderer.setDrawColor(5792620);
        PositionHelper.fillBox(position, drawX, drawY, drawWidth - 2, drawHeight - 2);
        PositionHelper.fillBox(position, drawX + 2, drawY + 2, drawWidth - 6, drawHeight - 6);
        UiRenderer.setDrawColor(0);
        PositionHelper.fillBox(position, drawX + 1, drawY + 1, drawWidth - 4, drawHeight - 4);
        UiRenderer.setDrawColor(2697513);
        PositionHelper.drawBox(position, drawX + 3, drawY + 3, drawWidth - 8, drawHeight - 8);
        UiRenderer.fillGradient(drawX + 3, drawY + 3, drawWidth - 8, (drawHeight - 8) / 2, SeededRandomUtil.packRgb(0, 0, 0), 7748, 1);
        UiRenderer.setDrawColor(7748);
        UiRenderer.fillScreenRect(drawX + 3, drawY + 3 + ((drawHeight - 8) / 2), drawWidth - 8, (drawHeight - 8) - ((drawHeight - 8) / 2));
        UiRenderer.setDrawColor(0);
        PositionHelper.drawBox(position, (drawX + drawWidth) - 2, drawY + 2, 2, drawHeight - 2);
        PositionHelper.drawBox(position, drawX + 3, (drawY + drawHeight) - 2, drawWidth - 3, 2);
    }

    /**
     * Draws the same layers as paintRaisedFrame without the two-part interior fill.
     */
    final void paintRaised(Box rect) {
        int drawX = rect.x;
        int drawY = rect.y;
        int drawWidth = rect.width;
        int drawHeight = rect.height;
        Pen position = PositionHelper.sharedPosition = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
        UiRenderer.setDrawColor(5792620);
        PositionHelper.fillBox(position, drawX, drawY, drawWidth - 2, drawHeight - 2);
        PositionHelper.fillBox(position, drawX + 2, drawY + 2, drawWidth - 6, drawHeight - 6);
        UiRenderer.setDrawColor(0);
        PositionHelper.fillBox(position, drawX + 1, drawY + 1, drawWidth - 4, drawHeight - 4);
        UiRenderer.setDrawColor(2697513);
        PositionHelper.drawBox(position, drawX + 3, drawY + 3, drawWidth - 8, drawHeight - 8);
        UiRenderer.setDrawColor(0);
        PositionHelper.drawBox(position, (drawX + drawWidth) - 2, drawY + 2, 2, drawHeight - 2);
        PositionHelper.drawBox(position, drawX + 3, (drawY + drawHeight) - 2, drawWidth - 3, 2);
    }

    /**
     * Builds a box 21 high from a left cap, repeated 13-pixel middle tiles and a right cap. Each
     * piece is drawn as a top strip at drawY and a second strip 10 pixels lower. A width of -1
     * sizes the box to the text width plus 31. Returns false only when the first left-cap draw
     * reports failure; the lower half of that cap has already been drawn by then.
     */
    final boolean drawTextBox(int x, int y, int width, TextBuilder text, int align) {
        if (this.tileSet == null) {
            this.tileSet = UiRenderer.createSprite(4049);
        }
        SpriteCanvas tileSetImg = this.tileSet;
        if (width == -1) {
            width = 26 + TextRenderer.measureText(text) + 5;
        }
        int[] coords = UiRenderer.alignCoords(x, y, width, 21, align);
        int drawX = coords[0];
        int drawY = coords[1];
        int centerX = drawX + (width / 2);
        int rightX = (drawX + width) - 13;
        boolean drawn = tileSetImg.drawRegion(drawX, drawY, 10, 0, 13, 17);
        tileSetImg.drawRegion(drawX, drawY + 3 + 7, 10, 3, 13, 18);
        if (!drawn) {
            return false;
        }
        // Example: drawX=0 and width=60 give rightX=47, so middle tiles go at 13, 26 and 39, and
        // 52 fails the test against 46, which puts the right cap at 46.
        int drawX2 = drawX;
        // Tile the middle segment until the right cap position is reached
        while (true) {
            drawX = drawX2 + 13;
            if (drawX < rightX - 1) {
                tileSetImg.drawRegion(drawX, drawY, 23, 0, 13, 17);
                tileSetImg.drawRegion(drawX, drawY + 3 + 7, 23, 3, 13, 18);
                drawX2 = drawX;
            } else {
                tileSetImg.drawRegion(rightX - 1, drawY, 22, 21, 13, 17);
                tileSetImg.drawRegion(rightX - 1, drawY + 3 + 7, 22, 24, 13, 18);
                if (text != null) {
                    UiRenderer.setDrawColor(16777215);
                    // The text is centred on the box's horizontal middle at 13 pixels below its
                    // top.
                    TextRenderer.drawText(text, centerX, drawY + 4 + 9, 3);
                }
                return true;
            }
        }
    }

    /**
     * The bar is always 170 wide. The state is switched to 40 for the fill, then to 90 for the
     * white corners and outline, and the previous state is put back at the end. The innerY
     * argument is unused.
     */
    static void paintProgressBar(int x, int y, int drawWidth, int drawHeight, int color, int innerY) {
        Pen position = PositionHelper.sharedPosition;
        BlendState prevBase = SpriteCanvas.setState(1, 40);
        int[] coords = UiRenderer.alignCoords(x, y, 170, drawHeight, 1);
        int drawX = coords[0];
        int drawY = coords[1];
        UiRenderer.fillAlphaRect(drawX, drawY, 170, drawHeight, color, 40);
        SpriteCanvas.setState(1, 90);
        UiRenderer.setDrawColor(16777215);
        PositionHelper.instance.placeAt(position, drawX, drawY, 170, drawHeight);
        // The corner squares sit at offsets 0 and 167, which is 170 minus 3, so they stay inside
        // the bar.
        PositionHelper.fillBox(position, 0, 0, 3, 3);
        PositionHelper.fillBox(position, 167, 0, 3, 3);
        PositionHelper.fillBox(position, 0, drawHeight - 3, 3, 3);
        PositionHelper.fillBox(position, 167, drawHeight - 3, 3, 3);
        // The outline starts 4 pixels in from the left, and its 161-pixel runs equal 170 minus 9.
        // With drawHeight 20 the side runs are 11, and each move pair steps 4 diagonally around a
        // corner square.
        PositionHelper.moveBy(position, 4, 0);
        PositionHelper.instance.drawHorizontal(position, 161);
        PositionHelper.instance.drawVertical(position, 4);
        PositionHelper.instance.drawHorizontal(position, 4);
        PositionHelper.instance.drawVertical(position, drawHeight - 9);
        PositionHelper.instance.drawHorizontal(position, -4);
        PositionHelper.instance.drawVertical(position, 4);
        PositionHelper.instance.drawHorizontal(position, -161);
        PositionHelper.instance.drawVertical(position, -4);
        PositionHelper.instance.drawHorizontal(position, -4);
        PositionHelper.instance.drawVertical(position, -(drawHeight - 9));
        PositionHelper.instance.drawHorizontal(position, 4);
        PositionHelper.instance.drawVertical(position, -4);
        SpriteCanvas.applyState(prevBase);
    }

    /**
     * Mode selects the colour set: 0 red, 1 blue, 2 grey. Entries 0 to 2 shade the filled part and
     * 3 to 4 the empty part. barHeight: above 2 draws three rows, 2 draws two,
     * 1 draws one, and other values draw nothing.
     */
    static void paintGauge(int colorSet, int x, int y, int width, int barHeight, int value, int maxValue) {
        int[][] modes = {new int[]{SeededRandomUtil.packRgbAlt(255, 53, 53), SeededRandomUtil.packRgbAlt(185, 0, 0), SeededRandomUtil.packRgbAlt(230, 0, 0), SeededRandomUtil.packRgbAlt(14, 46, 77), SeededRandomUtil.packRgbAlt(54, 89, 125)}, new int[]{SeededRandomUtil.packRgbAlt(69, 161, 255), SeededRandomUtil.packRgbAlt(0, 88, 178), SeededRandomUtil.packRgbAlt(0, 126, 255), SeededRandomUtil.packRgbAlt(14, 46, 77), SeededRandomUtil.packRgbAlt(54, 89, 125)}, new int[]{SeededRandomUtil.packRgbAlt(205, 205, 205), SeededRandomUtil.packRgbAlt(103, 103, 103), SeededRandomUtil.packRgbAlt(144, 144, 144), SeededRandomUtil.packRgbAlt(0, 48, 68), SeededRandomUtil.packRgbAlt(0, 70, 106)}};
        // colorSet must be 0, 1 or 2, since any other index throws ArrayIndexOutOfBoundsException;
        // the table is rebuilt on every call.
        int[] colors = modes[colorSet];
        // A maxValue of zero or less is treated as 1 to avoid dividing by zero. A value above the
        // maximum makes the filled part wider than the bar, and emptyWidth goes negative, which
        // skips the empty part. Example: value 30, max 120, width 80 gives 20 filled and 60 empty.
        int filledWidth = (value * width) / (maxValue > 0 ? maxValue : 1);
        int emptyWidth = width - filledWidth;
        // Rows of the filled part: a darker edge on its last column over the top two rows, a base
        // row at y+2, a bright middle row ending one short, and a top row inset by one at both
        // ends. For 20 filled at x=0: edge at column 19, base 0 to 19, middle 0 to 18, top 1 to
        // 18. The empty part skips its top row and shades only its middle and base rows.
        if (barHeight > 2) {
            if (filledWidth > 0) {
                UiRenderer.setDrawColor(colors[1]);
                UiRenderer.drawLine(GameCanvas.graphics, (x + filledWidth) - 1, y, (x + filledWidth) - 1, y + 1);
                UiRenderer.setDrawColor(colors[2]);
                UiRenderer.drawLine(GameCanvas.graphics, x, y + 2, (x + filledWidth) - 1, y + 2);
                if (filledWidth > 1) {
                    UiRenderer.setDrawColor(colors[0]);
                    UiRenderer.drawLine(GameCanvas.graphics, x, y + 1, (x + filledWidth) - 2, y + 1);
                    if (filledWidth > 2) {
                        UiRenderer.drawLine(GameCanvas.graphics, x + 1, y, (x + filledWidth) - 2, y);
                    }
                }
            }
            if (emptyWidth > 0) {
                UiRenderer.setDrawColor(colors[3]);
                UiRenderer.drawLine(GameCanvas.graphics, x + filledWidth, y + 1, (x + width) - 1, y + 1);
                UiRenderer.drawAt(x + filledWidth, y + 2);
                if (emptyWidth > 2) {
                    UiRenderer.setDrawColor(colors[4]);
                    UiRenderer.drawLine(GameCanvas.graphics, x + filledWidth + 1, y + 2, (x + width) - 2, y + 2);
                    return;
                }
                return;
            }
            return;
        }
        // With two rows, the filled part gets a dark edge pixel at its last column on top and a
        // bright pixel at its first column on the bottom row. The empty part marks both ends of
        // its lower row and fills the space between them only when it is wider than 2.
        if (barHeight == 2) {
            if (filledWidth > 0) {
                UiRenderer.setDrawColor(colors[1]);
                UiRenderer.drawAt((x + filledWidth) - 1, y);
                UiRenderer.setDrawColor(colors[0]);
                UiRenderer.drawAt(x, y + 1);
                if (filledWidth > 1) {
                    UiRenderer.setDrawColor(colors[2]);
                    UiRenderer.drawLine(GameCanvas.graphics, x + 1, y + 1, (x + filledWidth) - 1, y + 1);
                    if (filledWidth > 2) {
                        UiRenderer.setDrawColor(colors[0]);
                        UiRenderer.drawLine(GameCanvas.graphics, x + 1, y, (x + filledWidth) - 2, y);
                    }
                }
            }
            if (emptyWidth <= 0) {
                return;
            }
            UiRenderer.setDrawColor(colors[3]);
            UiRenderer.drawAt(x + filledWidth, y + 1);
            if (emptyWidth > 1) {
                UiRenderer.drawAt((x + width) - 1, y + 1);
                if (emptyWidth <= 2) {
                    return;
                }
                UiRenderer.setDrawColor(colors[4]);
                UiRenderer.drawLine(GameCanvas.graphics, x + filledWidth + 1, y + 1, (x + width) - 2, y + 1);
                return;
            }
            return;
        }
        // A single row draws the filled part in the bright colour and the rest in the empty
        // colour.
        if (barHeight == 1) {
            if (filledWidth > 0) {
                UiRenderer.setDrawColor(colors[0]);
                UiRenderer.drawLine(GameCanvas.graphics, x, y, (x + filledWidth) - 1, y);
            }
            if (emptyWidth <= 0) {
                return;
            }
            UiRenderer.setDrawColor(colors[3]);
            // As in the other rows, the filled and the empty line stop within the bar's width.
            UiRenderer.drawLine(GameCanvas.graphics, x + filledWidth, y, (x + width) - 1, y);
        }
    }

    /**
     * Fills a fixed 30 by 30 black square at (x, y).
     */
    static void fillSquare(int x, int y, int size, int fillWidth, int fillHeight) {
        UiRenderer.setDrawColor(0);
        UiRenderer.fillScreenRect(x, y, 30, 30);
    }
}
