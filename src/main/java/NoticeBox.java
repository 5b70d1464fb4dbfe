public final class NoticeBox extends State {
    private int lineCount;
    private int style;
    int autoCloseTick;
    private int inputDelay;
    private int width;
    private int paddingX;
    private int paddingY;
    private int lineGap;
    private String label;
    private Box box;
    private Box textBox;
    private boolean pressed;
    private static int[] colors = new int[]{16178311, 16711680, 16777215, 16777215};
    private boolean frameDrawn;

    public NoticeBox() {
        label = null;
        autoCloseTick = 0;
        frameDrawn = false;
        inputDelay = 0;
        width = 195;
        paddingX = 20;
        paddingY = 9;
        lineGap = 2;
        box = new Box();
        textBox = new Box();
    }

    private void setLabel(TextBuilder text) {
        label = text.text.replace('\n', '\u0000');
    }

    static NoticeBox infoNotice(TextBuilder text) {
        NoticeBox notice;
        (notice = new NoticeBox()).setLabel(text);
        notice.style = 0;
        return notice;
    }

    static NoticeBox warningNotice(TextBuilder text) {
        NoticeBox notice;
        (notice = new NoticeBox()).setLabel(text);
        notice.style = 1;
        return notice;
    }

    static NoticeBox plainNotice(TextBuilder text) {
        NoticeBox notice;
        (notice = new NoticeBox()).setLabel(text);
        notice.style = 2;
        return notice;
    }

    final void onEnter() {
        if (style == 3) {
            paddingX = 5;
            paddingY = 15;
        }

        textBox.width = width - (paddingX << 1);
        lineCount = TextRenderer.instance.countLines(new TextBuilder(label), textBox.width);
        textBox.height = (TextRenderer.getLineSpacing() + lineGap) * lineCount;
        box.setSize(textBox.width + (paddingX << 1), textBox.height + (paddingY << 1));

        if (style == 3) {
            box.setCenterX(GameCanvas.centerX);
            box.setCenterY(GameCanvas.centerY);
        } else {
            box.setCenterX(GameCanvas.viewCenterX);
            box.setCenterY(GameCanvas.viewCenterY);
        }

        if (box.x < 0) {
            box.x = 0;
        }

        if (box.y < 0) {
            box.y = 0;
        }

        if (box.getRight() > GameCanvas.screenWidth) {
            box.setRight(GameCanvas.screenWidth);
        }

        if (box.getBottom() > GameCanvas.screenHeight) {
            box.setBottom(GameCanvas.screenHeight);
        }

        textBox.setCenterX(box.getCenterX());
        textBox.setCenterY(box.getCenterY());
        pressed = false;
    }

    final void onPause() {
    }

    final void paint() {
        redrawParents();
        FramePainter.INSTANCE.paintBevelOf(box);
        UiRenderer.setDrawColor(colors[style]);
        TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX(), textBox.y, textBox.width, 1, lineGap);
        if (!frameDrawn) {
            FramePainter.paintRaisedFrame(box.x, box.y, box.width, box.height);
            frameDrawn = true;
        }

        if (style == 3) {
            UiRenderer.setDrawColor(colors[style]);
            TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.x, textBox.y,
                    textBox.width, 4, lineGap);
        } else {
            if (style != 2) {
                UiRenderer.setDrawColor(0);
                TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX() + 1,
                        textBox.y, textBox.width, 1, lineGap);
            }

            UiRenderer.setDrawColor(colors[style]);
            TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX(), textBox.y,
                    textBox.width, 1, lineGap);
        }
    }

    final void onDraw() {
        if (pressed && parent != null) {
            frameDrawn = false;
            pop();
        }

    }

    final boolean update() {
        if (autoCloseTick != 0 && autoCloseTick == tickCount && parent != null) {
            pop();
            return false;
        } else {
            if (inputDelay > 0) {
                --inputDelay;
            }

            return true;
        }
    }

    final void onInput(int key) {
        if (inputDelay <= 0) {
            pressed = true;
        }

    }
}
