/*
 * Builds C-specific snippets of generated code as strings for the generic writers to splice in:
 * switch and case scaffolding, comment markers, references to the instance and state variable,
 * function signatures with matching call arguments, trace calls and state action text. Most
 * results read the shared Config singleton on every call, so the output follows settings such as
 * pointer use, const instance, user data type and tracing. instanceVarName and instanceRef
 * underlie the state-variable, validation-handler and argument snippets. functionSignature and
 * functionArgs must stay in step so that parameters and arguments line up. The single CodeWriter
 * field is used only for indentation in endSwitch.
 */
package statediagram.output.c;

import codegen.Config;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.output.EventResult;
import statediagram.output.InstanceAccess.AccessKind;
import statediagram.output.LanguageSyntax;
import statediagram.simulator.EventNamer;

public class CLanguageSyntax implements LanguageSyntax {
    
    CodeWriter output = new CodeWriter();
    
    @Override
    public String beginSwitch(String switchValue) {
        // The state-variable reference is prefixed to switchValue, so with pointers on and
        // switchValue "Sub" the result is "switch (instanceVar->stateVarSub) {".
        return "switch (" + stateVarName(AccessKind.NONE) + switchValue + ") {";
    }

    @Override
    public String endSwitch(String switchValue) {
        String result = "";
        result += output.indent(1) + "default:\n";
        // A configured default block is indented two levels under the default label. When it is
        // null, a placeholder comment fills the branch before its break.
        String defaultCases = Config.instance().defaultCode();
        if(defaultCases != null) {
            result += output.indent(defaultCases, 2, false) + "\n";
        }
        else {
            result += output.indent(2) + commentOpen() + " Intentionally left blank" + commentClose() + "\n";
        }
        result += output.indent(1) + "break;\n";
        result += "} " + commentOpen() + " end switch " + switchValue + commentClose();
        return result;
        
    }

    @Override
    public String callPrefix() {
        return "";
    }

    @Override
    public String caseLabel(State state, StateMachine machine) {
        // The machine argument is ignored; only the state's enum name forms the label.
        return "case " + state.enumName() + ":";
    }

    @Override
    public String endCase(String source) {
        return "break; " + commentOpen() + " end of case " + source + " " + commentClose();
    }

    @Override
    public String commentOpen() {
        return "/*";
    }

    @Override
    public String commentClose() {
        return " */";
    }

    @Override
    public String separator() {
        return " ";
    }

    @Override
    public String stateVarName(AccessKind usedInstanceAccess) {
        // Without pointers, instanceRef(NONE) is "instanceVar.", so the result is
        // "instanceVar.stateVar".
        return instanceRef(usedInstanceAccess) + "stateVar";
    }
    
    @Override
    public String memberAccessor() {
        if (Config.instance().usePointers())
            return "->";
        else
            return ".";
    }

    @Override
    public String instanceVarName() {
        // With a named instance and suffix "motor", the result is "instanceVarMotor". The suffix
        // must be non-empty, or charAt(0) throws.
        String result = "instanceVar";
        if(Config.instance().isInstanceNamed()) {
            String suffix = Config.instance().instanceVarSuffix();
            result += Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1);
        }
        return result;
    }

    @Override
    public String instanceRef(AccessKind usedInstanceAccess) {
        
        // AMPERSAND_COPY in pointer mode takes the address of the Copy variable, giving
        // "(&instanceVarCopy)->". NONE uses the instance itself. Every other kind uses the Copy
        // pointer. Without pointers, both copy kinds give "instanceVarCopy.".
        if(usedInstanceAccess.equals(AccessKind.AMPERSAND_COPY)) {
            if (Config.instance().usePointers()) {
                return "(&" + instanceVarName() + "Copy)->";
            } else {
                return instanceVarName() + "Copy" + ".";
            }
        }
        else if(usedInstanceAccess.equals(AccessKind.NONE)) {
            if (Config.instance().usePointers()) {
                return instanceVarName() + "->";
            } else {
                return instanceVarName() + ".";
            }
        }
        else {
            // Copy
            if (Config.instance().usePointers()) {
                return instanceVarName() + "Copy->";
            } else {
                return instanceVarName() + "Copy" + ".";
            }
        }
        
    }
    
    @Override
    public String msgName(String diagramName) {
        // Only the value "yes", in any case, prefixes the diagram name. Any other value gives the
        // plain name "msg".
        if(Config.instance().properties().getProperty("PrefixMsgWithMachineName").equalsIgnoreCase("yes")) {
            return diagramName + "Msg";
        }
        else {
            return "msg";
        }        
    }

    @Override
    public String instanceArgPrefix(boolean addComma) {
        // Only in pointer mode is the instance passed as an explicit argument; otherwise nothing
        // is emitted, not even the comma.
        if (Config.instance().usePointers()) {
            String arg = instanceVarName();
            if (addComma) {
                arg += ",";
            }
            return arg;
        }
        return "";
    }
    
    @Override
    public String traceEventCall(Event event, String diagramName, EventNamer namer) {
        // Returns null rather than an empty string when tracing is off, so callers must check for
        // it. The "U" suffix makes the event number an unsigned C literal.
        if(Config.instance().isTraceEnabled()) {
            String msg = namer.nameOf(event, diagramName);
            return "TraceEvent(" + msg + "U);"; 
        }
        else {
            return null;
        }
    }

    @Override
    public String externQualifier() {
        return "";
    }

    @Override
    public String entryCode(State state) {
        String result = "";
        // A null state, or one with no entry action, yields an empty string; otherwise the action
        // text gets a trailing newline.
        if(state != null && state.hasEntry()) {
            result = state.entryAction() + "\n";
        }
        return result;
    }

    @Override
    public String exitCode(State state) {
        String result = "";
        if(state != null && state.hasExit()) {
            result = state.exitAction() + "\n";
        }
        return result;
    }

    @Override
    public String doActivityCode(State state) {
        String result = "";
        if(state != null && state.hasDoActivity()) {
            result = state.doActivityAction() + "\n";
        }
        return result;
    }

    
    @Override
    public String validationHandlerCall(String firstArg, String secondArg, String handlerPrefix) {
        // With prefix "foo" in pointer mode, this yields "fooValidationHandler(a, b,
        // instanceVar->inst_id);".
        return handlerPrefix + "ValidationHandler(" + firstArg + ", " + secondArg + ", " + instanceRef(AccessKind.NONE) + HeaderWriter.INST_ID_NAME + ");";
    }

    @Override
    public String functionSignature(String diagramName, NestedStateMachine originatingMachine) {
        String signature = "";
        // In const mode a read-only instance pointer comes before the writable Copy pointer;
        // otherwise only the Copy pointer is declared. The opening parenthesis is left to the
        // caller, and the result ends with ")".
        if(Config.instance().isConstInstance()) {
            signature = signature + "const " + diagramName.toUpperCase() + "_INSTANCEDATA_T * const " + instanceVarName() + ", " + diagramName.toUpperCase() + "_INSTANCEDATA_T *" + instanceVarName() + "Copy, ";
            }
        else {
            signature = signature + diagramName.toUpperCase() + "_INSTANCEDATA_T *" + instanceVarName() + "Copy, ";
        }
        String useType = Config.instance().userDataType();
        // An empty user data type means the event itself is passed, typed <NAME>_EVENT_T and named
        // by msgName. Otherwise a pointer to the user type named userData is passed.
        if(useType.length() == 0) {
            signature = signature + diagramName.toUpperCase() + "_EVENT_T " + msgName(diagramName) + ")";
        }
        else {
            signature = signature + useType + " *userData)";
        }
        return signature;
    }

    @Override
    public String functionArgs(String diagramName, NestedStateMachine originatingMachine, boolean recursionCase) {
        String args = "";
        // The arguments mirror functionSignature's parameter order. With no recursion, no const
        // mode and no user data type, diagram "m" gives "&instanceVarCopy, msg".
        String prefix = "&";
        // In some statemachines, we need to call an embedded state machine with
        // the same instance data (no copy)
        if(recursionCase){
            prefix = "";
        }
        if(Config.instance().isConstInstance()) {
            args += instanceVarName() + ", " + prefix + instanceVarName() + "Copy, ";
        }
        else {
            args += prefix + instanceVarName() + "Copy, ";
        }        
        if(Config.instance().userDataType().length() == 0) {
            args += msgName(diagramName);
            }
        else {
            args = args + "userData";
        }
        return args;
    }

    
    @Override
    public String consumedFlagType(String name) {
        return name.toUpperCase() + "_EV_CONSUMED_FLAG_T ";
    }

    @Override
    public String consumedFlagPrefix(String name) {
        return "";
    }

    @Override
    public AccessKind instanceAccessKind(StateMachine machine, State state, boolean isDoActivity) {
        // Top-level machines address the instance directly. Nested machines go through the copy:
        // do-activities use COPY and everything else uses AMPERSAND_COPY.
        if(!machine.isNested()) {
            return AccessKind.NONE;
        }
        else {
            if(isDoActivity) {
                return AccessKind.COPY;
            }
            else {
                return AccessKind.AMPERSAND_COPY;
            }
        }
    }

    @Override
    public String passThrough(String stimulus) {
        return stimulus;
    }

    @Override
    public String caseLabelFor(State state, StateMachine machine) {
        // Delegates to caseLabel, discarding the machine.
        return caseLabel(state, null);
    }

    @Override
    public String traceEventForInt(int eventValue) {
        if(Config.instance().isTraceEnabled()) {
            return "TraceEvent(" + eventValue + "U);";
        }
        else {
            return null;
        }
    }

    @Override
    public String openBrace() {
        return "{";
    }

    @Override
    public String closeBrace() {
        return "}";
    }

    @Override
    public String consumedAssignment(String consumedFlagName, EventResult evResult) {
        // For name "m" this gives "M_EV_CONSUMED_FLAG_T  evConsumed = <value>;", with a double
        // space because the type string ends in a space.
        return consumedFlagType(consumedFlagName) + "evConsumed = " + evResult.value() + ";";
    }

    @Override
    public String eventConsumedCall(StateMachine machine, NestedStateMachine nested, String stimulus) {
        // When the calling machine is itself nested, the Copy pointer is passed on without "&", so
        // the embedded machine works on the same copy. The callee's result is OR-ed into
        // evConsumed. stimulus serves both as the function-name prefix and as the diagram name for
        // functionArgs.
        boolean recursionCase = false;
        if(machine instanceof NestedStateMachine) {
            recursionCase = true;
        }
        
        return "evConsumed |= " + callPrefix() + stimulus + nested.name() + "(" +
                functionArgs(stimulus,nested,recursionCase) + ");";
    }

    @Override
    public String staticPrefix() {
        return "static ";
    }

    @Override
    public String noPrefix() {
        return "";
    }
 }
