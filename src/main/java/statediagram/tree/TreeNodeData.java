package statediagram.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * Tree node payload that keeps only ids and the node kind. Elements are looked up through the
 * searcher on each call, so a node always reads the current model.
 */
public class TreeNodeData implements Transferable, Serializable {

	private static final long serialVersionUID = -4887289350225960609L;

	private final SimulationState searcher;
	final DataFlavor treeFlavor = new DataFlavor(TreeNodeData.class,
			"Tree node");

	// Ids of the referenced element, depending on the node type
	private String stateId = null;
	private String transitionId = null;
	private String choiceId = null;
	private String regionId = null;
	private NodeKind nodeType = null;
	final DataFlavor[] flavors = { treeFlavor };

	public enum NodeKind {

		STATE, TRANSITION, CHOICE, REGION
	}

	/**
	 * The type checks below run in order, and the first one that matches fixes the node kind; the
	 * state argument is not stored.
	 */
	public TreeNodeData(final State state, Object refId, SimulationState searcher) {

		this.searcher = searcher;

		// refId could be either a Transition, a Choice, a State or a Region,
		// depending on the context

		if (Choice.class.isInstance(refId)) {

			this.choiceId = ((Choice) refId).getId();
			this.nodeType = NodeKind.CHOICE;
		} else if (Endpoints.class.isInstance(refId)) {

			this.stateId = ((Endpoints) refId).getId();
			this.nodeType = NodeKind.STATE;
		} else if (Event.class.isInstance(refId)) {

			this.transitionId = ((Event) refId).getId();
			this.nodeType = NodeKind.TRANSITION;
		} else if (NestedStateMachine.class.isInstance(refId)) {

			// A region node keeps both its root state's id and the region id; getId returns the
			// region id.
			this.stateId = ((NestedStateMachine) refId).getGraph().getRootState()
					.getId();
			this.nodeType = NodeKind.REGION;
			this.regionId = ((NestedStateMachine) refId).getId();
		} else {
			// nodeType stays null here, so toString returns an empty string and getId falls back
			// to the state id, which is null.
			System.out
					.println("Someone tried to create an unknown EditorTreeNode");
		}
	}

	public NodeKind getKind() {
		return this.nodeType;
	}

	@Override
	public String toString() {

		if (nodeType == NodeKind.CHOICE) {
			// findElement returns the owning machine, and the element is then fetched from it by
			// the same id.
			Choice choice = searcher.findElement(choiceId).getChoice(choiceId);
			return choice.getName();
		} else if (nodeType == NodeKind.STATE) {
			State state = searcher.findElement(this.stateId).getState(this.stateId);
			if (state == null) {
				System.out
						.println("problem, can't get state obj for id " + stateId);
				return "";
			} else if (state.isInitial() == true) {
				return "Init";
			}
			return state.getName();
		} else if (nodeType == NodeKind.REGION) {
			NestedStateMachine region = getRegion();
			if (region == null) {
				return "unknown region";
			} else {
				return region.getName();
			}
		} else if (nodeType == NodeKind.TRANSITION) {
			// We show the event label and the name of the target state
			Event event = searcher.findElement(this.transitionId).getTransitions().getTransition(this.transitionId);
			String targetName;
			try {
				// The target is looked up in the machine that owns the transition; a target not
				// found there, or any exception, shows as "?".
				State target = searcher.findElement(this.transitionId).findState(event.getTargetId());
				if (target == null) {
					targetName = "?";
				} else {
					targetName = target.getName();
				}
			} catch (Exception e) {
				targetName = "?";
			}
			// Example: a transition to a state named Idle gives "Idle: " followed by the event's
			// own text.
			return targetName + ": " + event.toString();
		} else {
			System.out.println("problem, unknown tree node type" + stateId);
			return "";
		}
	}

	public State getState() {
		return searcher.findElement(this.stateId).getState(this.stateId);
	}

	public NestedStateMachine getRegion() {
		// For a region id, the search matches the region's own id and returns the region itself,
		// which makes this cast valid.
		NestedStateMachine region = (NestedStateMachine) searcher.findElement(regionId);
		if (region == null) {
			System.err.println("Region not found in TreeNode. Report a bug please.");
			return null;
		}
		return region;
	}

	public String getStateId() {
		return stateId;
	}

	public Event getEvent() {
		return searcher.findElement(this.transitionId).getTransitions().getTransition(this.transitionId);
	}

	public String getTransitionId() {
		return transitionId;
	}

	public String getChoiceId() {
		return choiceId;
	}

	public Choice getChoice() {
		return searcher.findElement(this.choiceId).getChoice(this.getId());
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// Returns a copy, so callers cannot alter the supported flavor list.
		return flavors.clone();
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavor.equals(flavors[i]))
				return true;
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (flavor.equals(flavors[0])) {
			// The tree flavor hands over this same object, not a copy.
			return this;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/* Returns the ID of the current node, which, depending on node type, is
	 * either a stateId, a transitionId, a choiceId or a regionId.
	 * @return the ID of the current node (either stateId, transitionId, choiceId or regionId)
	 */
	public String getId() {
		if (this.nodeType == NodeKind.CHOICE) {
			return this.choiceId;
		} else if (this.nodeType == NodeKind.STATE) {
			return this.stateId;
		} else if (this.nodeType == NodeKind.TRANSITION) {
			return this.transitionId;
		} else if (this.nodeType == NodeKind.REGION) {
			return this.regionId;
		}
		// If the nodeType is not known, we return at least the state ID
		return this.stateId;
	}
	
	public StateMachine getModel() {
		return searcher.getModel();
	}

	/** The key by which the model finds the node's element and the machine holding it: its id. */
	public String getName() {
		return getId();
	}

	/** The key of the machine that holds the node's element. */
	public String getParentName() {
		return getId();
	}

	public String getChoiceName() {
		return getChoiceId();
	}
}
