// Accepts skills of one kind.
public final class UnitKindFilter extends Filter {

	/**
	 * Defaults to 0, so until it is set the filter accepts only skills of kind 0.
	 */
	int kind;

	/**
	 * Accepts only Skill objects whose kind equals the kind field. Any other object type fails the
	 * cast.
	 */
	final boolean accepts(Object object) {
		return ((Skill)object).getKind() == kind;
	}

}
