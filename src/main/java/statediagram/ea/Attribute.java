package statediagram.ea;

/** An attribute of the model class, or a parameter of one of its operations. */
public class Attribute {

	public String name;
	public String type;
	/** The xmi:idref of the type, when the model gives one. */
	public String typeId;
	/**
	 * Null or empty means the generated declaration gets no initializer.
	 */
	public String defaultValue;
}
