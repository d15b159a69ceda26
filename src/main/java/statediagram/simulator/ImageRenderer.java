package statediagram.simulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import statediagram.simulator.json.StateWithCoordinates;

/**
 * Builds the text of a dot graph and runs Graphviz's dot on it to draw a PNG image.
 */
public class ImageRenderer {

	private static final long TIMEOUT_SECONDS = 60;
	private static final double POINTS_PER_INCH = 72;
	/** A node line of dot's plain output: name, centre x and y, width, height (inches). */
	private static final Pattern NODE = Pattern.compile("^node (\"(?:[^\"\\\\]|\\\\.)*\"|\\S+) (\\S+) (\\S+) (\\S+) (\\S+)");

	private final String dotExecutable;
	private final StringBuilder source = new StringBuilder();

	/**
	 * @param dotExecutable the dot program to run; null or empty for "dot"
	 */
	public ImageRenderer(String dotExecutable) {
		this.dotExecutable = dotExecutable == null || dotExecutable.isEmpty() ? "dot" : dotExecutable;
	}

	/** Starts a new graph. */
	public void open() {
		source.setLength(0);
		source.append("digraph G {\n");
	}

	/** Adds a line to the graph; null or empty text adds nothing. */
	public void add(String text) {
		if (text != null && !text.isEmpty()) {
			source.append(text).append('\n');
		}
	}

	/** The image's graph-wide defaults: the encoding render writes the graph in. */
	public String header() {
		return "graph [charset=\"UTF-8\"];";
	}

	/** Closes the graph. */
	public String footer() {
		return "}";
	}

	public String getSource() {
		return source.toString();
	}

	/**
	 * Draws a dot graph into a PNG file that is kept until the program ends.
	 *
	 * @param coord if not null, cleared and filled with the laid-out nodes
	 * @return the absolute path of the PNG file
	 * @throws IOException if dot cannot be run, takes too long or rejects the graph
	 */
	public String render(String source, List<StateWithCoordinates> coord) throws IOException, InterruptedException {
		File dot = tempFile(".dot");
		File png = tempFile(".png");
		File plain = tempFile(".txt");
		File log = tempFile(".log");
		Files.writeString(dot.toPath(), source, StandardCharsets.UTF_8);

		// One dot run writes both the PNG and the plain layout, so the coordinates belong to the
		// image drawn. Error output goes to the log too, so its text can be quoted when dot fails.
		Process process = new ProcessBuilder(dotExecutable, "-Tpng", "-o", png.getPath(), "-Tplain", "-o",
				plain.getPath(), dot.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			// A timed-out waitFor leaves dot running; it is killed so it does not outlive the
			// failed render.
			process.destroyForcibly();
			throw new IOException(dotExecutable + " took longer than " + TIMEOUT_SECONDS + " s on " + dot);
		}
		if (process.exitValue() != 0) {
			throw new IOException(dotExecutable + " failed (exit " + process.exitValue() + ") on " + dot + ": "
					+ Files.readString(log.toPath()).trim());
		}
		if (coord != null) {
			coord.clear();
			for (String line : Files.readAllLines(plain.toPath(), StandardCharsets.UTF_8)) {
				Matcher m = NODE.matcher(line);
				if (m.find()) {
					// The surrounding quotes and the "struct" prefix are removed so the name
					// matches the state's name; escaped characters inside the quotes stay as they
					// are.
					String name = m.group(1).replaceAll("^\"|\"$", "").replaceFirst("^struct", "");
					coord.add(new StateWithCoordinates(name, inches(m.group(2)), inches(m.group(3)),
							inches(m.group(4)), inches(m.group(5))));
				}
			}
		}
		return png.getAbsolutePath();
	}

	private static double inches(String value) {
		// dot's plain output is in inches and the result is in points: 1.5 gives 108.0.
		return Double.parseDouble(value) * POINTS_PER_INCH;
	}

	private static File tempFile(String suffix) throws IOException {
		File file = File.createTempFile("statediagram", suffix);
		// Deleted only when the program ends, so every render leaves its four files until then.
		file.deleteOnExit();
		return file;
	}
}
