package statediagram.ea;

/** A comment (note) of the model and the id of the element it is attached to. */
public class Comment {

	public String body;
	public String id;
	/**
	 * Matched against the machine's xmi:id first, then against state ids.
	 */
	public String annotatedId;
}
