// Stand-in for the persistence framework's schema manager: creates the session's default tables.
package oracle.toplink.tools.schemaframework;

import oracle.toplink.internal.sessions.DatabaseSessionImpl;

public class SchemaManager {
    protected DatabaseSessionImpl session;

    public SchemaManager(DatabaseSessionImpl session) {
        this.session = session;
    }

    public void createDefaultTables(boolean generateFKConstraints) {
        throw new UnsupportedOperationException();
    }

    public void replaceDefaultTables(boolean createSequenceTables, boolean generateFKConstraints) {
        throw new UnsupportedOperationException();
    }
}
