package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.ImageContentHandler;
import unnamed.MenuCanvas;
import unnamed.PpmImageCodec;
import unnamed.Progress;
import unnamed.SiteInfo;

/** The MIDlet: loads settings, texts and icons, creates the editor and shows the main menu. */
public final class PPM extends MIDlet {
    public static PPM instance;
    public static Display display;

    /** The editor, the program's main screen. */
    public AppState mainScreen;
    /** The progress screen that exports and conversions show. */
    public Progress progress;
    /** Tool icons (the tool picker) and brush icons (the brush picker), 16x16 each. */
    public Image[] icons;
    public Image[] iconSheets;
    /** Name of the open image, without folder and extension. */
    public String imageName;
    public String locale;

    protected void startApp() {
        // startApp runs again whenever the MIDlet resumes from a pause; this keeps a resume from
        // reloading everything and resetting the screen.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        SettingsStore.load();
        Strings.load(SettingsStore.language);
        // Each sheet is one row of 16x16 cells, so the 24 tool icons need a sheet 384 pixels wide
        // and the 4 brush icons one of 64.
        icons = cutCells(new PpmImageCodec().loadImage(2), 24);
        iconSheets = cutCells(new PpmImageCodec().loadImage(3), 4);
        // An attribute in the JAD or manifest overrides SiteInfo.host; without one it is left as
        // it is.
        String host = getAppProperty("Upload-Host");
        if (host != null) {
            SiteInfo.host = host.trim().toCharArray();
        }
        mainScreen = new AppState();
        progress = new Progress();
        imageName = "";
        locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = SettingsStore.language;
        }
        try {
            new ImageContentHandler();
        } catch (Throwable e) {
            // no content handler registry on this phone
            e.printStackTrace();
        }
        display.setCurrent(new MenuCanvas((byte) 0));
    }

    /** Cuts a sheet of 16x16 cells laid side by side into count images. */
    private static Image[] cutCells(Image sheet, int count) {
        Image[] cells = new Image[count];
        for (int i = 0; i < count; i++) {
            cells[i] = Image.createImage(sheet, i * 16, 0, 16, 16, 0);
        }
        return cells;
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SettingsStore.save();
        notifyDestroyed();
    }
}
