package statediagram.output;

/** How generated C code reaches the machine's instance data. */
public interface InstanceAccess {

	/**
	 * Tells the syntax which prefix to write before a member of the instance.
	 */
	enum AccessKind {
		/** The original instance. */
		NONE,
		/** The working copy, through its pointer or by value. */
		COPY,
		/** The working copy held as a struct, used in pointer syntax: (&copy)->. */
		AMPERSAND_COPY
	}
}
