package statediagram.output;

/** The value a generated machine function starts its "event consumed" flag with. */
public interface EventResult {

	String value();

	/**
	 * Another name for value().
	 */
	default String getEvaluationCode() {
		return value();
	}
}
