package statediagram.output.c;

import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;

/** Writes the events of a machine into its _ext.h, in the order and with the values of EventNamer. */
public interface EventDeclaration {

    /**
     * Writes only the event declarations; the caller opens and closes the file.
     */
    void write(StateMachine machine, CodeWriter out, String diagramName);
}
