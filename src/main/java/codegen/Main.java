package codegen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import statediagram.ea.EaStateMachineParser;
import statediagram.model.StateMachine;
import statediagram.validation.StateDiagramChecker;
import statediagram.validation.StateDiagramChecker.CheckMode;

/**
 * The start: reads the state machine of a class from an XMI 2.1 export, checks it and its
 * regions, then does what the options ask.
 *
 * <pre>java -jar statediagram.jar [options] &lt;model.xml&gt; &lt;ClassName&gt;</pre>
 */
public class Main {

	private static final String USAGE = "Usage: java -jar statediagram.jar [-c <config file>] [-o <output folder>] <model.xml> <ClassName>";

	public static void main(String[] args) {
		int code = run(args);
		if (code != 0) {
			System.exit(code);
		}
	}

	/** Runs the program; returns the exit code. */
	public static int run(String[] args) {
		File configFile = null;
		File outputDir = new File(".");
		File modelFile = null;
		String className = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-c") && i + 1 < args.length) {
				configFile = new File(args[++i]);
			} else if (arg.equals("-o") && i + 1 < args.length) {
				outputDir = new File(args[++i]);
			} else if (!arg.startsWith("-") && modelFile == null) {
				modelFile = new File(arg);
			} else if (!arg.startsWith("-") && className == null) {
				className = arg;
			} else {
				System.err.println("Unknown or incomplete argument: " + arg + "\n" + USAGE);
				return 1;
			}
		}
		if (className == null) {
			System.err.println(USAGE);
			return 1;
		}
		if (configFile == null && new File("codegen.cfg").isFile()) {
			configFile = new File("codegen.cfg");
		}
		try {
			if (configFile != null) {
				Config.getInstance().load(configFile);
			}
		} catch (IOException e) {
			System.err.println("Could not read the configuration " + configFile + ": " + e.getMessage());
			return 1;
		}

		StateMachine machine;
		try {
			machine = new EaStateMachineParser().parse(modelFile, className);
		} catch (CodeGenException e) {
			System.err.println(e.getMessage());
			return 1;
		}
		if (check(machine) != 0) {
			return 1;
		}
		// The writers that options choose put their files into outputDir.
		return 0;
	}

	/**
	 * Runs the full check and then the connectivity check on the machine and on each of its
	 * regions; the report goes to standard output.
	 *
	 * @return 0, or the error code of the first check that failed
	 */
	static int check(StateMachine machine) {
		List<StateMachine> machines = new ArrayList<StateMachine>(machine.getRegions());
		machines.add(0, machine);
		for (StateMachine m : machines) {
			StateDiagramChecker checker = new StateDiagramChecker(m);
			int code = checker.check(CheckMode.ALL);
			if (code == 0) {
				code = checker.check(CheckMode.CONNECTIVITY);
			}
			if (code != 0) {
				return code;
			}
		}
		return 0;
	}
}
