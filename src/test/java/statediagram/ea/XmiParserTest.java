/*
 * Writes small XMI documents into a temporary directory and parses them with EaStateMachineParser
 * for the class Walk. HEAD opens the model with nested packages, a trigger, a comment on A1 and
 * the class. Each machine body is wrapped in an ownedBehavior element. TAIL closes these elements
 * and adds an extension that gives the do activity DO a code value. The helpers build vertex,
 * transition and region fragments, and each vertex and region reuses its id as its name. The tests
 * cover every vertex kind the parser reads, orthogonal and nested regions, an internal transition,
 * and the errors raised for input the parser cannot read.
 */
package statediagram.ea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.CodeGenException;
import statediagram.model.Choice;
import statediagram.model.EntryPoint;
import statediagram.model.Event;
import statediagram.model.ExitPoint;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

class XmiParserTest {

	@TempDir
	Path dir;

	/**
	 * The comment N annotates A1, which sits inside region RA, so the note must be found on the
	 * region's state.
	 */
	private static final String HEAD = "<?xml version=\"1.0\"?><xmi:XMI xmi:version=\"2.1\" xmlns:uml=\"http://schema.omg.org/spec/UML/2.1\""
			+ " xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\"><uml:Model xmi:type=\"uml:Model\" name=\"EA_Model\">"
			+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"P\" name=\"P\"><packagedElement xmi:type=\"uml:Package\" xmi:id=\"P2\" name=\"Inner\">"
			+ "<packagedElement xmi:type=\"uml:Trigger\" xmi:id=\"TR\" name=\"evGo\"/>"
			+ "<ownedComment xmi:type=\"uml:Comment\" xmi:id=\"N\" body=\"in a region\"><annotatedElement xmi:idref=\"A1\"/></ownedComment>"
			+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"C\" name=\"Walk\">";
	private static final String TAIL = "</packagedElement></packagedElement></packagedElement></uml:Model>"
			+ "<xmi:Extension extender=\"Enterprise Architect\"><elements><element xmi:idref=\"DO\">"
			+ "<extendedProperties tagged=\"0\"><code value=\"poll();\"/></extendedProperties></element></elements></xmi:Extension></xmi:XMI>";

	/**
	 * more goes raw into the start tag, so callers pass attributes such as kind; body becomes the
	 * content, which allows nested regions.
	 */
	private static String vertex(String type, String id, String more, String body) {
		return "<subvertex xmi:type=\"uml:" + type + "\" xmi:id=\"" + id + "\" name=\"" + id + "\" " + more + ">" + body + "</subvertex>";
	}

	private static String transition(String id, String source, String target, String more, String body) {
		return "<transition xmi:type=\"uml:Transition\" xmi:id=\"" + id + "\" source=\"" + source + "\" target=\"" + target + "\" " + more + ">" + body + "</transition>";
	}

	private static String region(String id, String body) {
		return "<region xmi:type=\"uml:Region\" xmi:id=\"" + id + "\" name=\"" + id + "\">" + body + "</region>";
	}

	private StateMachine parse(String machineBody) throws Exception {
		return parse(machineBody, TAIL);
	}

	/**
	 * Every call overwrites the same model.xml.
	 */
	private StateMachine parse(String machineBody, String tail) throws Exception {
		File file = dir.resolve("model.xml").toFile();
		Files.writeString(file.toPath(), HEAD + "<ownedBehavior xmi:type=\"uml:StateMachine\" xmi:id=\"SM\" name=\"M\">" + machineBody + "</ownedBehavior>" + tail);
		return new EaStateMachineParser().parse(file, "Walk");
	}

	@Test
	void theWalkReadsEveryVertexKindRegionAndTransitionIntoTheMachineThatHoldsIt() throws Exception {
		// S is composite: a do activity, an entry and an exit point whose transitions T3 and T4
		// are declared in its region RS, and inside RS an initial pseudostate without kind, a deep
		// history, a junction and a final state.
		String composite = "<doActivity xmi:type=\"uml:Activity\" xmi:id=\"DO\" name=\"poll\"/>"
				+ "<connectionPoint xmi:type=\"uml:Pseudostate\" xmi:id=\"EP\" name=\"EP\" kind=\"entryPoint\"><outgoing xmi:idref=\"T3\"/></connectionPoint>"
				+ "<connectionPoint xmi:type=\"uml:Pseudostate\" xmi:id=\"XP\" name=\"XP\" kind=\"exitPoint\"><incoming xmi:idref=\"T4\"/></connectionPoint>"
				+ region("RS", vertex("Pseudostate", "I1", "", "") + vertex("State", "S1", "", "") + vertex("Pseudostate", "H", "kind=\"deepHistory\"", "")
						+ vertex("Pseudostate", "J", "kind=\"junction\"", "") + vertex("FinalState", "F", "", "")
						+ transition("T3", "EP", "S1", "", "") + transition("T4", "S1", "XP", "", ""));
		// O is orthogonal with regions RA and RB; B1 in RB has its own region that holds only a
		// shallow history pseudostate.
		String orthogonal = region("RA", vertex("Pseudostate", "IA", "kind=\"initial\"", "") + vertex("State", "A1", "", ""))
				+ region("RB", vertex("Pseudostate", "IB", "", "") + vertex("State", "B1", "", region("RB1", vertex("Pseudostate", "SH", "kind=\"shallowHistory\"", ""))));
		// T1 is an internal self-transition on A1 triggered through the idref TR, declared in the
		// top region although A1 lies inside RA.
		StateMachine m = parse(region("R0", vertex("Pseudostate", "I0", "", "") + vertex("State", "S", "", composite) + vertex("State", "O", "", orthogonal)
				+ transition("T1", "A1", "A1", "kind=\"internal\"", "<trigger xmi:idref=\"TR\"/>") + transition("T2", "I0", "S", "", "")));

		State s = m.findState("S");
		// A pseudostate without kind is read as initial, and the deep history becomes a flag on
		// its enclosing state instead of a state of its own.
		assertTrue(m.findState("I0").isInitial() && m.findState("F").isFinal() && s.isDeepHistory());
		// The do activity's name and the code from the extension are joined with a newline.
		assertEquals("poll\npoll();", s.doActivityAction());
		assertNull(m.findState("H"));
		assertInstanceOf(Choice.class, m.findState("J"));
		assertEquals(List.of("T3"), ((EntryPoint) m.findState("EP")).getOutgoing());
		assertEquals(List.of("T4"), ((ExitPoint) m.findState("XP")).getIncoming());
		// States of S's region get S as parent.
		assertEquals(s, m.findState("S1").getParent());

		List<NestedStateMachine> regions = m.findState("O").getRegions();
		assertEquals(List.of("RA", "RB"), regions.stream().map(NestedStateMachine::getName).toList());
		// The regions are also registered with the machine, in document order, as its first two
		// entries.
		assertEquals(regions, m.getRegions().subList(0, 2));
		NestedStateMachine a = regions.get(0);
		// A1 belongs to region RA, so the top machine's lookup does not find it.
		assertNull(m.findState("A1"));
		assertEquals("in a region", a.findState("A1").getNote());
		assertTrue(regions.get(1).findState("B1").isShallowHistory());

		// The transition is stored with the region that holds A1, not with the machine where it
		// was declared.
		Event internal = a.getTransitions().getTransition("T1");
		assertNotNull(internal);
		assertTrue(internal.isInternal());
		assertEquals("evGo", internal.getName());
		assertNull(m.getTransitions().getTransition("T1"));
	}

	@Test
	void aDoActivityWhoseExtensionHoldsNoCodeKeepsItsName() throws Exception {
		StateMachine m = parse(region("R", vertex("State", "S", "", "<doActivity xmi:type=\"uml:Activity\" xmi:id=\"DO\" name=\"poll\"/>")),
				TAIL.replace("<code value=\"poll();\"/>", ""));
		// Without a code value only the activity's name remains.
		assertEquals("poll", m.findState("S").doActivityAction());
	}

	@Test
	void whatTheWalkCannotReadIsReportedAsAnError() throws Exception {
		// A fork is rejected with a message naming the kind, and a deep history outside a
		// composite state is rejected with a message about composite states.
		CodeGenException e = assertThrows(CodeGenException.class, () -> parse(region("R", vertex("Pseudostate", "K", "kind=\"fork\"", ""))));
		assertTrue(e.getMessage().contains("fork"), e.getMessage());
		e = assertThrows(CodeGenException.class, () -> parse(region("R", vertex("Pseudostate", "H", "kind=\"deepHistory\"", ""))));
		assertTrue(e.getMessage().contains("composite"), e.getMessage());

		// A file with the class but no ownedBehavior reports that the class owns no state machine,
		// and plain text reports that it is not an XMI file.
		File empty = dir.resolve("empty.xml").toFile();
		Files.writeString(empty.toPath(), HEAD + TAIL);
		e = assertThrows(CodeGenException.class, () -> new EaStateMachineParser().parse(empty, "Walk"));
		assertTrue(e.getMessage().contains("owns no state machine"), e.getMessage());

		Files.writeString(empty.toPath(), "not xml");
		e = assertThrows(CodeGenException.class, () -> new EaStateMachineParser().parse(empty, "Walk"));
		assertTrue(e.getMessage().contains("is not an XMI file"), e.getMessage());
	}
}
