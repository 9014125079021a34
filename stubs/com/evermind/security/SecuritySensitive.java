// Stand-in for the container's password store: decode("->name") answers the password the
// container registered for user name (an indirection, not a decoder).
package com.evermind.security;

import java.util.HashMap;
import java.util.Map;

public class SecuritySensitive {
    private static final SecuritySensitive GLOBAL = new SecuritySensitive();
    private final Map passwords = new HashMap();

    public static SecuritySensitive global() {
        return GLOBAL;
    }

    public void register(String user, String password) {
        passwords.put(user, password);
    }

    public String decode(String value) {
        return value.startsWith("->") ? (String)passwords.get(value.substring(2)) : value;
    }
}
