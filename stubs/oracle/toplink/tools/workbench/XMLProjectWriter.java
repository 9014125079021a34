// Stand-in for the persistence framework's project XML writer.
package oracle.toplink.tools.workbench;

import java.io.PrintWriter;

import oracle.toplink.sessions.Project;

public class XMLProjectWriter {
    public static void write(String fileName, Project project, PrintWriter writer) {
        throw new UnsupportedOperationException();
    }
}
