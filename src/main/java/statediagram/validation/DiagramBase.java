/*
 * A serializable subclass of BaseState that adds no members of its own.
 */
package statediagram.validation;

import statediagram.model.BaseState;

public class DiagramBase extends BaseState {

	private static final long serialVersionUID = 1L;

}
