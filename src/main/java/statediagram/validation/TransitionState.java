package statediagram.validation;

import java.util.List;

import statediagram.model.Endpoints;
import statediagram.model.Mode;
import statediagram.model.NestedStateMachine;
import statediagram.model.Owner;
import statediagram.model.State;

/**
 * State of a nested region: delegates to the wrapped state, takes its display name
 * and parent from the region and keeps its own guard and name.
 */
public class TransitionState implements State {
	
	/**
	 * This field holds the wrapped state, not the hierarchical parent. getParent() answers from
	 * the region instead.
	 */
	State parent = null;
	NestedStateMachine region = null;
	/**
	 * Starts empty, so hasGuard() is false until a non-empty guard is set.
	 */
	String guard = "";
	
	/**
	 * Wrap a state of the given region.
	 * 
	 * @param view Region the state belongs to
	 * @param st Wrapped state
	 */
	public TransitionState(NestedStateMachine view, State st) {
		parent = st;
		region= view;
	}
	
	@Override
	public void setHistoryMode(Mode mode) {
		if (mode == Mode.DEEP) {
			expand();
		} else if (mode == Mode.FLAT) {
			flatten();
		} else {
			clearMode();
		}
		
	}

	/**
	 * Derived from the wrapped state's flags, not from the last setHistoryMode call: a region
	 * entry reads as DEEP, an orthogonal state as FLAT.
	 */
	@Override
	public Mode getHistoryMode() {
		if (this.isRegionEntry()) {
			return Mode.DEEP;
		}
		if (this.isOrthogonal()) {
			return Mode.FLAT;
		}		
		return Mode.NO;
	}

	@Override
	public boolean isComposite() {
		return parent.isComposite();
	}

	@Override
	public boolean isOrthogonal() {
		return parent.isOrthogonal();
	}

	@Override
	public String getDisplayName() {
		// the region name is used as display name
		return region.getRegionName();
	}

	@Override
	public List<State> getSubStates() {
		return parent.getSubStates();
	}

	@Override
	public boolean isRegionEntry() {
		return parent.isRegionEntry();
	}

	@Override
	public Endpoints getParent() {
		return region.getParent();
	}

	@Override
	public boolean isInitial() {
		return parent.isInitial();
	}

	@Override
	public String getId() {
		return parent.getId();
	}

	@Override
	public boolean isExitPoint() {
		return parent.isExitPoint();
	}

	@Override
	public Owner getOwner() {
		return parent.getOwner();
	}

	@Override
	public String getLabel() {
		return parent.getLabel();
	}

	@Override
	public String getTag() {
		return parent.getTag();
	}

	@Override
	public String getNote() {
		return parent.getNote();
	}

	@Override
	public void setLabel(String label) {
		parent.setLabel(label);		
	}

	@Override
	public void setNote(String note) {
		parent.setNote(note);
	}

	@Override
	public void setTag(String tag) {
		parent.setTag(tag);
	}

	@Override
	public String getAlias() {
		return parent.getAlias();
	}

	@Override
	public void setAlias(String alias) {
		parent.setAlias(alias);
	}

	@Override
	public boolean isFinal() {
		return parent.isFinal();
	}

	@Override
	public void flatten() {
		parent.flatten();
	}

	@Override
	public boolean isHistory() {
		return parent.isHistory();
	}

	@Override
	public boolean isVisible() {
		return parent.isVisible();
	}

	@Override
	public boolean isEnabled() {
		return parent.isEnabled();
	}

	@Override
	public boolean isEntry() {
		return parent.isEntry();
	}

	@Override
	public String getKind() {
		return parent.getKind();
	}

	@Override
	public boolean hasGuard() {
		return (!guard.isEmpty());
	}

	@Override
	public String getGuard() {
		return guard;
	}

	@Override
	public void setGuard(String guard) {
		this.guard=guard;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name=name;
	}

	@Override
	public boolean hasName() {
		return (this.name != null && !this.name.isEmpty());
	}


	@Override
	public void activate() {
		parent.activate();
	}

	@Override
	public void addSubState(State child) {
		parent.addSubState(child);
	}

	@Override
	public void removeSubState(State child) {
		parent.removeSubState(child);
		
	}


	/**
	 * Forwards to the wrapped state, so it does not change what getParent() here returns.
	 */
	@Override
	public void setParent(State state) {
		parent.setParent(state);
	}

	@Override
	public void setShortName(String shortName) {
		parent.setShortName(shortName);		
	}
	
	@Override
	public void reset() {
		parent.reset();		
	}

	@Override
	public void finish() {
		parent.finish();		
	}
	
	@Override
	public boolean isReady() {
		return parent.isReady();
	}

	/**
	 * Starts as null, so hasName() is false until a non-empty name is set.
	 */
	private String name;
	
	@Override
	public void setDescription(String description) {
		parent.setDescription(description);
	}

	@Override
	public String getDescription() {
		return parent.getDescription();
	}

	@Override
	public void clearTags() {
		parent.clearTags();
	}

	@Override
	public void expand() {
		parent.expand();
	}

	@Override
	public void clearMode() {
		parent.clearMode();
	}

	@Override
	public List<NestedStateMachine> getRegions() {
		return parent.getRegions();
	}

	@Override
	public String entryAction() {
		return parent.entryAction();
	}

	@Override
	public String exitAction() {
		return parent.exitAction();
	}

	@Override
	public String doActivityAction() {
		return parent.doActivityAction();
	}

}
