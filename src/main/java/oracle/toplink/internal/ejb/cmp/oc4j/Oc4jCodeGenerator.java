package oracle.toplink.internal.ejb.cmp.oc4j;

import java.io.PrintWriter;

import oracle.toplink.tools.codegen.CodeGenerator;

/**
 * Writes the generated bean source to the writer the container hands in, one statement a
 * line, indented by the depth of the open braces.
 */
public class Oc4jCodeGenerator implements CodeGenerator {
    protected PrintWriter output;
    protected int depth = 0;

    public void setOutput(PrintWriter output) {
        this.output = output;
    }

    public void writeln(String line) {
        // A line that closes a block is written at the depth of the block's opening line.
        if (line.startsWith("}")) {
            depth--;
        }
        for (int i = 0; i < depth; i++) {
            output.print("    ");
        }
        output.println(line);
        if (line.endsWith("{")) {
            depth++;
        }
    }
}
