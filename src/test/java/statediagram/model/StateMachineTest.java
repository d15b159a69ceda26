/*
 * Builds machines through ModelBuilder and checks how StateMachine removes states with their
 * children, choices and transitions, refuses duplicate node ids, and finds and detaches regions,
 * including regions nested inside regions.
 */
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

	private final ModelBuilder b = new ModelBuilder(m);

	@Test
	void removingAStateTakesItsChildrenChoicesAndTransitions() throws Exception {
		Endpoints idle = b.state(b.top(), "Idle");
		Endpoints busy = b.state(b.top(), "Busy");
		Endpoints inner = b.state(busy, "Inner");
		Choice c = new Choice();
		c.setId("C-id");
		c.setName("C");
		c.setParent(busy);
		m.addChoice(c);
		b.go(idle, c, "evIn");
		Event loop = b.go(idle, idle, "evLoop");

		// With false, Busy stays while its child, the choice parented to it and the transition
		// into that choice go; the unrelated self-loop remains.
		m.removeState(busy, false);
		assertSame(busy, m.findState("Busy"));
		assertNull(m.findState("Inner"));
		assertNull(m.findChoice("C"));
		assertEquals(List.of(loop), m.getTransitions().getAll());

		b.go(idle, busy, "evBusy");
		// With true, Busy and the evBusy transition into it are removed too, and Inner is left
		// without a parent.
		m.removeState(busy, true);
		assertEquals(List.of(idle), m.getHierarchy().getRootStates());
		assertEquals(1, m.getTransitions().getAll().size());
		assertNull(inner.getParent());
		// A node whose id is already present is refused.
		Endpoints twin = new Endpoints();
		twin.setId(idle.getId());
		assertThrows(CodeGenException.class, () -> m.getNodes().addNode(twin));
	}

	@Test
	void regionsAreFoundThroughTheRootAndDetachedWithTheirInnerRegions() throws Exception {
		Endpoints both = b.state(b.top(), "Both");
		NestedStateMachine left = b.region(both, "Left");
		Endpoints on = new ModelBuilder(left).state(left.getHierarchy().getTop(), "On");
		// Deep belongs to On, which lies in region Left, yet it is registered on the top machine
		// m.
		NestedStateMachine deep = b.region(on, "Deep");
		Endpoints low = new ModelBuilder(deep).state(deep.getHierarchy().getTop(), "Low");

		assertSame(left, m.getOwnerOf(on));
		assertSame(deep, m.getOwnerOf(low));
		assertSame(on, low.getParent().getParent(), "a region's root state has the owning state as parent");
		// States from nested regions are included in the name list.
		assertEquals(List.of("Both", "On", "Low"), m.getAllStateNames(true));
		assertSame(on, m.lookupState("On", m));

		// On does not own Left, so detaching Left from On throws.
		assertThrows(CodeGenException.class, () -> m.detachRegion(on, left));
		// Detaching Left also removes the nested Deep, so m ends up with no regions and only
		// Both's name.
		m.detachRegion(both, left);
		assertTrue(m.getRegions().isEmpty());
		assertEquals(List.of("Both"), m.getAllStateNames(true));
	}
}
