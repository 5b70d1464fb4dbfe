final public class ModeSelectScreen extends State {
    private TextBuilder menuText;
    private Box box;

    private String[] labels = StringTable.INSTANCE.menuLabelsC;
    private int selectedMode;
    private int phase;

    public ModeSelectScreen() {
    }

    /**
     * Rebuilds the menu text, marking the selected entry.
     */
    private void rebuildMenuText() {
        menuText = menuText.assignTextTo(menuText, "");

        int i = 0;
        do {
            if (i == selectedMode) {
                menuText.appendText("&c3");
            } else if (i > 0 && (SaveData.data.clearState == 0)) {
                menuText.appendText("&c8");
            } else {
                menuText.appendText("&c9");
            }

            menuText.appendText(labels[i]);
            menuText.appendText("\u0000");
        } while (++i < 2);
    }

    private boolean enterPhase(int mode) {
        tickCount = 0;
        phase = mode;
        switch (mode) {
            case 1:
                rebuildMenuText();
                break;
            case 3:
                if (selectedMode > 0) {
                    TextBuilder t = null;
                    if (SaveData.data.clearState <= 0) {
                        t = TextAndConstants.loadString(191);
                    }

                    if (t != null) {
                        enterPhase(1);
                        pushNotice(t);
                        return false;
                    }
                }
                Dialog.selectedResult = 0;
                enterPhase(4);
        }
        return true;
    }

    final void onEnter() {
        menuText = new TextBuilder();
        box = new Box();
        box.setBounds(0, 0, 176, 76);
        box.setCenterX(GameCanvas.viewCenterX);
        box.setCenterY(GameCanvas.viewCenterY);
        selectedMode = 0;
        phase = 0;
    }

    final void onPause() {
        box = null;
        menuText = null;
    }

    final void onResume() {
        return;
    }

    final void onAction(int index) {
        return;
    }

    final void onInput(int keyCode) {
        if (phase == 1) {
            switch (keyCode) {
                case -7: // back
                    enterPhase(2);
                    break;
                case -5: // confirm
                    enterPhase(3);
                    break;
                case -2: // down
                    if (selectedMode <= 0) {
                        selectedMode++;
                    }
                    break;
                case -1: // up
                    if (selectedMode > 0) {
                        selectedMode--;
                    }
                    break;
            }
            rebuildMenuText();
        }
    }

    final boolean update() {
        switch (phase) {
            case 0:
                enterPhase(1);
                break;
            case 2:
                pop();
                return false;
            case 4:
                if (Dialog.selectedResult == 0) {
                    enterPhase(5);
                } else {
                    enterPhase(1);
                }
                break;
            case 5:
                State.popAll(this);
                GameSession.instance.startGame(selectedMode, 9400);
                return false;
        }
        return true;
    }

    final void paint() {
        redrawParents();
        FramePainter.paintRaisedFrame(box.x, box.y,
                box.width, box.height);
        UiRenderer.setDrawColor(16777215);
        TextRenderer.instance.drawWrapped(menuText.text,
                box.getCenterX() + 11, box.getCenterY(),
                box.width, 15, 3);
        UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
    }
}
