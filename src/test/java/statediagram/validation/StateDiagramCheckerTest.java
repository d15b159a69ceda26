/*
 * Builds small machines with ModelBuilder, breaks one rule at a time and expects
 * StateDiagramChecker to name that rule's code. failure() runs report in ALL mode and returns the
 * message of the CodeGenException it must throw. check returns 0 for a passing machine and the
 * rule's number otherwise, for example 1029. Each broken case starts from a fresh machine() so
 * only one fault is present. The test that changes MaxNestingDepth sets it back in a finally
 * block.
 */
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
import statediagram.model.ModelBuilder;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.validation.StateDiagramChecker.CheckMode;

class StateDiagramCheckerTest {

	/** Idle, a composite Running (Slow, Fast) and a choice Check with an 'else' branch. */
	private StateMachine machine() throws CodeGenException {
		// go takes source, target, event and an optional guard; initial(parent) gives the parent's
		// initial state.
		StateMachine m = new StateMachine();
		ModelBuilder b = new ModelBuilder(m);
		Endpoints idle = b.state(b.top(), "Idle");
		b.go(b.initial(b.top()), idle, null);
		Endpoints running = b.state(b.top(), "Running");
		Endpoints slow = b.state(running, "Slow");
		Endpoints fast = b.state(running, "Fast");
		b.go(b.initial(running), slow, null);
		b.go(slow, fast, "evFast");
		b.go(fast, slow, "evSlow");
		b.go(idle, running, "evStart");
		b.go(running, idle, "evStop");
		Choice check = b.choice("Check");
		b.go(idle, check, "evCheck");
		// Check has a guarded branch and an else branch; replacing else below is what triggers
		// M1009.
		b.go(check, running, null, "ready()");
		b.go(check, idle, null, "else");
		return m;
	}

	private String failure(StateMachine m) {
		// The exception's message carries the code of the broken rule.
		return assertThrows(CodeGenException.class, () -> new StateDiagramChecker(m).report(CheckMode.ALL)).getMessage();
	}

	@Test
	void wellFormedMachineAndItsRegionPass() throws Exception {
		StateMachine m = machine();
		ModelBuilder b = new ModelBuilder(m);
		// Both is entered and left from Idle, so it is reachable before it gets a region.
		Endpoints both = b.state(b.top(), "Both");
		b.go(m.findState("Idle"), both, "evBoth");
		b.go(both, m.findState("Idle"), "evDone");
		NestedStateMachine region = b.region(both, "Left");
		ModelBuilder r = new ModelBuilder(region);
		Endpoints on = r.state(r.top(), "On");
		r.go(r.initial(r.top()), on, null);
		r.go(on, r.state(r.top(), "Off"), "evToggle");
		r.go(region.findState("Off"), on, "evToggle");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// check prints its progress to System.out, so the output is captured here and restored in
		// finally even if an assertion fails.
		System.setOut(new PrintStream(printed));
		try {
			for (StateMachine machine : new StateMachine[] { m, region }) {
				// The region is checked as a machine of its own; its output mentions "sub-machine
				// in region Left".
				assertEquals(0, new StateDiagramChecker(machine).check(CheckMode.ALL));
				assertEquals(0, new StateDiagramChecker(machine).check(CheckMode.CONNECTIVITY));
			}
		} finally {
			System.setOut(out);
		}
		String report = printed.toString();
		assertTrue(report.contains("Starting robustness tests of state machine"), report);
		assertTrue(report.contains("sub-machine in region Left"), report);
		// No code, M or E followed by four digits, appears anywhere in the output.
		assertFalse(report.matches("(?s).*[ME]\\d{4}.*"), report);
	}

	@Test
	void brokenTransitionRulesGiveTheirCodes() throws Exception {
		StateMachine m = machine();
		// A second eventless transition out of Idle breaks rule M1013.
		new ModelBuilder(m).go(m.findState("Idle"), m.findState("Running"), null);
		assertTrue(failure(m).contains("M1013"));

		m = machine();
		// Slow already leaves on evFast; a second evFast transition from it gives M1029.
		new ModelBuilder(m).go(m.findState("Slow"), m.findState("Idle"), "evFast");
		assertTrue(failure(m).contains("M1029"));
		assertEquals(1029, new StateDiagramChecker(m).check(CheckMode.ALL), "check() returns the rule's code");

		m = machine();
		// An event name containing a space gives M1014.
		new ModelBuilder(m).go(m.findState("Idle"), m.findState("Running"), "ev Go");
		assertTrue(failure(m).contains("M1014"));

		m = machine();
		// Running already leaves on evStop without a guard; the same event on its child Slow gives
		// M1027.
		new ModelBuilder(m).go(m.findState("Slow"), m.findState("Fast"), "evStop");
		assertTrue(failure(m).contains("M1027"), "an unguarded event of a child and its parent");

		m = machine();
		// A transition into the top's initial state gives M1003.
		new ModelBuilder(m).go(m.findState("Idle"), m.getDefaultOf(m.getHierarchy().getTop()), "evBack");
		assertTrue(failure(m).contains("M1003"));
	}

	@Test
	void brokenStructureRulesGiveTheirCodes() throws Exception {
		StateMachine m = machine();
		m.getTransitions().getAll().stream().filter(e -> "else".equals(e.getGuard())).forEach(e -> e.setGuard("done()"));
		assertTrue(failure(m).contains("M1009"));

		m = machine();
		// A second state named Idle, nested in Running, gives M2005.
		new ModelBuilder(m).state(m.findState("Running"), "Idle");
		assertTrue(failure(m).contains("M2005"));

		m = machine();
		new ModelBuilder(m).state(m.findState("Running"), "Lost");
		// Lost is never entered, but report returns normally and lists M1032 instead of throwing.
		String report = new StateDiagramChecker(m).report(CheckMode.ALL);
		assertTrue(report.contains("M1032: State Lost"), report);
	}

	@Test
	void nestingLimitComesFromTheConfiguration() throws Exception {
		StateMachine m = machine();
		ModelBuilder b = new ModelBuilder(m);
		State level = m.findState("Slow");
		// Deep goes under Slow and Deeper under Deep, each entered from its parent's initial
		// state. The chain Running, Slow, Deep, Deeper is four levels deep and breaks M1021 under
		// the limit that the finally block restores to 3.
		for (String name : new String[] { "Deep", "Deeper" }) {
			Endpoints child = b.state(level, name);
			b.go(b.initial(level), child, null);
			level = child;
		}
		assertTrue(failure(m).contains("M1021"));

		File cfg = File.createTempFile("codegen", ".cfg");
		Files.writeString(cfg.toPath(), "MaxNestingDepth=4\n");
		try {
			Config.getInstance().load(cfg);
			// With the limit raised to 4 from the file, the same machine reports height 4.
			assertTrue(new StateDiagramChecker(m).report(CheckMode.ALL).contains("Machine height = 4"));
		} finally {
			// Sets the depth limit back to 3 for later tests.
			Config.getInstance().properties().setProperty("MaxNestingDepth", "3");
			cfg.delete();
		}
	}

	@Test
	void connectivityReportsStatesThatOnlyUnreachableStatesEnter() throws Exception {
		StateMachine m = machine();
		ModelBuilder b = new ModelBuilder(m);
		Endpoints ping = b.state(b.top(), "Ping");
		Endpoints pong = b.state(b.top(), "Pong");
		b.go(ping, pong, "evPing");
		b.go(pong, ping, "evPong");
		// Ping and Pong each have an incoming transition, so ALL finds no code. CONNECTIVITY
		// reports both with M1024, since only unreachable states enter them, and leaves out the
		// reachable Idle and Slow.
		assertFalse(new StateDiagramChecker(m).report(CheckMode.ALL).matches("(?s).*M\\d{4}.*"), "every state is entered");
		String report = new StateDiagramChecker(m).report(CheckMode.CONNECTIVITY);
		assertTrue(report.contains("M1024: State Ping") && report.contains("M1024: State Pong"), report);
		assertFalse(report.contains("Idle") || report.contains("Slow"), report);
	}
}
