package statediagram.dot;

import java.util.List;
import java.util.Set;

import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;

/**
 * Text helpers of the Graphviz drawer: escaping for HTML-like labels, word wrap, node ids and
 * the test for highlighted elements.
 */
public abstract class AbstractDotDrawer {

	/** A left-aligned line break inside an HTML-like label. */
	protected static final String EOL = "<BR ALIGN=\"LEFT\"/>";

	/**
	 * Text as the content of an HTML-like label: entities escaped, line breaks as EOL, without a
	 * final line break. A region gives its name; null gives "".
	 */
	String escape(Object value) {
		if (value == null) {
			return "";
		}
		String text = value instanceof NestedStateMachine region ? region.getName() : value.toString();
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again.
		text = text.replace("\r", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
		// Only one final line break is dropped: "a\n\n" keeps one break.
		if (text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		return text.replace("\n", EOL);
	}

	/**
	 * Breaks the text at spaces so that no line is longer than width, where the words allow it.
	 * null gives ""; a width of 0 or less keeps the text.
	 */
	String wrap(String text, int width) {
		if (text == null) {
			return "";
		}
		if (width <= 0) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		// The limit -1 keeps trailing empty strings, so empty lines and final line breaks survive.
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				out.append('\n');
			}
			String[] words = lines[i].split(" ", -1);
			int length = 0;
			for (int j = 0; j < words.length; j++) {
				// A word is never split: one longer than width sits alone on its line, and the
				// first word of a line never breaks. With width 10, "alpha beta gamma" gives
				// "alpha beta" and "gamma".
				if (j > 0 && length + 1 + words[j].length() > width) {
					out.append('\n');
					length = 0;
				} else if (j > 0) {
					out.append(' ');
					length++;
				}
				out.append(words[j]);
				length += words[j].length();
			}
		}
		return out.toString();
	}

	/**
	 * The node id after "struct": the state's name where it is an identifier, else "_" and its id
	 * with every other character than letters, digits and '_' made '_'.
	 */
	String nodeId(State state) {
		String name = state.getName();
		if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return name;
		}
		// \W turns every non-word character into '_'; the leading "_" keeps the id from starting
		// with a digit. The id "a-1.2" gives "_a_1_2".
		return "_" + state.getId().replaceAll("\\W", "_");
	}

	boolean isHighlighted(State state, Set<State> active) {
		return active != null && active.contains(state);
	}

	boolean isHighlighted(List<Event> active, Event event) {
		return active != null && active.contains(event);
	}

	/** The raw text of a state's entry, exit or do actions, one per line, wrapped to width. */
	String actionsText(String actions, int width) {
		return wrap(actions, width);
	}
}
