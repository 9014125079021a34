// Stand-in for the persistence framework's base of every data source platform.
package oracle.toplink.internal.databaseaccess;

public abstract class DatasourcePlatform {
}
