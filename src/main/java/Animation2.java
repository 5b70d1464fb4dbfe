final class Animation2 {
	boolean active;
	int count;
	int index;
	int[] masks;
}
