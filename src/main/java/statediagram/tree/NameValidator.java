/*
 * Checks names against the rule: only ASCII letters, digits and underscores, not starting with a
 * digit.
 */
package statediagram.tree;

public class NameValidator {

	public boolean hasWhitespace(String str) {
		return str.matches(".*\\s.*");
	}

	public boolean hasInvalidChars(String str) {
		return !str.matches("[A-Za-z0-9_]*");
	}

	public boolean startsWithDigit(String str) {
		if (str.length() > 0) {
			return Character.isDigit(str.charAt(0));
		} else {
			// An empty string counts as starting with a digit, so isValidName rejects it.
			return true;
		}
	}
	
	public boolean isValidName(String name) {
		if (!hasWhitespace(name) && !hasInvalidChars(name) && !startsWithDigit(name)) {
			return true;
		} else {
			return false;
		}
	}	
	
}
