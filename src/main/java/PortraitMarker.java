/// 엔트리 데이터
final class PortraitMarker {

	/// 키 번호
	int spriteId;

	/// 시작 오프셋
	int x;

	/// 길이
	int y;

}
