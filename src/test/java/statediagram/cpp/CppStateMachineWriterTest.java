/*
 * Tests the C++ writer by compiling its output with g++ and comparing what the program prints. One
 * test drives the full command line with cppx on the Lamp example. The others build a Motor
 * machine in memory through ModelBuilder, whose entry and exit code print +name and -name, so each
 * run traces which states are entered and left, history included. writeMotor writes the three
 * files, driver makes a main that sends a fixed sequence of events, and run compiles and executes
 * it. Config is a shared singleton, so restoreDefaults clears the members the parser adds and
 * reloads the bundled values after each test.
 */
package statediagram.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import codegen.Config;
import codegen.Main;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.ModelBuilder;
import statediagram.model.State;
import statediagram.model.StateMachine;

class CppStateMachineWriterTest {

    /**
     * A fresh directory per test; the generated files, the driver and the program all go here.
     */
    @TempDir
    Path dir;

    /**
     * A new machine and builder per test instance, filled in by writeMotor.
     */
    private final StateMachine m = new StateMachine();
    private final ModelBuilder b = new ModelBuilder(m);

    /** The parser adds the model class's members to the shared Config; so does a test's run. */
    @AfterEach
    void restoreDefaults() throws Exception {
        Config.getInstance().operations.clear();
        Config.getInstance().attributes.clear();
        // Loading the bundled codegen.cfg puts its values back over whatever a test loaded, such
        // as the options test's file.
        try (InputStream in = Config.class.getResourceAsStream("/codegen.cfg")) {
            Config.getInstance().getProperties().load(in);
        }
    }

    @Test
    void cppxWritesTheExampleAsAClassThatRunsItsMachine() throws Exception {
        // Called first as well, so the run starts from the bundled values whatever ran before in
        // this JVM.
        restoreDefaults();
        // Makes the state variables protected, which the driver's subclass MyLamp relies on to set
        // brightness.
        Files.writeString(dir.resolve("test.cfg"), "StateVarAccess=protected:\n");
        String[] args = { "-c", dir.resolve("test.cfg").toString(), "-l", "cppx", "-o", dir.toString(),
                "examples/Lamp.xml", "Lamp" };
        // The generator's stdout is discarded; only its exit code is checked.
        assertEquals(0, quietly(() -> Main.run(args)));

        // The driver defines setLamp to print its argument, starts brightness at 7 and prints the
        // event name and the innermost active state after each event.
        String output = run("#include \"Lamp.h\"\n"
                + "void Lamp::setLamp(uint8_t level) { std::printf(\" %u\", level); }\n"
                + "struct MyLamp : Lamp { MyLamp() { brightness = 7; } };\n"
                + "int main() {\n"
                + "    MyLamp lamp;\n"
                + "    LAMP_EVENT_T events[] = {evSwitch, evUp, evDown, evTest, evTick, evBeep, evTick, evSwitch};\n"
                + "    for (LAMP_EVENT_T e : events) {\n"
                + "        lamp.processEvent(e);\n"
                + "        std::printf(\" %s: %s\\n\", lamp.getNameByEvent(e).c_str(),\n"
                + "                lamp.getNameByState(lamp.getInnermostActiveState()).c_str());\n"
                + "    }\n"
                + "}\n", "Lamp");
        // Each line holds the setLamp values printed while one event is handled, then the event
        // and the resulting state; e.g. evSwitch prints 0, 7 and 7 and lands in Dim, while evBeep
        // prints nothing.
        assertEquals("""
                 0 7 7 evSwitch: Dim
                 255 evUp: Bright
                 8 8 evDown: Dim
                 255 evTest: SelfTest
                 0 evTick: SelfTest
                 evBeep: SelfTest
                 255 evTick: SelfTest
                 0 evSwitch: Off
                """, output);
    }

    @Test
    void historyReentersTheStatesACompositeWasLeftIn() throws Exception {
        writeMotor();
        String output = run(driver("Motor sm;", "getNameByEvent(e).c_str()",
                "getNameByState(sm.getInnermostActiveState()).c_str()"), "Motor");
        // The same expected trace is checked again in the options test, so both writer
        // configurations must behave alike.
        assertEquals(HISTORY_RUN, output);
    }

    @Test
    void theWriterOptionsKeepTheCodeCompilingAndTheNamesRight() throws Exception {
        // The options change names and types (enum class, namespace, first event value) and hooks
        // (validation handler, init call); the driver below is written against these changes.
        Files.writeString(dir.resolve("options.cfg"), """
                ExternalChangeStateFunction=no
                UseEnumClass=yes
                UseStandardTypes=no
                EventFirstValue=1
                Namespace=app::ctl
                ValidationHandler=yes
                CallInitializeInConstructor=no
                InitialStateCall=yes
                GenerateDotInHeader=yes
                FileHeader=(c) test
                """);
        // restoreDefaults puts the bundled values back after this test.
        Config.getInstance().load(dir.resolve("options.cfg").toFile());
        writeMotor();
        String header = Files.readString(dir.resolve("Motor.h"));
        // FileHeader appears as a C comment at the very top, and GenerateDotInHeader embeds the
        // graph, checked here through one edge.
        assertTrue(header.startsWith("/* (c) test */\n"), header);
        assertTrue(header.contains("\"Work\" -> \"Paused\" [label=\"pause\"];"), header);

        // With CallInitializeInConstructor=no the driver calls initialize itself, and
        // InitialStateCall=yes needs initMotor defined, which prints the state it gets; hence the
        // leading 'init 0' line. The enum class state needs a cast for getNameByState.
        String driver = "namespace app { namespace ctl {\n"
                + "void Motor::initMotor(const States state) { std::printf(\"init %d\\n\", (int) state); }\n"
                + "struct Checked : Motor {\n"
                + "    void validationHandler(const States, const States) const {}\n"
                + "};\n"
                + "}}\n"
                + "using namespace app::ctl;\n"
                + driver("Checked sm; sm.initialize();", "getNameByEvent(e)",
                        "getNameByState(static_cast<unsigned short>(sm.getInnermostActiveState()))");
        assertEquals("init 0\n" + HISTORY_RUN, run(driver, "Motor"));
    }

    /**
     * After the start line there is one line per event: entries and exits in order, any
     * do-activity or action output, then the event name and the innermost state. E.g. the second
     * 'on' returns to Paused through On's deep history, and the last 'mode' returns to Y through
     * M1's shallow history.
     */
    private static final String HISTORY_RUN = """
             +Off start Off
             -Off +On +Work +WA on: WA
             -WA +WB n: WB
             tick tick: WB
             -WB -Work +Paused do pause: Paused
             -Paused -On +Off off: Off
             -Off +On +Paused do on: Paused
             -Paused +Work +WA resume: WA
             -WA -Work -On +Off off: Off
             -Off +Mode +M1 +X mode: X
             -X +Y n: Y
             -Y -M1 +M2 m: M2
             -M2 -Mode +Off off: Off
             -Off +Mode +M1 +Y mode: Y
            """;

    /**
     * Builds main for the Motor machine: make creates sm, then the start state is printed, and
     * each of the 13 events is sent and printed with the given name expressions.
     */
    private String driver(String make, String eventName, String stateName) {
        return "int main() {\n"
                + "    " + make + "\n"
                + "    std::printf(\" start %s\\n\", sm." + stateName + ");\n"
                + "    MOTOR_EVENT_T evs[] = {MOTOR_EVENT_T::on, MOTOR_EVENT_T::n, MOTOR_EVENT_T::tick,\n"
                + "        MOTOR_EVENT_T::pause, MOTOR_EVENT_T::off, MOTOR_EVENT_T::on, MOTOR_EVENT_T::resume,\n"
                + "        MOTOR_EVENT_T::off, MOTOR_EVENT_T::mode, MOTOR_EVENT_T::n, MOTOR_EVENT_T::m,\n"
                + "        MOTOR_EVENT_T::off, MOTOR_EVENT_T::mode};\n"
                + "    for (MOTOR_EVENT_T e : evs) {\n"
                + "        sm.processEvent(e);\n"
                + "        std::printf(\" %s: %s\\n\", sm." + eventName + ", sm." + stateName + ");\n"
                + "    }\n"
                + "}\n";
    }

    /**
     * Off, On with deep history {Work {WA, WB}, Paused}, Mode {M1 with shallow history {X, Y}, M2};
     * entry code prints +name, exit code -name.
     */
    private void writeMotor() throws Exception {
        State root = b.top();
        Endpoints off = state(root, "Off");
        Endpoints on = state(root, "On");
        // With deep history on On, the later 'on' returns to Paused, where On was left, rather
        // than to the initial Work.
        on.markDeepHistory();
        Endpoints work = state(on, "Work");
        Endpoints wa = state(work, "WA");
        Endpoints wb = state(work, "WB");
        Endpoints paused = state(on, "Paused");
        // The do activity prints ' do', seen in the trace each time Paused is entered.
        paused.setDoActivity("std::printf(\" do\");");
        Endpoints mode = state(root, "Mode");
        Endpoints m1 = state(mode, "M1");
        // With shallow history on M1, entering Mode again lands in Y, the child M1 was left in,
        // not the initial X.
        m1.markShallowHistory();
        Endpoints x = state(m1, "X");
        Endpoints y = state(m1, "Y");
        Endpoints m2 = state(mode, "M2");
        // Each pair is a parent and the state its initial pseudo-state leads to, giving every
        // composite its default child.
        for (State[] initial : new State[][] { { root, off }, { on, work }, { work, wa }, { mode, m1 }, { m1, x } }) {
            b.go(b.initial(initial[0]), initial[1], null);
        }
        b.go(off, on, "on");
        b.go(wa, wb, "n");
        Event tick = b.go(wb, wb, "tick");
        // Internal self transition: its action runs without leaving or re-entering WB, so the
        // trace shows only ' tick'.
        tick.inner = true;
        tick.setAction("std::printf(\" tick\");");
        b.go(work, paused, "pause");
        b.go(paused, work, "resume");
        b.go(on, off, "off");
        b.go(off, mode, "mode");
        b.go(x, y, "n");
        b.go(m1, m2, "m");
        b.go(m2, m1, "m");
        b.go(mode, off, "off");
        // This header line lets the entry, exit and action code call printf.
        m.setHeader("#include <cstdio>");

        // The writer's output goes to Motor_ext.h, Motor.h and Motor.cpp in the temp directory,
        // which run compiles together with main.cpp.
        CppStateMachineWriter writer = new CppStateMachineWriter(m, "Motor");
        try (FileWriter ext = new FileWriter(dir.resolve("Motor_ext.h").toFile());
                FileWriter header = new FileWriter(dir.resolve("Motor.h").toFile());
                FileWriter source = new FileWriter(dir.resolve("Motor.cpp").toFile())) {
            writer.writeEventEnum("Motor", ext, "motor.xml", m);
            writer.writeHeader("Motor", header, "motor.xml", m);
            writer.writeSource("Motor", source, "motor.xml", m);
        }
    }

    /** A state whose entry code prints +name and exit code -name. */
    private Endpoints state(State parent, String name) throws Exception {
        Endpoints s = b.state(parent, name);
        s.setEntryAction("std::printf(\" +" + name + "\");");
        s.setExitAction("std::printf(\" -" + name + "\");");
        return s;
    }

    /** Compiles the generated class with a driver using g++ -std=c++11 -Wall and runs it. */
    private String run(String driver, String className) throws Exception {
        // cstdio is included ahead of the header, so the driver can use printf whatever the header
        // includes.
        Files.writeString(dir.resolve("main.cpp"), "#include <cstdio>\n#include \"" + className + ".h\"\n" + driver);
        File program = dir.resolve("program").toFile();
        Process gpp = new ProcessBuilder("g++", "-std=c++11", "-Wall", "-o", program.toString(),
                "main.cpp", className + ".cpp").directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read before waiting so that a full pipe cannot block g++; it becomes the
        // failure message.
        String errors = new String(gpp.getInputStream().readAllBytes());
        assertEquals(0, gpp.waitFor(), errors);
        Process run = new ProcessBuilder(program.toString()).start();
        String output = new String(run.getInputStream().readAllBytes());
        // The program must exit with 0; its stdout is the trace the tests compare.
        assertEquals(0, run.waitFor());
        return output;
    }

    private static int quietly(java.util.concurrent.Callable<Integer> job) throws Exception {
        PrintStream out = System.out;
        // The job's stdout is discarded and restored in finally, even when the job throws.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            return job.call();
        } finally {
            System.setOut(out);
        }
    }
}
