package statediagram.tree;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Renames copied states so that a paste gives new names: puts a prefix before the name of every
 * state, choice and region of the copied XML. References between them are by id and stay.
 */
public class PrefixDialog {

	public String getDefaultPrefix() {
		return "Copy_";
	}

	/**
	 * @param prefix null or "" leaves the names as they are
	 * @throws IllegalArgumentException if the prefixed names would be no identifiers
	 */
	public void applyPrefix(Element root, String prefix) {
		if (prefix == null || prefix.isEmpty()) {
			return;
		}
		// Checked with "_" added, so the prefix is judged as the start of an identifier rather
		// than as a whole name.
		if (!new NameValidator().isValidName(prefix + "_")) {
			throw new IllegalArgumentException("Prefix '" + prefix + "' does not give valid names.");
		}
		// Every descendant element with a name attribute is renamed, not only states; the root
		// element's own name stays.
		for (Element el : root.getDescendants(Filters.element())) {
			String name = el.getAttributeValue("name");
			if (name != null) {
				el.setAttribute("name", prefix + name);
			}
		}
	}
}
