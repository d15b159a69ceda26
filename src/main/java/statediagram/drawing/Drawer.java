package statediagram.drawing;

import java.util.List;
import java.util.Set;

import statediagram.drawing.Drawing.DrawMode;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.json.StateWithCoordinates;

/**
 * Writes a state machine in the language of a drawing format. A Drawing drives it: header,
 * elements, then transitions.
 */
public interface Drawer {

	/** How active states and transitions are shown; NOTHING shows none highlighted. */
	void setMode(DrawMode mode);

	/** True unless the mode turns highlighting off. */
	boolean isActive();

	/**
	 * The given states (and what lies in them), active ones highlighted.
	 *
	 * @param regionOwner the state owning the region drawn, or null for a whole machine
	 * @param coord filled with the laid-out nodes of images drawn on the way
	 */
	String drawElements(StateMachine stateMachine, List<State> states, Set<State> activeStates, List<Event> events,
			Settings settings, State regionOwner, List<StateWithCoordinates> coord);

	/** Regions for a coordinate-based format; null where the format draws them in drawElements. */
	String drawRegions(StateMachine stateMachine, List<State> sources, int k, List<State> maps, List<Event> events);

	/** Text before the graph header. */
	String graphPrologue(StateMachine stateMachine);

	/** Graph-wide attributes, without the graph's opener. */
	String graphHeader(StateMachine stateMachine, String key);

	/** A path between two vertices for a coordinate-based format; null otherwise. */
	String drawPath(Endpoints source, Endpoints target, int rule, boolean diagonal);

	/** The transitions, active ones highlighted. */
	String drawTransitions(List<Event> events, List<Event> activeEvents, StateMachine stateMachine);

	/** One transition for a coordinate-based format; null otherwise. */
	String drawEvent(Event event, Endpoints s, Endpoints t, boolean activeEvent, boolean useBase);
}
