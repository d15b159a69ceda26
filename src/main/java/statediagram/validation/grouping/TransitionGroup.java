package statediagram.validation.grouping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import statediagram.model.Event;

/** Transitions grouped by the name of the event that triggers them. */
public class TransitionGroup {

	/**
	 * LinkedHashMap keeps event names in order of first appearance; each list keeps its events in
	 * the order they were added.
	 */
	private final Map<String, ArrayList<Event>> byEvent = new LinkedHashMap<String, ArrayList<Event>>();

	public TransitionGroup() {
	}

	/** A group that starts with the given transitions, such as those of an enclosing level. */
	public TransitionGroup(List<Event> events) {
		events.forEach(this::add);
	}

	public void add(Event event) {
		byEvent.computeIfAbsent(event.name, name -> new ArrayList<Event>()).add(event);
	}

	public Set<String> getNames() {
		// A live view: later adds show up in it.
		return byEvent.keySet();
	}

	public ArrayList<Event> getByEvent(String name) {
		// An unknown name gives a new empty list that is not stored, so adding to it leaves the
		// group unchanged.
		return byEvent.getOrDefault(name, new ArrayList<Event>());
	}

	/**
	 * The result is grouped by name, not in the order the events were added.
	 */
	public List<Event> getEvents() {
		List<Event> all = new ArrayList<Event>();
		byEvent.values().forEach(all::addAll);
		return all;
	}
}
