/*
 * Wraps a model state so that a nested region can sit in the state hierarchy as a State. Most
 * calls forward to the wrapped state, so its substates, flags, labels, tags and actions are
 * shared: a change made through either object shows in both. The guard and the name set here stay
 * in this wrapper and never reach the wrapped state. History is written through the wrapped
 * state's marks but read back from its region-entry and orthogonal flags.
 */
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
	 * The wrapped state. getParent() answers from the region instead.
	 */
	State wrapped = null;
	/**
	 * Supplies the display name and the parent, so it must be set before getDisplayName or
	 * getParent is called.
	 */
	NestedStateMachine region = null;
	/**
	 * Starts empty, so hasGuard is false until a guard is set. hasGuard calls isEmpty on this
	 * field, so passing null to setGuard would make hasGuard throw a NullPointerException.
	 */
	String guard = "";
	
	/**
	 * Wrap a state of the given region.
	 * 
	 * @param region Region the state belongs to
	 * @param state Wrapped state
	 */
	public TransitionState(NestedStateMachine region, State state) {
		// Neither argument is checked here. A null state or region fails only later, at the first
		// call that goes through it.
		wrapped = state;
		this.region= region;
	}
	
	/**
	 * DEEP sets deep history and FLAT sets shallow history on the wrapped state. Any other value,
	 * including NO or null, clears its history.
	 */
	@Override
	public void setHistoryMode(Mode mode) {
		if (mode == Mode.DEEP) {
			markDeepHistory();
		} else if (mode == Mode.FLAT) {
			markShallowHistory();
		} else {
			clearHistory();
		}
		
	}

	/**
	 * Reads the flags, not the history marks. A region entry reports DEEP even if it is also
	 * orthogonal, an orthogonal state reports FLAT, and any other state reports NO.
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
		return wrapped.isComposite();
	}

	@Override
	public boolean isOrthogonal() {
		return wrapped.isOrthogonal();
	}

	@Override
	public String getDisplayName() {
		// the region name is used as display name
		return region.getRegionName();
	}

	@Override
	public List<State> getSubStates() {
		return wrapped.getSubStates();
	}

	@Override
	public boolean isRegionEntry() {
		return wrapped.isRegionEntry();
	}

	/**
	 * Answers with the region's parent, not the wrapped state's own parent.
	 */
	@Override
	public Endpoints getParent() {
		return region.getParent();
	}

	@Override
	public boolean isInitial() {
		return wrapped.isInitial();
	}

	@Override
	public String getId() {
		return wrapped.getId();
	}

	@Override
	public boolean isExitPoint() {
		return wrapped.isExitPoint();
	}

	@Override
	public Owner getOwner() {
		return wrapped.getOwner();
	}

	@Override
	public String getLabel() {
		return wrapped.getLabel();
	}

	@Override
	public String getTag() {
		return wrapped.getTag();
	}

	@Override
	public String getNote() {
		return wrapped.getNote();
	}

	@Override
	public void setLabel(String label) {
		wrapped.setLabel(label);		
	}

	@Override
	public void setNote(String note) {
		wrapped.setNote(note);
	}

	@Override
	public void setTag(String tag) {
		wrapped.setTag(tag);
	}

	@Override
	public String getAlias() {
		return wrapped.getAlias();
	}

	@Override
	public void setAlias(String alias) {
		wrapped.setAlias(alias);
	}

	@Override
	public boolean isFinal() {
		return wrapped.isFinal();
	}

	@Override
	public void markShallowHistory() {
		wrapped.markShallowHistory();
	}

	@Override
	public boolean isHistory() {
		return wrapped.isHistory();
	}

	@Override
	public boolean isVisible() {
		return wrapped.isVisible();
	}

	@Override
	public boolean isEnabled() {
		return wrapped.isEnabled();
	}

	@Override
	public boolean isEntry() {
		return wrapped.isEntry();
	}

	@Override
	public String getKind() {
		return wrapped.getKind();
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

	/**
	 * Only null or "" count as no name. A name made of spaces still counts as a name.
	 */
	@Override
	public boolean hasName() {
		return (this.name != null && !this.name.isEmpty());
	}


	@Override
	public void activate() {
		wrapped.activate();
	}

	@Override
	public void addSubState(State child) {
		wrapped.addSubState(child);
	}

	@Override
	public void removeSubState(State child) {
		wrapped.removeSubState(child);
		
	}


	/**
	 * Changes only the wrapped state's parent. getParent keeps answering from the region.
	 */
	@Override
	public void setParent(State state) {
		wrapped.setParent(state);
	}

	@Override
	public void setShortName(String shortName) {
		wrapped.setShortName(shortName);		
	}
	
	@Override
	public void reset() {
		wrapped.reset();		
	}

	@Override
	public void finish() {
		wrapped.finish();		
	}
	
	@Override
	public boolean isReady() {
		return wrapped.isReady();
	}

	/**
	 * Starts as null, so hasName() is false until a non-empty name is set.
	 */
	private String name;
	
	@Override
	public void setDescription(String description) {
		wrapped.setDescription(description);
	}

	@Override
	public String getDescription() {
		return wrapped.getDescription();
	}

	@Override
	public void clearTags() {
		wrapped.clearTags();
	}

	@Override
	public void markDeepHistory() {
		wrapped.markDeepHistory();
	}

	@Override
	public void clearHistory() {
		wrapped.clearHistory();
	}

	@Override
	public List<NestedStateMachine> getRegions() {
		return wrapped.getRegions();
	}

	@Override
	public String entryAction() {
		return wrapped.entryAction();
	}

	@Override
	public String exitAction() {
		return wrapped.exitAction();
	}

	@Override
	public String doActivityAction() {
		return wrapped.doActivityAction();
	}

}
