public final class PointerController extends Widget {

    private ShortPoint cursor = new ShortPoint(0, 0);
    private Box sprite = new Box();
    // 1: sprite sized like the map view, otherwise a fixed 70x70 box
    private int sizeMode;
    private int state = 0;
    // largest scroll step per update while fast-moving
    int maxStep = 8;

    private boolean firstMove;
    boolean active;

    final void setMode(int i) {
        sizeMode = i;
        if (sizeMode == 1) {
            sprite.setSize(
                    MapRenderer.state.viewWidth,
                    MapRenderer.state.viewHeight);
        } else {
            sprite.setSize(70, 70);
        }
    }

    /**
     * setMode(1) sizes the sprite to the view, then sizeMode is overwritten with 2 and the size is
     * left unchanged.
     */
    PointerController(int i) {
        setMode(1);
        sizeMode = 2;
        firstMove = true;
        active = false;
    }

    /**
     * True when the scroll target equals the current view origin.
     */
    final boolean atTarget() {
        if (cursor.x == MapRenderer.state.scrollX
                && cursor.y == MapRenderer.state.scrollY) {
            return true;
        }
        return false;
    }

    final boolean isSelectable() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Centres the sprite on the given tile and sets the scroll target so that it stays in view.
     */
    private void moveTo(int x, int y) {
        // A tile is 16 pixels; its centre is at +8 horizontally and +10 vertically. For example,
        // tile 3 with a 70-wide sprite gives 48 + 8 - 35 = 21.
        sprite.x = (x << 4) + 8 - sprite.width / 2;
        sprite.y = (y << 4) + 10 - sprite.height / 2;
        if (sprite.x < 0) {
            sprite.x = 0;
        }
        if (sprite.y < 0) {
            sprite.y = 0;
        }
        // The sprite is clamped inside the map, so the scroll target cannot go past the map edges.
        if (sprite.getRight() > MapRenderer.state.mapPixelWidth) {
            sprite.setRight(MapRenderer.state.mapPixelWidth);
        }
        if (sprite.getBottom() > MapRenderer.state.mapPixelHeight) {
            sprite.setBottom(MapRenderer.state.mapPixelHeight);
        }
        Box rNew = new Box();
        rNew.setBounds(
                MapRenderer.state.scrollX,
                MapRenderer.state.scrollY,
                MapRenderer.state.viewWidth,
                MapRenderer.state.viewHeight);

        // The view is shifted only on the sides where the sprite sticks out; a sprite already
        // inside the view leaves the target unchanged.
        if(!RectUtil.rectContainsRect(rNew, sprite)) {
            int s0 = rNew.x - sprite.x;
            int s1 = rNew.y - sprite.y;
            int s2 = rNew.getRight() - sprite.getRight();
            int s3 = rNew.getBottom() - sprite.getBottom();
            if (s0 > 0) {
                cursor.x = (short) (rNew.x - s0);
            } else if (s2 < 0) {
                cursor.x = (short) (rNew.x - s2);
            }
            if (s1 > 0) {
                cursor.y = (short) (rNew.y - s1);
            } else if (s3 < 0) {
                cursor.y = (short) (rNew.y - s3);
            }
        }

        // The first move jumps straight to the target through state 2, with no animated scroll.
        if (firstMove) {
            firstMove = false;
            state = 2;
            isVisible();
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
        Widget.manager.registerIfNew(this);
    }

    final void moveToPoint(ShortPoint p) {
        startFastMove(p.x, p.y);
    }

    /**
     * The rectangle read here is discarded, so sprite keeps its current size; the reads must stay
     * in the same order as writeState.
     */
    final void readState(ByteReader reader) {
        Box r = new Box();
        super.readState(reader);
        r.read(reader);
        cursor = Vectors.readVec(reader);
        sizeMode = reader.readInt();
        maxStep = reader.readInt();
    }

    final void writeState(ByteWriter writer) {
        super.writeState(writer);
        sprite.write(writer);
        Vectors.writeVec(cursor, writer);
        writer.writeInt(sizeMode);
        writer.writeInt(maxStep);
    }

    final void snapTo(int x, int y) {
        state = 2;
        moveTo(x, y);
        isVisible();
    }

    /**
     * Advances the scroll by one step: state 1 halves the gap, state 2 snaps in one step, state 3
     * caps the step at maxStep; state becomes 0 on arrival.
     */
    final boolean isVisible() {
        Box rect = new Box();
        rect.setBounds(
                MapRenderer.state.scrollX, MapRenderer.state.scrollY,
                MapRenderer.state.viewWidth, MapRenderer.state.viewHeight);
        if (cursor.x == rect.x && cursor.y == rect.y) {
            state = 0;
        } else {
            int s0 = cursor.x - rect.x;
            int s1 = cursor.y - rect.y;
            int s2 = ArrayUtil.abs(s0);
            int s3 = ArrayUtil.abs(s1);
            switch(state) {
            case 1: 
                // Gaps below 4 are scrolled in one step, so halving cannot stall at 1.
                if(s2 >= 4) {
                    s0 /= 2;
                }
                if(s3 >= 4) {
                    s1 /= 2;
                }
                break;
            case 2: 
                state = 0;
                break;
            case 3: 
                int s4 = ArrayUtil.abs(s0);
                int s5 = ArrayUtil.abs(s1);
                // Fast-move speed limits
                if(s4 > maxStep || s5 > maxStep) {
                    // Integer division makes s0 / s4 equal to ±1, and the minor axis is scaled by
                    // the ratio: for dx 20, dy 10 and maxStep 8, the step is 8 and 4.
                    if(s5 > 0 && s4 >= s5) {
                        s0 = s0 / s4 * maxStep;
                        s1 = s1 * maxStep * s5 / s5 / s4;
                    } else if(s4 > 0 && s4 <= s5) {
                        s1 = s1 / s5 * maxStep;
                        s0 = s0 * maxStep * s4 / s4 / s5;
                    } else {
                        if(s0 != 0) {
                            s0 /= s4;
                            s0 *= maxStep;
                        }
                        if(s1 != 0) {
                            s1 /= s5;
                            s1 *= maxStep;
                        }
                    }
                }
                break;
            }
            MapScreen.scrollMap(s0, s1);
        }
        return true;
    }
}
