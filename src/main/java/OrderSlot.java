/// An exchange order of the shop: enqueued by script command 111, completed by 112 (ShopState.recordOrder).
public final class OrderSlot {

	/// Name of the order in the list
	TextBuilder nameText;

	/// Text that replaces description once the order is redeemed
	TextBuilder nextDescription;

	/// Text shown for the order now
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
