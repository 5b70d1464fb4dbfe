/**
 * Bit flags for each map cell.
 * This class handles:
 * 1. the flags of each cell (OR, AND, read, write, drawing)
 * 2. whether a unit can be placed
 * 3. where a unit moves to
 * 4. the nearest reachable position
 */
public final class CollisionMap {

    static CollisionMap instance = new CollisionMap();

    // Opposite of each direction (0 up, 1 down, 2 left, 3 right)
    private static int[] oppositeDirs;
    // Direction to try next
    private static int[] nextDir;

    private int mapWidth;
    private int mapHeight;

    // Only saved and loaded
    private int reserved;
    private int reserved2;

    // Bounds of the cells that match the current flag set
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int tickCount;

    private short[] cells;

    /**
     * Not read by any code shown here.
     */
    private int[] weights = {50, 50, 60, 60, 70, 70, 80, 80, 70, 70, 60, 60};

    private int drawCount = 0;

    static {
        int[] opposite = new int[5];
        // Index 1 keeps its default of 0, so the pairs are 0↔1 and 2↔3, and 4 maps to itself.
        opposite[0] = 1;
        opposite[2] = 3;
        opposite[3] = 2;
        opposite[4] = 4;
        oppositeDirs = opposite;

        int[] rotation = new int[5];
        // Index 3 keeps its default of 0, giving the cycle 0→2→1→3→0. Index 4 stays at 4.
        rotation[0] = 2;
        rotation[1] = 3;
        rotation[2] = 1;
        rotation[4] = 4;
        nextDir = rotation;
    }

    static int oppositeDir(int dir) {
        return oppositeDirs[dir];
    }

    final void reset() {
        Skin.init();

        tickCount = 0;

        cells = new short[10000];
    }

    // ANDs mask into a cell and stores the result
    private int andCell(int x, int y, int mask) {
        int value = cellAt(x, y);
        value &= mask;

        setCell(x, y, value);

        return value;
    }

    private int cellAt(int x, int y) {
        // Off-map cells read as 1, so mask tests treat them as flag 1 being set.
        if (!inBounds(x, y))
            return 1;
        return cells[(y * this.mapWidth + x)];
    }

    final void setCell(int x, int y, int value) {
        // Row-major indexing. x is not checked against the width, so x must be in bounds.
        cells[(y * this.mapWidth + x)] = (short)value;
    }

    private boolean inBounds(int x, int y) {
        if ((x < 0) || (x >= this.mapWidth) || (y < 0) || (y >= this.mapHeight))
            return false;
        return true;
    }

    // Clears flag 64 from the cells the entity covers
    final void clearFootprint(Entity entity) {
        ShortPoint refPoint = new ShortPoint(0, 0);

        ShortPoint[] footprint = entity.currentFrames();

        refPoint = entity.fillPosition(refPoint);

        short refX = refPoint.x;
        short refY = refPoint.y;
        // Stops before the last entry, matching the null terminator that canPlace and placeAt rely
        // on. -65 clears only bit 64.
        for (int i = 0; i < footprint.length - 1; i++) {
            andCell(refX + footprint[i].x, refY + footprint[i].y, -65);
        }
    }

    // Sets the map size and clears its cells to 0
    final void resize(int width, int height) {

        this.mapWidth = width;
        this.mapHeight = height;

        // Only the first width*height cells are cleared, and the rest of the buffer is left as it
        // was.
        for (int i = 0, maxSize = width * height; i < maxSize; i++) {
            cells[i] = 0;
        }

    }

    // True when the position is on the map and has every flag of flagMask
    final boolean hasFlags(ShortPoint pos, int flagMask) {
        if ((inBounds(pos.x, pos.y)) && ((flagMask & cellAt(pos.x, pos.y)) == flagMask))
            return true;
        return false;
    }

    // ORs value into a cell and stores the result
    private int orCell(int x, int y, int value) {
        value = cellAt(x, y) | value;

        setCell(x, y, value);

        return value;
    }

    final int cellOf(ShortPoint point) {
        return cellAt(point.x, point.y);
    }

    /**
     * Reads a cell, or 0 when it lies off the map.
     */
    private int cellOrZero(int x, int y) {
        if (inBounds(x, y)) return cellAt(x, y);
        return 0;
    }

    /**
     * Whether the point lies on the map.
     */
    final boolean inBounds(ShortPoint point) {
        return inBounds(point.x, point.y);
    }

    /**
     * ANDs mask into the cell at center and stores the result.
     * @return the cell value after the AND
     */
    final int andCellOf(ShortPoint center, int mask) {
        int value = cellOf(center);
        value &= mask;

        // An off-map point returns 1&mask and writes nothing.
        if (!inBounds(center)) {
            return value;
        }

        setCell(center.x, center.y, value);

        return value;
    }

    /**
     * ORs flagMask into the cell at center.
     */
    final void orCellOf(ShortPoint center, int flagMask) {
        orCell(center.x, center.y, flagMask);
    }

    /**
     * ORs flagMask into the cell at each offset from center that lies on the map.
     */
    final void orOffsets(ShortPoint center, ObjectCursor offsets, int flagMask) {
        while (offsets.hasNext()) {
            ShortPoint point = (ShortPoint)offsets.next();
            int currentX = center.x + point.x;
            int currentY = center.y + point.y;

            if (inBounds(currentX, currentY)) {
                orCell(currentX, currentY, flagMask);
            }
        }
    }

    /**
     * ANDs mask into the cell at each offset from base.
     */
    final void andOffsets(ShortPoint base, ObjectCursor offsets, int mask) {
        while (offsets.hasNext()) {
            ShortPoint offset = (ShortPoint)offsets.next();
            andCell(base.x + offset.x, base.y + offset.y, mask);
        }
    }

    /**
     * ANDs mask into the cell at each offset from center that lies on the map.
     */
    final void andOffsetsIfInBounds(ShortPoint center, ObjectCursor offsets, int mask) {
        while (offsets.hasNext()) {
            ShortPoint point = (ShortPoint)offsets.next();
            int x = center.x + point.x;
            int y = center.y + point.y;

            if (inBounds(x, y)) {
                andCell(x, y, mask);
            }
        }
    }

    /**
     * ANDs mask into the cell only when it lies on the map.
     */
    private void andCellIfInBounds(int x, int y, int mask) {
        if (inBounds(x, y)) {
            andCell(x, y, mask);
        }
    }

    /**
     * True when the cell has every flag of mask.
     */
    final boolean matchesMask(ShortPoint point, int mask) {
        if ((mask & cellAt(point.x, point.y)) == mask)
            return true;
        return false;
    }

    /**
     * Finds the reachable position nearest the goal.
     *
     * @param result result cells ([0]: the position reached, [1]: that position minus the base offset)
     * @param direction overwritten by the direction found
     * @param goal the cell to get near
     * @param start the cell the search starts from
     * @param baseRoute base offsets
     * @param phaseRoutes offsets for each phase
     * @param maxCost not used
     * @return the direction found, or -1
     */
    final int findPath(ShortPoint[] result, int direction, ShortPoint goal,
                       ShortPoint start, Route baseRoute, Route[] phaseRoutes, int maxCost) {

        ShortPoint point1 = new ShortPoint(start.x, start.y);
        ShortPoint retPoint1 = new ShortPoint(result[0].x, result[0].y);
        ShortPoint retPoint2 = new ShortPoint(result[1].x, result[1].y);

        RoutePointCursor[] iteratorList = new RoutePointCursor[5];
        // These placeholders are overwritten below. occupancy needs at least 5 routes, indexed by
        // phase 0..4.
        for (int i = 0; i < iteratorList.length; i++) {
            iteratorList[i] = new RoutePointCursor();
        }

        int index = 5;
        RoutePointCursor baseIter = (RoutePointCursor)baseRoute.pointIterator();
        while (index-- > 0) {
            iteratorList[index] = (RoutePointCursor)phaseRoutes[index].pointIterator();
        }

        // Distance of the nearest cell so far
        int remainingCost = 10000;

        outerLoop:
        while (remainingCost != 0) {
            // Each base offset picks a direction iterator by its phase. Only the first candidate
            // with flag 16 is scored, and the inner loop exits after it.
            if (!baseIter.inner.hasNext()) {
                break outerLoop;
            }

            ShortPoint offset = (ShortPoint)baseIter.next();
            int phase = baseIter.phase();

            while (remainingCost != 0) {
                if (!iteratorList[phase].inner.hasNext()) {
                    break;
                }

                ShortPoint offset2 = (ShortPoint)iteratorList[phase].next();

                point1.x = (short)(start.x + offset.x + offset2.x);
                point1.y = (short)(start.y + offset.y + offset2.y);

                if (!hasFlags(point1, 16)) {
                    continue;
                }

                int distance = SeededRandomUtil.INSTANCE.distanceBetween(goal, point1);

                // 10000 means nothing found yet. A distance of 0 ends both loops early.
                if (distance < remainingCost) {
                    remainingCost = distance;
                    retPoint1.x = point1.x;
                    retPoint1.y = point1.y;
                    // The reported direction is the opposite of the phase that was searched.
                    direction = oppositeDirs[phase];

                    retPoint2.x = point1.x;
                    retPoint2.y = point1.y;
                    // Holds the found cell minus the base offset.
                    retPoint2 = Vectors.subtractFrom(retPoint2, offset.x, offset.y);
                }

                break;
            }

            iteratorList[phase].rewind();
        }

        index = 5;
        while (index-- > 0) {
            iteratorList[index] = null;
        }

        result[0].x = retPoint1.x;
        result[0].y = retPoint1.y;
        result[1].x = retPoint2.x;
        result[1].y = retPoint2.y;

        // maxCost is never read. The result is -1 when no flag-16 cell was reached, and result
        // then holds its original values.
        return remainingCost < 10000 ? direction : -1;
    }

    /**
     * Writes the map for a save.
     */
    final void write(ByteWriter writer) {
        // Field order must match read(): width, height, the two reserved ints, width*height
        // shorts, then Skin data.
        writer.writeInt(mapWidth);
        writer.writeInt(mapHeight);
        writer.writeInt(reserved);

        writer.writeInt(reserved2);

        int length = mapWidth * mapHeight;

        for (int i = 0; i < length; i++) {
            writer.writeShort(cells[i]);
        }

        Skin.write(writer);
    }

    /**
     * Reads the map back from a save.
     */
    final void read(ByteReader reader) {
        mapWidth = reader.readInt();
        mapHeight = reader.readInt();

        reserved = reader.readInt();
        reserved2 = reader.readInt();

        int length = mapWidth * mapHeight;

        // The cells buffer is not reallocated, so the stored size must fit in 10000.
        for (int i = 0; i < length; i++) {
            cells[i] = reader.readShort();
        }

        Skin.read(reader);
    }

    /**
     * Whether the unit fits at x, y: no footprint cell off the map or with a bit of mask.
     */
    final boolean canPlace(int x, int y, Entity unit, int mask) {
        ShortPoint[] footprint = unit.currentFrames();

        // Footprints are null-terminated. Any off-map cell, or any cell with a bit from mask,
        // rejects placement.
        for (int i = 0; footprint[i] != null; i++) {
            int cellX = x + footprint[i].x;
            int cellY = y + footprint[i].y;

            if (!inBounds(cellX, cellY) || (cellOrZero(cellX, cellY) & mask) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets flag 64 on the cells the unit covers.
     * @param hint position to use, or null for the unit's own anchor
     * @return the anchor used
     */
    final ShortPoint placeAt(Entity unit, ShortPoint hint) {
        ShortPoint anchor = new ShortPoint(0, 0);
        ShortPoint[] footprint = unit.currentFrames();

        // A non-null hint overrides the unit's own anchor.
        if (hint != null) {
            anchor.x = hint.x;
            anchor.y = hint.y;
        } else {
            anchor = unit.fillPosition(anchor);
        }

        short refX = anchor.x;
        short refY = anchor.y;

        for (int i = 0; footprint[i] != null; i++) {
            int baseX = refX + footprint[i].x;
            int baseY = refY + footprint[i].y;

            // Sets bit 64 on every footprint cell; clearFootprint clears it again.
            orCell(baseX, baseY, 64);
        }

        return anchor;
    }

    /**
     * Selects the flag set for a battle phase.
     */
    final void setPhase(int phase) {
        // Phase 1 and unknown phases select -1 without loading a flag set, so the minX..maxY
        // bounds keep their old values.
        switch (phase) {
            case 1:
                Skin.select(-1);
                return;
            // the deployment phases 3 and 4 frame the start cells (markPath) in skin 3
            case 2:
            case 3:
            case 4:
                Skin.select(3);
                loadFlagSet(3);
                return;
            case 21:
            case 24:
                Skin.select(1);
                loadFlagSet(1);
                return;
            case 22:
                Skin.select(0);
                loadFlagSet(0);
                return;
            case 23:
                Skin.select(2);
                loadFlagSet(2);
                return;
        }
        Skin.select(-1);
    }

    /**
     * Clears flag 128 from every cell of the route around center.
     */
    final void unmarkRoute(ShortPoint center, Route route, short flags) {
        // The flags argument is ignored. -129 clears bit 128 only on on-map cells.
        ObjectCursor cursor = route.pointIterator();
        while (cursor.hasNext()) {
            ShortPoint point = (ShortPoint)cursor.next();
            int x = center.x + point.x;
            int y = center.y + point.y;
            andCellIfInBounds(x, y, -129);
        }
    }

    /**
     * Draws the visible cells that match the current flag set.
     */
    final void draw() {
        if (!Skin.isEnabled()) {
            return;
        }

        // The view is in pixels and cells are 16 px. For example, view.x=40 gives startX=2 and
        // screenX=32-40=-8.
        int startX = MapRenderer.state.scrollX / 16;
        int startY = MapRenderer.state.scrollY / 16;
        int endX = (MapRenderer.state.scrollX + MapRenderer.state.viewWidth - 1) / 16;
        int endY = (MapRenderer.state.scrollY + MapRenderer.state.viewHeight - 1) / 16;

        // Clamped to the bounds from loadFlagSet. If nothing matched, min is greater than max and
        // nothing is drawn.
        if (startX < minX) {
            startX = minX;
        }
        if (startY < minY) {
            startY = minY;
        }
        if (endX > maxX) {
            endX = maxX;
        }
        if (endY > maxY) {
            endY = maxY;
        }

        int[] masks = Skin.current().masks;
        int screenY = (startY << 4) - MapRenderer.state.scrollY;
        drawCount++;

        int y = startY;
        while (y <= endY) {
            int screenX = (startX << 4) - MapRenderer.state.scrollX;
            int x = startX;
            while (x <= endX) {
                int flags = cellOrZero(x, y);
                int k = 0;
                // masks holds pairs of (mask, palette index), and the first matching pair wins.
                // The do-while tests pair 0 even when count is 0.
                do {
                    if ((masks[k] & flags) == masks[k]) {
                        int[] palette = Skin.palettes[masks[k + 1]];
                        UiRenderer.setDrawColor(palette[8]);
                        // A 14-px outline with open corners around a 13×13 fill leaves a 2-px gap
                        // between neighbouring cells.
                        UiRenderer.drawLine(GameCanvas.graphics, screenX + 1, screenY, screenX + 1 + 12, screenY);
                        UiRenderer.drawLine(GameCanvas.graphics, screenX, screenY + 1, screenX, screenY + 1 + 12);
                        UiRenderer.drawLine(GameCanvas.graphics, screenX + 1, screenY + 14, screenX + 1 + 12, screenY + 14);
                        UiRenderer.drawLine(GameCanvas.graphics, screenX + 14, screenY + 1, screenX + 14, screenY + 1 + 12);
                        UiRenderer.setDrawColor(palette[9]);
                        UiRenderer.resetFlags(0);
                        UiRenderer.fillAlphaRect(screenX + 1, screenY + 1, 13, 13, palette[9], 0);
                        UiRenderer.resetFlags(0);
                        break;
                    }
                    k += 2;
                } while (k < Skin.current().count);
                x++;
                screenX += 16;
            }
            y++;
            screenY += 16;
        }
    }

    final void tick() {
        tickCount++;
    }

    /**
     * Draws a skin frame at each cell in the list.
     */
    static void markPath(VectorList path) {
        ObjectCursor cursor = path.newCursor();
        ShortPoint point = new ShortPoint(0, 0);
        while (cursor.hasNext()) {
            // Each start cell is turned into its screen position and framed in the colours of the
            // selected skin.
            point = MapRenderer.copyToScreen(point, (ShortPoint)cursor.next());
            Skin.instance.draw(point.x, point.y, 65535);
        }
    }

    /**
     * Finds a target cell within the unit's range, turning through up to 4 directions.
     * @param out receives the cell
     * @param outDir receives the direction in [0]
     * @return out
     */
    final ShortPoint findTarget(PlayerCharacter player, ShortPoint out, int[] outDir) {
        ShortPoint point = new ShortPoint(0, 0);
        ShortPoint fallback = new ShortPoint(0, 0);
        ShortPoint anchorBuf = new ShortPoint(0, 0);
        Route range = player.currentSkill.primary;
        int dir = player.direction;
        ShortPoint anchor = player.fillPosition(anchorBuf);
        RoutePointCursor iter = (RoutePointCursor)range.pointIterator();
        // Tries the current direction, then follows nextDir, for at most 4 directions in total.
        int triesLeft = 4;
        int foundDir = dir;
        boolean found = false;
        fallback.x = -1;

        while (true) {
            search: {
                if (iter.inner.hasNext()) {
                    ShortPoint offset = (ShortPoint)iter.next();
                    point.x = offset.x;
                    point.y = offset.y;
                    int phase = iter.phase();
                    // Offsets with phase 4 apply in every direction, and the rest only in the
                    // current one.
                    if (phase != dir && phase != 4) {
                        continue;
                    }
                    point = Vectors.addTo(point, anchor.x, anchor.y);

                    Entity target;
                    // A candidate needs bit 64 or the player's own anchor cell, plus an entity on
                    // that cell.
                    if (((0x40 & (inBounds(point) ? cellOf(point) : 0)) != 0
                            || anchor.x == point.x && anchor.y == point.y)
                            && (target = ObjectManager.instance.findAt(point.x, point.y)) != null) {
                        Skill stats = player.currentSkill;
                        int action = stats.getTargetRelation();
                        // Target type 5 accepts any entity without calling checkCondition.
                        if (stats.getTargetCondition() == 5 || player.checkCondition(action, target, stats)) {
                            found = true;
                            foundDir = dir;
                            break search;
                        }
                    }

                    // The first cell on the map is kept as a fallback.
                    if (fallback.x == -1 && inBounds(point)) {
                        fallback.x = point.x;
                        fallback.y = point.y;
                        foundDir = dir;
                    }
                    continue;
                }
            }

            dir = nextDir[dir];
            iter.rewind();
            if (found || --triesLeft <= 0) {
                break;
            }
        }

        if (found) {
            out.x = point.x;
            out.y = point.y;
        } else {
            out.x = fallback.x;
            out.y = fallback.y;
        }
        outDir[0] = foundDir;
        return out;
    }

    /**
     * Works out the bounds of the cells that match flag set id.
     */
    private void loadFlagSet(int id) {
        int index = 0;

        int[] flagSets = Skin.flagSets[id];
        // flagSets[0] is the entry count, and the pairs start at index 1.
        int flagCount = flagSets[0];

        minX = mapWidth;
        minY = mapHeight;
        maxX = -1;
        maxY = -1;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int k = 0;
                short flags = cells[index];

                while (true) {
                    if ((flagSets[k + 1] & flags) == flagSets[k + 1]) {
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                        break;
                    }

                    k += 2;
                    if (k >= flagCount) {
                        break;
                    }
                }

                // Walks the cells in the same row-major order as y*mapWidth+x.
                index++;
            }
        }
    }

    /**
     * Whether the unit can reach the cell to with move type 3 or 4.
     */
    final boolean canApproach(ShortPoint from, ShortPoint to, PlayerCharacter unit, int moveType) {
        ShortPoint point = new ShortPoint(0, 0);

        switch (moveType) {
            case 3:
                point.x = from.x;
                point.y = from.y;

                for (;;) {
                    // Steps toward the target. A null result ends the walk as a success.
                    point = Vectors.stepToward(point, to);

                    if (point == null) {
                        return true;
                    }

                    int flags = cellOf(point);
                    // 65 = bit 1 (including off-map cells) | bit 64.
                    if ((flags & 65) != 0) {
                        return false;
                    }

                    if (Vectors.equalsVec(point, to)) {
                        // The destination must also fit the whole footprint against 69 = 1|4|64.
                        return canPlace(to.x, to.y, unit, 69);
                    }
                }
            case 4:
                return canPlace(to.x, to.y, unit, 69);
        }

        return false;
    }

    /**
     * Works out the next position when moving in direction dir.
     * @param current the current position, which receives the result
     * @return current
     */
    final ShortPoint moveStep(PlayerCharacter unit, Route route, int dir, ShortPoint current) {
        ShortPoint anchor = new ShortPoint(0, 0);
        ShortPoint next = new ShortPoint(0, 0);
        int dx = 0;
        int dy = 0;

        unit.fillPosition(anchor);

        // 0 up, 1 down, 2 left, 3 right. Any other value leaves dx=dy=0.
        switch (dir) {
            case 0:
                dy = -1;
                break;
            case 1:
                dy = 1;
                break;
            case 2:
                dx = -1;
                break;
            case 3:
                dx = 1;
                break;
        }

        next.x = current.x;
        next.y = current.y;
        next.x += dx;
        next.y += dy;

        if (hasFlags(next, 4096)) {
            current.x = next.x;
            current.y = next.y;
            unit.stepCount = route.indexOfPoint(Vectors.subtractVec(next, anchor));
        } else {
            int attemptCount = 0;

            while (true) {
                // Keeps going in the same direction, up to 10 more cells.
                next = Vectors.addTo(next, dx, dy);

                if (hasFlags(next, 4096)) {
                    current.x = next.x;
                    current.y = next.y;
                    unit.stepCount = route.indexOfPoint(Vectors.subtractVec(next, anchor));

                    StringBuffer sb = new StringBuffer("방향 에러!").append(unit.stepCount);
                    sb.toString();
                    break;
                }

                attemptCount++;
                if (attemptCount >= 10) {
                    ShortPoint optimal = new ShortPoint(100, 100);
                    int distance = 100000;

                    ShortPoint refPoint = new ShortPoint(0, 0);

                    next.x = current.x;
                    next.y = current.y;
                    ShortPoint diff = Vectors.subtractVec(next, anchor);

                    int index = 0;
                    while (index < route.points.size()) {
                        ShortPoint compare = (ShortPoint)route.points.get(index);
                        refPoint.x = compare.x;
                        refPoint.y = compare.y;

                        int refX = anchor.x + refPoint.x;
                        int refY = anchor.y + refPoint.y;

                        if (inBounds(refX, refY)) {
                            refPoint = Vectors.subtractVec(refPoint, diff);

                            int cost;
                            // Keeps only route points that lie ahead in the movement direction,
                            // and takes the one with the smallest |x|+|y|.
                            if ((dx > 0 && refPoint.x > 0 || dx < 0 && refPoint.x < 0
                                    || dy > 0 && refPoint.y > 0 || dy < 0 && refPoint.y < 0)
                                    && (cost = SeededRandomUtil.INSTANCE.absSum(refPoint)) < distance) {
                                distance = cost;
                                optimal.x = refPoint.x;
                                optimal.y = refPoint.y;
                            }
                        }

                        index++;
                    }

                    if (distance < 100000) {
                        ShortPoint moved = Vectors.addVec(optimal, diff);
                        ShortPoint newPos = Vectors.addVec(moved, anchor);
                        current.x = newPos.x;
                        current.y = newPos.y;
                        unit.stepCount = route.indexOfPoint(Vectors.subtractVec(newPos, anchor));
                    }

                    break;
                }
            }
        }

        return current;
    }

    static boolean isApproachType(int moveType) {
        // Must match the cases that canApproach handles.
        switch (moveType) {
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }
}
