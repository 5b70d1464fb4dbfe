/// 플레이어 메뉴 창
public final class UnitPoseWidget extends Widget {

	/// 캐릭터
	private Entity entity;

	/// 생성자
	public UnitPoseWidget(PlayerCharacter unit, int frame) {
		 // Always selectable and visible, so it can take input as soon as it is created.
		 enabled = true;

		// 대상 캐릭터
		entity = unit;

		// 상태 9로 변경
		entity.onStateChange(9);

		// 현재 방향에 주어진 값을 더해 맞추자
		entity.seekFrame(frame + entity.direction);
	}

	final boolean isFinished() {
		return true;
	}

	final boolean update() {
		return true;
	}

}
