/*
 * Runs one long scenario through the editor window that EditorDriver starts on the example. Each
 * step selects a tree node, runs a tree command or answers the dialog it opens, and then checks
 * the StateMachine model, the tree's nodes and the drawing's dot text. The steps share one machine
 * and build on each other: Blink becomes Blinking, and later receives a pasted state and a dragged
 * node, so the order of steps must be kept. Checks on the drawing poll with awaitDrawing instead
 * of reading it once.
 */
package statediagram.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import statediagram.model.Event;
import statediagram.model.State;
import statediagram.model.StateMachine;

/** The editor window, started with -E on the example and used through the tree's commands. */
class DiagramControllerTest {

	private EditorDriver ui;

	@AfterEach
	void close() throws Exception {
		// Clears the class read into Config and disposes every window, so the next test starts a
		// fresh editor.
		ui.close();
	}

	@Test
	void everyCommandChangesTheModelTheTreeAndTheDrawing() throws Exception {
		// The constructor returns only after the drawing contains structOff, so the model and the
		// drawing are both ready here.
		ui = new EditorDriver();
		StateMachine m = ui.machine;
		ui.select("root");
		// With root selected, the new state becomes a child of the hierarchy's top.
		ui.answer("insert_state", Map.of("name", "Blink"), "ok");
		State blink = m.findState("Blink");
		assertSame(m.getHierarchy().getTop(), blink.getParent());
		ui.awaitDrawing("structBlink");

		ui.select("Blink");
		// The rename keeps the same State object, so blink still refers to it.
		ui.answer("edit_state", Map.of("name", "Blinking", "entry", "flash();"), "ok");
		assertEquals("flash();", blink.entryAction());
		ui.awaitDrawing("structBlinking");

		ui.select("Off");
		ui.answer("insert_transition", Map.of("target", "Blinking", "event", "evBlink"), "ok");
		// Transitions are looked up by source state and event; get(0) takes the first match.
		Event t = m.getOutgoingTransitions(m.findState("Off"), "evBlink").get(0);
		assertEquals(blink.getId(), t.getTargetId());
		ui.awaitDrawing("evBlink");
		// The tree shows a transition under its source as "target: event".
		ui.select("Blinking: evBlink");
		ui.answer("edit_transition", Map.of("target", "Dim", "event", "evFlash"), "ok");
		// Editing changes the same Event object t in place, so its target id now points to Dim.
		assertEquals(m.findState("Dim").getId(), t.getTargetId());
		assertNotNull(ui.find("Dim: evFlash"));
		ui.awaitDrawing("evFlash");

		ui.select("Blinking");
		ui.run("insert_init_state");
		ui.run("insert_final_state");
		// The expected list of two trues requires exactly two substates, each of them initial or
		// final.
		assertEquals(List.of(true, true), blink.getSubStates().stream().map(s -> s.isInitial() || s.isFinal()).toList());
		ui.awaitDrawing("structFinal0");
		ui.select("root");
		ui.run("insert_choice_state");
		assertNotNull(m.findChoice("C0"));
		assertNotNull(ui.find("C0"));

		ui.select("Dim");
		// press matches the text exactly, and this dialog's button reads "OK", not "ok".
		ui.answer("edit_notes", Map.of("notes", "Half light"), "OK");
		assertEquals("Half light", m.findState("Dim").getNote());
		ui.awaitDrawing("Half light");
		// (?s) lets .* cross lines, while [^\n]* keeps "red" on the same line as structDim's node.
		assertTrue(ui.drawing().matches("(?s).*structDim\\[[^\\n]*\"red\".*"), "the selected state is highlighted");

		ui.select("Off");
		ui.answer("insert_region", Map.of("name", "Pulse"), "ok");
		ui.select("Pulse");
		ui.answer("edit_region", Map.of("name", "Glow"), "ok");
		assertEquals("Glow", m.findState("Off").getRegions().get(0).getName());
		ui.awaitDrawing("Glow");
		ui.select("Glow");
		ui.run("region_in_separate_tab");
		JTabbedPane tabs = (JTabbedPane) EditorDriver.named(ui.window.getContentPane(), "tabs");
		// Index 1 is the first tab after tab 0.
		assertEquals("Glow", tabs.getTitleAt(1));

		ui.select("Bright");
		ui.run("export_state");
		// Export takes Bright out of the model; the paste below puts it back under the selected
		// state.
		assertNull(m.findState("Bright"));
		ui.select("Blinking");
		ui.run("paste_state");
		assertSame(blink, m.findState("Bright").getParent());
		assertNotNull(ui.find("Bright"));

		ui.select("On");
		// No component has the empty name, so fill puts the prefix into the first text field. The
		// copy's names then gain it: On becomes K_On and Dim becomes K_Dim.
		ui.answer("copy_state", Map.of("", "K_"), "OK");
		ui.select("root");
		ui.run("paste_state");
		State copy = m.findState("K_On");
		assertSame(m.getHierarchy().getTop(), copy.getParent());
		assertSame(copy, m.findState("K_Dim").getParent());
		// The copy has its own ids, and the original On keeps its child Dim.
		assertNotEquals(m.findState("On").getId(), copy.getId());
		assertSame(m.findState("On"), m.findState("Dim").getParent());
		ui.awaitDrawing("structK_Dim");

		// Robot sends real input events, so this drag needs a screen and the window in view.
		Robot robot = new Robot();
		robot.setAutoDelay(40);
		Point from = row("K_Dim");
		Point to = row("Blinking");
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			// The drag moves in 20 steps with integer division. From (100,200) to (100,300), step
			// 5 reaches (100,225).
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The drop is handled later on the event thread, so the test polls until K_Dim's parent is
		// blink.
		EditorDriver.await(() -> m.findState("K_Dim").getParent() == blink);

		ui.select("K_On");
		// invokeAndWait ensures the Delete key's removal has finished before the asserts.
		SwingUtilities.invokeAndWait(() -> ui.window.getStateTree().dispatchEvent(new KeyEvent(ui.window.getStateTree(),
				KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		assertNull(m.findState("K_On"));
		assertNull(ui.find("K_On"));

		ui.select("root");
		int rows = ui.window.getStateTree().getRowCount();
		ui.run("fold_unfold");
		// Folding root leaves one row for root plus one for each root state and each choice.
		assertEquals(1 + m.getHierarchy().getRootStates().size() + m.getChoices().size(), ui.window.getStateTree().getRowCount());
		ui.run("fold_unfold");
		assertEquals(rows, ui.window.getStateTree().getRowCount());
	}

	private Point row(String text) throws Exception {
		// A one-element array carries the point out of the lambda run on the event thread.
		Point[] p = { null };
		SwingUtilities.invokeAndWait(() -> {
			StateTree tree = ui.window.getStateTree();
			Rectangle r = tree.getPathBounds(new TreePath(ui.find(text).getPath()));
			Point origin = tree.getLocationOnScreen();
			// The point is 20 px into the node's row, at mid-height. With the tree at (300,100)
			// and bounds x=40, y=36, height 18, it is (360,145).
			p[0] = new Point(origin.x + r.x + 20, origin.y + r.y + r.height / 2);
		});
		return p[0];
	}
}
