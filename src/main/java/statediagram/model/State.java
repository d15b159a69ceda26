package statediagram.model;

import java.util.List;

import codegen.CodeGenException;

/**
 * A vertex of a state machine: a state, an initial or final state, a choice, an entry or exit
 * point, or the root state of a machine or region. The second names that some callers use are
 * default methods calling the one implementation.
 */
public interface State {

	void setHistoryMode(Mode mode);

	Mode getHistoryMode();

	boolean isComposite();

	boolean isOrthogonal();

	String getDisplayName();

	List<State> getSubStates();

	boolean isRegionEntry();

	State getParent();

	boolean isInitial();

	String getId();

	boolean isExitPoint();

	Owner getOwner();

	String getLabel();

	String getTag();

	String getNote();

	void setLabel(String label);

	void setNote(String note);

	void setTag(String tag);

	String getAlias();

	void setAlias(String alias);

	boolean isFinal();

	void markShallowHistory();

	boolean isHistory();

	boolean isVisible();

	boolean isEnabled();

	boolean isEntry();

	String getKind();

	boolean hasGuard();

	String getGuard();

	void setGuard(String guard);

	String getName();

	void setName(String name);

	boolean hasName();

	void activate();

	void addSubState(State child);

	void removeSubState(State child);

	void setParent(State state);

	void setShortName(String shortName);

	void reset();

	void finish();

	boolean isReady();

	void setDescription(String description);

	String getDescription();

	void clearTags();

	void markDeepHistory();

	void clearHistory();

	/** Regions of an orthogonal state. */
	List<NestedStateMachine> getRegions();

	String entryAction();

	String exitAction();

	String doActivityAction();

	/**
	 * Key under which SimulationState finds the machine that holds this state: its id, which
	 * that machine resolves.
	 */
	default String getParentName() {
		return getId();
	}

	/** A composite that is not yet orthogonal can have its children moved into a region. */
	default boolean canConvertToRegion() {
		// A state that is already orthogonal returns false, and so does a leaf.
		return isComposite() && !isOrthogonal();
	}

	default boolean isInit() {
		return isInitial();
	}

	/** Pseudo-states hold no children and are not offered as state names. */
	default boolean isPseudo() {
		// Choices are not counted here; only initial, entry and exit-point states are
		// pseudo-states.
		return isInitial() || isEntry() || isExitPoint();
	}

	default List<State> getSubstates() {
		return getSubStates();
	}

	default List<State> getChildren() {
		return getSubStates();
	}

	default List<State> getNestedStates() {
		return getSubStates();
	}

	default String getNotes() {
		return getNote();
	}

	/**
	 * Attaches a new child under this state.
	 *
	 * @throws CodeGenException if the child is a second initial state on this level
	 */
	default void setEndpoint(Endpoints child) throws CodeGenException {
		// A second initial state on the same level is refused before anything changes; any other
		// child is always added, and its parent is set after it joins the list.
		if (child.isInitial() && getSubStates().stream().anyMatch(State::isInitial)) {
			throw new CodeGenException("There is already an init state on this level.");
		}
		addSubState(child);
		child.setParent(this);
	}

	default boolean hasRegions() {
		return isOrthogonal();
	}

	default boolean hasNestedMachines() {
		return isOrthogonal();
	}

	default List<NestedStateMachine> nestedMachines() {
		return getRegions();
	}

	default List<NestedStateMachine> getNestedMachines() {
		return getRegions();
	}

	/** Identifier of the state in the generated enumerations. */
	default String enumName() {
		return getName();
	}

	default String getEnumName() {
		return enumName();
	}

	default boolean hasEntry() {
		// entryAction() must return "" rather than null, since isEmpty is called on its result;
		// the same holds for the exit and do actions below.
		return !entryAction().isEmpty();
	}

	default String getEntryAction() {
		return entryAction();
	}

	default boolean hasExit() {
		return !exitAction().isEmpty();
	}

	default String getExitAction() {
		return exitAction();
	}

	default boolean hasDoActivity() {
		return !doActivityAction().isEmpty();
	}

	default boolean hasDo() {
		return hasDoActivity();
	}

	default String getDoAction() {
		return doActivityAction();
	}

	/** Pseudo-states get no state variable value, IsIn helper or macro. */
	default boolean isHidden() {
		return !isVisible();
	}

	default String name() {
		return getName();
	}

	default State parent() {
		return getParent();
	}

	/** The children a history composite returns to; empty without history. */
	default List<State> historyEntries() {
		// Only a history state reports its children; a copy is not made, so the list is the live
		// sub-state list.
		return isHistory() ? getSubStates() : List.of();
	}

	default List<State> getHistoryVar() {
		return historyEntries();
	}

	default boolean hasNote() {
		// Null-safe: a state with a null note and one with an empty note both count as having
		// none.
		return getNote() != null && !getNote().isEmpty();
	}

	/** The composite whose default (history) node this state is drawn in: its parent. */
	default State getHistory() {
		return getParent();
	}

	default boolean isShallowHistory() {
		// Shallow history is stored as Mode.FLAT; setting any other mode makes both of these
		// false.
		return getHistoryMode() == Mode.FLAT;
	}

	default boolean isDeepHistory() {
		return getHistoryMode() == Mode.DEEP;
	}

	/** The model keeps no rank peers: Graphviz ranks every node itself. */
	default String getRankPeer() {
		return "";
	}

	default boolean hasRankPeer() {
		return !getRankPeer().isEmpty();
	}

	/** Id of the region this state lives in, or "" in the top-level machine. */
	default String getRegionId() {
		// Only an owner that is a NestedStateMachine yields an id; a state owned by the top-level
		// machine, or by nothing, gets "".
		return getOwner() instanceof NestedStateMachine region ? region.getId() : "";
	}

	/** The model keeps no fill colours: states are drawn in the default fill. */
	default String getColor() {
		return "";
	}

	default boolean hasColor() {
		return !getColor().isEmpty();
	}
}
