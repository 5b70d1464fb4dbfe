/**
 * A screen that only hands off to TitleScreen, on its first update after entering.
 */
public final class StartupScreen extends State {
    private int state;

    /**
     * Every state change resets tickCount.
     */
    private boolean setState(int newState) {
        this.state = newState;
        tickCount = 0;
        return true;
    }

    final void onEnter() {
        // The 0 is overwritten at once; going through setState also clears tickCount.
        this.state = 0;
        // Starting in state 5 makes the first update call replace this screen with TitleScreen.
        this.setState(5);
    }

    final void onPause() {
        // update does not act on state 6, so after a pause the screen stays until the state
        // changes again.
        this.setState(6);
        // The frame delay is taken from the same game speed setting that the options menu edits.
        GameCanvas.instance.setFrameDelay(SaveData.getGameSpeed());
    }

    final void onInput(int n) {
    }

    final boolean canHandle(int n) {
        // Claims every input, although onInput does nothing with it.
        return true;
    }

    final boolean update() {
        // In states 1 and 5 this screen is swapped for TitleScreen and reports false.
        switch (this.state) {
            case 1:
            case 5: {
                this.replace(new TitleScreen());
                return false;
            }
        }
        return true;
    }

    final void paint() {
    }
}
