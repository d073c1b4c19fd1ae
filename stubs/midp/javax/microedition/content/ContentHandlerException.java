/* Stand-in for JSR-211 (content handlers): the error the registry throws. */
package javax.microedition.content;

public class ContentHandlerException extends java.io.IOException {
    public static final int NO_REGISTERED_HANDLER = 1;

    /**
     * errorCode is dropped here; JSR-211's exception keeps it for getErrorCode.
     */
    public ContentHandlerException(String reason, int errorCode) {
        super(reason);
    }
}
