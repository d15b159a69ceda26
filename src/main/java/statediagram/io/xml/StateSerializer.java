package statediagram.io.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import statediagram.model.Choice;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Writes states with everything inside them (children, regions, the transitions that leave them
 * and the choices those reach) as XML, which ModelImporter reads back. References between the
 * elements are by id.
 */
public class StateSerializer {

	/** The state itself and everything inside it. */
	public Document serializeState(StateMachine owner, State s, List<Choice> referencedChoices) {
		// Container is null, so only choices whose parent is a written state are taken.
		return document(owner, List.of(s), null, referencedChoices);
	}

	/** The children of the state, but not the state. */
	public Document serializeChildStates(StateMachine owner, State s, List<Choice> referencedChoices) {
		// Choices whose parent is s itself are taken too and written without a parent attribute.
		return document(owner, s.getSubStates(), s, referencedChoices);
	}

	/** The states, choices and transitions of the region. */
	public Document serializeRegion(NestedStateMachine r, List<Choice> referencedChoices) {
		State top = r.getHierarchy().getTop();
		return document(r, top.getSubStates(), top, referencedChoices);
	}

	public String toText(Document doc) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(doc);
	}

	private Document document(StateMachine machine, List<State> states, State container, List<Choice> referencedChoices) {
		Element root = new Element("states");
		content(root, machine, states, container, referencedChoices);
		return new Document(root);
	}

	/**
	 * Adds the states, then the choices that lie in them (or in the container) or that their
	 * transitions reach, then the transitions that leave any of these.
	 */
	private void content(Element parent, StateMachine machine, List<State> states, State container, List<Choice> choices) {
		// Ids of every state and choice written; only transitions that leave one of them are
		// written.
		Set<String> ids = new HashSet<String>();
		for (State s : states) {
			parent.addContent(state(s, ids));
		}
		List<Choice> found = new ArrayList<Choice>();
		for (Choice c : machine.getChoices()) {
			// A choice belongs if its parent is the container or a written state.
			if (c.getParent() != null && (c.getParent() == container || ids.contains(c.getParent().getId()))) {
				found.add(c);
				ids.add(c.getId());
			}
		}
		// Repeats until a pass finds no new choice, since a found choice can lead on to another.
		// Size starts at -1, so at least one pass runs. Example: state A to choice C1 to choice C2
		// may take three passes, the last finding nothing.
		for (int size = -1; size != found.size();) {
			size = found.size();
			for (Event e : machine.getTransitions().getAll()) {
				if (ids.contains(e.getSourceId()) && machine.findState(e.getTargetId()) instanceof Choice c
						&& !found.contains(c)) {
					found.add(c);
					ids.add(c.getId());
				}
			}
		}
		for (Choice c : found) {
			Element el = vertex("choice", c);
			// A choice in the container, or without a parent, gets no parent attribute, so the
			// importer sets none.
			if (c.getParent() != null && c.getParent() != container) {
				el.setAttribute("parent", c.getParent().getId());
			}
			parent.addContent(el);
		}
		// The written choices are handed back to the caller through this list.
		choices.addAll(found);
		// A transition's target may lie outside; the importer keeps such ids unchanged.
		for (Event e : machine.getTransitions().getAll()) {
			if (ids.contains(e.getSourceId())) {
				parent.addContent(transition(e));
			}
		}
	}

	/** A state with its children and regions; adds the ids of all of them to ids. */
	private Element state(State s, Set<String> ids) {
		ids.add(s.getId());
		Element el = vertex("state", s);
		set(el, "label", s.getLabel());
		set(el, "comment", s.getDescription());
		set(el, "entry", s.entryAction());
		set(el, "exit", s.exitAction());
		set(el, "do", s.doActivityAction());
		// Kind and history are always written, so the importer can choose the vertex class and the
		// Mode.
		el.setAttribute("kind", s.getKind());
		el.setAttribute("history", s.getHistoryMode().name());
		for (State child : s.getSubStates()) {
			el.addContent(state(child, ids));
		}
		for (NestedStateMachine r : s.getRegions()) {
			Element region = new Element("region");
			region.setAttribute("id", r.getId());
			set(region, "name", r.getName());
			set(region, "notes", r.getNote());
			State top = r.getHierarchy().getTop();
			// Each region has its own id set, so its choices and transitions go inside the region
			// element. The choices it finds are not passed to the caller.
			content(region, r, top.getSubStates(), top, new ArrayList<Choice>());
			el.addContent(region);
		}
		return el;
	}

	private Element vertex(String tag, State s) {
		Element el = new Element(tag);
		el.setAttribute("id", s.getId());
		set(el, "name", s.getName());
		set(el, "notes", s.getNote());
		return el;
	}

	private Element transition(Event e) {
		Element el = new Element("transition");
		el.setAttribute("id", e.getId());
		set(el, "source", e.getSourceId());
		set(el, "target", e.getTargetId());
		set(el, "event", e.getName());
		set(el, "guard", e.getGuard());
		set(el, "action", e.getAction());
		el.setAttribute("priority", Integer.toString(e.getPriority()));
		set(el, "condition", e.getCondition());
		set(el, "label", e.getLabel());
		set(el, "notes", e.getNotes());
		// Always written, so the importer's false for a missing value is never needed.
		el.setAttribute("internal", Boolean.toString(e.isInternal()));
		return el;
	}

	private static void set(Element el, String name, String value) {
		// Null and empty values are left out; the importer reads most of them back as "".
		if (value != null && !value.isEmpty()) {
			el.setAttribute(name, value);
		}
	}
}
