/// Sets a unit to animation state 9 at a frame and finishes at once.
public final class UnitPoseWidget extends Widget {

	private Entity entity;

	public UnitPoseWidget(PlayerCharacter unit, int frame) {
		 // Enabled, so Gamestate.removeFinished leaves it in the widget list.
		 enabled = true;

		entity = unit;

		entity.onStateChange(9);

		// frame is counted from the unit's direction
		entity.seekFrame(frame + entity.direction);
	}

	/**
	 * Finishes on the first check and leaves the unit in the pose; unlike UnitAnimationEffect it
	 * never restores state 0.
	 */
	final boolean isFinished() {
		return true;
	}

	final boolean update() {
		return true;
	}

}
