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
        RecordTable table = records;
        // Cell 0 holds the kind, and coordinate pairs start at cell 1.
        index++;
        this.kind = table.getValue(routeId, 0);
        // forceLinear turns kind 2 into kind 1, which isPlanar then treats as planar.
        if (forceLinear && this.kind == 2) {
            this.kind = 1;
        }
        boolean planar = this.isPlanar();
        while (records.hasCell(routeId, index)) {
            short x = (short) records.getBitFieldWide(routeId, index++);
            short y = (short) records.getBitFieldWide(routeId, index++);
            ShortPoint point;
            (point = new ShortPoint(0, 0)).x = x;
            point.y = y;
            this.points.add(point);
            // planar routes also hold the three rotated copies of each point
            if (planar) {
                ShortPoint base1;
                ShortPoint rotated1 = Vectors.rotate(base1 = Vectors.newVec(x, y), 1);
                this.points.add(rotated1);
                ShortPoint base2;
                ShortPoint rotated2 = Vectors.rotate(base2 = Vectors.newVec(x, y), 2);
                this.points.add(rotated2);
                ShortPoint base3;
                ShortPoint rotated3 = Vectors.rotate(base3 = Vectors.newVec(x, y), 3);
                this.points.add(rotated3);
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
            ObjectCursor cursorCopy1 = cursor;
            ObjectCursor cursorCopy2 = cursor;
            Vectors.rotate((ShortPoint) cursor.next(), rotation);
        }
    }

    /**
     * Wraps the points cursor in a RepeatingSource whose counter starts at 0.
     */
    final ObjectCursor pointIterator() {
        RoutePointCursor source = new RoutePointCursor();
        RoutePointCursor result = source;
        Route owner = this;
        RoutePointCursor sourceAlias = source;
        source.route = owner;
        Route route;
        sourceAlias.inner = (route = sourceAlias.route).points.newCursor();
        sourceAlias.counter = 0;
        return result;
    }

    /**
     * Returns the cursor phase at the first equal point, or 0 when none matches.
     */
    final int indexOfPoint(ShortPoint point) {
        RoutePointCursor cursor = (RoutePointCursor) this.pointIterator();
        do {
            RoutePointCursor cursorRef1 = cursor;
            if (!cursor.inner.hasNext()) {
                return 0;
            }
            RoutePointCursor cursorRef2 = cursor;
            RoutePointCursor cursorRef3 = cursor;
        } while (!Vectors.equalsVec((ShortPoint) cursor.next(), point));
        int phase;
        return phase = cursor.phase();
    }

    final Route copy() {
        Route copy;
        (copy = new Route()).load(this.routeId, false);
        return copy;
    }

    static RecordTable records;
}
