/**
 * Plain holder of local int values, a count, positions and flags.
 */
final class Frame {

	int[] localVars;
	int localCount;
	short position;
	short tag;
	short scriptId;
	byte blockDepth;
	byte mode;
	byte entryIndex;
	boolean suspended;
}
