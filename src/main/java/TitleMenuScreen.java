/**
 * Runs the title menu: a background sprite, a bottom bar showing the label of the selected one of
 * six items, and a two-page text popup for item 4. onEnter loads the labels, the background and
 * the popup geometry; onInput moves the selection and starts a three-tick stage-1 transition, or
 * on the select key pushes another state or opens the popup; update ends the transition; paint
 * draws the bar, the label and the popup. phase 0 takes menu input and phase 1 popup input, and
 * only item 4 enters phase 1. onPause drops the labels, the background and a set of cached images.
 */
public final class TitleMenuScreen extends State {

    /**
     * Created in each onEnter and released in onPause.
     */
    private AnimatedSprite background;

    /**
     * setStage(1) starts the timed transition, and update later moves on to the next stage; paint
     * has drawing branches for stages 1 and 2.
     */
    private int stage;
    /**
     * 0 while keys drive the menu, 1 while the about popup is open.
     */
    private int phase = 0;
    /**
     * Index into menuLabels; it also chooses the action taken on select.
     */
    private int selection;
    private int lastSelection;

    /**
     * Six labels, text ids 170 to 175, loaded in onEnter and cleared in onPause.
     */
    private TextBuilder[] menuLabels = new TextBuilder[6];
    /**
     * Length of the timed stage in ticks: 3 in stage 1 and 0 otherwise, where 0 means no timed
     * advance.
     */
    private int stageTicks;
    /**
     * Popup area, sized in onEnter from the screen size.
     */
    Rect popupBox = new Rect();
    /**
     * Popup background, built from popupBox when item 4 is selected.
     */
    private Box panel;
    private int textX;
    /**
     * Popup page; onPopupInput keeps it at 0 or 1.
     */
    private int page;
    private TextBuilder titleText = new TextBuilder("游戏关于");
    /**
     * Page arrow, created when the popup opens and dropped when it closes; paint uses it only
     * while the popup is showing.
     */
    private SpriteCanvas arrowSprite;
    /**
     * Counts only the paints that show the popup and wraps at 100.
     */
    private int blinkTick = 0;

    /**
     * Resets the tick count; stage 1 runs for three ticks before update advances to stage 2.
     */
    private void setStage(int stage) {
        // Clearing stageTicks for every stage except 1 is what stops update from advancing again.
        this.tickCount = 0;
        stageTicks = 0;
        this.stage = stage;

        switch (stage) {
        case 1:
            this.stageTicks = 3;
            break;
        }
    }

    @Override
    final void onEnter() {
        TitleMenuScreen self = this;

        // Label 5 is loaded on its own; the loop then counts i from 4 down to 0 and loads text 170
        // + i.
        self.menuLabels[5] = TextAndConstants.loadString(175);
        for (int i = 5; i-- > 0; ) {
            self.menuLabels[i] = TextAndConstants.loadString(i + 170);
        }

        // Releases any background left from an earlier entry before creating a new one.
        if (self.background != null) self.background.release();
        self.background = null;
        self.background = new AnimatedSprite();
        self.background.setTile(5901, true);

        // stage is assigned directly, then setStage(2) starts at stage 2 with no timer, so no
        // transition plays on entry.
        self.stage = 0;
        self.setStage(2);
        self.phase = 0;
        self.selection = 0;

        // The popup is inset 8 pixels per side on screens narrower than 200 and 14 otherwise;
        // width 240 gives left 14 and right 226.
        if (GameCanvas.screenWidth < 200) {
            self.popupBox.left = 8;
            self.popupBox.right = self.popupBox.left + (GameCanvas.screenWidth - 16);
        } else {
            self.popupBox.left = 14;
            self.popupBox.right = self.popupBox.left + (GameCanvas.screenWidth - 28);
        }

        // Below 300 pixels the popup spans top 29 to height - 5; otherwise top 53 to height - 18,
        // so a height of 320 gives 53 to 302.
        if (GameCanvas.screenHeight < 300) {
            self.popupBox.top = 29;
            self.popupBox.bottom = self.popupBox.top + (GameCanvas.screenHeight - (self.popupBox.top + 5));
        } else {
            self.popupBox.top = 53;
            self.popupBox.bottom = self.popupBox.top + (GameCanvas.screenHeight - (self.popupBox.top + 18));
        }
    }

    @Override
    final void onPause() {
        // Counts i from 5 down to 0, clearing all six labels.
        for (int i = 6; i-- > 0; ) {
            menuLabels[i] = null;
        }

        if (background != null) {
            background.release();
        }
        background = null;

        // Empties slots of the shared GameCanvas.images cache: four single slots and the range 485
        // to 500, since 501 is excluded.
        if (GameCanvas.images[442] != null) GameCanvas.images[442] = null;
        if (GameCanvas.images[443] != null) GameCanvas.images[443] = null;
        if (GameCanvas.images[445] != null) GameCanvas.images[445] = null;
        if (GameCanvas.images[446] != null) GameCanvas.images[446] = null;
        for (int i = 485; i < 501; i++) {
            if (GameCanvas.images[i] != null) GameCanvas.images[i] = null;
        }

        GameGlobals.introStage = 0;
        ScriptInterpreter.instance.scriptId = 0;
    }

    @Override
    final void onResume() {
    }

    @Override
    final void onInput(int keyCode) {
        switch (this.phase) {
            case 0:
                // Handle navigation keys
                if (keyCode == -3 || keyCode == -1) {
                    lastSelection = selection;
                    selection = SeededRandomUtil.wrapInRange(0, 5, lastSelection, -1);
                    setStage(1);
                    return;
                }

                if (keyCode == -4 || keyCode == -2) {
                    lastSelection = selection;
                    selection = SeededRandomUtil.wrapInRange(0, 5, lastSelection, 1);
                    setStage(1);
                    return;
                }

                // Handle select key
                if ((keyCode == -5) && (this.stage == 2 || this.stage == 1)) {
                    stage = 2;

                    // State transitions based on selection
                    switch (selection) {
                        case 0: // start game
                            push(new SaveSlotMenu(0));
                            return;

                        case 1: // more games
                            push(new ExitScreen(0));
                            return;

                        case 2: // settings
                            push(new OptionsMenu());
                            return;

                        case 3: // help
                            push(new HelpScreen());
                            return;

                        case 4: // about popup
                            // The page restarts at 0, and everything the popup paint needs is
                            // created before phase becomes 1.
                            page = 0;
                            panel = new Box();
                            // Panel extends two pixels past the popup box on each side
                            // horizontally and four below.
                            panel.setBounds(popupBox.left - 2, popupBox.top, popupBox.right - popupBox.left + 4, popupBox.bottom - popupBox.top + 4);
                            textX = popupBox.left + 12;
                            arrowSprite = UiRenderer.createSprite(4100);
                            phase = 1;
                            return;

                        case 5: // exit
                            System.out.println("-----------------------------");
                            push(new ExitScreen(1));
                            return;
                    }
                }
                break;
            case 1:
                // Only item 4 sets phase 1 and the selection does not change in that phase; on
                // closing, phase and page both return to 0.
                if (selection == 4) {
                    if (TitleMenuScreen.onPopupInput(this, keyCode)) {
                        phase = 0;
                        page = 0;
                    }
                }
                break;
        }
    }

    // Handles keys while the about popup is open; returns true when it closes
    private static boolean onPopupInput(TitleMenuScreen self, int keyCode) {
        boolean closePopup = false;
        // -7 drops the arrow sprite and closes; -1 moves to page 0, -2 to page 1 only from page 0,
        // and -5 toggles, so the page stays 0 or 1.
        switch (keyCode){

            case -7:
                self.arrowSprite.image = null;
                self.arrowSprite = null;
                closePopup = true;
                break;

            case -1:
                if(self.page > 0) {
                    self.page--;
                }
                break;
            case -2:
                if(self.page <= 0) {
                    self.page++;
                }
                break;
            case -5:
                self.page = (self.page + 1) % 2;
                break;
        }
        return closePopup;
    }

    @Override
    final boolean update() {
        // Once stage 1 has run stageTicks ticks, advance to stage 2; always reports true.
        if (stageTicks > 0 && tickCount >= stageTicks) {
            // setStage with any stage other than 1 clears stageTicks, so this branch fires once
            // per timer.
            setStage(this.stage + 1);
            return true;
        }

        return true;
    }

    @Override
    final void paint() {
        TitleMenuScreen self = this;
        boolean showPanel = false;

        // Drawn first, so the bar and the text paint over it.
        self.background.drawAt(6,(GameCanvas.centerX), (GameCanvas.centerY));

        // Bottom menu bar: two border lines and a translucent fill
        UiRenderer.setDrawColor(0);
        // The bar lines sit at height - 40 and height - 9; on a 320-pixel screen that is rows 280
        // and 311, with the fill starting at 281 and covering 31 rows.
        UiRenderer.drawLine(GameCanvas.graphics, 0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 40);

        UiRenderer.drawLine(GameCanvas.graphics, 0, (GameCanvas.screenHeight - 40) + 31, GameCanvas.screenWidth - 1, (GameCanvas.screenHeight - 40) + 31);

        // The fill is drawn under state (1, 60), then state 0 is restored before the label
        // branches.
        SpriteCanvas.setState(1, 60);

        UiRenderer.fillAlphaRect(0, (GameCanvas.screenHeight - 39), GameCanvas.screenWidth, 31, 0, 70);
        SpriteCanvas.setState(0, 0);

        switch (self.phase) {
            case 0:
                switch (self.stage) {

                    case 1:
                        // stageTicks is 3 in stage 1, so the divisions cannot hit zero here.
                        SpriteCanvas.setState(1, ((self.stageTicks - self.tickCount - 1) * 70 / self.stageTicks) + 10);

                        UiRenderer.setDrawColor(16777215);
                        // With integer division the level in the call above falls 56, 33, 10 over
                        // ticks 0 to 2, and the level here rises 10, 43, 76; the labels below are
                        // drawn after this call.
                        SpriteCanvas.setState(1, ((self.tickCount * 100 / self.stageTicks) + 10));
                        break;
                    case 2:
                        UiRenderer.setDrawColor(0);

                        // In stage 2 a black copy one pixel to the right is drawn first, beneath
                        // the coloured copies.
                        TextRenderer.drawText(self.menuLabels[self.selection], (GameCanvas.centerX) + 1, GameCanvas.screenHeight - 40 + 15, 3);
                        break;
                }
                break;
            case 1:
                // The popup is drawn only in phase 1 with item 4.
                if (self.selection == 4) {
                    showPanel = true;
                }
                break;
        }
        // Selected label: red for item 1, yellow otherwise
        if (self.selection == 1) {
            UiRenderer.setDrawColor(16711680);
        } else {
            UiRenderer.setDrawColor(16776960);
        }

        TextRenderer.drawText(self.menuLabels[self.selection], (GameCanvas.centerX), GameCanvas.screenHeight - 40 + 15, 3);

        if (self.selection == 1) {
            UiRenderer.setDrawColor(16711680);
        } else {
            // The left copy of a non-red label uses 0xCCCC00, darker than the 0xFFFF00 copy drawn
            // at the centre.
            UiRenderer.setDrawColor(13421568);
        }

        // Second copy one pixel to the left
        TextRenderer.drawText(self.menuLabels[self.selection], (GameCanvas.centerX) - 1, GameCanvas.screenHeight - 40 + 15, 3);
        // Resets the state so the popup draws in state 0 even after a stage-1 level.
        SpriteCanvas.setState(0, 0);

        if (showPanel) {
            FramePainter.INSTANCE.paintRaised(self.panel);
            UiRenderer.setDrawColor(16776960);
            TextRenderer.drawText(self.titleText, (GameCanvas.screenWidth / 2), self.popupBox.top + 8, 1);

            UiRenderer.setDrawColor(16777215);
            // The title sits at top + 8; body lines start at top + 32 and step 22 pixels, nine
            // lines per page.
            if (self.page == 0){
                UiRenderer.drawText(GameCanvas.graphics, "游戏名称：", self.textX, self.popupBox.top + 10 + 22, 20);
                UiRenderer.drawText(GameCanvas.graphics, "西风狂诗曲正传II", self.textX, self.popupBox.top + 10 + 44, 20);
                UiRenderer.drawText(GameCanvas.graphics, "版权提供：", self.textX, self.popupBox.top + 10 + 66, 20);
                UiRenderer.drawText(GameCanvas.graphics, "示例软件开发(样城)", self.textX, self.popupBox.top + 10 + 88, 20);
                UiRenderer.drawText(GameCanvas.graphics, "股份集团", self.textX, self.popupBox.top + 10 + 110, 20);
                UiRenderer.drawText(GameCanvas.graphics, "国内授权：", self.textX, self.popupBox.top + 10 + 132, 20);
                UiRenderer.drawText(GameCanvas.graphics, "样例授权代理", self.textX, self.popupBox.top + 10 + 154, 20);
                UiRenderer.drawText(GameCanvas.graphics, "股份集团", self.textX, self.popupBox.top + 10 + 176, 20);
                UiRenderer.drawText(GameCanvas.graphics, "", self.textX, self.popupBox.top + 10 + 198, 20);
            }else if (self.page == 1){
                UiRenderer.drawText(GameCanvas.graphics, "客服电话：", self.textX, self.popupBox.top + 10 + 22, 20);
                UiRenderer.drawText(GameCanvas.graphics, "400-555-0100", self.textX, self.popupBox.top + 10 + 44, 20);
                UiRenderer.drawText(GameCanvas.graphics, "邮箱：", self.textX, self.popupBox.top + 10 + 66, 20);
                UiRenderer.drawText(GameCanvas.graphics, "contact@publisher.example", self.textX, self.popupBox.top + 10 + 88, 20);
                UiRenderer.drawText(GameCanvas.graphics, "中国大陆地区由", self.textX, self.popupBox.top + 10 + 110, 20);
                UiRenderer.drawText(GameCanvas.graphics, "示例发行集团", self.textX, self.popupBox.top + 10 + 132, 20);
                UiRenderer.drawText(GameCanvas.graphics, "(SAMPLE PUB)发行", self.textX, self.popupBox.top + 10 + 154, 20);
                UiRenderer.drawText(GameCanvas.graphics, "", self.textX, self.popupBox.top + 10 + 176, 20);
                UiRenderer.drawText(GameCanvas.graphics, "", self.textX, self.popupBox.top + 10 + 198, 20);
            }
            // Blinking page arrow
            if (self.page == 0 && self.blinkTick % 10 < 5) {
                // The arrow shows on 5 of every 10 popup paints at right - 12: page 0 uses region
                // (50, 49) at bottom - 6 and page 1 uses region (50, 54) at bottom - 15.
                self.arrowSprite.drawRegion(self.popupBox.left + (self.popupBox.right - self.popupBox.left) - 12, (self.popupBox.top + ((self.popupBox.bottom - self.popupBox.top) - 12)) + 6, 50, 49, 7, 6);
            }
            if (self.page == 1 && self.blinkTick % 10 < 5) {
                self.arrowSprite.drawRegion(self.popupBox.left + (self.popupBox.right - self.popupBox.left) - 12, (self.popupBox.top + ((self.popupBox.bottom - self.popupBox.top) - 12)) - 3, 50, 54, 7, 6);
            }
            self.blinkTick = (self.blinkTick + 1) % 100;
            // Soft keys are set on every popup paint, with text 3412 as the first argument and
            // none as the second.
            UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
        }
    }

    @Override
    final void redraw() {
        // redraw fills the screen with a solid colour, then draws the normal screen over it.
        UiRenderer.setDrawColor(1580056);
        UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        this.paint();
    }


}
