/// 타일 출발 - 도착 좌표 및 환경 변수 ( 동작종류, 코스트 )
public final class TileInfo {

	/// 출발 좌표
	ShortPoint from;

	/// 도착 좌표
	ShortPoint to;

	/// 필요한 최대 코스트
	int cost;

	/// 대상 유닛
	Unit unit = null;

	int pathId;

	// 초기화 해주는 함수
	TileInfo() {
		from = new ShortPoint(0, 0);
		to = new ShortPoint(0, 0);
	}

	// 위치 잡아주는 함수
	final void set(ShortPoint from2, ShortPoint to2, int cost2, Unit unit2) {
		// Copies the coordinates into its own points, so callers can reuse the points they passed
		// in.
		from.x = from2.x;
		from.y = from2.y;

		to.x = to2.x;
		to.y = to2.y;

		cost = cost2;

		// A null unit2 throws a NullPointerException here. pathId is never set by this method.
		unit = unit2.copy();
	}
}
