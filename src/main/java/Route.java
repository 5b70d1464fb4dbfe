/**
 * Point list for a route, read from the shared records table by route id. Table 29092 has one
 * row per route: cell 0 the kind (1 planar: each point also stands for its three rotations; 2 an
 * area turned with the unit's facing), then x, y pairs of cell offsets.
 */
public final class Route {
    int routeId = 0;
    VectorList points = new VectorList();
    int kind;

    public Route() {
        this.points.kind = 2;
    }

    /**
     * After clear, points is null, so any later load or iteration fails.
     */
    final void clear() {
        if (this.points != null) {
            this.points.printDebug();
        }
        this.points = null;
    }

    final void load(int routeId, boolean forceLinear) {
        this.routeId = routeId;
        // The route table (/res_data/29092) is read once, when the first route is loaded.
        if (records == null) {
            records = new RecordTable();
            records.load(29092);
        }
        int index = 0;
        // Cell 0 holds the kind, and coordinate pairs start at cell 1.
        index++;
        this.kind = records.getValue(routeId, 0);
        // forceLinear turns kind 2 into kind 1, which isPlanar then treats as planar.
        if (forceLinear && this.kind == 2) {
            this.kind = 1;
        }
        boolean planar = this.isPlanar();
        while (records.hasCell(routeId, index)) {
            short x = (short) records.getBitFieldWide(routeId, index++);
            short y = (short) records.getBitFieldWide(routeId, index++);
            this.points.add(new ShortPoint(x, y));
            // planar routes also hold the three rotated copies of each point
            if (planar) {
                this.points.add(Vectors.rotate(Vectors.newVec(x, y), 1));
                this.points.add(Vectors.rotate(Vectors.newVec(x, y), 2));
                this.points.add(Vectors.rotate(Vectors.newVec(x, y), 3));
            }
        }
    }

    final boolean isPlanar() {
        if (this.kind == 1) {
            return true;
        }
        return false;
    }

    final void rotatePoints(int rotation) {
        ObjectCursor cursor = this.points.newCursor();
        while (cursor.hasNext()) {
            Vectors.rotate((ShortPoint) cursor.next(), rotation);
        }
    }

    /**
     * Wraps the points cursor in a RoutePointCursor whose counter starts at 0.
     */
    final ObjectCursor pointIterator() {
        RoutePointCursor source = new RoutePointCursor();
        source.route = this;
        source.inner = this.points.newCursor();
        source.counter = 0;
        return source;
    }

    /**
     * Returns the cursor phase at the first equal point, or 0 when none matches.
     */
    final int indexOfPoint(ShortPoint point) {
        RoutePointCursor cursor = (RoutePointCursor) this.pointIterator();
        do {
            if (!cursor.inner.hasNext()) {
                return 0;
            }
        } while (!Vectors.equalsVec((ShortPoint) cursor.next(), point));
        return cursor.phase();
    }

    final Route copy() {
        Route copy;
        (copy = new Route()).load(this.routeId, false);
        return copy;
    }

    static RecordTable records;
}
