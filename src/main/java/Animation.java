/// One animation record of a SpriteSheet (SpriteSheet.readAnimation).
final class Animation {
	/// The animation's number; AnimatedSprite.seekByKey looks records up by it.
	int key;

	int stepCount;

	AnimationStep[] steps;
}
