package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import codegen.CodeGenException;

/**
 * The state hierarchy of one machine: its root state, every state below it and its choices.
 * States of regions belong to the region's own hierarchy.
 */
public class Hierarchy implements Serializable {

	private static final long serialVersionUID = 1L;

	private final StateMachine machine;
	/**
	 * Set within the package, for a region by NestedStateMachine.init. The methods that walk the
	 * tree need it set.
	 */
	State top;
	final List<Choice> choices = new ArrayList<Choice>();

	Hierarchy(StateMachine machine) {
		this.machine = machine;
	}

	public State getTop() {
		return top;
	}

	public State rootState() {
		return getTop();
	}

	public State getRootState() {
		return getTop();
	}

	public State getDefaultState() {
		return getTop();
	}

	/** The top-level states: the children of the root state. */
	public List<State> getRootStates() {
		// The root's live list, not a copy.
		return top.getSubStates();
	}

	/** Every state below the root, parents before their children. */
	public List<State> getAllStates() {
		// Depth first, each parent before its children, without the root. Example: root with A
		// (children A1, A2) and B gives A, A1, A2, B.
		return getChildren(top, true);
	}

	public List<State> allStates() {
		return getAllStates();
	}

	public List<State> getStates() {
		return getAllStates();
	}

	public List<State> getStateList() {
		return getAllStates();
	}

	/**
	 * @param deep false for the direct children, true for all descendants
	 */
	public List<State> getChildren(State state, boolean deep) {
		List<State> result = new ArrayList<State>();
		for (State child : state.getSubStates()) {
			result.add(child);
			if (deep) {
				result.addAll(getChildren(child, true));
			}
		}
		return result;
	}

	public List<State> childStates(State state, boolean deep) {
		return getChildren(state, deep);
	}

	/** Fills the path from the state up to and including the root state. */
	public void pathTo(State state, List<State> path) {
		path.add(state);
		// Stops at the root even though a region's root has the owning state as parent, so the
		// path stays in this machine. It also stops at a state without a parent.
		while (state != top && state.getParent() != null) {
			state = state.getParent();
			path.add(state);
		}
	}

	public void addAncestors(State state, List<State> path) {
		pathTo(state, path);
	}

	public boolean hasHistory() {
		// Only states below the root are checked, not the root itself.
		return getAllStates().stream().anyMatch(State::isHistory);
	}

	public void collectOutgoing(State state, ArrayList<Event> result) {
		result.addAll(machine.getOutgoingTransitions(state, null));
	}

	public List<Choice> getChoices() {
		// A copy: changes to it do not reach the hierarchy.
		return new ArrayList<Choice>(choices);
	}

	/**
	 * Registers a new state with this machine; a state without a parent becomes a top-level
	 * state.
	 *
	 * @throws CodeGenException if the state has no id or another vertex has its id
	 */
	public void addNode(Endpoints state) throws CodeGenException {
		// Registering the same object again passes; a different vertex with the same id, or no id,
		// throws.
		State other = state.getId() == null ? null : machine.findState(state.getId());
		if (state.getId() == null || (other != null && other != state)) {
			throw new CodeGenException("State " + state.getName() + " needs an id of its own.");
		}
		// Only a parentless state moves under the root; a state with a parent keeps it.
		if (state.getParent() == null) {
			top.setEndpoint(state);
		}
	}

	/**
	 * Registers the initial state of the top level.
	 *
	 * @throws CodeGenException if the top level has one already
	 */
	public void addInitNode(Endpoints init) throws CodeGenException {
		addNode(init);
	}

	public State findNode(String key) {
		return machine.findState(key);
	}
}
