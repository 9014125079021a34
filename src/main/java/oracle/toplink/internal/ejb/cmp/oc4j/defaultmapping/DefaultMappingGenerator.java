package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import oracle.toplink.descriptors.ClassDescriptor;
import oracle.toplink.internal.ejb.cmp.oc4j.Oc4jCmpDom;
import oracle.toplink.sessions.DatabaseLogin;
import oracle.toplink.sessions.Project;
import oracle.toplink.tools.workbench.XMLProjectWriter;

/**
 * <b>INTERNAL</b>
 */

public class DefaultMappingGenerator {

    protected EntityDescriptor entityDesc;                    // the parent (original) entity descriptor of this EJB
    protected Oc4jCmpDom cmpDom;                        // the parent application instance

    protected String tlDescXMLFileName = "toplink-ejb-jar.xml";   // default name for the toplink deployment descriptor
    protected Vector tblDefs;                            // collection of all table definitions generated
    protected Project tlProject;                         // the generated TopLink project
    protected String tblCreatorClassName = "CMPTableCreator"; // default name of the generated table creator
    protected String tlProjName = "CMPProject";                       // default name of the generated TopLink project

    protected NamingGenerator namingGen;

    protected boolean isUnknownPKDefined = false;

    /**
     * Constructor.
     * @param entityDesc this entity bean's descriptor
     * @param cmpDom the parent application instance of this bean
     */
    public DefaultMappingGenerator(EntityDescriptor entityDesc,
                                    Oc4jCmpDom cmpDom) {
        this.entityDesc = entityDesc;
        this.cmpDom = cmpDom;
        String pmDescFileName = entityDesc.getPMDescriptor();
        // A persistence manager descriptor name, when present, replaces the default XML file name.
        // With null the default is kept.
        if (pmDescFileName != null) {
            tlDescXMLFileName = pmDescFileName;
        }
        // initialize the list of table definitions with
        // capacity for the total number of descriptors in this application
        tblDefs = new Vector(entityDesc.getEntityDescriptors().size());
        // One naming generator is created here and passed to every descriptor, login and
        // sequencing step, so all generated names agree.
        namingGen = new NamingGenerator().init(cmpDom, entityDesc.getDeploymentClassLoader());
    }

    /**
     * Generate the project instance and return it
     */
    public Project buildProjectInstance() {
        tlProject = new Project();
        tlProject.setName(tlProjName);
        tlProject.setLogin(buildLogin());
        buildDescriptors();
        // This check must follow buildDescriptors(), because the flag is only set while
        // descriptors are built. Sequencing is configured on the project login, so it is done once
        // for the whole project.
        if (isUnknownPKDefined) {
            enableSequencingForProject(tlProject);
        }
        return tlProject;
    }

    /**
    * Enable Sequencing for the unknown PK entity
    */
    protected void enableSequencingForProject(Project tlProject) {
        // The sequence table name depends on the session name and the parent descriptor; the name
        // and counter columns come from the naming generator's unknown-PK field definitions.
        tlProject.getLogin().setSequenceTableName(namingGen.getUnknownPKSequenceTableName(cmpDom.getSessionName(), entityDesc));
        tlProject.getLogin().setSequenceNameFieldName(namingGen.getUnknownPKSequenceNameField().getName());
        tlProject.getLogin().setSequenceCounterFieldName(namingGen.getUnknownPKSequenceCounterField().getName());
    }

    /**
     * Write the toplink deployment descriptor XML text
     * to the given writer.
     * @param writer the writer to use
     */
    public void writeXMLDescriptor(PrintWriter writer) {
        // Goes through getTlProject(), so the project is built on first write if it was not built
        // before.
        XMLProjectWriter.write(tlDescXMLFileName, getTlProject(), writer);
        writer.flush();        
    }

    /**
     * Return the generated TopLink project instance 
     * for this application.
     */
    public Project getTlProject() {
        // Builds lazily once. Calling buildProjectInstance() directly again creates and stores a
        // new project.
        if (tlProject == null) {
            buildProjectInstance();
        }
        return tlProject;
    }

    /**
     * Generate the actual descriptor instances.
     */
    protected void buildDescriptors() {
        // Every bean of the jar gets one descriptor, taken from the parent descriptor's bean map.
        Collection entities = entityDesc.getEntityDescriptors().values();
        Iterator entityIter = entities.iterator();
        while(entityIter.hasNext()) {
            EntityDescriptor beanEntityDesc = (EntityDescriptor)entityIter.next();
            tlProject.addDescriptor(buildDescriptor(beanEntityDesc));
        }
    }

    /**
     * Generate the actual descriptor instance
     * for a given entity bean.
     * @param beanEntityDesc the bean descriptor to generate mapping for
     * @return the TopLink descriptor instance for the given bean
     */
    protected ClassDescriptor buildDescriptor(EntityDescriptor beanEntityDesc) {
        DescriptorGenerator descGen = new DescriptorGenerator(beanEntityDesc, namingGen);
        ClassDescriptor tlDescriptor = descGen.buildDescriptor();
        // The flag only ever goes from false to true. One bean with an Object primary key class is
        // enough to turn on sequencing for the project.
        if (!isUnknownPKDefined && DefaultMappingHelper.isUnknownPKFieldNeeded(beanEntityDesc.getPrimaryKeyClass())) {
            isUnknownPKDefined = true;
        }
        return tlDescriptor;
    }

    /**
     * Generate the login information parameters.
     */
    protected DatabaseLogin buildLogin() {
        LoginGenerator loginGen = new LoginGenerator(namingGen);
        return loginGen.buildLogin(entityDesc.getDeploymentClassLoader());
    }
 }
