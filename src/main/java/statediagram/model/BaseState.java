/*
 * Holds the data of a state vertex in package-private fields that subclasses write directly. The
 * kind string decides whether the state is initial, final, or an entry or exit point, and mode
 * decides whether it keeps history. A state is composite when it has sub-states and orthogonal
 * when it has regions. The owning machine is found by walking up the parent chain to the state
 * whose owner is set. activate and finish set flags that only reset clears.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data and behaviour of a state: its names, texts, actions, kind, history mode, place in the
 * hierarchy and regions.
 */
public class BaseState implements State, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kind values kept here; entry and exit points use the KIND of their own classes.
	 */
	static final String STATE = "State";
	static final String INITIAL = "Initial";
	static final String FINAL = "Final";

	String id;
	String name;
	/**
	 * Texts start as "" so that checks such as hasGuard can call isEmpty without a null test; id
	 * and name stay null until set.
	 */
	String label = "";
	String tag = "";
	String note = "";
	String alias = "";
	String description = "";
	String guard = "";
	String entry = "";
	String exit = "";
	String doActivity = "";
	/**
	 * Overwritten by subclass constructors and by markInitial and markFinal.
	 */
	String kind = STATE;
	Mode mode = Mode.NO;
	State parent;
	/** Set on the root state of a machine or region only; other states ask their parent. */
	Owner owner;
	boolean active;
	boolean finished;
	/**
	 * The getters return these lists themselves, so callers change them in place.
	 */
	final List<State> subStates = new ArrayList<State>();
	final List<NestedStateMachine> regions = new ArrayList<NestedStateMachine>();

	@Override
	public void setHistoryMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public Mode getHistoryMode() {
		return mode;
	}

	@Override
	public boolean isComposite() {
		return !subStates.isEmpty();
	}

	@Override
	public boolean isOrthogonal() {
		return !regions.isEmpty();
	}

	/** The name, or "" for an unnamed state such as an initial state. */
	@Override
	public String getDisplayName() {
		// hasName treats both null and "" as no name.
		return hasName() ? name : "";
	}

	@Override
	public List<State> getSubStates() {
		return subStates;
	}

	/** An entry point that lies in a region. */
	@Override
	public boolean isRegionEntry() {
		// The owning machine is found through getOwner, so an entry point nested deeper in a
		// region also counts.
		return isEntry() && getOwner() instanceof NestedStateMachine;
	}

	@Override
	public State getParent() {
		return parent;
	}

	@Override
	public boolean isInitial() {
		return INITIAL.equals(kind);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isExitPoint() {
		return ExitPoint.KIND.equals(kind);
	}

	@Override
	public Owner getOwner() {
		// Walks up until a state with owner set is reached. For a state two levels below a
		// region's root state, two parent steps end at the root state, whose owner is the region;
		// a chain with no owner gives null.
		if (owner == null && parent != null) {
			return parent.getOwner();
		}
		return owner;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public String getNote() {
		return note;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean isFinal() {
		return FINAL.equals(kind);
	}

	@Override
	public void markShallowHistory() {
		setHistoryMode(Mode.FLAT);
	}

	@Override
	public boolean isHistory() {
		// Both FLAT and DEEP count as history.
		return mode != Mode.NO;
	}

	@Override
	public boolean isVisible() {
		return !isPseudo();
	}

	@Override
	public boolean isEnabled() {
		return active;
	}

	@Override
	public boolean isEntry() {
		return EntryPoint.KIND.equals(kind);
	}

	@Override
	public String getKind() {
		return kind;
	}

	@Override
	public boolean hasGuard() {
		// guard must stay non-null, since this calls isEmpty on it.
		return !guard.isEmpty();
	}

	@Override
	public String getGuard() {
		return guard;
	}

	@Override
	public void setGuard(String guard) {
		this.guard = guard;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean hasName() {
		return name != null && !name.isEmpty();
	}

	@Override
	public void activate() {
		active = true;
	}

	@Override
	public void addSubState(State child) {
		// Does not set the child's parent, which is left to the caller; duplicates are not
		// checked.
		subStates.add(child);
	}

	@Override
	public void removeSubState(State child) {
		subStates.remove(child);
		// The parent is cleared even when the child was not in the list.
		child.setParent(null);
	}

	@Override
	public void setParent(State state) {
		parent = state;
	}

	/** The short name is the alias. */
	@Override
	public void setShortName(String shortName) {
		setAlias(shortName);
	}

	@Override
	public void reset() {
		active = false;
		finished = false;
	}

	@Override
	public void finish() {
		finished = true;
	}

	@Override
	public boolean isReady() {
		return finished;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void clearTags() {
		tag = "";
	}

	@Override
	public void markDeepHistory() {
		setHistoryMode(Mode.DEEP);
	}

	@Override
	public void clearHistory() {
		setHistoryMode(Mode.NO);
	}

	@Override
	public List<NestedStateMachine> getRegions() {
		return regions;
	}

	@Override
	public String entryAction() {
		return entry;
	}

	@Override
	public String exitAction() {
		return exit;
	}

	@Override
	public String doActivityAction() {
		return doActivity;
	}
}
