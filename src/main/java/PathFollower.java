/**
 * Moves the map screen's camera through a list of points one at a time: the first point is snapped
 * to, and each later one gets a fast move. The constructor issues the first point at once. After
 * that, update issues the next point only after the camera reports it has arrived. isFinished also
 * switches the camera's active flag on while the path is running and off once it is done.
 */
public final class PathFollower extends Widget {
    private VectorList points;
    private int index;
    private boolean busy;
    private BattleCamera camera;
    private boolean finished;

    PathFollower(VectorList points) {
        MapScreen screen = (MapScreen) Gamestate.instance;
        enabled = true;
        camera = screen.canvasView;
        camera.maxStep = 16;
        this.points = points;
        this.index = 0;
        busy = false;
        finished = false;
        update();
        isFinished();
    }

    final boolean isFinished() {
        // Stays locked until every point has been issued and the camera has reached the last one.
        if (!finished && (index != points.size() || !camera.atTarget())) {
            camera.active = true;
            return false;
        } else {
            camera.active = false;
            return true;
        }
    }

    final boolean update() {
        if (!busy) {
            busy = true;
            ShortPoint point = (ShortPoint) points.get(index);
            if (index == 0) {
                camera.snapTo(point.x, point.y);
            } else {
                camera.startFastMove(point.x, point.y);
            }

            ++index;
        } else if (camera.atTarget() && !isFinished()) {
            busy = false;
        }

        return true;
    }
}
