package statediagram.ea;

import org.jdom2.Element;

/** The model element below the document root that holds the packages of the model. */
public class ModelRoot {

	/**
	 * Stays null when readModelRoot finds no model, and parse then rejects the file.
	 */
	public Element model;
}
