package statediagram.output;

import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.output.InstanceAccess.AccessKind;
import statediagram.simulator.EventNamer;

/** The code fragments a C generator writes; every method returns text. */
public interface LanguageSyntax {

	/**
	 * Opens a switch on the given value; endSwitch receives the same value.
	 */
	String beginSwitch(String switchValue);

	String endSwitch(String switchValue);

	/** Prefix of calls to the functions of nested machines. */
	String callPrefix();

	String caseLabel(State state, StateMachine machine);

	String endCase(String source);

	String commentOpen();

	String commentClose();

	String separator();

	/** The state variable as reached through the given access. */
	String stateVarName(AccessKind usedInstanceAccess);

	/** The operator that reaches a member of the instance. */
	String memberAccessor();

	/** Name of the instance data parameter or variable. */
	String instanceVarName();

	/** The instance as reached through the given access, ending in its member operator. */
	String instanceRef(AccessKind usedInstanceAccess);

	/** Name of the event parameter of the machine function. */
	String msgName(String diagramName);

	/** The instance as first argument of a call, or "" when the instance is not passed. */
	String instanceArgPrefix(boolean addComma);

	/** A trace call for the event, or null when tracing is off. */
	String traceEventCall(Event event, String diagramName, EventNamer namer);

	String externQualifier();

	String entryCode(State state);

	String exitCode(State state);

	String doActivityCode(State state);

	String validationHandlerCall(String firstArg, String secondArg, String handlerPrefix);

	/** Parameter list, with its closing parenthesis, of a nested machine's function. */
	String functionSignature(String diagramName, NestedStateMachine originatingMachine);

	/** Argument list of a call to a nested machine's function. */
	String functionArgs(String diagramName, NestedStateMachine originatingMachine, boolean recursionCase);

	/** Type of the "event consumed" flag, followed by a space. */
	String consumedFlagType(String name);

	String consumedFlagPrefix(String name);

	/**
	 * Picks the access kind that a state's code is written with; isDoActivity is true for
	 * do-activity code.
	 */
	AccessKind instanceAccessKind(StateMachine machine, State state, boolean isDoActivity);

	String passThrough(String stimulus);

	String caseLabelFor(State state, StateMachine machine);

	/** A trace call for an event value, or null when tracing is off. */
	String traceEventForInt(int eventValue);

	String openBrace();

	String closeBrace();

	/** Declaration of the local "event consumed" flag with its start value. */
	String consumedAssignment(String consumedFlagName, EventResult evResult);

	/** Call of a nested machine's function that adds its result to the flag. */
	String eventConsumedCall(StateMachine machine, NestedStateMachine nested, String stimulus);

	/**
	 * Returns a text to put before generated declarations; noPrefix returns the one used when none
	 * is wanted.
	 */
	String staticPrefix();

	String noPrefix();
}
