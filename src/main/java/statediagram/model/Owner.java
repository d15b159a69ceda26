package statediagram.model;

/** What a state belongs to: the state machine (or region) that holds it. */
public interface Owner {
}
