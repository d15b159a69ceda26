package statediagram.model;

/** A choice pseudo-state: one incoming transition, guarded outgoing ones with one 'else'. */
public class Choice extends Endpoints {

	private static final long serialVersionUID = 1L;

	public Choice() {
		kind = "Choice";
	}

	/** The name, or null for an unnamed choice. */
	@Override
	public String getDisplayName() {
		// Unlike BaseState, returns the name itself, which can be null.
		return getName();
	}

	/** Records a transition that enters the choice. */
	public void addTransitionRef(String transitionId) {
		addIncoming(transitionId);
	}

	public void removeTransitionRef(String transitionId) {
		// Removes the first matching id only.
		incoming.remove(transitionId);
	}

	/** Records a transition that leaves the choice. */
	public void setTransitionId(String transitionId) {
		// Outgoing ids stay unique. Incoming ones can repeat, because addTransitionRef does not
		// check.
		if (!outgoing.contains(transitionId)) {
			addOutgoing(transitionId);
		}
	}
}
