/**
 * Plays a scripted cutscene, plus a scrolling intro that runs while GameGlobals.introStage is 1.
 * ScriptInterpreter reads each opcode, and processFreeCommand and processExtendedCommand apply it
 * to this scene's state. That state is the backdrop and overlay in camera, up to four portrait
 * markers, an optional map viewport, the shared 60-slot static sprites array, a message with its
 * timer, and a fade. Handlers that start a timed effect put a widget into Widget.activeWidgets,
 * and tick advances frame-based sprite animations. paint draws the layers in a fixed order:
 * backdrop, map and markers, clipped sprites 0–49, fade, text, then sprites 50–59. onEnter builds
 * the effects, onPause frees them, and writeState and readState serialize the same fields in the
 * same order.
 */
public final class ScriptScene extends Gamestate
{
    /**
     * Four reusable slots, created once in the constructor; entryCount says how many are live, and
     * writeState saves all four slots regardless.
     */
    private PortraitMarker[] entries = new PortraitMarker[4];
    /**
     * Number of markers paint draws; onEnter and command 21 reset it to zero, and command 26
     * appends at this index.
     */
    private int entryCount;

    /**
     * Message set by command 7; paint only reads it while textTimer.ready is set.
     */
    private TextBuilder text;
    /**
     * Starts with type -1 in onEnter, and paint draws it only once a fade command has given it
     * another type.
     */
    private TransitionEffect fade;
    /**
     * Its counter drives both text styles: drawText shows line counter / 8, and mode 0 takes its
     * grey level from the counter; command 7 sets maxCount.
     */
    private Animator textTimer;
    /**
     * Text style chosen by command 7: 0 draws the message centred and pulsing, 1 reveals it line
     * by line through drawText; other values draw no text.
     */
    private int mode;
    /**
     * Only incremented by paint and carried through save and load; nothing shown here reads it.
     */
    private int frameCounter;
    /**
     * Upper bound of sprite slots used by tick, paint, save and command 10; onEnter sets it to 60,
     * and command 5 replaces it from the script.
     */
    int activeSpriteCount;
    /**
     * Rounded-up number of lines computed in command 7; mode 1 uses it to size the timer.
     */
    private int lineCount;
    private int textX;
    private int textY;
    /**
     * Width of a text line in ten-pixel character cells; both text styles draw with a width of
     * charsPerLine * 10 pixels.
     */
    private int charsPerLine;
    /**
     * Blink phase for drawText: 5 or above draws the cursor line whole, and below 5 draws it
     * through drawSegment.
     */
    private int textPhase;
    /**
     * Set by command 21 after a map loads and cleared by commands 27 and 28; while set, paint
     * draws the map and markers, and the position commands subtract the map scroll.
     */
    private boolean hasViewport;
    /**
     * Holds the fill colour, the backdrop image and the overlay image; its centre is the origin
     * for most sprite positions given by the script.
     */
    private SceneBackdrop camera;
    /**
     * Receives caption rows from extended command 102 and is pushed on top of this state by
     * command 9.
     */
    private ChoiceScreen choiceMenu;
    /**
     * Static, so it outlives an instance; onEnter creates it only if an earlier onPause has not
     * released it, and onPause sets it back to null.
     */
    static AnimatedSprite sprite = null;
    /**
     * Static store of 60 animator slots shared by every instance; paint draws slots 0–49 inside
     * the scene clip before the text, and slots 50–59 afterwards.
     */
    static Animator[] sprites = new Animator[60];


    public ScriptScene()
    {
        // Every slot is filled here, so command 26 and writeState can set and read fields without
        // checking for null.
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new PortraitMarker();
        }
    }

    // Draws the message line by line up to the current cursor line; the cursor line blinks.
    private void drawText(TextBuilder msg, int x, int y)
    {
        String str = msg.text;
        int cursor = textTimer.counter / 8;
        int lineWidth = charsPerLine * 10;

        // Remainders 5 and 6 set phase 5, so the cursor line is drawn whole; remainder 7 passes
        // both tests and ends at 0. At counter 23 that moves the cursor from 2 to 3, so the next
        // line begins on the last tick of the current one.
        if (textTimer.counter % 8 > 4)
        {
            textPhase = 5;
        }

        if (textTimer.counter % 8 > 6)
        {
            textPhase = 0;
        }

        if (textPhase == 0)
        {
            cursor++;
        }

        UiRenderer.setDrawColor(16777215);
        int len = str.length();
        // The total is measured with the same width as drawing, so the loop never asks for a line
        // past the wrapped end.
        int total = TextRenderer.instance.countLines(new TextBuilder(str), lineWidth);
        int cnt = 0;

        // Stops at whichever comes first: the last wrapped line, the end of the string, or the
        // cursor line; lines after the cursor stay hidden.
        for (int i = 0; i < total && cnt < len && i <= cursor; i++)
        {
            // Both draw calls return the index where the next line starts, which carries the text
            // position across iterations; lines are 21 pixels apart.
            if (cursor == i && textPhase < 5)
            {
                cnt = TextRenderer.drawSegment(str, cnt, x, y + cursor * 21, lineWidth);
            }
            else
            {
                cnt = TextRenderer.drawLine(str, cnt, x, y + i * 21, lineWidth);
            }
        }

        // Counts frames since the last reset; the phase passes 5 after five calls unless remainder
        // 7 sets it back to 0.
        textPhase++;
    }

    final void onEnter()
    {
        depth = 4;
        // Every scalar is cleared before enter(), so a scene entered again after onPause starts
        // with no markers, text or viewport.
        entryCount = 0;
        mode = 0;
        frameCounter = 0;
        activeSpriteCount = 0;
        lineCount = 0;
        textX = 0;
        textY = 0;
        charsPerLine = 0;
        textPhase = 0;
        hasViewport = false;
        TextAndConstants.loadString(280);
        enter();
        text = null;
        camera = new SceneBackdrop();
        fade = new TransitionEffect();
        // A type of -1 keeps paint from drawing the fade until a script command starts a real one.
        fade.start(-1, 0, 0, 0);

        textTimer = new Animator();
        textTimer.setMode(3);

        choiceMenu = new ChoiceScreen();

        // Only creates the shared sprite when onPause has set it to null; otherwise the existing
        // one is reused and retiled.
        if (sprite == null)
        {
            sprite = new AnimatedSprite();
        }
        sprite.setTile(5999, true);

        entryCount = 0;
        // Set to the full array length first, so the loop below resets and empties all 60 static
        // slots that an earlier scene may have left.
        activeSpriteCount = 60;

        for (int i = activeSpriteCount; i-- > 0;)
        {
            if (sprites[i] != null)
            {
                sprites[i].reset();
            }

            sprites[i] = null;
        }

        // The scene runs with update rate 0; onPause restores the rate saved in SaveData, and
        // onResume sets 0 again.
        GameCanvas.instance.setUpdateRate(0);
    }

    /**
     * Frees everything onEnter created and restores the update rate, so the scene can be entered
     * again from a clean state.
     */
    final void onPause()
    {
        if (sprite != null)
        {
            sprite.release();
        }

        sprite = null;

        if (choiceMenu != null)
        {
            // The item list and caption rows are dropped along with the menu; the next onEnter
            // builds a new ChoiceScreen.
            ChoiceScreen queue = choiceMenu;
            queue.itemList = null;

            if (queue.captionRows != null)
            {
                queue.captionRows.clear();
            }

            queue.captionRows = null;
        }

        choiceMenu = null;

        // The timer and fade are unregistered before being reset and set to null, so no active
        // widget list still points at them.
        Widget.unregister(textTimer);
        Widget.unregister(fade);

        if (textTimer != null)
        {
            textTimer.reset();
        }

        textTimer = null;
        fade = null;

        if (camera != null)
        {
            SceneBackdrop box = camera;
            box.backdropImage = null;
            box.overlayImage = null;
        }

        camera = null;

        // All 60 slots are cleared, not only those below activeSpriteCount, because the array is
        // static and would otherwise carry animators into the next scene.
        for (int i = 0; i < 60; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].reset();
            }

            sprites[i] = null;
        }

        text = null;
        // Restores the update rate that onEnter and onResume set to 0.
        GameCanvas.instance.setUpdateRate(SaveData.data.updateRate);
        removeFinished();
    }

    final void onResume()
    {
        // Sets the rate back to 0 whenever the scene becomes current again, as onEnter does.
        GameCanvas.instance.setUpdateRate(0);
    }

    final void resume()
    {
    }

    final void onInput(int key)
    {
        // During the intro every key is consumed here and none reaches super; key -6 jumps the
        // scroll to its end value, and update then finishes the intro.
        if (GameGlobals.introStage == 1)
        {
            if (key == -6)
            {
                GameGlobals.introScrollY = -562;
            }

            return;
        }

        super.onInput(key);
    }

    final boolean update()
    {
        // introStage 1 marks the scrolling intro; it stays on until introScrollY reaches -562,
        // either by scrolling or by key -6.
        if (GameGlobals.introStage == 1)
        {
            if (GameGlobals.introScrollY <= -562)
            {
                // Runs once: setting introStage to 2 means the intro branch is not taken on later
                // updates, and this update returns false.
                ScriptInterpreter.instance.startScript(9421, 0);
                GameGlobals.introStage = 2;
                return false;
            }

            return true;
        }

        ScriptInterpreter script = ScriptInterpreter.instance;

        // For these scripts, a frame at one specific position is moved to a later position and
        // skippable is cleared, skipping the range between the two.
        if (script.scriptId == 9426)
        {
            // Script 9426 jumps from 1023 to 1123, 100 positions on; paint also treats script 9436
            // from 595 up to 866 specially, and that range starts where this jump begins.
            if (script.currentMethod.position == 1023)
            {
                script.currentMethod.position = 1123;
                script.skippable = false;
            }
        }
        else if (script.scriptId == 9435)
        {
            if (script.currentMethod.position == 902)
            {
                script.currentMethod.position = 1580;
                script.skippable = false;
            }
        }
        else if (script.scriptId == 9436)
        {
            if (script.currentMethod.position == 595)
            {
                script.currentMethod.position = 795;
                script.skippable = false;
            }
        }
        else if (script.scriptId == 9444)
        {
            if (script.currentMethod.position == 146)
            {
                script.currentMethod.position = 504;
                script.skippable = false;
            }
        }

        // Prints the current script position on every update.
        System.out.println("Script.g_script.pos ============== " + ScriptInterpreter.instance.currentMethod.position);

        // When updateWidgetsAndScript returns false the result is allDone; otherwise the scene
        // stays alive only while it is the current state.
        if (!updateWidgetsAndScript())
        {
            return allDone;
        }

        return State.isCurrent(this);
    }

    final void render()
    {
        paint();
    }

    final void paint()
    {
        // Parent states are drawn first, so this scene paints over them.
        redrawParents();

        if (GameGlobals.introStage == 1)
        {
            // Scrolling intro text
            UiRenderer.fillScreen(GameCanvas.graphics, 0, 0, 0);
            UiRenderer.setColor(GameCanvas.graphics, 255, 255, 255);
            // Intro text is clipped to the band from y = 100 to y = 200, so only lines scrolled
            // into that band show.
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 100, UiRenderer.screenWidth, 100);

            // The text moves up 10 pixels per paint until introScrollY is at or below -562; a step
            // may overshoot, and update's <= test still ends the intro.
            if (GameGlobals.introScrollY > -562)
            {
                GameGlobals.introScrollY -= 10;
            }

            // Lines sit 23 pixels apart from 200 + introScrollY; the offsets skip from 138 to 184
            // and from 253 to 299, which leaves a blank line before each new paragraph.
            UiRenderer.drawText(GameCanvas.graphics, "\u516c\u51431281\u5e74\uff0c\u6444\u653f\u738b", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u52c3\u8499\u7279\u5927\u516c\u5728\u8d35\u65cf\u8bae", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 23, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u4f1a\u4e0a\u63d0\u51fa\u4e86\u7b2c\u4e09\u6b21\u56fe", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 46, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u52d2\u8fdc\u5f81\u8ba1\u5212\u3002\u4f46\u8fd9\u6b21", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 69, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u8fdc\u5f81\u8ba1\u5212\u906d\u5230\u4e86\u8d35\u65cf", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 92, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u6d3e\u7684\u5f3a\u70c8\u53cd\u5bf9\uff0c\u6700\u7ec8", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 115, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u5f15\u8d77\u4e86\u5185\u6218\u3002\u3000\u3000\u3000", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 138, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u6ca1\u6709\u51c6\u5907\u7684\u52c3\u8499\u7279\u5927", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 184, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u516c\uff0c\u9762\u5bf9\u8d35\u65cf\u8054\u519b\u6beb", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 207, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u65e0\u8fd8\u624b\u4e4b\u529b\uff0c\u72b9\u5982\u4e27", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 230, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u5bb6\u4e4b\u72ac\u822c\u4ed3\u7687\u9003\u7a9c\u3002", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 253, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u4f46\u968f\u7740\u65f6\u95f4\u7684\u63a8\u79fb\uff0c", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 299, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u5404\u8def\u8d35\u65cf\u8f6c\u5411\u52c3\u8499\u7279", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 322, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u9ebe\u4e0b\uff0c\u4f7f\u52c3\u8499\u7279\u90e8\u961f", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 345, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u9010\u6e10\u8d70\u5411\u4e86\u6218\u7565\u53cd\u653b", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 368, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u9636\u6bb5\u3002\u6218\u4e89\u7684\u8d70\u5411\uff0c", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 391, 17);
            UiRenderer.drawText(GameCanvas.graphics, "\u6108\u53d1\u7684\u6251\u6714\u8ff7\u79bb\u3002\u3000", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 414, 17);
            UiRenderer.drawText(GameCanvas.graphics, "", UiRenderer.screenWidth / 2, 200 + GameGlobals.introScrollY + 437, 17);
            // The full-screen clip is restored before returning, so later drawing is not limited
            // to the intro band.
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);

            UiRenderer.setSoftKeys(null, GameCanvas.getText(3411));

            return;
        }

        SceneBackdrop box = camera;
        // The whole backdrop area is filled first; the backdrop image is then centred, and the
        // overlay is drawn at its stored position.
        UiRenderer.setDrawColor(box.fillColor);
        UiRenderer.fillScreenRect(0, 0, box.width, box.height);
        if (box.backdropImage != null)
        {
            UiRenderer.drawSpriteAt(box.backdropImage, box.centerX(), box.centerY(), 4);
        }
        if (box.overlayImage != null)
        {
            UiRenderer.drawSpriteAt(box.overlayImage, box.overlayX, box.overlayY, 4);
        }

        if (hasViewport)
        {
            // The bottom 38 pixels are kept out of the map view; command 24 centres on the same
            // reduced height.
            UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 38);

            MapRenderer.instance.drawFrame(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 38);

            // Markers already hold screen coordinates, because command 26 subtracted the scroll
            // when they were added; each gets a 28×28 outline.
            for (int i = 0; i < entryCount; i++)
            {
                UiRenderer.setDrawColor(0);
                PlayerCharacter.drawFrame(entries[i].spriteId, entries[i].x, entries[i].y);

                UiRenderer.drawRectOutline(GameCanvas.graphics, entries[i].x, entries[i].y, 28, 28);
            }
        }

        System.out.println("Script.g_script.m_scriptID ============ " + ScriptInterpreter.instance.scriptId);

        // Sprites 0–49 are clipped to a box 176 wide, centred horizontally; on a 240×320 screen
        // its top-left is (32, 53). The box is 152 tall, or 103 for scripts 9431 and 9432.
        if (ScriptInterpreter.instance.scriptId != 9431 && ScriptInterpreter.instance.scriptId != 9432)
        {
            UiRenderer.setClipRect(GameCanvas.graphics, (GameCanvas.screenWidth - 176) / 2,
                                   (GameCanvas.screenHeight - 158 - 55) / 2, 176, 152);
        }
        else
        {
            UiRenderer.setClipRect(GameCanvas.graphics, (GameCanvas.screenWidth - 176) / 2,
                                   (GameCanvas.screenHeight - 158 - 55) / 2, 176, 103);
        }

        for (int i = 0; i < activeSpriteCount && i < 50; i++)
        {
            if (sprites[i] != null)
            {
                // Animators on sheet 11303, except in script 9434, draw frame 0 as an overlay at
                // the clip box origin instead of through draw.
                if (sprites[i].animation.sheetId == 11303 && ScriptInterpreter.instance.scriptId != 9434)
                {
                    if (sprites[i].animation.spriteSheet != null)
                    {
                        sprites[i].animation.drawOverlay(0, (UiRenderer.screenWidth - 176) / 2,
                                                         (UiRenderer.screenHeight - 158 - 55) / 2);
                    }
                }
                else if (ScriptInterpreter.instance.scriptId == 9436)
                {
                    // In script 9436 every sprite uses the overlay path while the position is from
                    // 595 up to 865.
                    if (ScriptInterpreter.instance.currentMethod.position >= 595 && ScriptInterpreter.instance.currentMethod.position < 866)
                    {
                        if (sprites[i].animation.spriteSheet != null)
                        {
                            sprites[i].animation.drawOverlay(0, (UiRenderer.screenWidth - 176) / 2,
                                                             (UiRenderer.screenHeight - 158 - 55) / 2);
                        }

                    }
                    else
                    {
                        sprites[i].draw();
                    }

                }
                else
                {
                    sprites[i].draw();
                }

            }
        }

        UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // A running fade is drawn over the sprites; when its mode is 0 the frame ends here, and
        // text, top sprites, the dialog and soft keys are skipped.
        if (fade.type != -1)
        {
            fade.draw();

            if (fade.mode == 0)
            {
                return;
            }
        }

        // Text is drawn only after command 7 has set the timer ready, which also guarantees text
        // is set.
        if (textTimer.ready)
        {
            if (mode == 0)
            {
                // The grey level follows the text timer counter, which fades the centred text.
                UiRenderer.setColor(GameCanvas.graphics, Animator.pulseLevel(textTimer.counter), Animator.pulseLevel(textTimer.counter), Animator.pulseLevel(textTimer.counter));
                // Width matches command 7's layout, charsPerLine * 10 pixels.
                TextRenderer.instance.drawCentered(new TextBuilder(text.text), textX, textY, charsPerLine * 10, 4, 2);
            }
            else if (mode == 1)
            {
                drawText(text, textX, textY);
            }
        }

        // Slots 50–59 are drawn after the text and without the scene clip, so they appear above
        // it.
        for (int i = 50; i < activeSpriteCount && i < 60; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].draw();
            }
        }

        frameCounter++;

        // Draws the dialog box only while it is closing.
        if (DialogBox.instance.isClosing())
        {
            DialogBox.instance.draw();
        }

        // The skip soft key is shown only while the script is skippable; the jumps in update clear
        // that flag.
        if (ScriptInterpreter.instance.skippable)
        {
            UiRenderer.setSoftKeys(null, GameCanvas.getText(3411));
        }
    }

    final void tick()
    {
        super.tick();

        // Skips empty slots, animators flagged ready by movement commands, and animators that are
        // not playing.
        for (int i = 0; i < activeSpriteCount; i++)
        {
            Animator sprite;
            if ((sprite = sprites[i]) == null || sprite.ready || !sprite.isPlaying())
            {
                continue;
            }

            switch (sprite.mode)
            {
                case 1:
                    // Mode 1 animators, made by commands 1 and 23, step their frames here; when
                    // nextFrame returns false, the current state is applied again.
                    if (sprite.animation != null && sprite.animation.active)
                    {
                        if (!sprite.animation.nextFrame())
                        {
                            sprite.setState(sprite.state);
                        }
                    }

                break;
                default:
                break;
            }
        }
    }

    final boolean processExtendedCommand(int cmd)
    {
        // Extended opcodes handled here: 103 takes no operands, 95 reads and ignores one int, 94
        // sets the backdrop, and 102 adds a caption row; all others go to super.
        switch (cmd)
        {
            default:
            return super.processExtendedCommand(cmd);

            case 103:
            return true;

            case 95:
            ScriptInterpreter.instance.readInt();
            return true;

            case 94:
            {
                int imageId = ScriptInterpreter.instance.readInt();
                SceneBackdrop box = camera;
                // The old backdrop is always dropped. An id of 0 or less leaves none and does not
                // touch registers 18–21.
                box.backdropImage = null;

                if (imageId > 0)
                {
                    SpriteCanvas image = UiRenderer.createSprite(imageId);
                    box.backdropImage = image;
                    // Publishes the image size to the script; a 200×150 image sets registers 18–21
                    // to 200, 150, 100 and 75.
                    ScriptInterpreter.instance.setRegister(18, image.width);
                    ScriptInterpreter.instance.setRegister(19, image.height);
                    ScriptInterpreter.instance.setRegister(20, image.width / 2);
                    ScriptInterpreter.instance.setRegister(21, image.height / 2);
                }

                return true;
            }

            case 102:
            {
                Row row;
                (row = new Row()).start = ScriptInterpreter.instance.readInt();
                // Each row holds a start and end value and its text, and is appended to the choice
                // menu's caption rows in script order.
                row.end = ScriptInterpreter.instance.readInt();
                row.text = ScriptInterpreter.instance.readString();
                choiceMenu.captionRows.add(row);

                return true;
            }
        }
    }

    final boolean processFreeCommand(int cmd)
    {
        // In the cases below the int reads plus the advance always add up to ten units, counting
        // each readInt as two (for example four reads and advance(2)); command 7 reads eight units
        // before its string. Keep this when changing operands, or every later command is misread.
        switch (cmd)
        {
            default:
            return super.processFreeCommand(cmd);

            case 100:
            ScriptInterpreter.instance.advance(10);

            return true;

            case 22:
            {
                int offsetX = ScriptInterpreter.instance.readInt();
                int offsetY = ScriptInterpreter.instance.readInt();
                int targetX = ScriptInterpreter.instance.readInt();
                int targetY = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                CameraScroller scroller;
                (scroller = new CameraScroller()).offsetX = offsetX;
                scroller.offsetY = offsetY;
                scroller.targetX = targetX;
                scroller.targetY = targetY;
                // The scroller is only queued as a widget here; its fields come straight from the
                // script with no adjustment.
                Widget.activeWidgets.add(scroller);

                return true;
            }

            case 24:
            {
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                int scrollMode = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);
                // Mode 0 uses (x, y) as the viewport's top-left; mode 1 centres on it; any other
                // mode uses up its operands and changes nothing.
                if (scrollMode == 0)
                {
                    MapRenderer.instance.setViewport(x, y);

                }
                else if (scrollMode == 1)
                {
                    // Center the view on the point, clamped to the map bounds
                    int left = x - GameCanvas.screenWidth / 2;
                    // With a 240×320 screen and point (500, 400), left is 380 and top is 400 - 141
                    // = 259.
                    int top = y - (GameCanvas.screenHeight - 38) / 2;

                    if (left < 0)
                    {
                        left = 0;
                    }

                    if (top < 0)
                    {
                        top = 0;
                    }

                    // The right edge is pulled in one pixel past the map edge: on a 600-wide map,
                    // x = 550 gives left 430, and 430 + 240 > 600, so left becomes 359.
                    if (left + GameCanvas.screenWidth > MapRenderer.state.mapPixelWidth)
                    {
                        left = MapRenderer.state.mapPixelWidth - GameCanvas.screenWidth - 1;
                    }

                    if (top + (GameCanvas.screenHeight - 38) > MapRenderer.state.mapPixelHeight)
                    {
                        top = MapRenderer.state.mapPixelHeight - (GameCanvas.screenHeight - 38) - 1;
                    }

                    MapRenderer.instance.setViewport(left, top);
                }

                return true;
            }

            case 26:
            {
                int spriteId = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);
                int ex = x;
                int ey = y;
                // Marker positions come in map coordinates and are stored as screen positions by
                // subtracting the current scroll, so later scrolling does not move them.
                if (hasViewport)
                {
                    ex -= MapRenderer.state.scrollX;
                    ey -= MapRenderer.state.scrollY;
                }

                // Appends at entryCount into the four fixed slots; command 21 resets the count.
                entries[entryCount].spriteId = spriteId;
                entries[entryCount].x = ex;
                entries[entryCount].y = ey;
                entryCount++;

                return true;
            }

            case 27:
            case 28:
            // Turns off map and marker drawing in paint, and turns off scroll subtraction in the
            // position commands.
            hasViewport = false;
            ScriptInterpreter.instance.advance(10);

            return true;

            case 19:
            {
                int index = ScriptInterpreter.instance.readInt();
                int state = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int distance = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                // Only the x target is computed, relative to the backdrop centre; the animator's y
                // target keeps its value.
                int tx = x + camera.centerX();
                if (hasViewport)
                {
                    tx -= MapRenderer.state.scrollX;
                }

                Animator sprite1 = sprites[index];
                sprite1.targetX = tx;
                sprite1.targetY = sprite1.targetY;
                sprite1.endState = distance;
                // ready keeps tick from stepping frames while the animator is queued as a widget;
                // stepCount starts at 0 here, but at 1 in commands 18 and 14.
                sprite1.ready = true;
                sprite1.stepCount = 0;
                sprite1.state = state;
                Widget.activeWidgets.add(sprites[index]);

                return true;
            }

            case 18:
            {
                int index = ScriptInterpreter.instance.readInt();
                int distance = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(6);

                Animator sprite2 = sprites[index];

                sprite2.stepCount = 1;
                sprite2.ready = true;
                sprite2.finished = false;

                sprite2.endState = distance;

                // Anchors of -1 give this move no anchor point, unlike command 14, which computes
                // one.
                sprite2.anchorX = -1;
                sprite2.anchorY = -1;

                Widget.activeWidgets.add(sprites[index]);

                return false;
            }

            case 4:
            // The operand is read and ignored; the command only uses up its block.
            ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(8);

            return false;

            case 6:
            {
                int fadeMode = ScriptInterpreter.instance.readInt();
                int color = ScriptInterpreter.instance.readInt();
                int delay = ScriptInterpreter.instance.readInt();

                ScriptInterpreter.instance.advance(4);

                // Command 6 starts a fade of type 1, command 33 of type 0, and command 32 takes
                // the type from the script; each queues the fade widget.
                fade.start(1, fadeMode, color, delay);

                Widget.activeWidgets.add(fade);

                return false;
            }

            case 17:
            {
                int imageId = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);

                SceneBackdrop box = camera;

                // The overlay is dropped first, so an id of 0 or less removes it; the position is
                // still stored relative to the backdrop centre.
                box.overlayImage = null;

                if (imageId > 0)
                {
                    box.overlayImage = UiRenderer.createSprite(imageId);
                }

                box.overlayX = x + box.centerX();
                box.overlayY = y + box.centerY();

                return true;
            }

            case 21:
            {
                // Loading a map discards any markers, because they were placed against the
                // previous map's scroll.
                if (entryCount > 0)
                {
                    entryCount = 0;
                }

                int mapId = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);
                MapRenderer.instance.loadMap(mapId);
                hasViewport = true;
                // The given point becomes the viewport's top-left with no clamping, unlike command
                // 24 mode 1.
                MapRenderer.instance.setViewport(x, y);

                return true;
            }

            case 0:
            DialogBox.instance.restart(1);
            ScriptInterpreter.instance.advance(10);

            return true;

            case 23:
            {
                int kind = ScriptInterpreter.instance.readInt();
                int index = ScriptInterpreter.instance.readInt();
                int arg2 = ScriptInterpreter.instance.readInt();
                int arg3 = ScriptInterpreter.instance.readInt();
                int arg4 = ScriptInterpreter.instance.readInt();

                // The slot's old animator is reset before it is replaced with a new mode 1
                // animator; unlike command 1, no setFlag(0) follows init.
                if (sprites[index] != null)
                {
                    sprites[index].reset();
                }

                sprites[index] = null;

                sprites[index] = new Animator();

                sprites[index].setMode(1);

                sprites[index].init(kind, index, arg2, arg3, arg4);

                return true;
            }

            case 31:
            {
                int index = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                int speed = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                // Targets are offsets from the backdrop centre, turned into screen space when a
                // map is shown; commands 31 and 3 differ only in their return value.
                int tx = x + camera.centerX();
                int ty = y + camera.centerY();
                if (hasViewport)
                {
                    tx -= MapRenderer.state.scrollX;
                    ty -= MapRenderer.state.scrollY;
                }

                sprites[index].setTarget(tx, ty, speed);

                Widget.activeWidgets.add(sprites[index]);

                return false;
            }

            case 30:
            {
                int index = ScriptInterpreter.instance.readInt();
                int progressMode = ScriptInterpreter.instance.readInt();
                int duration = ScriptInterpreter.instance.readInt();
                int startValue = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                // A null slot still uses up the operands and returns true with no effect.
                if (sprites[index] != null)
                {
                    ProgressAnimation progress = new ProgressAnimation();
                    Animator target = sprites[index];

                    // A step of 0 or less becomes 10, and a duration of exactly 1 becomes a target
                    // opacity of 100.
                    if (startValue <= 0)
                    {
                        startValue = 10;
                    }

                    if (duration == 1)
                    {
                        duration = 100;
                    }

                    progress.mode = progressMode;
                    progress.targetOpacity = duration;
                    progress.startOpacity = target.opacity;
                    progress.step = startValue;
                    progress.elapsed = 0;
                    progress.target = target;

                    boolean waitForProgress;
                    if (progress.target == null)
                    {
                        waitForProgress = false;
                    }
                    else
                    {
                        switch (progress.mode)
                        {
                            case 1:
                            // Mode 1 starts a stopped animator from opacity 0 and sets its frame
                            // to its state, or to 0 when the state is negative, if the animation
                            // has no sequence; the widget is then queued.
                            if (!progress.target.isPlaying())
                            {
                                AnimatedSprite sprite2 = progress.target.animation;
                                progress.target.setPlaying(true);
                                if (sprite2.sequence < 0)
                                {
                                    if (progress.target.state >= 0)
                                    {
                                        progress.target.setFlag(progress.target.state);
                                    }
                                    else
                                    {
                                        progress.target.setFlag(0);
                                    }
                                }

                                progress.target.opacity = 0;
                                progress.startOpacity = 0;
                            }

                            waitForProgress = true;

                            break;
                            case 3:
                            // Mode 3 applies the target opacity at once and starts playback if it
                            // is above zero; no widget is queued and the command returns true.
                            progress.target.opacity = progress.targetOpacity;
                            if (progress.targetOpacity > 0 && !progress.target.isPlaying())
                            {
                                progress.target.setPlaying(true);
                            }

                            waitForProgress = false;

                            break;
                            default:
                            waitForProgress = true;
                            break;
                        }
                    }

                    if (waitForProgress)
                    {
                        Widget.activeWidgets.add(progress);
                        return false;
                    }

                    return true;
                }

                return true;
            }

            case 2:
            {
                TextBuilder caption = ScriptInterpreter.instance.readString();
                int index = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                int flag = ScriptInterpreter.instance.readInt();

                // The slot becomes a text label: a mode 4 animator showing the caption in a box
                // four pixels narrower than the screen, on sheet 5910, whose tile is set with the
                // flag.
                if (sprites[index] != null)
                {
                    sprites[index].reset();
                }

                sprites[index] = null;

                Animator label = new Animator();
                sprites[index] = label;

                label.setMode(4);

                label.facing = index;
                switch (label.mode)
                {
                    case 4:
                    label.text = caption;
                    label.delay = 0;
                    label.sheetId = 5910;
                    if (label.animation != null)
                    {
                        label.animation.release();
                    }
                    label.animation = null;
                    label.animation = new AnimatedSprite();
                    label.animation.setTile(label.sheetId, flag != 0);
                    // The label goes at raw (x, y), with no backdrop-centre or scroll adjustment,
                    // unlike the sprite placement in command 13.
                    label.animation.setPosition(x, y);
                    label.showBox = true;
                    label.boxWidth = GameCanvas.screenWidth - 4;
                    break;
                    default:
                    break;
                }

                label.setFlag(0);

                return true;
            }

            case 14:
            {
                int index = ScriptInterpreter.instance.readInt();
                int state = ScriptInterpreter.instance.readInt();
                int distance = ScriptInterpreter.instance.readInt();
                int pixels = ScriptInterpreter.instance.readInt();
                int steps = ScriptInterpreter.instance.readInt();
                new StringBuffer("\uce90\ub9ad\ud130 \uc5c6\uc74c  ").append(index).toString();
                // A slot without animation still gets queued as a widget, with none of the
                // movement fields set.
                Animator mover = sprites[index];
                if (mover.animation != null)
                {
                    int startX = mover.animation.offsetX;
                    int startY = mover.animation.offsetY;
                    mover.stepCount = 1;
                    mover.ready = true;
                    mover.finished = false;
                    mover.endState = distance;

                    mover.setState(state);

                    // Both values are cast to short, so script values outside the 16-bit range
                    // wrap.
                    mover.moveSteps = (short) steps;
                    mover.movePixels = (short) pixels;

                    // Direction 4 means no movement direction; it stays 4 when movePixels is 0 or
                    // less.
                    mover.direction = 4;

                    if (mover.movePixels > 0)
                    {
                        // The movement direction comes from the dominant axis of the first frame's delta
                        int moveX = mover.animation.originX;
                        int moveY = mover.animation.originY;
                        new StringBuffer("\uccab\ubc88\uc9f8 \uc560\ub2c8\uba54\uc774\uc158 \ud504\ub808\uc784\uc5d0 \uc774\ub3d9\uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. sprite : ")
                                .append(mover.animation.sheetId).append(", animation ").append(state)
                                .append(", movingPixel ").append(mover.movePixels).append(", (x,y)=(").append(moveX)
                                .append(",").append(moveY).append(")").toString();
                        // When the two magnitudes are equal, the vertical component is zeroed, so
                        // ties go to horizontal movement.
                        if (SeededRandomUtil.magnitude(moveX) < SeededRandomUtil.magnitude(moveY))
                        {
                            moveX = 0;
                        }
                        else
                        {
                            moveY = 0;
                        }

                        // Direction codes: 0 for negative y, 1 for positive y, 2 for negative x, 3
                        // for positive x.
                        if (moveY < 0)
                        {
                            mover.direction = 0;
                        }
                        else if (moveY > 0)
                        {
                            mover.direction = 1;
                        }
                        else if (moveX < 0)
                        {
                            mover.direction = 2;
                        }
                        else if (moveX > 0)
                        {
                            mover.direction = 3;
                        }

                        // Distance covers all steps; 8 pixels over 3 steps becomes 24.
                        if (mover.moveSteps > 1)
                        {
                            mover.movePixels *= mover.moveSteps;
                        }

                        mover.anchorX = (short) startX;
                        mover.anchorY = (short) startY;

                        // The anchor is the start offset moved along the chosen axis by movePixels
                        // times the axis delta divided by its magnitude; start (100, 50) with
                        // direction 0 and 24 pixels shifts y toward the negative delta.
                        switch (mover.direction)
                        {
                            case 0:
                            case 1:
                            mover.anchorY += mover.movePixels
                                             * (moveY / SeededRandomUtil.magnitude(moveY));
                            break;

                            case 2:
                            case 3:
                            mover.anchorX += mover.movePixels
                                             * (moveX / SeededRandomUtil.magnitude(moveX));
                            break;

                            default:
                            break;
                        }
                    }
                }

                Widget.activeWidgets.add(sprites[index]);

                return false;
            }

            case 3:
            {
                int index = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                int speed = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                int xi = x + camera.centerX();
                int yi = y + camera.centerY();

                if (hasViewport)
                {
                    xi -= MapRenderer.state.scrollX;
                    yi -= MapRenderer.state.scrollY;
                }

                // Same placement as command 31, but this one returns true.
                sprites[index].setTarget(xi, yi, speed);

                Widget.activeWidgets.add(sprites[index]);

                return true;
            }

            case 20:
            {
                int index = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);
                int xc = x + camera.centerX();

                if (hasViewport)
                {
                    xc -= MapRenderer.state.scrollX;
                }

                Animator target = sprites[index];
                // Like x, y is relative to the backdrop centre and has the scroll removed when a
                // map is shown; only the target fields change, and no widget is queued.
                int yc = y + camera.centerY() - (hasViewport ? MapRenderer.state.scrollY : 0);
                target.targetX = xc;
                target.targetY = yc;

                return true;
            }

            case 33:
            {
                int fadeMode = ScriptInterpreter.instance.readInt();
                int color = ScriptInterpreter.instance.readInt();
                int delay = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(4);

                fade.start(0, fadeMode, color, delay);

                Widget.activeWidgets.add(fade);

                return false;
            }

            case 10:
            ScriptInterpreter.instance.advance(10);

            // Clears only the slots below activeSpriteCount; higher slots are kept.
            for (int i = activeSpriteCount; i-- > 0;)
            {
                if (sprites[i] != null)
                {
                    sprites[i].reset();
                }

                sprites[i] = null;
            }

            return true;

            case 11:
            ScriptInterpreter.instance.advance(10);

            // Delegates to extended opcode 100, which this class does not handle, so it reaches
            // the superclass's extended handler.
            return processExtendedCommand(100);

            case 12:
            {
                int index = ScriptInterpreter.instance.readInt();
                int playing = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(6);
                // Any nonzero value starts playback, and 0 stops it.
                sprites[index].setPlaying(playing != 0);

                return true;
            }

            case 13:
            {
                int index = ScriptInterpreter.instance.readInt();
                int frame = ScriptInterpreter.instance.readInt();
                int x = ScriptInterpreter.instance.readInt();
                int y = ScriptInterpreter.instance.readInt();
                int param = ScriptInterpreter.instance.readInt();

                int adjX = x + camera.centerX();
                int adjY = y + camera.centerY();
                if (hasViewport)
                {
                    adjX -= MapRenderer.state.scrollX;
                    adjY -= MapRenderer.state.scrollY;
                }

                // The frame is set before positioning, and targets equal to the new position leave
                // no movement pending; the fifth operand is stored in textAlign.
                sprites[index].setFlag(frame);

                Animator target = sprites[index];
                if (target.animation != null)
                {
                    target.animation.setPosition(adjX, adjY);
                    target.targetX = adjX;
                    target.targetY = adjY;
                    target.textAlign = param;
                }

                return true;
            }

            case 32:
            {
                int fadeType = ScriptInterpreter.instance.readInt();
                int fadeMode = ScriptInterpreter.instance.readInt();
                int color = ScriptInterpreter.instance.readInt();
                int delay = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);

                fade.start(fadeType, fadeMode, color, delay);

                Widget.activeWidgets.add(fade);

                return false;
            }

            case 5:
            {
                // Clears slots below the old count, then below the new count; going from 10 to 20
                // clears 0–9, then 0–19.
                for (int i = activeSpriteCount; i-- > 0;)
                {
                    if (sprites[i] != null)
                    {
                        sprites[i].reset();
                    }

                    sprites[i] = null;
                }

                activeSpriteCount = ScriptInterpreter.instance.readInt();
                int count = activeSpriteCount;
                ScriptInterpreter.instance.advance(8);

                while (count-- > 0)
                {
                    if (sprites[count] != null)
                    {
                        sprites[count].reset();
                    }

                    sprites[count] = null;
                }

                return true;
            }

            case 7:
            {
                int textMode = ScriptInterpreter.instance.readInt();
                int marginX = ScriptInterpreter.instance.readInt();
                int textTop = ScriptInterpreter.instance.readInt();
                ScriptInterpreter.instance.advance(2);
                TextBuilder message = ScriptInterpreter.instance.readString();
                int messageLength = message.text.length();
                // In mode 0, a 240-wide screen with margin 10 gives (240 - 40) / 10 = 20
                // characters per line, and a 45-character message needs 3 lines.
                if (textMode == 0)
                {
                    charsPerLine = (GameCanvas.screenWidth - ((marginX + 10) << 1)) / 10;
                    lineCount = (messageLength + charsPerLine - 1) / charsPerLine;
                    mode = textMode;
                    textX = marginX + 10;
                    textY = textTop;

                    // The script's top value is overwritten: the block is placed a third of the
                    // way into the free height, (H - lines × (spacing + 2)) / 3.
                    textY = (GameCanvas.screenHeight - lineCount * (TextRenderer.getLineSpacing() + 2)) / 3;
                }
                else
                {
                    // In mode 1 the side margin is 4 instead of 10, giving 21 characters on a
                    // 240-wide screen, and the block sits 12 pixels higher.
                    charsPerLine = (GameCanvas.screenWidth - ((marginX + 4) << 1)) / 10;
                    lineCount = (messageLength + charsPerLine - 1) / charsPerLine;
                    mode = textMode;
                    textX = marginX + 10;
                    textY = (GameCanvas.screenHeight - lineCount * (TextRenderer.getLineSpacing() + 2)) / 3 - 12;

                    textPhase = 0;
                }

                text = null;
                text = message;
                textTimer.counter = -1;
                textTimer.ready = true;
                textTimer.counter = 0;

                if (mode == 0)
                {
                    textTimer.maxCount = 40;
                }
                else if (mode == 1)
                {
                    // Gives each line its eight ticks plus ten; three lines make 34, while mode 0
                    // always uses 40. Other modes keep the previous maxCount.
                    textTimer.maxCount = (lineCount << 3) + 10;
                }

                Widget.activeWidgets.add(textTimer);

                return false;
            }

            case 15:
            ScriptInterpreter.instance.advance(10);
            // Commands 15 and 16 drop the backdrop and the overlay image respectively; they use up
            // their operands and do nothing else.
            camera.backdropImage = null;

            return true;

            case 16:
            ScriptInterpreter.instance.advance(10);
            camera.overlayImage = null;

            return true;

            case 8:
            // Both operands are read and ignored.
            ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.readInt();
            ScriptInterpreter.instance.advance(6);
            return false;

            case 9:
            ScriptInterpreter.instance.advance(10);
            // The menu gets list mode 1 and is pushed on top of this state, receiving the caption
            // rows added by extended command 102.
            choiceMenu.setListMode(1);
            push(choiceMenu);
            return false;

            case 1:
            {
                int kind = ScriptInterpreter.instance.readInt();
                int index = ScriptInterpreter.instance.readInt();
                int arg2 = ScriptInterpreter.instance.readInt();
                int arg3 = ScriptInterpreter.instance.readInt();
                int arg4 = ScriptInterpreter.instance.readInt();

                if (sprites[index] != null)
                {
                    sprites[index].reset();
                }

                sprites[index] = null;
                Animator created = new Animator();
                sprites[index] = created;
                created.setMode(1);
                created.init(kind, index, arg2, arg3, arg4);
                // Same as command 23, but the new animator is set to frame 0 straight away.
                created.setFlag(0);

                return true;
            }
        }
    }

    /**
     * Layout: entry count, all four entry slots (even unused ones), scalar fields, optional text,
     * fade, text timer, camera, then one presence flag plus data per sprite up to
     * activeSpriteCount, then a dialog flag.
     */
    final boolean writeState(ByteWriter out)
    {
        super.writeState(out);

        out.writeInt(entryCount);

        PortraitMarker[] arr = entries;
        // Each marker takes 12 bytes, so the four slots add 48 bytes whatever entryCount is.
        int len8 = arr.length;

        ByteWriter writer = out;

        for (int i = 0; i < len8; i++)
        {
            // Writes straight into the buffer at position and moves the position four bytes per
            // value, so readState must read these the same way.
            SeededRandomUtil.writeInt(writer.buffer, writer.position, arr[i].spriteId);
            writer.position += 4;
            SeededRandomUtil.writeInt(writer.buffer, writer.position, arr[i].x);
            writer.position += 4;
            SeededRandomUtil.writeInt(writer.buffer, writer.position, arr[i].y);
            writer.position += 4;
        }

        out.writeInt(mode);

        out.writeInt(frameCounter);

        out.writeInt(activeSpriteCount);

        out.writeInt(lineCount);

        out.writeInt(textX);

        out.writeInt(textY);

        out.writeInt(charsPerLine);

        out.writeInt(textPhase);

        out.writeBoolean(hasViewport);

        // The presence flag lets readState tell a null text apart from an empty one.
        if (out.writeBoolean(text != null))
        {
            text.writeTo(out);
        }

        // The fade, the timer and the camera are written unconditionally, so all three must exist:
        // writeState is valid only between onEnter and onPause.
        fade.writeState(out);

        textTimer.writeState(out);

        camera.write(out);

        // Only slots below activeSpriteCount are saved; readState clears the rest up to 60, so
        // sprites above that count do not survive a save.
        for (int i = 0; i < activeSpriteCount; i++)
        {
            Animator anim = sprites[i];

            if (out.writeBoolean(anim != null))
            {
                anim.writeState(out);
            }
        }

        // Records whether the only widget running is a DialogBox, so readState can re-add it.
        boolean flag = false;

        if (Widget.activeWidgets.size() == 1)
        {
            flag = Widget.activeWidgets.get(0) instanceof DialogBox;
        }

        // Written last, after every sprite, so readState reads it after rebuilding the sprite
        // slots.
        out.writeBoolean(flag);

        return true;
    }

    /**
     * Restores fields in exactly the order writeState wrote them; any change to one method must be
     * mirrored in the other or every later field is misread.
     */
    final boolean readState(ByteReader in)
    {
        super.readState(in);

        entryCount = in.readInt();

        PortraitMarker[] arr = entries;
        int len8 = arr.length;

        ByteReader reader = in;

        for (int i = 0; i < len8; i++)
        {
            // Reads twelve bytes per slot for all four slots, matching writeState whatever
            // entryCount is.
            arr[i].spriteId = SeededRandomUtil.readInt(reader.buffer, reader.position);
            reader.position += 4;

            arr[i].x = SeededRandomUtil.readInt(reader.buffer, reader.position);
            reader.position += 4;

            arr[i].y = SeededRandomUtil.readInt(reader.buffer, reader.position);
            reader.position += 4;
        }

        mode = in.readInt();
        frameCounter = in.readInt();
        activeSpriteCount = in.readInt();
        lineCount = in.readInt();
        textX = in.readInt();
        textY = in.readInt();
        charsPerLine = in.readInt();
        textPhase = in.readInt();
        hasViewport = in.readBoolean();
        // text is cleared first, so a save without text does not keep an old message.
        text = null;

        if (in.readBoolean())
        {
            text = new TextBuilder();
            text.readFrom(in);
        }

        // These objects are reused and read in place, so they must already exist from onEnter.
        fade.readState(in);

        textTimer.readState(in);

        camera.read(in);

        int i;

        // Each slot is reset and emptied before its flag is read; a set flag builds a new Animator
        // from the stream.
        for (i = 0; i < activeSpriteCount; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].reset();
            }

            sprites[i] = null;

            if (in.readBoolean())
            {
                Animator anim;
                (anim = new Animator()).readState(in);
                sprites[i] = anim;
            }
        }

        // Slots from the saved count up to 60 are cleared, so nothing from before the load is left
        // above activeSpriteCount.
        for (; i < 60; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].reset();
            }

            sprites[i] = null;
        }

        // Re-adds the dialog box only when writeState found it to be the sole running widget.
        if (in.readBoolean())
        {
            // Re-queues the shared dialog box, matching the flag writeState set when it was the
            // only active widget.
            Widget.activeWidgets.add(DialogBox.instance);
        }

        return true;
    }
}
