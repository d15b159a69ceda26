package statediagram.model;

import codegen.CodeGenException;

/** Builds a machine for tests through the model's own API, as the reader and the editor do. */
public class ModelBuilder {

	/**
	 * Shared by all builders so ids stay unique across a machine and its regions; addNode refuses
	 * a duplicate id.
	 */
	private static int ids;

	private final StateMachine machine;

	public ModelBuilder(StateMachine machine) {
		this.machine = machine;
	}

	public State top() {
		return machine.getHierarchy().getTop();
	}

	public Endpoints state(State parent, String name) throws CodeGenException {
		Endpoints s = new Endpoints();
		s.setId("s" + ids++);
		s.setName(name);
		parent.setEndpoint(s);
		machine.getNodes().addNode(s);
		return s;
	}

	public Endpoints initial(State parent) throws CodeGenException {
		// Initial states have no name.
		Endpoints s = state(parent, null);
		s.markInitial();
		return s;
	}

	public Choice choice(String name) {
		Choice c = new Choice();
		c.setId("c" + ids++);
		c.setName(name);
		machine.addChoice(c);
		return c;
	}

	public Event go(State from, State to, String event) {
		return go(from, to, event, null);
	}

	/** A transition; a choice at either end records it. */
	public Event go(State from, State to, String event, String guard) {
		Event e = new Event("t" + ids++);
		e.setSourceId(from.getId());
		e.setTargetId(to.getId());
		e.setEventName(event);
		e.setGuard(guard);
		machine.getTransitions().addTransition(e);
		// Both ends are checked, so a transition between two choices is recorded by both.
		if (from instanceof Choice c) {
			c.setTransitionId(e.getId());
		}
		if (to instanceof Choice c) {
			c.addTransitionRef(e.getId());
		}
		return e;
	}

	/** A region of the state, registered with this (top-level) machine. */
	public NestedStateMachine region(Endpoints owner, String name) {
		// Nested regions are registered with this builder's machine too, which is how the
		// top-level machine finds them.
		NestedStateMachine r = new NestedStateMachine(owner, machine);
		r.setId("r" + ids++);
		r.setName(name);
		r.init(machine);
		owner.setRegion(r);
		machine.registerRegion(r);
		return r;
	}
}
