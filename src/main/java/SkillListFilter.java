/**
 * Filter that accepts every skill but the basic attack (isNotBasicAttack).
 */
public final class SkillListFilter extends Filter {
    /**
     * The cast is unchecked, so a candidate that is not a Skill throws ClassCastException.
     */
    final boolean accepts(Object candidate) {
        return ((Skill) candidate).isNotBasicAttack();
    }
}
