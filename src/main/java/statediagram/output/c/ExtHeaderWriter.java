package statediagram.output.c;

import java.io.FileWriter;

import codegen.Config;
import statediagram.model.StateMachine;
import statediagram.output.CodeWriter;
import statediagram.output.LanguageSyntax;

public class ExtHeaderWriter extends GeneratorBase {
    
    public ExtHeaderWriter(Generator owner) {
        super(owner);
    }
    
    private void writeEventsSection(String diagramName, StateMachine diagramRoot, CodeWriter output, LanguageSyntax lang) {
        output.writeLine("\n" + lang.commentOpen() + "Events which can be sent to the state-machine " + lang.commentClose());
        EventDeclarationFactory factory = new EventDeclarationFactory();
        EventDeclaration dcl = factory.createDeclaration();
        dcl.write(diagramRoot, output, diagramName);
    }

    public void writeExtHeader(String diagramName, FileWriter file, String inputFileName, StateMachine diagramRoot) {
        CodeWriter output = new CodeWriter();
        output.setWriter(file);
        LanguageSyntax lang = new CLanguageSyntax();
        owner.writeCommonHeaders(output, lang);
        output.writeLine(lang.commentOpen() + " This file is generated from " + inputFileName + " - do not edit manually " + lang.commentClose());
        output.writeLine(lang.commentOpen() + " Generated on: " + Config.instance().generationDate() +
                Config.instance().generationTime() + lang.commentClose() + "\n\n");
        output.writeLine("");
        output.writeLine("");
        output.writeLine("#ifndef __" + (diagramName + "_ext").toUpperCase() + "_H__ ");
        output.writeLine("#define __" + (diagramName + "_ext").toUpperCase() + "_H__ ");
        writeEventsSection(diagramName, diagramRoot, output, lang);
        output.writeLine("\n#endif");
    }
}
