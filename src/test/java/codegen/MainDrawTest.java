/*
 * Runs the entry point with -dot on the Lamp example and checks that a non-empty PNG is written
 * beside a Graphviz file. The file's text must hold the nodes, region clusters, note, guards with
 * HTML-escaped operators, actions and the else branch.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainDrawTest {

	@Test
	void dotDrawsTheExampleIntoAPictureAndItsGraph(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out");
		assertEquals(0, Main.run(new String[] { "-dot", "-o", out.toString(), "examples/Lamp.xml", "Lamp" }));
		assertTrue(Files.size(out.resolve("Lamp.png")) > 0);
		String dot = Files.readString(out.resolve("Lamp.dot"));
		// Each fragment is passed as the failure message, so a miss names the text that is absent.
		for (String part : List.of("structDefaultroot->structOff", "structOffNote", "structCheck [", "\"clusterOn\"",
				"structDefaultOn[", "structDim[", "structBright[", "structSelfTest[", "LedTest", "BuzzerTest",
				"<IMG SRC=", "setLamp(255);", "[brightness &gt; 0]", "evUp/", "brightness++;", "[else]", "evTest")) {
			assertTrue(dot.contains(part), part);
		}
	}
}
