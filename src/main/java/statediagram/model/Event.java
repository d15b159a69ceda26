package statediagram.model;

import java.io.Serializable;

/**
 * A transition. The public fields are its storage: the source and target ids, the guard, the
 * trigger (event name) and whether it is an internal transition.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The setters and getters read and write these fields directly, so direct writes are seen by
	 * both.
	 */
	public String source;
	public String target;
	/**
	 * Starts null, unlike action; hasGuard and toString allow for that.
	 */
	public String guard;
	public String name;
	public boolean inner;

	private final String id;
	private String action = "";
	private String condition = "";
	/**
	 * Defaults to 0, the same default the importer uses for a missing priority.
	 */
	private int priority;
	private String label = "";
	private String notes = "";
	private String targetMachine;

	public Event(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The label text: trigger, [guard] and / action. */
	@Override
	public String toString() {
		// Example: trigger "tick", guard "x>0", action "f()" gives "tick[x>0] / f()". Without the
		// trigger it is "[x>0] / f()".
		String text = hasTrigger() ? name : "";
		if (hasGuard()) {
			text += "[" + guard + "]";
		}
		if (hasAction()) {
			text += " / " + action;
		}
		return text;
	}

	public String getSourceId() {
		return source;
	}

	public void setSourceId(String source) {
		this.source = source;
	}

	public String getSource() {
		return getSourceId();
	}

	public String getSourceName() {
		// Names here are ids: this returns the source id.
		return getSourceId();
	}

	public void setSourceName(String source) {
		setSourceId(source);
	}

	public String getOriginId() {
		return getSourceId();
	}

	public String getTargetId() {
		return target;
	}

	public void setTargetId(String target) {
		this.target = target;
	}

	public String getTarget() {
		return getTargetId();
	}

	public String getTargetName() {
		// Returns the target id, not a name.
		return getTargetId();
	}

	/** Key of the machine that holds the target state. */
	public void setTargetMachine(String targetMachine) {
		this.targetMachine = targetMachine;
	}

	public String getName() {
		return name;
	}

	public boolean hasName() {
		return hasTrigger();
	}

	public void setEventName(String name) {
		this.name = name;
	}

	public String getTrigger() {
		return getName();
	}

	public boolean hasTrigger() {
		return name != null && !name.isEmpty();
	}

	public void setTrigger(String trigger) {
		setEventName(trigger);
	}

	public String getGuard() {
		return guard;
	}

	public boolean hasGuard() {
		return guard != null && !guard.isEmpty();
	}

	public void setGuard(String guard) {
		this.guard = guard;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	public String getAction() {
		return action;
	}

	public boolean hasAction() {
		return action != null && !action.isEmpty();
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setEffect(String effect) {
		setAction(effect);
	}

	public boolean isInternal() {
		return inner;
	}

	/** A transition without trigger sends no event of its own. */
	public boolean isIgnored() {
		return !hasTrigger();
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	/** The flag the transition dialog edits: whether the transition is internal. */
	public boolean getFlag() {
		return isInternal();
	}

	/** The model keeps no ports: edges attach where Graphviz puts them. */
	public String getSourcePort() {
		return "";
	}

	public boolean hasSourcePort() {
		return !getSourcePort().isEmpty();
	}

	public String getTargetPort() {
		return "";
	}

	public boolean hasTargetPort() {
		return !getTargetPort().isEmpty();
	}
}
