package statediagram.tree;

import java.awt.Frame;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Enters the data of a new state, or edits a state: its name, label, actions, comment, notes
 * and history kind. A name that is no identifier, or that another state already has, is refused.
 */
public class StateDialog extends FormDialog {

	/**
	 * The name and the duplicate check run on the trimmed text, so surrounding spaces neither
	 * count nor get stored.
	 */
	private static final long serialVersionUID = 1L;

	/** History kinds in the order of {@link #getKind()}: 0 none, 1 deep, 2 shallow. */
	private static final String[] KINDS = { "None", "Deep", "Shallow" };

	private final List<String> usedNames;
	private final JTextField name;
	private final JTextField label;
	private final JTextArea entry;
	private final JTextArea exit;
	private final JTextArea doActivity;
	private final JTextArea comment;
	private final JTextArea notes;
	private final JComboBox<String> kind = new JComboBox<String>(KINDS);
	private String ownName;

	/**
	 * @param available the states beside the new one, shown for orientation
	 * @param label the label filled in at first
	 * @param usedNames the names of all states and choices, which the new name must differ from
	 */
	public StateDialog(Frame frame, boolean modal, List<String> available, String label, List<String> usedNames) {
		super(frame, modal);
		this.usedNames = usedNames;
		name = addText("Name", "name");
		this.label = addText("Label", "label");
		// A null label shows as an empty field.
		this.label.setText(label == null ? "" : label);
		entry = addArea("Entry action", "entry");
		exit = addArea("Exit action", "exit");
		doActivity = addArea("Do activity", "do");
		comment = addArea("Comment", "comment");
		notes = addArea("Notes", "notes");
		addRow("History", "kind", kind);
		JList<String> siblings = addRow("States on this level", "available", new JList<String>(available.toArray(new String[0])));
		// Disabled: the list is only for orientation and offers no selection.
		siblings.setEnabled(false);
		// Between 1 and 4 rows: an empty list still takes one row, and 10 siblings show 4 with a
		// scroll bar.
		siblings.setVisibleRowCount(Math.min(4, Math.max(1, available.size())));
		pack();
	}

	@Override
	boolean accept() {
		String n = getStateName();
		// The identifier check comes first, so the duplicate test only sees well-formed names.
		if (!checkName("State", n)) {
			return false;
		}
		// The edited state may keep its own name. For a new state ownName stays null, so every
		// used name is refused.
		if (!n.equals(ownName) && usedNames.contains(n)) {
			return refuse("State name '" + n + "' is used already.");
		}
		return true;
	}

	public String getStateName() {
		return name.getText().trim();
	}

	/** Fills in the name of the state edited; the state may keep it. */
	public void setStateName(String stateName) {
		// Remembered apart from the field, so a later edit of the field does not change which name
		// counts as the state's own.
		ownName = stateName;
		name.setText(stateName);
	}

	public String getLabel() {
		return label.getText();
	}

	public String getEntryAction() {
		return entry.getText();
	}

	public void setEntryAction(String text) {
		entry.setText(text);
	}

	public String getExitAction() {
		return exit.getText();
	}

	public void setExitAction(String text) {
		exit.setText(text);
	}

	public String getDoActivity() {
		return doActivity.getText();
	}

	public void setDoActivity(String text) {
		doActivity.setText(text);
	}

	public String getComment() {
		return comment.getText();
	}

	public void setComment(String text) {
		comment.setText(text);
	}

	public String getNotes() {
		return notes.getText();
	}

	public void setNotes(String text) {
		notes.setText(text);
	}

	/** @return 1 deep history, 2 shallow history, 0 none */
	public int getKind() {
		return kind.getSelectedIndex();
	}

	public void setKind(int k) {
		kind.setSelectedIndex(k);
	}
}
