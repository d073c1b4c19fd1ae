package Main;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;

/**
 * Settings and state shared by every screen. The colours and fonts are read-only theme values;
 * the rest is written by the screens that own it (and partly persisted by SettingsStore).
 */
public final class Globals {
    /**
     * One shared generator. Its nextInt can be negative, so the spray tool's remainders scatter
     * dots on both sides of the cursor.
     */
    public static Random random = new Random();

    /* fonts */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * listFont, menuFont and uiFont hold the Font object that font had at class load. Assigning
     * font later leaves them unchanged.
     */
    public static Font listFont = font;
    public static Font largeListFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font menuFont = font;
    public static Font uiFont = font;
    public static Font customFont;
    public static boolean useCustomFont;

    /* theme colours (0xRRGGBB) */
    public static int backgroundColor = 0xE8ECF0;
    public static int gradientStartColor = 0x3A5A80;
    public static int gradientEndColor = 0x1A2A40;
    public static boolean flatStyle;
    public static int textColor = 0x000000;
    public static int shadowColor = 0x404040;
    public static int selectionFill = 0x3A5A80;
    public static int selectionBorder = 0x1A2A40;
    public static int itemColor = 0x000000;
    public static int selectedColor = 0xFFFFFF;
    public static int idleColor = 0x606060;
    public static int highlightRgb = 0xFFFFFF;
    public static int shadowRgb = 0x000000;
    public static int borderColor = 0x1A2A40;
    public static int selectedTextColor = 0xFFFFFF;
    public static int accentColor = 0xD0D8E0;
    public static int highlightTextColor = 0x1A2A40;
    public static int highlightColor = 0x3A5A80;
    /**
     * Copied from highlightColor at class load, so later changes to highlightColor reach neither
     * this nor selectColor.
     */
    public static int selectionColor = highlightColor;
    public static int selectColor = highlightColor;
    public static int frameColor = 0x1A2A40;
    public static int selectionBorderColor = 0xFFCC00;
    public static int selectedGradientTop = 0x5A80B0;
    public static int selectedGradientBottom = 0x1A2A40;
    public static int labelColor = 0xFFFFFF;
    public static int foregroundColor = 0x000000;
    public static int cursorColor = 0xFF0000;

    /* style switches */
    public static int theme;
    public static boolean plainMode;
    public static boolean hideCheckerboard;
    public static boolean foldersFirstOnly;
    public static boolean hasRecentFile = true;
    public static boolean showPreview = true;

    /* colour pickers */
    public static int alpha = 255;
    public static int red;
    public static int green;
    public static int blue;
    public static int savedCursorX;
    public static int savedCursorY;
    /** The colours of the multi-colour gradient (tool 14, colour modes 3..8). */
    public static int[] slots = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF, 0xFF000000 };

    /* text tool and bitmap fonts */
    public static String text = "";
    public static int fontIndex;
    public static int faceIndex;
    public static int sizeIndex;
    public static int styleIndex;
    public static BitmapFont selectedFontData;
    public static BitmapFont fontData1;
    public static BitmapFont fontData2;
    public static BitmapFont fontData3;
    public static String fontName1;
    public static String fontName2;
    public static String fontName3;
    /** The loaded .ppb brush mask (the stamp of tool 17). */
    public static byte[][] tileMap;
    public static String tileMapName;

    /* export, convert and upload */
    /** 0 JPG, 1 BMP, 2 PNG, 3 GIF89, 4 GIF87, 5 PPM. */
    public static int formatIndex;
    /** JPG/GIF89 quality, BMP bits (24/8) or PNG mode (0/15/30). */
    public static int bitDepth = 80;
    public static Image currentImage;
    /** The folder the browser is in, "/"-rooted and ending in "/". */
    public static String lastDirectory = "/";

    /* persisted by SettingsStore */
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean gridVisible;
    public static int penSize = 1;
    public static int zoomLevel = 1;
    public static boolean smoothEdges;
    public static boolean showTooltips;
    public static boolean fullScreen;
    /**
     * The length of the undo history. Below 1 no snapshots are taken, and a new value resizes the
     * history at the next snapshot.
     */
    public static int undoLimit = 10;
    public static boolean autoSave;
    public static int quality = 80;
}
