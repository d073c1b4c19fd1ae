/*
 * Stand-in for JSR-211 (content handlers): a registered handler. Requests handed to it by
 * Registry.invoke wait in a queue; the listener is told of each one.
 */
package javax.microedition.content;

import java.util.Vector;

public final class ContentHandlerServer {
    final String classname;
    final String[] types;
    final String[] suffixes;
    private final Vector requests = new Vector();
    private RequestListener listener;

    ContentHandlerServer(String classname, String[] types, String[] suffixes) {
        this.classname = classname;
        this.types = types;
        this.suffixes = suffixes;
    }

    public synchronized void setListener(RequestListener listener) {
        this.listener = listener;
        if (listener != null && !requests.isEmpty()) {
            notifyListener();
        }
    }

    public synchronized Invocation getRequest(boolean wait) {
        while (wait && requests.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (requests.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        invocation.status = Invocation.ACTIVE;
        return invocation;
    }

    /**
     * Any status is accepted and false is always returned, whereas JSR-211 throws
     * IllegalArgumentException for statuses other than OK, CANCELLED or INITIATED and may return
     * true to ask the application to exit.
     */
    public synchronized boolean finish(Invocation invocation, int status) {
        if (invocation.status != Invocation.ACTIVE) {
            throw new IllegalStateException();
        }
        invocation.status = status;
        notifyAll();
        return false;
    }

    synchronized void deliver(Invocation invocation) {
        invocation.status = Invocation.ACTIVE;
        requests.addElement(invocation);
        notifyAll();
        if (listener != null) {
            notifyListener();
        }
    }

    synchronized void awaitFinish(Invocation invocation) throws InterruptedException {
        while (invocation.status == Invocation.ACTIVE) {
            wait();
        }
    }

    private void notifyListener() {
        final RequestListener target = listener;
        new Thread() {
            public void run() {
                target.invocationRequestNotify(ContentHandlerServer.this);
            }
        }.start();
    }
}
