/*
 * Stand-in for JSR-135's VideoControl, which neither MicroEmulator 2.0.4 nor any registry serves.
 * Interface only, with the members VideoPlayerCanvas calls; MicroEmulator plays no video, so no
 * player ever hands one out.
 */
package javax.microedition.media.control;

/**
 * Lacks USE_DIRECT_VIDEO and the getDisplay getters of JSR-135's VideoControl.
 */
public interface VideoControl extends GUIControl {
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws javax.microedition.media.MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws javax.microedition.media.MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws javax.microedition.media.MediaException;
}
