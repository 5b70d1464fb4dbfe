public final class PathFollower extends Widget {
    private VectorList items;
    private int index;
    private boolean busy;
    private PointerController painter;
    private boolean finished;

    /**
     * Runs one step at once, so the first point is snapped to before the first frame.
     */
    PathFollower(VectorList items) {
        MapScreen screen = (MapScreen) Gamestate.instance;
        enabled = true;
        painter = screen.canvasView;
        painter.maxStep = 16;
        this.items = items;
        this.index = 0;
        busy = false;
        finished = false;
        isVisible();
        isSelectable();
    }

    final boolean isSelectable() {
        // Stays locked until every point has been issued and the painter has reached the last one.
        if (!finished && (index != items.size() || !painter.atTarget())) {
            painter.active = true;
            return false;
        } else {
            painter.active = false;
            return true;
        }
    }

    final boolean isVisible() {
        if (!busy) {
            busy = true;
            ShortPoint point = (ShortPoint) items.get(index);
            // Only the first point is jumped to; each later point is reached by a fast move.
            if (index == 0) {
                painter.snapTo(point.x, point.y);
            } else {
                painter.startFastMove(point.x, point.y);
            }

            ++index;
        } else if (painter.atTarget() && !isSelectable()) {
            busy = false;
        }

        return true;
    }
}
