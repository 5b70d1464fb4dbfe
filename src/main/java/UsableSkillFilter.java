/**
 * Filter that accepts the skills that the battle's skill list offers (isUsable).
 */
public final class UsableSkillFilter extends Filter {
    /**
     * Candidates must be Skill instances, or the cast throws.
     */
    final boolean accepts(Object candidate) {
        return ((Skill) candidate).isUsable();
    }
}
