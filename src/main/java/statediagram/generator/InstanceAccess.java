package statediagram.generator;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import codegen.Config;
import statediagram.cpp.CppNames;
import statediagram.ea.Attribute;
import statediagram.ea.Operation;
import statediagram.model.Choice;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.output.EventResult;
import statediagram.output.c.Generator;

/**
 * Base of the C++ state machine writer: emits the logic of the machine and the members it needs.
 * <p>
 * Each composite state S keeps its active child in the member stateVar&lt;S&gt;, each region R in
 * stateVar&lt;R&gt;, the top level in stateVar. An event is handled on the snapshot stateVars: the
 * innermost active state first, its parents only if it did not consume the event, each region by
 * its own handler processEvent&lt;R&gt;. A transition exits the active states up to the innermost
 * state holding both its source and its target, runs its action and enters the target; every new
 * state is written to stateVarsCopy, which processEvent copies back at its end. A composite with
 * history is re-entered in the child it was left in (deep history: also in that child's children),
 * one without history in its initial state.
 */
public class InstanceAccess {

    protected String className;
    protected FileWriter fileWriter;
    protected String sourceName;

    private final StateMachine machine;
    private final LanguageSyntax syntax = new CppNames();
    private final CodeWriter indenter = new CodeWriter();

    public InstanceAccess(StateMachine machine) {
        this.machine = machine;
    }

    /** Writes the FileHeader setting, as comments, at the top of a generated file. */
    public void writeFileHeader(CodeWriter cWriter, LanguageSyntax langSyntax) {
        cWriter.write(Generator.commonHeader(langSyntax.getCommentStart(), langSyntax.getCommentEnd()));
    }

    /** The states and transitions of the machine and its regions as a dot graph in a comment. */
    public String toDot(StateMachine machine) {
        // Quotes in names and labels are escaped for dot.
        StringBuilder dot = new StringBuilder("/* The state machine as dot graph\n");
        dot.append("digraph ").append(className).append(" {\n");
        for (State s : machine.getStates(true)) {
            dot.append("    ").append(dotNode(s)).append(";\n");
        }
        for (Event e : machine.getEvents()) {
            dot.append("    ").append(dotNode(machine.lookupState(e.getSourceId(), machine)));
            dot.append(" -> ").append(dotNode(machine.lookupState(e.getTargetId(), machine)));
            dot.append(" [label=\"").append(e.toString().replace("\"", "\\\"")).append("\"];\n");
        }
        dot.append("}\n");
        return dot.toString().replace("*/", "* /") + "*/";
    }

    private static String dotNode(State s) {
        // An unnamed state must have a parent, because it is labeled by its kind and its parent's
        // display name.
        String name = s.hasName() ? s.getName() : s.getKind() + " of " + s.getParent().getDisplayName();
        return "\"" + name.replace("\"", "\\\"") + "\"";
    }

    /**
     * Declarations of the state variables below a state: one per composite state and one per
     * region, each line prefix + name + suffix.
     */
    public String declareStateVars(String parent, State parentState, StateMachine machine,
                                   String prefix, String suffix) {
        // The set drops repeated names, so same-named composites share one member, and it keeps
        // the first-seen order, parents before children.
        Set<String> names = new LinkedHashSet<String>();
        collectStateVars(parentState, names);
        StringBuilder result = new StringBuilder();
        for (String name : names) {
            result.append(prefix).append(name).append(suffix);
        }
        return result.toString();
    }

    private void collectStateVars(State parent, Set<String> names) {
        for (State s : parent.getSubStates()) {
            // Only composites get a member, and each region gets one for its root, named after the
            // region.
            if (s.isComposite()) {
                names.add(varOf(s));
                collectStateVars(s, names);
            }
            for (NestedStateMachine r : s.getRegions()) {
                names.add(varOf(r.getHierarchy().getTop()));
                collectStateVars(r.getHierarchy().getTop(), names);
            }
        }
    }

    /**
     * The states that have an isIn helper (no pseudo-states), parents before their children, so
     * that a walk from the end meets every state before its parent.
     */
    public List<State> orderStates(List<State> stateList, StateMachine machine) {
        // Keeps the order of stateList; only hidden and unnamed states are dropped.
        List<State> result = new ArrayList<State>();
        for (State s : stateList) {
            if (!s.isHidden() && s.getName() != null) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Code of initialize() after the initial states of the top level and of the composites with
     * history are set: sets the state variables that those leave out, then runs the actions of the
     * initial transitions and the entry code of the initial states.
     */
    public String historyInitCode(State parentState, StateMachine machine, int depth) {
        StringBuilder b = new StringBuilder();
        // Variables are written first, then the initial actions and entry code. init=true keeps
        // enterComposite from writing the variables the writer already set and from taking the
        // history branch.
        initStateVars(b, parentState, true);
        enterComposite(b, 0, parentState, false, true);
        return b.toString();
    }

    /**
     * Sets the state variables below a state that the writer's initial code does not: it sets
     * those of the composites with history reached through composites with history, and those of
     * the regions of such states that have no history.
     *
     * @param covered true if the writer's code reaches the children of the state
     */
    private void initStateVars(StringBuilder b, State parent, boolean covered) {
        for (State s : parent.getSubStates()) {
            boolean history = !s.getHistoryVar().isEmpty();
            if (s.isComposite()) {
                // With covered true at the top, a composite with history is left to the writer and
                // its children stay covered. One without history is set here, and everything below
                // it is uncovered. A region is set here unless the parent is covered and its state
                // has no history.
                if (!(history && covered)) {
                    initStateVar(b, s);
                }
                initStateVars(b, s, history && covered);
            }
            for (NestedStateMachine r : s.getRegions()) {
                if (!(covered && !history)) {
                    initStateVar(b, r.getHierarchy().getTop());
                }
                initStateVars(b, r.getHierarchy().getTop(), covered && !history);
            }
        }
    }

    private void initStateVar(StringBuilder b, State parent) {
        State initial = machineOf(parent).getInitialState(parent);
        // A state without an initial state gets no assignment.
        if (initial != null) {
            line(b, 0, "stateVarsCopy." + varOf(parent) + " = " + qualified(initial) + ";");
        }
    }

    /** The argument of the initial state call: the initial state of the machine. */
    public String getInitArguments() {
        return qualified(machine.getInitialState(machine.getHierarchy().getTop()));
    }

    /**
     * Writes the body of processEvent between taking the snapshot and copying it back: the
     * transitions of the active states, then the do code of the states active after them.
     */
    public void writeEventActions(CodeWriter cWriter, String sourceName, int nestingLevel, StateMachine machine) {
        StringBuilder b = new StringBuilder();
        State top = machine.getHierarchy().getTop();
        // Transitions read the snapshot stateVars, while do code reads stateVarsCopy, so it runs
        // for the states active after the transitions.
        dispatch(b, 0, top);
        doActivities(b, 0, top);
        cWriter.write(cWriter.indent(b.toString(), nestingLevel, false));
    }

    /** Defines the event handler of every region of the machine. */
    public void writeEventSupport(String className, String sourceName, StateMachine machine,
                                  LanguageSyntax langSyntax, EventResult eventResult,
                                  CodeWriter cWriter, int nestingLevel) {
        for (NestedStateMachine r : machine.getRegions()) {
            cWriter.writeLine(cWriter.indent(nestingLevel) + "// Event handler of region " + r.getName());
            cWriter.writeLine(cWriter.indent(nestingLevel) + langSyntax.getTypePrefix(className)
                    + langSyntax.getScopeOperator(className) + handler(r) + "){");
            // Each region handler starts its own evConsumed and returns it, and the caller ORs it
            // into its own.
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + langSyntax.getTypePrefix(className)
                    + "evConsumed = " + eventResult.getEvaluationCode() + ";");
            StringBuilder b = new StringBuilder();
            dispatch(b, 0, r.getHierarchy().getTop());
            cWriter.write(cWriter.indent(b.toString(), nestingLevel + 1, false));
            cWriter.writeLine(cWriter.indent(nestingLevel + 1) + "return (evConsumed);");
            cWriter.writeLine(cWriter.indent(nestingLevel) + "}");
            cWriter.writeLine("");
        }
    }

    /**
     * Declares the members the generated code needs beyond those the writer declares: the event
     * handlers of the regions, the initial state call, and the attributes and operations of the
     * model class (the user defines the operations).
     */
    public void writeMemberDeclarations(String className, StateMachine machine, Config config,
                                        CodeWriter cWriter, LanguageSyntax langSyntax, int nestingLevel) {
        for (NestedStateMachine r : machine.getRegions()) {
            cWriter.writeLine(cWriter.indent(nestingLevel) + langSyntax.getTypePrefix(className) + handler(r) + ");");
        }
        if (config.isInitialStateCall()) {
            cWriter.writeLine(cWriter.indent(nestingLevel) + "// Called with the initial state by initialize(); define it yourself.");
            cWriter.writeLine(cWriter.indent(nestingLevel) + "void " + langSyntax.getInitCallStart() + className
                    + "(const States state);");
        }
        for (Attribute a : config.attributes) {
            // A null or empty default value gives a declaration without initializer.
            boolean hasValue = a.defaultValue != null && !a.defaultValue.isEmpty();
            cWriter.writeLine(cWriter.indent(nestingLevel) + a.type + " " + a.name
                    + (hasValue ? " = " + a.defaultValue : "") + ";");
        }
        for (Operation op : config.operations) {
            List<String> parameters = new ArrayList<String>();
            for (Attribute p : op.parameters()) {
                parameters.add(p.type + " " + p.name);
            }
            cWriter.writeLine(cWriter.indent(nestingLevel) + op.returnType() + " " + op.name() + "("
                    + String.join(", ", parameters) + ");");
        }
    }

    /** Name and parameter list, without the closing parenthesis, of the handler of a region. */
    private String handler(NestedStateMachine r) {
        // Callers append the closing parenthesis, "){" for the definition and ");" for the
        // declaration. For class Lamp the event type is LAMP_EVENT_T.
        return "processEvent" + r.getVarName() + "(const " + className.toUpperCase() + "_EVENT_T msg";
    }

    /**
     * Handles the event in the active child of a state: first inside that child (its regions and
     * its own children), then by the child's transitions if the event is not consumed yet.
     */
    private void dispatch(StringBuilder b, int level, State parent) {
        line(b, level, "switch (stateVars." + varOf(parent) + ") {");
        for (State s : states(parent)) {
            line(b, level + 1, "case " + qualified(s) + ":");
            // Every region gets the event, even after another region consumed it, and the results
            // are ORed.
            for (NestedStateMachine r : s.getRegions()) {
                line(b, level + 2, "evConsumed |= processEvent" + r.getVarName() + "(msg);");
            }
            if (!states(s).isEmpty()) {
                dispatch(b, level + 2, s);
            }
            // Guarded transitions are tested before unguarded ones; the sort is stable, so model
            // order holds within each group. The else-if chain fires at most one.
            List<Event> transitions = machineOf(s).getOutgoingTransitions(s, null);
            transitions.sort(Comparator.comparing(e -> !e.hasGuard()));
            // A state with regions or children handles the event there first. Its own transitions
            // are tried only if nothing inside consumed it.
            boolean inner = !s.getRegions().isEmpty() || !states(s).isEmpty();
            if (!transitions.isEmpty()) {
                int at = inner ? level + 3 : level + 2;
                if (inner) {
                    line(b, level + 2, "if(evConsumed==0U){");
                }
                String keyword = "if(";
                for (Event e : transitions) {
                    line(b, at, keyword + condition(e) + "){");
                    fire(b, at + 1, s, e);
                    keyword = "}else if(";
                }
                line(b, at, "}");
                if (inner) {
                    line(b, level + 2, "}");
                }
            }
            line(b, level + 2, "break; /* end of case " + s.getName() + " */");
        }
        line(b, level + 1, "default:");
        line(b, level + 2, "break;");
        line(b, level, "} /* end switch " + varOf(parent) + " */");
    }

    private String condition(Event e) {
        List<String> parts = new ArrayList<String>();
        if (e.hasTrigger()) {
            parts.add("msg==" + className.toUpperCase() + "_EVENT_T::" + e.getName());
        }
        if (e.hasGuard()) {
            parts.add("(" + e.getGuard() + ")");
        }
        // No trigger and no guard gives true, so the transition fires on any event that reaches
        // it. Name On with guard x>0 in class Lamp gives msg==LAMP_EVENT_T::On && (x>0).
        return parts.isEmpty() ? "true" : String.join(" && ", parts);
    }

    /** Code of a transition that fires in its source state. */
    private void fire(StringBuilder b, int level, State source, Event e) {
        // An internal transition runs only its action: no exit, no entry and no change of state.
        if (e.isInternal()) {
            code(b, level, e.getAction());
            line(b, level, "evConsumed=1U;");
            return;
        }
        State target = machineOf(source).findState(e.getTargetId());
        State domain = domain(source, target);
        // Order: exit the active states inside the source, then the source and its parents up to
        // but not including the domain, then run the action, then enter.
        exitInside(b, level, source);
        for (State s = source; s != domain; s = s.getParent()) {
            code(b, level, s.exitAction());
        }
        code(b, level, e.getAction());
        line(b, level, "evConsumed=1U;");
        enter(b, level, domain, target, source);
    }

    /**
     * The innermost state that holds the source and every state the transition can end in (all
     * ends behind a choice), neither being the state itself: the states below it are left and
     * entered.
     */
    private State domain(State source, State target) {
        List<State> ends = new ArrayList<State>();
        collectEnds(target, ends);
        // Starts at the source's parent, so a self-transition leaves and re-enters the source.
        // Siblings A and B under S give S, while states under different top-level composites give
        // the root. The climb stops at a state without a parent.
        State domain = source.getParent();
        while (domain.getParent() != null && !holdsAll(domain, ends)) {
            domain = domain.getParent();
        }
        return domain;
    }

    private static boolean holdsAll(State domain, List<State> ends) {
        return ends.stream().allMatch(end -> isInside(end, domain));
    }

    /**
     * Behind a choice every branch target counts, so the domain holds all possible ends.
     */
    private void collectEnds(State vertex, List<State> ends) {
        ends.add(vertex);
        if (vertex instanceof Choice) {
            for (Event e : machineOf(vertex).getOutgoingTransitions(vertex, null)) {
                collectEnds(machineOf(vertex).findState(e.getTargetId()), ends);
            }
        }
    }

    private static boolean isInside(State s, State container) {
        // Strict: a state is not inside itself.
        for (State p = s.getParent(); p != null; p = p.getParent()) {
            if (p == container) {
                return true;
            }
        }
        return false;
    }

    /** Exit code of the active states inside a state, innermost first. */
    private void exitInside(StringBuilder b, int level, State s) {
        // Regions are exited before the state's own children, and each child's insides exit before
        // its own exit code.
        for (NestedStateMachine r : s.getRegions()) {
            exitChildren(b, level, r.getHierarchy().getTop());
        }
        exitChildren(b, level, s);
    }

    private void exitChildren(StringBuilder b, int level, State parent) {
        // Only children whose subtree has exit code get a case. The active child is read from
        // stateVars, the state before the transition.
        List<State> cases = states(parent).stream().filter(s -> deep(s, State::hasExit)).toList();
        if (cases.isEmpty()) {
            return;
        }
        switchOver(b, level, "stateVars", parent, cases, s -> {
            exitInside(b, level + 2, s);
            code(b, level + 2, s.exitAction());
        });
    }

    /**
     * Enters a state or choice from the domain of a transition: sets the new states, calls the
     * validation handler if there is one, runs the entry code from the outside in and enters the
     * target's initial (or history) states.
     */
    private void enter(StringBuilder b, int level, State domain, State target, State source) {
        if (target instanceof Choice) {
            List<Event> branches = machineOf(target).getOutgoingTransitions(target, null);
            // Branches are ordered with else last, and a branch without a guard is tested as true.
            // When else is the only branch it becomes a plain block.
            branches.sort(Comparator.comparing(InstanceAccess::isElse));
            for (int i = 0; i < branches.size(); i++) {
                Event e = branches.get(i);
                String guard = e.hasGuard() ? e.getGuard() : "true";
                if (isElse(e)) {
                    line(b, level, i == 0 ? "{" : "}else{");
                } else {
                    line(b, level, (i == 0 ? "if(" : "}else if(") + guard + "){");
                }
                code(b, level + 1, e.getAction());
                // Each branch enters its target from the same domain and reports the same source.
                enter(b, level + 1, domain, machineOf(target).findState(e.getTargetId()), source);
            }
            line(b, level, "}");
            return;
        }
        List<State> path = new ArrayList<State>();
        // The path runs from just below the domain down to the target, outermost first.
        for (State s = target; s != domain; s = s.getParent()) {
            path.add(0, s);
        }
        // All variables are written before the validation handler and any entry code run.
        for (State s : path) {
            line(b, level, "stateVarsCopy." + varOf(s.getParent()) + " = " + qualified(s) + ";");
        }
        if (Config.getInstance().hasValidationHandler()) {
            line(b, level, "validationHandler(" + qualified(source) + ", " + qualified(target) + ");");
        }
        for (State s : path) {
            code(b, level, s.entryAction());
            if (s != target) {
                // States on the way get their regions entered by default. Only the target also
                // enters its children, by history or initial state.
                enterRegions(b, level, s, false, false);
            }
        }
        enterContent(b, level, target, false, false);
    }

    private static boolean isElse(Event e) {
        return e.hasGuard() && e.getGuard().trim().equalsIgnoreCase("else");
    }

    /** Enters the regions and the children of a state whose entry code has run. */
    private void enterContent(StringBuilder b, int level, State s, boolean deep, boolean init) {
        enterRegions(b, level, s, deep, init);
        if (!states(s).isEmpty()) {
            enterComposite(b, level, s, deep, init);
        }
    }

    private void enterRegions(StringBuilder b, int level, State s, boolean deep, boolean init) {
        for (NestedStateMachine r : s.getRegions()) {
            enterComposite(b, level, r.getHierarchy().getTop(), deep, init);
        }
    }

    /**
     * Enters the children of a composite state or of the root of a machine: in the child the
     * composite's variable holds if it has history (or lies in one with deep history), otherwise in
     * its initial state.
     *
     * @param deep true inside a composite re-entered by deep history
     * @param init true in initialize(), where the variables already hold the initial states
     */
    private void enterComposite(StringBuilder b, int level, State parent, boolean deep, boolean init) {
        boolean root = parent == machineOf(parent).getHierarchy().getTop();
        // The history branch is never taken in initialize(). A machine root has no history of its
        // own, but deep history passed down still applies to it.
        if (!init && (deep || (!root && parent.isHistory()))) {
            // Deep history passes down, so every composite below is re-entered in its stored child
            // too.
            boolean deeper = deep || (!root && parent.isDeepHistory());
            // Only children with entry code, regions or children of their own need a case; the
            // child is the one stateVarsCopy still holds.
            List<State> cases = states(parent).stream()
                    .filter(s -> s.hasEntry() || !s.getRegions().isEmpty() || !states(s).isEmpty()).toList();
            if (cases.isEmpty()) {
                return;
            }
            switchOver(b, level, "stateVarsCopy", parent, cases, s -> {
                code(b, level + 2, s.entryAction());
                enterContent(b, level + 2, s, deeper, false);
            });
            return;
        }
        StateMachine m = machineOf(parent);
        State initial = m.getInitialState(parent);
        if (initial == null) {
            return;
        }
        if (!init) {
            line(b, level, "stateVarsCopy." + varOf(parent) + " = " + qualified(initial) + ";");
        }
        // actions of the initial transition and of the 'else' branches of the choices it passes
        State vertex = m.getDefaultOf(parent);
        while (vertex != null) {
            Event next = null;
            for (Event e : m.getOutgoingTransitions(vertex, null)) {
                // At a choice only the else branch is followed; elsewhere the first outgoing
                // transition is. The walk ends at the first vertex that is not a choice, or at a
                // choice without else.
                if (next == null && (!(vertex instanceof Choice) || isElse(e))) {
                    next = e;
                }
            }
            vertex = next == null ? null : m.findState(next.getTargetId());
            if (next != null) {
                code(b, level, next.getAction());
            }
            if (!(vertex instanceof Choice)) {
                vertex = null;
            }
        }
        // Entry of the initial state comes after the actions of the initial transition.
        code(b, level, initial.entryAction());
        enterContent(b, level, initial, false, init);
    }

    /** Do code of the states active after the transitions, outer states first. */
    private void doActivities(StringBuilder b, int level, State parent) {
        // Only children whose subtree has do code get a case, and a state's own do code runs
        // before that of its regions and children.
        List<State> cases = states(parent).stream().filter(s -> deep(s, State::hasDoActivity)).toList();
        if (cases.isEmpty()) {
            return;
        }
        switchOver(b, level, "stateVarsCopy", parent, cases, s -> {
            code(b, level + 2, s.doActivityAction());
            for (NestedStateMachine r : s.getRegions()) {
                doActivities(b, level + 2, r.getHierarchy().getTop());
            }
            doActivities(b, level + 2, s);
        });
    }

    /**
     * A switch over the active child of a state, read from stateVars or stateVarsCopy, with a case
     * for each of the given children; the body of a case is written at level + 2.
     */
    private void switchOver(StringBuilder b, int level, String variables, State parent, List<State> cases,
                            Consumer<State> body) {
        // A default case is always written, so a variable holding no listed child does nothing.
        line(b, level, "switch (" + variables + "." + varOf(parent) + ") {");
        for (State s : cases) {
            line(b, level + 1, "case " + qualified(s) + ":");
            body.accept(s);
            line(b, level + 2, "break;");
        }
        line(b, level + 1, "default:");
        line(b, level + 2, "break;");
        line(b, level, "}");
    }

    /** True if the state, a state inside it or a state of its regions has the property. */
    private boolean deep(State s, Predicate<State> has) {
        if (has.test(s)) {
            return true;
        }
        // A region's root itself is not tested, only the states in it.
        for (NestedStateMachine r : s.getRegions()) {
            if (states(r.getHierarchy().getTop()).stream().anyMatch(child -> deep(child, has))) {
                return true;
            }
        }
        return states(s).stream().anyMatch(child -> deep(child, has));
    }

    /** The states directly inside a state or the root of a machine, without pseudo-states. */
    private static List<State> states(State parent) {
        List<State> result = new ArrayList<State>();
        for (State s : parent.getSubStates()) {
            if (!s.isHidden() && s.getName() != null) {
                result.add(s);
            }
        }
        return result;
    }

    /** The machine or region that holds a state. */
    private static StateMachine machineOf(State s) {
        // Every state's owner must be a StateMachine, or the cast fails.
        return (StateMachine) s.getOwner();
    }

    /** The member that holds the active child of a state, of a region's root or of the top level. */
    private static String varOf(State parent) {
        StateMachine m = machineOf(parent);
        if (parent == m.getHierarchy().getTop()) {
            return m instanceof NestedStateMachine region ? "stateVar" + region.getVarName() : "stateVar";
        }
        // Named after the state alone, so composites with the same name in different places share
        // one member.
        return "stateVar" + parent.getName();
    }

    private String qualified(State s) {
        return syntax.getStateQualifier() + s.getName();
    }

    private void line(StringBuilder b, int level, String text) {
        b.append(indenter.indent(level)).append(text).append('\n');
    }

    /** User code (actions, entry, exit and do code), if there is any. */
    private void code(StringBuilder b, int level, String userCode) {
        // Null or blank code writes nothing, and trailing whitespace is stripped before indenting.
        if (userCode != null && !userCode.trim().isEmpty()) {
            b.append(indenter.indent(userCode.stripTrailing(), level, false)).append('\n');
        }
    }
}
