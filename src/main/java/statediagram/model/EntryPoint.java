/*
 * An Endpoints whose kind is KIND, which BaseState.isEntry tests.
 */
package statediagram.model;

/** An entry point pseudo-state. */
public class EntryPoint extends Endpoints {

	private static final long serialVersionUID = 1L;

	static final String KIND = "EntryPoint";

	public EntryPoint() {
		kind = KIND;
	}
}
