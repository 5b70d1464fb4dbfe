// A last-in first-out stack over VectorList: the script interpreter's saved frames and operands.
final class ObjectStack extends VectorList {

	final void push(Object obj) {
		this.add(obj);
	}

	/** Removes and returns the top element. */
	final Object pop() {
		// The top is the last element, so push and pop both work at the list's end.
		int top = this.size() - 1;
		Object obj = this.get(top);
		this.removeAt(top);
		return obj;
	}

	final void dispose() {
		this.clear();
	}
}
