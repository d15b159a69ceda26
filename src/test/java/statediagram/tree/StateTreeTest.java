/*
 * Each test starts the editor on the example through EditorDriver and runs tree commands that
 * restructure or remove elements, or that must be refused. It then checks the model, the tree's
 * nodes and the drawing. The only test that turns RegionsEnabled off relies on close() to set it
 * back to yes for the tests after it. Substate names are compared as lists, with initial states
 * shown as "init".
 */
package statediagram.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import codegen.Config;
import statediagram.model.Choice;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/** The faults the tree's commands can make, each run through the editor window on the example. */
class StateTreeTest {

	/**
	 * A test may replace this with a new driver after closing the old one.
	 */
	private EditorDriver ui;

	@AfterEach
	void close() throws Exception {
		// This runs before the windows close, so the next test's editor sees regions enabled
		// again.
		Config.getInstance().properties().setProperty("RegionsEnabled", "yes");
		ui.close();
	}

	private static List<String> names(List<State> states) {
		// Initial states map to "init", so their generated names do not matter.
		return states.stream().map(s -> s.isInitial() ? "init" : s.getName()).toList();
	}

	@Test
	void childrenMoveIntoANewRegionAndBack() throws Exception {
		ui = new EditorDriver();
		StateMachine m = ui.machine;
		State on = m.findState("On");
		ui.select("On");
		// On's children and their transitions move into a new region named NewRegion1.
		ui.run("convert_to_region");
		assertTrue(on.getSubStates().isEmpty());
		NestedStateMachine region = on.getRegions().get(0);
		assertTrue(m.getRegions().contains(region));
		assertEquals(List.of("init", "Dim", "Bright"), names(region.getHierarchy().getTop().getSubStates()));
		State dim = region.findState("Dim");
		// The evUp transition from Dim to Bright now belongs to the region's machine.
		assertEquals(region.findState("Bright").getId(), region.getOutgoingTransitions(dim, "evUp").get(0).getTargetId());
		assertNotNull(ui.find("NewRegion1"));
		ui.awaitDrawing("NewRegion1");

		// menu right-clicks the node, so the item's enabled state is the one computed for this
		// region node.
		assertTrue(ui.menu("NewRegion1").convertToStateItem.isEnabled());
		// This acts on the selection that menu left on NewRegion1.
		ui.run("convert_to_state_with_children");
		assertTrue(on.getRegions().isEmpty());
		assertFalse(m.getRegions().contains(region));
		assertEquals(List.of("init", "Dim", "Bright"), names(on.getSubStates()));
		// Dim is looked up again in the outer machine, which now holds it.
		dim = m.findState("Dim");
		assertEquals(m.findState("Bright").getId(), m.getOutgoingTransitions(dim, "evUp").get(0).getTargetId());
		// The initial substate enters Dim by an eventless transition.
		assertEquals(dim.getId(), m.getOutgoingTransitions(on.getSubStates().get(0), null).get(0).getTargetId());
		assertNull(ui.find("NewRegion1"));
		assertNotNull(ui.find("Dim"));
	}

	@Test
	void removeTakesTheElementAndWhatHangsOnIt() throws Exception {
		ui = new EditorDriver();
		StateMachine m = ui.machine;
		Choice check = m.findChoice("Check");
		ui.select("On: [brightness > 0]");
		ui.run("remove");
		// Removing one of Check's guarded branches leaves the other.
		assertEquals(1, check.getOutgoing().size());
		assertNull(ui.find("On: [brightness > 0]"));
		ui.select("Check");
		ui.run("remove");
		assertNull(m.findChoice("Check"));
		// Removing the choice also removes Off's eventless transition into it.
		assertTrue(m.getOutgoingTransitions(m.findState("Off"), null).isEmpty());
		ui.select("On");
		ui.run("remove");
		assertNull(m.findState("On"));
		// Removing a composite state also removes its children.
		assertNull(m.findState("Dim"));
		assertNull(ui.find("Dim"));
		ui.select("LedTest");
		ui.run("remove");
		assertEquals(List.of("BuzzerTest"), m.findState("SelfTest").getRegions().stream().map(NestedStateMachine::getName).toList());
		// Removing LedTest leaves SelfTest's other region and one region in the machine.
		assertEquals(1, m.getRegions().size());
		assertNull(ui.find("LedOn"));
		EditorDriver.await(() -> !ui.drawing().contains("LedTest") && !ui.drawing().contains("structDim"));
	}

	@Test
	void namesThatAreNoIdentifiersOrTakenAreRefusedOrNotGiven() throws Exception {
		ui = new EditorDriver();
		StateMachine m = ui.machine;
		ui.select("root");
		// answer returns the dialog's error label; none of the refused names adds a root state.
		assertTrue(ui.answer("insert_state", Map.of("name", "1x"), "ok").contains("not valid"));
		assertTrue(ui.answer("insert_state", Map.of("name", "a b"), "ok").contains("not valid"));
		assertTrue(ui.answer("insert_state", Map.of("name", "Dim"), "ok").contains("used already"));
		assertEquals(4, m.getHierarchy().getRootStates().size());
		ui.answer("insert_state", Map.of("name", "A"), "ok");
		assertNotNull(m.findState("A"));
		ui.select("A");
		assertTrue(ui.answer("insert_region", Map.of("name", "R 1"), "ok").contains("not valid"));
		assertTrue(m.findState("A").getRegions().isEmpty());
		ui.select("Off");
		assertTrue(ui.answer("insert_transition", Map.of("target", "A", "event", "ev 1"), "ok").contains("not valid"));
		// The refused transition is not added to Off.
		assertEquals(1, m.getOutgoingTransitions(m.findState("Off"), null).size());

		ui.select("LedTest");
		ui.run("insert_final_state");
		ui.select("BuzzerTest");
		ui.run("insert_final_state");
		// The second region holds a state named Final1, so final-state numbers are not reused
		// across regions.
		assertNotNull(m.getRegions().get(1).findState("Final1"));
	}

	@Test
	void theContextMenuOffersWhatTheNodeAllows() throws Exception {
		ui = new EditorDriver();
		// Notes are offered on Init and on states, but not on a transition ("Off: ") or on the
		// choice Check.
		assertTrue(ui.menu("Init").editNotesItem.isEnabled());
		assertFalse(ui.menu("Off: ").editNotesItem.isEnabled());
		assertFalse(ui.menu("Check").editNotesItem.isEnabled());
		assertTrue(ui.menu("Off").editNotesItem.isEnabled());
		// This closes the first window before a second editor starts; the driver takes whichever
		// editor window it finds showing.
		ui.close();

		// Set before the start, so the new editor reads it.
		Config.getInstance().properties().setProperty("RegionsEnabled", "no");
		ui = new EditorDriver();
		// The menu still opens with regions disabled, even on the region node LedTest.
		assertTrue(ui.menu("Off").contextMenu.isVisible());
		assertTrue(ui.menu("LedTest").contextMenu.isVisible());
	}
}
