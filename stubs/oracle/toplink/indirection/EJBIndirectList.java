// Stand-in for the persistence framework's collection class of EJB 2.0 one-to-many relationships.
package oracle.toplink.indirection;

import java.util.ArrayList;

public class EJBIndirectList extends ArrayList {
}
