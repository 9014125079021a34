/*
 * Department entity bean whose persistent fields and employees collection are abstract accessors
 * that the container implements. It also declares the local, local home, remote and remote home
 * views. ejbCreate fills the fields, raise and getModuleName are business methods, and
 * ejbHomeGreeting backs the home method greeting.
 */
package example;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;

import oracle.toplink.internal.ejb.cmp.CmpEnvironment;

/** Sample input: a department (EJB 2.0, Integer key) with its employees. */
public abstract class DeptBean extends AbstractEntity {
    public abstract Integer getId();
    public abstract void setId(Integer id);
    public abstract String getName();
    public abstract void setName(String name);
    public abstract double getBudget();
    public abstract void setBudget(double budget);
    public abstract int getFloors();
    public abstract void setFloors(int floors);
    public abstract Date getFounded();
    public abstract void setFounded(Date founded);
    public abstract Locale getLocale();
    public abstract void setLocale(Locale locale);
    public abstract Collection getEmployees();
    public abstract void setEmployees(Collection employees);

    /**
     * As CMP requires, this returns null and the container takes the key from the id set here.
     * founded becomes the epoch Date(0) and locale becomes CANADA_FRENCH; floors is never set.
     */
    public Integer ejbCreate(Integer id, String name, double budget) throws CreateException {
        setId(id);
        setName(name);
        setBudget(budget);
        setFounded(new Date(0));
        setLocale(Locale.CANADA_FRENCH);
        return null;
    }

    public void ejbPostCreate(Integer id, String name, double budget) {
    }

    public void raise(double amount) {
        // A read-modify-write through the abstract accessors, so Sales at 500 raised by 250
        // becomes 750.
        setBudget(getBudget() + amount);
    }

    /** The jar the bean's session serves, reached from the bean's entity context. */
    public String getModuleName() {
        // Goes from the bean's entity context to its persistence manager and session, so context
        // must already be set. The module name property is cast to String.
        return (String)CmpEnvironment.getEnv().getSessionAccessorHelper().getPersistenceManager(context).getSession().getProperty("oc4j.moduleName");
    }

    /**
     * Tied to LocalHome.greeting by the ejbHome prefix convention; it reads no bean state.
     */
    public String ejbHomeGreeting(String who) {
        return "Departments greet " + who;
    }

    public interface Local extends EJBLocalObject {
        Integer getId();
        String getName();
        double getBudget();
        Locale getLocale();
        void raise(double amount);
        Collection getEmployees();
        void setEmployees(Collection employees);
        String getModuleName();
    }

    public interface LocalHome extends EJBLocalHome {
        Local create(Integer id, String name, double budget) throws CreateException;
        Local findByPrimaryKey(Integer id) throws FinderException;
        Local findByName(String name) throws FinderException;
        Collection findByBudgetAbove(double budget) throws FinderException;
        String greeting(String who);
    }

    /**
     * The remote view exposes only getName, which is all the remote finder's results are used for.
     */
    public interface Remote extends EJBObject {
        String getName() throws RemoteException;
    }

    public interface Home extends EJBHome {
        Remote findByPrimaryKey(Integer id) throws FinderException, RemoteException;
        Enumeration findByNameLike(String pattern) throws FinderException, RemoteException;
    }
}
