package statediagram.drawing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import codegen.Config;
import statediagram.dot.DotDrawer;
import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Draws a state machine, or one region of it, by driving the drawer of a format over it.
 */
public class Drawing {

	/** How a drawing shows active states and transitions; NOTHING shows none highlighted. */
	public enum DrawMode {
		DEFAULT, SIMULATION, SELECTED_STATE, NOTHING
	}

	/** The languages a machine can be drawn in. */
	public enum DrawFormat {
		DOT
	}

	private final Drawer drawer;
	private State parent;

	public Drawing(DrawFormat format) {
		// The switch must name every DrawFormat, so a new format does not compile until it has a
		// drawer here.
		drawer = switch (format) {
		case DOT -> new DotDrawer();
		};
	}

	/** The state owning the region drawn; null for a whole machine. */
	public void setParent(State parent) {
		this.parent = parent;
	}

	/**
	 * The body of the graph of a machine or region, without opener and closer; no transition
	 * is highlighted.
	 */
	public String render(Set<State> activeStates, String key, StateMachine machine, Settings settings, DrawMode mode,
			List<StateWithCoordinates> coord) {
		// An empty list, not null, so no transition is highlighted.
		return render(activeStates, List.of(), key, machine, settings, mode, coord);
	}

	/**
	 * The body of the graph of a machine or region, without opener and closer.
	 *
	 * @param activeStates states drawn highlighted, or null
	 * @param activeEvents transitions drawn highlighted, or null
	 * @param coord filled with the laid-out nodes of the region images drawn on the way, or null
	 */
	public String render(Set<State> activeStates, List<Event> activeEvents, String key, StateMachine machine,
			Settings settings, DrawMode mode, List<StateWithCoordinates> coord) {
		// The drawer is shared by all calls, so the mode is set before each drawing.
		drawer.setMode(mode);
		List<Event> events = machine.getTransitions().getAll();
		State root = machine.getHierarchy().getTop();
		// A copy, so adding the choices leaves the hierarchy's list unchanged; top-level choices
		// are drawn next to the states.
		List<State> topLevel = new ArrayList<State>(root.getSubStates());
		topLevel.addAll(machine.getChoices(root));
		// The order is prologue, header, elements, transitions, as the Drawer interface requires.
		return drawer.graphPrologue(machine) + drawer.graphHeader(machine, key)
				+ drawer.drawElements(machine, topLevel, activeStates, events, settings, parent, coord)
				+ drawer.drawTransitions(events, activeEvents, machine);
	}

	/**
	 * The whole dot graph of a machine or region, framed as DotDrawer frames a region's image:
	 * the renderer's opener, Config's dot options, the renderer's header, the body, the footer.
	 */
	public String graph(Set<State> activeStates, List<Event> activeEvents, StateMachine machine, Settings settings,
			DrawMode mode, List<StateWithCoordinates> coord) {
		// Used here only to assemble the dot text; render is not called on it.
		ImageRenderer frame = new ImageRenderer(Config.instance().getDotExecutable());
		frame.open();
		frame.add(Config.instance().getDotOptions());
		frame.add(frame.header());
		// The key passed to the header is empty.
		frame.add(render(activeStates, activeEvents, "", machine, settings, mode, coord));
		frame.add(frame.footer());
		return frame.getSource();
	}
}
