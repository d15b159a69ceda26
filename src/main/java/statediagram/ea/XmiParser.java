package statediagram.ea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.EntryPoint;
import statediagram.model.Event;
import statediagram.model.ExitPoint;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Reads the state machine owned by one UML class from an XMI 2.1 file. This class walks the
 * document and builds the model; the subclass supplies what depends on the exporting tool
 * through the hooks.
 */
public abstract class XmiParser {

	/** The document root. */
	Element root;
	Namespace umlNamespace;
	Namespace xmiNamespace;
	/** Every transition read. */
	final List<Event> transitions = new ArrayList<Event>();
	/** Type names of the model by xmi:id. */
	final Map<String, String> typeMap = new HashMap<String, String>();
	/** The class asked for; null until it is found. */
	Element classElement;
	String classId;
	/** The notes of the model. */
	final List<Comment> comments = new ArrayList<Comment>();
	/** The top-level machine being read: it keeps the register of regions. */
	private StateMachine machine;

	abstract void setNamespaces(Element modelRoot);

	abstract List<Comment> collectComments(List<Comment> elementComments);

	protected abstract void readExitPoint(Element pseudoStateTag, ExitPoint exitPoint);

	protected abstract void readEntryPoint(Element pseudoStateTag, EntryPoint entryPoint);

	/** Connects the transitions that enter or leave choices to them. */
	protected abstract void linkTransitions(StateMachine sm) throws CodeGenException;

	public abstract void validateModel(StateMachine stateMachine) throws CodeGenException;

	abstract void readDoActivity(Element state, Endpoints ept, String id);

	abstract void readExitActions(Element state, Endpoints ept);

	abstract void readEntryActions(Element state, Endpoints ept);

	/** Reads trigger, guard and effect of a transition. */
	protected abstract void readTransitionDetails(Element transitionTag, Event t);

	abstract void readModelRoot(Element modelRoot, ModelRoot mr);

	/**
	 * Finds the class among the children of the container and reads its attributes, operations,
	 * state machines and the model's triggers and notes.
	 */
	protected abstract void parseModelClass(List<Element> classStateMachineList, List<Element> eventList, Element container, String className) throws CodeGenException;

	protected abstract void parseStateMachine(Element stateMachineTag, StateMachine stateMachine) throws CodeGenException;

	/**
	 * Reads the state machine of a class; its attributes and operations go to the lists of
	 * {@link Config}.
	 *
	 * @param xmiFile the XMI 2.1 file
	 * @param className name of the UML class that owns the state machine
	 * @throws CodeGenException if the file cannot be read, the class or its state machine is not
	 *             in it, or the machine holds an element that cannot be read
	 */
	public StateMachine parse(File xmiFile, String className) throws CodeGenException {
		try {
			root = new SAXBuilder().build(xmiFile).getRootElement();
		} catch (IOException e) {
			throw new CodeGenException("Could not read " + xmiFile + ": " + e.getMessage());
		} catch (JDOMException e) {
			throw new CodeGenException(xmiFile + " is not an XMI file: " + e.getMessage());
		}
		setNamespaces(root);
		// The subclass's setNamespaces must find both; every xmi:id and xmi:type read below
		// depends on them.
		if (umlNamespace == null || xmiNamespace == null) {
			throw new CodeGenException(xmiFile + " declares no uml and xmi namespaces: it is not an XMI 2.1 export.");
		}
		ModelRoot mr = new ModelRoot();
		readModelRoot(root, mr);
		if (mr.model == null) {
			throw new CodeGenException(xmiFile + " holds no UML model.");
		}

		// Every type is registered in this one walk, before parseModelClass reads attribute types.
		// The container stays the whole model until the first class named className whose parent
		// is not the model itself; later classes of that name do not move it.
		Element container = mr.model;
		for (Element e : mr.model.getDescendants(Filters.element())) {
			String type = e.getAttributeValue("type", xmiNamespace);
			if ("uml:PrimitiveType".equals(type) || "uml:DataType".equals(type) || "uml:Enumeration".equals(type)) {
				registerType(e, false);
			} else if ("uml:Class".equals(type)) {
				registerType(e, true);
				if (className.equals(e.getAttributeValue("name")) && container == mr.model) {
					container = e.getParentElement();
				}
			}
		}

		List<Element> machines = new ArrayList<Element>();
		List<Element> triggers = new ArrayList<Element>();
		parseModelClass(machines, triggers, container, className);
		if (machines.isEmpty()) {
			throw new CodeGenException("Class " + className + " owns no state machine.");
		}
		// Only machines.get(0) is read; the others are reported and skipped.
		if (machines.size() > 1) {
			System.out.println("Class " + className + " owns " + machines.size() + " state machines; the first is read.");
		}
		StateMachine sm = new StateMachine();
		// Must be set before parseStateMachine, because readVertex registers every region of a
		// state with two or more regions on this top-level machine.
		machine = sm;
		parseStateMachine(machines.get(0), sm);

		// Maps trigger xmi:id to name, and a repeated id keeps the last name. A transition whose
		// name is a trigger id takes that trigger's name; any other keeps its own.
		Map<String, String> eventNames = new HashMap<String, String>();
		for (Element t : triggers) {
			eventNames.put(t.getAttributeValue("id", xmiNamespace), t.getAttributeValue("name"));
		}
		for (Event e : transitions) {
			if (e.hasTrigger() && eventNames.get(e.getName()) != null) {
				e.setEventName(eventNames.get(e.getName()));
			}
		}
		// Choices are linked while the transitions are still only in the flat list. After that,
		// each one is filed in the machine or region chosen by machineOf.
		linkTransitions(sm);
		for (Event e : transitions) {
			machineOf(e, sm).getTransitions().addTransition(e);
		}

		// A note on the machine element becomes the header, even if a state has the same id. A
		// note on a state becomes its note, and notes on anything else are dropped.
		String machineId = machines.get(0).getAttributeValue("id", xmiNamespace);
		for (Comment c : collectComments(comments)) {
			State annotated = sm.lookupState(c.annotatedId, sm);
			if (c.annotatedId != null && c.annotatedId.equals(machineId)) {
				sm.setHeader(c.body);
			} else if (annotated != null) {
				annotated.setNote(c.body);
			}
		}
		// Validation runs last, on the fully linked and annotated machine.
		validateModel(sm);
		return sm;
	}

	/** The machine or region that holds the source of a transition, else its target. */
	private StateMachine machineOf(Event e, StateMachine sm) {
		// The top-level machine comes first, then the regions in register order. The source end is
		// tried in all of them before the target; with neither end found, the transition stays on
		// the top level.
		List<StateMachine> all = new ArrayList<StateMachine>(sm.getRegions());
		all.add(0, sm);
		for (String end : new String[] { e.getSourceId(), e.getTargetId() }) {
			for (StateMachine m : all) {
				if (end != null && m.findState(end) != null) {
					return m;
				}
			}
		}
		return sm;
	}

	/**
	 * Reads the regions and connection points of a state machine element into the machine.
	 *
	 * @param kind the element's kind attribute (may be null); the walk is the same for every kind
	 */
	void readStateMachine(StateMachine sm, Element element, String kind) throws CodeGenException {
		// Only direct region and connectionPoint children count. Owner is null here, so a history
		// pseudo-state on this level is rejected.
		for (Element c : element.getChildren()) {
			if (c.getName().equals("region")) {
				readRegion(c, sm.getHierarchy().getTop(), sm, null);
			} else if (c.getName().equals("connectionPoint")) {
				readVertex(c, sm.getHierarchy().getTop(), sm, null);
			}
		}
	}

	/**
	 * @param parent the state the region's vertices become children of
	 * @param owner the state that owns the region, null on the top level
	 */
	private void readRegion(Element region, State parent, StateMachine sm, Endpoints owner) throws CodeGenException {
		// All vertices are read before the region's transitions. Transitions only collect in the
		// flat list, and parse files them into machines later.
		for (Element v : region.getChildren("subvertex")) {
			readVertex(v, parent, sm, owner);
		}
		for (Element t : region.getChildren("transition")) {
			Event e = new Event(t.getAttributeValue("id", xmiNamespace));
			e.setSourceId(t.getAttributeValue("source"));
			e.setTargetId(t.getAttributeValue("target"));
			// Any kind other than internal, or none at all, gives an external transition.
			e.inner = "internal".equals(t.getAttributeValue("kind"));
			readTransitionDetails(t, e);
			transitions.add(e);
		}
	}

	/** Reads a state, final state or pseudo-state and what lies inside it. */
	private void readVertex(Element v, State parent, StateMachine sm, Endpoints owner) throws CodeGenException {
		String type = v.getAttributeValue("type", xmiNamespace);
		String name = v.getAttributeValue("name");
		Endpoints ept = new Endpoints();
		if ("uml:FinalState".equals(type)) {
			ept.markFinal();
		} else if ("uml:Pseudostate".equals(type)) {
			// A pseudo-state without kind is taken as initial.
			String kind = v.getAttributeValue("kind", "initial");
			switch (kind) {
			case "initial" -> ept.markInitial();
			case "choice", "junction" -> ept = new Choice();
			case "entryPoint" -> ept = new EntryPoint();
			case "exitPoint" -> ept = new ExitPoint();
			// History creates no vertex: it marks the owning state and returns, so it gets no id,
			// node or children.
			case "deepHistory", "shallowHistory" -> {
				if (owner == null) {
					throw new CodeGenException("History state " + name + " must lie inside a composite state.");
				}
				if (kind.equals("deepHistory")) {
					owner.markDeepHistory();
				} else {
					owner.markShallowHistory();
				}
				return;
			}
			default -> throw new CodeGenException("Pseudostate " + name + " of kind " + kind + " is not supported.");
			}
		} else if (!"uml:State".equals(type)) {
			throw new CodeGenException("Vertex " + name + " of type " + type + " is not supported.");
		}
		ept.setId(v.getAttributeValue("id", xmiNamespace));
		ept.setName(name);

		// A choice or junction is registered on the machine, not as an endpoint of parent. Its
		// children are not walked for entry, exit or regions.
		if (ept instanceof Choice choice) {
			choice.setParent(parent);
			sm.addChoice(choice);
			// Every incoming idref is added, and each outgoing idref is passed to setTransitionId
			// in child order.
			for (Element ref : v.getChildren()) {
				String idref = ref.getAttributeValue("idref", xmiNamespace);
				if (idref != null && ref.getName().equals("incoming")) {
					choice.addTransitionRef(idref);
				} else if (idref != null && ref.getName().equals("outgoing")) {
					choice.setTransitionId(idref);
				}
			}
			return;
		}
		parent.setEndpoint(ept);
		sm.getNodes().addNode(ept);
		if (ept instanceof EntryPoint entryPoint) {
			readEntryPoint(v, entryPoint);
		} else if (ept instanceof ExitPoint exitPoint) {
			readExitPoint(v, exitPoint);
		}

		// A connectionPoint of a state is read with the state as both parent and owner.
		for (Element c : v.getChildren()) {
			switch (c.getName()) {
			case "entry" -> readEntryActions(c, ept);
			case "exit" -> readExitActions(c, ept);
			case "doActivity" -> readDoActivity(c, ept, c.getAttributeValue("id", xmiNamespace));
			case "connectionPoint" -> readVertex(c, ept, sm, ept);
			default -> {
			}
			}
		}
		// A single region is flattened, so its vertices become direct children of the state. Two
		// or more each become a NestedStateMachine registered on the top-level machine, and none
		// adds nothing.
		List<Element> regions = v.getChildren("region");
		if (regions.size() == 1) {
			readRegion(regions.get(0), ept, sm, ept);
		} else {
			for (Element region : regions) {
				NestedStateMachine r = new NestedStateMachine(ept, machine);
				r.setId(region.getAttributeValue("id", xmiNamespace));
				// An unnamed region gets the empty name.
				r.setName(region.getAttributeValue("name", ""));
				r.init(machine);
				ept.setRegion(r);
				machine.registerRegion(r);
				readRegion(region, r.getHierarchy().getTop(), r, ept);
			}
		}
	}

	/** Remembers the name of a type of the model under its xmi:id. */
	void registerType(Element element, boolean isClass) {
		// Elements without id or name are skipped, and a repeated id keeps the last name.
		String id = element.getAttributeValue("id", xmiNamespace);
		String name = element.getAttributeValue("name");
		if (id != null && name != null) {
			typeMap.put(id, name);
		}
	}

	/**
	 * Maps a data type built into the exporting tool (such as EAJava_int) or a UML primitive type
	 * (an href ending in #Integer) to the type of the generated code.
	 *
	 * @return the type, or the input unchanged if it is not known ("" for null)
	 */
	String mapEaDataType(String type) {
		// Examples: EAJava_int gives int, and an href ending in #Integer gives the configured
		// integer type. EAJava_Object is returned whole, not as Object.
		if (type == null) {
			return "";
		}
		String name;
		// A '#' takes precedence over the EA prefix; the text after the last '#' or after the
		// first '_' is looked up.
		if (type.contains("#")) {
			name = type.substring(type.lastIndexOf('#') + 1);
		} else if (type.startsWith("EA") && type.contains("_")) {
			name = type.substring(type.indexOf('_') + 1);
		} else {
			return type;
		}
		return switch (name) {
		case "void", "char", "short", "int", "long", "float", "double" -> name;
		case "Integer", "integer" -> Config.getInstance().getIntegerType();
		case "Boolean", "boolean", "bool" -> Config.getInstance().getBooleanType();
		case "Real" -> "double";
		case "UnlimitedNatural" -> "unsigned int";
		case "String", "string" -> "char*";
		default -> type;
		};
	}
}
