package statediagram.simulator.json;

/**
 * One node as Graphviz laid it out: its name (the dot node id without the "struct" prefix, so
 * a state's name), its centre and its size, in points with the origin at the bottom left.
 */
public record StateWithCoordinates(String name, double x, double y, double width, double height) {
}
