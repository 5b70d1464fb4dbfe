final class Region {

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
