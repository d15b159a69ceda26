package statediagram.output.c;

import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.simulator.EventNamer;

/**
 * Declares the events as macros; their type {@code <DIAGRAM>_EVENT_T} is the
 * EventTypeInCaseOfDefine setting, declared in the machine's header.
 */
public class DefineEventDeclaration implements EventDeclaration {

    @Override
    public void write(StateMachine machine, CodeWriter out, String diagramName) {
        EventNamer namer = new EventNamer(machine);
        // Names and values come from EventNamer, so this form and the enum form give the same
        // events.
        for (String name : namer.eventNames(diagramName)) {
            // The U suffix makes every value unsigned in C. For example: "#define DOOR_OPEN (3U)".
            out.writeLine("#define " + name + " (" + namer.valueOf(name, diagramName) + "U)");
        }
    }
}
