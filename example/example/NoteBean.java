/*
 * Note entity bean holding one comment. Its key class is Object, so the container generates the
 * key.
 */
package example;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

/** Sample input: a note (EJB 2.0) whose key class is Object, so its key is generated. */
public abstract class NoteBean extends AbstractEntity {
    public abstract String getComment();
    public abstract void setComment(String comment);

    /**
     * Returns null and sets no key field; the container supplies the generated key.
     */
    public Object ejbCreate(String comment) throws CreateException {
        setComment(comment);
        return null;
    }

    public void ejbPostCreate(String comment) {
    }

    public interface Local extends EJBLocalObject {
        String getComment();
    }

    public interface LocalHome extends EJBLocalHome {
        Local create(String comment) throws CreateException;
        Local findByPrimaryKey(Object key) throws FinderException;
        Collection findAll() throws FinderException;
    }
}
