package statediagram.cpp;

import java.util.ArrayList;
import java.util.List;

import codegen.Config;
import statediagram.output.CodeWriter;

/**
 * Writes the include guards of the generated C++ files and opens and closes the namespace given
 * by the setting Namespace (e.g. "app::control"; empty for none).
 */
public class GuardWriter {

    /** Text between the class name and "_H__" in the guard macros. */
    public String getGuardSuffix() {
        // Empty, so the macro is __Name_H__.
        return "";
    }

    /** Writes the start of the include guard __name_H__; the caller writes its #endif. */
    public void openGuard(CodeWriter out, String name) {
        out.writeLine("#ifndef __" + name + "_H__");
        out.writeLine("#define __" + name + "_H__");
    }

    /**
     * Opens the configured namespaces.
     *
     * @return the nesting level inside them
     */
    public int openNamespace(CodeWriter out, int level) {
        List<String> names = namespaces();
        for (int i = 0; i < names.size(); i++) {
            out.writeLine(out.indent(level + i) + "namespace " + names.get(i) + " {");
        }
        // Each namespace adds one level; the caller indents its content at the returned level.
        return level + names.size();
    }

    /**
     * Closes the configured namespaces.
     *
     * @param level the nesting level inside them, used for the indentation only
     */
    public void closeNamespace(CodeWriter out, int level) {
        List<String> names = namespaces();
        for (int i = names.size() - 1; i >= 0; i--) {
            // Closes the innermost first. With level 3 and "app::control", "control" is closed at
            // indent 2 and "app" at 1. Math.max keeps the indent at 0 or more when level is
            // smaller than the count.
            out.writeLine(out.indent(Math.max(0, level - names.size() + i)) + "} // namespace " + names.get(i));
        }
    }

    private List<String> namespaces() {
        List<String> names = new ArrayList<String>();
        // "app::control" gives app and control. Blank parts, as from a leading "::" or an empty
        // setting, are dropped, so no namespace is opened.
        for (String name : Config.getInstance().getProperties().getProperty("Namespace", "").split("::")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
