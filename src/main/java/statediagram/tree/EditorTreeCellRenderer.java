/*
 * Draws tree rows: default rendering first, then every leaf that is not the root is restyled as a
 * transition, with the transition icon and the label and tooltip taken from its
 * TransitionTree.Entry user object.
 */
package statediagram.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EditorTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	ImageIcon transitionIcon = new ImageIcon(this.getClass().getResource("/statediagram/simulator/images/Transition.gif"));

	private static final String LABEL_FORMAT = "<span style='color:%s;'>%s</span>";

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);

		// Leaf nodes other than the root must carry a TransitionTree.Entry, or the casts below
		// throw ClassCastException; other nodes keep the default text.
		DefaultMutableTreeNode theNode = (DefaultMutableTreeNode) value;
		Object theUserObject = theNode.getUserObject();

		if (theNode.isLeaf()) {
			if (!theNode.isRoot()) {
				setText(((TransitionTree.Entry) theUserObject).label);
				setIcon(transitionIcon);
				setToolTipText(((TransitionTree.Entry) theUserObject).toolTip);
			}
		}

		return this;
	}
}
