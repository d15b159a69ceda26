package statediagram.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.validation.StateDiagramChecker.CheckMode;

class StateDiagramCheckerTest {

	private int ids;

	private Endpoints state(StateMachine m, State parent, String name) throws CodeGenException {
		Endpoints s = new Endpoints();
		s.setId("id" + ids++);
		s.setName(name);
		parent.setEndpoint(s);
		m.getNodes().addNode(s);
		return s;
	}

	private Endpoints init(StateMachine m, State parent) throws CodeGenException {
		Endpoints s = state(m, parent, null);
		s.markInitial();
		return s;
	}

	private Event go(StateMachine m, State from, State to, String event, String guard) {
		Event e = new Event("t" + ids++);
		e.setSourceId(from.getId());
		e.setTargetId(to.getId());
		e.setEventName(event);
		e.setGuard(guard);
		m.getTransitions().addTransition(e);
		if (from instanceof Choice c) {
			c.setTransitionId(e.getId());
		}
		if (to instanceof Choice c) {
			c.addTransitionRef(e.getId());
		}
		return e;
	}

	private Choice choice(StateMachine m, String name) {
		Choice c = new Choice();
		c.setId("c" + ids++);
		c.setName(name);
		m.addChoice(c);
		return c;
	}

	/** Idle, a composite Running (Slow, Fast) and a choice Check with an 'else' branch. */
	private StateMachine machine() throws CodeGenException {
		StateMachine m = new StateMachine();
		State root = m.getHierarchy().getTop();
		Endpoints idle = state(m, root, "Idle");
		go(m, init(m, root), idle, null, null);
		Endpoints running = state(m, root, "Running");
		Endpoints slow = state(m, running, "Slow");
		Endpoints fast = state(m, running, "Fast");
		go(m, init(m, running), slow, null, null);
		go(m, slow, fast, "evFast", null);
		go(m, fast, slow, "evSlow", null);
		go(m, idle, running, "evStart", null);
		go(m, running, idle, "evStop", null);
		Choice check = choice(m, "Check");
		go(m, idle, check, "evCheck", null);
		go(m, check, running, null, "ready()");
		go(m, check, idle, null, "else");
		return m;
	}

	private String failure(StateMachine m) {
		return assertThrows(CodeGenException.class, () -> new StateDiagramChecker(m).report(CheckMode.ALL)).getMessage();
	}

	@Test
	void wellFormedMachineAndItsRegionPass() throws Exception {
		StateMachine m = machine();
		Endpoints both = state(m, m.getHierarchy().getTop(), "Both");
		go(m, m.findState("Idle"), both, "evBoth", null);
		go(m, both, m.findState("Idle"), "evDone", null);
		NestedStateMachine region = new NestedStateMachine(both, m);
		region.setId("r1");
		region.setName("Left");
		region.init(m);
		both.setRegion(region);
		m.registerRegion(region);
		State top = region.getHierarchy().getTop();
		Endpoints on = state(region, top, "On");
		go(region, init(region, top), on, null, null);
		go(region, on, state(region, top, "Off"), "evToggle", null);
		go(region, region.findState("Off"), on, "evToggle", null);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			for (StateMachine machine : new StateMachine[] { m, region }) {
				assertEquals(0, new StateDiagramChecker(machine).check(CheckMode.ALL));
				assertEquals(0, new StateDiagramChecker(machine).check(CheckMode.CONNECTIVITY));
			}
		} finally {
			System.setOut(out);
		}
		String report = printed.toString();
		assertTrue(report.contains("Starting robustness tests of state machine"), report);
		assertTrue(report.contains("sub-machine in region Left"), report);
		assertFalse(report.matches("(?s).*[ME]\\d{4}.*"), report);
	}

	@Test
	void brokenTransitionRulesGiveTheirCodes() throws Exception {
		StateMachine m = machine();
		go(m, m.findState("Idle"), m.findState("Running"), null, null);
		assertTrue(failure(m).contains("M1013"));

		m = machine();
		go(m, m.findState("Slow"), m.findState("Idle"), "evFast", null);
		assertTrue(failure(m).contains("M1029"));

		m = machine();
		go(m, m.findState("Slow"), m.findState("Fast"), "evStop", null);
		assertTrue(failure(m).contains("M1027"), "an unguarded event of a child and its parent");

		m = machine();
		go(m, m.findState("Idle"), m.getDefaultOf(m.getHierarchy().getTop()), "evBack", null);
		assertTrue(failure(m).contains("M1003"));
	}

	@Test
	void brokenStructureRulesGiveTheirCodes() throws Exception {
		StateMachine m = machine();
		m.getTransitions().getAll().stream().filter(e -> "else".equals(e.getGuard())).forEach(e -> e.setGuard("done()"));
		assertTrue(failure(m).contains("M1009"));

		m = machine();
		state(m, m.findState("Running"), "Idle");
		assertTrue(failure(m).contains("M2005"));

		m = machine();
		state(m, m.findState("Running"), "Lost");
		String report = new StateDiagramChecker(m).report(CheckMode.ALL);
		assertTrue(report.contains("M1032: State Lost"), report);
	}

	@Test
	void nestingLimitComesFromTheConfiguration() throws Exception {
		StateMachine m = machine();
		State level = m.findState("Slow");
		for (String name : new String[] { "Deep", "Deeper" }) {
			Endpoints child = state(m, level, name);
			go(m, init(m, level), child, null, null);
			level = child;
		}
		assertTrue(failure(m).contains("M1021"));

		File cfg = File.createTempFile("codegen", ".cfg");
		Files.writeString(cfg.toPath(), "MaxNestingDepth=4\n");
		try {
			Config.getInstance().load(cfg);
			assertTrue(new StateDiagramChecker(m).report(CheckMode.ALL).contains("Machine height = 4"));
		} finally {
			Config.getInstance().properties().setProperty("MaxNestingDepth", "3");
			cfg.delete();
		}
	}

	@Test
	void connectivityReportsStatesThatOnlyUnreachableStatesEnter() throws Exception {
		StateMachine m = machine();
		State root = m.getHierarchy().getTop();
		Endpoints ping = state(m, root, "Ping");
		Endpoints pong = state(m, root, "Pong");
		go(m, ping, pong, "evPing", null);
		go(m, pong, ping, "evPong", null);
		assertFalse(new StateDiagramChecker(m).report(CheckMode.ALL).matches("(?s).*M\\d{4}.*"), "every state is entered");
		String report = new StateDiagramChecker(m).report(CheckMode.CONNECTIVITY);
		assertTrue(report.contains("M1024: State Ping") && report.contains("M1024: State Pong"), report);
		assertFalse(report.contains("Idle") || report.contains("Slow"), report);
	}
}
