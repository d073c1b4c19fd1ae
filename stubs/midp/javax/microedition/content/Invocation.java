/* Stand-in for JSR-211 (content handlers): one request to open a URL with an action. */
package javax.microedition.content;

public final class Invocation {
    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int OK = 5;
    public static final int CANCELLED = 6;
    public static final int ERROR = 7;

    private final String url;
    private final String type;
    private final String id;
    private String action;
    int status = INIT;

    public Invocation(String url, String type, String id) {
        this.url = url;
        this.type = type;
        this.id = id;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getStatus() {
        return status;
    }
}
