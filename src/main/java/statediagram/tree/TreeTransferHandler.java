package statediagram.tree;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.tree.TreeNodeData.NodeKind;

/**
 * Moves a state by dragging its tree node onto another state, the root or a region of the same
 * machine: the state, with all inside it and its transitions, becomes a child of the drop target.
 */
public class TreeTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private final JComponent ownerPanel;
	private final SimulationState model;
	private final DiagramController controller;
	/** The node being dragged; the drop reads it rather than a copy of the transferred data. */
	private DefaultMutableTreeNode dragged;

	public TreeTransferHandler(JComponent ownerPanel, SimulationState model, DiagramController controller) {
		this.ownerPanel = ownerPanel;
		this.model = model;
		this.controller = controller;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		TreePath path = ((JTree) c).getSelectionPath();
		// The root (path count 1) cannot be dragged.
		if (path == null || path.getPathCount() < 2) {
			return null;
		}
		dragged = (DefaultMutableTreeNode) path.getLastPathComponent();
		TreeNodeData data = (TreeNodeData) dragged.getUserObject();
		// Only state nodes can be dragged; a null transferable starts no drag.
		return data.getKind() == NodeKind.STATE ? data : null;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDrop() && dragged != null && target(support) != null;
	}

	/** The state the dragged state would move into, or null where it may not go. */
	private State target(TransferSupport support) {
		TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
		if (path == null) {
			return null;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		TreeNodeData to = (TreeNodeData) node.getUserObject();
		TreeNodeData from = (TreeNodeData) dragged.getUserObject();
		// No drop into the dragged node or below it (isNodeAncestor counts the node itself), none
		// onto its current parent, which would not move it, and only onto states or regions.
		if (node.isNodeAncestor(dragged) || node == dragged.getParent()
				|| (to.getKind() != NodeKind.STATE && to.getKind() != NodeKind.REGION)) {
			return null;
		}
		StateMachine machine = model.getMachine(to.getName());
		State state = machine.findAnyState(to.getName());
		if (state == null) {
			// A name that is not found as a state, such as the root node's, stands for the
			// machine's root state.
			state = machine.getNodes().getRootState();
		}
		boolean sameMachine = machine == model.getMachine(from.getName());
		// Moves stay within one machine. Pseudo states, final states and orthogonal states take no
		// children this way.
		return sameMachine && !state.isPseudo() && !state.isFinal() && !state.isOrthogonal() ? state : null;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		State target = target(support);
		State state = ((TreeNodeData) dragged.getUserObject()).getState();
		// A level holds at most one init state.
		if (state.isInitial() && model.getMachine(target.getId()).hasInitState(target)) {
			JOptionPane.showMessageDialog(ownerPanel, "There is already an init state on this level.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Detach first, then attach and reset the parent, so the state is never a child of two
		// states.
		state.getParent().removeSubState(state);
		target.addSubState(state);
		state.setParent(target);
		dragged = null;
		// The tree is rebuilt from the model before the move is recorded under its message.
		controller.updateRoot(model.getRoot());
		controller.recordAction(state, "Moved " + state.getName() + " into " + target.getName());
		return true;
	}
}
