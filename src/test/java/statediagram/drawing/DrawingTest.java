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
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.simulator.json.StateWithCoordinates;

class DrawingTest {

	private final StateMachine m = new StateMachine();

	private Endpoints add(StateMachine machine, State parent, String name) throws CodeGenException {
		Endpoints s = new Endpoints();
		s.setId("id-" + name);
		s.setName(name);
		parent.setEndpoint(s);
		machine.getNodes().addNode(s);
		return s;
	}

	private Endpoints initial(StateMachine machine, State parent) throws CodeGenException {
		Endpoints s = add(machine, parent, "Initial");
		s.setId("id-init-" + parent.getId());
		s.markInitial();
		return s;
	}

	private Event go(StateMachine machine, State from, State to, String trigger, String guard, String action) {
		Event e = new Event(from.getName() + "-" + to.getName());
		e.setSourceId(from.getId());
		e.setTargetId(to.getId());
		e.setEventName(trigger);
		e.setGuard(guard);
		e.setAction(action);
		machine.getTransitions().addTransition(e);
		return e;
	}

	private NestedStateMachine region(Endpoints owner, String name) {
		NestedStateMachine r = new NestedStateMachine(owner, m);
		r.setId("id-" + name);
		r.setName(name);
		r.init(m);
		owner.setRegion(r);
		m.registerRegion(r);
		return r;
	}

	/** Builds the example: composite, choice, orthogonal state with regions, note, final. */
	private List<Event> example() throws CodeGenException {
		State root = m.getHierarchy().getTop();
		Endpoints init = initial(m, root);
		Endpoints off = add(m, root, "Off");
		off.setEntryAction("setLed(0);\n");
		off.setNotes("LED is dark after reset");
		Choice check = new Choice();
		check.setId("id-Check");
		check.setName("Check");
		m.addChoice(check);
		Endpoints blinking = add(m, root, "Blinking");
		blinking.setDoActivity("toggleLed();");
		Endpoints on = add(m, blinking, "On");
		Endpoints dark = add(m, blinking, "Dark");
		Endpoints both = add(m, root, "Both");
		NestedStateMachine left = region(both, "Left");
		Endpoints a = add(left, left.getHierarchy().getTop(), "A");
		go(left, initial(left, left.getHierarchy().getTop()), a, null, null, null);
		go(left, a, add(left, left.getHierarchy().getTop(), "B"), "evTick", null, null);
		NestedStateMachine right = region(both, "Right");
		go(right, initial(right, right.getHierarchy().getTop()), add(right, right.getHierarchy().getTop(), "C"), null, null, null);
		Endpoints done = add(m, root, "Done");
		done.markFinal();
		go(m, init, off, null, null, null);
		Event press = go(m, off, check, "evPress", null, null);
		check.addTransitionRef(press.getId());
		Event toBlink = go(m, check, blinking, null, "counter < 3", "counter++;");
		Event toDone = go(m, check, done, null, "else", null);
		check.setTransitionId(toBlink.getId());
		check.setTransitionId(toDone.getId());
		go(m, initial(m, blinking), on, null, null, null);
		go(m, on, dark, "evTick", null, null);
		go(m, blinking, both, "evBoth", null, "start();");
		go(m, both, off, "evPress", null, null);
		go(m, off, off, "evReset", null, "reset();").inner = true;
		return List.of(press);
	}

	@Test
	void drawsTheMachineWithItsRegionsAndHighlightsWhatIsActive() throws Exception {
		List<Event> active = example();
		List<StateWithCoordinates> coord = new ArrayList<StateWithCoordinates>();
		String source = new Drawing(DrawFormat.DOT).graph(Set.of(m.findState("Off")), active, m, new Settings(),
				DrawMode.SIMULATION, coord);
		ImageRenderer renderer = new ImageRenderer(Config.instance().getDotExecutable());
		String png = renderer.render(source, coord);

		assertTrue(new File(png).length() > 0, source);
		for (String part : List.of("structDone [", "[counter &lt; 3]", "Left", "Right",
				"Inner Event:<br ALIGN=\"LEFT\"/><font color=\"blue\">evReset / reset();")) {
			assertTrue(source.contains(part), part);
		}
		assertEquals(2, source.split("<IMG SRC=\"/").length - 1, "one image per region");
		assertTrue(source.contains("structOff[penwidth=\"1\" style=\"rounded\" BORDER=\"1\" color=\"red\""));
		assertTrue(source.contains("structOff->structCheck[label=<evPress> color=blue"));
		assertTrue(coord.stream().anyMatch(c -> c.name().equals("Off") && c.width() > 0));

		String plain = new Drawing(DrawFormat.DOT).graph(Set.of(m.findState("Off"), m.findState("Done")), active, m,
				new Settings(), DrawMode.NOTHING, null);
		assertFalse(plain.contains("red") || plain.contains("blue"), "NOTHING highlights nothing");
	}

	@Test
	void renderingFailsWhenDotRejectsTheGraphOrIsMissing() {
		IOException rejected = assertThrows(IOException.class,
				() -> new ImageRenderer("").render("digraph G { a -> }", null));
		assertTrue(rejected.getMessage().contains("syntax error"), rejected.getMessage());
		assertThrows(IOException.class, () -> new ImageRenderer("no-such-dot").render("digraph G { }", null));
	}
}
