package statediagram.traversal;

import codegen.CodeGenException;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Walks a state hierarchy, parents before children, and goes on into regions from the root state
 * of each.
 */
public class HierarchyWalker {

	private final HierarchyVisitor visitor;

	public HierarchyWalker(HierarchyVisitor visitor) {
		this.visitor = visitor;
	}

	public void walk(State state, StateMachine machine) throws CodeGenException {
		// False from the visitor skips the whole subtree, the state's regions included.
		if (visitor.visit(state, machine)) {
			for (State child : state.getSubStates()) {
				walk(child, machine);
			}
			for (NestedStateMachine region : state.getRegions()) {
				// A region's states are visited with the region as their machine, not the outer
				// one.
				walk(region.getHierarchy().getTop(), region);
			}
		}
	}
}
