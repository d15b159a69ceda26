/*
 * Reads the XML written by StateSerializer into a model machine. content handles one level: first
 * its states, each read with its child states and regions, then its choices, then its transitions.
 * This order matters, because a transition's source and target ids can only be moved to their new
 * values, and matched to a choice, once those elements have been read. The ids map belongs to the
 * instance and is never cleared, so ids from earlier imports on the same importer are still
 * translated.
 */
package statediagram.importer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jdom2.Document;
import org.jdom2.Element;

import codegen.CodeGenException;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.EntryPoint;
import statediagram.model.Event;
import statediagram.model.ExitPoint;
import statediagram.model.Mode;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Reads states written by StateSerializer into a model. Every element gets a fresh id, and the
 * references between the elements read are moved to the new ids; references to elements outside
 * stay as they are.
 */
public class ModelImporter {

	/**
	 * Maps each id found in the documents read to the fresh UUID it was given. An old id seen
	 * twice ends up mapped to the later UUID.
	 */
	private final Map<String, String> ids = new HashMap<String, String>();

	/**
	 * Adds the states as children of parent in the machine owner.
	 *
	 * @param root the top-level machine, which registers the regions read
	 */
	public void importStates(Document doc, StateMachine root, StateMachine owner, State parent) throws CodeGenException {
		content(doc.getRootElement(), root, owner, parent);
	}

	/** Adds the states to the region, under its root state. */
	public void importRegion(StateMachine owner, Document doc, NestedStateMachine region) throws CodeGenException {
		// Climbs from the region through the state that owns it to that state's machine, until the
		// machine is not a region. For a region in a state of another region, this takes two steps
		// and ends at the top-level machine.
		StateMachine root = region;
		while (root instanceof NestedStateMachine nested) {
			root = (StateMachine) nested.getEndpoints().getOwner();
		}
		// The region's states go under its root state, which init created.
		content(doc.getRootElement(), root, region, region.getHierarchy().getTop());
	}

	private void content(Element el, StateMachine root, StateMachine machine, State parent) throws CodeGenException {
		for (Element s : el.getChildren("state")) {
			state(s, root, machine, parent);
		}
		for (Element c : el.getChildren("choice")) {
			Choice choice = new Choice();
			vertex(choice, c);
			String in = c.getAttributeValue("parent");
			if (in != null) {
				// The serializer writes a parent only when it differs from the container. The id
				// is translated if that state was read in this document, and kept as it is
				// otherwise.
				choice.setParent(machine.findState(ids.getOrDefault(in, in)));
			}
			machine.addChoice(choice);
		}
		for (Element t : el.getChildren("transition")) {
			Event e = new Event(fresh(t.getAttributeValue("id")));
			e.setSourceId(ref(t.getAttributeValue("source")));
			e.setTargetId(ref(t.getAttributeValue("target")));
			e.setEventName(t.getAttributeValue("event"));
			// StateSerializer leaves out empty attributes, so absent ones come back as empty
			// strings.
			e.setGuard(t.getAttributeValue("guard", ""));
			e.setAction(t.getAttributeValue("action", ""));
			// A missing priority becomes 0, and a non-numeric one throws NumberFormatException.
			e.setPriority(Integer.parseInt(t.getAttributeValue("priority", "0")));
			e.setCondition(t.getAttributeValue("condition", ""));
			e.setLabel(t.getAttributeValue("label", ""));
			e.setNotes(t.getAttributeValue("notes", ""));
			// parseBoolean gives false for a missing attribute.
			e.inner = Boolean.parseBoolean(t.getAttributeValue("internal"));
			machine.getTransitions().addTransition(e);
			// Records the transition in the choice's outgoing list; setTransitionId ignores an id
			// it already holds.
			if (machine.findState(e.getSourceId()) instanceof Choice c) {
				c.setTransitionId(e.getId());
			}
			if (machine.findState(e.getTargetId()) instanceof Choice c) {
				c.addTransitionRef(e.getId());
			}
		}
	}

	private void state(Element el, StateMachine root, StateMachine machine, State parent) throws CodeGenException {
		// An unknown or missing kind gives a plain Endpoints of kind "State". Initial and Final
		// also start as plain Endpoints and are marked below.
		String kind = el.getAttributeValue("kind", "");
		Endpoints s = switch (kind) {
		case "Choice" -> new Choice();
		case "EntryPoint" -> new EntryPoint();
		case "ExitPoint" -> new ExitPoint();
		default -> new Endpoints();
		};
		if (kind.equals("Initial")) {
			s.markInitial();
		} else if (kind.equals("Final")) {
			s.markFinal();
		}
		vertex(s, el);
		s.setLabel(el.getAttributeValue("label", ""));
		s.setComment(el.getAttributeValue("comment", ""));
		s.setEntryAction(el.getAttributeValue("entry", ""));
		s.setExitAction(el.getAttributeValue("exit", ""));
		s.setDoActivity(el.getAttributeValue("do", ""));
		// A missing history becomes NO; a name that is not a Mode throws IllegalArgumentException.
		s.setHistoryMode(Mode.valueOf(el.getAttributeValue("history", "NO")));
		parent.setEndpoint(s);
		machine.getNodes().addNode(s);
		// Children are read after s is added, with s as their parent, so the tree is built
		// top-down.
		for (Element child : el.getChildren("state")) {
			state(child, root, machine, s);
		}
		for (Element r : el.getChildren("region")) {
			// Each region gets s as owner, the top-level machine as its register, and a fresh id.
			// Its contents are read into the region's own machine.
			NestedStateMachine region = new NestedStateMachine(s, root);
			region.setId(fresh(r.getAttributeValue("id")));
			region.setName(r.getAttributeValue("name", ""));
			region.setNote(r.getAttributeValue("notes", ""));
			region.init(root);
			s.setRegion(region);
			root.registerRegion(region);
			content(r, root, region, region.getHierarchy().getTop());
		}
	}

	private void vertex(Endpoints s, Element el) {
		s.setId(fresh(el.getAttributeValue("id")));
		// The name has no default, so a missing name stays null.
		s.setName(el.getAttributeValue("name"));
		s.setNotes(el.getAttributeValue("notes", ""));
	}

	/** A new id for the element of the old id, remembered for the references to it. */
	private String fresh(String old) {
		String id = UUID.randomUUID().toString();
		ids.put(old, id);
		return id;
	}

	private String ref(String old) {
		// Ids not read in this document keep their value, so references to elements outside it
		// still point at the originals.
		return old == null ? null : ids.getOrDefault(old, old);
	}
}
