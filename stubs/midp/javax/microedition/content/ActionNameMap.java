/* Stand-in for JSR-211 (content handlers): the labels of a handler's actions in one locale. */
package javax.microedition.content;

public final class ActionNameMap {
    /**
     * Keeps none of its arguments, unlike JSR-211's ActionNameMap, which returns the labels
     * through its getters.
     */
    public ActionNameMap(String[] actions, String[] actionnames, String locale) {
        if (actions.length != actionnames.length || locale == null) {
            throw new IllegalArgumentException();
        }
    }
}
