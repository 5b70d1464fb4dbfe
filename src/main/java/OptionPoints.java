/**
 * A unit's option points (StatBlock.optionPoints): three short counters and an int one, saved in this order.
 */
final class OptionPoints {
	short permanent;
	short temporary;
	int secondary;
	short primary;
}
