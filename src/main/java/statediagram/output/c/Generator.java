package statediagram.output.c;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.output.LanguageSyntax;

/** Writes the C headers of a machine: {@code <Class>.h} and {@code <Class>_ext.h}. */
public class Generator {

    /**
     * @param inputFileName name of the model file, for the files' first lines
     * @param outputDir the folder the headers go to
     */
    public void generate(StateMachine machine, String diagramName, String inputFileName, File outputDir) throws CodeGenException, IOException {
        // Each header is closed by try-with-resources even when writing it throws; the .h is
        // written before the _ext.h.
        try (FileWriter file = new FileWriter(new File(outputDir, diagramName + ".h"), StandardCharsets.UTF_8)) {
            new HeaderWriter(this).writeHeader(diagramName, file, inputFileName, machine);
        }
        try (FileWriter file = new FileWriter(new File(outputDir, diagramName + "_ext.h"), StandardCharsets.UTF_8)) {
            new ExtHeaderWriter(this).writeExtHeader(diagramName, file, inputFileName, machine);
        }
    }

    /** Writes the FileHeader setting, as comments, at the top of a generated file. */
    public void writeCommonHeaders(CodeWriter out, LanguageSyntax lang) {
        out.write(commonHeader(lang.commentOpen(), lang.commentClose()));
    }

    /** The FileHeader setting, one comment a line, or "" when it is empty. */
    public static String commonHeader(String commentOpen, String commentClose) {
        String text = Config.instance().fileHeader();
        String result = "";
        // An empty setting gives no lines; splitting "" would otherwise give one blank comment.
        for (String line : text.isEmpty() ? new String[0] : text.split("\n")) {
            result += commentOpen + " " + line + commentClose + "\n";
        }
        return result;
    }

    /**
     * Declarations of the state variables besides the top one, one a line: one for each
     * composite state and one for each region, in the order of HeaderWriter's initial values.
     */
    public String instanceDataFields(String diagramName, State root, StateMachine machine, String prefix, String suffix) {
        String result = "";
        // Walked depth-first, so each composite's variable comes before the variables of the
        // states inside it. For example, composite A holding composite B gives stateVarA, then
        // stateVarB.
        for (State s : machine.topLevel().childStates(root, false)) {
            if (s.isComposite()) {
                result += prefix + "stateVar" + s.name() + suffix;
                result += instanceDataFields(diagramName, s, machine, prefix, suffix);
            } else {
                // A non-composite state adds one variable per region, then the variables inside
                // that region, starting from the region's root.
                for (NestedStateMachine inner : s.nestedMachines()) {
                    result += prefix + "stateVar" + inner.name() + suffix;
                    result += instanceDataFields(diagramName, inner.topLevel().rootState(), inner, prefix, suffix);
                }
            }
        }
        return result;
    }
}
