package statediagram.generator;

/**
 * The spellings of the generated C++ that the state machine writer takes from its language:
 * comments, the return type of the event handler, scopes and the initial state call.
 */
public interface LanguageSyntax {

    /**
     * What opens a comment in the generated code; pairs with getCommentEnd.
     */
    String getCommentStart();

    /**
     * What closes a comment opened by getCommentStart.
     */
    String getCommentEnd();

    /** The return type of the event handlers, followed by a space. */
    String getTypePrefix(String className);

    /** The qualifier of a member defined outside its class. */
    String getScopeOperator(String className);

    /** The qualifier of a state of the enumeration States. */
    String getStateQualifier();

    /** What precedes the class name in the name of the initial state call. */
    String getInitCallStart();

    /** The argument list of the initial state call, closing the statement. */
    String formatInitCall(String args);
}
