/**
 * Plays a unit's state-9 animation from a given frame; isFinished reports when it ends and returns
 * a still-living unit to state 0.
 */
public final class UnitAnimationEffect extends Widget {

	private Entity unit;

	public UnitAnimationEffect(PlayerCharacter actor, int frame) {
		enabled = true;
		unit = actor;
		unit.onStateChange(9);
		// The unit's facing direction offsets the starting frame.
		unit.seekFrame(frame + unit.direction);
	}

	final boolean isFinished() {
		if (unit.isAtEnd() || unit.frameCount == 0) {
			if (unit.alive) unit.onStateChange(0);
			return true;
		}
		return false;
	}

	final boolean update() {
		return true;
	}
}
