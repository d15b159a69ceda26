/*
 * Builds a motor machine with a history state and generates its C files into a temporary
 * directory. A short C program is then compiled against the header with gcc, and its printed
 * output is compared with the expected text for each event and state style. Each run writes
 * different Config properties. The properties cloned at construction are put back after each test,
 * and the attribute and operation lists that buildMotor fills are cleared.
 */
package statediagram.output.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.Config;
import statediagram.ea.Attribute;
import statediagram.ea.Operation;
import statediagram.model.Endpoints;
import statediagram.model.ModelBuilder;
import statediagram.model.State;
import statediagram.model.StateMachine;

class GeneratorTest {

	/** Initialises an instance, then prints what the headers say about it. */
	private static final String PROGRAM = """
			#include <stdio.h>
			#include "Motor.h"
			int main(void) {
			    MOTOR_INSTANCEDATA_T d = MOTOR_INSTANCEDATA_INIT;
			    MOTOR_EVENT_T ev = evStart;
			    printf("%d %d %d %d|", MOTOR_IS_IN_IDLE(d), MOTOR_IS_IN_SLOW(d), d.counter, d.inst_id);
			    d.stateVar = Error;
			    d.stateVarActive = Fast;
			    MOTOR_RESET_HISTORY_ACTIVE(d);
			    printf("%d %d %d|", MOTOR_IS_IN_E1(d), MOTOR_IS_IN_E2(d), d.stateVarActive == Slow);
			    printf("%d %d %d|%d %d", (int)ev, (int)evReset, (int)MOTOR_NO_MSG, (int)Idle, (int)__MOTOR_LAST_STATE__);
			    return 0;
			}
			""";

	private final Properties saved = (Properties) Config.instance().properties().clone();

	private final StateMachine m = new StateMachine();

	private final ModelBuilder b = new ModelBuilder(m);

	@TempDir
	Path dir;

	@AfterEach
	void restoreConfig() {
		Config.instance().properties().putAll(saved);
		Config.instance().attributes.clear();
		Config.instance().operations.clear();
	}

	/** Idle, Active (history) with Slow and Fast, Error (no history) with E1 and E2. */
	private void buildMotor() throws Exception {
		State root = b.top();
		Endpoints idle = b.state(root, "Idle");
		b.go(b.initial(root), idle, null);
		Endpoints active = b.state(root, "Active");
		active.markDeepHistory();
		Endpoints slow = b.state(active, "Slow");
		Endpoints fast = b.state(active, "Fast");
		b.go(b.initial(active), slow, null);
		Endpoints error = b.state(root, "Error");
		Endpoints e1 = b.state(error, "E1");
		b.go(b.initial(error), e1, null);
		b.go(e1, b.state(error, "E2"), "evNext");
		b.go(idle, active, "evStart");
		b.go(slow, fast, "evFast");
		b.go(fast, slow, "evFast");
		b.go(active, error, "evFail");
		b.go(idle, idle, "evTick").inner = true;
		b.go(error, idle, "evReset");
		Attribute counter = new Attribute();
		counter.name = "counter";
		counter.type = "int";
		counter.defaultValue = "7";
		Config.instance().attributes.add(counter);
		Attribute x = new Attribute();
		x.name = "x";
		x.type = "int";
		Config.instance().operations.add(new Operation("doIt", "public", "void", List.of(x), ""));
	}

	@Test
	void headersCompileAndHoldTheMachineInEveryEventAndStateStyle() throws Exception {
		buildMotor();
		// From the first run to the second, EventFirstValue 5 moves every event value up by five
		// (evStart 1 to 6, NO_MSG 5 to 10). StateNumberStart 3 moves Idle from 0 to 3 and the
		// last-state marker from 7 to 10, while the first two groups stay the same.
		Map<String, String> expected = Map.of(
				"EventDeclarationType=ENUM,NumberedStates=no,EventFirstValue=0", "1 0 7 0|1 0 1|1 4 5|0 7",
				"EventDeclarationType=DEFINE,NumberedStates=yes,StateNumberStart=3,EventFirstValue=5", "1 0 7 0|1 0 1|6 9 10|3 10");
		for (Map.Entry<String, String> run : expected.entrySet()) {
			for (String setting : run.getKey().split(",")) {
				// Each key=value pair is written into the shared Config before generating, so
				// settings from one run remain for the next unless overwritten.
				Config.instance().properties().setProperty(setting.split("=")[0], setting.split("=")[1]);
			}
			new Generator().generate(m, "Motor", "motor.xml", dir.toFile());
			assertEquals(run.getValue(), compileAndRun(), run.getKey());
		}
		// The header left by the last run must declare the handler, the history reset, a state
		// query and the operation doIt with its parameter.
		String header = Files.readString(dir.resolve("Motor.h"));
		for (String prototype : List.of("MOTOR_EV_CONSUMED_FLAG_T Motor(MOTOR_INSTANCEDATA_T *instanceVar, MOTOR_EVENT_T msg);",
				"void MotorResetHistoryActive(MOTOR_INSTANCEDATA_T *instanceVar);",
				"unsigned char MotorIsInE2(const MOTOR_INSTANCEDATA_T * const instanceVar);", "void doIt(int x);")) {
			assertTrue(header.contains(prototype), prototype);
		}
	}

	private String compileAndRun() throws Exception {
		Files.writeString(dir.resolve("use.c"), PROGRAM);
		File program = dir.resolve("use").toFile();
		// With -Wall and -Werror any warning in the generated header fails the build, and the
		// compiler's output becomes the failure message.
		Process gcc = new ProcessBuilder("gcc", "-std=c99", "-Wall", "-Werror", "-o", program.getPath(), "use.c")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String messages = new String(gcc.getInputStream().readAllBytes());
		assertEquals(0, gcc.waitFor(), messages);
		Process run = new ProcessBuilder(program.getPath()).start();
		String out = new String(run.getInputStream().readAllBytes());
		// The program's exit code is not checked; only its output is compared.
		run.waitFor();
		return out;
	}
}
