package statediagram.cpp;

import codegen.Config;
import statediagram.generator.LanguageSyntax;

/**
 * The C++ spellings used by the state machine writer.
 */
public class CppNames implements LanguageSyntax {

    public String getCommentStart() {
        return "/*";
    }

    public String getCommentEnd() {
        return " */";
    }

    /** The configured type of the event consumed flag, which processEvent returns. */
    public String getTypePrefix(String className) {
        // The trailing space separates the type from the scoped function name.
        return Config.getInstance().getEvConsumedType() + " ";
    }

    public String getScopeOperator(String className) {
        return className + "::";
    }

    /** The enumeration States is a member of the generated class. */
    public String getStateQualifier() {
        return "States::";
    }

    /** The initial state call is the member init&lt;Class&gt;, defined by the user. */
    public String getInitCallStart() {
        return "init";
    }

    public String formatInitCall(String args) {
        // The arguments go between the parentheses; the statement's semicolon is included.
        return "(" + args + ");";
    }
}
