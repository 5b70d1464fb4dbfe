// A first-in first-out queue of objects: the directions of a unit's planned steps (PlayerCharacter.mapRoute).

/**
 * Directions are enqueued in walking order and taken from the front; get(i) reads ahead without
 * taking.
 */
final class ObjectQueue extends VectorList {

	final void enqueue(Object item) {
		add(item);
	}

	/**
	 * Takes the oldest item; peek returns the same item without removing it.
	 */
	final Object dequeue() {
		Object head = first();
		removeAt(0);
		return head;
	}

	final Object peek() {
		return first();
	}
}
