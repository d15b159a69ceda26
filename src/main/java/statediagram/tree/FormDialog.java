package statediagram.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A modal form of labelled fields with OK and Cancel, the frame of the editor's dialogs. OK
 * closes the dialog only when {@link #accept()} agrees; Cancel, ESC and closing the window leave
 * it cancelled.
 */
abstract class FormDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel form = new JPanel(new GridBagLayout());
	private final JLabel error = new JLabel(" ");
	/**
	 * Starts true so that every way of closing except an accepted OK counts as cancelled.
	 */
	private boolean cancelled = true;
	private int rows = 0;
	/**
	 * Null until setOwner is called; refuse then shows its message only in the dialog.
	 */
	DiagramController owner;

	FormDialog(Window frame, boolean modal) {
		// A modal dialog blocks in setVisible until it is disposed, which lets callers read the
		// entries right after setVisible.
		super(frame, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		error.setName("error");
		error.setForeground(Color.RED);
		JButton ok = new JButton("OK");
		ok.setName("ok");
		ok.addActionListener(e -> onOk());
		JButton cancel = new JButton("Cancel");
		cancel.setName("cancel");
		// Cancel, ESC and closing the window all go through dispose, so a subclass overriding
		// dispose sees every way out.
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(error, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** Checks the entries; on false the dialog stays open with the message set by {@link #refuse}. */
	abstract boolean accept();

	private void onOk() {
		if (accept()) {
			// Cleared before dispose, so an override of dispose sees the dialog as accepted.
			cancelled = false;
			dispose();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setOwner(DiagramController owner) {
		this.owner = owner;
	}

	/** Adds a labelled row; the component gets the name tests and screen readers find it by. */
	<T extends JComponent> T addRow(String label, String name, T field) {
		field.setName(name);
		GridBagConstraints c = new GridBagConstraints();
		// Rows are placed in call order, each below the last; the label takes column 0.
		c.gridy = rows++;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// A text area is wrapped in a scroll pane, but the area itself is returned, so its text is
		// read directly.
		form.add(field instanceof JTextArea ? new JScrollPane(field) : field, c);
		return field;
	}

	JTextField addText(String label, String name) {
		return addRow(label, name, new JTextField(24));
	}

	JTextArea addArea(String label, String name) {
		return addRow(label, name, new JTextArea(3, 24));
	}

	/** Shows why the entries are refused, also in the owner's status line. */
	boolean refuse(String message) {
		error.setText(message);
		if (owner != null) {
			owner.setStatus(message);
		}
		return false;
	}

	/** True if the name is a valid identifier; otherwise refuses it with a message. */
	boolean checkName(String what, String name) {
		if (new NameValidator().isValidName(name)) {
			return true;
		}
		return refuse(what + " name '" + name
				+ "' is not valid: use letters, digits and _ only, not starting with a digit.");
	}
}
