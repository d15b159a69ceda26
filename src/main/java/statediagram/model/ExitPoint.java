/*
 * An Endpoints whose kind is KIND, which BaseState.isExitPoint tests.
 */
package statediagram.model;

/** An exit point pseudo-state. */
public class ExitPoint extends Endpoints {

	private static final long serialVersionUID = 1L;

	static final String KIND = "ExitPoint";

	public ExitPoint() {
		kind = KIND;
	}
}
