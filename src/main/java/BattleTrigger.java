/**
 * Holds one trigger condition and tests an event against it. The event type must equal kind. Kind
 * 1 then needs an exact key and a point inside the inclusive box minX..maxX, minY..maxY. Kind 5
 * needs key <= value <= minY and x1 within minX..maxX. Kind 6 compares key and then an actor or
 * minX, and other kinds compare key, minX and minY in turn.
 */
public final class BattleTrigger {
    int kind;
    int key;
    int minX;
    int minY;
    int maxX;
    int maxY;
    int value;
    int flags;
    int extraA;
    int extraB;

    final boolean matches(int type, int value, int x1, int y1) {
        if (this.kind != type) {
            return false;
        }
        switch (this.kind) {
            case 1:
                if (this.key == value && this.minX <= x1 && this.minY <= y1 && this.maxX >= x1 && this.maxY >= y1) {
                    return true;
                }
                return false;
            case 5:
                if (this.key <= value && this.minX <= x1 && this.minY >= value && this.maxX >= x1) {
                    return true;
                }
                return false;
            case 6:
                if (this.key != value) {
                    return false;
                }
                // A minX of -1 makes x1 an actor kind: the trigger fires only when ObjectManager
                // finds that actor and its isFirstSlot(1) holds.
                if (this.minX == -1) {
                    Entity entity;
                    if ((entity = ObjectManager.instance.getActorByKind(x1)) != null && entity.isFirstSlot(1)) {
                        return true;
                    }
                    return false;
                } else if (this.minX == x1) {
                    return true;
                } else {
                    return false;
                }
            default:
                // 2130770944 acts as a wildcard that matches any value
                if (this.key == 2130770944) {
                    return true;
                }
                if (this.key != value) {
                    return false;
                }
                // The checks run key, then minX, then minY, and a wildcard at one level accepts
                // the event without testing the fields after it.
                if (this.minX == 2130770944) {
                    return true;
                }
                if (this.minX != x1) {
                    return false;
                }
                if (this.minY == 2130770944) {
                    return true;
                }
                if (this.minY == y1) {
                    return true;
                }
                return false;
        }
    }
}
