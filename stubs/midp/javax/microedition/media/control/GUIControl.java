/* Stand-in for JSR-135's GUIControl (see VideoControl): interface only. */
package javax.microedition.media.control;

/**
 * Declares neither initDisplayMode nor USE_GUI_PRIMITIVE, both of which JSR-135's GUIControl has.
 */
public interface GUIControl extends javax.microedition.media.Control {
}
