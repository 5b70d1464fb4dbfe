/// 데이터 맞는 형식인지 체크
public final class UnitKindFilter extends Filter {

	int kind;

	/**
	 * Accepts only Unit objects whose kind equals the kind field. Any other object type fails the
	 * cast.
	 */
	final boolean accepts(Object object) {
		boolean result;
		return result = ((Skill)object).getKind() == kind;
	}

}
