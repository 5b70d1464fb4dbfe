public final class Button extends State {
    private int textWidth;
    private int align;
    int index;
    private int hold;
    private int width;
    private int padding;
    private int height;
    private int radius;
    private String label;
    private Rect2 box;
    private Rect2 textBox;
    private boolean pressed;
    private static int[] colors = new int[]{16178311, 16711680, 16777215, 16777215};
    private boolean drawn;

    public Button() {
        label = null;
        index = 0;
        drawn = false;
        hold = 0;
        width = 195;
        padding = 20;
        height = 9;
        radius = 2;
        box = new Rect2();
        textBox = new Rect2();
    }

    private void setLabel(TextBuilder text) {
        label = text.text.replace('\n', '\u0000');
    }

    static Button leftAligned(TextBuilder text) {
        Button button;
        (button = new Button()).setLabel(text);
        button.align = 0;
        return button;
    }

    static Button centered(TextBuilder text) {
        Button button;
        (button = new Button()).setLabel(text);
        button.align = 1;
        return button;
    }

    static Button rightAligned(TextBuilder text) {
        Button button;
        (button = new Button()).setLabel(text);
        button.align = 2;
        return button;
    }

    final void onEnter() {
        if (align == 3) {
            padding = 5;
            height = 15;
        }

        textBox.width = width - (padding << 1);
        textWidth = TextRenderer.instance.countLines(new TextBuilder(label), textBox.width);
        textBox.height = (TextRenderer.getLineSpacing() + radius) * textWidth;
        box.setSize(textBox.width + (padding << 1), textBox.height + (height << 1));

        if (align == 3) {
            box.setCenterX(GameCanvas.centerX);
            box.setCenterY(GameCanvas.centerY);
        } else {
            box.setCenterX(GameCanvas.midX);
            box.setCenterY(GameCanvas.midY);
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

    final void onDestroy() {
        popSelf();
        FramePainter.INSTANCE.paintBevelOf(box);
        UiRenderer.applyImageFlag(colors[align]);
        TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX(), textBox.y, textBox.width, 1, radius);
        if (!drawn) {
            FramePainter.paintRaisedFrame(box.x, box.y, box.width, box.height);
            drawn = true;
        }

        if (align == 3) {
            UiRenderer.applyImageFlag(colors[align]);
            TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.x, textBox.y,
                    textBox.width, 4, radius);
        } else {
            if (align != 2) {
                UiRenderer.applyImageFlag(0);
                TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX() + 1,
                        textBox.y, textBox.width, 1, radius);
            }

            UiRenderer.applyImageFlag(colors[align]);
            TextRenderer.instance.drawCentered(new TextBuilder(label), textBox.getCenterX(), textBox.y,
                    textBox.width, 1, radius);
        }
    }

    final void onDraw() {
        if (pressed && parent != null) {
            drawn = false;
            pop();
        }

    }

    final boolean isOverlay() {
        if (index != 0 && index == tickCount && parent != null) {
            pop();
            return false;
        } else {
            if (hold > 0) {
                --hold;
            }

            return true;
        }
    }

    final void onInput(int key) {
        if (hold <= 0) {
            pressed = true;
        }

    }
}
