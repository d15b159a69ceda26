package statediagram.cpp;

import statediagram.output.EventResult;

/**
 * The event consumed flag of a generated event handler starts as "not consumed".
 */
public class DefaultEvaluationCode implements EventResult {

    public String value() {
        // Unsigned zero in the generated C++ code.
        return "0U";
    }
}
