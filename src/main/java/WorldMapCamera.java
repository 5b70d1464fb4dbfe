/**
 * The world map camera: pending scroll target, saved target, and the clamp range of the view centre.
 */
final class WorldMapCamera
{
	/**
	 * After clampCamera these hold the remaining scroll offset, not a position.
	 */
	int targetX;
	int targetY;
	int savedX;
	int savedY;
	short minX;
	short minY;
	short rangeX;
	short rangeY;
}
