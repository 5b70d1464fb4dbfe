/**
 * Walks a player character in one of four directions until it reaches or passes a goal on screen,
 * then snaps it exactly onto that goal. The constructor computes the goal. Each update then takes
 * the delta between the character's current screen position and the goal, and tests it against the
 * sign for the chosen direction. Until arrival, it keeps asking the target to move that way.
 */
public final class UnitWalkEffect extends Widget {
    private ShortPoint position;
    private int direction;
    private Entity target;
    private boolean done;

    /**
     * Aims 16 pixels beyond the target's position per unit of amount in the given direction. For
     * example, amount 3 with direction 0 aims 48 pixels above. The target is unregistered while
     * the effect runs.
     */
    public UnitWalkEffect(PlayerCharacter target, int direction, int amount) {
        position = new ShortPoint(0, 0);
        this.target = target;
        this.direction = direction;
        enabled = true;
        done = false;
        // The goal starts from the target's present screen position, converted from offsetX and
        // offsetY by MapRenderer.toScreen.
        ShortPoint pos = MapRenderer.toScreen(new ShortPoint(0, 0), this.target.offsetX, this.target.offsetY);

        switch (this.direction) {
            case 0:
                // amount << 4 is amount times 16, so amount 2 shifts the goal 32 pixels.
                pos.y -= amount << 4;
                break;
            case 1:
                pos.y += amount << 4;
                break;
            case 2:
                pos.x -= amount << 4;
                break;
            case 3:
                pos.x += amount << 4;
                break;
        }

        position.x = pos.x;
        position.y = pos.y;
        this.target.unregister();
    }

    final boolean isFinished() {
        return done;
    }

    final boolean update() {
        int arrived = 0;
        ShortPoint delta = Vectors.subtractFrom(
                MapRenderer.toScreen(new ShortPoint(0, 0), target.offsetX, target.offsetY),
                position.x, position.y);
        switch (direction) {
            case 0:
                // Direction 0 lowers y, so arrival means the current y is at or above the goal;
                // the other cases mirror this per axis and sign.
                if (delta.y <= 0) {
                    arrived = 1;
                }
                break;
            case 1:
                if (delta.y >= 0) {
                    arrived = 1;
                }
                break;
            case 2:
                if (delta.x <= 0) {
                    arrived = 1;
                }
                break;
            case 3:
                if (delta.x >= 0) {
                    arrived = 1;
                }
                break;
        }

        // On arrival the target is set to state 0 and moved by the negated delta, which removes
        // any overshoot and leaves it exactly on the goal. It is then marked dirty, and done makes
        // isFinished true.
        if (arrived != 0) {
            target.onStateChange(0);
            target.move(-delta.x, -delta.y);
            done = true;
            target.markDirty();
        } else if (target.state != 1) {
            target.moveTo(direction);
        }

        return true;
    }
}
