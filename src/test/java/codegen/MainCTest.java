/*
 * Runs the command-line entry point for the cx language on examples/Lamp.xml, then compiles a
 * small C file against the written header with gcc. A second run asks for java and must end with
 * exit code 1, an error naming cx and cppx, and no output directory. gcc must be on the path and
 * the example under the working directory.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.Config.CodegenLanguage;

class MainCTest {

	@Test
	void cxWritesTheExamplesHeadersThatCompileAndOtherLanguagesAreRefused(@TempDir Path dir) throws Exception {
		// Earlier runs in this JVM have added the example's attributes already.
		Config.getInstance().attributes.clear();
		// Operations are cleared for the same reason, since every run fills the one shared Config.
		Config.getInstance().operations.clear();
		Path out = dir.resolve("out");
		assertEquals(0, Main.run(new String[] { "-l", "cx", "-o", out.toString(), "examples/Lamp.xml", "Lamp" }));
		assertEquals(CodegenLanguage.CX, Config.getInstance().getLanguage());
		assertTrue(Files.readString(out.resolve("Lamp.h")).contains("void setLamp(uint8_t level);"));
		// The C code uses a state test macro, the init value of the instance data, the brightness
		// attribute and the event enum, so a missing or misnamed one fails the compile; -Werror
		// turns any warning into a failure too.
		Files.writeString(dir.resolve("use.c"), "#include \"Lamp.h\"\nint main(void) {\n"
				+ "    LAMP_INSTANCEDATA_T d = LAMP_INSTANCEDATA_INIT;\n"
				+ "    return LAMP_IS_IN_DIM(d) + d.brightness + (evBeep == LAMP_NO_MSG - 1 ? 0 : 1);\n}\n");
		Process gcc = new ProcessBuilder("gcc", "-std=c99", "-Wall", "-Werror", "-I", out.toString(), "-c", "use.c")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waitFor so that a full pipe cannot stall gcc, and it becomes the
		// assertion message.
		String messages = new String(gcc.getInputStream().readAllBytes());
		assertEquals(0, gcc.waitFor(), messages);

		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			// stderr is captured to check the refusal text and is restored in finally even when
			// the assertion fails.
			System.setErr(new PrintStream(text, true));
			assertEquals(1, Main.run(new String[] { "-l", "java", "-o", dir.resolve("no").toString(), "examples/Lamp.xml", "Lamp" }));
		} finally {
			System.setErr(err);
		}
		assertTrue(text.toString().contains("cx and cppx"), text.toString());
		assertFalse(Files.exists(dir.resolve("no")));
	}
}
