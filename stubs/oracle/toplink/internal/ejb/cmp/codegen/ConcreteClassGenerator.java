// Stand-in for the persistence framework's generator of a bean's concrete class source.
package oracle.toplink.internal.ejb.cmp.codegen;

import java.io.PrintWriter;

import oracle.toplink.tools.codegen.CodeGenerator;

public class ConcreteClassGenerator {
    protected CmpCodeGenPlatform platform;
    protected CodeGenerator generator;

    public ConcreteClassGenerator(CmpCodeGenPlatform platform, CodeGenerator generator) {
        this.platform = platform;
        this.generator = generator;
    }

    /** Writes the concrete class as Java source. */
    public void generate(PrintWriter out) {
        generator.setOutput(out);
        platform.buildClassDefinition().write(generator);
        out.flush();
    }
}
