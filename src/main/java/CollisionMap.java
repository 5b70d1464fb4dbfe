/**
 * 맵 셀 단위 비트 플래그를 관리하는 클래스.
 * 이 클래스는 다음을 담당:
 * 1. 셀 단위 비트 플래그 관리 (OR, AND, 읽기, 쓰기, 렌더링)
 * 2. 유닛 배치 가능 여부 확인
 * 3. 유닛 이동 위치 계산
 * 4. 가장 가까운 위치 탐색
 */
public final class CollisionMap {

    // 공용 인스턴스
    static CollisionMap instance = new CollisionMap();

    // 각 방향(0: 상, 1: 하, 2: 좌, 3: 우)의 반대 방향
    private static int[] oppositeDirs;
    // 다음으로 검사할 방향
    private static int[] nextDir;

    // 맵 크기
    private int mapWidth;
    private int mapHeight;

    // 저장/불러오기에만 쓰이는 값
    private int reserved;
    private int reserved2;

    // 현재 플래그 세트에 해당하는 셀 범위
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int tickCount;

    // 셀 플래그
    private short[] cells;

    /**
     * Not read by any code shown here.
     */
    private int[] weights = {50, 50, 60, 60, 70, 70, 80, 80, 70, 70, 60, 60};

    private int drawCount = 0;

    // 초기화블록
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

        int[] order = new int[5];
        order[0] = 3;
        order[1] = 2;
        order[3] = 1;
        order[4] = 4;
    }

    // 반대 방향
    static int oppositeDir(int dir) {
        return oppositeDirs[dir];
    }

    // 초기화
    final void reset() {
        Skin.init();

        tickCount = 0;

        // 충돌 맵 버퍼 생성
        cells = new short[10000];
    }

    // 셀에 AND 연산 후 저장
    private int andCell(int x, int y, int mask) {
        int value = cellAt(x, y);
        value &= mask;

        // 기존 값과 마스크 AND 연산하고 저장
        setCell(x, y, value);

        return value;
    }

    // 셀 값 조회 (범위 밖이면 1)
    private int cellAt(int x, int y) {
        // Off-map cells read as 1, so mask tests treat them as flag 1 being set.
        if (!inBounds(x, y))
            return 1;
        return cells[(y * this.mapWidth + x)];
    }

    // 셀 값 저장
    final void setCell(int x, int y, int value) {
        // Row-major indexing. x is not checked against the width, so x must be in bounds.
        cells[(y * this.mapWidth + x)] = (short)value;
    }

    // 좌표가 맵 안에 있는지 확인
    private boolean inBounds(int x, int y) {
        if ((x < 0) || (x >= this.mapWidth) || (y < 0) || (y >= this.mapHeight))
            return false;
        return true;
    }

    // 엔티티가 차지하는 셀에서 64 플래그 제거
    final void clearFootprint(Entity entity) {
        // 앵커 위치 계산용
        ShortPoint refPoint = new ShortPoint(0, 0);

        ShortPoint[] footprint = entity.currentFrames();

        // 앵커 위치
        refPoint = entity.fillPosition(refPoint);

        short refX = refPoint.x;
        short refY = refPoint.y;
        // Stops before the last entry, matching the null terminator that canPlace and placeAt rely
        // on. -65 clears only bit 64.
        for (int i = 0; i < footprint.length - 1; i++) {
            andCell(refX + footprint[i].x, refY + footprint[i].y, -65);
        }
    }

    // 맵 크기를 바꾸고 모든 셀을 0으로 초기화
    final void resize(int width, int height) {

        // These strings are built but never used.
        String result = new StringBuffer(String.valueOf(width)).append("<=").append(100)
                .toString();

        String result2 = new StringBuffer(String.valueOf(height)).append("<=").append(100)
                .toString();

        this.mapWidth = width;
        this.mapHeight = height;

        // Only the first width*height cells are cleared, and the rest of the buffer is left as it
        // was.
        for (int i = 0, maxSize = width * height; i < maxSize; i++) {
            cells[i] = 0;
        }

    }

    // 해당 위치가 맵 안이고 플래그를 모두 가지고 있는지 확인
    final boolean hasFlags(ShortPoint pos, int flagMask) {
        if ((inBounds(pos.x, pos.y)) && ((flagMask & cellAt(pos.x, pos.y)) == flagMask))
            return true;
        return false;
    }

    // OR 연산 후 저장
    private int orCell(int x, int y, int value) {
        value = cellAt(x, y) | value;

        setCell(x, y, value);

        return value;
    }

    // 셀의 비트 플래그 조회
    final int cellOf(ShortPoint point) {
        return cellAt(point.x, point.y);
    }

    /**
     * 안전하게 셀 조회 (범위 밖이면 0 반환)
     * @param x X 좌표
     * @param y Y 좌표
     * @return 셀 플래그 (범위 밖이면 0)
     */
    private int cellOrZero(int x, int y) {
        if (inBounds(x, y)) return cellAt(x, y);
        return 0;
    }

    /**
     * 좌표가 유효한지 확인
     * @param point 확인할 좌표
     * @return 좌표가 맵 경계 내부이면 true
     */
    final boolean inBounds(ShortPoint point) {
        return inBounds(point.x, point.y);
    }

    /**
     * 셀 조회 후 AND 연산 후 저장
     * @param center 셀 좌표
     * @param mask AND 연산할 비트 마스크
     * @return 연산 후 셀 값
     */
    final int andCellOf(ShortPoint center, int mask) {
        int value = cellOf(center);
        value &= mask;

        // An off-map point returns 1&mask and writes nothing.
        if (!inBounds(center)) {
            return value;
        }

        // 계산된 값을 다시 셀 좌표에 저장
        int value2 = value;
        ShortPoint point = center;
        CollisionMap map = this;

        map.setCell(point.x, point.y, value2);

        return value;
    }

    /**
     * 셀에 OR 연산 후 저장 (좌표 기반 버전)
     * @param center 셀 좌표
     * @param flagMask OR 연산할 비트 마스크
     */
    final void orCellOf(ShortPoint center, int flagMask) {
        orCell(center.x, center.y, flagMask);
    }

    /**
     * 오프셋 목록을 기준으로 OR 연산 (유효 좌표만)
     * @param center 기준 좌표
     * @param modifier 오프셋 목록
     * @param flagMask OR 연산할 비트 마스크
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
     * 오프셋 기준으로 AND 연산
     * @param base 기준 좌표
     * @param offsets 오프셋 목록
     * @param mask AND 연산할 비트 마스크
     */
    final void andOffsets(ShortPoint base, ObjectCursor offsets, int mask) {
        while (offsets.hasNext()) {
            ShortPoint offset = (ShortPoint)offsets.next();
            andCell(base.x + offset.x, base.y + offset.y, mask);
        }
    }

    /**
     * 오프셋 기준 AND 연산 (유효 좌표만)
     * @param center 기준 좌표
     * @param offsets 오프셋 목록
     * @param mask AND 연산할 비트 마스크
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
     * 셀에 대해 AND 연산을 유효 좌표만 처리
     * @param x X 좌표
     * @param y Y 좌표
     * @param mask AND 마스크
     */
    private void andCellIfInBounds(int x, int y, int mask) {
        if (inBounds(x, y)) {
            andCell(x, y, mask);
        }
    }

    /**
     * 현재 셀의 모든 플래그 확인
     * @param point 확인할 위치
     * @param mask 확인할 플래그
     * @return 플래그가 모두 설정되어 있으면 true
     */
    final boolean matchesMask(ShortPoint point, int mask) {
        if ((mask & cellAt(point.x, point.y)) == mask)
            return true;
        return false;
    }

    /**
     * 목표에 가장 가까운 도달 가능 위치 찾기
     *
     * @param result 결과 좌표 배열 ([0]: 도착 위치, [1]: 도착 위치에서 오프셋을 뺀 위치)
     * @param direction 찾지 못했을 때 돌려줄 방향 값
     * @param goal 목표 좌표
     * @param start 시작 좌표
     * @param word 기준 오프셋 경로
     * @param occupancy 방향별 오프셋 경로
     * @param maxCost 사용하지 않음
     * @return 찾은 방향 또는 -1
     */
    final int findPath(ShortPoint[] result, int direction, ShortPoint goal,
                       ShortPoint start, Route baseRoute, Route[] phaseRoutes, int maxCost) {

        // 작업용 좌표 객체
        ShortPoint point1 = new ShortPoint(start.x, start.y);
        ShortPoint retPoint1 = new ShortPoint(result[0].x, result[0].y);
        ShortPoint retPoint2 = new ShortPoint(result[1].x, result[1].y);

        // 방향 반복자 배열 (5개 방향)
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

        // 지금까지 가장 가까운 거리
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
                RoutePointCursor dirIter = (RoutePointCursor)iteratorList[phase];
                if (!dirIter.inner.hasNext()) {
                    break;
                }

                ShortPoint offset2 = (ShortPoint)iteratorList[phase].next();

                point1.x = (short)(start.x + offset.x + offset2.x);
                point1.y = (short)(start.y + offset.y + offset2.y);

                // 16 플래그가 없으면 다음 오프셋으로
                if (!hasFlags(point1, 16)) {
                    continue;
                }

                // 거리 계산 (목적지와의 거리)
                int distance = SeededRandomUtil.INSTANCE.distanceBetween(goal, point1);

                // 10000 means nothing found yet. A distance of 0 ends both loops early.
                if (distance < remainingCost) {
                    // 더 가까우면 저장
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

        // 배열 정리
        index = 5;
        while (index-- > 0) {
            iteratorList[index] = null;
        }

        // 결과 저장
        result[0].x = retPoint1.x;
        result[0].y = retPoint1.y;
        result[1].x = retPoint2.x;
        result[1].y = retPoint2.y;

        // maxCost is never read. The result is -1 when no flag-16 cell was reached, and result
        // then holds its original values.
        return remainingCost < 10000 ? direction : -1;
    }

    /**
     * CollisionMap 직렬화
     * @param writer ByteWriter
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
            short value = cells[i];
            writer.writeShort(value);
        }

        Skin.write(writer);
    }

    /**
     * CollisionMap 역직렬화
     * @param reader ByteReader
     */
    final void read(ByteReader reader) {
        mapWidth = reader.readInt();
        mapHeight = reader.readInt();

        reserved = reader.readInt();
        reserved2 = reader.readInt();

        int length = mapWidth * mapHeight;

        // The cells buffer is not reallocated, so the stored size must fit in 10000.
        for (int i = 0; i < length; i++) {
            short value = reader.readShort();
            cells[i] = value;
        }

        Skin.read(reader);
    }

    /**
     * 유닛 배치 가능 여부 확인
     * @param x X 좌표
     * @param y Y 좌표
     * @param unit 유닛
     * @param mask 마스크
     * @return 배치 가능 여부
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
     * 유닛이 차지하는 셀에 64 플래그 설정
     * @param unit 유닛
     * @param hint 위치 힌트 (null이면 유닛의 앵커 위치)
     * @return 앵커 위치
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

            // Sets bit 64 on every footprint cell; markFootprint clears it again.
            orCell(baseX, baseY, 64);
        }

        return anchor;
    }

    /**
     * 종류에 맞는 플래그 세트 선택
     * @param dir 종류 값
     */
    final void setPhase(int phase) {
        // Kinds 1 and unknown values select -1 without loading a flag set, so the minX..maxY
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
     * 경로의 모든 셀에서 128 플래그 제거
     * @param center 기준 좌표
     * @param modifier 오프셋 경로
     * @param flags 사용하지 않음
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
     * 화면에 보이는 셀 중 플래그 세트에 맞는 셀을 그린다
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
                        // 테두리와 안쪽 채우기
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

    // 틱 증가
    final void tick() {
        tickCount++;
    }

    /**
     * 목록의 각 셀 위치에 스킨 테두리를 그린다
     * @param path 셀 좌표 목록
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
     * 유닛 사거리 안에서 대상 위치 찾기 (최대 4 방향 회전)
     * @param player 유닛
     * @param out 결과 좌표
     * @param outDir 결과 방향 ([0])
     * @return 결과 좌표
     */
    final ShortPoint findTarget(PlayerCharacter player, ShortPoint out, int[] outDir) {
        new ShortPoint(0, 0);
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

                    // 64 플래그가 있거나 자기 위치이고 엔티티가 있으면 대상 확인
                    Entity target;
                    // A candidate needs bit 64 or the player's own anchor cell, plus an entity on
                    // that cell.
                    if (((0x40 & (inBounds(point) ? cellOf(point) : 0)) != 0
                            || anchor.x == point.x && anchor.y == point.y)
                            && (target = ObjectManager.instance.findAt(point.x, point.y)) != null) {
                        Skill stats = player.currentSkill;
                        int action = stats.getTargetRelation();
                        // Target type 5 accepts any entity without calling canTarget.
                        if (stats.getTargetCondition() == 5 || player.checkCondition(action, target, stats)) {
                            found = true;
                            foundDir = dir;
                            break search;
                        }
                    }

                    // 첫 번째 맵 안 위치는 예비로 저장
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
     * 플래그 세트에 해당하는 셀 범위 계산
     * @param id 플래그 세트 ID
     */
    private void loadFlagSet(int id) {
        int index = 0;

        int[] flagSets = Skin.flagSets[id];
        // flagSets[0] is the entry count, and the pairs start at index 1.
        int flagCount = flagSets[0];

        // 범위 초기화
        minX = mapWidth;
        minY = mapHeight;
        maxX = -1;
        maxY = -1;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int k = 0;
                short flags = cells[index];

                while (true) {
                    int setFlag = flagSets[k + 1];
                    int expected = flagSets[k + 1];

                    if ((setFlag & flags) == expected) {
                        // 플래그 매칭 시 범위 업데이트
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
     * 이동 타입에 따라 목적지까지 접근 가능한지 확인
     * @param from 출발 좌표
     * @param to 도착 좌표
     * @param unit 유닛
     * @param moveType 이동 타입
     * @return 성공 여부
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
                        // 방해물 발견 → 경로 실패
                        return false;
                    }

                    boolean equals = Vectors.equalsVec(point, to);
                    if (equals) {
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
     * 주어진 방향으로 이동할 다음 위치 계산
     * @param unit 유닛
     * @param word 경로
     * @param byIndex 방향 (0: 상, 1: 하, 2: 좌, 3: 우)
     * @param current 현재 위치 (결과가 저장됨)
     * @return 새로운 위치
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

        // 이동 가능 여부 확인
        if (hasFlags(next, 4096)) {
            current.x = next.x;
            current.y = next.y;
            unit.stepCount = route.indexOfPoint(Vectors.subtractVec(next, anchor));
        } else {
            int attemptCount = 0;

            // 시도 카운트 (최대 10회)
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
                    // 최적 좌표 찾기
                    ShortPoint optimal = new ShortPoint(100, 100);
                    int distance = 100000;

                    ShortPoint refPoint = new ShortPoint(0, 0);
                    new ShortPoint(0, 0);

                    next.x = current.x;
                    next.y = current.y;
                    ShortPoint diff = Vectors.subtractVec(next, anchor);

                    // 루프: Route에서 최적 좌표 찾기
                    int index = 0;
                    while (index < route.points.size()) {
                        ShortPoint compare = (ShortPoint)route.points.get(index);
                        refPoint.x = compare.x;
                        refPoint.y = compare.y;

                        int refX = anchor.x + refPoint.x;
                        int refY = anchor.y + refPoint.y;

                        if (inBounds(refX, refY)) {
                            refPoint = Vectors.subtractVec(refPoint, diff);

                            // 이동 방향 쪽에 있는 좌표 중 가장 가까운 것을 고른다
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

                    // 이동 최적 위치 설정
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

    // 이동 타입 3, 4 여부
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
