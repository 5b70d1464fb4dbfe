final public class MessageScreen2 extends State {
    private TextBuilder mMessage;
    private Rect2 mScreenRect;

    private String[] labels = StringTable.INSTANCE.menuLabelsC;
    private int selectedSlot;
    private int kMODE_SELECT;

    public MessageScreen2() {
        byte[] kARROW_FRAMES = new byte[] { 7, 7, 7 };
    }

    /**
     * Rebuilds the menu text, marking the selected entry.
     */
    private void reset() {
        mMessage = mMessage.assignTextTo(mMessage, "");

        int i = 0;
        do {
            if (i == selectedSlot) {
                mMessage.appendText("&c3");
            } else if (i > 0 && (SaveData.data.type == 0)) {
                mMessage.appendText("&c8");
            } else {
                mMessage.appendText("&c9");
            }

            mMessage.appendText(labels[i]);
            mMessage.appendText("\u0000");
        } while (++i < 2);
    }

    private boolean enterMode(int mode) {
        tickCount = 0;
        kMODE_SELECT = mode;
        switch (mode) {
            case 1:
                reset();
                break;
            case 3:
                if (selectedSlot > 0) {
                    TextBuilder t = null;
                    if (SaveData.data.type <= 0) {
                        t = StringTable2.loadString(191);
                    }

                    if (t != null) {
                        enterMode(1);
                        pushData(t);
                        return false;
                    }
                }
                Dialog.selectedResult = 0;
                enterMode(4);
        }
        return true;
    }

    /**
     * State#onEnter()
     */
    final void onEnter() {
        mMessage = new TextBuilder();
        mScreenRect = new Rect2();
        mScreenRect.setBounds(0, 0, 176, 76);
        mScreenRect.setCenterX(GameCanvas.midX);
        mScreenRect.setCenterY(GameCanvas.midY);
        selectedSlot = 0;
        kMODE_SELECT = 0;
    }

    /**
     * State#onPause()
     */
    final void onPause() {
        mScreenRect = null;
        mMessage = null;
    }

    /**
     * State#onResume()
     */
    final void onResume() {
        return;
    }

    /**
     * State#onAction(int index)
     */
    final void onAction(int index) {
        return;
    }

    /**
     * State#onInput(int keyCode)
     */
    final void onInput(int keyCode) {
        if (kMODE_SELECT == 1) {
            switch (keyCode) {
                case -7: // back
                    enterMode(2);
                    break;
                case -5: // confirm
                    enterMode(3);
                    break;
                case -2: // down
                    if (selectedSlot <= 0) {
                        selectedSlot++;
                    }
                    break;
                case -1: // up
                    if (selectedSlot > 0) {
                        selectedSlot--;
                    }
                    break;
            }
            reset();
        }
    }

    final boolean isOverlay() {
        switch (kMODE_SELECT) {
            case 0:
                enterMode(1);
                break;
            case 2:
                pop();
                return false;
            case 4:
                if (Dialog.selectedResult == 0) {
                    enterMode(5);
                } else {
                    enterMode(1);
                }
                break;
            case 5:
                State.popAll(this);
                GameState2.instance.startGame(selectedSlot, 9400);
                return false;
        }
        return true;
    }

    /**
     * State#onDestroy()
     */
    final void onDestroy() {
        popSelf();
        FramePainter.paintRaisedFrame(mScreenRect.x, mScreenRect.y,
                mScreenRect.width, mScreenRect.height);
        UiRenderer.applyImageFlag(16777215);
        TextRenderer.instance.drawWrapped(mMessage.text,
                mScreenRect.getCenterX() + 11, mScreenRect.getCenterY(),
                mScreenRect.width, 15, 3);
        UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
    }
}
