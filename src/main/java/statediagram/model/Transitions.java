package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The transitions of one state machine, found by id. */
public class Transitions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Event> events = new ArrayList<Event>();

	public Event getTransition(String id) {
		for (Event e : events) {
			// The first transition with the id is returned, or null when there is none.
			if (e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}

	public Event findTransition(String id) {
		return getTransition(id);
	}

	public Event findById(String id) {
		return getTransition(id);
	}

	/** A copy, so callers may remove transitions while they walk it. */
	public List<Event> getAll() {
		// The copy is what lets StateMachine remove transitions inside its loops.
		return new ArrayList<Event>(events);
	}

	public void addTransition(Event event) {
		events.add(event);
	}

	boolean remove(String id) {
		// Removes every transition with the id and reports whether any was found.
		return events.removeIf(e -> e.getId().equals(id));
	}
}
