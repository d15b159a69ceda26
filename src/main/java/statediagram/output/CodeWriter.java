package statediagram.output;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes generated code to a file, and indents it. Lines end in "\n". Every call writes through to
 * the file; the caller that opened it closes it.
 */
public class CodeWriter {

	private static final String INDENT = "    ";

	/**
	 * Static, so the name is shared by every writer.
	 */
	private static String className = "";

	private Writer writer;

	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	public void open(Writer writer) {
		setWriter(writer);
	}

	/** The name of the class being generated. */
	public static void setClassName(String name) {
		className = name;
	}

	public void write(String text) {
		try {
			writer.write(text);
			// Flushed after every write so the file holds all output so far; an IOException is
			// rethrown unchecked.
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeLine(String text) {
		write(text + "\n");
	}

	public String indent(int level) {
		return INDENT.repeat(level);
	}

	/**
	 * Indents every line of a text, keeping its line breaks.
	 *
	 * @param text the text, or null for none
	 * @param emptyLines true to indent empty lines as well
	 */
	public String indent(String text, int level, boolean emptyLines) {
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		// The limit -1 keeps trailing empty strings, so a final line break survives: "a\n" at
		// level 1 becomes "    a\n".
		for (String line : text.split("\n", -1)) {
			if (result.length() > 0) {
				result.append("\n");
			}
			// Empty lines stay empty unless emptyLines is true, which avoids trailing spaces.
			result.append(line.isEmpty() && !emptyLines ? "" : indent(level) + line);
		}
		return result.toString();
	}
}
