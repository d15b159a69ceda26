package statediagram.tree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import codegen.Config;
import codegen.Main;
import statediagram.model.StateMachine;

/**
 * Drives the editor window as a user does: selects tree nodes, runs the tree's commands and
 * answers the dialogs they open.
 */
class EditorDriver {

	final DiagramController window;
	final StateMachine machine;

	/** Starts the program as a user does on the example, with -E and the options, and takes its window. */
	EditorDriver(String... options) throws Exception {
		// Extra options come before -E; a nonzero result from Main.run fails the start.
		List<String> args = new ArrayList<String>(List.of(options));
		args.addAll(List.of("-E", "examples/Lamp.xml", "Lamp"));
		if (Main.run(args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("the start failed");
		}
		DiagramController[] found = { null };
		await(() -> {
			// If several editor windows show, the last one listed is taken.
			for (Window w : Window.getWindows()) {
				if (w instanceof DiagramController c && c.isShowing()) {
					found[0] = c;
				}
			}
			return found[0] != null;
		});
		window = found[0];
		machine = ((TreeNodeData) ((DefaultMutableTreeNode) window.getTreeModel().getRoot()).getUserObject()).getModel();
		// The driver is ready only once Off's struct is drawn.
		await(() -> drawing().contains("structOff"));
	}

	/** Selects the first node, depth first, whose text is the given one ("root" for the root). */
	void select(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			StateTree tree = window.getStateTree();
			DefaultMutableTreeNode node = find(text);
			// Thrown inside invokeAndWait, this reaches the caller wrapped in an
			// InvocationTargetException.
			if (node == null) {
				throw new AssertionError("no tree node " + text + " in " + treeTexts());
			}
			tree.setSelectionPath(new TreePath(node.getPath()));
		});
	}

	DefaultMutableTreeNode find(String text) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) window.getTreeModel().getRoot();
		// depthFirstEnumeration is postorder, so when texts repeat, a child is found before its
		// ancestor.
		for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.toString().equals(text)) {
				return n;
			}
		}
		return null;
	}

	/** The texts of the tree's nodes, indented by depth. */
	List<String> treeTexts() {
		List<String> texts = new ArrayList<String>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) window.getTreeModel().getRoot();
		for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			texts.add("  ".repeat(n.getLevel()) + n);
		}
		return texts;
	}

	/** Selects the node and right-clicks it: the tree's context menu opens for it. */
	StateTree menu(String text) throws Exception {
		select(text);
		StateTree tree = window.getStateTree();
		SwingUtilities.invokeAndWait(() -> {
			java.awt.Rectangle r = tree.getPathBounds(tree.getSelectionPath());
			// A synthetic right press 5 px inside the selected row, flagged as popup trigger; the
			// returned tree exposes the menu items.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
					r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		return tree;
	}

	/** Runs a command of the tree's context menu on the selected node. */
	void run(String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			StateTree tree = window.getStateTree();
			// The command string goes straight to actionPerformed, without the menu.
			tree.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, command));
		});
	}

	/**
	 * Runs a command that opens a dialog, fills the dialog's named fields and presses its button
	 * (null to leave it open); returns the dialog's error text.
	 */
	String answer(String command, Map<String, String> fields, String button) throws Exception {
		AtomicReference<String> error = new AtomicReference<String>();
		Thread user = new Thread(() -> {
			try {
				JDialog d = dialog();
				SwingUtilities.invokeAndWait(() -> {
					fill(d, fields);
					if (button != null) {
						press(d, button);
					}
					JLabel label = (JLabel) named(d, "error");
					error.set(label == null ? null : label.getText());
				});
				// Disposed only if still displayable, that is when no button was pressed or the
				// pressed one kept it open.
				if (d.isDisplayable()) {
					SwingUtilities.invokeAndWait(d::dispose);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		user.start();
		run(command);
		user.join(10000);
		return error.get();
	}

	private static JDialog dialog() throws InterruptedException {
		return dialog("");
	}

	/** Waits for a dialog whose title starts with the text. */
	static JDialog dialog(String title) throws InterruptedException {
		// About 10 s (200 polls of 50 ms); the empty title matches any showing dialog, and a null
		// title is compared as "null".
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && String.valueOf(d.getTitle()).startsWith(title)) {
					return d;
				}
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("no dialog opened");
	}

	private static void fill(Container c, Map<String, String> fields) {
		for (Map.Entry<String, String> f : fields.entrySet()) {
			Component field = named(c, f.getKey());
			if (field == null) {
				// Fallback: the first text component in tree order; none at all throws
				// NoSuchElementException.
				field = all(c).stream().filter(k -> k instanceof JTextComponent).findFirst().orElseThrow();
			}
			if (field instanceof JComboBox<?> box) {
				box.setSelectedItem(f.getValue());
			} else if (field instanceof AbstractButton b) {
				// Only "true" (in any case) selects the button; any other text clears it.
				b.setSelected(Boolean.parseBoolean(f.getValue()));
			} else {
				((JTextComponent) field).setText(f.getValue());
			}
		}
	}

	static void press(Container c, String text) {
		for (Component k : all(c)) {
			// A button matches by its label or its name; the first match in tree order is clicked.
			if (k instanceof AbstractButton b && (text.equals(b.getText()) || text.equals(b.getName()))) {
				b.doClick();
				return;
			}
		}
		throw new IllegalStateException("no button " + text);
	}

	static Component named(Container c, String name) {
		for (Component k : all(c)) {
			if (name.equals(k.getName())) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Every descendant in preorder, without c itself.
	 */
	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			list.add(k);
			if (k instanceof Container inner) {
				list.addAll(all(inner));
			}
		}
		return list;
	}

	/** Waits until the condition holds on the event thread. */
	static void await(BooleanSupplier condition) throws Exception {
		boolean[] holds = { false };
		// Sleeps before each check, so even a condition that already holds costs 50 ms.
		for (int i = 0; i < 200 && !holds[0]; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> holds[0] = condition.getAsBoolean());
		}
		if (!holds[0]) {
			throw new AssertionError("condition did not come true");
		}
	}

	/** The dot text of the whole machine's drawing. */
	String drawing() {
		return window.getOwnerPanel().getSource();
	}

	/** Waits until the drawing shows the text. */
	void awaitDrawing(String text) throws Exception {
		await(() -> drawing().contains(text));
	}

	/** Closes the windows; forgets the class read into Config. */
	void close() throws Exception {
		// Config is shared through instance(), so entries read in by one test would otherwise show
		// up in the next.
		Config.instance().attributes.clear();
		Config.instance().operations.clear();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
