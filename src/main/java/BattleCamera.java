/**
 * Scrolls the map view toward a focus box around a tile. The state field is 0 when idle, 1 for an
 * eased scroll, 2 for a snap and 3 for a fast move capped at maxStep.
 */
public final class BattleCamera extends Widget {

    private ShortPoint scrollTarget = new ShortPoint(0, 0);
    private Box focusBox = new Box();
    // 1: focus box sized like the map view, otherwise a fixed 70x70 box
    private int sizeMode;
    private int state = 0;
    // largest scroll step per update while fast-moving
    int maxStep = 8;

    private boolean firstMove;
    boolean active;

    final void setSizeMode(int mode) {
        sizeMode = mode;
        if (sizeMode == 1) {
            focusBox.setSize(
                    MapRenderer.state.viewWidth,
                    MapRenderer.state.viewHeight);
        } else {
            focusBox.setSize(70, 70);
        }
    }

    /**
     * setSizeMode(1) sizes the box to the view, then sizeMode is overwritten with 2 and the size is
     * left unchanged.
     */
    BattleCamera(int i) {
        setSizeMode(1);
        // This overwrites the 1 set just above. The box keeps the view size, since the size is
        // only computed inside setSizeMode.
        sizeMode = 2;
        firstMove = true;
        active = false;
    }

    /**
     * True when the scroll target equals the current view origin.
     */
    final boolean atTarget() {
        if (scrollTarget.x == MapRenderer.state.scrollX
                && scrollTarget.y == MapRenderer.state.scrollY) {
            return true;
        }
        return false;
    }

    final boolean isFinished() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Centres the focus box on the given tile and sets the scroll target so that it stays in view.
     */
    private void moveTo(int x, int y) {
        // A tile is 16 pixels; its centre is at +8 horizontally and +10 vertically. For example,
        // tile 3 with a 70-wide focus box gives 48 + 8 - 35 = 21.
        focusBox.x = (x << 4) + 8 - focusBox.width / 2;
        focusBox.y = (y << 4) + 10 - focusBox.height / 2;
        // The box is clamped to 0 first and then to the far map edge. On a map smaller than the
        // box the far clamp wins, and x or y can end up negative.
        if (focusBox.x < 0) {
            focusBox.x = 0;
        }
        if (focusBox.y < 0) {
            focusBox.y = 0;
        }
        // The focus box is clamped inside the map, so the scroll target cannot pass the map edges.
        if (focusBox.getRight() > MapRenderer.state.mapPixelWidth) {
            focusBox.setRight(MapRenderer.state.mapPixelWidth);
        }
        if (focusBox.getBottom() > MapRenderer.state.mapPixelHeight) {
            focusBox.setBottom(MapRenderer.state.mapPixelHeight);
        }
        // The view is the current scroll origin with the view size, read from MapRenderer at call
        // time.
        Box view = new Box();
        view.setBounds(
                MapRenderer.state.scrollX,
                MapRenderer.state.scrollY,
                MapRenderer.state.viewWidth,
                MapRenderer.state.viewHeight);

        // The view is shifted only on the sides where the focus box sticks out; one already
        // inside the view leaves the target unchanged.
        if(!RectUtil.rectContainsRect(view, focusBox)) {
            int overLeft = view.x - focusBox.x;
            int overTop = view.y - focusBox.y;
            int overRight = view.getRight() - focusBox.getRight();
            int overBottom = view.getBottom() - focusBox.getBottom();
            if (overLeft > 0) {
                // A positive overLeft means the box starts left of the view, so the new target x
                // equals focusBox.x.
                scrollTarget.x = (short) (view.x - overLeft);
            } else if (overRight < 0) {
                // A negative overRight gives a target x of focusBox.getRight() minus the view
                // width, so the box's right edge meets the view's.
                scrollTarget.x = (short) (view.x - overRight);
            }
            if (overTop > 0) {
                scrollTarget.y = (short) (view.y - overTop);
            } else if (overBottom < 0) {
                scrollTarget.y = (short) (view.y - overBottom);
            }
        }

        // The first move jumps straight to the target through state 2, with no animated scroll.
        if (firstMove) {
            firstMove = false;
            state = 2;
            // This overrides the state 1 or 3 set by startMove or startFastMove; the update in
            // state 2 covers the whole gap and sets state 0.
            update();
        }
    }

    final void startMove(int x, int y) {
        state = 1;
        moveTo(x, y);
    }

    /**
     * Scrolls to the entity with the given unique id; an id with no entity leaves the view.
     */
    final void follow(int id) {
        Entity entity = ObjectManager.instance.findById(id);
        if (entity != null) {
            moveToPoint(entity.fillPosition(new ShortPoint(0, 0)));
        }
    }

    final void startFastMove(int x, int y) {
        state = 3;
        moveTo(x, y);
        // registerIfNew keeps repeated fast moves from adding this camera twice.
        Widget.activeWidgets.registerIfNew(this);
    }

    final void moveToPoint(ShortPoint p) {
        startFastMove(p.x, p.y);
    }

    /**
     * The rectangle read here is discarded, so focusBox keeps its current size; the reads must stay
     * in the same order as writeState.
     */
    final void readState(ByteReader reader) {
        Box r = new Box();
        super.readState(reader);
        r.read(reader);
        scrollTarget = Vectors.readVec(reader);
        // sizeMode is restored without calling setSizeMode, so the focus box is not resized here.
        sizeMode = reader.readInt();
        maxStep = reader.readInt();
    }

    final void writeState(ByteWriter writer) {
        super.writeState(writer);
        focusBox.write(writer);
        Vectors.writeVec(scrollTarget, writer);
        writer.writeInt(sizeMode);
        writer.writeInt(maxStep);
    }

    final void snapTo(int x, int y) {
        state = 2;
        moveTo(x, y);
        // The update in state 2 scrolls the whole gap at once and leaves the camera idle.
        update();
    }

    /**
     * Advances the scroll by one step: state 1 halves the gap, state 2 snaps in one step, state 3
     * caps the step at maxStep; state becomes 0 on arrival.
     */
    final boolean update() {
        Box view = new Box();
        view.setBounds(
                MapRenderer.state.scrollX, MapRenderer.state.scrollY,
                MapRenderer.state.viewWidth, MapRenderer.state.viewHeight);
        if (scrollTarget.x == view.x && scrollTarget.y == view.y) {
            state = 0;
        } else {
            // The steps keep their sign, while distX and distY are magnitudes used only for the
            // thresholds.
            int stepX = scrollTarget.x - view.x;
            int stepY = scrollTarget.y - view.y;
            int distX = GameGlobals.abs(stepX);
            int distY = GameGlobals.abs(stepY);
            switch(state) {
            case 1: 
                // Gaps below 4 are scrolled in one step, so halving cannot stall at 1.
                if(distX >= 4) {
                    stepX /= 2;
                }
                if(distY >= 4) {
                    stepY /= 2;
                }
                break;
            case 2: 
                state = 0;
                break;
            case 3: 
                // Fast-move speed limits
                if(distX > maxStep || distY > maxStep) {
                    // Integer division makes stepX / distX ±1, and the minor axis is scaled by
                    // the ratio: for dx 20, dy 10 and maxStep 8, the step is 8 and 4.
                    if(distY > 0 && distX >= distY) {
                        stepX = stepX / distX * maxStep;
                        // Multiplying by distY and then dividing by it leaves stepY * maxStep /
                        // distX, truncated toward zero.
                        stepY = stepY * maxStep * distY / distY / distX;
                    } else if(distX > 0 && distX <= distY) {
                        stepY = stepY / distY * maxStep;
                        stepX = stepX * maxStep * distX / distX / distY;
                    } else {
                        // Reached when one axis gap is 0, so only the other axis moves, by plus or
                        // minus maxStep.
                        if(stepX != 0) {
                            stepX /= distX;
                            stepX *= maxStep;
                        }
                        if(stepY != 0) {
                            stepY /= distY;
                            stepY *= maxStep;
                        }
                    }
                }
                // When neither gap is larger than maxStep, the full remaining gap is scrolled in
                // this update.
                break;
            }
            MapScreen.scrollMap(stepX, stepY);
        }
        // This always returns true; arrival shows through isFinished.
        return true;
    }
}
