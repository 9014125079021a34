// Stand-in for the container's JNDI provider: every context shares one in-memory map of names.
package com.evermind.server.ejb;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

public class MemoryContextFactory implements InitialContextFactory {
    private static final Map NAMES = new ConcurrentHashMap();

    /** A context whose lookup, bind, rebind and unbind work on the shared map. */
    public Context getInitialContext(Hashtable environment) {
        return (Context)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
            String name = args == null || args.length == 0 ? null : String.valueOf(args[0]);
            switch (method.getName()) {
            case "lookup":
                if (!NAMES.containsKey(name)) {
                    throw new NameNotFoundException(name);
                }
                return NAMES.get(name);
            // Unlike JNDI, where bind throws NameAlreadyBoundException for a bound name, bind here
            // replaces the value as rebind does.
            case "bind":
            case "rebind":
                NAMES.put(name, args[1]);
                return null;
            case "unbind":
                NAMES.remove(name);
                return null;
            case "close":
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
