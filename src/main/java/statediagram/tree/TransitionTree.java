package statediagram.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * The transitions of one machine: an inner node for each state or choice that has outgoing
 * transitions, below it a leaf for each of them, drawn by {@link EditorTreeCellRenderer}.
 */
public class TransitionTree extends JTree {

	private static final long serialVersionUID = 1L;

	/** What a leaf shows: the transition's label and, as its tool tip, source and target. */
	public static class Entry {

		final String label;
		final String toolTip;

		public Entry(String label, String toolTip) {
			this.label = label;
			this.toolTip = toolTip;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public TransitionTree() {
		// A placeholder root until showMachine replaces the model.
		super(new DefaultMutableTreeNode("Transitions"));
		setName("transitions");
		setCellRenderer(new EditorTreeCellRenderer());
		// A JTree shows cell tool tips only once it is registered with the tool tip manager.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	/** Shows the transitions of the machine, unfolded, under a root with the given name. */
	public void showMachine(StateMachine machine, String name) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(name);
		// Copied, so adding the choices does not change the hierarchy's list. States come first,
		// then choices.
		List<State> sources = new ArrayList<State>(machine.getHierarchy().getAllStates());
		sources.addAll(machine.getChoices());
		for (State source : sources) {
			List<Event> out = machine.getOutgoingTransitions(source, null);
			if (out.isEmpty()) {
				continue;
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(source.getName());
			for (Event e : out) {
				State target = machine.findState(e.getTargetId());
				// An event that prints as empty is shown as "(no event)".
				String label = e.toString().isEmpty() ? "(no event)" : e.toString();
				node.add(new DefaultMutableTreeNode(new Entry(label,
						source.getName() + " -> " + (target == null ? e.getTargetId() : target.getName()))));
			}
			root.add(node);
		}
		setModel(new DefaultTreeModel(root));
		// The row count grows as rows unfold, so this loop reaches the new rows too and opens
		// every level.
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}
}
