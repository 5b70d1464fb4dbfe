/**
 * Base object filter whose accepts rejects everything; subclasses like UnitKindFilter override
 * accepts to pick matches.
 */
public class Filter {

	boolean accepts(Object object) {
		return false;
	}

}
