package statediagram.cpp;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.output.CodeWriter;
import statediagram.output.EventResult;
import statediagram.generator.InstanceAccess;
import statediagram.generator.LanguageSyntax;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;

public class CppStateMachineWriter extends InstanceAccess {

    public CppStateMachineWriter(StateMachine machine, String className) {
        super(machine);
        this.className = className;
    }

    public void writeEventEnum(String className, FileWriter fw, String sourceName, StateMachine machine){
        fileWriter = fw;
        int nestingLevel = 0;
        LanguageSyntax langSyntax = new CppNames();
        Config config = Config.getInstance();
        String generationSuffix = config.getGenerationSuffix();

        CodeWriter cWriter = new CodeWriter();
        cWriter.open(fw);
        GuardWriter guard = new GuardWriter();
        writeFileHeader(cWriter,langSyntax);
	    cWriter.writeLine(langSyntax.getCommentStart()+
			      " This file is generated from "+
			      sourceName+
			      " - do not edit manually "+
			      langSyntax.getCommentEnd());
	    cWriter.writeLine(langSyntax.getCommentStart()+" Generated on: "+
			      Config.getInstance().getDate()+
			      generationSuffix+" */\n\n");
	    guard.openGuard(cWriter, className.toUpperCase()+guard.getGuardSuffix()+"_EXT");
	    cWriter.writeLine("");

        if(config.isUseStandardTypes()) {
            cWriter.writeLine("#include <cstdint>");
            cWriter.writeLine("");
        }

	    cWriter.writeLine("// Events which can be sent to the state-machine");
	    Collection<String> events = new LinkedHashSet<String>();
	    Iterator<String> eventIter;

	    Set<Event> machineEvents = machine.getEvents();
	    for (Event e: machineEvents) {
            if((e.getName() != null)&&(e.getName().compareTo("")!=0) && (! e.isIgnored()) ) {
                    events.add(e.getName());
            }
        }

	    eventIter = events.iterator();

	    boolean foundNoMessage = false;

        int firstEventValue = Integer.parseInt(config.getProperties().getProperty("EventFirstValue"));

	    // print enum declaration
	    boolean firstVal = true;

        guard.openNamespace(cWriter, nestingLevel);


        if(config.isEnumClass()) {
            String type = config.getEventEnumBase();
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "enum class " + className.toUpperCase() + "_EVENT_T : " + type + " {");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "enum " + className.toUpperCase() + "_EVENT_T {");
        }
	    while(eventIter.hasNext()) {
		    String sEvent = eventIter.next();

		    if(sEvent.compareTo(className.toUpperCase()+"_NO_MSG") == 0) {
                foundNoMessage = true;
		    }

		    if (firstVal) {
			    cWriter.writeLine(cWriter.indent(nestingLevel + 3) + sEvent + "=" + firstEventValue + "U,");
			    firstVal = false;
		    } else {
			    cWriter.writeLine(cWriter.indent(nestingLevel + 3) + sEvent + ",");
		    }
	    }

	    if(!foundNoMessage) {
		    cWriter.writeLine(cWriter.indent(nestingLevel + 3) +
				    className.toUpperCase()+"_NO_MSG");
	    }

	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "};\n");
	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine("");

        guard.closeNamespace(cWriter, nestingLevel);

	    cWriter.writeLine("\n#endif");
    }

    /**
     * writes the header and public declarations/prototypes
     * defines the states and events in a state machine and the
     * types as well as the basic execution model of steps
     */
    public void writeHeader(String className, FileWriter fw, String sourceName, StateMachine machine) {
        fileWriter = fw;
        int nestingLevel = 0;
        LanguageSyntax langSyntax = new CppNames();
        Config config = Config.getInstance();
        String generationSuffix = config.getGenerationSuffix();

        CodeWriter cWriter = new CodeWriter();
        cWriter.open(fw);
        GuardWriter guard = new GuardWriter();
        writeFileHeader(cWriter,langSyntax);

	    cWriter.writeLine(langSyntax.getCommentStart()+" This file is generated from "+
			      sourceName+" - do not edit manually "+langSyntax.getCommentEnd());
	    cWriter.writeLine(langSyntax.getCommentStart()+
			      " Generated on: "+Config.getInstance().getDate()+
			      generationSuffix+" */\n\n");
	    guard.openGuard(cWriter, className.toUpperCase()+guard.getGuardSuffix());
	    cWriter.writeLine("");

        if(config.isGenerateDot()) {
            try {
                cWriter.writeLine(this.toDot(machine));
            } catch (Exception ex) {
                cWriter.writeLine("/* Error - could not create dot representation of the machine */");
            }
        }

        if(config.isUseStandardTypes()) {
            cWriter.writeLine("#include <cstdint>");
            cWriter.writeLine("#include <string>");

        }

	    cWriter.writeLine("#include \""+className+"_ext.h\"");

        if(Config.getInstance().usesFactory()) {

            String headerFile = Config.getInstance().getBaseHeader();
            if(! headerFile.isEmpty())
            {
                cWriter.writeLine("#include \"" + headerFile + ".h\"");
            }

            cWriter.writeLine("#include \""+className+"Factory.h\"");

            if(config.hasSingleStateHeader()) {
                cWriter.writeLine("#include \""+className+"State.h\"");
            } else {
                Set<State> machineStates = machine.getStates(true);
                for(State st : machineStates) {
                    if(st.getName() != null) {
                        cWriter.writeLine("#include \"" + st.getName() + "State.h\"");
                    }
                }
            }
        }

        if(!config.getBaseClass().isEmpty()) {
            cWriter.writeLine("#include \"" + config.getBaseClass() + ".h\"");
        }

        nestingLevel = guard.openNamespace(cWriter,nestingLevel);

        if(!config.getBaseClass().isEmpty()) {
            cWriter.writeLine(cWriter.indent(nestingLevel) + "class " + className + ": public " +
                config.getBaseClass());
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel) + "class " + className);
        }

	    cWriter.writeLine(cWriter.indent(nestingLevel) + "{");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "public:");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "explicit " + className + "(void);");
        if(Config.getInstance().usesFactory())
        {
	        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "explicit " + className + "(" + className +"Factory* ptr);");
        }

	    cWriter.writeLine("");

        String destructor = destructorText(true);
        if(destructor.length() != 0) {
            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + destructor + "();");
        }

	    cWriter.writeLine("");

        if(config.usesEventParameter()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
                langSyntax.getTypePrefix(className) +
                "processEvent(const " + className.toUpperCase() + "_EVENT_T msg);");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
                    langSyntax.getTypePrefix(className) + "processEvent(void);");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "void initialize();");
	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Helper(s) to reset history");
	    cWriter.write(resetHistoryDeclarations(cWriter, nestingLevel + 2, className,
						       machine.getHierarchy().getTop(),machine));
        cWriter.writeLine("");
	    cWriter.write(cWriter.indent(nestingLevel + 2) + "// Helper(s) to find out if the machine is in a certain state\n");
        cWriter.write(isInDeclarations(cWriter,nestingLevel+2,className,machine));
	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
			      "// Helper returning the innermost active state id.");
        if(config.isEnumClass()) {
            String type = config.getStateEnumBase();
            cWriter.writeLine(cWriter.indent(nestingLevel+2) + "enum class States : " + type + " {");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "enum States{");
        }

        Set<State> machineStates = machine.getStates(true);

	    for(State st : machineStates) {

            if(st.getName() != null) {
	            cWriter.writeLine(cWriter.indent(nestingLevel + 3)+st.getName()+",");
            }
        }

	    cWriter.writeLine(cWriter.indent(nestingLevel + 3)+"NUM_STATES  // number of states in the machine");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "};");
	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "States  getInnermostActiveState(void) const;");
	    cWriter.writeLine("");
        cWriter.writeLine("");
        if(config.isUseStandardTypes()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Returns the state name as string");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "const std::string getNameByState(const States state) const;");
            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Returns the event as string");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "const std::string getNameByEvent(const " + className.toUpperCase() + "_EVENT_T evt) const;");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Returns the state name as string");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "const char* getNameByState(const unsigned short state) const;");
            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Returns the event as string");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "const char* getNameByEvent(const " + className.toUpperCase() + "_EVENT_T evt) const;");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + config.getMemberAccess());
	    String initFlagType = config.getInitFlagType();

	    cWriter.writeLine("");


        if(config.hasValidationHandler()) {
            cWriter.writeLine(cWriter.indent(nestingLevel+2) + "// Prototype of the validation handler.");
            cWriter.writeLine(cWriter.indent(nestingLevel+2) + "// You have to implement this function yourself and define your own");
            cWriter.writeLine(cWriter.indent(nestingLevel+2) + "// reaction if the validation fails.");
            cWriter.writeLine(cWriter.indent(nestingLevel+2) + "virtual void validationHandler(const States from, const States to) const=0;");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + initFlagType + " m_initialized;");
	    cWriter.writeLine("");

        if(Config.getInstance().usesFactory())
        {

            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "//states");

            machineStates = machine.getStates(true);

            for(State st : machineStates) {
                if(st.getName() != null) {
                    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + st.getName() + "State * m_" + st.getName().toLowerCase() + ";");
                }
            }

            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "//factory to create states");
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + className + "Factory* m_factory;");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + config.getStateVarAccess());
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// State variables");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "struct stateVarsT{");
	    writeStateVars(className,machine, nestingLevel + 2, cWriter);
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "};");
	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "stateVarsT stateVars;");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "stateVarsT stateVarsCopy;");

        if(!config.isStateChangeExternal()) {
            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Prototypes for the change state function");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "void changeToState(States state);");
	        cWriter.write(cWriter.indent(stateChangeDeclarations(className,
            	machine.getHierarchy().getTop(),
            	cWriter,machine),
                nestingLevel+2, false));
            cWriter.writeLine("");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine("");

	    writeMemberDeclarations(className,machine,config,cWriter,langSyntax, nestingLevel+2);

	    cWriter.writeLine(cWriter.indent(nestingLevel) + "};"); // end class

        guard.closeNamespace(cWriter, nestingLevel);
        cWriter.writeLine("");
	    cWriter.writeLine("#endif // __"+className.toUpperCase()+guard.getGuardSuffix()+"_H__");
    }

    /**
     * write variables to hold all possible states
     * @param parent name of the state machine class
     * @param machine state machine
     * @param nestingLevel indentation level
     * @param cWriter
     */
    protected void writeStateVars(String parent, StateMachine machine, int nestingLevel, CodeWriter cWriter) {
        cWriter.writeLine(cWriter.indent(nestingLevel+1) + "States stateVar;");

        String declarations = declareStateVars(parent,machine.getHierarchy().getTop(),machine,"States ",";\n");
        if(declarations.length() != 0) {
            cWriter.write(cWriter.indent(declarations,nestingLevel+1, false));
        }
    }

    /**
     * Build declarations for state change methods used for separate state history
     * @param parent
     * @param parentState
     * @param cWriter
     * @param machine
     * @return
     */
    private String stateChangeDeclarations(String parent, State parentState, CodeWriter cWriter,
				      StateMachine machine) {

        String retString = "";
        Iterator<State> children = machine.getHierarchy().getChildren(parentState,false).iterator();

        while(children.hasNext()) {

            State state = children.next();
            if(!state.getHistoryVar().isEmpty()) {
                retString += "void "+parent.toLowerCase()+"ChangeToState"+
                state.getName()+"(States state);\n";
                retString += stateChangeDeclarations(parent,state,cWriter,machine);
            }
        }

        return retString;
    }

    /**
     * Build declarations of the isIn helpers for all states that are not hidden
     * @param cWriter
     * @param nestingLevel
     * @param parent
     * @param machine
     * @return
     */
    private String isInDeclarations(CodeWriter cWriter, int nestingLevel,
				      String parent, StateMachine machine) {

        String retString = "";

        Iterator<State> states =
                machine.getHierarchy().getAllStates().iterator();

        while(states.hasNext()) {

            State state = states.next();

            if(state.isHidden()) {
                continue;
            }

            String str = cWriter.indent(nestingLevel);
            str += "bool isIn"+state.getName()+"(void) const;\n";

            retString += str;
        }

        return retString;
    }

    private String isInDefinitions(CodeWriter cWriter, int nestingLevel,
                                    String parent, StateMachine machine) {
        String retString = "";
        LanguageSyntax langSyntax = new CppNames();

        Iterator<State> states =
                machine.getHierarchy().getAllStates().iterator();

        while(states.hasNext()) {

            State state = states.next();

            if(state.isHidden()) {
                continue;
            }

            List<State> ancestors = new ArrayList<State>();
            machine.getHierarchy().addAncestors(state, ancestors);

            String str = cWriter.indent(nestingLevel);
            str += "bool "+parent+"::isIn"+state.getName()+"(void) const " +
                    "{return((";

            for(int i = 0; i < ancestors.size() - 1; ++i) {

                String varName = "stateVars.stateVar";

                if(ancestors.get(i).getParent() != machine.getHierarchy().getTop()) {
                    varName += ancestors.get(i).getParent().getName();
                }

                str += "("+varName +
                        "== "+langSyntax.getStateQualifier()+
                        ancestors.get(i).getName()+ ")";

                if(i < ancestors.size() - 2)
                {
                    str += "&&";
                }
            }

            str += ") ? (true) : (false));}\n";

            retString += str;
        }

        return retString;
    }

    /**
     * Reset history of state and child history states (down to leaf node level)
     * @param parent
     * @param parentState
     * @param cWriter
     * @param machine
     * @return
     */
    private String resetHistoryDeclarations(CodeWriter cWriter, int nestingLevel, String parent,
					     State parentState, StateMachine machine) {

        String retString = "";
        Iterator<State> children = machine.getHierarchy().getChildren(parentState,false).iterator();

        while(children.hasNext()) {

            State state = children.next();

            if(!state.getHistoryVar().isEmpty()) {
                retString += cWriter.indent(nestingLevel) +
                             "void resetHistory"+ state.getName() +"(void);\n";
                retString += resetHistoryDeclarations(cWriter,nestingLevel,parent, state,machine);
            }
        }

        return retString;
    }

    /**
     * build get innermost active state function for given machine
     *
     * @param cWriter
     * @param nestingLevel
     * @param className
     * @param machine
     * @return
     *
     */
    private String innermostStateDefinition(CodeWriter cWriter, int nestingLevel,
                                            String className, StateMachine machine) {

        StringBuffer buf = new StringBuffer();
        LanguageSyntax langSyntax = new CppNames();

        List<State> states = orderStates(machine.getHierarchy().getStateList(),machine);
        String enumName = className + "::States";

        buf.append(cWriter.indent(nestingLevel)+ enumName + " "+className +
                "::getInnermostActiveState(void) const {\n");

        buf.append("\n");
        buf.append(cWriter.indent(nestingLevel+1) + className + "::States state = " +
                    langSyntax.getStateQualifier()+"NUM_STATES;\n");
        buf.append("\n");

        boolean reset = true;
        boolean doElseIf = false;
        int currentState = states.size()-1;
        int cidx = states.size();
        while(cidx > 0) {

            if((reset == false) && (currentState >= 0)) {
                doElseIf = true;
            }

            String stateName =  states.get(currentState).getName();

            if(reset) {
                buf.append(cWriter.indent(nestingLevel+1) + "if(isIn"+stateName+"()){\n");
                buf.append(cWriter.indent(nestingLevel+2) + "state = "+langSyntax.getStateQualifier() + stateName +";\n");
            } else  if(doElseIf){
                buf.append(cWriter.indent(nestingLevel+1) + "}else if(isIn"+stateName+"()){\n");
                buf.append(cWriter.indent(nestingLevel+2) + "state = "+langSyntax.getStateQualifier() + stateName +";\n");
            }

            reset = false;
            --cidx;
            --currentState;
        }

        buf.append(cWriter.indent(nestingLevel+1) + "}else{\n");
        buf.append(cWriter.indent(nestingLevel+2) + "// intentionally left blank\n");
        buf.append(cWriter.indent(nestingLevel+1) + "}\n");
        buf.append(cWriter.indent(nestingLevel+1) + "return (state);\n");
        buf.append(cWriter.indent(nestingLevel) + "}");
        buf.append("\n");

        return (buf.toString());
    }

    /**
     * writes the actual implementation of the state-machine.
     * @param className src file name (defines statemachine class name)
     * @param fw filewriter
     * @param sourceName name of the model definition file
     * @param machine Toplevel statemachine
     */
    public void writeSource(String className, FileWriter fw, String sourceName, StateMachine machine)
            throws CodeGenException {

        fileWriter = fw;
        this.sourceName = sourceName;
        int nestingLevel = 0;

        LanguageSyntax langSyntax = new CppNames();
        EventResult eventResult = new DefaultEvaluationCode();

        String generationSuffix = Config.getInstance().getGenerationSuffix();
        CodeWriter cWriter = new CodeWriter();
        cWriter.open(fw);
        CodeWriter.setClassName(className);
        GuardWriter guard = new GuardWriter();

        writeFileHeader(cWriter,langSyntax);
	    cWriter.writeLine(langSyntax.getCommentStart()+" This file is generated from "+
			      sourceName+" - do not edit manually "+langSyntax.getCommentEnd());
	    cWriter.writeLine(langSyntax.getCommentStart()+
			      " Generated on: "+Config.getInstance().getDate()+
			      generationSuffix+" */\n\n");
        if(machine.hasHeader()) {
            cWriter.writeLine(machine.getHeader());
        }
            cWriter.writeLine("/* Include default headers (after the header definition in the UML state-chart, if any) */");
            cWriter.writeLine("/* Define a header comment in your statediagram.model to add own includes before them. */");
            cWriter.writeLine("#include <cstdint>");
            if(Config.getInstance().isUseStandardTypes()) {
                cWriter.writeLine("#include <array>");
                cWriter.writeLine("#include <string>");
            }
            cWriter.writeLine("#include \"" + className + "_ext.h\"");
            cWriter.writeLine("#include \"" + className + ".h\"");

        nestingLevel = guard.openNamespace(cWriter,nestingLevel);

	    //constructors
	    cWriter.writeLine(cWriter.indent(nestingLevel)+
                          className + "::" + className + "(void)");
	    cWriter.writeLine(cWriter.indent(nestingLevel)+ "{");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "m_initialized=static_cast<" +
			      Config.getInstance().getInitFlagType()+">(0U);");
        if(Config.getInstance().usesFactory()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
                              "m_factory=0;");
        }
        if(Config.getInstance().isInitializeCallRequired()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "initialize();");
        }
	    cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
	    cWriter.writeLine("");

        if(Config.getInstance().usesFactory()) {
            //constructors
		    cWriter.writeLine(cWriter.indent(nestingLevel) + className +
		      "::" + className + "(" + className + "Factory *ptr)");
		    cWriter.writeLine(cWriter.indent(nestingLevel) + "{");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "m_initialized=static_cast<" +
			      Config.getInstance().getInitFlagType()+">(0U);");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "if(ptr!=0){");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "m_factory = ptr;");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "}else{");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "m_factory=0;");
		    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "}");
            if (Config.getInstance().isInitializeCallRequired()) {
                cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "initialize();");
            }
            cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
    		cWriter.writeLine("");
        }

	    cWriter.writeLine("");
	    if(Config.getInstance().isUseStandardTypes()) {
	    	writeNameArrays(cWriter,className,nestingLevel,machine);
	    } else {
		    writeNameTables(cWriter,className,nestingLevel,machine);
	    }
	    cWriter.writeLine("");

	    cWriter.writeLine(cWriter.indent(nestingLevel) + "// Helper(s) to reset history");
	    cWriter.write(resetHistoryDefinitions(cWriter, nestingLevel, className,
						      machine.getHierarchy().getTop(), machine));
	    cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(nestingLevel) + "// Helper(s) to find out if the machine is in a certain state\n");
        cWriter.write(isInDefinitions(cWriter, nestingLevel, className, machine));
        cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(nestingLevel) + "// Helper to get id of innermost active state\n");
        cWriter.write(innermostStateDefinition(cWriter, nestingLevel, className, machine));
        cWriter.writeLine("");

	    cWriter.writeLine(cWriter.indent(nestingLevel) +
		      "// Initialize method. Must be called once to init the machine");
        writeInitializeDefinition(cWriter,nestingLevel,className,machine);

        if(! Config.getInstance().isStateChangeExternal()) {
            cWriter.writeLine("");
            cWriter.writeLine(cWriter.indent(nestingLevel) +
                "void " + className + " :: changeToState(States state){");
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "stateVars.stateVar=state;");
            cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
            cWriter.writeLine("");

            cWriter.write(cWriter.indent(changeToStateDefinitions(className,
                machine.getHierarchy().getTop(),
                cWriter, machine),
                nestingLevel,false));
            cWriter.writeLine("");
        }

	    cWriter.writeLine("");

        String destructor = destructorText(false);

        if(destructor.length() != 0) {
            cWriter.writeLine(cWriter.indent(nestingLevel) +
                className+" :: "+ destructor+"(){");

            if(Config.getInstance().usesFactory()) {
                cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
                    "if(m_initialized==static_cast<" + Config.getInstance().getInitFlagType() + ">(1U)){");

                Set<State> machineStates = machine.getStates(true);

                for(State st : machineStates) {
                    if(st.getName() != null) {
                        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "if(m_" + st.getName().toLowerCase() + "!=0) delete m_" + st.getName().toLowerCase() + ";");
                    }
                }

                cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "}");
            }

            cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
            cWriter.writeLine("");
        }

	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel) + "// State machine event handler");


        String funcDefinition = langSyntax.getTypePrefix(className);

        if(Config.getInstance().usesEventParameter()) {
            cWriter.writeLine(cWriter.indent(nestingLevel) +
                funcDefinition + langSyntax.getScopeOperator(className) +
                    "processEvent(const "+className.toUpperCase()+"_EVENT_T msg){");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel) +
                funcDefinition + langSyntax.getScopeOperator(className) + "processEvent(void){");
        }

	    cWriter.writeLine("");

        if(Config.getInstance().isUseStandardTypes()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
                langSyntax.getTypePrefix(className) + "evConsumed = static_cast<"+ Config.getInstance().getEvConsumedType()
                    +">(" + eventResult.getEvaluationCode() + ");");
        } else {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
                    langSyntax.getTypePrefix(className) + "evConsumed = " + eventResult.getEvaluationCode() + ";");
        }

        cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(Config.getInstance().getProperties().getProperty("AdditionalLocalMachineVars"),
            1, false));

	    cWriter.writeLine("");

        if(!Config.getInstance().isInitializeCallRequired()) {

            cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
                "if(m_initialized==static_cast<" + Config.getInstance().getInitFlagType() + ">(0U)){");
            cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
                "return static_cast<" + Config.getInstance().getEvConsumedType() + ">(0);");
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "}");

            cWriter.writeLine("");
        }

	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "//Create copy of statevar");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "stateVarsCopy = stateVars;");

	    cWriter.writeLine("");

	    if(machine.hasActionCode()) {

            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "/* action code */");
            cWriter.writeLine(cWriter.indent(machine.getActionCode(),nestingLevel + 1, false));
    	    cWriter.writeLine("");
    	}

        super.writeEventActions(cWriter,sourceName, nestingLevel + 1, machine);

	    cWriter.writeLine("");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "// Copy state variables back");
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "stateVars = stateVarsCopy;");
	    cWriter.writeLine("");

	    if(machine.hasPostAction()) {
            String code = machine.getPostAction();
    		cWriter.writeLine("");
    		cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "/* Post Action Code */");
    		cWriter.write(cWriter.indent(code,nestingLevel + 1, false));
    		cWriter.writeLine("");
    		cWriter.writeLine("");
    	}
	    cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "return (evConsumed);");
	    cWriter.writeLine(cWriter.indent(nestingLevel) + "} // end processEvent");
	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine("");
	    cWriter.writeLine("");

	    writeEventSupport(className, sourceName, machine, langSyntax, eventResult, cWriter, nestingLevel);

        guard.closeNamespace(cWriter, nestingLevel);
    }

    /** get destructor name according to the configured destructor option
     *
     * @param declaration true when a declaration is written, false if a definition is written
     * @return name of the destructor, or an empty string if no destructor is wanted
     */
    private String destructorText(boolean declaration) {

        String option = Config.getInstance().getDestructorOption();
        
        if(option.equalsIgnoreCase("No")) 
        {
            return "";
        } else if (option.equalsIgnoreCase("yes")) {
            return "~" + className;
        } else if(option.equalsIgnoreCase("Virtual")) {
            if (declaration) {
                return "virtual ~" + className;
            } else {
                return "~" + className;
            }
        } else {
            System.out.println("Unknown option for keyword StateMachineClassHasDestructor. Check your config file.");
            return "";
        }
    }

    /**
     * Build string to init state variables holding history
     * (omit state vars of substates not containing history)
     *
     * @param parent
     * @param parentState
     * @param machine
     * @return
     */
    private String stateVarInitCode(String parent, State parentState, StateMachine machine)
        throws CodeGenException {

        String code = "";
        LanguageSyntax langSyntax = new CppNames();

        Iterator<State> children = machine.getHierarchy().getChildren(parentState,false).iterator();

        while(children.hasNext()) {

            State state = children.next();
            if(! state.getHistoryVar().isEmpty()) {
                State defState = machine.getInitialState(state);
                String fqStateName = langSyntax.getStateQualifier() + defState.getName();

                code += "stateVarsCopy.stateVar"+state.getName()+
                    " = "+fqStateName+"; /* set init state of "+
                    state.getName()+" */\n";
                code += stateVarInitCode(parent,state,machine);

            } else if( state.hasNestedMachines()) {

                for(NestedStateMachine m : state.getNestedMachines()) {
        	        if(state.equals(m.getOwner())) {
                        String fqStateName = langSyntax.getStateQualifier() +
                            m.getInitialState(m.getHierarchy().getTop()).getName();
        	            code += "stateVarsCopy.stateVar"+
                            m.getVarName()+" = "+ fqStateName + "; /* set init state of "+
                            m.getVarName()+" */\n";
                    } else {
                        System.out.println("Fatal Error getStateVarInitCode. "+
                            "Issue a bug report with a simple statediagram.model causing this problem.");
                        System.exit(1);
        	        }

                    code += stateVarInitCode(parent,m.getHierarchy().getTop(),m);
                }
            }
        }

        return code;
    }

    /**
     * Build definitions for state change methods used for separate state history
     * @param parent
     * @param parentState
     * @param cWriter
     * @param machine
     * @return
     */
    private String changeToStateDefinitions(String parent, State parentState,
					     CodeWriter cWriter, StateMachine machine) {

        String code = "";
        Iterator<State> children = machine.getHierarchy().
            getChildren(parentState,false).iterator();

        while(children.hasNext()) {

            State state = children.next();
            if(!state.getHistoryVar().isEmpty()) {

                code += "void " + parent + "::" + parent.toLowerCase() +
                    "ChangeToState" + state.getName() + "(States state){\n";
                code += cWriter.indent(1)+
                    "stateVars.stateVar" + state.getName() + " = state;\n";
                code += "}\n";

                code += changeToStateDefinitions(parent,state,cWriter,machine);
            }
        }

        return code;
    }

    private void writeInitializeDefinition(CodeWriter cWriter, int nestingLevel,
				   String parent, StateMachine machine)
        throws CodeGenException {

        LanguageSyntax langSyntax = new CppNames();
        cWriter.writeLine(cWriter.indent(nestingLevel)+
                    "void "+parent+"::initialize(){");

        if(Config.getInstance().isInitialStateCall()) {
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + langSyntax.getInitCallStart() +
                    parent + langSyntax.formatInitCall(getInitArguments()));
        }

        cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "//call on entry code of default states");

        cWriter.writeLine(cWriter.indent(nestingLevel + 1) +
            "if(m_initialized==static_cast<" + Config.getInstance().getInitFlagType() + ">(0U)){");
        cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
            "m_initialized=static_cast<" + Config.getInstance().getInitFlagType() + ">(1U);");
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "//Create copy of statevar");
        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "stateVarsCopy = stateVars;");
        cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Set state vars to default states\n");

        String initCode = "";

        State defaultState = machine.getInitialState(machine.getHierarchy().getTop());
        initCode += "stateVarsCopy.stateVar = " + langSyntax.getStateQualifier() +
            defaultState.getName() + "; /* set init state of top state */\n";

        initCode += stateVarInitCode(parent, machine.getHierarchy().getTop(), machine);

	    cWriter.writeLine(cWriter.indent(initCode,nestingLevel + 2,false));

        if(Config.getInstance().usesFactory()) {

            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "if(m_factory!=0){");
            cWriter.writeLine(cWriter.indent(nestingLevel + 3) + "// use factory");

            Set<State> machineStates = machine.getStates(true);

            for (State state: machineStates) {

                if(state.getName() != null) {
                    cWriter.writeLine(
                            cWriter.indent(nestingLevel + 3) + "m_" + state.getName().toLowerCase() +
                            " = m_factory->create" + state.getName() + "State();");
                }
            }

            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "}else{");

            for (State state: machineStates) {
                if(state.getName() != null) {
                    cWriter.writeLine(
                            cWriter.indent(nestingLevel + 3) + "m_"+state.getName().toLowerCase()+" = "+
                                    "new " + state.getName() + "State();");
                }
            }

            cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "}");

            if(Config.getInstance().hasBackRef() && Config.getInstance().usesFactory() ) {
                cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// set state machine backref in state classes");

                for(State state : machineStates) {
                    if(state.getName() != null) {
                        cWriter.writeLine(cWriter.indent(nestingLevel + 2) +
                                "m_" + state.getName().toLowerCase() + "->setBackRef(this);");
                    }
                }
            }
        }

        initCode = historyInitCode(machine.getHierarchy().getTop(), machine, 0);
        cWriter.writeLine("\n");

        if(initCode.length() != 0 ) {
            cWriter.writeLine(cWriter.indent(initCode,2,false));
        }

        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "// Copy state variables back");
        cWriter.writeLine(cWriter.indent(nestingLevel + 2) + "stateVars = stateVarsCopy;");

        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "}");
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
    }

    /**
     * Build definitions for reset history methods used by states with history
     * @param cWriter
     * @param nestingLevel
     * @param parent
     * @param parentState
     * @param machine
     * @return
     */

    private String resetHistoryDefinitions(CodeWriter cWriter,int nestingLevel,
		       String parent, State parentState, StateMachine machine)
        throws CodeGenException {

        String retVal = "";
        LanguageSyntax langSyntax = new CppNames();

        Iterator<State> children = machine.getHierarchy().getChildren(parentState,false).iterator();

        while(children.hasNext()) {

            State state = children.next();
            if(!state.getHistoryVar().isEmpty()) {

                State defState = machine.getInitialState(state);

                String str = cWriter.indent(nestingLevel)+
                "void "+parent+"::resetHistory"+state.getName()+"(void){\n";

                String qualifiedStateName = langSyntax.getStateQualifier() + defState.getEnumName();

                str += cWriter.indent(nestingLevel + 1) +
                    "stateVars.stateVar" + state.getName() + "=" +
                        qualifiedStateName + ";\n";

                str += cWriter.indent(nestingLevel) + "}\n";
                str += "\n";

                retVal += str;
                retVal += resetHistoryDefinitions(cWriter,nestingLevel,parent, state,machine);
            }
        }

        return retVal;
    }

    private void writeNameArrays(CodeWriter cWriter, String className, int nestingLevel,
                                StateMachine machine) {

        int numStates = 0;
        Iterator<State> siterator = machine.getStates(true).iterator();

        while (siterator.hasNext()) {
            State state = siterator.next();
            if(state.getName() != null) {
                ++numStates;
            }
        }


        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"/* State names */");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const std::array<std::string, "+numStates+"> stateNames = { \\");

        siterator = machine.getStates(true).iterator();
        cWriter.write(cWriter.indent(nestingLevel+1));

        while (siterator.hasNext()) {

            State state = siterator.next();

            if(state.getName() != null) {
               cWriter.write("\"");
               cWriter.write(state.getName());
               cWriter.write("\"");
            }

            if(state.getName() != null && siterator.hasNext()) {
                cWriter.write(",");
            }
        }

        cWriter.writeLine(cWriter.indent(nestingLevel)+"};");
        cWriter.writeLine("");
        cWriter.writeLine("");

        Set<String> events = machine.getEventNames(true);

        int numEvents = 0;
        Iterator<String> it = events.iterator();
        while (it.hasNext()) {
            it.next();
            ++numEvents;
        }

        ++numEvents; // add no event const

        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"/* Event names */");
        cWriter.writeLine(cWriter.indent(nestingLevel)+
                "const std::array<std::string, "+numEvents+"> eventNames = { \\");
        boolean foundNoMsg = false;
        Iterator<String> eiterator = events.iterator();

        cWriter.write(cWriter.indent(nestingLevel+1));
        while (eiterator.hasNext()) {
            String evstring = eiterator.next();
            if(evstring.compareTo("NO_MSG")==0) {
                foundNoMsg = true;
            }
            cWriter.write("\"");
            cWriter.write(evstring);
            cWriter.write("\"");
            if(eiterator.hasNext()) {
                cWriter.write(",");
            }
        }
        if(events.size() == 0) {
            cWriter.write("\"NO_MSG\"};");
        } else {
            if(foundNoMsg == false) {
                cWriter.write(",\"NO_MSG\"};");
            } else {
                cWriter.write("};");
            }
        }
        cWriter.writeLine("");
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const std::string "+className+"::getNameByState(const States state) const {");
        cWriter.writeLine(cWriter.indent(nestingLevel+1)+
                        "return (static_cast<const std::string>(stateNames[static_cast<" + Config.getInstance().getStateEnumBase() + ">(state)]));");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"}");

        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const std::string "+
            className+"::getNameByEvent(const "+className.toUpperCase()+
            "_EVENT_T evt) const {");
            cWriter.writeLine(cWriter.indent(nestingLevel+1)+
                        "return (static_cast<const std::string>(eventNames[static_cast<" + Config.getInstance().getEventEnumBase() + ">(evt)-" + Config.getInstance().getProperties().getProperty("EventFirstValue") + "]));");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"}");
        cWriter.writeLine("");
    }

    /* without standard types, provide char tables to map state and event ids to names */
    private void writeNameTables(CodeWriter cWriter, String className, int nestingLevel,
                                StateMachine machine) {

        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"/* State names */");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const char states[]=");

        Iterator<State> iterator = machine.getStates(true).iterator();

        cWriter.write(cWriter.indent(nestingLevel+1)+"\"");

        while (iterator.hasNext()) {

            State state = iterator.next();

            if(state.getName() != null) {
                cWriter.write(state.getName()+"\\0");
            }
        }

        cWriter.writeLine("\";");
        cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(nestingLevel)+"const unsigned short state_idx[]={");

        iterator = machine.getStates(true).iterator();

        cWriter.write(cWriter.indent(nestingLevel+1)+"0,");

        int offset = 0;

        while (iterator.hasNext()) {

            State state = iterator.next();
            if(state.getName() != null) {
                offset += state.getName().length()+1;

                if(iterator.hasNext()) {
                    cWriter.write(offset+",");
                } else {
                    cWriter.write(offset+"");
                }
            }
        }
        cWriter.write("};");
        cWriter.writeLine("");

        Set<String> events = machine.getEventNames(true);
        Iterator<String> eiterator = events.iterator();
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"/* Event names */");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const char events[]=");
        cWriter.write(cWriter.indent(nestingLevel+1)+"\"");

        boolean foundNoMsg = false;

        while (eiterator.hasNext()) {
           String evstring = eiterator.next();
           if(evstring.compareTo("NO_MSG")==0) {
               foundNoMsg = true;
           }
           cWriter.write(evstring+"\\0");
        }

        if(foundNoMsg == false) {
            cWriter.write("NO_MSG\\0");
        }

        cWriter.write("\";");
        cWriter.writeLine("");
        cWriter.writeLine("");

        cWriter.writeLine(cWriter.indent(nestingLevel)+"const unsigned short evt_idx[]={");

        eiterator = events.iterator();

        cWriter.write(cWriter.indent(nestingLevel+1)+"0,");
        int eOffset = 0;
        while (eiterator.hasNext()) {

           String evstring = eiterator.next();
           eOffset += evstring.length()+1;
           if(eiterator.hasNext()) {
               cWriter.write(eOffset+",");
           } else {
               cWriter.write(eOffset+"");
           }
        }
        cWriter.write("};");
        cWriter.writeLine("");
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const char* "+className+"::getNameByState(const unsigned short state) const {");
        cWriter.writeLine(cWriter.indent(nestingLevel+1)+
                        "return (states+state_idx[state]);");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"}");
        cWriter.writeLine("");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"const char* "+
            className+"::getNameByEvent(const "+className.toUpperCase()+
            "_EVENT_T evt) const {");
        cWriter.writeLine(cWriter.indent(nestingLevel+1)+
                        "return (events+evt_idx[static_cast<unsigned>(evt)-" + Config.getInstance().getProperties().getProperty("EventFirstValue") + "]);");
        cWriter.writeLine(cWriter.indent(nestingLevel)+"}");
        cWriter.writeLine("");
    }

}
