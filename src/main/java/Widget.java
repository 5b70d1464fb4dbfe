public class Widget {

	static VectorList activeWidgets;

	boolean enabled = false;

	Widget() {}

	/**
	 * Removes the widget if the list holds it.
	 */
	static void unregister(Widget widget) {
		if (activeWidgets.indexOfFrom(widget, 0) >= 0) activeWidgets.remove(widget);
	}

	/**
	 * True while at least one widget is registered.
	 */
	static boolean hasWidgets() {
		if (activeWidgets.isEmpty()) return false;
		return true;
	}

	void writeState(ByteWriter writer) {
		writer.writeBoolean(enabled);
	}

	void readState(ByteReader reader) {
		enabled = reader.readBoolean();
	}

	boolean update() {
		return true;
	}

	boolean isFinished() {
		return true;
	}

}
