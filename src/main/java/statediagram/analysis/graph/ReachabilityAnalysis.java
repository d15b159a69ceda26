package statediagram.analysis.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Finds the states of a machine that no run can enter, starting from the initial state of the
 * top level, and the transitions that can never fire because they leave such a state.
 */
public class ReachabilityAnalysis {

	private final StateMachine machine;
	private final boolean hierarchical;
	private final Set<State> reached = new HashSet<State>();

	/**
	 * @param hierarchical true to let a state that is entered enter its parents and, when
	 *            composite, its initial state, and to let it take the transitions of its parents
	 */
	public ReachabilityAnalysis(StateMachine machine, boolean hierarchical) {
		this.machine = machine;
		this.hierarchical = hierarchical;
		Deque<State> open = new ArrayDeque<State>();
		// Starts from the default state of the top level only.
		enter(machine.getDefaultOf(machine.getHierarchy().getTop()), open);
		while (!open.isEmpty()) {
			State state = open.pop();
			// In hierarchical mode this walks up through the parents, so transitions of enclosing
			// states also count for the state; otherwise only its own are used.
			for (State s = state; s != null; s = hierarchical ? machine.getParent(s) : null) {
				for (Event e : machine.getOutgoingTransitions(s, null)) {
					enter(machine.findState(e.getTargetId()), open);
				}
			}
		}
	}

	private void enter(State state, Deque<State> open) {
		// A null (no parent, no default or unknown target) is ignored. A state already reached is
		// not entered again, which ends the recursion and the loop.
		if (state == null || !reached.add(state)) {
			return;
		}
		open.push(state);
		if (hierarchical) {
			enter(machine.getParent(state), open);
			enter(machine.getDefaultOf(state), open);
		}
	}

	/** The transitions that leave a state or choice that cannot be entered (initial states aside). */
	public List<Event> getUnreachable() {
		List<Event> result = new ArrayList<Event>();
		for (Event e : machine.getTransitions().getAll()) {
			State source = machine.findState(e.getOriginId());
			// Transitions whose source is not found, or is an initial state, are never listed.
			if (source != null && !source.isInitial() && !reached.contains(source)) {
				result.add(e);
			}
		}
		return result;
	}
}
