/**
 * Holds an integer rectangle as origin plus size; the edge and centre getters derive from these
 * four fields, and the matching setters move the origin while keeping the size. read and write use
 * four shorts in the same order, so each reverses the other.
 */
public class Box {
	int x;
	int y;
	int width;
	int height;

	public Box() {
		this.setBounds(0, 0, 0, 0);
	}

	public Box(int x, int y, int width, int height) {
		this.setBounds(x, y, width, height);
	}

	void read(ByteReader reader) {
		x = reader.readShort();
		y = reader.readShort();
		width = reader.readShort();
		height = reader.readShort();
	}

	void write(ByteWriter writer) {
		writer.writeShort(x);
		writer.writeShort(y);
		writer.writeShort(width);
		writer.writeShort(height);
	}

	final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	final int getBottom() {
		return y + height;
	}

	final int getRight() {
		return x + width;
	}

	final int getCenterY() {
		return y + height / 2;
	}

	final int getCenterX() {
		return x + width / 2;
	}

	/**
	 * Integer division keeps this the inverse of getCenterY: with height 5, a centre of 12 gives y
	 * = 10, and getCenterY then returns 10 + 2 = 12.
	 */
	final void setCenterY(int value) {
		y = value - height / 2;
	}

	final void setCenterX(int value) {
		x = value - width / 2;
	}

	final void setBottom(int value) {
		y = value - height;
	}

	final void setRight(int value) {
		x = value - width;
	}

	final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
