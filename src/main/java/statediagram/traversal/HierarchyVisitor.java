package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.model.State;
import statediagram.model.StateMachine;

/** Visits the states of a hierarchy, one call per state. */
public interface HierarchyVisitor {

	/**
	 * @param state the state visited
	 * @param stateMachine the machine or region that holds it
	 * @return true to go on into the state's children and regions
	 */
	boolean visit(State state, StateMachine stateMachine) throws CodeGenException;
}
