/// 지역 영역 정보
final class Region {

	/// 구분자
	int id;

	/**
	 * Plain per-region flags, identified by id.
	 */
	boolean active;

	boolean cleared;

	boolean visited;

	/** Set by script command 135 for its target stage. */
	boolean forced;

}
