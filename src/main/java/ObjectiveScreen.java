/**
 * Draws the map name and the victory and defeat texts as three stacked panels once, then waits for
 * a key and closes. Stage 0 paints and moves to 1, onInput moves 1 to 2 only after more than five
 * ticks, resume also sets 2, and update pops the screen at stage 2.
 */
public final class ObjectiveScreen extends State {
    String mapName;
    TextBuilder victoryLabel;
    TextBuilder victoryText;
    TextBuilder defeatLabel;
    TextBuilder defeatText;
    private int stage = 0;

    ObjectiveScreen() {
    }

    final void onInput(int keyCode) {
        // Keys during the first five ticks of stage 1 are ignored.
        if (this.stage == 1 && this.tickCount > 5) {
            this.stage = 2;
        }

    }

    final void resume() {
        this.stage = 2;
    }

    final boolean update() {
        switch (this.stage) {
            case 2:
                this.pop();
                return false;
            default:
                return true;
        }
    }

    final void paint() {
        switch (this.stage) {
            case 0:
                // Each panel is lineHeight + text height + 12 tall and the next starts 6 below it;
                // with lineHeight 14 the title panel is 24 tall and the victory panel starts at 36
                // + 30 = 66.
                int lineHeight = TextRenderer.lineSpacing + 2;
                TextBlock block = new TextBlock();
                SpriteCanvas.applyState(SpriteCanvas.setState(6, 110));
                String title = this.mapName;
                int titleHeight = lineHeight + 10;
                FramePainter.paintProgressBar(GameCanvas.centerX, 36, 170, titleHeight, SeededRandomUtil.packRgb(83, 83, 151), 1);
                TextRenderer.instance.drawParagraph(title, GameCanvas.centerX, 42, 150, 2, 16777215, 0, 1);
                int top = 36 + (titleHeight + 6);
                String victoryText = this.victoryText.text;
                TextBlock wrapped = TextRenderer.instance.wrapText(block, 150, 2, victoryText);
                int boxHeight = lineHeight + wrapped.height + 12;
                FramePainter.paintProgressBar(GameCanvas.centerX, top, 170, boxHeight, SeededRandomUtil.packRgb(166, 71, 35), 1);
                TextRenderer.instance.drawParagraph(this.victoryLabel.text, GameCanvas.centerX, top + 6, -1, 2, 14737520, 0, 1);
                UiRenderer.setDrawColor(16777215);
                // 85 is half the 170 panel width, so the body starts 10 in from the left of a
                // panel centred on centerX.
                TextRenderer.instance.drawParagraph(victoryText, GameCanvas.centerX - 85 + 10, top + lineHeight + 6, 150, 2, 16777215, 0, 4);
                int defeatTop = top + (boxHeight + 6);
                String defeatText = this.defeatText.text;
                // The block from the victory text is passed in again here, so the height it reports
                // belongs to the defeat text only.
                int defeatHeight = lineHeight + TextRenderer.instance.wrapText(wrapped, 150, 2, defeatText).height + 12;
                FramePainter.paintProgressBar(GameCanvas.centerX, defeatTop, 170, defeatHeight, SeededRandomUtil.packRgb(76, 156, 76), 1);
                TextRenderer.instance.drawParagraph(this.defeatLabel.text, GameCanvas.centerX, defeatTop + 6, -1, 2, 14737520, 0, 1);
                UiRenderer.setDrawColor(16777215);
                TextRenderer.instance.drawParagraph(defeatText, GameCanvas.centerX - 85 + 10, defeatTop + lineHeight + 6, 150, 2, 16777215, 0, 4);
                // Only the first paint draws; later passes fall to the empty default.
                this.stage = 1;
                break;
            default:
        }
    }

}
