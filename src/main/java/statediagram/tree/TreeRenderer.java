/*
 * Draws each tree node with its default label plus a 16 by 16 symbol chosen from the node's kind.
 * States and transitions also get their notes as tool tip. getTreeCellRendererComponent looks the
 * element up through the SimulationState given by setDiagram, picks a one-letter shape code and
 * hands it to a Symbol, whose paintIcon draws that shape. Until setDiagram has been called, and
 * for nodes without TreeNodeData or without a kind, rows keep the default icon and no tool tip.
 */
package statediagram.tree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import statediagram.model.Event;
import statediagram.model.State;
import statediagram.tree.TreeNodeData.NodeKind;

/**
 * Draws the nodes of the state tree: a small symbol of the element's kind (state, initial, final,
 * choice, region, transition) before its text, and its notes as tool tip.
 */
public class TreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Source of the machines that elements are looked up in; while null, every node keeps the
	 * default icon.
	 */
	private SimulationState diagram;

	public void setDiagram(SimulationState diagram) {
		this.diagram = diagram;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// One component is reused for every row, so the previous row's tool tip must be cleared
		// before this row sets its own.
		setToolTipText(null);
		Object user = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : null;
		if (user instanceof TreeNodeData data && data.getKind() != null && diagram != null) {
			String key = data.getName();
			String notes = null;
			// Shape codes: 's' state, 't' transition, 'r' region, 'i' initial, 'f' final, 'c'
			// choice; any other code draws as a state.
			char shape = 's';
			if (data.getKind() == NodeKind.TRANSITION) {
				// The node's name serves both to find its machine and as the transition's key
				// within that machine.
				Event e = diagram.getMachine(key).getTransitions().findTransition(key);
				notes = e == null ? null : e.getNotes();
				shape = 't';
			} else if (data.getKind() == NodeKind.REGION) {
				shape = 'r';
			} else {
				State s = diagram.getMachine(key).findState(key);
				notes = s == null ? null : s.getNote();
				// Initial and final win over the node kind, so a choice node whose state is
				// initial gets 'i'; a state that is not found falls back to the plain state symbol
				// 's'.
				shape = s == null ? 's' : s.isInitial() ? 'i' : s.isFinal() ? 'f' : data.getKind() == NodeKind.CHOICE ? 'c' : 's';
			}
			setIcon(new Symbol(shape));
			// Empty notes give no tool tip, the same as no notes.
			if (notes != null && !notes.isEmpty()) {
				setToolTipText(notes);
			}
		}
		return this;
	}

	/** A 16 by 16 symbol of a kind of element, as the drawing shows it. */
	private static final class Symbol implements Icon {
		private final char shape;

		Symbol(char shape) {
			this.shape = shape;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Draws on a copy so that the hints, translation, color and stroke set here do not
			// leak into the caller's Graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x, y);
			g2.setColor(Color.DARK_GRAY);
			// Coordinates lie inside the 16 by 16 box after the translation to (x, y); e.g. the
			// choice diamond has its corners at the middle of each edge, 2 pixels in.
			switch (shape) {
			case 'i' -> g2.fillOval(4, 4, 8, 8);
			case 'f' -> {
				g2.drawOval(2, 2, 12, 12);
				g2.fillOval(5, 5, 6, 6);
			}
			case 'c' -> g2.drawPolygon(new int[] { 8, 14, 8, 2 }, new int[] { 2, 8, 14, 8 }, 4);
			case 'r' -> {
				// Dashed one-pixel line, 2 pixels drawn and 2 left out.
				g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
				g2.drawRect(1, 3, 14, 10);
			}
			case 't' -> {
				g2.drawLine(2, 8, 13, 8);
				g2.fillPolygon(new int[] { 14, 9, 9 }, new int[] { 8, 4, 12 }, 3);
			}
			default -> g2.drawRoundRect(1, 3, 14, 10, 6, 6);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}
}
