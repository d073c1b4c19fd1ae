/* Stand-in for JSR-211 (content handlers), which neither MicroEmulator nor any registry serves. */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
