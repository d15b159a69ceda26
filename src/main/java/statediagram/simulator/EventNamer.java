package statediagram.simulator;

import java.util.ArrayList;
import java.util.List;

import codegen.Config;
import statediagram.model.Event;
import statediagram.model.StateMachine;

/**
 * The events a machine receives, in the order of their values: the triggers of its transitions
 * (internal ones left out), then the no-message event. The first gets the value of the
 * EventFirstValue setting, the others follow one by one.
 */
public class EventNamer {

    private final List<String> events;

    public EventNamer(StateMachine machine) {
        events = new ArrayList<String>(machine.getEventNames(false));
    }

    /** The event names, ending in {@code <DIAGRAM>_NO_MSG} unless the model has that event. */
    public List<String> eventNames(String diagramName) {
        List<String> names = new ArrayList<String>(events);
        // The no-message event is added only when absent, so a model that names it itself keeps it
        // in its own place and it is never counted twice.
        if (!names.contains(noMessage(diagramName))) {
            names.add(noMessage(diagramName));
        }
        return names;
    }

    public String noMessage(String diagramName) {
        return diagramName.toUpperCase() + "_NO_MSG";
    }

    /** Value of the first event. */
    public int firstValue() {
        // Read on every call, so a changed setting takes effect at once; a value that is not a
        // number throws NumberFormatException.
        return Integer.parseInt(Config.instance().properties().getProperty("EventFirstValue").trim());
    }

    /** The value of the named event. */
    public int valueOf(String eventName, String diagramName) {
        // indexOf gives -1 for a name not in the list, so such a name gets firstValue() - 1. With
        // EventFirstValue 1 and events A, B: A is 1, B is 2, NO_MSG is 3.
        return firstValue() + eventNames(diagramName).indexOf(eventName);
    }

    /** The event's value as decimal digits. */
    public String nameOf(Event event, String diagramName) {
        return String.valueOf(valueOf(event.getName(), diagramName));
    }
}
