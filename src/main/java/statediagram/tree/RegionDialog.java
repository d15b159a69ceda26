package statediagram.tree;

import java.awt.Frame;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Enters the name and description of a region; a name that is no identifier is refused. */
public class RegionDialog extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField name;
	private final JTextArea description;

	/**
	 * @param regionName the name of the region edited, or null for a new region
	 */
	public RegionDialog(Frame frame, boolean modal, String regionName, String description) {
		super(frame, modal);
		name = addText("Name", "name");
		// A null region name shows an empty field.
		name.setText(regionName == null ? "" : regionName);
		this.description = addArea("Description", "description");
		this.description.setText(description == null ? "" : description);
		pack();
	}

	@Override
	boolean accept() {
		// The name is trimmed both here and when read, so surrounding spaces never reach the
		// region; the description is kept as typed.
		return checkName("Region", getRegionName());
	}

	public String getRegionName() {
		return name.getText().trim();
	}

	public String getDescription() {
		return description.getText();
	}
}
