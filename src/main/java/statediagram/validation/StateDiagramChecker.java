package statediagram.validation;

import codegen.CodeGenException;
import codegen.Config;
import java.util.ArrayList;
import java.util.List;
import statediagram.model.Choice;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.analysis.graph.ReachabilityAnalysis;
import statediagram.traversal.HierarchyVisitor;
import statediagram.traversal.HierarchyWalker;
import statediagram.validation.grouping.TransitionGroup;

/*  ------------------------------------------------
 *  Class: StateDiagramChecker
 *  ------------------------------------------------
 *  Description:
 *    Static checks (= model validation) of the provided state diagram according to pre-defined rules.
 */

public class StateDiagramChecker {

	public static enum CheckMode
	  {
		// just the transitions of the passed statemachine
		ONLY_TRANSITIONS,
		// everything else other then transition checks
		OTHER_THAN_TRANSITIONS,
		// just state reachability (connectivity)
		CONNECTIVITY,
		// complete check
		ALL
	  };
	
	private StateMachine machine;
	/**
	 * Accumulates warnings across appendLine calls. Only check() clears it, so calling report()
	 * directly a second time appends to the previous text.
	 */
	private String report = "";
	/**
	 * Set by suppress(), or by check() for the CX, CPPX and JAVA backends. It disables the depth-3
	 * border rule and the inner-transition check.
	 */
	private boolean suppressed = false;

	/**
	 * Provide state machine to be analyzed.
	 * 
	 * @param machine State machine instance
	 */
	public StateDiagramChecker(StateMachine machine) {
		this.machine = machine;
	}
	
	/**
	 * Append line to report string.
	 * 
	 * @param s String added to the report.
	 */
	private void appendLine(String s){
		
		this.report += s + "\n";
	}
	
	/**
	 * Suppress the inner transition and state border checks.
	 */
	public void suppress(){
		
		this.suppressed=true;
	}
	
	/**
	 * Initialize report.
	 */
	private void resetReport(){
		
		this.report = "";
	}
	
	public int check(CheckMode mode) {
		
		// suppressed is never reset, so once set it stays in force for every later check on this
		// instance.
		if ((Config.getInstance().getLanguage() ==  Config.CodegenLanguage.CX) || (Config.getInstance().getLanguage() ==  Config.CodegenLanguage.CPPX) || (Config.getInstance().getLanguage() ==  Config.CodegenLanguage.JAVA)) {
			// these backends skip the inner transition and state border checks
			suppress();
		}	
		
		int errorCode = 0;
		String message = "";

		// intialize report
		resetReport();
		
		// get report string
		try {
			// A CodeGenException from report() already carries the report text gathered so far.
			// Any other exception yields only its own message and error code 1.
			message = report(mode);

		} catch (CodeGenException c) {
			errorCode = c.getErrorCode();
			message = c.getMessage();
		} catch (Exception e) {
			errorCode = 1;
			message = e.getMessage();
		}

		System.out.print(message);
		// 0 means no check threw. Warnings may still have been printed.
		return errorCode;
	}
	 
	/**
	 * Count states flagged as initial state.
	 * 
	 * @param states States to iterate
	 * @return Counter
	 */
	private int countInitialStates(List<State> states) {
		
		int count = 0;
		for (State state : states) {
			if (state.isInitial()) {
				count++;
			}
		}
		return count;
	}


	 /**
	  * Checks if an event triggers two transitions (parent and child) where the parent must be specified with a guard
	  * to determine override.
	  * 
	  * @param states List of states
	  * @param events Event list
	  * @param is_root If true, function is currently treating top-level
	  * @param groupHigh Transition group of the parent level (recursion)
 	  * @throws CodeGenException
	  */
      private void checkEventConflicts(List<State> states, List<Event> events, boolean is_root, TransitionGroup groupHigh) throws CodeGenException
      {
    	TransitionGroup group;
        
        for (State state : states)
        {            
            // Initial and final states are skipped entirely, including any substates they have.
            if (!state.isInitial() && !state.isFinal())
            {
                /* --------------------------------------------------------------------------------------
                 *  Group the events by event name. Below root level, the groups of the parent level
                 *  are merged with the transitions leaving this state.
                 * -------------------------------------------------------------------------------------- */
                
                if (is_root)
                    group = new TransitionGroup();
                else
                    group = new TransitionGroup(groupHigh.getEvents());                
                
                // Below root level the group starts from the parent level's events, so one state's
                // transitions are compared with those of every enclosing state at once.
                for (Event event : events) {
                    if (event.source.equals(state.getId()))
                        group.add(event);        
                }
                
                /* --------------------------------------------------------------------------------------
                 *  For each pre-grouped event, perform checks detecting missing guards.
                 *  Such an ambiguous event introduction is not allowed.
                 * -------------------------------------------------------------------------------------- */
                
                for (String event_name : group.getNames())
                {                    
                    // get all transitions triggered by this event
                    ArrayList<Event> transitions = group.getByEvent(event_name);
                    // counts the unguarded transitions per depth (0..12)
                    int[] depth_hits = { 0,0,0,0,0,0,0,0,0,0,0,0,0 };
                    // entries counts the depths holding exactly one unguarded transition, since a
                    // depth with two has already thrown M1029. Example: parent P at depth 0 and
                    // its child C at depth 1 each have an unguarded 'ev', so hits[0]=1, hits[1]=1,
                    // entries=2, which leads to M1027 below.
                    int  entries = 0;
                    
                    for (Event evt : transitions)
                    {   
                        if (evt.guard == null || evt.guard.isEmpty())
                        {   // add up hits detected in current depth
                            State s = this.machine.getState(evt.getSourceId());
                            // The source depth must stay within 0..12 here, or the increment
                            // indexes past the array.
                            depth_hits[this.stateDepth(s)]++;
                        }
                    }
                    
                    // check the depth statistics for ambiguous definitions
                    for (int g=0; g<depth_hits.length; g++)
                    {                        
                        if (depth_hits[g] >= 2)
                        {   // a depth with two or more unguarded entries was detected
                            throw new CodeGenException("M1029: Several transitions triggered from event '"+event_name+"' leave state "+state.getDisplayName()+" but have no guard defined -> check your design!",1029);
                        }
                        else if (depth_hits[g] != 0)
                            entries++;
                    }
                    
                    if (entries >= 1)
                    {   // some, but not all transitions of this event are unguarded
                        // M1028 fires when at least one depth has an unguarded transition but the
                        // event has more transitions than such depths, so some of them carry a
                        // guard.
                        if (entries < transitions.size())
                            appendLine("M1028: Transitions triggered from event '"+event_name+"' leave state "+state.getDisplayName()+" but some have no guard defined -> check your design!");
                    }
                    
                    // check for multiple re-definitions of the same event on another state level (parent/child)
                    if (entries >= 2)
                    {
                        String gs = "M1027: Transitions of a child/parent ("+state.getDisplayName()+") are triggered by the same event '"+event_name+"'. This might not a problem because transitions have higher priority if its source state is a substate of the source of the other transition. Make sure that this is what you want and the definition is unambiguous!";
                        // With allowAmbiguous set, a parent/child overlap is only reported as a
                        // warning instead of stopping the run.
                        if (!Config.getInstance().allowAmbiguous())
                            throw new CodeGenException(gs);
                        else
                            appendLine(gs);
                    }
                 }
                
                /* --------------------------------------------------------------------------------------
                 *  Recursion to check all children of this state (if composite)
                 * -------------------------------------------------------------------------------------- */
                
                if (state.isComposite()) {
                    // The child level receives this state's group, which already holds the events
                    // of all enclosing levels.
                    checkEventConflicts(state.getSubStates(),events,false,group);
                }
            }
        }
      }


    

	/**
	 * Report all states found unreachable by the reachability analysis.
	 * 
	 * @throws CodeGenException
	 */
	private void checkReachability() throws CodeGenException {
		// Only warns, with one M1024 line per unreachable entry, named after the state found at
		// its origin id.
		ReachabilityAnalysis analysis = new ReachabilityAnalysis(this.machine, true);
		for (Event e : analysis.getUnreachable()) {
			appendLine("M1024: State " + machine.findState(e.getOriginId()).getDisplayName() + " is not reachable -> check your design.");
		}	
	}

	
	/**
	 * Check that all events are conform to naming conventions.
	 * 
	 * @param events List of events
	 * @throws CodeGenException
	 */
	private void checkEventNames(List<Event> events) throws CodeGenException {
		
		Config cfg = Config.getInstance();
		
		for (Event event : events){
			
			String prefix = cfg.getEventPrefix();

			// An empty prefix turns the check off, and events without a name are skipped.
			if (prefix.length() !=0 && event.name != null){
				if (!event.name.startsWith(prefix)){
					// test if leading prefix exists
					appendLine("M1035: Event " + event.name + " violates naming conventions as defined in codegen.cfg");
				}
			}
			
		} // loop events
	}
	
	/**
	 * Check state names with respect to naming pattern defined in external codegen.cfg file.
	 * 
	 * @param states List of states to check
	 * @throws CodeGenException
	 */
	private void checkStateNames(List<State> states) throws CodeGenException {
		
		Config cfg = Config.getInstance();
		
		// An empty prefix disables the matching check, and initial and final states never need a
		// prefix. Only the given list is examined.
		for (State state : states){
			
			// ignore initial / final states
			if ( !(state.isFinal() || state.isInitial()) )
			{
				if (state.isComposite())
				{
					// get required prefix defined
					String prefix = cfg.getCompositePrefix();
					// test pattern
					if (prefix.length() !=0)
						if (!(state.getDisplayName().startsWith(prefix)))
							appendLine("M1034: Composite state " + state.getDisplayName() + " violates naming conventions as defined in codegen.cfg");
					
				} else {
					// get required prefix defined
					String prefix = cfg.getSimplePrefix();
					// test pattern
					if (prefix.length() !=0)
						if (!(state.getDisplayName().startsWith(prefix)))
							appendLine("M1033: Simple state " + state.getDisplayName() + " violates naming conventions as defined in codegen.cfg");

				}
			}
		} // loop states
	}

	/**
	 * Check all state names for uniqueness.
	 * 
	 * @param states List of states
	 * @throws CodeGenException
	 */
	private void checkUniqueNames(List<State> states) throws CodeGenException {

		// Initial states are exempt from uniqueness, final states are not. Only the given list is
		// checked, without descending into substates.
		List<String> list = new ArrayList<String>();

		for (State state : states) {
			if (!(state.isInitial())) {
				String name = state.getDisplayName();
				if (list.contains(name)) {
					throw new CodeGenException(
							"M2005: State name "
									+ name
									+ " is not unique. Check your statediagram.model!");
				}
				list.add(name);	
			}
		}

	}

	/**
	 * Check that each state is the target of at least one transition.
	 * 
	 * @param states List of states
	 * @param events List of events
	 * @throws CodeGenException
	 */
	private void checkStateReachability(List<State> states, List<Event> events)
			throws CodeGenException {
		
		for (State state : states) {

			// A state counts as reachable when any transition targets its id, whether or not that
			// transition's source is reachable itself. Initial states and their substates are not
			// examined.
			if ( !state.isInitial() ) {
				int count = 0;
				for (Event event : events) {
					if (event.target.equals(state.getId())) {
						count++;
					}
				}
				if (count == 0) {
					appendLine("M1032: State " + state.getDisplayName() + " is not reachable -> check your design.");
				}
				if (state.isComposite())
					checkStateReachability(state.getSubStates(), events); // recursion								
			}
		}
	}

	/**
	 * Check properties of final states (outgoing transitions).
	 * 
	 * @param states List to states
	 * @param events List of events
	 * @throws CodeGenException
	 */
	private void checkFinalStates(List<State> states, List<Event> events)
			throws CodeGenException {

		for (State state : states) {

			if (state.isFinal()) {
				for (Event event : events) {
					// compareTo returning 0 means equal ids, so any transition leaving a final
					// state at any level is an error.
					if (((event.getSourceId()).compareTo(state.getId())) == 0) {
						throw new CodeGenException(
								"M1022: A final state cannot have any outgoing transitions", 1022);
					}
				}
			}
			
			// check children if existing
			if (state.isComposite()) {
				checkFinalStates(state.getSubStates(), events);
			}
		}
	}
	
	/**
	 * Check initial states (incoming and outgoing transitions).
	 * 
	 * @param states States to check
	 * @param events List of events
	 * @throws CodeGenException
	 */
	private void checkInitialStates(List<State> states, List<Event> events)
			throws CodeGenException {

		for (State state : states) {

			if (state.isInitial()) {
				int count = 0;
				for (Event event : events) {
					if (((event.getSourceId()).compareTo(state.getId())) == 0) {
						count++;
					}
					if (((event.getTargetId()).compareTo(state.getId())) == 0) {
						throw new CodeGenException(
								"M1003: An initial vertex can have at most one outgoing transition and no incoming transitions", 1003);						
					}
				}
				// Exactly one outgoing transition is required. Zero outgoing throws the same M1003
				// as two or more.
				if (count != 1) {
					throw new CodeGenException(
							"M1003: An initial vertex can have at most one outgoing transition and no incoming transitions", 1003);
				}
			}
			
			// check children if existing
			if (state.isComposite()) {
				checkInitialStates(state.getSubStates(), events);
			}
		}
	}

	/**
	 * Main routine doing all static model checking.
	 * 
	 * @param mode Selects the group of checks to perform
	 * @return Report for the user with all warnings & errors found.
	 * @throws Exception
	 */
	public String report(CheckMode mode) throws Exception {

		// ONLY_TRANSITIONS and ALL run the transition block, and OTHER_THAN_TRANSITIONS and ALL
		// run the state block. ALL does not include the reachability analysis, which runs only for
		// CONNECTIVITY. The report is not reset here.
		try {

			if ((mode == CheckMode.ONLY_TRANSITIONS) || (mode == CheckMode.ALL))
			{
				String info = "";

				if (machine instanceof NestedStateMachine) info = "Starting robustness tests of sub-machine in region "+((NestedStateMachine)machine).getRegionName()+" ...";
				else
					info = "Starting robustness tests of state machine ...";

				appendLine(info);

				/* --------------------------------------------------------------------------------------
				 *                                  Outer state names (stateshapes)
				 * -------------------------------------------------------------------------------------- */

				appendLine("State names: .............. ");

				// check states for uniqueness
				checkUniqueNames(machine.getHierarchy().getStates());
				
				// check state names with respect to naming pattern	
				checkStateNameValidity();	

				/* --------------------------------------------------------------------------------------
				 *                                  Height of the statechart
				 * -------------------------------------------------------------------------------------- */
				appendLine("Machine hierarchy: ........ ");
				appendLine("Machine height = "+String.valueOf(checkHeight()));

				/* --------------------------------------------------------------------------------------
				 *                                          Transitions
				 * -------------------------------------------------------------------------------------- */

				appendLine("Transitions: .............. ");

				// Transitions that have neither a source nor a target state are removed from the model.
				List<String> del = new ArrayList<String>();
				// Transitions with neither end resolvable are dropped before the endpoint checks,
				// so only half-connected ones raise M2008. Ids are collected first and removed
				// after the loop, so the iterated list is not changed mid-loop.
				List<Event> all = machine.getTransitions().getAll();
				for (Event item : all) {
					State source = machine.getState(item.getSourceId());
					State target = machine.getState(item.getTargetId());
					
					if (source == null && target == null) {
						if (Config.getInstance().isDebug()) System.out.println("Deleted a transtion from statediagram.model as it has no source and no target state associated.");
						del.add(item.getId());
					}	
				}	

				// delete invalid transitions
				for (String str : del)
					machine.removeTransition(str);

				// call methods to check for specific details
				checkTransitionEndpoints();
				
				checkTransitions();
				
				checkChoiceToChoice();
				
				checkInnerTransitions(); 
				
				checkEventConflicts(machine.getHierarchy().getRootStates(),machine.getTransitions().getAll(),true,null);

				checkHierarchy();

			}
			//------------------------------------------------------------------------------------
			//                       Constraint checks on outer level: states and transitions
			//------------------------------------------------------------------------------------
			// OTHER THAN transitions
			if (mode == CheckMode.ALL
					|| mode == CheckMode.OTHER_THAN_TRANSITIONS) {
				// checks the default state
				appendLine("Default states: ........... ");
				checkDefaultState(machine.getHierarchy().getDefaultState());


				// checks initial states
				checkInitialStates(machine.getHierarchy().getRootStates(),machine.getTransitions().getAll());
				// checks final states
				appendLine("Final states: ............. ");
				checkFinalStates(machine.getHierarchy().getRootStates(),machine.getTransitions().getAll());
				// checks on choice states
				appendLine("Choices: .................. ");
				checkChoices();

				appendLine("No. of children in composites: ... ");
				checkSubstateCount();
				// checks reachability of states
				appendLine("Connectivity of states: ...");
				checkStateReachability(machine.getHierarchy().getRootStates(),machine.getTransitions().getAll());
				
				// check for dead ends
				checkDeadEnds(machine.getHierarchy().getRootStates(),machine.getTransitions().getAll());
			}
			// ##########################################################
			//              Check connectivity of transition nets
			//
			if (mode == CheckMode.CONNECTIVITY && !machine.hasDefaultEntry(machine.getHierarchy().getDefaultState())) {
				// With a default entry on the default state, CONNECTIVITY mode produces an empty
				// report.
				checkReachability();
			}
		}


		catch (CodeGenException c) {
			// Warnings gathered so far are prepended, so the caller prints them together with the
			// error that stopped the run. The remaining checks of this mode are not executed.
			throw new CodeGenException(report + c.getMessage() + "\n", c.getErrorCode());
		}

		return report;
	}
	
	/**
	 * Only warns, for simple states in the given list that are neither initial nor final, without
	 * descending into substates. Any exception is printed and swallowed, so this check never stops
	 * the report.
	 */
	private void checkDeadEnds(List<State> states, List<Event> all) {
		// check if each state is at least the source of one event (transition)
		try {
			for (State state : states) {
				if ((!(state.isInitial()) && (!(state.isFinal()))  && (!state.isComposite()))) {
					int count = 0;
					ArrayList<Event> trans = new ArrayList<Event>();
					machine.getHierarchy().collectOutgoing(state, trans);
					for (Event event : all) {
						if (event.getOriginId().equals(state.getId())) {
							count++;
						}
					}
					if (count == 0) {
						appendLine("M1054: State " + state.getDisplayName() + " has no outgoing transitions which indicates a dead end -> check your design.");
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception while sanity check for state dead ends.");
		}
	}

	/**
	 * Hint if a root state has only one substate (besides its initial state).
	 */
	private void checkSubstateCount() {
		
		List<State> rootStates = machine.getHierarchy().getRootStates();
		for (State state : rootStates) {
			if (!(state.getSubStates()).isEmpty()) {
				// Two substates means the initial state plus one real state, hence the hint. Only
				// root-level composites are examined.
				if (state.getSubStates().size() == 2)
				{
				   appendLine("M1004: Hint: State "+ state.getDisplayName()+" has only one substate. This does not make much sense. Reconsider your design!");					
				}
			}
		}
	}

	/**
	 * General check on the validity of all choices. Every outgoing transition of a choice needs a guard
	 * and exactly one of them must be "else".
	 * 
	 * @throws CodeGenException
	 * @throws Exception
	 */
	private void checkChoices() throws CodeGenException, Exception {
		
		Event transition;
		for (Choice choice : machine.getHierarchy().getChoices()) {
			List<String> incoming = choice.getIncoming();
			List<String> outgoing = choice.getOutgoing();
			String choice_name = "";
			
			if (choice.getDisplayName() != null)
				choice_name = choice.getDisplayName();
			
			// With multiple incoming transitions allowed, only the first one is examined below.
			if (!Config.getInstance().allowMultipleIncoming())
			{
				// no multiple entries allowed. Exactly one incoming must be present
				if (incoming.size() != 1)
					throw new CodeGenException("M1005: Not exactly one (0 or >1) incoming transition for a choice "+ choice_name +" state were found. Only one incoming transition is supported!",1005);
			}
			
			String guard = null;
			String incomingId;

			// a choice without any incoming transition is reported as error
			try {
				// An empty incoming list makes get(0) throw, which is turned into E1040.
				incomingId = incoming.get(0);
			} catch (Exception e) {
				throw new CodeGenException("E1040: A choice " + choice_name + " must have at least one incoming transition. Error!" , 1040);
			}
			transition = machine.getTransitions().findById(incomingId);
			
			// no entry transition was found
			if (transition == null) {
				throw new CodeGenException("E1040: A choice " + choice_name + " must have at least one incoming transition. Error!" , 1040);
			}

			// WARNING if the input transition has a guard
			guard = transition.getGuard();
			if (guard != null)
				if (guard.length() != 0)
					appendLine("M1036: Guards of transitions entering a choice are ignored.\n Place guards on the outgoing transitions. Check your design!");
													
			// WARNING if a choice has only one outgoing transition
			if (outgoing.size() == 1) {
				appendLine("M1006: There is a choice "+ choice_name +" with just one outgoing transition. Check your design!");
			} else if (outgoing.size() == 0) {
				// ERROR no outgoing transition exists
				throw new CodeGenException("M1007: There is a choice "+ choice_name +" with no outgoing transition. This is not allowed.", 1007);
			}

			// check for transitions leaving without a guard
			int isElse = 0; // <1 or >1 is not ok
			// Every outgoing transition needs a non-empty guard, and exactly one of them must read
			// 'else', compared case-insensitively.
			for (String tr : outgoing) {
				transition = machine.getTransitions().findById(tr);
				
				if (transition.getGuard() != null) {
					// check if guard is empty
					if (transition.getGuard().length() == 0)
						throw new CodeGenException("M1008: There is a transition leaving a choice without a guard. This is not allowed.", 1008);				
						else {
							// a guard is defined -> test for 'else'
							if (transition.getGuard().equalsIgnoreCase("else"))
							{
								isElse++;
							}
						}					
						
					} else {
						// no guard is defined
						throw new CodeGenException("M1008: There is a transition leaving a choice without a guard. This is not allowed.", 1008);				
				}
			}
			
			// verify that only one else was found
			if (isElse != 1) {
				throw new CodeGenException("M1009: A choice must have exactly one outgoing transition with an 'else' guard. Check your design!", 1009);
			}

		} // loop choices

		// test if prefix has been defined to check naming conventions
		Config cfg = Config.getInstance();

		// Naming is checked only after every choice has passed the structural checks above, since
		// those throw.
		for (Choice choice : machine.getHierarchy().getChoices()){
		
		String prefix = cfg.getChoicePrefix();
		
		if (choice.getDisplayName() == null){
			if (prefix.length() !=0){
				appendLine("M1030: Choice state violates naming conventions as defined in codegen.cfg -> no name defined");
			}
		}
		else if (prefix.length() !=0)
		if (!choice.getDisplayName().startsWith(prefix)){
			// test if leading prefix exists
			appendLine("M1031: Choice state " + choice.getDisplayName() + " violates naming conventions as defined in codegen.cfg");
		}
		}
	}
	
	/**
	 * Each transition must be connected to state at the source and the target endpoint.
	 * 
	 * @throws CodeGenException Error checking
	 */
	private void checkTransitionEndpoints() throws CodeGenException {
		// Throws on the first transition whose source or target is not a known state. The label
		// only serves the message.
		for (Event t : machine.getTransitions().getAll()) {
			State source = machine.findState(t.getSourceId());
			State target = machine.findState(t.getTargetId());
			String label = "";
			// stuff for message
			if (t.hasTrigger()) {
				label += t.getTrigger();
			}
			if (t.hasGuard()) {
				label += "[" + t.getGuard() + "]";
			}
			// validation here
			if (source == null) {
				throw new CodeGenException("M2008: A transition with id=" + t.getId() + "(" + label + ") starts in an unknown state. Possible cause: Maybe you started a transition in a history state?");
			}
			if (target == null) {
				throw new CodeGenException("M2008: A transition with id=" + t.getId() + "(" + label + ") ends in an unknown state. Possible cause: Maybe a transition ends in a history state?");
			}			
		}
	}
	
	/**
	 * Check transitions for structural errors:
	 * <ul>
	 *  <li>Transitions must be connected at both endpoints</li>
	 *  <li>Inbound transitions of choices must not have events</li> 
	 *  <li>Outbound must have events</li>
	 *  <li>..</li>
	 * </ul>
	 * 
	 * @throws CodeGenException
	 * @throws Exception
	 */
	public void checkTransitions() throws CodeGenException, Exception {

		// When run from report(), checkTransitionEndpoints has already thrown for any transition
		// whose ends findState cannot resolve, so the findState null branches below matter only
		// when this public method is called on its own.
		List<Event> all = machine.getTransitions().getAll();
		
		for (Event transition : all) {
			// transitions without triggers
			if (transition.name == null || transition.name.compareTo("") == 0) {
				// A transition without a trigger passes only when it leaves an initial state, or
				// when it leaves a choice and has a non-null guard.
				State source = machine.findState(transition.getSourceId());
				if (source == null) {
					throw new CodeGenException(
							"M1010: Found a transition starting from unknown state: "
									+ transition.getId() + ", target is "
									+ transition.getTargetId(), 1010);
				}
				// is this from an initial state
				if (!(source.isInitial())) {
					if (machine.findChoice(transition.getSourceId()) != null) {
						// leaves a choice
						if (transition.getGuard() == null) {
							throw new CodeGenException(
									"M1011: Outgoing transition from a choice requires a guard definition!",1011);
						}
					} else if (machine.findChoice(transition.getTargetId()) != null) {
						throw new CodeGenException(
								"M1012: Transition ending in a choice misses the event definition!",1012);
					} else {
						throw new CodeGenException(
								"M1013: At least one transition (leaving state "
										+ source.getDisplayName()
										+ ") has no event definition\n       or the code generator cannot find the event definition at class level.\n         Transition id="
										+ transition.getId()
										+ "\n", 1013);
					}
				}
			} else {
				// check if source and target state are non-empty
				if ((transition.source == null) || (transition.target == null))
					throw new CodeGenException("M1019: Transition " + transition.name + " is not connected to two states.", 1019);
					
				// check if transition has spaces in its name
				if (transition.hasName() && transition.name.trim().contains(" ")) {
					throw new CodeGenException("M1014: " + transition.name + ": name contains one or more spaces", 1014);
				}

				State source = machine.findState(transition.getSourceId());
				State target = machine.findState(transition.getTargetId());
				String name = "";

				// M1010 invalid transition exists
				if (source == null)
				{
					if (target != null)
						name = target.getDisplayName();
					else
						name = "unknown state";
					
					throw new CodeGenException("M1010: Found a transition starting from unknown state triggered from event " + transition.getTrigger() + " ending in target "+name, 1010);
				}

				if (target == null)
				{
					if (source!=null)
						name = source.getDisplayName();						
					throw new CodeGenException("M1010: Found a transition ending in an unknown state. Transition triggered from event " + transition.getTrigger() + ", source state is " +name , 1010);
				}
				
			    Event leaving;

		    	// 
		    	// Transitions touching nesting depth 3 must not cross state borders.
		    	//
		    	if (!this.suppressed && (source != null) && (target != null)) {
			    	// When either end sits at depth 3, both must. For a choice target, the source
			    	// and the target of every transition leaving the choice must be at depth 3.
			    	// Otherwise source and target depths must match. Skipped when suppressed.
			    	if (this.stateDepth(source)==3 || this.stateDepth(target)==3) {
			    		if (target instanceof Choice) {
			    			// only source state must not cross border (to unknown place)
			    			if (this.stateDepth(source)!=3) {
			    				throw new CodeGenException("M1015: Transition ("+transition.name+") must not cross state borders!",1015);
			    			}
			    			// further restrict outbound paths from choices (nested choices)
			    			for (String id : ((Choice) target).getOutgoing()) {
				    			leaving = machine.getTransitions().findById(id);
			    				if (this.stateDepth(machine.getState(leaving.target))!=3) {
				    				throw new CodeGenException("M1025: Transition ("+transition.name+" with guard: " + leaving.guard + ") must not cross state borders!",1025);
				    			}	
			    			}
			    		} else {
			    			if (this.stateDepth(source)!=this.stateDepth(target)) {
			    				throw new CodeGenException("M1026: Transition ("+transition.name+") must not cross state borders!",1026);
			    			}						    			
			    		}
			    	}
		    	}
			}
		}
		// further checks
		// check the naming conventions for events
		// if leading event prefix is defined
		checkEventNames(all);
	}

	 /**
     * A choice is not allowed to have a transition which starts and ends in a choice 
     */
    public void checkChoiceToChoice() throws CodeGenException {
    	// loop over all events
    	for (Event transition: machine.getTransitions().getAll())
    	{
    		State source=machine.findState(transition.getSourceId());
    		State target =machine.findState(transition.getTargetId());
    		if ((source instanceof Choice) && (target instanceof Choice))
    			throw new CodeGenException("M1047: Transition '"+transition+"' starts and ends in a choice. This is not possible.",1047);
    	}
    }

	private void checkStateNameValidity() throws CodeGenException {
		
		// Covers every non-initial state. Names are trimmed before the space test, so leading or
		// trailing blanks pass.
		for (State state : machine.getHierarchy().getAllStates()) {
			if (!state.isInitial()) {
				if ((state.getDisplayName() != null)
						&& (state.getDisplayName().compareTo("") != 0)) {
					if (state.getDisplayName().trim().contains(" ")) {
						throw new CodeGenException("M1017: "
								+ state.getDisplayName()
								+ ": name contains one or more spaces", 1017);
					}
				} else {
					throw new CodeGenException("M1016: Statename is empty - check state names", 1016);
				}
			}
		}
		checkStateNames(machine.getHierarchy().getStates());
	}

	/**
	 * Inner transitions in case of a composite state are not (yet) supported.
	 * 
	 * @throws CodeGenException
	 */
	private void checkInnerTransitions() throws CodeGenException {
		
		if (!this.suppressed)
		{
			List<State> all = machine.getHierarchy().getAllStates();
			for (State state : all) {
				List<Event> aevents = machine.getTransitions().getAll();
				for (Event trans : aevents) {
					// Matched on the origin id. An inner transition is accepted on a simple state
					// and throws M1018 on a composite.
					if (trans.getOriginId().compareTo(state.getId()) == 0) {
						if (trans.inner) {
							// for simple states it is allowed
							if (state.isComposite()) {
								throw new CodeGenException(
										"M1018: Inner transitions are presently not possible if state has children ("
												+ state.getDisplayName() + ")", 1018);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * 
	 * Current limitation is that there must always be a single init (true default) state. 
	 * If the init state leads to a choice, the default is resolved through the choice.
	 * 
	 * @throws CodeGenException
	 */
	private void checkDefaultState(State parent) throws CodeGenException {

		// The default of parent may be a choice, which is then followed to its resolved default. A
		// null result from either step throws M1001.
		State state = machine.getDefault(parent);
		
		if (state instanceof Choice) {
			state = machine.resolveChoiceDefault(parent);
		}

		if (state == null) {
			throw new CodeGenException(
					"M1001: A default state is missing. In case of an init state connected to a choice the 'else' path is probably missing.", 1001);
		} else {
			// Counts root-level initial states only, and repeats that count at every recursion
			// level.
			int accu = countInitialStates(machine.getHierarchy().getRootStates());
			if (accu > 1)
				throw new CodeGenException(
						"M1000: More than one default state on root level", 1000);
		}

		// if composite state is found, check the children of the composite
		// states
		for (State child : parent.getSubStates()) {
			// recursion in composite
			if (child.isComposite()) {
				checkDefaultState(child);
			}
		}
	}
	
	/**
	 * Get maximum nesting depth.
	 * @return Depth
	 * @throws CodeGenException If greater then predifend threshold from config (otherwise, value is >0)
	 */
	private int checkHeight() throws CodeGenException {
		
		int height = machine.getHeight();
		
		// The limit comes from Config, and a height equal to it passes.
		if (height > Config.getInstance().getMaxNesting()) {
			CodeGenException exception = new CodeGenException("M1021: Nesting for this backend must not be > than 3.");
			exception.setErrorCode(1021);
			throw exception;  
		}
		return height;
	}	
	
	/**
	 * Get depth in hierarchy:
	 * <ul>
	 * <li>0 = root level</li>
	 * <li>etc.</li>
	 * </ul>
	 * @param state State to investigate
	 * @return 0=root level, etc.
	 */
	private int stateDepth(State state) {
		// Walks parent links until a state without parent is reached, and the number of steps is
		// the depth. Example: a substate of a root-level composite has one parent, so its depth is
		// 1, while a root-level state has depth 0.
		int count=0;
		int depth = 1;
		State test = state;
		do {
			if (test.getParent() != null) {
				count++;
				test = test.getParent();
			} else {
				depth = 0;
			}	
		} 	while (depth!=0);
		// return the depth
		return count;
	}
	
	private void checkHierarchy() throws CodeGenException {

		
		// start walker for structural checks
		HierarchyVisitor visitor = new BorderChecker();
		HierarchyWalker walker = new HierarchyWalker(visitor);
		// The walk starts at the default state of the hierarchy, and BorderChecker is applied to
		// the states visited.
		walker.walk(machine.getHierarchy().getDefaultState(),machine);

	}

	/**
	 * For a state named "root", its default must be a direct child of it. For other composites and
	 * for region states, the default and its target must share a parent. Simple states pass
	 * unchecked.
	 */
	private class BorderChecker implements HierarchyVisitor {

		@Override
		public boolean visit(State state, StateMachine stateMachine) throws CodeGenException {
			
			// Region states get their own branch because their display name and parent come from
			// the region.
			boolean isTransition = (state instanceof TransitionState);

			if ((state.getDisplayName().equals("root"))) {
				State init = stateMachine.getDefaultOf(state);
				if (init == null) {
					throw new CodeGenException("M2021: Error, can't determine the default state (parent = " + state.getDisplayName() + ")");
				} else {
					if (!init.getParent().equals(state)) {
						throw new CodeGenException("M2010: Error, transition to init state in state " + state.getDisplayName() + " crosses state borders!");
					}
				}
			} else {
				if (state.isComposite() && !(isTransition)) {
					State init = stateMachine.getDefaultOf(state);
					State target = stateMachine.getDefaultTarget(state);
					if ((init==null) || (target==null)) {
						throw new CodeGenException("M2021: Error, can't determine the default state (parent = " + state.getDisplayName() + ")");
					} else {
						if (!init.getParent().equals(target.getParent())) {
							throw new CodeGenException("M2010: Error, transition to init state in state " + state.getDisplayName() + " crosses state borders!");
						}
					}
				} else {
					if (isTransition) {
						State init = stateMachine.getDefaultOf(state);
						State target = stateMachine.getDefaultTarget(state);
						if ((init==null) || (target==null)) {
							throw new CodeGenException("M2021: Error, can't determine the default state (parent = " + state.getParent().getDisplayName() + " / " + state.getDisplayName() + ")");
						} else {
							if (!init.getParent().equals(target.getParent())) {
								throw new CodeGenException("M2010: Error, transition to init state in region " + state.getDisplayName() + " crosses state borders!");
							}
						}
					}
				}
			}
			// Always true, since this visitor reports problems only by throwing.
			return true;
		}		
	}
}
