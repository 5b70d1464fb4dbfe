/**
 * imageIndex -1 marks the pair as unset; mirrored starts at 0.
 */
final class IndexPair {
	int imageIndex = -1;
	int mirrored = 0;
}
