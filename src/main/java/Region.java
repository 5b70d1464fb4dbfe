/// 지역 영역 정보
final class Region {

	/// 구분자
	int id;

	/**
	 * Plain per-region flags, identified by id.
	 */
	boolean solid;

	boolean blocked;

	boolean visible;

}
