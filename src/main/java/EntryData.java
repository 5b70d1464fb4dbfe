/// 엔트리 데이터
final class EntryData {

	/// 키 번호
	int key;

	/// 시작 오프셋
	int offset;

	/// 길이
	int length;

}
