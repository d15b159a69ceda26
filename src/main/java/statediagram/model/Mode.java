package statediagram.model;

/** History mode of a composite state: deep, flat (shallow) or none. */
public enum Mode {
	/**
	 * NO is the default in BaseState and in the importer. XML stores these by name, so renaming
	 * one breaks stored documents.
	 */
	DEEP, FLAT, NO
}
