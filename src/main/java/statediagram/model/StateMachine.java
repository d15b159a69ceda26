package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import codegen.CodeGenException;

/**
 * A state machine: one state hierarchy under a root state named "root", its transitions, and (on
 * the top-level machine) the register of every region in the model. Lookups accept a name or an
 * id.
 */
public class StateMachine implements Owner, Serializable {

	private static final long serialVersionUID = 1L;

	private final Hierarchy hierarchy = new Hierarchy(this);
	private final Transitions transitions = new Transitions();
	private final List<NestedStateMachine> regions = new ArrayList<NestedStateMachine>();
	private String header = "";
	private String actionCode = "";
	private String postAction = "";
	private String stateClassCode = "";

	public StateMachine() {
		// The root gets a random id so that ids stay distinct between machines and regions, while
		// every root shares the name "root".
		Endpoints root = new Endpoints();
		root.setId(UUID.randomUUID().toString());
		root.setName("root");
		// Owning the root makes getOwnerOf and getRegionId on it see this machine.
		root.owner = this;
		hierarchy.top = root;
	}

	public Transitions getTransitions() {
		return transitions;
	}

	/** The regions registered with this machine: on the top-level machine, all of them. */
	public List<NestedStateMachine> getRegions() {
		return regions;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public Hierarchy topLevel() {
		return getHierarchy();
	}

	public Hierarchy getNodes() {
		return getHierarchy();
	}

	public Hierarchy getGraph() {
		return getHierarchy();
	}

	/** The root state, every state and every choice of this machine. */
	private List<State> vertices() {
		List<State> all = new ArrayList<State>();
		// Root first, then states, then choices: findState returns the first match in this order.
		all.add(hierarchy.top);
		all.addAll(hierarchy.getAllStates());
		all.addAll(hierarchy.choices);
		return all;
	}

	/** A state or choice of this machine by id or name; null if there is none. */
	public State findState(String key) {
		for (State s : vertices()) {
			// A key may match either an id or a name, so a name equal to another state's id finds
			// whichever comes first. A null key matches nothing.
			if (key != null && (key.equals(s.getId()) || key.equals(s.getName()))) {
				return s;
			}
		}
		return null;
	}

	public State getState(String key) {
		return findState(key);
	}

	public State findAnyState(String key) {
		return findState(key);
	}

	/** A state by name anywhere in the model: in the top-level machine or one of its regions. */
	public State lookupState(String name, StateMachine root) {
		State found = root.findState(name);
		// The top-level machine is searched first, then the regions in register order; the first
		// hit wins.
		for (NestedStateMachine region : root.getRegions()) {
			if (found == null) {
				found = region.findState(name);
			}
		}
		return found;
	}

	public Choice getChoice(String key) {
		return findState(key) instanceof Choice choice ? choice : null;
	}

	public Choice findChoice(String key) {
		return getChoice(key);
	}

	public List<Choice> getChoices() {
		return hierarchy.getChoices();
	}

	/** The choices that lie in the given state. */
	public List<Choice> getChoices(State state) {
		List<Choice> result = new ArrayList<Choice>();
		for (Choice c : hierarchy.choices) {
			// Parents are compared by identity.
			if (c.getParent() == state) {
				result.add(c);
			}
		}
		return result;
	}

	/** Adds a choice; one without a parent lies on the top level. */
	public void addChoice(Choice choice) {
		if (choice.getParent() == null) {
			// Defaulting to the root makes getChoices(root) return parentless choices too.
			choice.setParent(hierarchy.top);
		}
		hierarchy.choices.add(choice);
	}

	/** Removes a choice and the transitions that enter or leave it. */
	public void removeChoice(Choice choice) {
		hierarchy.choices.remove(choice);
		removeTransitionsOf(Set.of(choice.getId()));
	}

	/**
	 * @param trigger only transitions of this event, or all when null
	 */
	public List<Event> getOutgoingTransitions(State source, String trigger) {
		List<Event> result = new ArrayList<Event>();
		for (Event e : transitions.getAll()) {
			if (source.getId().equals(e.getSourceId()) && (trigger == null || trigger.equals(e.getName()))) {
				result.add(e);
			}
		}
		return result;
	}

	public int childCount(State state) {
		return state.getSubStates().size();
	}

	/** True if some state of this machine has children. */
	public boolean isComposite() {
		return hierarchy.getAllStates().stream().anyMatch(State::isComposite);
	}

	/** The initial state among the children of a state, or null. */
	public State getDefaultOf(State state) {
		for (State child : state.getSubStates()) {
			if (child.isInitial()) {
				return child;
			}
		}
		return null;
	}

	public State getInitState(State state) {
		return getDefaultOf(state);
	}

	public boolean hasInitState(State state) {
		return getDefaultOf(state) != null;
	}

	/** The target of the transition that leaves the state's initial state (may be a choice). */
	public State getDefault(State state) {
		State init = getDefaultOf(state);
		if (init != null) {
			for (Event e : getOutgoingTransitions(init, null)) {
				// Only the first transition leaving the initial state counts; its target may be a
				// choice or null.
				return findState(e.getTargetId());
			}
		}
		return null;
	}

	/** The default target, followed through choices along their 'else' transitions. */
	public State resolveChoiceDefault(State state) {
		State target = getDefault(state);
		while (target instanceof Choice choice) {
			// Without an 'else' transition the walk ends with null. With several, the last one
			// wins.
			target = null;
			for (Event e : getOutgoingTransitions(choice, null)) {
				if ("else".equalsIgnoreCase(e.getGuard())) {
					target = findState(e.getTargetId());
				}
			}
		}
		return target;
	}

	public State getDefaultTarget(State state) {
		return resolveChoiceDefault(state);
	}

	public State initialState(State state) {
		return getDefaultTarget(state);
	}

	public State getInitialState(State state) {
		return getDefaultTarget(state);
	}

	/** The state that a reset of the composite's history returns to. */
	public State historyTarget(State state) {
		return getDefaultTarget(state);
	}

	/** True if a transition ends on the state's border, so that it is entered by default. */
	public boolean hasDefaultEntry(State state) {
		return transitions.getAll().stream().anyMatch(e -> state.getId().equals(e.getTargetId()));
	}

	/** The parent of a state, or null for a state on the top level. */
	public State getParent(State state) {
		// Top-level states report null here, not the root.
		return state.getParent() == hierarchy.top ? null : state.getParent();
	}

	/**
	 * Removes a state with everything inside it: its children, regions, choices and the
	 * transitions that touch any of them.
	 *
	 * @param whole false to remove only the state's children and keep the state
	 */
	public void removeState(State state, boolean whole) {
		// Ids are gathered while the subtree is still attached, because afterwards its states can
		// no longer be reached from the root.
		List<State> removed = hierarchy.getChildren(state, true);
		if (whole) {
			removed.add(state);
		}
		Set<String> ids = new HashSet<String>();
		for (State s : removed) {
			ids.add(s.getId());
			s.getRegions().forEach(this::unregister);
		}
		for (Choice c : hierarchy.getChoices()) {
			// Choices directly in the state go too, even when the state itself is kept.
			if (c.getParent() == state || removed.contains(c.getParent())) {
				hierarchy.choices.remove(c);
				ids.add(c.getId());
			}
		}
		// Transitions go before the tree is detached, so none is left pointing at a removed id.
		removeTransitionsOf(ids);
		if (whole) {
			// The state must have a parent, so the root cannot be removed whole.
			state.getParent().removeSubState(state);
		} else {
			// The list is copied so that removing children does not change the list being walked.
			new ArrayList<State>(state.getSubStates()).forEach(state::removeSubState);
		}
	}

	private void removeTransitionsOf(Set<String> ids) {
		// getAll returns a copy, so removing while walking is allowed here.
		for (Event e : transitions.getAll()) {
			if (ids.contains(e.getSourceId()) || ids.contains(e.getTargetId())) {
				removeTransition(e.getId());
			}
		}
	}

	/** Removes a transition and the references that pseudo-states keep to it. */
	public void removeTransition(String id) {
		transitions.remove(id);
		for (State s : vertices()) {
			// Only Endpoints keep incoming and outgoing ids; other vertices are skipped.
			if (s instanceof Endpoints ep) {
				ep.incoming.remove(id);
				ep.outgoing.remove(id);
			}
		}
	}

	/** The top-level machine that keeps the register of regions. */
	StateMachine rootMachine() {
		return this;
	}

	/** Takes a region, and every region inside it, out of the register. */
	private void unregister(NestedStateMachine region) {
		// Regions nested inside the region's states are taken out too, at any depth.
		rootMachine().regions.remove(region);
		for (State s : region.getHierarchy().getAllStates()) {
			s.getRegions().forEach(this::unregister);
		}
	}

	public void registerRegion(NestedStateMachine region) {
		// A region is registered at most once.
		if (!regions.contains(region)) {
			regions.add(region);
		}
	}

	public NestedStateMachine findRegion(String name) {
		for (NestedStateMachine region : regions) {
			if (region.getName().equals(name)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * @throws CodeGenException if the state belongs to no machine
	 */
	public StateMachine getOwnerOf(Endpoints state) throws CodeGenException {
		if (state.getOwner() instanceof StateMachine owner) {
			return owner;
		}
		throw new CodeGenException("State " + state.getName() + " belongs to no state machine.");
	}

	/**
	 * Removes a region from its state and from the register.
	 *
	 * @throws CodeGenException if the region is not one of the state's
	 */
	public void detachRegion(Endpoints state, NestedStateMachine region) throws CodeGenException {
		// On failure nothing is unregistered.
		if (!state.regions.remove(region)) {
			throw new CodeGenException("Region " + region.getName() + " is not a region of state " + state.getName() + ".");
		}
		unregister(region);
	}

	public int regionCount() {
		return regions.size();
	}

	public boolean isNested() {
		return this instanceof NestedStateMachine;
	}

	/**
	 * The states a machine can be in: all but the pseudo-states, parents first.
	 *
	 * @param nested true to add the states of the regions, each after the state owning it
	 */
	public Set<State> getStates(boolean nested) {
		Set<State> result = new LinkedHashSet<State>();
		for (State s : hierarchy.getAllStates()) {
			// Hidden states are skipped, but their regions' states are still added after them. The
			// LinkedHashSet keeps this order and drops repeats.
			if (s.isVisible()) {
				result.add(s);
			}
			for (NestedStateMachine region : nested ? s.getRegions() : List.<NestedStateMachine>of()) {
				result.addAll(region.getStates(true));
			}
		}
		return result;
	}

	/** Enumeration names of the states of {@link #getStates(boolean)}. */
	public List<String> stateNames(boolean nested) {
		List<String> names = new ArrayList<String>();
		getStates(nested).forEach(s -> names.add(s.enumName()));
		return names;
	}

	public List<String> getAllStateNames(boolean nested) {
		return stateNames(nested);
	}

	/** Names of the states of this machine: the targets a choice may have. */
	public List<String> getNodeNames() {
		List<String> names = new ArrayList<String>();
		getStates(false).forEach(s -> names.add(s.getName()));
		return names;
	}

	/** Names of the states and the choices of this machine. */
	public List<String> getStateNames() {
		List<String> names = getNodeNames();
		// getNodeNames returns a fresh list, so adding to it changes nothing else.
		names.addAll(getChoiceNames());
		return names;
	}

	public List<String> getChoiceNames() {
		List<String> names = new ArrayList<String>();
		for (Choice c : hierarchy.choices) {
			// Choices without a name are left out.
			if (c.hasName()) {
				names.add(c.getName());
			}
		}
		return names;
	}

	/** The transitions of this machine and of the regions inside it. */
	public Set<Event> getEvents() {
		// The machine's own transitions come first, then those of each region in state order.
		Set<Event> result = new LinkedHashSet<Event>(transitions.getAll());
		for (State s : hierarchy.getAllStates()) {
			s.getRegions().forEach(region -> result.addAll(region.getEvents()));
		}
		return result;
	}

	/**
	 * The distinct event names of {@link #getEvents()}, in order of appearance.
	 *
	 * @param internal true to include the events of internal transitions
	 */
	public Set<String> getEventNames(boolean internal) {
		Set<String> names = new LinkedHashSet<String>();
		for (Event e : getEvents()) {
			if (e.hasTrigger() && (internal || !e.isInternal())) {
				names.add(e.getName());
			}
		}
		return names;
	}

	/** The number of state levels: 1 when there are only top-level states. */
	public int getHeight() {
		// height counts the root as a level. Example: a root whose children are all leaves has
		// height 2, so 1 is returned; an empty machine gives 0.
		return height(hierarchy.top) - 1;
	}

	private int height(State state) {
		int max = 0;
		for (State child : state.getSubStates()) {
			max = Math.max(max, height(child));
		}
		return max + 1;
	}

	/** Machines are drawn top to bottom. */
	public boolean isLeftToRight() {
		return false;
	}

	public boolean hasHeader() {
		return !header.isEmpty();
	}

	/** The user's header code, written at the top of the generated source. */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean hasActionCode() {
		return !actionCode.isEmpty();
	}

	/** Code run on every call of the machine, before the events are handled. */
	public String getActionCode() {
		return actionCode;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	public boolean hasPostAction() {
		return !postAction.isEmpty();
	}

	/** Code run on every call of the machine, after the events are handled. */
	public String getPostAction() {
		return postAction;
	}

	public void setPostAction(String postAction) {
		this.postAction = postAction;
	}

	/** Code for the state classes of object-oriented targets; only the code editor uses it. */
	public String getStateClassCode() {
		return stateClassCode;
	}

	public void setStateClassCode(String stateClassCode) {
		this.stateClassCode = stateClassCode;
	}
}
