package statediagram.output.c;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.ea.Attribute;
import statediagram.ea.Operation;
import statediagram.output.util.StateNumberer;
import statediagram.output.CodeWriter;
import statediagram.output.LanguageSyntax;

public class HeaderWriter extends GeneratorBase {

    final static String INST_ID_NAME = "inst_id";
    final static String INST_ID_TYPE_SUFFIX = "_INST_ID_T";

    public HeaderWriter(Generator owner) {
        super(owner);
    }

    public void writeHeader(String diagramName, FileWriter file, String inputFileName, StateMachine diagramRoot) throws CodeGenException {
        CodeWriter out = new CodeWriter();
        out.setWriter(file);
        CLanguageSyntax lang = new CLanguageSyntax();
        owner.writeCommonHeaders(out, lang);
        out.writeLine("/* This file is generated from " + inputFileName + " - do not edit manually*/");
        out.writeLine("/* Generated on: " + Config.instance().generationDate() +
                Config.instance().generationTime() + " */\n\n");

        out.writeLine("#ifndef __" + diagramName.toUpperCase() + "_H__");
        out.writeLine("#define __" + diagramName.toUpperCase() + "_H__");
        out.writeLine("#include \"" + diagramName + "_ext.h\"");

        writeHeaderBody(out, diagramName, lang, diagramRoot);

        out.writeLine("\n#endif");
    }

    private void writeHeaderBody(CodeWriter out, String diagramName, LanguageSyntax lang, StateMachine diagramRoot) throws CodeGenException {
        out.writeLine("");
        out.writeLine("");
        out.writeLine("/* Header to define simple data types */");
        out.writeLine(Config.instance().simpleTypesHeader());

        out.writeLine("");
        out.writeLine("/* State definitions */");
        out.writeLine("typedef enum{");
        List<String> stateNames = diagramRoot.stateNames(true);
        if (Config.instance().isNumberedStates() == true) {
            try {
                StateNumberer numberer = new StateNumberer(stateNames.size() + 1, Config.instance().stateNumberStart());
                int i = 0;
                for (String s : stateNames) {
                    out.writeLine(out.indent(1) + s + " = " + numberer.numberFor(i++) + ",");
                }
                out.writeLine(out.indent(1) + "__" + diagramName.toUpperCase() + "_LAST_STATE__ = " + numberer.numberFor(i++));
            } catch (Exception ex) {
                throw new CodeGenException("Internal error during creation of the state enum. Submit a bug report");
            }
        } else {
            for (String s : stateNames) {
                out.writeLine(out.indent(1) + s + ",");
            }
            out.write(out.indent(1) + "__" + diagramName.toUpperCase() + "_LAST_STATE__");
        }
        out.writeLine("} " + diagramName.toUpperCase() + "_STATES_T;");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("/* Predefined types required by the codegen. You can provide your own  */");
        out.writeLine("/* definitions by setting the following define somewhere in your built env. */");
        out.writeLine("#ifndef __PROVIDE_OWN_" + diagramName.toUpperCase() + "_STATEMACHINE_TYPES__");
        out.writeLine(out.indent(1) + "typedef " + Config.instance().basicType() + " " + diagramName.toUpperCase() + "_ENTRY_FLAG_T;");
        out.writeLine(out.indent(1) + "typedef " + diagramName.toUpperCase() + "_STATES_T " + diagramName.toUpperCase() + "_STATEVAR_T;");
        out.writeLine(out.indent(1) + "typedef " + Config.instance().basicType() + " " + diagramName.toUpperCase() + INST_ID_TYPE_SUFFIX + ";");
        out.writeLine(out.indent(1) + "typedef " + Config.instance().basicType() + " " + lang.consumedFlagType(diagramName) + ";");
        if (new EventDeclarationFactory().createDeclaration() instanceof DefineEventDeclaration) {
            String evType = Config.instance().properties().getProperty("EventTypeInCaseOfDefine");
            out.writeLine(out.indent(1) + "typedef " + evType + " " + diagramName.toUpperCase() + "_EVENT_T;");
        }
        out.writeLine("#endif");

        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");

        out.writeLine("/* Instance data definition of state machine */");
        out.writeLine("typedef struct{");
        State rootInitial = diagramRoot.initialState(diagramRoot.topLevel().rootState());
        out.writeLine(out.indent(1) + diagramName.toUpperCase() + "_ENTRY_FLAG_T " + entryFlagName(rootInitial) + ";");
        out.writeLine(out.indent(1) + diagramName.toUpperCase() + "_STATEVAR_T stateVar;");
        String instanceFields = owner.instanceDataFields(diagramName, diagramRoot.topLevel().rootState(), diagramRoot, diagramName.toUpperCase() + "_STATEVAR_T ", ";\n");
        out.write(out.indent(instanceFields, 1, false));
        out.writeLine(out.indent(1) + "/* Start of user defined attributes */");
        List<Attribute> users = Config.instance().userAttributes();
        for (Attribute a : users) {
            out.writeLine(out.indent(1) + a.type + " " + a.name + ";");
        }
        out.writeLine(out.indent(1) + "/* End of user defined attributes */");
        out.writeLine(out.indent(1) + diagramName.toUpperCase() + INST_ID_TYPE_SUFFIX + " " + INST_ID_NAME + ";");
        out.writeLine("} " + diagramName.toUpperCase() + "_INSTANCEDATA_T;");

        out.writeLine("");
        out.writeLine("/* Helper to initialize the machine's instance data */");
        out.writeLine("#define " + diagramName.toUpperCase() + "_INSTANCEDATA_INIT {\\");
        out.writeLine(out.indent(1) + "1," + "\\");
        State rootInit = diagramRoot.initialState(diagramRoot.topLevel().rootState());
        String stateVarInit = "(" + diagramName.toUpperCase() + "_STATEVAR_T) " + rootInit.enumName() + " /* set init state of top state */" + "," + "\\\n";
        stateVarInit += stateVarInitCode(diagramName, diagramRoot.topLevel().rootState(), diagramRoot);
        stateVarInit = out.indent(stateVarInit, 1, false);
        out.write(stateVarInit);
        for (Attribute a : users) {
            out.writeLine(out.indent(1) + a.defaultValue + " /* init for user defined attribute " + a.name + " */" + "," + "\\");
        }
        out.write(out.indent(1) + "0 /* instance id */ ");
        out.writeLine("} ");

        out.writeLine("");
        out.writeLine("");

        if (!Config.instance().userFunctions.isEmpty()) {
            out.writeLine("/* user defined functions */");
        	}
        for (Operation op : Config.instance().userFunctions) {
            out.write(op.returnType() + " " + op.name() + "(");
            if (op.parameters().isEmpty()) {
                out.writeLine("void);");
                out.writeLine("");
            } else {
                Iterator<Attribute> iter = op.parameters().iterator();
                while (iter.hasNext()) {
                    Attribute p = iter.next();
                    out.write(p.type + " " + p.name);
                        if (iter.hasNext()) {
                        out.write(", ");
                    	}
                	}
                out.writeLine(");");
                out.writeLine("");
            	}
        	}
        if (!Config.instance().userFunctions.isEmpty()) {
            out.writeLine("/* end user defined functions */");
        	}

        if (diagramRoot.topLevel().hasHistory()) {
            out.writeLine("/* Helper(s) to reset history */");
            out.write(resetHistoryMacros(diagramName, diagramRoot.topLevel().rootState(), diagramRoot));
	}

        if (Config.instance().hasChangeStateFunction() == false) {
            out.writeLine("");
            out.writeLine("/*Prototypes for the change state function*/");
            out.write(changeStatePrefix() + diagramName.toLowerCase() + "ChangeToState(" + instanceParam(diagramName, true, lang) + diagramName.toUpperCase() + "_STATES_T state);\n");
            out.write(changeStateDecls(diagramName, diagramRoot.topLevel().rootState(), diagramRoot, lang));
	}
        out.writeLine("");
        out.writeLine("/*Prototype of the state machine function */");
        out.writeLine(stateMachineFunctionDecl(lang,diagramName));
        out.writeLine("");
        out.writeLine("");
        out.writeLine("/*Prototoye of the reset machine function */");
        out.writeLine("void " + diagramName + "ResetMachine(" + instanceParameter(diagramName, lang, true) + ");");

        if (diagramRoot.topLevel().hasHistory() == true) {
            out.writeLine("");
            out.writeLine("// Helper(s) to reset history");
            out.write(resetHistoryDecls(out, 0, diagramName, diagramRoot.topLevel().rootState(), diagramRoot, lang));
	}
        out.writeLine("");
        out.write("// Helper(s) to find out if the machine is in a certain state\n");
        out.write(stateCheckDecls(out, 0, diagramName, diagramRoot, lang));
        out.writeLine("");
        out.writeLine("");
        out.writeLine("/* Macros to test if the machine is in a certain state. */");
        for (State s : diagramRoot.topLevel().allStates()) {
            if (s.isHidden()) {
                continue;
            	}
            List<State> path = new ArrayList<State>();
            diagramRoot.topLevel().pathTo(s, path);
            String macro = "#define " + diagramName.toUpperCase() + "_IS_IN_" + s.name().toUpperCase() + "(instance)((";
            for (int i = 0; i < (path.size() - 1); ++i) {
                String varPrefix = "stateVar";
                if (path.get(i).parent() != diagramRoot.topLevel().rootState()) {
                    varPrefix += path.get(i).parent().name();
                	}
                macro += "((&instance)->" + varPrefix + "==" + path.get(i).enumName() + ")";
                if (i < path.size() - 2) {
                    macro += "&&";
                	}
            	}
            macro += ") ? (1U) : (0U))";
            out.writeLine(macro);
        	}

        out.writeLine("");
        out.writeLine("");
        out.writeLine("/* Helper returning the innermost active state.*/");
        out.writeLine(diagramName.toUpperCase() + "_STATES_T " + diagramName + "GetInnermostActiveState(" + instanceParameter(diagramName, lang, false) + ");");

	}
    
    public String stateMachineFunctionDecl(LanguageSyntax lang, String diagramName) {
        return returnTypePrefix(lang,diagramName) + diagramName + "(" + functionParameters(diagramName, lang) + ");";
    }

    private String returnTypePrefix(LanguageSyntax lang, String diagramName) {
        String result = "";
        if(Config.instance().returnEventProcessed()) {
            result = lang.consumedFlagType(diagramName);
        }
        String usePrefixHeader = Config.instance().stateMachinePrefixHeader();
        if((result.length() != 0) && (usePrefixHeader.length() != 0)) {
            System.out.println("Warning: conflicting configuration flags");
            System.out.println("Both flags ReturnEventProcessed and StateMachineFunctionPrefixHeader are set.");
            System.out.println("This might be wanted. But if not set ReturnEventProcessed to 'No' or StateMachineFunctionPrefixHeader to an empty string");
            System.out.println("ReturnEventProcessed has priority");
            return result;
        }
        if(result.length() != 0) {
            return result;
        }
        else {
            return usePrefixHeader + " ";
        }
    }

    private String resetHistoryMacros(String diagramName, State state, StateMachine machine) {
        String result = "";
        List<State> composites = machine.topLevel().childStates(state, false);
        for (State s : composites) {
            if (s.historyEntries().isEmpty()) {
                continue;
            	}
            State entryState = machine.historyTarget(s);
            String prefix = "stateVar";
            result += "#define " + diagramName.toUpperCase() + "_RESET_HISTORY_" + s.name().toUpperCase() + "(instance)" +
                    " ((&instance)->" + prefix + s.name() + "=" + entryState.enumName() + ")" + "\n";
            result += resetHistoryMacros(diagramName, s, machine);
        	}
        return result;
	}

    private String changeStateDecls(String diagramName, State state, StateMachine machine, LanguageSyntax lang) {
        String result = "";
        List<State> composites = machine.topLevel().childStates(state, false);
        for (State s : composites) {
            if (s.historyEntries().isEmpty()) {
                continue;
            	}
            result += changeStatePrefix() + diagramName.toLowerCase() + "ChangeToState" + s.name() + "(" + instanceParam(diagramName, true, lang) + diagramName.toUpperCase() + "_STATES_T state);\n";
            result += changeStateDecls(diagramName, s, machine, lang);
        	}
        return result;
    	}

    private String stateVarInitCode(String diagramName, State root, StateMachine machine) throws CodeGenException {
        String result = "";
        List<State> composites = machine.topLevel().childStates(root, false);

        for (State s : composites) {
            if (s.isComposite()) {
                State initState = machine.initialState(s);
                result += "(" + diagramName.toUpperCase() + "_STATEVAR_T) " + initState.enumName() + " /* set init state of " + s.enumName() + " */" + "," + "\\\n";
                result += stateVarInitCode(diagramName, s, machine);
            	} else if (s.hasNestedMachines()) {
                Iterator<NestedStateMachine> iter = s.nestedMachines().iterator();
                while (iter.hasNext()) {
                    NestedStateMachine inner = iter.next();
                    if (s.equals(inner.owner())) {
                        State initState = inner.initialState(inner.topLevel().rootState());
                        result += "(" + diagramName.toUpperCase() + "_STATEVAR_T) " + initState.enumName() + " /* set init state of " + inner.name() + " */" + "," + "\\\n";
                    	} else {
                        System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
			}
                    result += stateVarInitCode(diagramName, inner.topLevel().rootState(), inner);
                	}
            	}
	}
        return result;
	}

    private String stateCheckDecls(CodeWriter out, int nestingLevel, String diagramName, StateMachine diagramRoot, LanguageSyntax lang) {
        String result = "";
        Config conf = Config.instance();
        for (State s : diagramRoot.topLevel().allStates()) {
            if (s.isHidden()) {
                continue;
            	}
            String decl = out.indent(nestingLevel) + conf.stateCheckReturnType() + " " + diagramName + "IsIn" + s.name() + "(" + instanceParameter(diagramName, lang, false) + ");\n";
            result += decl;

            if (s.hasNestedMachines()) {
                Iterator<NestedStateMachine> iter = s.nestedMachines().iterator();
                while (iter.hasNext()) {
                    result += stateCheckDecls(out, nestingLevel, diagramName, iter.next(), lang);
                	}
            	}
	}
        return result;
	}

    private String changeStatePrefix() {
        return Config.instance().properties().getProperty("ChangeStateFunctionPrefixHeader") + " ";
	}

    private String resetHistoryDecls(CodeWriter out, int nestingLevel, String diagramName, State state, StateMachine machine, LanguageSyntax lang) {
        String result = "";
        List<State> composites = machine.topLevel().childStates(state, false);
        for (State s : composites) {
            if (s.historyEntries().isEmpty()) {
                continue;
            	}
            String decl = out.indent(nestingLevel) + "void " + diagramName + "ResetHistory" + s.name() + "(" + instanceParameter(diagramName, lang, true) + ");\n";
            result += decl;
            result += resetHistoryDecls(out, nestingLevel, diagramName, s, machine, lang);
        	}
        return result;
    }

    private String instanceParam(String diagramName, boolean useComma, LanguageSyntax lang) {

        if(Config.instance().usePointers()) {
            String result = diagramName.toUpperCase() + "_INSTANCEDATA_T *" + lang.instanceVarName();
            if(useComma) {
                result += ", ";
            }
            return result;
        }
        return "";
    }
}
