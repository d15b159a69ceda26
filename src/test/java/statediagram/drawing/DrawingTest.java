/*
 * Builds a small machine through ModelBuilder and checks the DOT source that Drawing produces for
 * it. The machine has a composite state, a choice with guards, an orthogonal state with two
 * regions, a note, a final state and an inner event. One test renders the source to PNG with the
 * dot executable named in Config and collects state coordinates. Another sets display properties
 * on the shared Config instance and restores them in a finally block. The last test checks that
 * ImageRenderer reports a failing or missing dot program as IOException.
 */
package statediagram.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.drawing.Drawing.DrawFormat;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.ModelBuilder;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.simulator.json.StateWithCoordinates;

class DrawingTest {

	private final StateMachine m = new StateMachine();

	private final ModelBuilder b = new ModelBuilder(m);

	/** Builds the example: composite, choice, orthogonal state with regions, note, final. */
	private List<Event> example() throws CodeGenException {
		State root = b.top();
		Endpoints init = b.initial(root);
		Endpoints off = b.state(root, "Off");
		off.setEntryAction("setLed(0);\n");
		off.setNotes("LED is dark after reset");
		Choice check = b.choice("Check");
		Endpoints blinking = b.state(root, "Blinking");
		blinking.setDoActivity("toggleLed();");
		Endpoints on = b.state(blinking, "On");
		Endpoints dark = b.state(blinking, "Dark");
		Endpoints both = b.state(root, "Both");
		// Each region is filled through its own ModelBuilder, so its states and transitions are
		// stored in the region rather than in m.
		ModelBuilder left = new ModelBuilder(b.region(both, "Left"));
		Endpoints a = left.state(left.top(), "A");
		left.go(left.initial(left.top()), a, null);
		left.go(a, left.state(left.top(), "B"), "evTick");
		ModelBuilder right = new ModelBuilder(b.region(both, "Right"));
		right.go(right.initial(right.top()), right.state(right.top(), "C"), null);
		Endpoints done = b.state(root, "Done");
		// Done is marked final; the first test expects its node to start with structDone followed
		// by a space.
		done.markFinal();
		b.go(init, off, null);
		Event press = b.go(off, check, "evPress");
		// The guard holds a less-than sign, which must later appear escaped in the edge label.
		b.go(check, blinking, null, "counter < 3").setAction("counter++;");
		b.go(check, done, null, "else");
		b.go(b.initial(blinking), on, null);
		b.go(on, dark, "evTick");
		b.go(blinking, both, "evBoth").setAction("start();");
		b.go(both, off, "evPress");
		// A self-transition flagged inner is expected to show up in the Off node's text under
		// Inner Event, together with its action.
		Event reset = b.go(off, off, "evReset");
		reset.setAction("reset();");
		reset.inner = true;
		// Only evPress is returned, so it is the single active transition that the drawing
		// highlights.
		return List.of(press);
	}

	@Test
	void drawsTheMachineWithItsRegionsAndHighlightsWhatIsActive() throws Exception {
		List<Event> active = example();
		// After rendering, this list must hold an entry for Off with a positive width.
		List<StateWithCoordinates> coord = new ArrayList<StateWithCoordinates>();
		String source = new Drawing(DrawFormat.DOT).graph(Set.of(m.findState("Off")), active, m, new Settings(),
				DrawMode.SIMULATION, coord);
		ImageRenderer renderer = new ImageRenderer(Config.instance().getDotExecutable());
		String png = renderer.render(source, coord);

		// render returns the path of the written image; a non-empty file shows dot accepted the
		// source, which is printed as the failure message otherwise.
		assertTrue(new File(png).length() > 0, source);
		for (String part : List.of("structDone [", "[counter &lt; 3]", "Left", "Right",
				"Inner Event:<br ALIGN=\"LEFT\"/><font color=\"blue\">evReset / reset();")) {
			assertTrue(source.contains(part), part);
		}
		// Splitting on the image tag yields one more piece than there are tags, so the count minus
		// one must be two, one per region.
		assertEquals(2, source.split("<IMG SRC=\"/").length - 1, "one image per region");
		// In SIMULATION mode the active state Off gets a red border and the active transition a
		// blue label.
		assertTrue(source.contains("structOff[penwidth=\"1\" style=\"rounded\" BORDER=\"1\" color=\"red\""));
		assertTrue(source.contains("structOff->structCheck[label=<evPress> color=blue"));
		assertTrue(coord.stream().anyMatch(c -> c.name().equals("Off") && c.width() > 0));

		// With NOTHING no red or blue may appear, even though states and a transition are passed
		// as active and no coordinate list is given.
		String plain = new Drawing(DrawFormat.DOT).graph(Set.of(m.findState("Off"), m.findState("Done")), active, m,
				new Settings(), DrawMode.NOTHING, null);
		assertFalse(plain.contains("red") || plain.contains("blue"), "NOTHING highlights nothing");
	}

	@Test
	void hiddenInnerEventsAndEdgeLabelsLeaveTheActionsAndTheEdges() throws Exception {
		example();
		// These keys live in the shared Config instance, so the finally block sets them back for
		// any other test that reads them.
		Config.instance().properties().setProperty("ShowInnerEvents", "no");
		Config.instance().properties().setProperty("HideEdgeLabels", "yes");
		try {
			String source = new Drawing(DrawFormat.DOT).graph(Set.of(), List.of(), m, new Settings(), DrawMode.NOTHING, null);
			// Hiding inner events leaves the entry and do actions in place, and hiding edge labels
			// leaves the On to Dark edge with only its colour.
			assertTrue(source.contains("Entry:<br ALIGN=\"LEFT\"/>setLed(0);") && source.contains("Do:<br ALIGN=\"LEFT\"/>toggleLed();"), source);
			assertFalse(source.contains("Inner Event"), source);
			assertTrue(source.contains("structOn->structDark[color=black];"), source);
		} finally {
			Config.instance().properties().setProperty("ShowInnerEvents", "yes");
			Config.instance().properties().setProperty("HideEdgeLabels", "no");
		}
	}

	@Test
	void renderingFailsWhenDotRejectsTheGraphOrIsMissing() {
		// A graph with a dangling edge must fail with dot's syntax error in the message, and a
		// program name that does not exist must fail as well.
		IOException rejected = assertThrows(IOException.class,
				() -> new ImageRenderer("").render("digraph G { a -> }", null));
		assertTrue(rejected.getMessage().contains("syntax error"), rejected.getMessage());
		assertThrows(IOException.class, () -> new ImageRenderer("no-such-dot").render("digraph G { }", null));
	}
}
