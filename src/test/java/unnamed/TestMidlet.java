package unnamed;

import java.io.File;

import javax.microedition.lcdui.Display;

import Main.PPM;

/** Starts MicroEmulator headless in the test JVM (system class loader) with the MIDlet Main.PPM. */
public final class TestMidlet {
    private static boolean started;

    /** The memory card folder; file:///c/x is card()/c/x. */
    public static File card() {
        // Resolves to user.home/.microemulator/filesystem.
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    public static synchronized void start() {
        // Starts once per JVM, so all test classes share one running MIDlet and its static state.
        if (started) {
            return;
        }
        // The c and e roots must exist before the emulator starts.
        new File(card(), "c").mkdirs();
        new File(card(), "e").mkdirs();
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "Main.PPM" });
        // Waits up to 10 s (200 × 50 ms) for the instance and its first screen.
        for (int i = 0; i < 200 && (PPM.instance == null || PPM.display.getCurrent() == null); i++) {
            sleep(50);
        }
        started = true;
    }

    /** The screen shown now, once the event thread has shown it. */
    public static Object current() {
        // Gives the event thread 100 ms to apply a pending setCurrent.
        sleep(100);
        return Display.getDisplay(PPM.instance).getCurrent();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
