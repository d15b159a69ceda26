/*
 * Drives the editor window through EditorDriver and checks the code editor dialog, the handler
 * signature dialog and the transition tree. Clicks are queued on the Swing event thread with
 * invokeLater or invokeAndWait. The test thread then waits on EditorDriver until a dialog appears
 * or closes. Config is shared: its properties are cloned at construction and restored after each
 * test, the language is set back to CX, and the window is closed.
 */
package statediagram.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.Config;
import codegen.Config.CodegenLanguage;
import statediagram.cpp.CppStateMachineWriter;
import statediagram.model.StateMachine;

/** The code editor and the transition list of the editor window, started with -E on the example. */
class CodeEditorDialogTest {

	private final Properties settings = (Properties) Config.getInstance().properties().clone();
	private EditorDriver ui;

	@AfterEach
	void close() throws Exception {
		ui.close();
		Config.getInstance().setLanguage(CodegenLanguage.CX);
		Config.getInstance().properties().clear();
		Config.getInstance().properties().putAll(settings);
	}

	/** Opens the code editor through the window's menu and waits for it. */
	private CodeEditorDialog open() throws Exception {
		// The click is queued rather than awaited, so this thread is free to look for the dialog
		// by its title while the event thread shows it.
		SwingUtilities.invokeLater(() -> ui.window.getJMenuBar().getMenu(0).getItem(0).doClick());
		return (CodeEditorDialog) EditorDriver.dialog("Edit state machine code");
	}

	/** Does what the user does in the open dialog on the event thread, then waits for it to close. */
	private static void inDialog(JDialog d, Consumer<JDialog> user) throws Exception {
		// user runs on the event thread; the test thread then polls until the dialog no longer
		// shows.
		SwingUtilities.invokeAndWait(() -> user.accept(d));
		EditorDriver.await(() -> !d.isShowing());
	}

	@Test
	void codeConfirmedWithOkReachesTheCppAndCancelledCodeDoesNot(@TempDir Path dir) throws Exception {
		// Starting with -l cppx makes the dialog preselect CPPX.
		ui = new EditorDriver("-l", "cppx");
		StateMachine m = ui.machine;
		CodeEditorDialog d = open();
		assertEquals(CodegenLanguage.CPPX, d.getLanguage());
		inDialog(d, x -> {
			d.setHeaderCode("#include <cstdio>");
			d.setActionCode("tick();");
			d.setPostActionCode("tock();");
			d.setStateClassCode("int n;");
			EditorDriver.press(d, "OK");
		});
		// After OK the state class code is stored in the machine.
		assertEquals("int n;", m.getStateClassCode());

		Consumer<JDialog> cancel = x -> EditorDriver.press(x, "Cancel");
		// Escape is simulated by a key press dispatched to the dialog's root pane.
		Consumer<JDialog> escape = x -> x.getRootPane().dispatchEvent(new KeyEvent(x.getRootPane(), KeyEvent.KEY_PRESSED, 0, 0,
				KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		Consumer<JDialog> closeWindow = x -> x.dispatchEvent(new WindowEvent(x, WindowEvent.WINDOW_CLOSING));
		// Each of the three ways of leaving enters lost(); as header and action code, which must
		// not reach the generated source.
		for (Consumer<JDialog> leave : List.of(cancel, escape, closeWindow)) {
			CodeEditorDialog again = open();
			inDialog(again, x -> {
				again.setHeaderCode("lost();");
				again.setActionCode("lost();");
				leave.accept(x);
			});
		}

		Path cpp = dir.resolve("Lamp.cpp");
		try (FileWriter out = new FileWriter(cpp.toFile())) {
			// The source is written from the machine after all dialogs have closed, so it shows
			// which entries were kept.
			new CppStateMachineWriter(m, "Lamp").writeSource("Lamp", out, "Lamp.xml", m);
		}
		String source = Files.readString(cpp);
		// The header code must stand on a line of its own.
		assertTrue(source.contains("\n#include <cstdio>\n") && source.contains("tick();") && source.contains("tock();"), source);
		assertFalse(source.contains("lost();"), source);
	}

	@Test
	void theLanguageBoxOffersEveryLanguageTheDialogNames() throws Exception {
		ui = new EditorDriver();
		CodeEditorDialog d = open();
		SwingUtilities.invokeAndWait(() -> {
			for (CodegenLanguage language : CodegenLanguage.values()) {
				d.setLanguage(language);
				assertEquals(language, d.getLanguage());
			}
			d.dispose();
		});
	}

	@Test
	void signatureSettingsAreShownAndCopiedAndCancelKeepsThem() throws Exception {
		ui = new EditorDriver();
		CodeEditorDialog d = open();
		// The lambdas run on the event thread, so values are handed back to the test thread
		// through this array.
		String[] shown = { null, null };
		// The signature dialog is opened twice: with OK the return checkbox is clicked and the
		// header prefix set to void, and with Cancel only the C-file prefix is typed; each time an
		// info box follows.
		for (String button : List.of("OK", "Cancel")) {
			SwingUtilities.invokeLater(() -> EditorDriver.press(d, "Handler Signature"));
			JDialog s = EditorDriver.dialog("Handler signature of Lamp");
			SwingUtilities.invokeAndWait(() -> {
				if (button.equals("OK")) {
					((JCheckBox) EditorDriver.named(s, "returnsEventProcessed")).doClick();
					((JTextField) EditorDriver.named(s, "prefixHeader")).setText("void");
				}
				((JTextField) EditorDriver.named(s, "prefixCFile")).setText(button);
				shown[0] = ((JLabel) EditorDriver.named(s, "prototype")).getText();
				EditorDriver.press(s, button);
			});
			// In the Cancel run the prototype still starts with void, the header prefix stored by
			// the OK run.
			assertTrue(shown[0].startsWith("void Lamp(LAMP_INSTANCEDATA_T *"), shown[0]);
			JDialog info = EditorDriver.dialog("InfoBox");
			inDialog(info, x -> {
				shown[1] = ((JOptionPane) x.getContentPane().getComponent(0)).getMessage().toString();
				EditorDriver.press(x, "OK");
			});
			// Both runs show StateMachineFunctionPrefixCFile=OK, so the text typed before Cancel
			// does not replace the stored value; the checkbox click yields
			// ReturnEventProcessed=no.
			assertTrue(shown[1].contains("ReturnEventProcessed=no\n") && shown[1].endsWith("\nStateMachineFunctionPrefixHeader=void\n"
					+ "StateMachineFunctionPrefixCFile=OK\n"), shown[1]);
			// The clipboard gets the same text under a heading line and may be filled later, so it
			// is polled.
			EditorDriver.await(() -> ("#Copy this text to your configuration file\n" + shown[1]).equals(clipboard()));
		}
		assertEquals("OK", Config.getInstance().getPrefixCFile());
		SwingUtilities.invokeAndWait(d::dispose);
	}

	private static String clipboard() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void theTransitionTreeShowsEachTransitionOfTheActiveMachine() throws Exception {
		ui = new EditorDriver();
		TransitionTree tree = ui.window.getTransitionTree();
		String[] shown = new String[2];
		// Finds the first leaf with the label, then records the text the cell renderer shows and
		// the tool tip at a point inside that row; it returns false while the leaf is missing, so
		// await retries.
		Predicate<String> read = label -> {
			DefaultMutableTreeNode leaf = ((DefaultMutableTreeNode) tree.getModel().getRoot()).getFirstLeaf();
			while (leaf != null && !leaf.toString().equals(label)) {
				leaf = leaf.getNextLeaf();
			}
			if (leaf == null) {
				return false;
			}
			int row = tree.getRowForPath(new TreePath(leaf.getPath()));
			shown[0] = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, leaf, false, false, true, row, false))
					.getText();
			Rectangle r = tree.getRowBounds(row);
			shown[1] = tree.getToolTipText(new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 5, r.y + 5, 0, false));
			return true;
		};
		ui.select("Dim");
		// Adding evReset from Dim to Off through the insert_transition dialog must produce a leaf
		// whose tool tip names the source and target.
		ui.answer("insert_transition", Map.of("target", "Off", "event", "evReset"), "ok");
		EditorDriver.await(() -> read.test("evReset"));
		assertEquals("evReset", shown[0]);
		assertEquals("Dim -> Off", shown[1]);

		ui.select("LedTest");
		// Showing LedTest in its own tab makes that region the tree's root, whose leaves include
		// evTick from LedOn to LedOff.
		ui.run("region_in_separate_tab");
		EditorDriver.await(() -> tree.getModel().getRoot().toString().equals("LedTest") && read.test("evTick"));
		assertEquals("LedOn -> LedOff", shown[1]);
	}
}
