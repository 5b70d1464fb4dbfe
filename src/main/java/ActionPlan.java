/// 타일 출발 - 도착 좌표 및 환경 변수 ( 동작종류, 코스트 )
public final class ActionPlan {

	/// 출발 좌표
	ShortPoint from;

	/// 도착 좌표
	ShortPoint to;

	/// 공격 방향 (0-3, 4 = 방향 없음)
	int direction;

	/// 대상 유닛
	Skill unit = null;

	/// 계획 종류 (10, 20 이동, 30 이동 후 공격, 40 제자리 공격, 50)
	int kind;

	// 초기화 해주는 함수
	ActionPlan() {
		from = new ShortPoint(0, 0);
		to = new ShortPoint(0, 0);
	}

	// 위치 잡아주는 함수
	final void set(ShortPoint from2, ShortPoint to2, int direction2, Skill unit2) {
		// Copies the coordinates into its own points, so callers can reuse the points they passed
		// in.
		from.x = from2.x;
		from.y = from2.y;

		to.x = to2.x;
		to.y = to2.y;

		direction = direction2;

		// A null unit2 throws a NullPointerException here. kind is never set by this method.
		unit = unit2.copy();
	}
}
