package statediagram.model;

import java.util.UUID;

import statediagram.validation.TransitionState;

/**
 * A region of an orthogonal state: a state machine of its own, owned by that state. Its root
 * state is a TransitionState that shows the region's name and has the owning state as parent.
 */
public class NestedStateMachine extends StateMachine {

	private static final long serialVersionUID = 1L;

	private final Endpoints owner;
	private final StateMachine root;
	private String id;
	private String name = "";
	private String note = "";
	private boolean inSeparateTab;

	/**
	 * @param owner the state the region belongs to
	 * @param root the top-level machine, which keeps the register of regions
	 */
	public NestedStateMachine(Endpoints owner, StateMachine root) {
		this.owner = owner;
		this.root = root;
	}

	/** Creates the region's root state; called once the region is made. */
	public void init(StateMachine root) {
		// The root wraps a plain state with an id of its own, whose owner is this region.
		Endpoints wrapped = new Endpoints();
		// Each call makes a new root, so calling it again drops the states under the old one.
		wrapped.setId(UUID.randomUUID().toString());
		// Only root states carry an owner; the states below them find it through their parents.
		wrapped.owner = this;
		TransitionState top = new TransitionState(this, wrapped);
		top.setName("root");
		getHierarchy().top = top;
	}

	@Override
	StateMachine rootMachine() {
		// The top-level machine given at construction.
		return root;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String name() {
		return getName();
	}

	public String getRegionName() {
		return getName();
	}

	/** Suffix of the state variable of the region. */
	public String getVarName() {
		// The name defaults to "", so two unnamed regions give the same suffix.
		return getName();
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isInSeparateTab() {
		return inSeparateTab;
	}

	public void setInSeparateTab(boolean inSeparateTab) {
		this.inSeparateTab = inSeparateTab;
	}

	/** The state that owns the region. */
	public Endpoints getEndpoints() {
		return owner;
	}

	public Endpoints getParent() {
		return getEndpoints();
	}

	public Endpoints owner() {
		return getEndpoints();
	}

	public Endpoints getOwner() {
		return getEndpoints();
	}

	public boolean isEmpty() {
		// Empty when no state lies below the root; choices do not count.
		return getHierarchy().getAllStates().isEmpty();
	}
}
