package statediagram.settings;

/**
 * Settings handed to a drawer along with the machine. The Graphviz drawer takes its settings
 * from codegen.Config and only passes these on.
 */
public class Settings {
}
