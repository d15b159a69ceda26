/*
 * Checks the DOT drawer's text helpers: escaping and wrapping of label text, and deriving a DOT
 * node identifier from a state's name or id.
 */
package statediagram.dot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import statediagram.model.Endpoints;
import statediagram.model.NestedStateMachine;
import statediagram.model.StateMachine;

class AbstractDotDrawerTest {

	private final DotDrawer drawer = new DotDrawer();

	@Test
	void labelTextIsEscapedAndWrapped() {
		// The four HTML-special characters become entities, and the trailing newline is dropped so
		// the label gains no empty last line.
		assertEquals("a &lt; b &amp;&amp; c &gt; &quot;d&quot;", drawer.escape("a < b && c > \"d\"\n"));
		assertEquals("x();" + AbstractDotDrawer.EOL + "y();", drawer.escape("x();\r\ny();\n"));
		assertEquals("", drawer.escape(null));
		Endpoints both = new Endpoints();
		NestedStateMachine region = new NestedStateMachine(both, new StateMachine());
		region.setName("Left");
		assertEquals("Left", drawer.escape(region));

		// Wrap breaks at the last space that fits the width, keeps a longer word whole on its own
		// line, and leaves text alone at width 0.
		assertEquals("evGo [a &&\nb]/ doIt();", drawer.wrap("evGo [a && b]/ doIt();", 12));
		assertEquals("one\nverylongword\ntwo", drawer.wrap("one verylongword two", 5));
		assertEquals("keep as is", drawer.wrap("keep as is", 0));
		assertEquals("", drawer.actionsText(null, 10));
	}

	@Test
	void nodeIdsAreDotIdentifiers() {
		Endpoints state = new Endpoints();
		state.setId("EAID_FS-1.2");
		// The dash and dot of the id become underscores behind a leading underscore; this id form
		// is used when there is no name or the name holds a space.
		assertEquals("_EAID_FS_1_2", drawer.nodeId(state), "an unnamed final state");
		state.setName("Idle State");
		assertEquals("_EAID_FS_1_2", drawer.nodeId(state));
		state.setName("Idle_2");
		assertEquals("Idle_2", drawer.nodeId(state));
	}
}
