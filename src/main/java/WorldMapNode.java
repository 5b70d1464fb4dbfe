/**
 * A world-map node at a tile position, drawn with the shared WorldMapScreen.mapSprite at screen
 * coordinates from MapRenderer. The type, highlighted, pressed and active flags decide what is
 * drawn: an active node draws its markers and then the current animation frame, advancing the
 * sprite, while an inactive node draws only static markers, plus index 12 when pressed. setActive
 * and setPressed move the shared sprite's frame, so every node shares one animation state.
 */
public final class WorldMapNode {
    int id;
    int tileX;
    int tileY;
    int flags;
    short width;
    short height;
    int type;
    boolean pressed;
    boolean highlighted;
    boolean active;

    WorldMapNode() {
        // Only types 0 and 1 draw a type marker; any other type draws none.
        type = 0;
    }

    /**
     * Rewinds the shared map sprite to frame 0 and lets it loop.
     */
    static void reset() {
        WorldMapScreen.mapSprite.seekFrame(0);
        WorldMapScreen.mapSprite.setLooping(true);
    }

    final void draw() {
        // The highlight (index 0) is drawn first, beneath the others, and it hides the type-0
        // marker (index 2).
        if (highlighted) {
            WorldMapScreen.mapSprite.drawAt(0, MapRenderer.toScreenX(tileX),
                    MapRenderer.toScreenY(tileY));
        }
        if (active) {
            if (pressed) {
                switch (type) {
                    case 0:
                        if (!highlighted) {
                            WorldMapScreen.mapSprite.drawAt(2, MapRenderer.toScreenX(tileX),
                                    MapRenderer.toScreenY(tileY));
                        }
                        break;

                    case 1:
                        WorldMapScreen.mapSprite.drawAt(1, MapRenderer.toScreenX(tileX),
                                MapRenderer.toScreenY(tileY));
                        break;

                    default:
                        break;
                }
            }
            // Each active node's draw advances the shared sprite by one frame, so the next node
            // drawn sees the following frame.
            WorldMapScreen.mapSprite.drawAt(MapRenderer.toScreenX(tileX),
                    MapRenderer.toScreenY(tileY));
            WorldMapScreen.mapSprite.nextFrame();
            // Returning here keeps active nodes from drawing the inactive markers and the index-12
            // layer.
            return;
        }
        switch (type) {
            case 0:
                if (!highlighted) {
                    WorldMapScreen.mapSprite.drawAt(2, MapRenderer.toScreenX(tileX),
                            MapRenderer.toScreenY(tileY));
                }
                break;

            case 1:
                WorldMapScreen.mapSprite.drawAt(1, MapRenderer.toScreenX(tileX),
                        MapRenderer.toScreenY(tileY));
                break;

            default:
                break;
        }

        if (pressed) {
            WorldMapScreen.mapSprite.drawAt(12, MapRenderer.toScreenX(tileX),
                    MapRenderer.toScreenY(tileY));
        }
    }

    final void setPressed(boolean flag) {
        pressed = flag;
        if (pressed) {
            // Pressing rewinds the shared sprite to frame 0.
            WorldMapScreen.mapSprite.seekFrame(0);
        }
    }

    final void setActive(boolean flag) {
        active = flag;
        if (active) {
            switch (type) {
                case 0:
                    WorldMapScreen.mapSprite.seekFrame(2);
                    break;
                case 1:
                    // Falls through to default, which only breaks, so it acts the same as a break.
                    WorldMapScreen.mapSprite.seekFrame(1);
                default:
                    break;
            }
        }
        // Re-applying the current pressed flag means a node that is already pressed rewinds to
        // frame 0, undoing the seek above; for example, an active, pressed type-1 node ends on
        // frame 0, not 1.
        setPressed(pressed);
    }
}
