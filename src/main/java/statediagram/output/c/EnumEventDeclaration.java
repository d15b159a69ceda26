/*
 * Writes a machine's events as a C typedef enum named after the diagram, taking the names and the
 * first value from EventNamer.
 */
package statediagram.output.c;

import java.util.List;

import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.simulator.EventNamer;

/** Declares the events as the enum type {@code <DIAGRAM>_EVENT_T}. */
public class EnumEventDeclaration implements EventDeclaration {

    @Override
    public void write(StateMachine machine, CodeWriter out, String diagramName) {
        EventNamer namer = new EventNamer(machine);
        List<String> names = namer.eventNames(diagramName);
        out.writeLine("typedef enum {");
        for (int i = 0; i < names.size(); i++) {
            // Only the first enumerator gets an explicit value and C counts up from it; with first
            // value 5 and names A, B, C the lines read "A=5U,", "B," and "C".
            String value = (i == 0) ? "=" + namer.firstValue() + "U" : "";
            out.writeLine(out.indent(1) + names.get(i) + value + (i < names.size() - 1 ? "," : ""));
        }
        out.writeLine("} " + diagramName.toUpperCase() + "_EVENT_T;");
    }
}
