/*
 * Plays a video file on a full-screen canvas through the Mobile Media API. The user can seek two
 * seconds either way, toggle full-screen display, freeze a still frame or leave. The constructor
 * opens the file, builds and realizes a Player, sets up its VideoControl and starts playback.
 * showingSnapshot switches the keys between playback and a captured still. Taking the still passes
 * it to AppState and returns to PPM.instance.mainScreen, while closePlayer releases the player and
 * file before switching screens.
 */
package unnamed;

import Main.KeyCodes;
import Main.PPM;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayerCanvas extends Canvas {
    private int screenWidth;
    private int screenHeight;
    private FileConnection fileConnection;
    private InputStream inputStream;
    private VideoControl videoControl;
    private Player player;
    /**
     * True while a captured still is shown and playback is paused.
     */
    private boolean showingSnapshot = false;
    private boolean fullScreen = true;
    private Displayable previous;
    private Image snapshot;

    public VideoPlayerCanvas(Displayable previous, String path) {
        this.setFullScreenMode(true);
        this.previous = previous;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        try {
            // The stream is opened even when the URL player works, so closePlayer always has a
            // stream and connection to close.
            this.fileConnection = (FileConnection) Connector.open("file://" + path, Connector.READ);
            this.inputStream = this.fileConnection.openInputStream();
            String lowerPath = path.toLowerCase();
            // With no known extension the lower-cased path itself is passed as the content type.
            String contentType = lowerPath;
            if (lowerPath.endsWith(".3gp")) {
                contentType = "video/3gpp";
            } else if (contentType.endsWith(".mp4")) {
                contentType = "video/mp4";
            } else if (contentType.endsWith(".wmv")) {
                contentType = "video/x-ms-wmv";
            } else if (contentType.endsWith(".mpeg")) {
                contentType = "video/mpeg";
            }
            try {
                // The URL form is tried first; the opened stream is used only if that throws.
                this.player = Manager.createPlayer("file://" + path);
            } catch (Exception exception) {
                // fall back to playing from the opened stream
                this.player = Manager.createPlayer(this.inputStream, contentType);
            }
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video onto this canvas.
            this.videoControl.initDisplayMode(1, this);
            this.videoControl.setDisplayFullScreen(this.fullScreen);
            this.centerVideo();
            this.player.start();
        } catch (Exception exception) {
            // On any failure the canvas stays up with nothing playing; only Back is taken, and it
            // closes the file.
            return;
        }
    }

    private void closePlayer() {
        // A player that was never made is skipped. The first exception skips the remaining
        // closes, but the display still switches back.
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            }
            this.inputStream.close();
            this.fileConnection.close();
            this.videoControl = null;
        } catch (Exception exception) {
        }
        PPM.display.setCurrent(this.previous);
    }

    /**
     * The black fill is the background; in direct mode the video control draws over the canvas.
     */
    public final void paint(Graphics graphics) {
        this.setFullScreenMode(true);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.showingSnapshot) {
            // The still is centred on the screen.
            graphics.drawImage(this.snapshot, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        // With no video control, only the right soft key gets through, and it reaches closePlayer
        // below.
        if (this.videoControl == null && keyCode != KeyCodes.rightSoftKey) {
            return;
        }
        // The '0' key toggles full-screen video.
        if (keyCode == KEY_NUM0) {
            this.fullScreen = !this.fullScreen;
            try {
                this.videoControl.setDisplayFullScreen(this.fullScreen);
            } catch (MediaException mediaException) {
                mediaException.printStackTrace();
            }
            this.repaint();
        }
        // First press: grab a still and pause. The return keeps the second block below from
        // handling the same press. If the snapshot fails, playback still stops but the still view
        // is not entered.
        if (action == FIRE || keyCode == KeyCodes.leftSoftKey) {
            if (!this.showingSnapshot) {
                try {
                    // A null type asks the platform for its default snapshot image format.
                    byte[] snapshotData = this.videoControl.getSnapshot(null);
                    this.snapshot = Image.createImage(new ByteArrayInputStream(snapshotData));
                    this.showingSnapshot = true;
                } catch (Exception exception) {
                }
                try {
                    this.player.stop();
                } catch (MediaException mediaException) {
                    mediaException.printStackTrace();
                }
                return;
            }
        }
        // Second press while the still is shown: hand it over and leave.
        if (action == FIRE || keyCode == KeyCodes.leftSoftKey) {
            if (this.showingSnapshot) {
                // hand the captured frame over to the editor
                if (AppState.image == null) {
                    // With no current image yet, the main screen is first sized to the still.
                    PPM.instance.mainScreen.setSize(this.snapshot.getWidth(), this.snapshot.getHeight());
                }
                AppState.setCurrentImage(this.snapshot);
                // previous is replaced so closePlayer lands on the main screen and not on the
                // caller.
                this.previous = PPM.instance.mainScreen;
                this.closePlayer();
            }
        }
        try {
            long time;
            // Seeks back two seconds (media time is in microseconds), but only if the result stays
            // above zero.
            if (action == LEFT && (time = this.player.getMediaTime()) - 2000000L > 0L) {
                this.player.setMediaTime(time - 2000000L);
            }
        } catch (MediaException mediaException) {
            mediaException.printStackTrace();
        }
        try {
            long time;
            // Forward seeks only when the target is before the end. At 5,000,000 µs in a 6,000,000
            // µs clip the target 7,000,000 is too far, so nothing moves. An unknown duration
            // (TIME_UNKNOWN, -1) also blocks it.
            if (action == RIGHT && (time = this.player.getMediaTime()) + 2000000L < this.player.getDuration()) {
                this.player.setMediaTime(time + 2000000L);
            }
        } catch (MediaException mediaException) {
            mediaException.printStackTrace();
        }
        // In playback the right soft key leaves. This check comes first, and since closePlayer
        // leaves showingSnapshot false, the next block does not also run.
        if (keyCode == KeyCodes.rightSoftKey && !this.showingSnapshot) {
            this.closePlayer();
        }
        // In the still view the right soft key drops the still and resumes playback.
        if (keyCode == KeyCodes.rightSoftKey && this.showingSnapshot) {
            this.showingSnapshot = !this.showingSnapshot;
            try {
                this.player.start();
            } catch (MediaException mediaException) {
                mediaException.printStackTrace();
            }
        }
    }

    /**
     * Centres the video at its native size. Screen 240×320 and source 176×144 give a location of
     * (32, 88). A failed setDisplaySize is ignored and the platform's size is kept.
     */
    private void centerVideo() {
        this.videoControl.setDisplayLocation(this.screenWidth / 2 - this.videoControl.getSourceWidth() / 2, this.screenHeight / 2 - this.videoControl.getSourceHeight() / 2);
        try {
            this.videoControl.setDisplaySize(this.videoControl.getSourceWidth(), this.videoControl.getSourceHeight());
        } catch (Exception exception) {
        }
        this.videoControl.setVisible(true);
    }
}
