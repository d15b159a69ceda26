package statediagram.ea;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;

/** Finds the elements of one tag name and one xmi:type anywhere below a start element. */
public class ElementFinder {

	private final Namespace xmiNamespace;

	public ElementFinder(Namespace xmiNamespace) {
		this.xmiNamespace = xmiNamespace;
	}

	/** Appends to out every descendant of start named tagName whose xmi:type is xmiType. */
	public void collect(Element start, String xmiType, String tagName, List<Element> out) {
		// Walks all depths in document order; start itself is never collected, and out is only
		// appended to, never cleared.
		for (Element e : start.getDescendants(Filters.element())) {
			if (e.getName().equals(tagName) && xmiType.equals(e.getAttributeValue("type", xmiNamespace))) {
				out.add(e);
			}
		}
	}
}
