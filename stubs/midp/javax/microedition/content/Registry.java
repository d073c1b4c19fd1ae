/*
 * Stand-in for JSR-211 (content handlers): the phone's registry of handlers, kept in memory for
 * the one JVM that runs the host. invoke hands a request to the handler registered for the
 * URL's suffix (or the given type), whose listener is then told; this is how another app opens a
 * file with a registered MIDlet.
 */
package javax.microedition.content;

import java.util.Vector;

public final class Registry {
    private static final Vector servers = new Vector();

    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        return new Registry(classname);
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                ContentHandlerServer server = (ContentHandlerServer) servers.elementAt(i);
                if (server.classname.equals(classname)) {
                    return server;
                }
            }
        }
        throw new ContentHandlerException(classname, ContentHandlerException.NO_REGISTERED_HANDLER);
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
            String[] actions, ActionNameMap[] actionnames, String id, String[] accessAllowed)
            throws ClassNotFoundException, ContentHandlerException {
        // actions, actionnames, id and accessAllowed are ignored in this stub.
        ContentHandlerServer server = new ContentHandlerServer(classname, types, suffixes);
        synchronized (servers) {
            servers.addElement(server);
        }
        return server;
    }

    /** Hands the request to the matching handler; blocks until that handler finishes it. */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        ContentHandlerServer target = find(invocation);
        if (target == null) {
            throw new ContentHandlerException(invocation.getURL(), ContentHandlerException.NO_REGISTERED_HANDLER);
        }
        target.deliver(invocation);
        // JSR-211's invoke returns once the request is queued; this one waits until the handler
        // finishes and always returns false.
        try {
            target.awaitFinish(invocation);
        } catch (InterruptedException e) {
            return false;
        }
        return false;
    }

    private static ContentHandlerServer find(Invocation invocation) {
        String url = invocation.getURL().toLowerCase();
        synchronized (servers) {
            for (int i = 0; i < servers.size(); i++) {
                ContentHandlerServer server = (ContentHandlerServer) servers.elementAt(i);
                for (int j = 0; j < server.suffixes.length; j++) {
                    if (url.endsWith(server.suffixes[j])) {
                        return server;
                    }
                }
                for (int j = 0; invocation.getType() != null && j < server.types.length; j++) {
                    if (server.types[j].equals(invocation.getType())) {
                        return server;
                    }
                }
            }
        }
        return null;
    }
}
