/*
 * Checks the command-line entry point on the Lamp example. A plain run reads the model, runs the
 * robustness checks of both regions and loads the class's attribute and function into Config. A
 * broken rule, an unknown class, a missing file, a missing argument or a missing config file each
 * end with exit code 1. The run helper folds stdout and stderr into one string behind the exit
 * code, so each test can match both.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	private static final String EXAMPLE = "examples/Lamp.xml";

	/** Runs the start; returns its exit code followed by what it printed. */
	private static String run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(text, true));
			System.setErr(new PrintStream(text, true));
			// The exit code comes first, then a newline, so tests check startsWith("0\n") or take
			// the first line of a split.
			return Main.run(args) + "\n" + text;
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	void theExampleReadsAndPassesTheCheckerWithItsRegions() {
		String result = run(EXAMPLE, "Lamp");
		assertTrue(result.startsWith("0\n"), result);
		assertTrue(result.contains("Starting robustness tests of state machine"), result);
		assertTrue(result.contains("sub-machine in region LedTest"), result);
		assertTrue(result.contains("sub-machine in region BuzzerTest"), result);
		// The parser has put the model's attribute and operation into the shared Config, which is
		// read here after the run.
		assertTrue(Config.getInstance().userAttributes().stream()
				.anyMatch(a -> a.name.equals("brightness") && a.type.equals("uint8_t") && a.defaultValue.equals("0")));
		assertTrue(Config.getInstance().userFunctions.stream()
				.anyMatch(o -> o.name().equals("setLamp") && o.returnType().equals("void") && o.parameters().size() == 1));
	}

	@Test
	void aBrokenRuleAnUnknownClassOrAMissingFileEndsWithExitCodeOne(@TempDir Path dir) throws Exception {
		Path broken = dir.resolve("broken.xml");
		// Replacing the else guard with an ordinary condition makes the checker report M1009 and
		// the run fail.
		Files.writeString(broken, Files.readString(Path.of(EXAMPLE)).replace("body=\"else\"", "body=\"brightness == 0\""));
		String result = run(broken.toString(), "Lamp");
		assertTrue(result.startsWith("1\n") && result.contains("M1009"), result);

		result = run(EXAMPLE, "Lantern");
		assertTrue(result.startsWith("1\n") && result.contains("Could not find class Lantern"), result);

		result = run(dir.resolve("missing.xml").toString(), "Lamp");
		assertTrue(result.startsWith("1\nCould not read"), result);

		// A run without the class name, and one with a config file that does not exist, end with 1
		// as well.
		assertEquals("1", run(EXAMPLE).split("\n")[0]);
		assertEquals("1", run("-c", dir.resolve("missing.cfg").toString(), EXAMPLE, "Lamp").split("\n")[0]);
	}
}
