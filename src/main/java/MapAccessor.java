public final class MapAccessor {
	
	private int currentMap;
	
	final void drawPortrait(final int mapIndex, final int curCount, final int target, final boolean flag) {
		final PlayerCharacter actor = lookupMap(mapIndex);
		actor.showFrame(curCount, target);		
	}
	
	static MapAccessor instance = new MapAccessor();
	
	static int getCurrentIndex() {
		return ClassHistoryEntry.selectedIndex;
	}
	
	final int getAttribute(final int mapIndex, final int statId) {
		final Entity actor = lookupMap(mapIndex);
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
			default: return SeededRandomUtil.INSTANCE.nextInt(1000);
		}
	}
	
	final TextBuilder getTitle(final int mapIndex) {
		final PlayerCharacter actor = lookupMap(mapIndex);
		return actor.buildPartyList();
	}
	
	final VectorList getCandidateList(final int index) {
		final PlayerCharacter actor = lookupMap(currentMap);
			return actor.queryEquippable(index);
	}
	
	final VectorList getEntryList() {
		final PlayerCharacter actor = lookupMap(currentMap);
		int r0 = 0;
		final byte[] eg = actor.recentHistory;
		final VectorList ar = new VectorList();
		ar.kind = 1;
		final byte mag = eg[0];
		ClassHistoryEntry.selectedIndex = 0;
		
			for (int i = 2; i < ClassHistoryEntry.iconA.columnCount && ClassHistoryEntry.iconA.hasCell(mag, i)
							   && (r0 = ClassHistoryEntry.iconA.getUnsignedValue(mag, i)) != -1; i++) {
				final ClassHistoryEntry icon = new ClassHistoryEntry();
				icon.index = r0;
				icon.title = ClassHistoryEntry.classNameOf(r0);
				ar.add(icon);
				ClassHistoryEntry.selectedIndex++;
			}
	
		for (int i = 0; (r0 = eg[i]) != -1; i++) {
			final ClassHistoryEntry icon = new ClassHistoryEntry();
			icon.index = r0;
			icon.title = ClassHistoryEntry.classNameOf(r0);
			ar.add(icon);
		}
		return ar;
	}
	
	
	final VectorList getSkillList(final int index) {
		final PlayerCharacter actor = lookupMap(index);
		final SkillSet cs = EquipStatCalculator.getSkills(actor);
		final SkillListFilter matcher = new SkillListFilter();
		final FilteredIterator items = new FilteredIterator();
		items.setup(cs.skills.newCursor(), matcher);
		return VectorList.collect(items);
	}
	
	static int getCount() {
		return Inventory.getMoney();
	}
	
	final PlayerCharacter getCurrentMap() {
		return lookupMap(currentMap);
	
	}
	
	final ItemStack getMapData(final int index) {
		final PlayerCharacter actor = lookupMap(currentMap);
		return actor.getEquipped(index);
	
	}
	
	final TextBuilder getName(final int index) {
		final PlayerCharacter actor = lookupMap(index);
		return actor.getDisplayName();
	}
	
	final void setCurrent(final int index) {
		lookupMap(index);
		currentMap = index;
	
	}
	
	private static PlayerCharacter lookupMap(final int index) {
		final PlayerCharacter actor = (PlayerCharacter)PartyRoster.instance.members.get(index);
		return actor;
	}
	
	static int getMapCount() {
		return PartyRoster.instance.members.size();
	}
}
