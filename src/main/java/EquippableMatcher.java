/**
 * Accepts an object, which must be an ItemStack, only when its bag category equals category and
 * owner can use it. Category 3 or higher is rejected. Kinds 11, 13, 14, 15 and 20 match outright.
 * Other listed kinds need owner to hold a Skill whose typeId maps from the kind, e.g. kind 6 needs
 * typeId 13, and unlisted kinds never match.
 */
public final class EquippableMatcher extends Filter {

	Entity owner;
	int category;

	final boolean accepts(final Object obj) {
		if (category == ((ItemStack) obj).getBagCategory()) {
			final ItemStack u = (ItemStack) obj;
			boolean count = false;
			if (u.getBagCategory() >= 3) count = false;
			else {
				int eqType = -1;
				switch (u.getKind()) {
					case 0:
						eqType = 9;
						break;
					case 6:
						eqType = 13;
						break;
					case 1:
						eqType = 10;
						break;
					case 2:
						eqType = 11;
						break;
					case 7:
						eqType = 14;
						break;
					case 3:
						eqType = 12;
						break;
					case 10:
						eqType = 15;
						break;
					case 12:
						eqType = 16;
						break;
					case 11:
					case 13:
					case 14:
					case 15:
					case 20:
						// these kinds always match
						count = true;
						break;
					default:
						break;
				}
				if (eqType != -1) {
					final ObjectCursor ec = EquipStatCalculator.getSkills(owner).skills.newCursor();
					boolean found = false;
					while (ec.hasNext()) {
						final Skill e = (Skill) ec.next();
						if (e.typeId == eqType) {
							found = true;
							break;
						}
					}
					count = found;
				}
			}
			if (count) return true;
		}
		return false;
	}
}
