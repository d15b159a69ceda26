/*
 * Exercises copy and paste of states on the machine read from examples/Lamp.xml. copy serializes a
 * named state, collecting the choices it reaches, and applies a name prefix to the document's root
 * element. It then turns the document into text, parses that text back and imports it under the
 * top state of the same machine. The test checks fresh ids, prefixed names, transitions rewired to
 * the copies, regions copied with their states, and the refusal of a digit-only prefix. Reading
 * the example also fills Config's attribute and operation lists, which are cleared after each
 * test.
 */
package statediagram.io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import codegen.Config;
import statediagram.ea.EaStateMachineParser;
import statediagram.importer.ModelImporter;
import statediagram.model.Choice;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.tree.PrefixDialog;

/** Copy and paste of states as the editor does it: serialize, prefix, text, parse, import. */
class StateSerializerTest {

	private final StateMachine m = new EaStateMachineParser().parse(new File("examples/Lamp.xml"), "Lamp");

	/**
	 * The field initializer throws a checked exception, which Java accepts only when the
	 * constructor declares it.
	 */
	StateSerializerTest() throws Exception {
	}

	/** Reading the example put the class's attributes and operations into Config. */
	@AfterEach
	void forgetTheClass() {
		Config.instance().attributes.clear();
		Config.instance().operations.clear();
	}

	private void copy(String name, String prefix, List<Choice> choices) throws Exception {
		StateSerializer serial = new StateSerializer();
		// serializeState appends the choices it takes along to the given list, which the caller
		// inspects afterwards.
		Document doc = serial.serializeState(m, m.findState(name), choices);
		new PrefixDialog().applyPrefix(doc.getRootElement(), prefix);
		String text = serial.toText(doc);
		// The import works on a document parsed from the text, not on the serialized one.
		new ModelImporter().importStates(new SAXBuilder().build(new StringReader(text)), m, m, m.getHierarchy().getTop());
	}

	@Test
	void aCopyGetsFreshIdsPrefixedNamesAndItsOwnTransitionsAndChoices() throws Exception {
		List<Choice> choices = new ArrayList<Choice>();
		copy("Off", "K_", choices);
		State off = m.findState("Off");
		State copy = m.findState("K_Off");
		assertNotEquals(off.getId(), copy.getId());
		assertEquals(off.entryAction(), copy.entryAction());
		assertEquals(List.of("Check"), choices.stream().map(State::getName).toList());
		Choice check = m.findChoice("K_Check");
		assertNotEquals(m.findChoice("Check").getId(), check.getId());
		// The copy's first outgoing transition leads to the copied choice, which lists that
		// transition as its only incoming one.
		Event in = m.getOutgoingTransitions(copy, null).get(0);
		assertEquals(check.getId(), in.getTargetId());
		assertEquals(List.of(in.getId()), check.getIncoming());
		// the choice's branches: to the copied state (moved to its copy) and to On (outside, kept)
		List<String> targets = m.getOutgoingTransitions(check, null).stream().map(Event::getTargetId).toList();
		assertTrue(targets.contains(copy.getId()) && targets.contains(m.findState("On").getId()), targets.toString());
		assertEquals(2, check.getOutgoing().size());
		// The branch that is not else keeps its guard in the copy.
		assertEquals("brightness > 0", m.getOutgoingTransitions(check, null).stream().map(Event::getGuard)
				.filter(g -> !g.equals("else")).findFirst().get());

		// SelfTest owns a region; the copy gets a prefixed region registered with the machine,
		// whose states are found in the region and not in m.
		copy("SelfTest", "T_", new ArrayList<Choice>());
		State self = m.findState("T_SelfTest");
		NestedStateMachine led = self.getRegions().get(0);
		assertEquals("T_LedTest", led.getName());
		assertTrue(m.getRegions().contains(led));
		State ledOn = led.findState("T_LedOn");
		assertSame(led.getHierarchy().getTop(), ledOn.getParent());
		assertNotEquals(m.getRegions().get(0).findState("LedOn").getId(), ledOn.getId());
		assertEquals(led.findState("T_LedOff").getId(), led.getOutgoingTransitions(ledOn, null).get(0).getTargetId());
		assertNull(m.findState("T_LedOn"));

		// A null prefix keeps the name, so two states named Bright exist afterwards; a prefix of
		// just a digit throws IllegalArgumentException.
		copy("Bright", null, new ArrayList<Choice>());
		assertEquals(2, m.getStates(true).stream().filter(s -> "Bright".equals(s.getName())).count());
		assertThrows(IllegalArgumentException.class, () -> copy("Bright", "1", new ArrayList<Choice>()));
	}
}
