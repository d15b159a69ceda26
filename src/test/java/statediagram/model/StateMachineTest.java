package statediagram.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import codegen.CodeGenException;

class StateMachineTest {

	private final StateMachine m = new StateMachine();

	private Endpoints add(StateMachine machine, State parent, String name) throws CodeGenException {
		Endpoints s = new Endpoints();
		s.setId(name + "-id");
		s.setName(name);
		parent.setEndpoint(s);
		machine.getNodes().addNode(s);
		return s;
	}

	private Event go(StateMachine machine, State from, State to) {
		Event e = new Event(from.getName() + "-" + to.getName());
		e.setSourceId(from.getId());
		e.setTargetId(to.getId());
		machine.getTransitions().addTransition(e);
		return e;
	}

	@Test
	void removingAStateTakesItsChildrenChoicesAndTransitions() throws Exception {
		State root = m.getHierarchy().getTop();
		Endpoints idle = add(m, root, "Idle");
		Endpoints busy = add(m, root, "Busy");
		Endpoints inner = add(m, busy, "Inner");
		Choice c = new Choice();
		c.setId("C-id");
		c.setName("C");
		c.setParent(busy);
		m.addChoice(c);
		Event in = go(m, idle, c);
		c.addTransitionRef(in.getId());
		go(m, idle, idle);

		m.removeState(busy, false);
		assertSame(busy, m.findState("Busy"));
		assertNull(m.findState("Inner"));
		assertNull(m.findChoice("C"));
		assertEquals(List.of("Idle-Idle"), m.getTransitions().getAll().stream().map(Event::getId).toList());

		go(m, idle, busy);
		m.removeState(busy, true);
		assertEquals(List.of(idle), m.getHierarchy().getRootStates());
		assertEquals(1, m.getTransitions().getAll().size());
		assertNull(inner.getParent());
		Endpoints twin = new Endpoints();
		twin.setId(idle.getId());
		assertThrows(CodeGenException.class, () -> m.getNodes().addNode(twin));
	}

	@Test
	void regionsAreFoundThroughTheRootAndDetachedWithTheirInnerRegions() throws Exception {
		Endpoints both = add(m, m.getHierarchy().getTop(), "Both");
		NestedStateMachine left = region(both, "Left");
		Endpoints on = add(left, left.getHierarchy().getTop(), "On");
		NestedStateMachine deep = region(on, "Deep");
		Endpoints low = add(deep, deep.getHierarchy().getTop(), "Low");

		assertSame(left, m.getOwnerOf(on));
		assertSame(deep, m.getOwnerOf(low));
		assertSame(on, low.getParent().getParent(), "a region's root state has the owning state as parent");
		assertEquals(List.of("Both", "On", "Low"), m.getAllStateNames(true));
		assertSame(on, m.lookupState("On", m));

		assertThrows(CodeGenException.class, () -> m.detachRegion(on, left));
		m.detachRegion(both, left);
		assertTrue(m.getRegions().isEmpty());
		assertEquals(List.of("Both"), m.getAllStateNames(true));
	}

	private NestedStateMachine region(Endpoints owner, String name) {
		NestedStateMachine r = new NestedStateMachine(owner, m);
		r.setId(name + "-id");
		r.setName(name);
		r.init(m);
		owner.setRegion(r);
		m.registerRegion(r);
		return r;
	}
}
