// Stand-in for the persistence framework's transport of a command manager: the user and password it would connect with.
package oracle.toplink.remotecommand;

public class TransportManager {
    protected String userName;
    protected String password;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
