package statediagram.tree;

import java.io.Serializable;

import statediagram.model.NestedStateMachine;
import statediagram.model.StateMachine;

// Holds the model of a simulation and looks up its elements by id.
public class SimulationState implements Serializable {

	private static final long serialVersionUID = 23423424L;

	private StateMachine model = null;
	
	public void setModel(StateMachine model) {
		
		this.model = model;
	}
	
	public StateMachine getModel() {
		
		return model;
	}

	public StateMachine getRoot() {
		return getModel();
	}

	/**
	 * The machine holding the element (state, choice, transition or region) of the given name or
	 * id; the top-level machine for null or an unknown key.
	 */
	public StateMachine getMachine(String key) {
		StateMachine machine = key == null ? null : findElement(key);
		return machine == null ? model : machine;
	}
	
	
	/**
	 * Searches through the whole model (which is a tree) for a specific element
	 * with the given id and returns the state machine in which this
	 * element resides. 
	 * @return StateMachine for the element if present; null on error
	 */
	public StateMachine findElement(String id) {
		// Requires a model to be set; unlike hasRegions, this method does not check for null.
		// The search runs in a fixed order: transitions, then states, then region ids, then
		// choices, each first in the top-level model and then in its regions. The first match
		// wins.
		if (model.getTransitions().getTransition(id) != null)
		{
			return model;
		}
		
		for (NestedStateMachine reg : model.getRegions()) {
			if (reg.getTransitions().findTransition(id) != null)
			{
				return reg;
			}
		}
		
		if (model.findState(id) != null)
		{
			return model;
		}
		
		for (NestedStateMachine reg: model.getRegions())
		{
			if (reg.findState(id) != null)
			{
				return reg;
			}
		}
		
		for (NestedStateMachine reg: model.getRegions())
		{
			if (reg.getId().equals(id))
			{
				return reg;
			}
		}
		
		if (model.getChoice(id) != null)
		{
			return model;
		}
		
		for (NestedStateMachine reg : model.getRegions())
		{
			if (reg.getChoice(id) != null)
			{
				return reg;
			}
		}
		
		System.out.println("---> Search model for id="+id+" failed");
		// Null here means no element with this id was found at any level searched.
		return null;
	}
	
	public boolean hasRegions()
	{
		if (model!=null) 
		{
			return !model.getRegions().isEmpty();
		}
		else
		{
			return false;
		}
	}
}
