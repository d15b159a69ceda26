package statediagram.ea;

import java.util.List;

/** An operation of the model class. */
public record Operation(String name, String visibility, String returnType, List<Attribute> parameters, String body) {
}
