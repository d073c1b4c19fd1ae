package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/**
 * The editor: the document (an ARGB pixel array drawn through SoftGraphics in soft mode), its
 * undo snapshots, the floating overlay, the tool and colour settings, and the screen that shows
 * them with a cursor. Arrows move the cursor, FIRE applies the tool, a drag draws.
 */
public final class AppState extends Canvas {
    /* the document */
    public static ImageEntry canvas;
    /** The document as opened or last shown; null while no document is open. */
    public static Image image;
    public static int displayWidth;
    public static int displayHeight;
    public static SoftGraphics previewGraphics;
    public static boolean softMode = true;
    public static boolean useSourceImage;
    /** Undo snapshots, oldest first; at most Globals.undoLimit. */
    public static ImageEntry[] images = new ImageEntry[0];
    public static int count;
    public static boolean dirty;

    /* the floating overlay (Copy, Cut, Insert, a video still) */
    public static boolean hasImage;
    public static boolean hasEditableImage;
    /** 1 Copy, 2 Cut: the next two FIRE presses mark the rectangle. */
    public static int pendingCommand;
    public static boolean commandPending;
    /**
     * Placed in document coordinates; while it is set the arrows move it instead of the cursor.
     */
    private static Image overlay;
    private static int overlayX;
    private static int overlayY;

    /* tools */
    public static byte selectedTool;
    public static byte selectedBrush;
    public static int toolSize = 1;
    public static byte brushSize = 10;
    public static int startAngle;
    public static int sweepAngle = 90;
    public static int percentage;
    public static int stepDistance = 50;
    public static byte colorMode;
    public static byte fillStyle;
    public static int intensity = 20;
    public static boolean simpleMode;
    public static int patternSize = 10;
    public static int patternIndex;
    public static int shapeSize = 8;
    public static int offsetSize = 10;
    public static boolean linked;
    public static int linkCount = 2;
    public static boolean filled = true;
    public static boolean settingsOpen;
    public static boolean showBackground = true;

    /* colours */
    public static int primaryColor = 0xFF000000;
    public static int secondaryColor = 0xFFFFFFFF;
    public static int labelColor1;
    public static int labelColor2;

    /** A multi-point tool has its first point fixed. */
    public boolean strokeStarted;
    /** The cursor moved since the stroke started. */
    public boolean strokeMoved;
    /** The text tool is placing text (SettingsForm is open for it). */
    public boolean editing;

    /** Where the open document came from ("" when it was made here). */
    private static String sourcePath = "";
    private static String sourceName = "";
    private static int cursorX;
    private static int cursorY;
    private static int startX;
    private static int startY;
    private static int lastX;
    private static int lastY;
    private static int zoom = 1;
    /** The view's first document pixel while zoomed without `linked`. */
    private static int viewX;
    private static int viewY;
    /** The curve tool's points so far. */
    private static int[] curveX = new int[4];
    private static int[] curveY = new int[4];
    private static int curvePoints;
    /** Marks the pixels a patterned fill reached (an unlikely colour). */
    private static final int FILL_KEY = 0xFF010203;

    public AppState() {
        setFullScreenMode(true);
    }

    /** Drops the old document before setSize makes a new one. */
    public static void prepare() {
        // References are dropped before gc so the old pixel arrays can be reclaimed before a new
        // document is allocated. Setting count to 0 hides the old snapshots.
        canvas = null;
        image = null;
        overlay = null;
        hasImage = false;
        count = 0;
        System.gc();
    }

    /** A new blank w x h document, filled with the second colour when `filled` is set. */
    public void setSize(int w, int h) {
        canvas = new ImageEntry(w, h, true);
        if (filled) {
            for (int i = 0; i < canvas.pixels.length; i++) {
                canvas.pixels[i] = secondaryColor;
            }
        }
        sourcePath = sourceName = "";
        opened();
    }

    /** Opens the image as the new document: its size, no history. */
    public static void openImage(Image img) {
        prepare();
        canvas = new ImageEntry(1, 1, true);
        canvas.setImage(img);
        // Kept for reloadImage, which looks for the file again by folder and name.
        sourcePath = Globals.lastDirectory;
        sourceName = PPM.instance.imageName;
        opened();
    }

    /**
     * Resets everything tied to the old document: the history is hidden, the overlay dropped, the
     * cursor centred and zoom turned off.
     */
    private static void opened() {
        displayWidth = canvas.width;
        displayHeight = canvas.height;
        count = 0;
        overlay = null;
        hasImage = false;
        hasEditableImage = true;
        image = canvas.toImage(true);
        previewGraphics = new SoftGraphics(null, true);
        cursorX = displayWidth / 2;
        cursorY = displayHeight / 2;
        zoom = 1;
    }

    /** Replaces the document with the image (an undo snapshot first). */
    public static void setImage(Image img) {
        if (canvas == null) {
            openImage(img);
            return;
        }
        // The snapshot comes before the pixels change, so undo returns to the previous image.
        pushSnapshot();
        canvas.setImage(img);
        displayWidth = canvas.width;
        displayHeight = canvas.height;
        image = canvas.toImage(true);
        cursorX = Math.min(cursorX, displayWidth - 1);
        cursorY = Math.min(cursorY, displayHeight - 1);
    }

    /** Puts the image into the floating overlay at the cursor; Apply merges it. */
    public static void setCurrentImage(Image img) {
        overlay = img;
        overlayX = cursorX;
        overlayY = cursorY;
        hasImage = true;
    }

    /** Clear: a blank document of the same size. */
    public static void newImage() {
        if (canvas == null) {
            return;
        }
        pushSnapshot();
        for (int i = 0; i < canvas.pixels.length; i++) {
            canvas.pixels[i] = filled ? secondaryColor : 0;
        }
    }

    /** Drops the overlay. */
    public static void closeImage() {
        overlay = null;
        hasImage = false;
    }

    /** Goes back to the oldest snapshot. */
    public static void resetImage() {
        // Only the oldest snapshot comes back, and setting count to 0 takes every snapshot out of
        // use, the restored one too.
        if (count > 0) {
            canvas.setImage(images[0].image);
            displayWidth = canvas.width;
            displayHeight = canvas.height;
            count = 0;
        }
    }

    /** Apply: merges the overlay into the document at its place. */
    public static void applyEffect() {
        if (overlay == null || canvas == null) {
            return;
        }
        pushSnapshot();
        int w = overlay.getWidth();
        int h = overlay.getHeight();
        // The document under the overlay, transparent where the overlay hangs outside it, so the
        // blend sees what it covers.
        Image under = Image.createRGBImage(region(overlayX, overlayY, w, h), w, h, true);
        Image merged = new ImageBlender().blend(under, overlay, 0, true);
        int[] rgb = new int[w * h];
        merged.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Fully transparent results are skipped so they never clear document pixels; any
                // other alpha is written as is.
                if ((rgb[y * w + x] >>> 24) != 0) {
                    canvas.setPixel(overlayX + x, overlayY + y, rgb[y * w + x]);
                }
            }
        }
        closeImage();
    }

    /** The document's pixels in the rectangle (transparent outside the document). */
    private static int[] region(int x0, int y0, int w, int h) {
        // Entries outside the document stay 0: with x0 = -2, the first two columns of each row are
        // transparent.
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = x0 + x;
                int dy = y0 + y;
                if (dx >= 0 && dy >= 0 && dx < canvas.width && dy < canvas.height) {
                    rgb[y * w + x] = canvas.pixels[dy * canvas.width + dx];
                }
            }
        }
        return rgb;
    }

    /** Keeps a copy of the document for undo, dropping the oldest past Globals.undoLimit. */
    static void pushSnapshot() {
        // With an undo limit below 1 no history is kept, and dirty is not set here.
        if (canvas == null || Globals.undoLimit < 1) {
            return;
        }
        // Runs when Globals.undoLimit changed since the last snapshot; the history array takes the
        // new length.
        if (images.length != Globals.undoLimit) {
            ImageEntry[] resized = new ImageEntry[Globals.undoLimit];
            count = Math.min(count, resized.length);
            System.arraycopy(images, Math.max(0, images.length - count), resized, 0, count);
            images = resized;
        }
        // When the history is full the oldest entry is shifted out. With limit 3 and count 3,
        // entries 1 and 2 move to 0 and 1 and the new one lands at 2.
        if (count == images.length) {
            System.arraycopy(images, 1, images, 0, count - 1);
            count--;
        }
        // an image-backed entry: the history viewer shows it and restores it through its image
        ImageEntry snapshot = new ImageEntry(1, 1, false);
        snapshot.setImage(Image.createRGBImage(canvas.pixels, canvas.width, canvas.height, true));
        images[count++] = snapshot;
        dirty = true;
    }

    /** Repaints the view (after another screen changed the document). */
    public void refresh() {
        // Other screens change canvas directly, so the shown image is rebuilt from its pixels.
        if (canvas != null) {
            displayWidth = canvas.width;
            displayHeight = canvas.height;
            image = canvas.toImage(true);
        }
        repaint();
    }

    /** Reloads the document from the file it came from. */
    public void reloadImage() {
        if (sourceName.length() == 0) {
            return;
        }
        String[] names = FileUtils.listDirectory(sourcePath);
        for (int i = 0; names != null && i < names.length; i++) {
            // The file is found by name with any extension. The first match ends the search even
            // when it fails to load.
            if (names[i].startsWith(sourceName + ".")) {
                Image img = FileUtils.loadImage(sourcePath, names[i]);
                if (img != null) {
                    setImage(img);
                }
                break;
            }
        }
        repaint();
    }

    protected void showNotify() {
        // screens such as the history viewer point previewGraphics elsewhere
        previewGraphics = new SoftGraphics(null, true);
        refresh();
    }

    /* ---------------------------------------------------------------- tools */

    /** Tools that draw while the pen is down (FIRE toggles it; a drag draws). */
    private static boolean isFreehand(int tool) {
        return tool == 0 || tool == 1 || tool == 10 || tool == 11 || tool == 15 || tool == 16 || tool == 17;
    }

    /** Tools that take a start point and an end point. */
    private static boolean isTwoPoint(int tool) {
        return tool == 3 || (tool >= 4 && tool <= 9) || tool == 13 || tool == 14 || tool == 18 || tool == 21;
    }

    /** FIRE (or a tap) at the cursor. */
    private void fire() {
        if (canvas == null) {
            return;
        }
        // A pending Copy or Cut takes the next two presses, whatever the tool.
        if (commandPending) {
            if (!strokeStarted) {
                startX = cursorX;
                startY = cursorY;
                strokeStarted = true;
            } else {
                takeRegion(pendingCommand == 2);
                commandPending = false;
                strokeStarted = false;
            }
            return;
        }
        int tool = selectedTool;
        if (isFreehand(tool)) {
            // FIRE toggles the pen: the first press puts it down and dots the cursor, the second
            // lifts it.
            strokeStarted = !strokeStarted;
            if (strokeStarted) {
                // One snapshot per stroke, so undo removes the whole stroke.
                pushSnapshot();
                strokeMoved = false;
                lastX = cursorX;
                lastY = cursorY;
                draw(tool, cursorX, cursorY, cursorX, cursorY);
            }
        } else if (isTwoPoint(tool)) {
            // The first press only marks the start; the snapshot and the drawing wait for the
            // second.
            if (!strokeStarted) {
                startX = cursorX;
                startY = cursorY;
                strokeStarted = true;
            } else {
                pushSnapshot();
                draw(tool, startX, startY, cursorX, cursorY);
                strokeStarted = false;
            }
        } else if (tool == 19) {
            // the curve takes four points; the fourth draws it
            if (!strokeStarted) {
                // A press with no curve in progress starts a new one.
                curvePoints = 0;
            }
            curveX[curvePoints] = cursorX;
            curveY[curvePoints++] = cursorY;
            // The fourth point ends the stroke. The curve case reads curveX and curveY and ignores
            // the coordinates passed.
            strokeStarted = curvePoints < 4;
            if (!strokeStarted) {
                pushSnapshot();
                draw(tool, cursorX, cursorY, cursorX, cursorY);
            }
        } else if (tool == 12 && (!editing || Globals.text.length() == 0)) {
            // the text tool asks for its text and font first
            editing = true;
            new SettingsForm();
        } else {
            // Tool 2 only picks a colour and tool 22 only zooms, so neither needs a snapshot.
            if (tool != 2 && tool != 22) {
                pushSnapshot();
            }
            draw(tool, cursorX, cursorY, cursorX, cursorY);
        }
    }

    /** The cursor moved from (lastX, lastY): a pen that is down draws along the way. */
    private void moved() {
        // lastX and lastY follow the cursor even with the pen up, so the next segment starts where
        // the cursor is.
        if (strokeStarted && isFreehand(selectedTool) && !commandPending) {
            strokeMoved = true;
            draw(selectedTool, lastX, lastY, cursorX, cursorY);
        }
        lastX = cursorX;
        lastY = cursorY;
    }

    /** Copy (or Cut) the rectangle from the start point to the cursor into the overlay. */
    private static void takeRegion(boolean cut) {
        int x = Math.min(startX, cursorX);
        int y = Math.min(startY, cursorY);
        // The +1 makes both corners inclusive: start (2, 3) and cursor (5, 3) give a 4x1
        // rectangle.
        int w = Math.abs(cursorX - startX) + 1;
        int h = Math.abs(cursorY - startY) + 1;
        if (cut) {
            pushSnapshot();
        }
        // Taken before the cut clears the area, so the overlay keeps the pixels.
        Image taken = Image.createRGBImage(region(x, y, w, h), w, h, true);
        if (cut) {
            for (int dy = 0; dy < h; dy++) {
                for (int dx = 0; dx < w; dx++) {
                    canvas.setPixel(x + dx, y + dy, 0);
                }
            }
        }
        setCurrentImage(taken);
        // setCurrentImage placed the overlay at the cursor; the rectangle's top-left corner keeps
        // it where the pixels came from.
        overlayX = x;
        overlayY = y;
    }

    /** One case per tool: applies the selected tool from (x0,y0) to (x1,y1). */
    private void draw(int tool, int x0, int y0, int x1, int y1) {
        SoftGraphics g = previewGraphics;
        g.setColor(primaryColor);
        int x = Math.min(x0, x1);
        int y = Math.min(y0, y1);
        // w and h are distances, one less than the pixels covered; the fill cases add 1.
        int w = Math.abs(x1 - x0);
        int h = Math.abs(y1 - y0);
        switch (tool) {
            case 0:
            case 3:
                ImageUtil.drawThickLine(g, x0, y0, x1, y1, toolSize, primaryColor);
                break;
            case 1:
                g.drawLine(x0, y0, x1, y1);
                break;
            case 2:
                primaryColor = ImageUtil.getPixel(canvas.toImage(true), x1, y1);
                break;
            case 4:
            case 5: {
                // The corner arc is a percentage of the shorter side: a 40x20 box at 50 gives 10.
                int arc = Math.min(w, h) * percentage / 100;
                if (tool == 4) {
                    g.drawRoundRect(x, y, w, h, arc, arc);
                } else {
                    g.fillRoundRect(x, y, w + 1, h + 1, arc, arc);
                }
                break;
            }
            case 6:
            case 7:
                ImageUtil.drawCentredArc(g, x0, y0, x1, y1, startAngle, sweepAngle, toolSize, tool == 7);
                break;
            case 8:
                ImageUtil.drawConcentricRings(g, x, y, w, h, 0, 360, toolSize);
                break;
            case 9:
                g.fillArc(x, y, w, h, 0, 360);
                break;
            case 10:
                spray(x1, y1, 3 + 2 * toolSize);
                break;
            case 11: {
                // the part of the square inside the document; an output larger than its input
                // (Rotate) is cut around its centre, and its transparent pixels leave the document
                int sx = Math.max(0, x1 - patternSize / 2);
                int sy = Math.max(0, y1 - patternSize / 2);
                int sw = Math.min(canvas.width, x1 - patternSize / 2 + patternSize) - sx;
                int sh = Math.min(canvas.height, y1 - patternSize / 2 + patternSize) - sy;
                Effects.Effect e = ImageEditScreen.create(SettingsCanvas.presetValues[patternIndex]);
                e.loadImage(Image.createRGBImage(region(sx, sy, sw, sh), sw, sh, true));
                e.apply();
                Image out = e.toImage();
                int[] rgb = new int[sw * sh];
                out.getRGB(rgb, 0, sw, out.getWidth() / 2 - sw / 2, out.getHeight() / 2 - sh / 2, sw, sh);
                for (int i = 0; i < rgb.length; i++) {
                    if ((rgb[i] >>> 24) != 0) {
                        canvas.setPixel(sx + i % sw, sy + i / sw, rgb[i]);
                    }
                }
                break;
            }
            case 12:
                // The bitmap font is used unless a custom font is chosen or no bitmap font is
                // loaded.
                if (!Globals.useCustomFont && Globals.selectedFontData != null) {
                    Globals.selectedFontData.drawString(g, x1, y1, Globals.text);
                } else {
                    g.setFont(Globals.customFont != null ? Globals.customFont : Font.getDefaultFont());
                    g.drawString(Globals.text, x1, y1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 13: {
                // a dot every stepDistance / 10 pixels along the line
                int step = Math.max(1, stepDistance / 10);
                int length = (int) Math.sqrt(w * w + h * h);
                for (int d = 0; d <= length; d += step) {
                    // A zero-length line would divide by zero, so a single press gives one dot at
                    // the start.
                    int px = length == 0 ? x0 : x0 + (x1 - x0) * d / length;
                    int py = length == 0 ? y0 : y0 + (y1 - y0) * d / length;
                    ImageUtil.drawThickLine(g, px, py, px, py, toolSize, primaryColor);
                }
                break;
            }
            case 14: {
                // 0 horizontal, 1 vertical, 2 diagonal from the pen to the second colour; 3..8 colour slots
                ColorGradient colors = new ColorGradient();
                if (colorMode < 3) {
                    colors.addPoint(primaryColor);
                    colors.addPoint(secondaryColor);
                } else {
                    for (int i = 0; i < colorMode; i++) {
                        colors.addPoint(Globals.slots[i]);
                    }
                }
                // Mode 2 indexes px + py, which reaches w + h, hence w + h + 1 entries.
                int span = colorMode == 1 ? h + 1 : colorMode == 2 ? w + h + 1 : w + 1;
                int segments = colorMode < 3 ? 1 : colorMode - 1;
                // a whole number of steps per segment leaves no unset entries at the end
                colors.buildGradient((span + segments - 1) / segments * segments);
                for (int py = 0; py <= h; py++) {
                    for (int px = 0; px <= w; px++) {
                        canvas.setPixel(x + px, y + py, colors.getColor(colorMode == 1 ? py : colorMode == 2 ? px + py : px));
                    }
                }
                break;
            }
            case 15:
                ImageUtil.drawThickLine(g, x0, y0, x1, y1, toolSize, 0x00000000);
                break;
            case 16: {
                // the picked brush stamped at every point along the way
                int size = selectedBrush == 1 ? 1 : brushSize;
                // One stamp per pixel along the longer axis, so a fast drag leaves no gaps.
                int steps = Math.max(w, h);
                for (int i = 0; i <= steps; i++) {
                    int px = (steps == 0 ? x1 : x0 + (x1 - x0) * i / steps) - size / 2;
                    int py = (steps == 0 ? y1 : y0 + (y1 - y0) * i / steps) - size / 2;
                    if (selectedBrush == 0) {
                        g.fillArc(px, py, size, size, 0, 360);
                    } else if (selectedBrush == 3) {
                        spray(px + size / 2, py + size / 2, size / 2);
                    } else {
                        ImageUtil.drawColoredRect(g, primaryColor, px, py, size, size);
                    }
                }
                break;
            }
            case 17: {
                // the loaded .ppb mask, centred on the cursor; the first index runs along x
                byte[][] mask = Globals.tileMap;
                for (int i = 0; mask != null && i < mask.length; i++) {
                    for (int j = 0; j < mask[i].length; j++) {
                        if (mask[i][j] != 0) {
                            // A 5x3 mask at (10, 10) covers x 8..12 and y 9..11.
                            canvas.setPixel(x1 - mask.length / 2 + i, y1 - mask[i].length / 2 + j, primaryColor);
                        }
                    }
                }
                break;
            }
            case 18:
                putImage(Image.createRGBImage(checkerboard(w + 1, h + 1), w + 1, h + 1, true), x, y);
                break;
            case 19:
                ImageUtil.drawBezierCurve(g, curveX, curveY);
                break;
            case 20:
                canvas.setImage(ImageUtil.swapColors(canvas.toImage(true), primaryColor, secondaryColor));
                break;
            case 21:
                putImage(ImageUtil.adjustAlpha(Image.createRGBImage(region(x, y, w + 1, h + 1), w + 1, h + 1, true),
                        (offsetSize - 10) * 25), x, y);
                break;
            case 22:
                // Toggles between 1 and linkCount; without linked, the view stays where this press
                // set it.
                zoom = zoom == 1 ? linkCount : 1;
                viewX = scroll(cursorX, displayWidth, getWidth() / zoom);
                viewY = scroll(cursorY, displayHeight, (getHeight() - 2 * barHeight()) / zoom);
                break;
            case 23: {
                // 0 solid, 1 checkerboard, 2 diagonal, 3 horizontal, 4 vertical gradient
                Image filled = ImageUtil.floodFill(canvas.toImage(true), x1, y1, fillStyle == 0 ? primaryColor : FILL_KEY,
                        0, false, 0);
                int fw = filled.getWidth();
                int fh = filled.getHeight();
                if (fillStyle == 1) {
                    int[] rgb = new int[fw * fh];
                    filled.getRGB(rgb, 0, fw, 0, 0, fw, fh);
                    int[] board = checkerboard(fw, fh);
                    for (int i = 0; i < rgb.length; i++) {
                        if (rgb[i] == FILL_KEY) {
                            rgb[i] = board[i];
                        }
                    }
                    filled = Image.createRGBImage(rgb, fw, fh, true);
                } else if (fillStyle == 2) {
                    filled = ImageUtil.blendByWeights(filled, FILL_KEY, 0, 0, fw, fh, primaryColor, secondaryColor);
                } else if (fillStyle > 2) {
                    filled = ImageUtil.recolorChannels(filled, FILL_KEY, primaryColor, secondaryColor, fillStyle == 3);
                }
                canvas.setImage(filled);
                break;
            }
            default:
                break;
        }
    }

    /** `intensity` dots of the pen colour within radius r, mixed half into the document unless simpleMode. */
    private static void spray(int x, int y, int r) {
        for (int i = 0; i < intensity; i++) {
            // nextInt may be negative and % keeps its sign, so dx and dy run from -r to r; the
            // circle test drops the corners.
            int dx = Globals.random.nextInt() % (r + 1);
            int dy = Globals.random.nextInt() % (r + 1);
            int px = x + dx;
            int py = y + dy;
            if (dx * dx + dy * dy <= r * r && px >= 0 && py >= 0 && px < canvas.width && py < canvas.height) {
                int k = py * canvas.width + px;
                int under = canvas.pixels[k];
                // Each channel is halved before adding, and the mask drops the bit shifted in from
                // the next channel. White under a black pen gives 0xFE7F7F7F.
                canvas.pixels[k] = simpleMode ? primaryColor
                        : ((under >>> 1) & 0x7F7F7F7F) + ((primaryColor >>> 1) & 0x7F7F7F7F);
            }
        }
    }

    /** Writes the image's pixels into the document with its top-left corner at (x, y). */
    private static void putImage(Image img, int x, int y) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                canvas.setPixel(x + px, y + py, rgb[py * w + px]);
            }
        }
    }

    /** A w x h checkerboard of the pen and second colour in cells of shapeSize. */
    private static int[] checkerboard(int w, int h) {
        // Drawn on a mutable image, which is opaque, and read back as ARGB.
        Image board = Image.createImage(w, h);
        ImageUtil.drawCheckerboard(new SoftGraphics(board.getGraphics(), false), 0, 0, w, h, shapeSize,
                new int[] {primaryColor, secondaryColor});
        int[] rgb = new int[w * h];
        board.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /* ---------------------------------------------------------------- screen */

    private int barHeight() {
        return UiRenderer.getFontHeight();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int bar = barHeight();
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, height);
        if (canvas != null) {
            // The document view lies between the title bar and the status bar, each one font line
            // high.
            int viewHeight = height - 2 * bar;
            int scrollX = scrollX();
            int scrollY = scrollY();
            g.setClip(0, bar, width, viewHeight);
            drawDocument(g, scrollX, scrollY, bar, width, viewHeight);
            if (overlay != null) {
                g.drawImage(overlay, (overlayX - scrollX) * zoom, bar + (overlayY - scrollY) * zoom, Graphics.TOP | Graphics.LEFT);
            }
            // Adding zoom / 2 centres the cross in the zoomed pixel: zoom 4, cursor 10 and scroll
            // 0 give 42.
            int cx = (cursorX - scrollX) * zoom + zoom / 2;
            int cy = bar + (cursorY - scrollY) * zoom + zoom / 2;
            if (strokeStarted && (commandPending || isTwoPoint(selectedTool))) {
                g.setColor(Globals.cursorColor);
                int sx = (startX - scrollX) * zoom + zoom / 2;
                int sy = bar + (startY - scrollY) * zoom + zoom / 2;
                g.drawRect(Math.min(sx, cx), Math.min(sy, cy), Math.abs(cx - sx), Math.abs(cy - sy));
            }
            // A white cross one pixel off, under the black one, keeps the cursor visible on any
            // colour.
            g.setColor(0xFFFFFF);
            g.drawLine(cx - 4, cy + 1, cx + 4, cy + 1);
            g.drawLine(cx + 1, cy - 4, cx + 1, cy + 4);
            g.setColor(0);
            g.drawLine(cx - 4, cy, cx + 4, cy);
            g.drawLine(cx, cy - 4, cx, cy + 4);
            g.setClip(0, 0, width, height);
        }
        labelColor1 = primaryColor;
        labelColor2 = secondaryColor;
        UiRenderer.drawTitleBar(g, PPM.instance.imageName + " " + displayWidth + "x" + displayHeight);
        UiRenderer.drawCounter(g, Strings.texts[170 + selectedTool], cursorX, cursorY);
        UiRenderer.drawStatusBar(g, Strings.texts[29], Strings.texts[91]);
    }

    /** The first document column shown: it follows the cursor unless zoomed with `linked` off. */
    private int scrollX() {
        return zoom > 1 && !linked ? viewX : scroll(cursorX, displayWidth, getWidth() / zoom);
    }

    private int scrollY() {
        return zoom > 1 && !linked ? viewY : scroll(cursorY, displayHeight, (getHeight() - 2 * barHeight()) / zoom);
    }

    /** The first document pixel to show so that the cursor stays in a view of `view` pixels. */
    private static int scroll(int cursor, int size, int view) {
        if (size <= view) {
            return 0;
        }
        // Centres the cursor but stops at the edges: cursor 50, size 200 and view 60 give 20.
        return Math.max(0, Math.min(cursor - view / 2, size - view));
    }

    private void drawDocument(Graphics g, int scrollX, int scrollY, int top, int width, int viewHeight) {
        // w and h count document pixels, cut to what the view holds at this zoom.
        int w = Math.min(displayWidth - scrollX, width / zoom);
        int h = Math.min(displayHeight - scrollY, viewHeight / zoom);
        for (int y = 0; y < h * zoom; y += 8) {
            for (int x = 0; x < w * zoom; x += 8) {
                g.setColor(((x + y) & 8) == 0 ? 0xFFFFFF : 0xCCCCCC);
                g.fillRect(x, top + y, Math.min(8, w * zoom - x), Math.min(8, h * zoom - y));
            }
        }
        if (zoom == 1) {
            g.drawRGB(canvas.pixels, scrollY * canvas.width + scrollX, canvas.width, 0, top, w, h, true);
            return;
        }
        // Each pixel is repeated zoom times along a row, and the row is drawn zoom times. With
        // zoom 3, x 0..2 all read column scrollX.
        int[] row = new int[w * zoom];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < row.length; x++) {
                row[x] = canvas.pixels[(scrollY + y) * canvas.width + scrollX + x / zoom];
            }
            for (int k = 0; k < zoom; k++) {
                g.drawRGB(row, 0, row.length, 0, top + y * zoom + k, row.length, 1, true);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KeyCodes.leftSoftKey) {
            PPM.display.setCurrent(new MenuCanvas((byte) 1, this, canvas == null ? null : canvas.toImage(true)));
            return;
        }
        if (keyCode == KeyCodes.rightSoftKey) {
            settingsOpen = true;
            PPM.display.setCurrent(new PaletteScreen(1));
            return;
        }
        if (canvas == null) {
            return;
        }
        int action = getGameAction(keyCode);
        int dx = 0;
        int dy = 0;
        if (action == LEFT || keyCode == KEY_NUM4) {
            dx = -1;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            dx = 1;
        } else if (action == UP || keyCode == KEY_NUM2) {
            dy = -1;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            dy = 1;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            fire();
        }
        if (dx != 0 || dy != 0) {
            // While an overlay exists the arrows move it, and nothing keeps it inside the
            // document.
            if (overlay != null) {
                overlayX += dx;
                overlayY += dy;
            } else {
                moveCursor(cursorX + dx, cursorY + dy);
            }
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // FIRE and the soft keys do not repeat, so holding them neither toggles the pen again nor
        // opens screen after screen.
        if (keyCode != KeyCodes.leftSoftKey && keyCode != KeyCodes.rightSoftKey && getGameAction(keyCode) != FIRE && keyCode != KEY_NUM5) {
            keyPressed(keyCode);
        }
    }

    private void moveCursor(int x, int y) {
        cursorX = Math.max(0, Math.min(x, displayWidth - 1));
        cursorY = Math.max(0, Math.min(y, displayHeight - 1));
        moved();
    }

    /** Screen point to document point, with the scroll of the last paint. */
    private void pointTo(int x, int y) {
        // Uses the current scroll: zoom 2, scrollX 30 and a tap at x = 21 give column 40.
        moveCursor(scrollX() + x / zoom, scrollY() + (y - barHeight()) / zoom);
    }

    protected void pointerPressed(int x, int y) {
        int bar = barHeight();
        if (y > getHeight() - bar) {
            // A tap on the status bar acts as the soft key on that half of the screen.
            keyPressed(x < getWidth() / 2 ? KeyCodes.leftSoftKey : KeyCodes.rightSoftKey);
            return;
        }
        if (canvas == null || y < bar) {
            return;
        }
        if (selectedTool != 19) {
            // A tap starts afresh, so the move in pointTo does not draw from the old place; the
            // curve keeps its points across taps.
            strokeStarted = false;
        }
        pointTo(x, y);
        lastX = cursorX;
        lastY = cursorY;
        fire();
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        if (canvas != null && y >= barHeight()) {
            pointTo(x, y);
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        if (canvas == null) {
            return;
        }
        // A freehand release lifts the pen. A two-point tool or a rectangle ends only after a drag
        // moved off the start; without one, the start stays for a FIRE press to finish.
        if (strokeStarted && (isFreehand(selectedTool) || ((isTwoPoint(selectedTool) || commandPending) && strokeMoved()))) {
            fire();
        }
        repaint();
    }

    /** A drag moved the cursor away from the start point. */
    private boolean strokeMoved() {
        return cursorX != startX || cursorY != startY;
    }
}
