/// 음성 라인 처리
// The shop's state, not sound: its stock (primaryList, filled by script opcode 109 action 3),
// its exchange orders (secondaryList, script opcodes 111/112) and its title (pendingText).
public final class ShopState {

	/// 공용 인스턴스
	static ShopState instance = new ShopState();

	// 초기화
	static void reset() {
		// 대기 텍스트 비우기
		GameSession.sharedLists.pendingText = null;

		// 줄 리스트
		if (null != GameSession.sharedLists.primaryList) {
			// Runs on the old list before the new list replaces it.
			GameSession.sharedLists.primaryList.printDebug();
		}

		GameSession.sharedLists.secondaryList = null;

		// 줄 리스트 생성
		GameSession.sharedLists.primaryList = new VectorList();
		// 종류 1
		GameSession.sharedLists.primaryList.kind = 1;

		// printDebug 실행
		if (null != GameSession.sharedLists.secondaryList) {
			GameSession.sharedLists.secondaryList.printDebug();
		}

		GameSession.sharedLists.secondaryList = null;

		// 줄 리스트
		GameSession.sharedLists.secondaryList = new VectorList();
		// 종류 설정 1
		GameSession.sharedLists.secondaryList.kind = 1;
	}

	// 두 리스트를 종류별로 정리
	static void release() {
		// Requires reset to have run first, because both lists are used without null checks.
		GameSession.sharedLists.secondaryList.clearByKind();
		GameSession.sharedLists.primaryList.clearByKind();
	}

	/// 종류 설정후 리스트에 넣기
	static void play(int type) {
		// The new entry always goes to the primary list, never the secondary one.
		ItemStack unit = new ItemStack();

		// 정보 넣기
		unit.setType(type);

		// 리스트
		GameSession.sharedLists.primaryList.add(unit);
	}

	/// 해당하는 키값 0 인 데이터 모으기
	final VectorList firstCategoryStock() {
		// Collects primary-list entries whose key equals 0 through a filtered cursor. The list
		// itself is not changed.
		VectorList result;
		ObjectCursor cursor = GameSession.sharedLists.primaryList.newCursor();
		ShopTabMatcher matcher = new ShopTabMatcher();
		matcher.tab = 0;

		FilteredIterator filtered = new FilteredIterator();
		filtered.setup(cursor, matcher);

		return result = VectorList.collect(filtered);
	}

	/// 해당하는 키값 1 인 데이터 모으기
	final VectorList secondCategoryStock() {
		VectorList result;
		ObjectCursor cursor = GameSession.sharedLists.primaryList.newCursor();
		ShopTabMatcher matcher = new ShopTabMatcher();
		matcher.tab = 1;

		FilteredIterator filtered = new FilteredIterator();
		filtered.setup(cursor, matcher);

		return result = VectorList.collect(filtered);
	}

	/// 새 슬롯을 만들어 두번째 리스트에 추가
	static void recordOrder(int kind, TextBuilder labelText, int slot,
			TextBuilder prevText) {
		// 슬롯 객체 생성
		OrderSlot order = new OrderSlot();

		// 종류 설정
		order.iconFrame = kind;

		// 제목
		order.nameText = labelText;

		// 슬롯 번호
		order.percent = slot;

		// 이전 텍스트
		order.nextDescription = prevText;

		// A new slot has no current text, and id -1 marks it as not yet bound to a script slot.
		order.description = null;

		order.flagId = -1;

		// 음성라인 추가
		GameSession.sharedLists.secondaryList.add(order);
	}

	/// 마지막 슬롯의 위치와 텍스트를 업데이트
	static void recordOrder(int slot, int costItemId, int costCount, int rewardItemId,
			int rewardCount, TextBuilder text) {

		// 마지막 행
		OrderSlot order = (OrderSlot)GameSession.sharedLists.secondaryList.last();

		GameSession.sharedLists.secondaryList.isEmpty();

		// 슬롯
		order.flagId = slot;
		// x위치
		order.costItemId = costItemId;
		// y위치
		order.costCount = costCount;
		// 넓이
		order.rewardItemId = rewardItemId;
		// 높이
		order.rewardCount = rewardCount;
		// 현재 텍스트
		order.description = text;

		// 스크립트 값이 1이면 슬롯 해제, 아니면 텍스트 교체
		if (ScriptInterpreter.instance.getValue(order.flagId) == 1) {
			order.flagId = -1;
			return;
		}

		order.description = order.nextDescription;
		order.nextDescription = text;
	}

	/// 두번째 리스트 리턴 함수
	static VectorList listOrders() {
		VectorList recordList;
		return recordList = GameSession.sharedLists.secondaryList;
	}

	// 대기 텍스트 설정
	static void play(TextBuilder title) {
		GameSession.sharedLists.pendingText = title;
	}

	// 대기 텍스트 가져오기
	static TextBuilder getTitle() {
		return GameSession.sharedLists.pendingText;
	}
}
