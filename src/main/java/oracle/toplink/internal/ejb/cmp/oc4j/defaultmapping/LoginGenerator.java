package oracle.toplink.internal.ejb.cmp.oc4j.defaultmapping;

import oracle.toplink.internal.databaseaccess.DatabasePlatform;
import oracle.toplink.sessions.DatabaseLogin;

/**
 * <b>INTERNAL</b>
 * Builds the login of the default mapping project.
 */
public class LoginGenerator {
    protected NamingGenerator namingGen;

    public LoginGenerator(NamingGenerator namingGen) {
        this.namingGen = namingGen;
    }

    /**
     * The login uses the platform the naming generator loaded, so the generated names and the
     * login agree. The platform is already loaded with the jar's class loader.
     */
    public DatabaseLogin buildLogin(ClassLoader loader) {
        DatabaseLogin login = new DatabaseLogin();
        login.setPlatform((DatabasePlatform)namingGen.getPlatform());
        return login;
    }
}
