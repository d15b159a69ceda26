package statediagram.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import statediagram.model.Choice;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;

/**
 * Builds a Swing tree for the simulation model. Every node holds a TreeNodeData that stores ids
 * and resolves them through the searcher.
 */
public class TreeModelFactory {

	
	DefaultTreeModel model;
	
	SimulationState searcher;
	
	DefaultMutableTreeNode root;
	

	
	/***********************
	 * PRIVATE METHODS
	 ***********************/

	/**
	 * Adds subnodes to the given node 'parent' according to the children of
	 * state 'entity'. All child states are added with their respective
	 * outgoing transitions. If states have regions, these are added with
	 * their choices instead.
	 * @param entity
	 * @param parent
	 */
	private void addChildNodes(State entity, DefaultMutableTreeNode parent) {

		// With regions, the region nodes replace the direct child list. Each region gets its
		// choices first, then the states under its root state.
		if (entity.hasRegions()) {
			
			// the case that entity has regions
			for (NestedStateMachine region : entity.getRegions()) {
				TreeNodeData nodeData = new TreeNodeData(entity, region, searcher);
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeData);
				parent.add(subNode);
				
				// add choices
				for (Choice choice : region.getGraph().getChoices()) {
					TreeNodeData choiceNodeData = new TreeNodeData(entity, choice, searcher);
					DefaultMutableTreeNode choiceNode = new DefaultMutableTreeNode(choiceNodeData);
					subNode.add(choiceNode);
					
					// add choice transitions
					for (Event event : region.getOutgoingTransitions(choice, null)) {
						TreeNodeData nodeDataTrans = new TreeNodeData(choice, event, searcher);
						DefaultMutableTreeNode subNodeTrans = new DefaultMutableTreeNode(nodeDataTrans);
						choiceNode.add(subNodeTrans);
					}
				}
				
				// add children of region's root state
				addChildNodes(region.getGraph().getRootState(), subNode);	
			}
			
		} else {
			
			// the case that entity has no regions
			
			for (State child : entity.getChildren()) {

				TreeNodeData nodeData = new TreeNodeData(entity, child, searcher);
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeData);
				parent.add(subNode);

				// Add this child's outgoing transitions
				for (Event event : searcher.findElement(child.getId()).getOutgoingTransitions(child,null)) {
					TreeNodeData eventNodeData = new TreeNodeData(entity, event, searcher);	
					DefaultMutableTreeNode subSubNode = new DefaultMutableTreeNode(eventNodeData);
					subNode.add(subSubNode);						
				}

				// Recursion goes as deep as the state nesting; each level adds its children under
				// the node just created.
				addChildNodes(child, subNode);
			}
		}
	}

	
	// This adds the outgoing transitions and the children of a state to a
	// node and, if requested, the choices to the root node.
	private void populateNode(State entity, DefaultMutableTreeNode modelTree, boolean isChoicesAdded) {

		// Any exception stops the build at that point. Nodes already added stay in place, so the
		// caller receives a partial tree and no error.
		try {
			
			// add events
			for (Event event : searcher.findElement(entity.getId()).getOutgoingTransitions(entity,null)) {

				TreeNodeData nodeData = new TreeNodeData(entity, event, searcher);
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeData);
				modelTree.add(subNode);
			}
			
		    // add the child states
			addChildNodes(entity, modelTree);
			
			// add choices
			if (isChoicesAdded == true) {
				
				// Choices are added to the root field, not to modelTree; when called from
				// buildTreeModel both are the same node.
				for (Choice choice : searcher.findElement(entity.getId()).getGraph().getChoices()) {

					TreeNodeData nodeData = new TreeNodeData(entity, choice, searcher);
					DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(nodeData);
					root.add(subNode);

					// add each choice's outgoing transitions
					for (Event event : searcher.findElement(entity.getId()).getOutgoingTransitions(choice,null)) {

						TreeNodeData choiceTransData = new TreeNodeData(choice, event, searcher);
						DefaultMutableTreeNode subSubNode = new DefaultMutableTreeNode(
								choiceTransData);
						subNode.add(subSubNode);
					}
				}
			}
		}

		catch (Exception e) {
			
			// errors while building the tree are ignored
		}
	}

	
	/***********************
	 * PUBLIC METHODS
	 ***********************/
	
	
	// This builds the tree model.
	public DefaultTreeModel buildTreeModel(SimulationState searcher) {
	
		// Must be set first, because the private builders resolve every id through this field.
		this.searcher = searcher;
		
		/*************** 
		 * ROOT NODE 
		 ***************/
		
		TreeNodeData data = new TreeNodeData(null, searcher.getModel().getGraph().getRootState(), searcher);
		// Must be assigned before populateNode, which adds the choice nodes to this field
		// directly.
		root = new DefaultMutableTreeNode(data);
		
		// This is the model which we return from the method.
		model = new DefaultTreeModel(root);
		
		// We put the root state with all of it's subnodes and also add the
		// choice nodes.
		populateNode( searcher.getModel().getGraph().getRootState() , root, true);	
		
		return model;

	}

}
