/* Stand-in for JSR-211 (content handlers): one request to open a URL with an action. */
package javax.microedition.content;

public final class Invocation {
    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int OK = 5;
    public static final int CANCELLED = 6;

    private final String url;
    private final String type;
    private String action;
    int status = INIT;

    /**
     * The id argument is dropped here, unlike JSR-211, where getID returns it.
     */
    public Invocation(String url, String type, String id) {
        this.url = url;
        this.type = type;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getStatus() {
        return status;
    }
}
