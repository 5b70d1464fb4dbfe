/// A unit's planned action: the tile it starts from, the tile it goes to, and what it does there.
public final class ActionPlan {

	ShortPoint from;

	ShortPoint to;

	/// Attack direction (0-3, 4 = none).
	int direction;

	/// A copy of the skill the action uses.
	Skill unit = null;

	/// Plan kind (10; 20 move; 30 move, then attack; 40 attack in place; 50).
	int kind;

	ActionPlan() {
		from = new ShortPoint(0, 0);
		to = new ShortPoint(0, 0);
	}

	final void set(ShortPoint from2, ShortPoint to2, int direction2, Skill unit2) {
		// Copies the coordinates into its own points, so callers can reuse the points they passed
		// in.
		from.x = from2.x;
		from.y = from2.y;

		to.x = to2.x;
		to.y = to2.y;

		direction = direction2;

		// A null unit2 throws a NullPointerException here. kind is never set by this method.
		unit = unit2.copy();
	}
}
