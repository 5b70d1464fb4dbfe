/**
 * index -1 marks the pair as unset; offset starts at 0.
 */
final class IndexPair {
	int index = -1;
	int offset = 0;
}
