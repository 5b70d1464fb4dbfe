/**
 * Holds pixel edges and short start and end coordinates of a rectangle.
 */
final class Bounds
{
	int left;
	int top;
	int right;
	int bottom;
	short startX;
	short startY;
	short endX;
	short endY;
}
