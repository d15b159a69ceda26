package statediagram.tree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

import codegen.Config;
import statediagram.drawing.DiagramPanel;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.Mode;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

/**
 * The editor window: the tree of the machine on the left, the machine drawn on the right (one tab
 * for the whole machine, one for each region shown on its own), beside it the transitions of the
 * machine of the active tab, and a status line. The tree's commands report their changes here;
 * every change of the tree redraws the drawings. The menu opens the code editor.
 */
public class DiagramController extends JFrame {

	private static final long serialVersionUID = 1L;

	private final SimulationState simState = new SimulationState();
	private final String machineName;
	private final DiagramPanel mainPanel;
	private final JTabbedPane tabs = new JTabbedPane();
	private final Map<NestedStateMachine, DiagramPanel> regionTabs = new LinkedHashMap<NestedStateMachine, DiagramPanel>();
	private final StateTree stateTree;
	private final TransitionTree transitionTree = new TransitionTree();
	private DefaultTreeModel treeModel;
	private final JLabel status = new JLabel(" ");
	private final JLabel activeMachine = new JLabel("Main");
	/**
	 * Each restart moves the single redraw to 100 ms after the latest change, so a burst of edits
	 * draws once.
	 */
	private final Timer redraw = new Timer(100, e -> redrawAll());
	private boolean modified;

	/** Redraws the drawings after any change of the tree. */
	private final TreeModelListener treeChanged = new TreeModelListener() {
		public void treeNodesChanged(TreeModelEvent e) {
			redraw.restart();
		}

		public void treeNodesInserted(TreeModelEvent e) {
			redraw.restart();
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			redraw.restart();
		}

		public void treeStructureChanged(TreeModelEvent e) {
			redraw.restart();
		}
	};

	/**
	 * @param machine the machine edited
	 * @param name the name of the class owning it, shown as the name of the whole machine
	 */
	public DiagramController(StateMachine machine, String name) {
		super("State diagram " + name);
		machineName = name;
		// One-shot: without this the timer would keep redrawing every 100 ms.
		redraw.setRepeats(false);
		simState.setModel(machine);
		mainPanel = new DiagramPanel(machine, null);
		tabs.setName("tabs");
		tabs.addTab(name, new JScrollPane(mainPanel));
		// The tree must exist before rebuildTree, which sets its model.
		stateTree = new StateTree(this, simState);
		stateTree.initialize();
		ToolTipManager.sharedInstance().registerComponent(stateTree);
		rebuildTree();
		JScrollPane transitions = new JScrollPane(transitionTree);
		transitions.setMinimumSize(new Dimension(220, 0));
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, transitions);
		right.setResizeWeight(1);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(stateTree), right);
		split.setDividerLocation(280);
		JPanel statusLine = new JPanel(new BorderLayout());
		statusLine.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		statusLine.add(status, BorderLayout.CENTER);
		statusLine.add(activeMachine, BorderLayout.EAST);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(statusLine, BorderLayout.SOUTH);
		JMenuItem editCode = new JMenuItem("Edit code...");
		editCode.setName("editCode");
		editCode.addActionListener(e -> editCode());
		JMenu code = new JMenu("Code");
		code.add(editCode);
		JMenuBar menus = new JMenuBar();
		menus.add(code);
		setJMenuBar(menus);
		// Added before the region tabs open, so each tab opened also updates the transition list;
		// the last region opened ends up selected.
		tabs.addChangeListener(e -> showTransitions());
		for (NestedStateMachine region : machine.getRegions()) {
			if (region.isInSeparateTab()) {
				openRegionTab(region);
			}
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(1100, 700));
		pack();
		// Draws at once instead of waiting for the timer.
		redrawAll();
	}

	public StateTree getStateTree() {
		return stateTree;
	}

	/** The panel of the whole machine's drawing. */
	public DiagramPanel getOwnerPanel() {
		return mainPanel;
	}

	/** The model the tree shows; the tree's commands insert and remove nodes through it. */
	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	/** Builds the tree anew from the model and shows it unfolded. */
	public void rebuildTree() {
		treeModel = new TreeModelFactory().buildTreeModel(simState);
		// Every new model needs the listener again, or edits through it would not redraw.
		treeModel.addTreeModelListener(treeChanged);
		stateTree.setModel(treeModel);
		stateTree.expandAll();
		redraw.restart();
	}

	/** Takes the machine after a change of many of its parts: rebuilds the tree and redraws. */
	public void updateRoot(StateMachine root) {
		simState.setModel(root);
		mainPanel.setMachine(root);
		// Iterates over a copy because closeRegionTab removes from regionTabs, which would
		// otherwise throw ConcurrentModificationException.
		for (NestedStateMachine region : List.copyOf(regionTabs.keySet())) {
			if (!root.getRegions().contains(region)) {
				closeRegionTab(region);
			}
		}
		rebuildTree();
	}

	public void setStatus(String text) {
		status.setText(text);
	}

	/** Takes note of a finished edit: the machine is modified, the drawings are redrawn. */
	public void recordAction(Object element, String what) {
		if (!modified) {
			modified = true;
			// The "(modified)" mark is appended only once.
			setTitle(getTitle() + " (modified)");
		}
		setStatus(what);
		redraw.restart();
	}

	public void refreshNode(DefaultMutableTreeNode node) {
		treeModel.nodeChanged(node);
	}

	/** Shows the region on its own in a tab of its own. */
	public void openRegionTab(NestedStateMachine region) {
		// Opening a region already shown does nothing, not even selecting its tab.
		if (!regionTabs.containsKey(region)) {
			DiagramPanel panel = new DiagramPanel(region, region.getEndpoints());
			regionTabs.put(region, panel);
			tabs.addTab(region.getName(), new JScrollPane(panel));
			tabs.setSelectedIndex(tabs.getTabCount() - 1);
			panel.redraw();
		}
	}

	public void closeRegionTab(NestedStateMachine region) {
		DiagramPanel panel = regionTabs.remove(region);
		if (panel != null) {
			// Found by panel rather than by a stored index, because indexes shift as tabs close.
			tabs.removeTabAt(tabIndex(panel));
		}
	}

	private int tabIndex(DiagramPanel panel) {
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Every tab holds its panel inside a JScrollPane, as added by the constructor and
			// openRegionTab.
			if (((JScrollPane) tabs.getComponentAt(i)).getViewport().getView() == panel) {
				return i;
			}
		}
		return -1;
	}

	/** Retitles the region's tab after a change and redraws. */
	public void updateRegion(NestedStateMachine region) {
		DiagramPanel panel = regionTabs.get(region);
		if (panel != null) {
			tabs.setTitleAt(tabIndex(panel), region.getName());
		}
		redraw.restart();
	}

	/** The machine edited now ("Main" or a region's name); shows its tab where it has one. */
	public void setActiveMachineName(String name) {
		activeMachine.setText(name);
		for (Map.Entry<NestedStateMachine, DiagramPanel> e : regionTabs.entrySet()) {
			// Regions are matched by name and the first match wins; any other name, "Main"
			// included, selects tab 0, the whole machine.
			if (e.getKey().getName().equals(name)) {
				tabs.setSelectedIndex(tabIndex(e.getValue()));
				return;
			}
		}
		tabs.setSelectedIndex(0);
	}

	public void setDrawMode(DrawMode mode) {
		forEachPanel(p -> p.setMode(mode));
		redraw.restart();
	}

	/** Highlights the state in the drawings. */
	public void selectState(State state, boolean fromTree) {
		select(Set.of(state), List.of());
	}

	public void selectChoice(statediagram.model.Choice choice, boolean fromTree) {
		select(Set.of(choice), List.of());
	}

	public void selectTransition(Event transition) {
		// A null transition clears the selection.
		select(new HashSet<State>(), transition == null ? List.of() : List.of(transition));
	}

	private void select(Set<State> states, List<Event> events) {
		forEachPanel(p -> {
			p.setSelection(states, events);
			// Every selection switches all panels, region tabs included, to SELECTED_STATE.
			p.setMode(DrawMode.SELECTED_STATE);
		});
		redraw.restart();
	}

	private void forEachPanel(java.util.function.Consumer<DiagramPanel> action) {
		action.accept(mainPanel);
		regionTabs.values().forEach(action);
	}

	private void redrawAll() {
		forEachPanel(DiagramPanel::redraw);
		showTransitions();
	}

	/** The machine of the active tab: the whole machine or a region. */
	private StateMachine shownMachine() {
		for (Map.Entry<NestedStateMachine, DiagramPanel> e : regionTabs.entrySet()) {
			// Falls back to the root when the selected tab belongs to no region, that is tab 0.
			if (tabIndex(e.getValue()) == tabs.getSelectedIndex()) {
				return e.getKey();
			}
		}
		return simState.getRoot();
	}

	private String nameOf(StateMachine machine) {
		// The whole machine is shown under the name of its owning class.
		return machine instanceof NestedStateMachine region ? region.getName() : machineName;
	}

	private void showTransitions() {
		StateMachine machine = shownMachine();
		transitionTree.showMachine(machine, nameOf(machine));
	}

	public TransitionTree getTransitionTree() {
		return transitionTree;
	}

	/** The style of the code editor for the configured language. */
	public String getSyntaxStyle() {
		// Languages not listed get no highlighting.
		switch (Config.getInstance().getLanguage()) {
		case CX:
			return SyntaxConstants.SYNTAX_STYLE_C;
		case CPPX:
			return SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS;
		case JAVA:
			return SyntaxConstants.SYNTAX_STYLE_JAVA;
		case PYTHON:
			return SyntaxConstants.SYNTAX_STYLE_PYTHON;
		case LUA:
			return SyntaxConstants.SYNTAX_STYLE_LUA;
		case SCXML:
			return SyntaxConstants.SYNTAX_STYLE_XML;
		case CSHARP:
			return SyntaxConstants.SYNTAX_STYLE_CSHARP;
		default:
			return SyntaxConstants.SYNTAX_STYLE_NONE;
		}
	}

	/** Edits the header, action, post-action and state-class code of the machine of the active tab. */
	public void editCode() {
		StateMachine machine = shownMachine();
		CodeEditorDialog dialog = new CodeEditorDialog(this, true, machine, nameOf(machine));
		dialog.applySyntaxStyle(this);
		dialog.setLanguage(Config.getInstance().getLanguage());
		dialog.setHeaderCode(machine.getHeader());
		dialog.setActionCode(machine.getActionCode());
		dialog.setPostActionCode(machine.getPostAction());
		dialog.setStateClassCode(machine.getStateClassCode());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// The machine changes only when confirmed; a cancelled dialog leaves it and the modified
		// mark as they were.
		if (dialog.isConfirmed()) {
			machine.setHeader(dialog.getHeaderCode());
			machine.setActionCode(dialog.getActionCode());
			machine.setPostAction(dialog.getPostActionCode());
			machine.setStateClassCode(dialog.getStateClassCode());
			recordAction(machine, "Edit code of " + nameOf(machine));
		}
	}

	/** Edits the notes of a state; true if they were taken. */
	public boolean canEditNotes(State state) {
		JTextArea area = new JTextArea(state.getNotes(), 8, 40);
		area.setName("notes");
		int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(area), "Notes of " + state.getName(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) {
			return false;
		}
		state.setNote(area.getText());
		return true;
	}

	/** Edits a state in the state dialog; true if the changes were taken. */
	public boolean canEditState(State state) {
		// The names in use across the whole machine, choices included, go to the dialog; the
		// siblings leave out the state itself and invisible states.
		List<String> used = simState.getRoot().getAllStateNames(true);
		used.addAll(simState.getRoot().getChoiceNames());
		List<String> siblings = state.getParent().getSubStates().stream()
				.filter(s -> s != state && s.isVisible()).map(State::getName).toList();
		StateDialog dialog = new StateDialog(this, true, siblings, state.getLabel(), used);
		dialog.setStateName(state.getName());
		dialog.setEntryAction(state.entryAction());
		dialog.setExitAction(state.exitAction());
		dialog.setDoActivity(state.doActivityAction());
		dialog.setComment(state.getDescription());
		dialog.setNotes(state.getNotes());
		// Kind 1 is deep history, 2 shallow history, 0 none; the mapping back to Mode below must
		// stay in step with this one.
		dialog.setKind(state.isDeepHistory() ? 1 : state.isShallowHistory() ? 2 : 0);
		dialog.setOwner(this);
		dialog.setTitle("Edit state " + state.getName());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isCancelled()) {
			return false;
		}
		// The setters used below are those of Endpoints; a state that is not one throws
		// ClassCastException here.
		Endpoints s = (Endpoints) state;
		s.setName(dialog.getStateName());
		// An empty label is replaced by the configured default state name.
		s.setLabel(dialog.getLabel().isEmpty() ? Config.getInstance().defaultStateName() : dialog.getLabel());
		s.setEntryAction(dialog.getEntryAction());
		s.setExitAction(dialog.getExitAction());
		s.setDoActivity(dialog.getDoActivity());
		s.setComment(dialog.getComment());
		s.setNotes(dialog.getNotes());
		s.setHistoryMode(dialog.getKind() == 1 ? Mode.DEEP : dialog.getKind() == 2 ? Mode.FLAT : Mode.NO);
		return true;
	}

	/**
	 * Edits a transition in the transition dialog; true if the changes were taken.
	 *
	 * @param targets the names of the states it may go to
	 * @param locked true for a transition leaving a choice or an initial state: no event, the
	 *            target stays
	 * @param flag whether it is internal
	 * @param targetIndex the index of its target in targets
	 */
	public boolean editTransition(Event transition, List<String> targets, boolean locked, boolean flag, int targetIndex) {
		TransitionDialog dialog = new TransitionDialog(this, true, targets, locked);
		// A targetIndex past the end of targets leaves the dialog's target unset.
		if (targetIndex < targets.size()) {
			dialog.setTargetName(targets.get(targetIndex));
		}
		if (locked) {
			dialog.lockTarget();
		}
		dialog.setEventName(transition.getName());
		dialog.setGuard(transition.getGuard());
		dialog.setAction(transition.getAction());
		dialog.setPriority(transition.getPriority());
		dialog.setCondition(transition.getCondition());
		dialog.setLabel(transition.getLabel());
		dialog.setNotes(transition.getNotes());
		dialog.setFlag(flag);
		dialog.setOwner(this);
		dialog.setTitle("Edit transition");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// A target name not found in the transition's machine refuses the edit, just like a
		// cancel.
		State target = simState.getMachine(transition.getId()).findState(dialog.getTargetName());
		if (dialog.isCancelled() || target == null) {
			return false;
		}
		transition.setEventName(dialog.getEventName());
		transition.setGuard(none(dialog.getGuard()));
		transition.setAction(none(dialog.getAction()));
		transition.setPriority(dialog.getPriority());
		transition.setCondition(dialog.getCondition());
		transition.setLabel(dialog.getLabel());
		transition.setNotes(dialog.getNotes());
		transition.inner = dialog.getFlag();
		transition.setTargetId(target.getId());
		// The target's id and its parent's name are set together, so both follow the chosen state.
		transition.setTargetMachine(target.getParentName());
		return true;
	}

	/** "Auto" stands for no guard or action. */
	private static String none(String text) {
		// Only the exact text "Auto" counts; other spellings are kept as code.
		return text.equals("Auto") ? "" : text;
	}
}
