// Stand-in for the persistence framework's project: the login and one descriptor per class.
package oracle.toplink.sessions;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.toplink.descriptors.ClassDescriptor;

public class Project {
    protected String name;
    protected DatabaseLogin login;
    protected Map descriptors = new LinkedHashMap();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DatabaseLogin getLogin() { return login; }
    public void setLogin(DatabaseLogin login) { this.login = login; }
    public Map getDescriptors() { return descriptors; }

    public void addDescriptor(ClassDescriptor descriptor) {
        descriptors.put(descriptor.getJavaClass(), descriptor);
    }

    /** The descriptor of the class or of its nearest mapped superclass. */
    public ClassDescriptor getClassDescriptor(Class javaClass) {
        for (Class c = javaClass; c != null; c = c.getSuperclass()) {
            if (descriptors.containsKey(c)) {
                return (ClassDescriptor)descriptors.get(c);
            }
        }
        return null;
    }
}
