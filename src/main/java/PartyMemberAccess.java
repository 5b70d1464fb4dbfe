/**
 * Gives menus index-based reads into the PartyRoster members, each cast to PlayerCharacter: stats
 * by id, names, titles, portraits, equipment, skills and a class history list. Some calls take an
 * explicit index; others use currentMember, set by setCurrent. getEntryList also leaves a count in
 * ClassHistoryEntry.selectedIndex, which getCurrentIndex returns.
 */
public final class PartyMemberAccess {
	
	private int currentMember;
	
	final void drawPortrait(final int memberIndex, final int x, final int y, final boolean flag) {
		memberAt(memberIndex).showFrame(x, y);
	}
	
	static PartyMemberAccess instance = new PartyMemberAccess();
	
	static int getCurrentIndex() {
		return ClassHistoryEntry.selectedIndex;
	}
	
	final int getAttribute(final int memberIndex, final int statId) {
		final Entity actor = memberAt(memberIndex);
		// The status page shows the current block (base plus equipment). Its fields are named as
		// EquipStatCalculator fills them from the item formats (GameData.statFormats): critical
		// holds defense, special magic defense, resistance speed, endurance luck and defense the
		// critical rate.
		switch (statId) {
			case 0: return actor.stats.hp;
			case 1: return actor.stats.current.maxHp;
			case 2: return actor.stats.mp;
			case 3: return actor.stats.current.maxMp;
			case 4: return actor.stats.exp;
			// Id 5 always reports 100.
			case 5: return 100;
			case 6: return actor.stats.current.attackMax;
			case 7: return actor.stats.current.critical;
			case 8: return actor.stats.current.magicMax;
			case 9: return actor.stats.current.special;
			case 10: return actor.stats.current.resistance;
			case 11: return actor.stats.current.hitRate;
			case 12: return actor.stats.current.evasion;
			case 13: return actor.stats.current.endurance;
			case 14: return actor.stats.current.defense;
			// Any other id gives a random number below 1000.
			default: return SeededRandomUtil.INSTANCE.nextInt(1000);
		}
	}
	
	final TextBuilder getTitle(final int memberIndex) {
		return memberAt(memberIndex).buildPartyList();
	}
	
	final VectorList getCandidateList(final int index) {
		return memberAt(currentMember).queryEquippable(index);
	}
	
	final VectorList getEntryList() {
		final PlayerCharacter actor = memberAt(currentMember);
		int entryId = 0;
		final byte[] history = actor.recentHistory;
		final VectorList entries = new VectorList();
		entries.kind = 1;
		final byte firstEntry = history[0];
		// Ends as the number of entries added from iconA, e.g. 3 when columns 2..4 hold values.
		ClassHistoryEntry.selectedIndex = 0;
		
			// Reads columns 2 onward of iconA's row for the first history byte, stopping at the
			// last column, a missing cell or a value of -1.
			for (int i = 2; i < ClassHistoryEntry.iconA.columnCount && ClassHistoryEntry.iconA.hasCell(firstEntry, i)
							   && (entryId = ClassHistoryEntry.iconA.getUnsignedValue(firstEntry, i)) != -1; i++) {
				final ClassHistoryEntry icon = new ClassHistoryEntry();
				icon.index = entryId;
				icon.title = ClassHistoryEntry.classNameOf(entryId);
				entries.add(icon);
				ClassHistoryEntry.selectedIndex++;
			}
	
		// Then adds one entry per history byte up to a -1 terminator, which history must contain.
		for (int i = 0; (entryId = history[i]) != -1; i++) {
			final ClassHistoryEntry icon = new ClassHistoryEntry();
			icon.index = entryId;
			icon.title = ClassHistoryEntry.classNameOf(entryId);
			entries.add(icon);
		}
		return entries;
	}
	
	
	final VectorList getSkillList(final int index) {
		final PlayerCharacter actor = memberAt(index);
		final SkillSet cs = EquipStatCalculator.getSkills(actor);
		final SkillListFilter matcher = new SkillListFilter();
		final FilteredIterator items = new FilteredIterator();
		// Only skills that SkillListFilter accepts reach the new list.
		items.setup(cs.skills.newCursor(), matcher);
		return VectorList.collect(items);
	}
	
	static int getMoney() {
		return Inventory.getMoney();
	}
	
	final PlayerCharacter getCurrentMember() {
		return memberAt(currentMember);
	
	}
	
	final ItemStack getEquippedItem(final int index) {
		return memberAt(currentMember).getEquipped(index);
	
	}
	
	final TextBuilder getName(final int index) {
		return memberAt(index).getDisplayName();
	}
	
	final void setCurrent(final int index) {
		memberAt(index);
		currentMember = index;
	
	}
	
	/**
	 * A roster entry of another type would throw ClassCastException here.
	 */
	private static PlayerCharacter memberAt(final int index) {
		return (PlayerCharacter)PartyRoster.instance.members.get(index);
	}
	
	static int getMemberCount() {
		return PartyRoster.instance.members.size();
	}
}
