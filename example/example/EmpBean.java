/*
 * Employee entity bean with a compound key of department number and employee number, and a
 * one-valued dept relationship to DeptBean.Local. Key is the primary key class that the local
 * home's findByPrimaryKey takes.
 */
package example;

import java.io.Serializable;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

/** Sample input: an employee (EJB 2.0, compound key) and its department. */
public abstract class EmpBean extends AbstractEntity {
    public abstract int getDeptNo();
    public abstract void setDeptNo(int deptNo);
    public abstract int getEmpNo();
    public abstract void setEmpNo(int empNo);
    public abstract String getName();
    public abstract void setName(String name);
    public abstract DeptBean.Local getDept();
    public abstract void setDept(DeptBean.Local dept);

    /**
     * Returns null as CMP requires; the container builds the Key from the deptNo and empNo set
     * here.
     */
    public Key ejbCreate(int deptNo, int empNo, String name) throws CreateException {
        setDeptNo(deptNo);
        setEmpNo(empNo);
        setName(name);
        return null;
    }

    public void ejbPostCreate(int deptNo, int empNo, String name) {
    }

    /**
     * A CMP compound key class needs public fields named after the cmp key fields, deptNo and
     * empNo, plus a public no-argument constructor; this class has both.
     */
    public static class Key implements Serializable {
        public int deptNo;
        public int empNo;

        public Key() {
        }

        public Key(int deptNo, int empNo) {
            this.deptNo = deptNo;
            this.empNo = empNo;
        }

        public boolean equals(Object other) {
            return other instanceof Key && ((Key)other).deptNo == deptNo && ((Key)other).empNo == empNo;
        }

        public int hashCode() {
            // Key 10/1 hashes to 10001. An empNo of 1000 or more can collide: 0/1000 and 1/0 both
            // give 1000, and equals then tells them apart.
            return deptNo * 1000 + empNo;
        }

        public String toString() {
            return deptNo + "/" + empNo;
        }
    }

    public interface Local extends EJBLocalObject {
        String getName();
        DeptBean.Local getDept();
        void setDept(DeptBean.Local dept);
    }

    public interface LocalHome extends EJBLocalHome {
        Local create(int deptNo, int empNo, String name) throws CreateException;
        Local findByPrimaryKey(Key key) throws FinderException;
        Collection findByDeptNo(int deptNo) throws FinderException;
    }
}
