package statediagram.output.c;

import codegen.Config;
import statediagram.model.State;
import statediagram.output.LanguageSyntax;

/** What the writers of one generated C machine share: their owner and the names of the parameters. */
public abstract class GeneratorBase {

    protected final Generator owner;

    protected GeneratorBase(Generator owner) {
        this.owner = owner;
    }

    /** Name of the instance data member that is 1 until the initial state has been entered. */
    public String entryFlagName(State rootInitial) {
        // For example, an initial state named "Init" gives "InitEntryFlag".
        return rootInitial.name() + "EntryFlag";
    }

    /**
     * The whole parameter list of a function that takes only the instance: "void" when the
     * instance is not passed.
     *
     * @param writable false to pass it read-only
     */
    public String instanceParameter(String diagramName, LanguageSyntax lang, boolean writable) {
        if (!Config.instance().usePointers()) {
            return "void";
        }
        // For diagram "door" this gives "DOOR_INSTANCEDATA_T *" and the name when writable,
        // otherwise "const DOOR_INSTANCEDATA_T * const" and the name.
        String type = diagramName.toUpperCase() + "_INSTANCEDATA_T ";
        return writable ? type + "*" + lang.instanceVarName() : "const " + type + "* const " + lang.instanceVarName();
    }

    /** Parameter list of the machine function: the instance, if passed, then the event or the user data. */
    public String functionParameters(String diagramName, LanguageSyntax lang) {
        // The instance comes first, and only when pointers are used.
        String params = Config.instance().usePointers() ? instanceParameter(diagramName, lang, true) + ", " : "";
        String useType = Config.instance().userDataType();
        // An empty UserDataType means the function takes the event; otherwise user data replaces
        // the event parameter.
        if (useType.length() == 0) {
            return params + diagramName.toUpperCase() + "_EVENT_T " + lang.msgName(diagramName);
        }
        return params + useType + " *userData";
    }
}
