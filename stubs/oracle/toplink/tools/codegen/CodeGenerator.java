// Stand-in for the persistence framework's code generator interface: where generated source lines are written.
package oracle.toplink.tools.codegen;

import java.io.PrintWriter;

public interface CodeGenerator {
    void setOutput(PrintWriter output);

    void writeln(String line);
}
