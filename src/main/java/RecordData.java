/**
 * Record with short id, count and extra fields and an int amount.
 */
final class RecordData {
	short id;
	short count;
	int amount;
	short extra;
}
