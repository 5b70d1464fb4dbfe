/**
 * Options overlay with three rows: a volume meter, a four-level meter driven by
 * SaveData.getGameSpeed(), and an on/off sound toggle.
 */
public final class OptionsMenu extends State {
    /**
     * Index of the highlighted row, 0 to 2; onInput keeps it within 0..itemCount-1 and paint draws
     * that row's label in the highlight colour.
     */
    private TextBuilder titleText;
    private Box panel;
    private TextBuilder[] onOffLabels;
    private TextBuilder[] rowLabels;
    private int textX;
    private int textY;
    private int rowGap;
    private int selectedIndex;
    private Rect bounds;
    /**
     * Panel height in pixels; onEnter uses it for the panel's vertical placement and for the row
     * layout.
     */
    private int panelHeight = 162;
    private static int rowHeight = 19;
    private int itemCount;

    final void onEnter() {
        // itemCount must match the length of rowLabels and the three rows drawn in paint.
        itemCount = 3;
        titleText = TextAndConstants.instance.getString(58);
        rowLabels = new TextBuilder[3];
        rowLabels[0] = TextAndConstants.loadString(0);
        rowLabels[1] = TextAndConstants.loadString(1);
        rowLabels[2] = TextAndConstants.loadString(2);
        onOffLabels = new TextBuilder[2];
        onOffLabels[0] = TextAndConstants.loadString(6);
        onOffLabels[1] = TextAndConstants.loadString(7);
        selectedIndex = 0;
        bounds = new Rect();
        // The panel is 140 wide and centred; on a 240x320 screen left is 50, right 190, top is
        // (320-162-39)/2 = 59 and bottom is 221.
        bounds.left = (GameCanvas.screenWidth - 140) / 2;
        bounds.top = (GameCanvas.screenHeight - panelHeight - 39) / 2;
        bounds.right = bounds.left + 140;
        bounds.bottom = bounds.top + panelHeight;
        panel = new Box();
        panel.setBounds(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
        rowGap = 4;
        // rows are centred vertically in the space left below the title
        textY = bounds.top + (6 + rowHeight + 6) + (bounds.bottom - bounds.top - (6 + rowHeight + 6) - rowHeight * itemCount - rowGap * (itemCount - 1)) / 2;
        textX = bounds.left + 12;
    }

    final void onPause() {
        // Re-applies the current game speed on leaving. onPause drops all text and the panel, so
        // onEnter must run again before the next draw.
        SaveData.setGameSpeed(SaveData.getGameSpeed());
        panel = null;
        onOffLabels = null;
        rowLabels = null;
        titleText = null;
    }

    /**
     * Draws four bars 3 wide at a 5-pixel pitch, so they span 18 pixels, with heights 3, 7, 10 and
     * 14; the first filled bars use one colour and the rest another.
     */
    private void drawMeter(int x, int y, int width, int height, int filled, int total) {
        int segment = 1;
        UiRenderer.setDrawColor(16777215);
        for (; segment <= filled; segment++) {
            UiRenderer.fillScreenRect(x + (segment - 1) * 5, y + (4 - segment - 1) * 14 / 4, 3, segment * 14 / 4);
        }
        UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(107, 104, 107));
        // segment carries on from the first loop, so only the unfilled bars up to 4 are drawn
        // here, and none when filled is 4 or more.
        for (; segment <= 4; segment++) {
            UiRenderer.fillScreenRect(x + (segment - 1) * 5, y + (4 - segment - 1) * 14 / 4, 3, segment * 14 / 4);
        }
    }

    final void onInput(int key) {
        // Keys -3 and -1 give step -1, keys -4 and -2 give +1, and any other key leaves it 0.
        int step = 0;
        if (key != -3 && key != -1) {
            if (key == -4 || key == -2) {
                step = 1;
            }
        } else {
            step = -1;
        }
        switch (key) {
            case -7:
                {
                    // Saves the settings before pop, so every change made in this menu is stored
                    // when it closes.
                    SaveData.instance.save();
                    pop();
                    return;
                }
            case -5:
                // Key -5 takes the same save-and-close path as -7.
                onInput(-7);
                return;
            case -4:
            case -3:
                switch (selectedIndex) {
                    case 0:
                        {
                            // The volume moves by step, and sound 8019 is played right after the
                            // change.
                            AudioPlayer.instance.changeVolume(step);
                            AudioPlayer.instance.play(8019, -1);
                            return;
                        }
                    case 1:
                        // The game speed wraps within 1..4, matching the four meter bars.
                        SaveData.setGameSpeed(SeededRandomUtil.wrapInRange(1, 4, SaveData.getGameSpeed(), step));
                        return;
                    case 2:
                        // The toggle ignores step, so both directions flip it.
                        SaveData.instance.soundOn = !SaveData.instance.soundOn;
                        return;
                    default:
                        return;
                }
            case -2:
            case -1:
                // Keys -2 and -1 move the highlight by step through wrapInRange over
                // 0..itemCount-1.
                selectedIndex = SeededRandomUtil.wrapInRange(0, itemCount - 1, selectedIndex, step);
                return;
            default:
                return;
        }
    }

    final boolean update() {
        // There is no per-frame work; the menu only reacts to onInput.
        return true;
    }

    final void paint() {
        redrawParents();
        FramePainter.INSTANCE.paintRaised(panel);
        BlendState previousState = SpriteCanvas.setState(5, 16776960);
        UiRenderer.setColor(GameCanvas.graphics, 0, 255, 0);
        UiRenderer.drawText(GameCanvas.graphics, titleText.text, GameCanvas.screenWidth / 2, bounds.top + 10, 1);
        SpriteCanvas.setState(0, 0);
        for (int index = 0; index < itemCount; index++) {
            UiRenderer.setDrawColor(selectedIndex == index ? 16776960 : 16777215);
            TextRenderer.drawText(rowLabels[index], textX, textY + index * (rowHeight + rowGap), 4);
        }
        // At zero volume the row shows onOffLabels[1] in place of the meter.
        if (AudioPlayer.instance.getVolume() > 0) {
            // The meter is right-aligned: with textX 62 on a 240-wide screen it starts at 160 and
            // its last bar ends at 178. The +8 lowers it inside the row.
            drawMeter(GameCanvas.screenWidth - textX - 18, textY + 0 * (rowHeight + rowGap) + 8, 18, 14, AudioPlayer.instance.getVolume(), 4);
        } else {
            UiRenderer.setDrawColor(16777215);
            UiRenderer.drawText(GameCanvas.graphics, onOffLabels[1].text, GameCanvas.screenWidth - textX, textY + 0 * (rowHeight + rowGap), 8);
        }
        SpriteCanvas.setState(0, 0);
        drawMeter(GameCanvas.screenWidth - textX - 18, textY + 1 * (rowHeight + rowGap) + 8, 18, 14, SaveData.getGameSpeed(), 4);
        UiRenderer.setDrawColor(16777215);
        // soundOn picks onOffLabels[0], and off picks [1], the same label the volume row shows at
        // zero.
        UiRenderer.drawText(GameCanvas.graphics, onOffLabels[SaveData.instance.soundOn ? 0 : 1].text, GameCanvas.screenWidth - textX, textY + 2 * (rowHeight + rowGap), 8);
        SpriteCanvas.applyState(previousState);
        UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
    }
}
