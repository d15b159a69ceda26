package statediagram.tree;

import java.awt.Frame;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Enters the data of a transition: its target, event, guard, action, priority, condition, label,
 * notes and whether it is internal. "Auto" as guard or action means none. An event name that is
 * no identifier is refused.
 */
public class TransitionDialog extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> target;
	private final JTextField event;
	/**
	 * Guard and action are editable, so any text may be typed; "Auto" is kept as the choice for
	 * none.
	 */
	private final JComboBox<String> guard = new JComboBox<String>(new String[] { "Auto", "else" });
	private final JComboBox<String> action = new JComboBox<String>(new String[] { "Auto" });
	/**
	 * Starts at 0; allowed values are 0 to 999 in steps of 1.
	 */
	private final JSpinner priority = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
	private final JTextField condition;
	private final JTextField label;
	private final JTextArea notes;
	private final JCheckBox internal = new JCheckBox();

	/**
	 * @param targets the names of the states the transition may go to (each shown once)
	 * @param sourceFixed true for a transition leaving a choice or an initial state, which has no
	 *            event
	 */
	public TransitionDialog(Frame frame, boolean modal, List<String> targets, boolean sourceFixed) {
		super(frame, modal);
		// The set drops repeated names and keeps the order of their first appearance.
		target = addRow("Target", "target", new JComboBox<String>(new LinkedHashSet<String>(targets).toArray(new String[0])));
		event = addText("Event", "event");
		// The field is only disabled. Its text is still read and checked in accept.
		event.setEnabled(!sourceFixed);
		guard.setEditable(true);
		action.setEditable(true);
		addRow("Guard", "guard", guard);
		addRow("Action", "action", action);
		addRow("Priority", "priority", priority);
		condition = addText("Condition", "condition");
		label = addText("Label", "label");
		notes = addArea("Notes", "notes");
		addRow("Internal", "internal", internal);
		pack();
	}

	@Override
	boolean accept() {
		// An empty event is accepted, meaning a transition without event; any other text must be
		// an identifier.
		return getEventName().isEmpty() || checkName("Event", getEventName());
	}

	/** @return the chosen target state's name, or null if there is none to choose */
	public String getTargetName() {
		// Null when the target list was empty.
		return (String) target.getSelectedItem();
	}

	public void setTargetName(String name) {
		target.setSelectedItem(name);
	}

	/** Keeps the target as it is (a transition leaving an initial state or a choice). */
	public void lockTarget() {
		target.setEnabled(false);
	}

	public String getEventName() {
		return event.getText().trim();
	}

	public void setEventName(String name) {
		event.setText(name);
	}

	public String getGuard() {
		return text(guard);
	}

	public void setGuard(String text) {
		// Null or empty text selects "Auto".
		guard.setSelectedItem(text == null || text.isEmpty() ? "Auto" : text);
	}

	public String getAction() {
		return text(action);
	}

	public void setAction(String text) {
		action.setSelectedItem(text == null || text.isEmpty() ? "Auto" : text);
	}

	private static String text(JComboBox<String> box) {
		// Reads the editor rather than the selected item, so typed text that was never committed
		// with Enter is still returned, trimmed; null gives "".
		Object item = box.getEditor().getItem();
		return item == null ? "" : item.toString().trim();
	}

	public int getPriority() {
		// The spinner was made from int values, so its value is an Integer.
		return (Integer) priority.getValue();
	}

	public void setPriority(int p) {
		priority.setValue(p);
	}

	public String getCondition() {
		return condition.getText();
	}

	public void setCondition(String text) {
		condition.setText(text);
	}

	public String getLabel() {
		return label.getText();
	}

	public void setLabel(String text) {
		label.setText(text);
	}

	public String getNotes() {
		return notes.getText();
	}

	public void setNotes(String text) {
		notes.setText(text);
	}

	/** @return true for an internal transition */
	public boolean getFlag() {
		return internal.isSelected();
	}

	public void setFlag(boolean flag) {
		internal.setSelected(flag);
	}
}
