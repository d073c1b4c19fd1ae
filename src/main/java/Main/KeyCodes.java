package Main;

/** The soft-key codes (MicroEmulator's and most phones') and the program's version. */
public final class KeyCodes {
    /**
     * A tap on the editor's status bar is turned into one of these two codes.
     */
    public static final int leftSoftKey = -6;
    public static final int rightSoftKey = -7;
    public static final String version = "2.0";
}
