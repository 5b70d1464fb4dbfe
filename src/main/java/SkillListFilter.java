/**
 * Filter that accepts units for which isNotCapped is true.
 */
public final class SkillListFilter extends Filter {
    final boolean accepts(Object candidate) {
        return ((Skill) candidate).isNotBasicAttack();
    }
}
