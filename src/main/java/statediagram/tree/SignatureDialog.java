package statediagram.tree;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import codegen.Config;
import statediagram.model.StateMachine;
import statediagram.output.c.CLanguageSyntax;
import statediagram.output.c.Generator;
import statediagram.output.c.HeaderWriter;

/**
 * Edits the settings of the C machine function's signature in Config and shows the prototype
 * that the C header writer makes of them for the machine. OK keeps the settings; Cancel, ESC and
 * closing the window restore those the dialog was opened with.
 */
public class SignatureDialog extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final String machineName;
	/**
	 * Taken when the dialog is created, before any entry is stored, so it holds the settings as
	 * they were on opening.
	 */
	private final Properties before = (Properties) Config.getInstance().properties().clone();
	/**
	 * Fields are built in declaration order after FormDialog's constructor, so rows appear in this
	 * order.
	 */
	private final JCheckBox eventParameter = addRow("Event parameter", "eventParameter", new JCheckBox());
	private final JCheckBox instanceParameters = addRow("Instance parameter", "instanceParameters", new JCheckBox());
	private final JCheckBox returnsProcessed = addRow("Return event processed", "returnsEventProcessed", new JCheckBox());
	private final JTextField userParameter = addText("User-defined parameter", "userParameter");
	private final JTextField userEventParameter = addText("User-defined event parameter type", "userEventParameter");
	private final JTextField prefixHeader = addText("Prefix in the header", "prefixHeader");
	private final JTextField prefixCFile = addText("Prefix in the C file", "prefixCFile");
	private final JLabel prototype = addRow("Prototype", "prototype", new JLabel());

	/**
	 * @param stateName the name of the machine whose function the prototype shows
	 * @param model the machine
	 */
	public SignatureDialog(Window owner, boolean modal, String stateName, StateMachine model) {
		super(owner, modal);
		machineName = stateName;
		Config c = Config.getInstance();
		eventParameter.setSelected(c.hasEventParameter());
		instanceParameters.setSelected(c.hasInstanceParameters());
		returnsProcessed.setSelected(c.returnsEventProcessed());
		userParameter.setText(c.getUserDefinedParameter());
		userEventParameter.setText(c.getUserDefinedEventParameter());
		prefixHeader.setText(c.getPrefixHeader());
		prefixCFile.setText(c.getPrefixCFile());
		for (JCheckBox box : new JCheckBox[] { eventParameter, instanceParameters, returnsProcessed }) {
			box.addActionListener(e -> showPrototype());
		}
		for (JTextField field : new JTextField[] { userParameter, userEventParameter, prefixHeader, prefixCFile }) {
			// Fires on every edit and also on caret moves, each time storing the entries.
			field.addCaretListener(e -> showPrototype());
		}
		showPrototype();
		setTitle("Handler signature of " + stateName);
		pack();
	}

	/** Puts the entries into Config. */
	private void store() {
		Config c = Config.getInstance();
		c.setEventParameter(eventParameter.isSelected());
		c.setInstanceParameters(instanceParameters.isSelected());
		c.setReturnEventProcessed(returnsProcessed.isSelected());
		c.setUserDefinedParameter(userParameter.getText());
		c.setUserDefinedEventParameter(userEventParameter.getText());
		c.setPrefixHeader(prefixHeader.getText());
		c.setPrefixCFile(prefixCFile.getText());
	}

	private void showPrototype() {
		// The header writer reads its settings from Config, so the entries are stored at every
		// change; this is why closing without OK must restore them.
		store();
		prototype.setText(new HeaderWriter(new Generator()).stateMachineFunctionDecl(new CLanguageSyntax(), machineName));
	}

	/** Closing the dialog other than by OK restores the settings it was opened with. */
	@Override
	public void dispose() {
		// Restores only while the dialog is still displayable, so a second dispose does not
		// restore again; after OK the entries stay.
		if (isCancelled() && isDisplayable()) {
			// Cleared before refilling so that keys added since opening are removed as well.
			Config.getInstance().properties().clear();
			Config.getInstance().properties().putAll(before);
		}
		super.dispose();
	}

	@Override
	boolean accept() {
		// Stored again so the final entries are surely in Config, even if no listener fired since
		// the last change.
		store();
		return true;
	}
}
