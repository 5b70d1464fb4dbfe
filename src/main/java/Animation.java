/// 애니메이션 관리
final class Animation {
	/// 애니메이션 번호
	int key;

	/// 애니메이션 카운터
	int stepCount;

	/// 총 애니메이션 개수
	AnimationStep[] steps;
}
