/**
 * A list of Skills, one per typeId, kept sorted again after every change.
 */
public final class SkillSet
{

    VectorList skills;

    /**
     * Called after every add or level gain, so callers can rely on the list being sorted between
     * changes.
     */
    final void sortSkills()
    {
        SeededRandomUtil.INSTANCE.sortList(skills, 0);
    }

    final Skill getSkill(int idx)
    {
        return (Skill)skills.get(idx);
    }

    /**
     * Adds up every entry's totalLevel, walking from the last index down; an empty set gives 0.
     */
    final int totalLevel()
    {
        int total = 0;
        int i = skills.size();
        while(i-- > 0) 
        {
            Skill entry = getSkill(i);
            total += entry.totalLevel();
        }

        return total;
    }

    /**
     * An existing skill gains that many levels; a missing one is added at that level.
     */
    final void addSkillLevels(int typeId, int levels)
    {
        Skill existing;
        // Looking up by typeId first means this method never adds a second entry for a type
        // already held.
        if((existing = findSkill(typeId)) != null)
        {
            existing.gainLevel(levels);
        } else
        {
            Skill newEntry = new Skill();
            newEntry.init(typeId, levels, 0);
            skills.add(newEntry);
        }
        // Runs in both branches, so the list is sorted again even when only an existing skill's
        // level changed.
        sortSkills();
    }

    /**
     * Linear scan that returns the first entry with a matching typeId, or null when none matches.
     */
    final Skill findSkill(int typeId)
    {
        int count = skills.size();
        for(int i = 0; i < count; i++)
        {
            Skill entry = (Skill)skills.get(i);
            if(entry.typeId == typeId)
                return entry;
        }

        return null;
    }

    /**
     * Each call builds a new UnitKindFilter and iterator over the current list.
     */
    final ObjectCursor walkerFor(int kind) {
        UnitKindFilter kindFilter = new UnitKindFilter();
        kindFilter.kind = kind;
        FilteredIterator walker = new FilteredIterator();
        walker.setup(skills.newCursor(), kindFilter);
        return walker;
    }

    public SkillSet()
    {
        // skills is null until loadInitialSkills runs, and every other method would throw before
        // then.
        skills = null;
    }

    /**
     * Always gives a fresh empty list first, so 255 yields no skills rather than leaving the old
     * ones.
     */
    final void loadInitialSkills(int row)
    {
        int idx = 0;
        skills = new VectorList();
        skills.kind = 1;
        
        if(row == 255)
            return;

        // Records are read as typeId, level pairs until a 255 typeId or the end of the row.
        while(row < LookupTables.unitSkills.length && idx < LookupTables.unitSkills[row].length)
        {
            int typeId = Integer.parseInt(LookupTables.unitSkills[row][idx++]);
            // Negative values stand for signed bytes and are shifted back into the 0..255 range.
            if(typeId < 0)
                typeId += 256;
            if(typeId == 255)
                break;
            
            int level = Integer.parseInt(LookupTables.unitSkills[row][idx++]);
            // Same signed-byte adjustment as for typeId: -56 becomes 200.
            if(level < 0) level += 256;
            Skill skill = new Skill();
            skill.init(typeId, level, 0);
            skills.add(skill);
        }

    }
}
