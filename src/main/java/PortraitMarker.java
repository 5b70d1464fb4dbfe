/// A portrait marker of a script scene (command 26): a 28x28 portrait drawn at a screen position.
final class PortraitMarker {

	/// Row of PlayerCharacter.scriptTable whose portrait is drawn
	int spriteId;

	/// Screen position
	int x;

	/**
	 * Pairs with x as the portrait's screen position.
	 */
	int y;

}
