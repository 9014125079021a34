// Stand-in for the persistence framework's object read query: its EJB QL and cache usage.
package oracle.toplink.queryframework;

public abstract class ObjectLevelReadQuery extends ObjectBuildingQuery {
    protected String ejbqlString;
    protected int cacheUsage;

    public String getEJBQLString() { return ejbqlString; }
    public void setEJBQLString(String ejbqlString) { this.ejbqlString = ejbqlString; }
    public int getCacheUsage() { return cacheUsage; }
    public void setCacheUsage(int cacheUsage) { this.cacheUsage = cacheUsage; }
}
