/*
 * Swing dialog, modal when the caller asks, for editing four blocks of code text for a state:
 * header, action, post-action and state-class code, each in a syntax-highlighting editor with
 * folding and line numbers. Callers fill the editors with the set…Code methods, choose a language
 * with setLanguage and a style with applySyntaxStyle, show the dialog, then read isConfirmed and
 * the get…Code methods once it has closed. The language combo box decides which extra controls are
 * usable: the state-class editor for CPPX and a handler-signature button for CX. The signature
 * button opens a further dialog, then shows the current code-generation settings as key=value
 * lines and copies them to the clipboard.
 */
package statediagram.tree;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import codegen.Config;
import codegen.Config.CodegenLanguage;
import statediagram.model.StateMachine;

public class CodeEditorDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Set to true only by onOk; Cancel, ESC and closing the window all leave it false, so callers
	 * should read it after the dialog has been disposed.
	 */
	boolean confirmed = false;

	/**
	 * Display names for the combo box, in this order; each must match a case string in setLanguage
	 * and getLanguage exactly, or getLanguage falls back to CX for it.
	 */
	String[] languages = new String[] { "CX", "CPPX", "Java", "Python", "Lua",
			"SCXML", "Swift", "CSharp" };

	/**
	 * Only passed on, together with stateName, to the signature dialog; nothing else here reads
	 * them.
	 */
	private StateMachine model = null;
	private String stateName = null;
	
	/**
	 * initComponents must run first because it creates every component the following lines use;
	 * the combo box is filled only afterwards, so its listener is already attached when the items
	 * are added.
	 */
	public CodeEditorDialog(java.awt.Frame parent, boolean modal, StateMachine model, String stateName) {
		super(parent, modal);
		
		this.model = model;
		this.stateName = stateName;
		this.owner = parent;
		initComponents();

		for (String s : languages) {
			languageBox.addItem(s);
		}

		// Add ESC, so that we can get out of a dialog by pressing it
		installEscapeKey();
		
		// Enable code folding on all code areas
		headerArea.setCodeFoldingEnabled(true);
		actionArea.setCodeFoldingEnabled(true);
		postActionArea.setCodeFoldingEnabled(true);
		stateClassArea.setCodeFoldingEnabled(true);
		
		// Turn on line numbers:
		actionScroll.setLineNumbersEnabled(true);
		headerScroll.setLineNumbersEnabled(true);
		postActionScroll.setLineNumbersEnabled(true);
		stateClassScroll.setLineNumbersEnabled(true);
	}

	/**
	 * Selecting a combo box item also fires its action listener, so onLanguageChanged runs inside
	 * setSelectedItem before the enable call that follows it; e.g. for Java it hides and disables
	 * the state-class editor, and this method then disables it again. Enum values without a case
	 * change nothing beyond hiding the button.
	 */
	public void setLanguage(CodegenLanguage lang) {
		
		signatureButton.setVisible(false);
		
		switch (lang) {
		case CX:
			languageBox.setSelectedItem("CX");
			// For CX the state-class editor is disabled here, whereas onLanguageChanged leaves its
			// state untouched for CX.
			stateClassArea.setEnabled(false);
			signatureButton.setVisible(true);
			break;
		case CPPX:
			languageBox.setSelectedItem("CPPX");
			stateClassArea.setEnabled(true);
			break;
		case JAVA:
			languageBox.setSelectedItem("Java");
			stateClassArea.setEnabled(false);
			break;
		case PYTHON:
			languageBox.setSelectedItem("Python");
			stateClassArea.setEnabled(false);
			break;
		case SWIFT:
			languageBox.setSelectedItem("Swift");
			stateClassArea.setEnabled(false);
			break;
		case LUA:
			languageBox.setSelectedItem("Lua");
			stateClassArea.setEnabled(false);
			break;
		case SCXML:
			languageBox.setSelectedItem("SCXML");
			stateClassArea.setEnabled(false);
			break;
		case CSHARP:
			languageBox.setSelectedItem("CSharp");
			stateClassArea.setEnabled(false);
			break;
		default:
			break;
		}

	}

	// Register "ESC" as a "Cancel" action for the dialog
	void installEscapeKey() {

		// Key stroke for escape key
		KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

		// Links the input-map entry to the action-map entry; both maps must use the same string
		// for ESC to reach escAction.
		String winActionMapKey = "Cancel";

		// WHEN_IN_FOCUSED_WINDOW lets ESC work whichever child component, such as one of the text
		// areas, currently holds focus.
		InputMap inputMap = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(escKey, winActionMapKey);

		// Instantiate an action for pressing "ESC"
		AbstractAction escAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposes without setting confirmed, so ESC acts like Cancel.
				dispose();
			}
		};

		getRootPane().getActionMap().put(winActionMapKey, escAction);
	}

	public String getLanguageName() {
		
		// Returns the display string, e.g. "CSharp", not the enum; if nothing is selected,
		// getSelectedItem returns null and toString throws NullPointerException.
		return languageBox.getSelectedItem().toString();
	}
	
	public CodegenLanguage getLanguage() {

		// CX is the fallback: a selected string that matches no case below returns CX.
		CodegenLanguage lang = CodegenLanguage.CX;

		switch (languageBox.getSelectedItem().toString()) {
		case "CX":
			lang = CodegenLanguage.CX;
			break;
		case "CPPX":
			lang = CodegenLanguage.CPPX;
			break;
		case "Java":
			lang = CodegenLanguage.JAVA;
			break;
		case "Python":
			lang = CodegenLanguage.PYTHON;
			break;
		case "Swift":
			lang = CodegenLanguage.SWIFT;
			break;
		case "Lua":
			lang = CodegenLanguage.LUA;
			break;
		case "SCXML":
			lang = CodegenLanguage.SCXML;
			break;
		case "CSharp":
			lang = CodegenLanguage.CSHARP;
			break;
		default:
			break;
		}

		return lang;
	}

	// The style of the syntax highlighting. This can either be defined at
	// runtime or by providing an XML file describing the desired style

	public void applySyntaxStyle(DiagramController dc) { // Set the syntax
															// styles for the
															// code
															// fields
		actionArea.setSyntaxEditingStyle(dc.getSyntaxStyle());
		postActionArea.setSyntaxEditingStyle(dc.getSyntaxStyle());
		headerArea.setSyntaxEditingStyle(dc.getSyntaxStyle());
		stateClassArea.setSyntaxEditingStyle(dc.getSyntaxStyle());

		// Editability here is separate from the enabled and visible flags that the language
		// selection sets, so the state-class text can end up editable yet disabled, or the other
		// way round.
		if ((dc.getSyntaxStyle() == SyntaxConstants.SYNTAX_STYLE_CSHARP) || // Check, if this is a syntax, for which
										// we currently introduced
										// stateClassCode (for C++ or C#)
				(dc.getSyntaxStyle() == SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS)) {
			stateClassArea.setEditable(true); // If yes, enable the stateClass
												// header editing
		} else {
			stateClassArea.setEditable(false); // If not, disable the
												// stateClass editing (but not
												// destroy previously entered
												// code!)
		}

		// Enable code folding:
		actionArea.setCodeFoldingEnabled(true);
		postActionArea.setCodeFoldingEnabled(true);
		headerArea.setCodeFoldingEnabled(true);
		stateClassArea.setCodeFoldingEnabled(true);

	}

	// False unless the dialog was left with the OK button
	public boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * The four setters replace an editor's whole text and the getters return whatever it holds
	 * when called; nothing is written into the model here.
	 */
	public void setStateClassCode(String code) {
		stateClassArea.setText(code);
	}

	public void setActionCode(String code) {
		actionArea.setText(code);
	}

	public void setHeaderCode(String code) {
		headerArea.setText(code);
	}

	public void setPostActionCode(String code) {
		postActionArea.setText(code);
	}

	String getPostActionCode() {
		return postActionArea.getText();
	}

	String getHeaderCode() {
		return headerArea.getText();
	}

	String getActionCode() {
		return actionArea.getText();
	}

	public String getStateClassCode() {
		return stateClassArea.getText();
	}

	// The owner of this dialog
	private java.awt.Frame owner;

	// Scroll pane for action code
	private RTextScrollPane actionScroll;

	// Text area for action code
	private RSyntaxTextArea actionArea;

	// Button to cancel data input
	private javax.swing.JButton cancelButton;

	// Scroll pane for header code
	private RTextScrollPane headerScroll;

	// Text area for header code
	private RSyntaxTextArea headerArea;

	// Label for language
	private javax.swing.JLabel languageLabel;

	// Label for header code
	private javax.swing.JLabel headerLabel;

	// Label for action code
	private javax.swing.JLabel actionLabel;

	// Label for post action code
	private javax.swing.JLabel postActionLabel;

	// Label for state class code
	private javax.swing.JLabel stateClassLabel;

	// Button to confirm code input
	private javax.swing.JButton okButton;

	// Scroll pane for post action code
	private RTextScrollPane postActionScroll;

	// Scroll pane for state class code
	private RTextScrollPane stateClassScroll;

	// Text area for post action code
	private RSyntaxTextArea postActionArea;

	// Combo box for selecting a language
	private javax.swing.JComboBox<String> languageBox;

	// Text area for state class code
	private RSyntaxTextArea stateClassArea;

	// Button to invoke a dialog for parameter customization
	private javax.swing.JButton signatureButton;

	// Initialize the editor dialog
	@SuppressWarnings("unchecked")
	private void initComponents() {

		// Every component is created before any is configured or added, since later steps connect
		// them, e.g. each scroll pane gets its text area as viewport.
		headerLabel = new javax.swing.JLabel();
		headerScroll = new RTextScrollPane();
		headerArea = new RSyntaxTextArea();
		actionLabel = new javax.swing.JLabel();
		actionScroll = new RTextScrollPane();
		actionArea = new RSyntaxTextArea();
		postActionLabel = new javax.swing.JLabel();
		postActionScroll = new RTextScrollPane();
		postActionArea = new RSyntaxTextArea();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		stateClassLabel = new javax.swing.JLabel();
		stateClassScroll = new RTextScrollPane();
		stateClassArea = new RSyntaxTextArea();
		languageBox = new javax.swing.JComboBox<String>();
		languageLabel = new javax.swing.JLabel();
		signatureButton = new javax.swing.JButton();

		// DISPOSE_ON_CLOSE together with the windowClosed listener means that closing from the
		// title bar also ends with the dialog disposed and confirmed still false.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Edit state machine code");
		setAlwaysOnTop(true);
		setMinimumSize(new java.awt.Dimension(350, 200));
		setSize(new java.awt.Dimension(350, 300));
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent evt) {
				onWindowClosed(evt);
			}
		});
		// Content columns sit at even indices 0 to 10 with 5-pixel spacer columns between them (11
		// widths), and content rows at even indices 0 to 16 with 5-pixel spacer rows (17 heights);
		// a gridwidth of 11 therefore spans the full width.
		java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
		layout.columnWidths = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 };
		layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 };
		getContentPane().setLayout(layout);

		headerLabel.setText("Header Code:");
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.insets = new Insets(0, 7, 0, 0);
		getContentPane().add(headerLabel, c);

		headerScroll.setMinimumSize(null);

		// Columns and rows only seed each editor's preferred size; the scroll pane and the grid
		// weights decide the size it is shown at.
		headerArea.setColumns(1);
		headerArea.setRows(5);
		headerArea.setTabSize(4);
		headerArea.setMinimumSize(new java.awt.Dimension(3, 16));
		headerScroll.setViewportView(headerArea);

		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 11;
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		// Each of the four editor rows gets weightx and weighty 0.5, so extra height is shared
		// equally among them when the dialog is resized.
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(headerScroll, c);

		actionLabel.setText("Action Code:");
		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 7, 0, 0);
		getContentPane().add(actionLabel, c);

		// The action, post-action and state-class panes always show a horizontal scroll bar; the
		// header pane keeps the default policy.
		actionScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		actionScroll.setMinimumSize(null);

		actionArea.setColumns(1);
		actionArea.setRows(5);
		actionArea.setTabSize(4);
		actionArea.setMinimumSize(new java.awt.Dimension(3, 16));
		actionScroll.setViewportView(actionArea);

		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 11;
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(actionScroll, c);

		postActionLabel.setText("Post Action Code:");
		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 8;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 7, 0, 0);
		getContentPane().add(postActionLabel, c);

		postActionScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		postActionScroll.setMinimumSize(null);

		postActionArea.setColumns(1);
		postActionArea.setRows(5);
		postActionArea.setTabSize(4);
		postActionArea.setMinimumSize(new java.awt.Dimension(3, 16));
		postActionScroll.setViewportView(postActionArea);

		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 10;
		c.gridwidth = 11;
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(postActionScroll, c);

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onOk(evt);
			}
		});

		c = new java.awt.GridBagConstraints();
		// OK at column 8 and Cancel at column 10 of the last row (16), with the signature button
		// at column 0 of that row, keep Cancel on the right edge.
		c.gridx = 8;
		c.gridy = 16;
		getContentPane().add(okButton, c);
		okButton.getAccessibleContext()
				.setAccessibleName(
						"okButton");

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCancel(evt);
			}
		});

		c = new java.awt.GridBagConstraints();
		c.gridx = 10;
		c.gridy = 16;
		c.anchor = java.awt.GridBagConstraints.EAST;
		getContentPane().add(cancelButton, c);
		cancelButton.getAccessibleContext()
				.setAccessibleName(
						"canelButton");

		stateClassLabel.setText("Stateclass Header Code (OO only):");
		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 12;
		// Spanning 7 columns lets this longer label use the width of columns 0 to 6 instead of
		// only column 0.
		c.gridwidth = 7;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 6, 0, 2);
		getContentPane().add(stateClassLabel, c);

		stateClassScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		stateClassScroll.setMinimumSize(null);

		stateClassArea.setBorder(null);
		stateClassArea.setColumns(1);
		stateClassArea.setRows(5);
		stateClassArea.setTabSize(4);
		stateClassArea.setMinimumSize(new java.awt.Dimension(3, 16));
		stateClassScroll.setViewportView(stateClassArea);

		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 14;
		c.gridwidth = 11;
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.anchor = java.awt.GridBagConstraints.NORTHWEST;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(stateClassScroll, c);

		// Fires on every selection, the user's as well as those made through setSelectedItem in
		// setLanguage.
		languageBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onLanguageChanged(evt);
			}
		});
		// The combo box at column 10 and its label at column 6 of row 0 put the selector at the
		// top right, on the same row as the header label.
		c = new java.awt.GridBagConstraints();
		c.gridx = 10;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 0, 0, 0);
		getContentPane().add(languageBox, c);

		languageLabel.setText("Language:  ");
		c = new java.awt.GridBagConstraints();
		c.gridx = 6;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		getContentPane().add(languageLabel, c);

		signatureButton.setText("Handler Signature");
		signatureButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onShowSignature(evt);
			}
		});
		c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.gridy = 16;
		getContentPane().add(signatureButton, c);

		// pack() sizes the dialog to the layout's preferred size, replacing the size set above;
		// the minimum size still applies.
		pack();

	}

	/**
	 * The only path that sets confirmed before disposing.
	 */
	private void onOk(java.awt.event.ActionEvent evt) {

		confirmed = true;

		dispose();
	}

	private void onCancel(java.awt.event.ActionEvent evt) {

		dispose();
	}

	/**
	 * CPPX shows and enables the state-class editor; CX only shows the signature button and leaves
	 * the editor as it was; every other language disables and hides it.
	 */
	private void onLanguageChanged(java.awt.event.ActionEvent evt) {

		// Hidden first so that only the CX branch can bring it back.
		signatureButton.setVisible(false);

		if (getLanguage() == CodegenLanguage.CPPX) {
			stateClassArea.setEnabled(true); // If CPPX is selected, show the
												// second stateClass code field,
												// otherwise hide it
			stateClassArea.setVisible(true);
		} else {
			if (getLanguage() == CodegenLanguage.CX) {
				signatureButton.setVisible(true);
			} else {
				stateClassArea.setEnabled(false);
				stateClassArea.setVisible(false);
			}
		}
	}

	private void onWindowClosed(java.awt.event.WindowEvent evt) {

		dispose();
	}

	/**
	 * The Config.getInstance() values are read only after the signature dialog's setVisible call
	 * returns, then formatted, shown in a message box and copied to the system clipboard.
	 */
	private void onShowSignature(ActionEvent evt) {
		
		// Create and show the dialog
		SignatureDialog dialog = new SignatureDialog(this, true, stateName, model);

		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		// Each setting becomes one line ending in a newline; booleans become yes or no, e.g.
		// "ReturnEventProcessed=yes" when returnsEventProcessed() is true, and string values are
		// appended as they are.
		StringBuilder msg = new StringBuilder();

		if (Config.getInstance().hasEventParameter())
			msg.append("HsmFunctionWithEventParameter=yes" + "\n");
		else
			msg.append("HsmFunctionWithEventParameter=no" + "\n");

		if (Config.getInstance().hasInstanceParameters())
			msg.append("HsmFunctionWithInstanceParameters=yes" + "\n");
		else
			msg.append("HsmFunctionWithInstanceParameters=no" + "\n");

		if (Config.getInstance().returnsEventProcessed())
			msg.append("ReturnEventProcessed=yes" + "\n");
		else
			msg.append("ReturnEventProcessed=no" + "\n");

		msg.append("HsmFunctionUserDefinedParameter="
				+ Config.getInstance().getUserDefinedParameter() + "\n");
		msg.append("HsmFunctionUserDefinedEventParameter="
				+ Config.getInstance().getUserDefinedEventParameter() + "\n");

		msg.append("StateMachineFunctionPrefixHeader="
				+ Config.getInstance().getPrefixHeader() + "\n");
		msg.append("StateMachineFunctionPrefixCFile="
				+ Config.getInstance().getPrefixCFile() + "\n");

		// The StringBuilder is passed as the message object, so the box shows its string form.
		JOptionPane.showMessageDialog(this, msg,
				"InfoBox: Data available in clipboard",
				JOptionPane.INFORMATION_MESSAGE);

		// Copy the message to the clipboard to make it readily available for
		// config files:
		StringSelection stringSelection = new StringSelection(
				"#Copy this text to your configuration file\n" + msg.toString());
		// A null clipboard owner means no notification comes when other content later replaces
		// this text.
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(stringSelection, null);

	}
}
