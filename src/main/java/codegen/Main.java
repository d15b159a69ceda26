/*
 * Parses the command line, loads the configuration, reads and checks the machine, then either
 * opens the editor or writes what the options ask for: a dot drawing, C code or C++ code. Each
 * step reports its failure on standard error and returns exit code 1. main only calls System.exit
 * for a nonzero code.
 */
package codegen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import codegen.Config.CodegenLanguage;
import statediagram.cpp.CppStateMachineWriter;
import statediagram.drawing.Drawing;
import statediagram.drawing.Drawing.DrawFormat;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.ea.EaStateMachineParser;
import statediagram.model.StateMachine;
import statediagram.output.c.Generator;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.tree.DiagramController;
import statediagram.validation.StateDiagramChecker;
import statediagram.validation.StateDiagramChecker.CheckMode;

/**
 * The start: reads the state machine of a class from an XMI 2.1 export, checks it and its
 * regions, then does what the options ask.
 *
 * <pre>java -jar statediagram.jar [options] &lt;model.xml&gt; &lt;ClassName&gt;</pre>
 */
public class Main {

	private static final String USAGE = "Usage: java -jar statediagram.jar [-c <config file>] [-o <output folder>] [-dot] [-l cx|cppx] [-E] <model.xml> <ClassName>";

	public static void main(String[] args) {
		// Exit is skipped for 0 because -E leaves a Swing window running, and System.exit(0) would
		// close it at once.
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
		boolean dot = false;
		String language = null;
		boolean editor = false;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// An option that needs a value is only taken when one follows; a final -c, -o or -l
			// falls through to the error branch, since it starts with '-'.
			if (arg.equals("-c") && i + 1 < args.length) {
				configFile = new File(args[++i]);
			} else if (arg.equals("-o") && i + 1 < args.length) {
				outputDir = new File(args[++i]);
			} else if (arg.equals("-dot")) {
				dot = true;
			} else if (arg.equals("-l") && i + 1 < args.length) {
				language = args[++i];
			} else if (arg.equals("-E")) {
				editor = true;
			} else if (!arg.startsWith("-") && modelFile == null) {
				modelFile = new File(arg);
			} else if (!arg.startsWith("-") && className == null) {
				className = arg;
			} else {
				System.err.println("Unknown or incomplete argument: " + arg + "\n" + USAGE);
				return 1;
			}
		}
		// Checking the class name also covers the model file, which is always filled before it.
		if (className == null) {
			System.err.println(USAGE);
			return 1;
		}
		// Only cx and cppx are accepted; without -l no code is generated, whatever language Config
		// holds by default.
		if ("cx".equals(language) || "cppx".equals(language)) {
			Config.getInstance().setLanguage(language.equals("cx") ? CodegenLanguage.CX : CodegenLanguage.CPPX);
		} else if (language != null) {
			System.err.println("Unknown language " + language + ": the languages are cx and cppx");
			return 1;
		}
		// Without -c, a codegen.cfg in the working directory is used when one exists; otherwise
		// only the classpath defaults apply.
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
		// Any nonzero check result, including a rule's own error code, becomes exit code 1.
		if (check(machine) != 0) {
			return 1;
		}
		if (editor) {
			// A lambda can only capture effectively final locals, and className is assigned inside
			// the argument loop, so copies are captured instead.
			StateMachine edited = machine;
			String name = className;
			SwingUtilities.invokeLater(() -> new DiagramController(edited, name).setVisible(true));
			// Editor mode writes no files: drawing and code generation are skipped.
			return 0;
		}
		// The writers that options choose put their files into outputDir.
		try {
			// -dot and -l are independent, so one run can both draw and generate code.
			if (dot) {
				draw(machine, outputDir, className);
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("Could not draw the machine: " + e.getMessage());
			return 1;
		}
		try {
			if (language != null && Config.getInstance().getLanguage() == CodegenLanguage.CX) {
				Files.createDirectories(outputDir.toPath());
				new Generator().generate(machine, className, modelFile.getName(), outputDir);
			}
		} catch (IOException | CodeGenException e) {
			System.err.println("Could not write the C headers: " + e.getMessage());
			return 1;
		}
		if (language != null && Config.getInstance().getLanguage() == CodegenLanguage.CPPX) {
			return writeCpp(machine, className, modelFile.getName(), outputDir);
		}
		return 0;
	}

	/** Writes &lt;ClassName&gt;_ext.h, &lt;ClassName&gt;.h and &lt;ClassName&gt;.cpp; returns the exit code. */
	static int writeCpp(StateMachine machine, String className, String sourceName, File outputDir) {
		CppStateMachineWriter writer = new CppStateMachineWriter(machine, className);
		try {
			Files.createDirectories(outputDir.toPath());
			// All three files are created, emptying any files of the same name, before anything is
			// written. They are closed in reverse order even when a write fails.
			try (FileWriter ext = new FileWriter(new File(outputDir, className + "_ext.h"));
					FileWriter header = new FileWriter(new File(outputDir, className + ".h"));
					FileWriter source = new FileWriter(new File(outputDir, className + ".cpp"))) {
				writer.writeEventEnum(className, ext, sourceName, machine);
				writer.writeHeader(className, header, sourceName, machine);
				writer.writeSource(className, source, sourceName, machine);
			}
		} catch (IOException | UncheckedIOException | CodeGenException e) {
			System.err.println("Could not write the C++ code: " + e.getMessage());
			return 1;
		}
		return 0;
	}

	/** Writes &lt;name&gt;.dot and &lt;name&gt;.png, the machine as Graphviz draws it. */
	static void draw(StateMachine machine, File outputDir, String name) throws IOException, InterruptedException {
		// Nothing is highlighted and no image coordinates are collected.
		String source = new Drawing(DrawFormat.DOT).graph(null, null, machine, new Settings(), DrawMode.DEFAULT, null);
		Files.createDirectories(outputDir.toPath());
		// The dot text is saved before rendering, so it remains even if Graphviz fails.
		Files.writeString(new File(outputDir, name + ".dot").toPath(), source, StandardCharsets.UTF_8);
		String png = new ImageRenderer(Config.getInstance().getDotExecutable()).render(source, null);
		// The renderer returns the path of the image it made, which is copied over any earlier
		// <name>.png.
		Files.copy(Path.of(png), new File(outputDir, name + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Runs the full check and then the connectivity check on the machine and on each of its
	 * regions; the report goes to standard output.
	 *
	 * @return 0, or the error code of the first check that failed
	 */
	static int check(StateMachine machine) {
		// A copy of the region list, so putting the whole machine at index 0 leaves the machine's
		// own list alone and makes the top level the first one checked.
		List<StateMachine> machines = new ArrayList<StateMachine>(machine.getRegions());
		machines.add(0, machine);
		for (StateMachine m : machines) {
			StateDiagramChecker checker = new StateDiagramChecker(m);
			int code = checker.check(CheckMode.ALL);
			if (code == 0) {
				// The connectivity check runs only when the full check found nothing, and the loop
				// stops at the first machine that fails.
				code = checker.check(CheckMode.CONNECTIVITY);
			}
			if (code != 0) {
				return code;
			}
		}
		return 0;
	}
}
