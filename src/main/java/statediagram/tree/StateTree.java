/*
 * Shows the nested state-machine model as a Swing tree and lets the user change it through a
 * right-click context menu, the Delete key and drag and drop. Each tree node holds a TreeNodeData
 * whose kind (state, choice, transition or region) decides which menu items showContextMenu
 * enables and which branch actionPerformed takes. Each branch changes the model, reached through
 * SimulationState.getMachine by parent name, and then mirrors the change in the controller's tree
 * model or asks the controller to rebuild the tree. Cut, copy and paste move StateSerializer XML
 * text through the system clipboard, while copyState and exportState record whether a paste is
 * offered. initialize must run after construction and before use, because it creates the renderer,
 * every menu item and all listeners.
 */
package statediagram.tree;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;

import codegen.CodeGenException;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.importer.ModelImporter;
import statediagram.io.xml.StateSerializer;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.tree.TreeNodeData.NodeKind;

/**
 * This is the tree view of the user interface (shows
 * the nested structure).
 */
public class StateTree extends JTree implements ActionListener {

	private static final long serialVersionUID = -7223053778325437886L;
	/**
	 * One popup menu is shared by every node kind; showContextMenu sets each item's enabled flag
	 * for the selected node just before showing it, so items keep whatever state the previous
	 * opening left unless they are set again.
	 */
	JPopupMenu contextMenu;
    JMenuItem insertStateItem;
    JMenuItem insertTransitionItem;
    JMenuItem removeItem; 
    JMenuItem insertInitStateItem; 
    JMenuItem insertFinalStateItem;
    JMenuItem insertChoiceItem;
    JMenuItem editStateItem;
    JMenuItem editNotesItem;
    JMenuItem editTransitionItem;
    /**
     * insertRegionItem, editRegionItem, convertToRegionItem, convertToStateItem and regionTabItem
     * are created only when Config enables regions and stay null otherwise. For that reason every
     * access in showContextMenu sits inside the same config check, and the region commands can
     * only arrive from these items.
     */
    JMenuItem insertRegionItem;
    JMenuItem editRegionItem;
    JMenuItem convertToRegionItem;
    JMenuItem convertToStateItem;
    JMenuItem cutStateItem;
    JMenuItem pasteStateItem;
    JMenuItem copyStateItem;
    JCheckBoxMenuItem regionTabItem;
    /**
     * Receives status text, selection changes and tree-model inserts or removals, and rebuilds the
     * tree after larger model changes.
     */
    DiagramController controller;
    /**
     * Model whose machines are looked up by a state's parent name in almost every action; all
     * edits made here change this object directly.
     */
    SimulationState model;
    private TreeRenderer treeRenderer;
    static int counter = 1;
    /**
     * Numbers regions made by the convert_to_region command; the value is post-incremented when
     * the name is built, so the first conversion yields NewRegion1 and the next yields NewRegion2.
     */
    int regionCounter = 1;
    /**
     * Decides what fold_unfold does next: expandAll sets it to true and the collapse branch sets
     * it back to false, so the menu item alternates between the two.
     */
    boolean expanded = false;
    // clipboard state of the last cut/copy operation (enables pasting)
    CopyState copyState = CopyState.Nothing;
    /**
     * Becomes Exported after a successful cut and, together with copyState, enables the paste
     * item; both flags return to Nothing after any paste attempt and whenever the menu opens on a
     * final state.
     */
    ExportState exportState = ExportState.Nothing;
    
    /**
     * Access to the controller.
     * @return the controller
     */
    DiagramController getController() {
        return controller;
    }
    
    /**
     * Enable the rendering for this diagram.
     * @param d
     */
    public void setDiagram(SimulationState d) {
        // Requires initialize to have run first, because treeRenderer is only created there.
        treeRenderer.setDiagram(d);
    }
    
    /**
     * Only stores the controller and model; no renderer, menu or listener exists until initialize
     * is called.
     */
    public StateTree(DiagramController controller, SimulationState m) {
        super();
        model = m;
        this.controller = controller;
    }

    /**
     * Create a tree showing the model.
     */
    public void initialize() {
        // The renderer gets the same model so it can draw each node from the live diagram data.
        treeRenderer = new TreeRenderer();
        treeRenderer.setDiagram(model);
        setCellRenderer(treeRenderer);
        // With single selection, getLastSelectedPathComponent always names the one node that the
        // menu, key and selection handlers act on.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // context menu

        contextMenu = new JPopupMenu();

        // All menu items share this tree as their listener; actionPerformed tells them apart only
        // by the action command string set on each item.
        insertStateItem = new JMenuItem("Insert State");
        insertStateItem.addActionListener(this);
        insertStateItem.setActionCommand("insert_state");
        contextMenu.add(insertStateItem);

        editStateItem = new JMenuItem("Edit State");
        editStateItem.addActionListener(this);
        editStateItem.setActionCommand("edit_state");
        contextMenu.add(editStateItem);

        cutStateItem = new JMenuItem("Cut State to Clipboard");
        cutStateItem.addActionListener(this);
        // The cut item sends export_state, so the cut logic lives under that command name in
        // actionPerformed.
        cutStateItem.setActionCommand("export_state");
        contextMenu.add(cutStateItem);
        
        copyStateItem = new JMenuItem("Copy State to Clipboard");
        copyStateItem.addActionListener(this);
        copyStateItem.setActionCommand("copy_state");
        contextMenu.add(copyStateItem);
        
        pasteStateItem = new JMenuItem("Paste State from Clipboard");
        pasteStateItem.addActionListener(this);
        pasteStateItem.setActionCommand("paste_state");
        contextMenu.add(pasteStateItem);
        contextMenu.addSeparator();
      
        insertTransitionItem = new JMenuItem("Insert Transition");
        insertTransitionItem.addActionListener(this);
        insertTransitionItem.setActionCommand("insert_transition");
        contextMenu.add(insertTransitionItem);

        editTransitionItem = new JMenuItem("Edit Transition");
        editTransitionItem.addActionListener(this);
        editTransitionItem.setActionCommand("edit_transition");
        contextMenu.add(editTransitionItem);

        // The region section, with its own separators, is added only when Config enables regions,
        // which is why those fields may be null.
        if(codegen.Config.getInstance().regionsEnabled()) {
            contextMenu.addSeparator();
            
            insertRegionItem = new JMenuItem("Insert Region");
            insertRegionItem.addActionListener(this);
            insertRegionItem.setActionCommand("insert_region");
            contextMenu.add(insertRegionItem);
    
            editRegionItem = new JMenuItem("Edit Region");
            editRegionItem.addActionListener(this);
            editRegionItem.setActionCommand("edit_region");
            contextMenu.add(editRegionItem);
            
            convertToRegionItem = new JMenuItem("Move Children into new Region");
            convertToRegionItem.addActionListener(this);
            convertToRegionItem.setActionCommand("convert_to_region");
            contextMenu.add(convertToRegionItem);
            
            convertToStateItem = new JMenuItem("Convert to State with Children");
            convertToStateItem.addActionListener(this);
            convertToStateItem.setActionCommand("convert_to_state_with_children");
            contextMenu.add(convertToStateItem);
            
            regionTabItem = new JCheckBoxMenuItem("Display Region in separate Tab");
            regionTabItem.addActionListener(this);
            regionTabItem.setActionCommand("region_in_separate_tab");
            contextMenu.add(regionTabItem);
            contextMenu.addSeparator();
        }

        insertInitStateItem = new JMenuItem("Insert Initstate");
        insertInitStateItem.addActionListener(this);
        insertInitStateItem.setActionCommand("insert_init_state");
        contextMenu.add(insertInitStateItem);

        insertFinalStateItem = new JMenuItem("Insert FinalState");
        insertFinalStateItem.addActionListener(this);
        insertFinalStateItem.setActionCommand("insert_final_state");
        contextMenu.add(insertFinalStateItem);
          
        insertChoiceItem = new JMenuItem("Insert Choice");
        insertChoiceItem.addActionListener(this);
        insertChoiceItem.setActionCommand("insert_choice_state");
        contextMenu.add(insertChoiceItem);
        contextMenu.addSeparator();
        
        editNotesItem = new JMenuItem("Edit Notes");
        editNotesItem.addActionListener(this);
        editNotesItem.setActionCommand("edit_notes");
        contextMenu.add(editNotesItem);
        contextMenu.addSeparator();
        
        removeItem = new JMenuItem("Remove");
        removeItem.addActionListener(this);
        removeItem.setActionCommand("remove");
        removeItem.setIcon(new ImageIcon(getClass().getResource(
                "/statediagram/simulator/images/delete.png")));
        contextMenu.add(removeItem);
        contextMenu.addSeparator();

        // foldItem is declared as a field further down but is created here like the other items.
        foldItem = new JMenuItem("Fold/Unfold");
        foldItem.addActionListener(this);
        foldItem.setActionCommand("fold_unfold");
        contextMenu.add(foldItem);
        
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // DropMode.ON makes drops land on a node rather than between nodes; TreeTransferHandler
        // receives the owner panel, model and controller to carry out the move.
        setDropMode(DropMode.ON);
        setDragEnabled(true);
        setTransferHandler(new TreeTransferHandler(controller.getOwnerPanel(), model, controller));

    
        // Only the Delete key acts; nothing happens when no node is selected or when the selected
        // node is the root, which must stay in place.
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                if (node == null) {
                    return;
                }
                if (node.isRoot()) { 
                    return;
                }
                TreeNodeData selected = (TreeNodeData) node.getUserObject();
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    // Same call as the Remove menu item: the status line is updated with the
                    // default text and the tree node is taken out of its parent.
                    removeNode(selected, node, true, true, null);
                }
            }
        });
        // The popup is requested from two events: mouseReleased when the platform reports the
        // release as a popup trigger, and mousePressed for any right-button press.
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextMenu(e);
                }
            }

            /**
             * Shows the context menu and enables the menu items based on selected node.
             * @param e
             */
            private void showContextMenu(MouseEvent e) {
                // The menu always describes the last selected node rather than the node under the
                // pointer; with no selection no menu appears.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                if (node == null) {
                    return;
                }
                // disable these entries (only enabled when necessary)
                if(codegen.Config.getInstance().regionsEnabled()) {
                regionTabItem.setEnabled(false);
                regionTabItem.setState(false);
                }
                cutStateItem.setEnabled(false);
                pasteStateItem.setEnabled(false);
                copyStateItem.setEnabled(false);
                // now define which of them to enable
                if (node.isRoot()) {
                    // At the root, paste is offered once a cut or a copy has filled the clipboard
                    // with state XML.
                    if(exportState==ExportState.Exported || copyState ==CopyState.Copied) {
                        pasteStateItem.setEnabled(true);
                    }
                    // The root accepts new states, init states, final states and choices but
                    // cannot be edited, removed or given transitions or regions.
                    editStateItem.setEnabled(false);
                    insertTransitionItem.setEnabled(false);
                    insertStateItem.setEnabled(true);
                    insertInitStateItem.setEnabled(true);
                    insertFinalStateItem.setEnabled(true);
                    insertChoiceItem.setEnabled(true);
                    removeItem.setEnabled(false);
                    editTransitionItem.setEnabled(false);
                    if(codegen.Config.getInstance().regionsEnabled()) {
                        insertRegionItem.setEnabled(false);
                        editRegionItem.setEnabled(false);
                        convertToRegionItem.setEnabled(false);
                        convertToStateItem.setEnabled(false);
                    }
                     
                    contextMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
                } else {
                    // Every node other than the root can be removed.
                    removeItem.setEnabled(true);
                    TreeNodeData selected = (TreeNodeData) node.getUserObject();
                    // A choice can only be the source of new transitions; editing, notes and every
                    // insert except transitions are unavailable.
                    if (selected.getKind() == NodeKind.CHOICE) {
                        editStateItem.setEnabled(false);
                        insertTransitionItem.setEnabled(true);
                        insertStateItem.setEnabled(false);
                        insertInitStateItem.setEnabled(false);
                        insertFinalStateItem.setEnabled(false);
                        insertChoiceItem.setEnabled(false);
                        editTransitionItem.setEnabled(false);
                        editNotesItem.setEnabled(false);
                        if(codegen.Config.getInstance().regionsEnabled()) {
                            insertRegionItem.setEnabled(false);
                            editRegionItem.setEnabled(false);
                            convertToRegionItem.setEnabled(false);
                            convertToStateItem.setEnabled(false);
                        }
                    } else if (selected.getKind() == NodeKind.REGION) {
                        // A region accepts new states, init and final states and choices; it
                        // cannot be edited as a state or carry transitions.
                        NestedStateMachine region = ((TreeNodeData) node.getUserObject()).getRegion();                    
                        editStateItem.setEnabled(false);
                        insertTransitionItem.setEnabled(false);
                        insertStateItem.setEnabled(true);
                        insertInitStateItem.setEnabled(true);
                        insertFinalStateItem.setEnabled(true);
                        insertChoiceItem.setEnabled(true);
                        editTransitionItem.setEnabled(false);
                        editNotesItem.setEnabled(false);
                        if(codegen.Config.getInstance().regionsEnabled()) {
                        convertToRegionItem.setEnabled(false);
                        convertToStateItem.setEnabled(true);
                        // The checkbox mirrors the region's isInSeparateTab flag, so it is enabled
                        // either way and only its tick changes.
                        if(region.isInSeparateTab()) {
                            regionTabItem.setEnabled(true);
                            regionTabItem.setState(true);
                        } else {
                            regionTabItem.setEnabled(true);
                            regionTabItem.setState(false);
                        }
                        }
                        // convertToStateItem is set to true above, but the endpoint check below
                        // runs later and decides its final value.
                        if(codegen.Config.getInstance().regionsEnabled()) {
                            insertRegionItem.setEnabled(false);
                            editRegionItem.setEnabled(true);
                            // Converting back to a state is offered only when the region's
                            // endpoint has exactly one region.
                            if(region.getEndpoints().getRegions().size()==1) {
                                convertToStateItem.setEnabled(true);                            
                            } else {
                                convertToStateItem.setEnabled(false);
                            }
                        }
                    } else if (selected.getKind() == NodeKind.STATE) {
                        State state = selected.getState();
                        // Final states can be cut or copied but hold no children or transitions.
                        // Opening the menu here clears both clipboard flags, so paste is not
                        // offered elsewhere until a new cut or copy.
                        if(state.isFinal()) {
                            copyStateItem.setEnabled(true);
                            cutStateItem.setEnabled(true);
                            copyState = CopyState.Nothing;
                            exportState = ExportState.Nothing;
                            editStateItem.setEnabled(false);
                            insertTransitionItem.setEnabled(false);
                            insertStateItem.setEnabled(false);
                            insertInitStateItem.setEnabled(false);
                            insertFinalStateItem.setEnabled(false);
                            insertChoiceItem.setEnabled(false);
                            editTransitionItem.setEnabled(false);
                            editNotesItem.setEnabled(true);
                            if(codegen.Config.getInstance().regionsEnabled()) {
                                insertRegionItem.setEnabled(false);
                                editRegionItem.setEnabled(false);
                                convertToRegionItem.setEnabled(false);
                                convertToStateItem.setEnabled(false);
                            }
                        } else if(state.isInit()) {
                            editStateItem.setEnabled(false);
                            insertTransitionItem.setEnabled(true);
                            insertStateItem.setEnabled(false);
                            insertInitStateItem.setEnabled(false);
                            insertFinalStateItem.setEnabled(false);
                            insertChoiceItem.setEnabled(false);
                            editTransitionItem.setEnabled(false);
                            editNotesItem.setEnabled(true);
                            if(codegen.Config.getInstance().regionsEnabled()) {
                                insertRegionItem.setEnabled(false);
                                editRegionItem.setEnabled(false);
                                convertToRegionItem.setEnabled(false);
                                convertToStateItem.setEnabled(false);
                            }
                        } else {
                            // Ordinary states get the full set of actions, and paste is offered on
                            // them after a cut or copy.
                            insertTransitionItem.setEnabled(true);
                            editStateItem.setEnabled(true);
                            editNotesItem.setEnabled(true);
                            cutStateItem.setEnabled(true);
                            copyStateItem.setEnabled(true);
                            if(exportState==ExportState.Exported || copyState ==CopyState.Copied) {
                                pasteStateItem.setEnabled(true);
                            }
                          
                            // Pseudo states cannot contain states, init states or final states,
                            // though a choice can still be added below them.
                            if(state.isPseudo()) { 
                                insertStateItem.setEnabled(false);
                                insertInitStateItem.setEnabled(false);
                                insertFinalStateItem.setEnabled(false);
                            } else {
                                // The child count is compared with Config.maxChildStates: with a
                                // limit of 10, a state that already has 10 children no longer
                                // offers Insert State.
                                if (model.getMachine(state.getParentName()).childCount(state) 
                                    >= codegen.Config.getInstance().maxChildStates()) {
                                    insertStateItem.setEnabled(false);
                                } else {
                                    insertStateItem.setEnabled(true);
                                }
                                insertInitStateItem.setEnabled(true);
                                insertFinalStateItem.setEnabled(true);
                            }
                            insertChoiceItem.setEnabled(true);
                            editTransitionItem.setEnabled(false);
                            if(codegen.Config.getInstance().regionsEnabled()) {
                                // look at state vs machine
                                if (!model.getMachine(state.getParentName()).isComposite()) {
                                    editRegionItem.setEnabled(false);
                                } else {
                                    insertRegionItem.setEnabled(false);
                                    editRegionItem.setEnabled(false);                        
                                }
                                convertToStateItem.setEnabled(false);
                               
                                // A state that canConvertToRegion offers moving its children into
                                // a new region instead of inserting an empty region, so exactly
                                // one of the two items ends up enabled.
                                if (state.canConvertToRegion() ) {
                                    convertToRegionItem.setEnabled(true);
                                    insertRegionItem.setEnabled(false);
                                } else {
                                    convertToRegionItem.setEnabled(false);
                                    insertRegionItem.setEnabled(true);
                                }
                            }
                        }
                    } else if (selected.getKind() == NodeKind.TRANSITION) {
                        // A transition node only offers editing of that transition, besides
                        // Remove.
                        editStateItem.setEnabled(false);
                        insertTransitionItem.setEnabled(false);
                        insertStateItem.setEnabled(false);
                        insertInitStateItem.setEnabled(false);
                        insertFinalStateItem.setEnabled(false);
                        insertChoiceItem.setEnabled(false);
                        editTransitionItem.setEnabled(true);
                        editNotesItem.setEnabled(false);
                        if(codegen.Config.getInstance().regionsEnabled()) {
                            insertRegionItem.setEnabled(false);
                            editRegionItem.setEnabled(false);
                            convertToRegionItem.setEnabled(false);
                            convertToStateItem.setEnabled(false);
                        }
                    }
                    contextMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
                }
            }

            public void mousePressed(MouseEvent e) {

                if (SwingUtilities.isRightMouseButton(e)) {
                    showContextMenu(e);
                }
            }
        });
        // Keeps the drawing in step with the tree: each selection is passed to the controller, and
        // the active machine is switched to where the element lives.
        addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent tse) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                if (node == null) {
                    return;
                }
                if (node.isRoot()) {
                    return;
                }
                TreeNodeData selected = (TreeNodeData) node.getUserObject();
                // Nodes without user data are ignored, so no controller call is made for them.
                if (selected == null) {
                    return;
                }
                if (selected.getKind() == NodeKind.CHOICE) {
                    Choice choice = selected.getChoice();
                    controller.selectChoice(choice, true);
                } else
                    if (selected.getKind() == NodeKind.STATE) {
                        State state = selected.getState();
                        controller.selectState(state, true);
                        // A state living in a NestedStateMachine makes that machine active; any
                        // other parent falls back to the main machine name "Main".
                        StateMachine parent = model.getMachine(state
                                .getParentName());
                        if (parent instanceof NestedStateMachine) {
                            controller.setActiveMachineName(((NestedStateMachine) parent)
                                    .getName());
                        } else {
                            controller.setActiveMachineName("Main");
                        }
                    } else
                        if (selected.getKind() == NodeKind.TRANSITION) {
                            Event edge = selected.getEvent();
                            controller.selectTransition(edge);
                        } else if(selected.getKind() == NodeKind.REGION) {
                            // Selecting a region refreshes its view and makes it the active
                            // machine by its own name.
                            NestedStateMachine region = selected.getRegion();
                            controller.updateRegion(region);
                            controller.setActiveMachineName(region.getName());
                        }
            }
        });
    }

    JMenuItem foldItem;

    /**
     * Dispatches on the action command. The first three commands form an else-if chain and the
     * rest are separate ifs; since each command string differs, only one branch runs, except that
     * import_state and paste_state share one.
     */
    public void actionPerformed(ActionEvent evt) {

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        // Several branches below replace item with the TreeNodeData of a newly created node;
        // because only one branch runs, later branches never see the replaced value.
        TreeNodeData item = (TreeNodeData) node.getUserObject();
        
        // converts a region to a set of states and a containing state with children
        // this is the opposite operation to the convert to region function.
        if (evt.getActionCommand().equals("convert_to_state_with_children")) {
            try {
                StateSerializer serial = new StateSerializer();
                ArrayList<Choice> referencedChoices = new ArrayList<Choice>();
                // Serializes the region's content, removes the region node, and then imports the
                // states into the machine that owns the region's endpoint state, placing them
                // under that endpoint.
                NestedStateMachine region = item.getRegion();
                Endpoints parentState = region.getEndpoints();
                StateMachine owner = model.getMachine(parentState.getParentName());
                // The region is serialized before removeNode detaches it from its endpoint, so the
                // document is built from the still-attached region.
                Document doc = serial.serializeRegion(region, referencedChoices);
                // remove node (remove from tree, do not debug-print the removal itself)
                removeNode(item,node,false,true,null);
                // re-import the state to the region owner machine
                ModelImporter importer = new ModelImporter();
                // The owner machine is passed as both the second and third argument and
                // parentState as the insertion point, so the imported states become children of
                // the endpoint in the owner machine.
                importer.importStates(doc, owner, owner, parentState);
                controller.updateRoot(model.getRoot());
                controller.setStatus("Converted region to states");
            } catch(Exception e) {
                System.out.println("Error in converting a region to a state with children. Something went wrong.");
                return;
            }
        } else
        if (evt.getActionCommand().equals("region_in_separate_tab")) {
            // Toggles the region's separate-tab flag and opens or closes the matching tab; the
            // checkbox tick is rebuilt from the region flag the next time the menu opens.
            NestedStateMachine region = item.getRegion();
            if(region.isInSeparateTab()) {
                regionTabItem.setState(false);
                region.setInSeparateTab(false);
                controller.closeRegionTab(region);
            } else {
                regionTabItem.setState(false);
                region.setInSeparateTab(true);
                controller.openRegionTab(region);
            }
            // After a tab is opened or closed the drawing returns to the default mode.
            controller.setDrawMode(DrawMode.DEFAULT);
        } else
        if (evt.getActionCommand().equals("convert_to_region")) {
            Endpoints newChild = null;
            try {
                // 1) helper info: we want to know the owner of the state
                State realState = item.getState();
                // The owner machine is needed both for serialization and as the machine the new
                // region's content is imported relative to.
                StateMachine owner = model.getMachine(realState.getParentName());
                ModelImporter importer = new ModelImporter();
                ArrayList<Choice> referencedChoices = new ArrayList<Choice>();
                StateSerializer serial = new StateSerializer();
                
                // 2) convert to XML tree
                Document doc = serial.serializeChildStates(owner, realState, referencedChoices);
                // 3) now remove the children
                removeNode(item,node,false,false,null);
                // now we need to remove all the choices that belonged to those states
                for(Choice c: referencedChoices) {
                    StateMachine parent = model.getMachine(c.getParentName());
                    parent.removeChoice(c);
                }
                // 4) now we want to make a new region.
                NestedStateMachine newRegion = addRegion(node, (Endpoints) item.getState(), "NewRegion"+regionCounter++, "Created by conversion");
                
                // 5) now copy the new doc into the region (not the parent state)
                importer.importRegion(owner, doc, newRegion);
                controller.updateRoot(model.getRoot());
                controller.setStatus("Converted region");
            } catch(Exception e) {
                // Any exception prints a message and ends the command; earlier steps, such as
                // clearing the children, remain in effect.
                System.out.println("Error in converting states to region. Something went wrong.");
                return;
            }
        } else
        if (evt.getActionCommand().equals("insert_state")) {
            // New states can only be added under state or region nodes; any other kind ends the
            // command silently.
            if (item.getKind() != NodeKind.STATE && item.getKind() != NodeKind.REGION) {
                return;
            }
            // Resolves the model state behind the node, falling back to the machine's root state
            // when no state has the node's name.
            State realState = getStateForNode(node);
            // Without a parent state the selected state itself supplies the sibling list for the
            // dialog.
            State parentState = realState.getParent();
            if (parentState == null) {
                parentState = realState;
            }
            List<String> available = new ArrayList<String>();
            // The dialog's sibling list leaves out init states, pseudo states and the selected
            // state itself.
            for (State s : parentState.getSubstates()) {
                
                if (s.isInit()) {
                    continue;
                }
                if (s.equals(realState)) {
                    continue;
                }
                if(s.isPseudo()) {
                    continue;
                }
                available.add(s.getName());
            }
            // Every state name from the root, including nested ones (the argument is true), plus
            // all choice names are handed to the dialog as a second list.
            List<String> allAvailable = model.getRoot().getAllStateNames(true);
            allAvailable.addAll(model.getRoot().getChoiceNames());
            StateDialog dialog = new StateDialog(controller, true,
                    available, realState.getLabel(), allAvailable);
            dialog.setLocationRelativeTo(controller);
            dialog.setNotes(realState.getNotes());
            dialog.setTitle("Create new state");
            dialog.setOwner(controller);
            dialog.setVisible(true);
            String name = dialog.getStateName();
            // Nothing is created when the dialog is cancelled; the name read above is then
            // ignored.
            if (!dialog.isCancelled()) {
                try {
                    Endpoints s = new Endpoints();
                    s.setId((UUID.randomUUID()).toString());
                    s.setName(name);
                    s.setEntryAction(dialog.getEntryAction());
                    s.setExitAction(dialog.getExitAction());
                    s.setDoActivity(dialog.getDoActivity());
                    s.setComment(dialog.getComment());
                    String notes = dialog.getNotes();
                    s.setNotes(notes);
                    String label = dialog.getLabel();
                    // An empty label is replaced by the default state name from Config.
                    if(label.isEmpty()) {
                        label = codegen.Config.getInstance().defaultStateName();
                    }
                    s.setLabel(label);
                    // history kind chosen in the dialog
                    if (dialog.getKind() == 2) {
                        s.markShallowHistory();
                    } else if (dialog.getKind() == 1) {
                        s.markDeepHistory();
                    }
                    // check if there is an init state
                    boolean init = model.getMachine(realState.getParentName())
                            .hasInitState(realState);
                    // When the level has no init state yet, one is created and inserted first, so
                    // it appears in the tree before the new state.
                    if (!init) {
                        Endpoints initState = new Endpoints();
                        initState.markInitial();
                        initState.setId((UUID.randomUUID()).toString());
                        // The init endpoint is attached to the selected state and added to the
                        // node list of its parent machine before its tree node is created.
                        realState.setEndpoint(initState);
                        model.getMachine(realState.getParentName()).getNodes()
                                .addNode(initState);

                        item = new TreeNodeData(realState, initState, model);
                        DefaultMutableTreeNode initNode = new DefaultMutableTreeNode(item);
                        controller
                                .getTreeModel()
                                .insertNodeInto(initNode, node, node.getChildCount());

                    }

                    realState.setEndpoint(s);
                    model.getMachine(realState.getParentName()).getNodes()
                            .addNode(s);

                    item = new TreeNodeData(realState, s, model);
                    DefaultMutableTreeNode state = new DefaultMutableTreeNode(item);
                    // New children are appended as the last child of the selected node and then
                    // scrolled into view.
                    controller.getTreeModel().insertNodeInto(state, node, node.getChildCount());
                    scrollPathToVisible(new TreePath(state.getPath()));
                    // The new state is recorded with the controller under the text "New State".
                    controller.recordAction(s, "New State");
                } catch (CodeGenException ex) {
                    System.out.println("Could not add state!");
                }
            }
        }
        if (evt.getActionCommand().equals("insert_region")) {
            // The selected state is cast to Endpoints, because only endpoints can carry a region.
            Endpoints realState = (Endpoints)item.getState();          
            RegionDialog dialog = new RegionDialog(controller, true, null, "");
            dialog.setLocationRelativeTo(controller);
            dialog.setTitle("Create new region");
            dialog.setVisible(true);
            if (!dialog.isCancelled()) {
                String regionName = dialog.getRegionName();
                String regionDescription = dialog.getDescription();                
                // condition for allowed values (unique wrt. other state or region names)
                State existing = model.getMachine(realState.getParentName()).lookupState(regionName, model.getRoot());
                NestedStateMachine existingRegion = model.getRoot().findRegion(regionName); 
                // The name must match neither a state found through the parent machine nor any
                // region known to the root; otherwise an error dialog is shown and nothing is
                // created.
                if(existing == null && existingRegion==null ) {
                    addRegion(node, realState, regionName, regionDescription);
                    controller.setStatus("Insert region " + regionName);
                } else {
                    JOptionPane.showMessageDialog(this, "The given region name is not unique (other state or region uses this name already). Use a different name.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        if (evt.getActionCommand().equals("edit_region")) {
            NestedStateMachine region = item.getRegion();            
            RegionDialog dialog = new RegionDialog(controller, true, region.getName(), region.getNote());
            dialog.setLocationRelativeTo(controller);
            dialog.setTitle("Edit region");
            dialog.setVisible(true);
            if (!dialog.isCancelled()) {
                // condition for allowed values (unique wrt. other state or region names)
                State existing = model.getRoot().lookupState(dialog.getRegionName(),model.getRoot());
                NestedStateMachine existingRegion = model.getRoot().findRegion(dialog.getRegionName());   
                if( existing == null && (existingRegion==null || existingRegion.equals(region))) {
                    // The note and name are stored first, then the node is refreshed and the
                    // region view updated so both show the new name.
                    region.setNote(dialog.getDescription());
                    region.setName(dialog.getRegionName());
                    TreePath path = new TreePath(node.getPath());
                    scrollPathToVisible(path);
                    controller.setStatus("Edit region " + region.getName());
                    controller.refreshNode(node);
                    controller.updateRegion(region);
                } else {
                    JOptionPane.showMessageDialog(this, "The given region name is not unique (other state or region uses this name already). Use a different name.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        if (evt.getActionCommand().equals("edit_notes")) {
            State realState = item.getState();
            // The edit is recorded only when canEditNotes returns true.
            if (controller.canEditNotes(realState)) {
                controller.recordAction(realState, "Edit Notes");
            }
        }
        if (evt.getActionCommand().equals("edit_state")) {
            State realState = item.getState();
            // After a successful edit the action is recorded and the node refreshed, so the tree
            // shows the new state data.
            if (controller.canEditState(realState)) {
                controller.recordAction(realState, "Edit State");
                controller.refreshNode(node);
            }
        }
        if (evt.getActionCommand().equals("export_state")) {
            try {
                State realState = item.getState();
                StateSerializer serial = new StateSerializer();
                ArrayList<Choice> referencedChoices = new ArrayList<Choice>();
                // The state is serialized within the machine named by its parent name;
                // referencedChoices is filled during serialization but not used afterwards here.
                Document doc = serial.serializeState(model.getMachine(realState.getParentName()), 
                                        realState,referencedChoices);
                String data = serial.toText(doc);
                // The XML text is printed to standard output only when debug output is enabled in
                // Config.
                if(codegen.Config.getInstance().isDebugOutput()) {
                    System.out.println("Exported State Data:");
                    System.out.println(data);
                }
                // The state is serialized before removeNode runs; reversing the order would
                // serialize a state that has already been detached from its machine.
                // The clipboard is filled before removal too, so a state that cannot be put on it
                // stays; if serialization, the clipboard or removal throws, the catch block runs
                // and exportState stays unchanged.
                StringSelection stringSelection = new StringSelection(data);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection,null);
                // The removal uses the custom status text instead of "Remove State", and the tree
                // node is removed from its parent.
                removeNode(item,node,true,true,"Export and Delete State");
                // Reached only when serialization, the clipboard and removal all succeed; only
                // then is paste offered.
                exportState = ExportState.Exported;
            } catch(Exception e) {
                System.err.println("Export of state to clipboard failed.");
            }
        }
        if (evt.getActionCommand().equals("import_state") ||
            evt.getActionCommand().equals("paste_state")) {                
            try {
                DataFlavor flavor = DataFlavor.stringFlavor;
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                String importData = null;
                // Only plain string data is accepted; with any other clipboard content importData
                // stays null and nothing is imported.
                if(clipboard.isDataFlavorAvailable(flavor)) {
                    importData = (String) clipboard.getData(flavor);
                } else {
                    importData = null;
                }
                // A null or empty clipboard string skips the import but still clears both
                // clipboard flags below.
                if(importData != null && !importData.isEmpty()) {
                    // The pasted states go under the selected state, which must be an Endpoints,
                    // within the machine named by its parent name.
                    Endpoints realState = (Endpoints)item.getState();
                    StateMachine owner = model.getMachine(realState.getParentName());
                    SAXBuilder builder = new SAXBuilder();
                    // reject DOCTYPE declarations so pasted text cannot pull in external entities
                    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    Document doc = builder.build(new StringReader(importData));
                    ModelImporter importer = new ModelImporter();
                    // The root machine is passed together with the owner machine and the target
                    // state, so the import can resolve names against the whole model.
                    importer.importStates(doc, model.getRoot(), owner, realState);
                    controller.updateRoot(model.getRoot());
                    // After the import the root is handed to the controller and the whole tree is
                    // rebuilt, since many nodes may have been added.
                    controller.rebuildTree();
                    controller.recordAction(realState, "Import/Paste State");
                }
            } catch(Exception e) {
                System.err.println("Import of state to clipboard failed.");
            }
            // Both flags are cleared whether or not the import succeeded, so each cut or copy
            // enables the paste menu item for one paste.
            exportState = ExportState.Nothing;
            copyState = CopyState.Nothing;
        }
        // Unlike the cut command, copy leaves the state in place and changes only copyState, not
        // exportState.
        if (evt.getActionCommand().equals("copy_state")) {
            try {
                State realState = item.getState();
                StateSerializer serial = new StateSerializer();
                ArrayList<Choice> referencedChoices = new ArrayList<Choice>();
                Document doc = serial.serializeState(model.getMachine(realState.getParentName()), 
                                        realState,referencedChoices);
                // here we define a prefix for all names
                PrefixDialog prefixer = new PrefixDialog();
                // The input dialog suggests PrefixDialog's default prefix; the returned text is
                // applied to the names in the serialized XML before it is placed on the clipboard.
                String prefix = (String) JOptionPane.showInputDialog(this, "Specify prefix for inserted states", "", JOptionPane.PLAIN_MESSAGE,
                        null, null, prefixer.getDefaultPrefix());
                // renaming the elements in the XML
                prefixer.applyPrefix(doc.getRootElement(), prefix);
                String data = serial.toText(doc);
                if(codegen.Config.getInstance().isDebugOutput()) {
                    System.out.println("Copied State Data:");
                    System.out.println(data);
                }
                StringSelection stringSelection = new StringSelection (data);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents (stringSelection, null);
                // Reached only when serialization, renaming and the clipboard all succeed.
                copyState = CopyState.Copied;
            } catch(Exception e) {
                System.err.println("Copy of state to clipboard failed.");
            }
        }
        if (evt.getActionCommand().equals("fold_unfold")) {
            if (!this.expanded) {
                // expandAll expands every node and sets expanded to true.
                expandAll();
            } else {
                TreeNode root = (TreeNode) this.getModel().getRoot();
                // Everything is collapsed first and the root expanded again, so only the root's
                // direct children remain visible.
                collapseRecursively(this, new TreePath(root));
                expandPath(new TreePath(root));
                expanded = false;
            }
        }
        if (evt.getActionCommand().equals("insert_init_state")) {
            if (item.getKind() != NodeKind.STATE && item.getKind() != NodeKind.REGION) {
                return;
            }
            try {
                // The init-state check and insertion use the state resolved from the node, which
                // may be the machine's root state.
                State realState = getStateForNode(node);
                // Each level may hold one init state; a second one is refused with an error dialog
                // and the model is left unchanged.
                if (model.getMachine(realState.getParentName()).getInitState(
                        realState) != null) {
                    JOptionPane.showMessageDialog(this,
                            "There is already an init state on this level.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    Endpoints init = new Endpoints();
                    init.setId((UUID.randomUUID()).toString());
                    init.markInitial();
                    // At the root the init node is registered with addInitNode; below it, the init
                    // node is attached to the resolved state and added as an ordinary node.
                    if (node.isRoot()) {
                        model.getMachine(realState.getParentName()).getNodes()
                                .addInitNode(init);
                    } else {
                        realState.setEndpoint(init);
                        model.getMachine(realState.getParentName()).getNodes()
                                .addNode(init);
                    }

                    item = new TreeNodeData(realState, init, model);
                    DefaultMutableTreeNode state = new DefaultMutableTreeNode(item);
                    controller.getTreeModel().insertNodeInto(state, node, node.getChildCount());
                    scrollPathToVisible(new TreePath(state.getPath()));
                    controller.setStatus("New Init State");
                }
            } catch (CodeGenException ex) {
                System.out
                        .println("Could not add init state due to internal error.");

            }
        }
        if (evt.getActionCommand().equals("insert_final_state")) {
            if (item.getKind() != NodeKind.STATE && item.getKind() != NodeKind.REGION) {
                return;
            }
            try {
                State realState = getStateForNode(node);
                Endpoints s = new Endpoints();
                s.setId((UUID.randomUUID()).toString());
                // Final states are named by nextFinalStateName, for example Final0 when no state
                // of that name exists yet, Final1 when Final0 does.
                s.setName(nextFinalStateName());
                s.markFinal();

                // There is no limit on final states: each command adds another one to the resolved
                // state and its parent machine.
                realState.setEndpoint(s);
                model.getMachine(realState.getParentName()).getNodes().addNode(
                        s);

                item = new TreeNodeData(realState, s, model);
                DefaultMutableTreeNode state = new DefaultMutableTreeNode(item);
                controller.getTreeModel().insertNodeInto(state, node, node.getChildCount());
                scrollPathToVisible(new TreePath(state.getPath()));
                controller.setStatus("New Final State");
            } catch (CodeGenException ex) {
                System.out
                        .println("Could not add final state due to internal error.");

            }
        }
        if (evt.getActionCommand().equals("insert_choice_state")) {
            if (item.getKind() != NodeKind.STATE && item.getKind() != NodeKind.REGION) {
                return;
            }
            
            try {
                // the choice is bound to the state owning the selected node
                String parentName = ((TreeNodeData)node.getUserObject()).getParentName();
                State owningState = model.getMachine(parentName).findAnyState(parentName);
                Choice newNode = new Choice();
                newNode.setId((UUID.randomUUID()).toString());
                // The name comes from nextStateName, for example C0 when no state has that name.
                newNode.setName(nextStateName());
                model.getMachine(parentName).addChoice(newNode);

                item = new TreeNodeData(owningState, newNode, model);
                DefaultMutableTreeNode choice = new DefaultMutableTreeNode(item);
                controller.getTreeModel().insertNodeInto(choice, node, node.getChildCount());
                scrollPathToVisible(new TreePath(choice.getPath()));
                controller.setStatus("New Choice");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Internal error: Could not add the choice state. Submit a bug report.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        if (evt.getActionCommand().equals("remove")) {
            // The menu already disables Remove at the root; this check keeps the root in place for
            // any other caller of the command.
            if (node.isRoot()) { 
                // cannot remove root node
                return;
            }
            removeNode(item,node,true,true,null);

        }
        if (evt.getActionCommand().equals("edit_transition")) {
            // Target candidates come from the same lookup used by insert_transition, and the
            // transition is found by the node's name in its machine.
            java.util.List<String> targets = getTargetNames(item);
            StateMachine owner = model.getMachine(item.getName());
            Event trans = owner.getTransitions().findTransition(item.getName());
            boolean sourceFixed = false;
            boolean targetFixed = false;
            // A transition under a choice node has a fixed source; otherwise a transition leaving
            // an init state has a fixed target. Both flags are ORed into the single argument
            // passed to the edit dialog.
            if(((TreeNodeData)((DefaultMutableTreeNode)node.getParent()).getUserObject()).getKind()==NodeKind.CHOICE) {
                sourceFixed = true;
            } else {
                // check if this is from an init node
                State s = owner.findAnyState(trans.getSourceName());
                if(s!=null && s.isInit()) { 
                    targetFixed=true; 
                }
            }
            State s = owner.findAnyState(trans.getTargetName());
            // The dialog preselects the current target: with targets [A, B, C] and target B, idx
            // becomes 1. The last matching entry wins, and idx stays 0 when the target is not
            // found.
            int idx = 0;
            if(s!=null) {
                for (int i = 0; i < targets.size(); i++) {                
                    if (targets.get(i).equals(s.getName())) {
                        idx = i;
                    }
                }
            }
            // The old target name is saved because editTransition changes the same Event object
            // when OK is pressed.
            String oldTargetName = trans.getTargetName();
            boolean okPressed = controller.editTransition(trans, targets, sourceFixed|targetFixed, 
                    trans.getFlag(), idx);

            // Choice targets keep references to their incoming transitions, so the reference moves
            // from the old target to the new one when either is a choice.
            if (okPressed) {
                String newTargetName = trans.getTargetName();
                State oldTargetState = owner.findAnyState(oldTargetName);
                if(oldTargetState instanceof Choice) {
                    Choice c = (Choice)oldTargetState;
                    c.removeTransitionRef(trans.getId());
                }
                State newTargetState = owner.findAnyState(newTargetName); 
                if(newTargetState instanceof Choice) {
                    Choice c = (Choice)newTargetState;
                    c.addTransitionRef(trans.getId());
                }
                controller.recordAction(trans, "Transition Change");
                controller.refreshNode(node);
            }
        }
        if (evt.getActionCommand().equals("insert_transition")) {
            List<String> targets = new ArrayList<String>();
            boolean sourceFixed = false;
            String sourceName;
            State sourceState;
            // A transition from a choice node takes the choice name as source and its source is
            // always fixed; otherwise the source is the state named by the node's parent name.
            if( ((TreeNodeData)node.getUserObject()).getKind()==NodeKind.CHOICE) {
                // Transitions starting from choice nodes
                sourceFixed = true;
                sourceName = ((TreeNodeData)node.getUserObject()).getChoiceName(); 
                sourceState = model.getMachine(sourceName).findChoice(sourceName);
            } else {
                sourceName = ((TreeNodeData) node.getUserObject()).getState().getParentName();
                sourceState = model.getMachine(sourceName).getNodes().findNode(sourceName);
                // A transition leaving an init state also gets a fixed source in the dialog.
                if (sourceState.isInit()) {
                    sourceFixed = true;
                }
            }
            // From an init state the targets are its non-init siblings plus the state names of its
            // machine; any other source uses getTargetNames.
            if (sourceState.isInit()) {
                for (State s : sourceState.getParent().getSubstates()) {
                    if (!s.isInit()) {
                        targets.add(s.getName());
                    }
                }
                targets.addAll(model.getMachine(sourceName).getStateNames());
            } else {
                targets = this.getTargetNames(item);
            }
            TransitionDialog dialog = new TransitionDialog(controller,true,targets, sourceFixed);
            dialog.setLocationRelativeTo(controller);
            dialog.setOwner(controller);
            dialog.setTitle("Create transition");
            dialog.setVisible(true);

            String targetName = dialog.getTargetName();

            // A transition is created only when the dialog was not cancelled and a non-empty
            // target was chosen.
            if (!dialog.isCancelled() && targetName != null && targetName.length() > 0) {
                // add the transition to the state machine owning the source state.                
                Event edge = new Event((UUID.randomUUID()).toString());
                edge.setSourceName(sourceName); // source state/choice ID
                edge.setEventName(dialog.getEventName());
                edge.setPriority(dialog.getPriority());
                edge.setCondition(dialog.getCondition());
                edge.setLabel(dialog.getLabel());
                edge.setNotes(dialog.getNotes());
                
                String guard = dialog.getGuard();
                String action = dialog.getAction();
                // The dialog value "Auto" is stored as an empty guard, and likewise for the action
                // below.
                if (guard.equals("Auto")) {
                    edge.setGuard("");
                } else {
                    edge.setGuard(guard);
                }
                if (action.equals("Auto")) {
                    edge.setAction("");
                } else {
                    edge.setAction(action);
                }
                // The target machine is the parent name of the chosen target state, which may
                // differ from the machine holding the source.
                edge.setTargetMachine(model.getMachine(sourceName).findState(targetName).getParentName());
                // this is a transition from a choice node
                if( ((TreeNodeData)node.getUserObject()).getKind()==NodeKind.CHOICE) {
                    Choice c = model.getMachine(sourceName).findChoice(((TreeNodeData)node.getUserObject()).getChoiceName());
                    // setTransitionId adds the id to the choice's outgoing transitions.
                    c.setTransitionId(edge.getId());
                }
                // choice nodes as targets keep a reference to the incoming transition
                State targetState = model.getMachine(sourceName).findState(targetName);
                // The target's id is stored on the edge as well as its name; a choice target
                // additionally records the edge id as an incoming reference.
                edge.setTargetId(targetState.getId());
                if( targetState!= null && targetState instanceof Choice) {
                    Choice c2 = (Choice)targetState;
                    c2.addTransitionRef(edge.getId());
                }
                // The edge is stored in the transition list of the machine named by the source.
                model.getMachine(sourceName).getTransitions().addTransition(edge);
                TreeNodeData data = new TreeNodeData(sourceState, edge, model);
                DefaultMutableTreeNode transition = new DefaultMutableTreeNode(data);
                // New transitions are inserted at index 0, so they appear above the source node's
                // other children.
                controller.getTreeModel().insertNodeInto(transition, node, 0);
                scrollPathToVisible(new TreePath(transition.getPath()));
                controller.setStatus("New Transition / Transition Changes");
                this.updateUI(); // update for new transition insert
            }
        }
    }

    /**
     * Add a region to a given state tree node.
     * 
     * @param node
     * @param ep
     * @param regionName
     * @param regionDescription
     * @return the new region
     */
    private NestedStateMachine addRegion(final DefaultMutableTreeNode node,
            Endpoints ep, String regionName, String regionDescription) {        
        // Builds the region for the given endpoint with a fresh UUID, initializes it against the
        // root, links it to the endpoint and registers it with the root before the tree node is
        // added.
        NestedStateMachine region = new NestedStateMachine(ep, model.getRoot());
        region.setName(regionName);
        region.setId(UUID.randomUUID().toString());
        region.setNote(regionDescription);
        region.init(model.getRoot());
        ep.setRegion(region);
        model.getRoot().registerRegion(region);
        TreeNodeData data = new TreeNodeData(ep, region, model);
        DefaultMutableTreeNode stateNode = new DefaultMutableTreeNode(data);
        // The region node is appended as the last child and scrolled into view; the caller
        // receives the model object so it can fill the region with content.
        controller.getTreeModel().insertNodeInto(stateNode, node, node.getChildCount());
        scrollPathToVisible(new TreePath(stateNode.getPath()));
        return region;
    }

    /**
     * Expands the whole tree from the root and records that the next fold_unfold should collapse
     * it.
     */
    public void expandAll() {
        TreeNode root = (TreeNode) this.getModel().getRoot();
        expandRecursively(this, new TreePath(root));
        this.expanded = true;
    }

    /**
     * Looks up the node's name in the machine found by that same name, and when no state matches
     * it returns that machine's root state instead, so the result is never the lookup's null.
     */
    private State getStateForNode(final DefaultMutableTreeNode node) {
        TreeNodeData item = (TreeNodeData) node.getUserObject();
        StateMachine owner = model.getMachine(item.getName());
        State realState = owner.findAnyState(item.getName());
        if (realState == null) {
            realState = owner.getNodes().getRootState();
        }
        return realState;
    }

    /**
     * Remove node from tree and debug-print that it has been removed.
     * @param item
     * @param node
     */
    public void removeNode(TreeNodeData item, DefaultMutableTreeNode node, boolean debugPrint, boolean rebuild, String debugText) {
        // Each node kind has its own removal path in the model; the debugPrint flag only controls
        // the status message, not the removal itself.
        if (item.getKind()  == NodeKind.CHOICE) {
            Choice choice = ((TreeNodeData)node.getUserObject()).getChoice();
            // The choice is removed from the machine named by its parent name, and the tree is
            // rebuilt afterwards, whatever the flags say.
            model.getMachine(choice.getParentName()).removeChoice(choice);
            controller.getTreeModel().removeNodeFromParent(node);
            if(debugPrint) {
                controller.setStatus("Remove Choice");
            }
            // the transitions into the choice went with it
            controller.rebuildTree();
        } else if (item.getKind() == NodeKind.STATE) {
            State realState = ((TreeNodeData) node.getUserObject()).getState();
            // The rebuild flag is passed to removeState as well as used below to decide whether
            // the tree node itself is removed or only emptied.
            model.getMachine(realState.getParentName())
                    .removeState(realState, rebuild);
            if(rebuild) {
                controller.getTreeModel().removeNodeFromParent(node);
            } else {
                // Used by convert_to_region: the node stays in the tree with no children, so a
                // region can be added under it.
                node.removeAllChildren();
            }
            if(debugPrint) {
                // A null debugText falls back to "Remove State"; the cut command passes its own
                // text here.
                if(debugText==null) {
                    controller.setStatus("Remove State");
                } else {
                    controller.setStatus(debugText);
                }
            }
            // The tree is rebuilt after every state removal, including when rebuild is false.
            controller.rebuildTree();
        } else if (item.getKind() == NodeKind.TRANSITION) {
            Event edge = ((TreeNodeData) node.getUserObject()).getEvent();
            // When the node holds no Event, only the tree node is removed and the model is left as
            // it is.
            if (edge != null) {
                model.getMachine(edge.getId()).removeTransition(
                        edge.getId());
            }
            controller.getTreeModel().removeNodeFromParent(node);
            if(debugPrint) {
                controller.setStatus("Remove Transition");
            }
        } else if (item.getKind()  == NodeKind.REGION) {
            try {
                NestedStateMachine region = ((TreeNodeData) node.getUserObject()).getRegion();
                if(region!= null) {
                    Endpoints ep = region.getEndpoints();
                    // The region is detached from the machine that owns its endpoint, and an open
                    // tab for it is closed after the node has been removed.
                    model.getRoot().getOwnerOf(ep).detachRegion(ep, region);
                    controller.getTreeModel().removeNodeFromParent(node);
                    if(debugPrint) {
                        controller.setStatus("Remove region " + region.getName());
                    }
                    if(region.isInSeparateTab()) {
                        controller.closeRegionTab(region);
                    }
                }
            } catch(CodeGenException e) {
                System.out.println("Error in removing the region. Submit a bug remport with a minimal example please.");
            }
        } else {
            // Reached only for node kinds other than choice, state, transition and region.
            System.out.println("Internal errror: Tried to remove unknown type of tree node!!!");
        }
    }
    
    /**
     * Collapse all nodes in the tree.
     * 
     * @param tree
     * @param parent
     */
    private void collapseRecursively(final JTree tree, final TreePath parent) {
        // Children are collapsed before their parent, because JTree remembers the expanded state
        // of descendants of a collapsed node and would show them expanded again when the parent is
        // reopened.
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration<? extends TreeNode> e = node.children(); e.hasMoreElements();) {
                TreeNode n = e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                collapseRecursively(tree, path);
            }
        }
        tree.collapsePath(parent);
    }

    /**
     * Expand all the node of the tree.
     * 
     * @param tree
     * @param parent
     */
    private void expandRecursively(final JTree tree, final TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration<? extends TreeNode> e = node.children(); e.hasMoreElements();) {
                TreeNode n = e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandRecursively(tree, path);
            }
        }
        // children are expanded before their parent
        tree.expandPath(parent);
    }

    private List<String> getTargetNames(final TreeNodeData item) {
        // The candidates are the machine's node names, with its state names added for every kind
        // except choice; entries may appear in both lists.
        List<String> names = model.getMachine(item.getName())
                .getNodeNames();
        if (item.getKind() != NodeKind.CHOICE) {
            names.addAll(model.getMachine(item.getName()).getStateNames());
        }
        return names;
    }

    /**
     * Routes a message to the controller's status line.
     */
    public void showMessage(String text) {
        controller.setStatus(text);
    }

    /**
     * Return a name for a new state. The candidate names will be generated in a deterministic order.
     * Name candidates must differ from the state names of the root and of all regions.
     * @return the new name
     */
    public String nextStateName() {
        // The local counter hides the static field of the same name, so numbering restarts at 0 on
        // every call. With C0 and C1 already in use, the loop tries C0, C1 and returns C2.
        int counter = 0;
        String name = "";
        // Known names are collected from the root machine and from every region the root lists.
        List<String> knownNames = model.getRoot().getStateNames();
        for(NestedStateMachine m : model.getRoot().getRegions()) {
            knownNames.addAll(m.getStateNames());
        }
        do {
            name = "C" + counter++;
        } while (knownNames.contains(name));
        return name;
    }
    
    /**
     * Return a name for a new final state. The candidate names will be generated in a deterministic order.
     * @return the new name
     */
    public String nextFinalStateName() {
        // The candidates are Final0, Final1 and so on; the first name that neither the root nor
        // a region uses is returned.
        int counter = 0;
        String name = "";
        // lookupState starts from the root on each try, so the loop runs until a FinalN name is
        // found that the lookup does not return.
        do {
            name = "Final" + counter++;
        } while (model.getRoot().lookupState(name, model.getRoot()) != null);
        return name;
    }

    /**
     * Copied is set only after a copy reached the clipboard; any paste attempt and opening the
     * menu on a final state reset it to Nothing.
     */
    enum CopyState {
        Nothing, Copied
    }
    /**
     * Exported is set only after a cut removed its state; it is reset in the same places as
     * CopyState.
     */
    enum ExportState {
        Nothing, Exported
    }
}
