/*
 * Chooses the event declaration style: EventDeclarationType "ENUM" (any case) gives an enum
 * declaration, and any other or missing value gives defines.
 */
package statediagram.output.c;

import codegen.Config;

public class EventDeclarationFactory {

    public EventDeclaration createDeclaration() {
        String declKind = Config.instance().properties().getProperty("EventDeclarationType");
        if ("ENUM".equalsIgnoreCase(declKind)) {
            return new EnumEventDeclaration();
        } else {
            return new DefineEventDeclaration();
        }
    }
}
