public class Widget {

	static VectorList manager;

	boolean enabled = false;

	Widget() {}

	/**
	 * Despite the name, this removes the widget if it is already in the manager and never adds it.
	 */
	static void registerIfNew(Widget widget) {
		if (manager.indexOfFrom(widget, 0) >= 0) manager.remove(widget);
	}

	/**
	 * Start is possible only when at least one widget is registered.
	 */
	static boolean canStart() {
		if (manager.isEmpty()) return false;
		return true;
	}

	void writeState(ByteWriter writer) {
		writer.writeBoolean(enabled);
	}

	void readState(ByteReader reader) {
		enabled = reader.readBoolean();
	}

	boolean isVisible() {
		return true;
	}

	boolean isSelectable() {
		return true;
	}

}
