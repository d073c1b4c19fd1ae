/* Stand-in for JSR-211 (content handlers): the labels of a handler's actions in one locale. */
package javax.microedition.content;

public final class ActionNameMap {
    private final String[] actions;
    private final String[] names;
    private final String locale;

    public ActionNameMap(String[] actions, String[] actionnames, String locale) {
        if (actions.length != actionnames.length || locale == null) {
            throw new IllegalArgumentException();
        }
        this.actions = actions;
        this.names = actionnames;
        this.locale = locale;
    }

    public String getActionName(String action) {
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].equals(action)) {
                return names[i];
            }
        }
        return null;
    }

    public String getLocale() {
        return locale;
    }
}
