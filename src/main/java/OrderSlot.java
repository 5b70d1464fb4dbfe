/// 말하는 순서 슬롯 관리
public final class OrderSlot {

	/// 슬롯 제목
	TextBuilder labelText;

	/// 전에 출력되었던 문자 내용
	TextBuilder prevText;

	/// 현재 나올 문자 내용
	TextBuilder currentText;

	/// 슬롯 번호
	int slot;

	/// 현재 id
	int id;

	/// 동작 종류
	int kind;

	/// 위치 x y
	int x, y;

	/// 넓이
	int width;

	/// 높이
	int height;
}
