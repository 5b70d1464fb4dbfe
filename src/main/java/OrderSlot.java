/// 말하는 순서 슬롯 관리
/// An exchange order of the shop: enqueued by script command 111, completed by 112 (Audio.playSound).
public final class OrderSlot {

	/// 슬롯 제목
	TextBuilder nameText;

	/// 전에 출력되었던 문자 내용
	TextBuilder nextDescription;

	/// 현재 나올 문자 내용
	TextBuilder description;

	/// Percentage shown beside the name in the order list
	int percent;

	/// Script memory address of the redeemed flag (0 open, 1 done); -1 when already done
	int flagId;

	/// Icon frame of the order
	int iconFrame;

	/// Item type and count taken when the order is redeemed
	int costItemId, costCount;

	/// Item type and count given when the order is redeemed
	int rewardItemId;

	int rewardCount;
}
