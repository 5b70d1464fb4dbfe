/**
 * Runs the intro shown before the title menu as numbered stages. update advances the stages on
 * timers and when the title animation ends, paint jumps stages 1 to 4 straight to 5, and confirm
 * input moves from 8 to 9, which replaces this state with TitleMenuScreen. Stage 5 raises the
 * title sprite to screen centre while passing stage progress as a percent to
 * SpriteCanvas.setState, stage 7 plays its frames once, and stage 8 waits with a blinking prompt.
 * On stage 8, each confirm also checks the last digit key against digitSequence.
 */
public final class TitleScreen extends State {
    /**
     * Twenty-nine digits, checked one per confirm press on stage 8; sequenceIndex counts how many
     * have matched so far.
     */
    private byte[] digitSequence;
    private AnimatedSprite titleSprite;
    private int stage;
    private int sequenceIndex;
    private int stageTimer;
    /**
     * Set by key -6 on stages 4 to 8; leaving through stage 9 saves SaveData only when this is
     * set.
     */
    private boolean cheatEntered;
    /**
     * Counts paints on stage 8 and wraps at 100; the prompt shows while counter % 12 is below 6.
     */
    private int blinkCounter;
    
    public TitleScreen() {
        this.digitSequence = new byte[] { 6, 3, 3, 7, 7, 7, 7, 9, 9, 9, 2, 2, 2, 4, 4, 7, 7, 4, 4, 4, 7, 7, 7, 8, 6, 2, 7, 7, 7 };
        this.cheatEntered = false;
        this.blinkCounter = 0;
    }
    
    /**
     * Resets the timers and enters a stage; a positive stageTimer makes update move on once
     * tickCount reaches it, -1 waits for input. Returns false only when it leaves for the title
     * menu.
     */
    private boolean enterStage(final int stage) {
        super.tickCount = 0;
        this.stageTimer = 0;
        this.stage = stage;
        switch (stage) {
            case 1: {
                this.stageTimer = 40;
                break;
            }
            case 2: {
                this.stageTimer = 35;
                break;
            }
            case 3: {
                this.stageTimer = 15;
                break;
            }
            case 4: {
                this.stageTimer = -1;
                break;
            }
            case 5: {
                this.stageTimer = 15;
                this.titleSprite.setLooping(false);
                // Starts 15 pixels below centre; update raises it by 1 per call, so the rise lasts
                // about as long as the stage timer.
                this.titleSprite.setPosition(GameCanvas.centerX, GameCanvas.centerY + this.stageTimer);
                this.titleSprite.seekFrame(0);
                break;
            }
            case 7: {
                this.titleSprite.seekFrame(1);
                this.titleSprite.setLooping(false);
                break;
            }
            case 9: {
                if (this.cheatEntered) {
                    SaveData.instance.save();
                }
                this.cheatEntered = false;
                // Resets the canvas state that stage 5 set during its rise.
                SpriteCanvas.setState(0, 0);
                this.replace(new TitleMenuScreen());
                return false;
            }
        }
        return true;
    }
    
    final void onEnter() {
        this.sequenceIndex = 0;
        if (this.titleSprite != null) {
            // Releases any sprite left from an earlier entry before tile 5901 is loaded.
            this.titleSprite.release();
        }
        this.titleSprite = null;
        this.titleSprite = new AnimatedSprite();
        this.titleSprite.setTile(5901, true);
        this.stage = 0;
        this.enterStage(0);
        super.depth = 1;
        if (AudioPlayer.instance.volume != 0) {
            // Music starts only when the volume is not 0.
            AudioPlayer.instance.play(8019, -1);
        }
    }
    
    final void onPause() {
        // The sprite is dropped while paused, and onEnter builds a new one.
        if (this.titleSprite != null) {
            this.titleSprite.release();
        }
        this.titleSprite = null;
    }
    
    final void onInput(final int key) {
        // Any key advances stages 0 to 3; on stages 4 to 8 only keys -6 and -5 have any effect.
        switch (this.stage) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (-6 == key) {
                    this.cheatEntered = true;
                    return;
                }
                if (-5 == key) {
                    // on the last stage, each confirm checks the last digit typed against the sequence
                    if (!SaveData.instance.digitCodeMatched && this.stage == 8) {
                        final int lastKey;
                        if (48 <= (lastKey = KeyInput.instance.getLastKey()) && lastKey <= 57) {
                            final int digit;
                            // A match before the end returns, which stays on stage 8 for the next
                            // digit; after all 29 match, the flag is set and the screen moves on.
                            // A mismatch resets the index to 0 and also leaves to stage 9.
                            if ((digit = lastKey - 48) == this.digitSequence[this.sequenceIndex]) {
                                ++this.sequenceIndex;
                                if (GameGlobals.lengthOf(this.digitSequence) > this.sequenceIndex) {
                                    return;
                                }
                                SaveData.instance.digitCodeMatched = true;
                            }
                            else {
                                this.sequenceIndex = 0;
                            }
                        }
                    }
                    // On stages 4 to 7, confirm skips ahead one stage; on stage 8, it leaves
                    // through stage 9.
                    this.enterStage(this.stage + 1);
                    return;
                }
                break;
            }
            default: {
                this.enterStage(this.stage + 1);
                break;
            }
        }
    }
    
    final boolean update() {
        // The timer is checked before the switch, so a stage entered here runs its case in the
        // same call; for example, when stage 5 times out, stage 6 keeps raising the sprite.
        if (this.stageTimer > 0 && super.tickCount >= this.stageTimer) {
            this.enterStage(this.stage + 1);
        }
        switch (this.stage) {
            case 0: {
                // Stage 0 lasts one update and goes straight to 4.
                this.enterStage(4);
                break;
            }
            case 5:
            case 6: {
                if (this.titleSprite.offsetY > GameCanvas.centerY) {
                    this.titleSprite.move(0, -1);
                    break;
                }
                this.enterStage(7);
                break;
            }
            case 7: {
                // nextFrame turns false once the non-looping animation ends, which moves on to
                // stage 8.
                if (!this.titleSprite.nextFrame()) {
                    this.enterStage(this.stage + 1);
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    final void paint() {
        switch (this.stage) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // Stage 4 waits for input, but the next paint forwards it, like stages 1 to 3, to
                // stage 5.
                this.enterStage(5);
                break;
            }
            case 5: {
                UiRenderer.setColor(GameCanvas.graphics, 24, 28, 24);
                // Progress percent of the stage: for example, tickCount 6 of 15 gives 40.
                SpriteCanvas.setState(1, super.tickCount * 100 / this.stageTimer);
                this.titleSprite.draw();
                break;
            }
            case 6: {
                this.titleSprite.draw();
                break;
            }
            case 7: {
                this.titleSprite.drawAt(6, GameCanvas.centerX, GameCanvas.centerY);
                this.titleSprite.draw();
                break;
            }
            case 8: {
                UiRenderer.setColor(GameCanvas.graphics, 255, 255, 255);
                this.titleSprite.drawAt(6, GameCanvas.centerX, GameCanvas.centerY);
                this.titleSprite.drawAt(31, GameCanvas.centerX, GameCanvas.centerY);
                this.blinkCounter = (this.blinkCounter + 1) % 100;
                if (this.blinkCounter % 12 < 6) {
                    UiRenderer.setRgbColor(GameCanvas.graphics, 16777215);
                    UiRenderer.drawText(GameCanvas.graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", GameCanvas.centerX, GameCanvas.screenHeight - 45, 17);
                    break;
                }
                break;
            }
        }
    }
    
    final void redraw() {
    }
}
