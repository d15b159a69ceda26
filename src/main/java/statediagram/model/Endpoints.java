package statediagram.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertex that editors and readers create: a state, an initial or final state, or (through its
 * subclasses) a choice or an entry or exit point. Pseudo-states keep the ids of the transitions
 * that enter and leave them.
 */
public class Endpoints extends BaseState {

	private static final long serialVersionUID = 1L;

	final List<String> incoming = new ArrayList<String>();
	final List<String> outgoing = new ArrayList<String>();

	public void setId(String id) {
		// The id must be unique in the machine: Hierarchy.addNode throws for another vertex with
		// the same id.
		this.id = id;
	}

	public void setEntryAction(String code) {
		entry = code;
	}

	public void setExitAction(String code) {
		exit = code;
	}

	public void setDoActivity(String code) {
		doActivity = code;
	}

	public void addEntryAction(String code) {
		entry = append(entry, code);
	}

	public void addExitAction(String code) {
		exit = append(exit, code);
	}

	public void addDoActivity(String code) {
		doActivity = append(doActivity, code);
	}

	private static String append(String text, String code) {
		// Joins with a newline, and an empty text takes the code as it is. Example: "a()" then
		// "b()" gives "a()\nb()". The text must not be null.
		return text.isEmpty() ? code : text + "\n" + code;
	}

	/** The comment is the state's description. */
	public void setComment(String comment) {
		setDescription(comment);
	}

	public void setNotes(String notes) {
		setNote(notes);
	}

	public void markInitial() {
		kind = INITIAL;
	}

	public void markFinal() {
		kind = FINAL;
	}

	/** Attaches a region to this state, which makes it orthogonal. */
	public void setRegion(NestedStateMachine region) {
		// Regions keep their attach order, and nothing stops the same region being added twice.
		regions.add(region);
	}

	/**
	 * The live list: changes reach the vertex.
	 */
	public List<String> getIncoming() {
		return incoming;
	}

	public List<String> getOutgoing() {
		return outgoing;
	}

	public void addIncoming(String transitionId) {
		incoming.add(transitionId);
	}

	public void addOutgoing(String transitionId) {
		outgoing.add(transitionId);
	}
}
