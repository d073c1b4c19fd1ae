/*
 * Shows a full-screen menu for picking one of five output formats, plus a quality number for
 * entries 0 and 3 or an 8/24-bit choice for entry 1, and then runs the conversion on a worker
 * thread through ConvertTask. The choices go into Globals.formatIndex and Globals.bitDepth before
 * that thread starts. convert reads the source either with PsdImageDecoder or through
 * FileUtils.extractFrames, makes an output folder next to the file, and hands each image to
 * ImageExporter under a numbered name. The static fields converting, progressText, currentFrame
 * and frameCount are written by the worker and read by paint, which draws a progress bar while
 * converting is true.
 */
package unnamed;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConvertOptionsCanvas extends Canvas {
    private int screenWidth;
    private int screenHeight;
    /**
     * Index into formats, taken from the last conversion. Entry 1 gets a bit-depth choice, and
     * entries 0 and 3 get a quality value.
     */
    private int selectedFormat = Globals.formatIndex;
    private boolean use24Bits = true;
    private boolean psdSource;
    /**
     * Starts from Globals.bitDepth, which startConversion overwrites with 24 or 8 after a BMP run,
     * so the next visit then opens with quality 24 or 8.
     */
    private int quality = Globals.bitDepth;
    private int qualityWidth;
    private int lineHeight;
    private String folder;
    private String fileName;
    private Displayable previous;
    private String[] formats = new String[]{"JPG", "BMP", "PNG", "GIF89", "GIF87"};
    /**
     * Shared with the worker thread: set true while files are written, and it switches paint to
     * the progress bar.
     */
    public static boolean converting = false;
    public static String progressText;
    public static int currentFrame;
    public static int frameCount;

    public ConvertOptionsCanvas(Displayable displayable, String folder, String fileName, boolean psdSource) {
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // These fields are static, so they are reset here to keep values from an earlier
        // conversion off the new progress bar.
        frameCount = 0;
        currentFrame = 0;
        progressText = "";
        this.folder = folder;
        this.fileName = fileName;
        this.psdSource = psdSource;
        this.previous = displayable;
        // Cached width of the quality digits, used to size its highlight box; keyPressed refreshes
        // it whenever quality changes.
        this.qualityWidth = Globals.font.stringWidth(String.valueOf(this.quality));
        // Row pitch for the menu, two pixels less than the font height.
        this.lineHeight = UiRenderer.getFontHeight() - 2;
    }

    public final void paint(Graphics graphics) {
        this.setFullScreenMode(true);
        graphics.setColor(Globals.backgroundColor);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (converting) {
            UiRenderer.drawProgressBar(graphics, currentFrame, frameCount, progressText);
        } else {
            graphics.setFont(Globals.font);
            // Two pixels of padding around the selected name, used for its highlight box.
            int formatWidth = Globals.font.stringWidth(this.formats[this.selectedFormat]) + 2;
            UiRenderer.drawStatusBar(graphics, Strings.texts[5], Strings.texts[4]);
            UiRenderer.drawTitleBar(graphics, Strings.texts[131]);
            graphics.setColor(0);
            for (int i = 0; i < this.formats.length; ++i) {
                // The selected row is skipped here and drawn afterwards in white over its
                // highlight box.
                if (i == this.selectedFormat) continue;
                // Rows start a quarter of the height from the top, one lineHeight apart, anchored at
                // TOP|HCENTER. With height 320 and lineHeight 14, row 0 is at y 80 and row 6 at
                // 164.
                graphics.drawString(this.formats[i], this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + i * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setColor(Globals.highlightColor);
            // The box starts one pixel left of the centred text. With width 240 and formatWidth
            // 30, x is 120 - 15 - 1 = 104 and the box is 31 wide.
            graphics.fillRect(this.screenWidth / 2 - formatWidth / 2 - 1, this.screenHeight / 2 - this.screenHeight / 4 + this.selectedFormat * this.lineHeight, formatWidth + 1, this.lineHeight);
            graphics.setColor(Globals.frameColor);
            graphics.drawRect(this.screenWidth / 2 - formatWidth / 2 - 1, this.screenHeight / 2 - this.screenHeight / 4 + this.selectedFormat * this.lineHeight, formatWidth + 1, this.lineHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.formats[this.selectedFormat], this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + this.selectedFormat * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
            // Row 6 sits below the five format rows 0 to 4 and holds the BMP depth, which LEFT or
            // RIGHT toggles.
            if (this.selectedFormat == 1) {
                graphics.setColor(Globals.highlightColor);
                int bitsWidth = Globals.font.stringWidth(String.valueOf(24) + " bits");
                graphics.fillRect(this.screenWidth / 2 - bitsWidth / 2 - 1, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, bitsWidth + 1, this.lineHeight);
                graphics.setColor(0xFFFFFF);
                if (this.use24Bits) {
                    graphics.drawString(String.valueOf(24) + " bits", this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(String.valueOf(8) + " bits", this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (this.selectedFormat == 0 || this.selectedFormat == 3) {
                graphics.setColor(Globals.highlightColor);
                graphics.fillRect(this.screenWidth / 2 - this.qualityWidth / 2 - 1, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, this.qualityWidth + 1, this.lineHeight);
                graphics.setColor(Globals.frameColor);
                graphics.drawRect(this.screenWidth / 2 - this.qualityWidth / 2 - 1, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, this.qualityWidth + 1, this.lineHeight);
                // The label is drawn in frameColor, which is still set from the box outline above.
                graphics.drawString(Strings.texts[57] + ":", this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + 5 * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(String.valueOf(this.quality), this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + 6 * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Asking for another paint at the end keeps the canvas redrawing, so frame counts written
        // by the worker appear without any other trigger.
        this.repaint();
    }

    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // Leaves without converting and without saving the choices.
        if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(this.previous);
            return;
        }
        if (keyCode == KeyCodes.leftSoftKey || gameAction == Canvas.FIRE) {
            this.startConversion();
            return;
        }
        // Up and down wrap through the five formats.
        if (gameAction == Canvas.UP) {
            --this.selectedFormat;
            if (this.selectedFormat < 0) {
                this.selectedFormat = this.formats.length - 1;
            }
            return;
        }
        if (gameAction == Canvas.DOWN) {
            ++this.selectedFormat;
            if (this.selectedFormat > this.formats.length - 1) {
                this.selectedFormat = 0;
            }
            return;
        }
        // Quality wraps within 1..100: LEFT at 1 gives 100, and RIGHT at 100 gives 1. Only JPG and
        // GIF89 reach this branch.
        if (gameAction == Canvas.LEFT && (this.selectedFormat == 0 || this.selectedFormat == 3)) {
            --this.quality;
            if (this.quality <= 0) {
                this.quality = 100;
            }
            // The width is measured again so the box fits a value that gained or lost a digit,
            // such as 9 to 10.
            this.qualityWidth = Globals.font.stringWidth(String.valueOf(this.quality));
            return;
        }
        if (gameAction == Canvas.RIGHT && (this.selectedFormat == 0 || this.selectedFormat == 3)) {
            ++this.quality;
            if (this.quality > 100) {
                this.quality = 1;
            }
            this.qualityWidth = Globals.font.stringWidth(String.valueOf(this.quality));
            return;
        }
        // Reached only for formats other than 0 and 3. It toggles depth for BMP and ignores the
        // key for the rest.
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            if (this.selectedFormat == 1) {
                this.use24Bits = !this.use24Bits;
            }
            return;
        }
    }

    /**
     * Stores the choices in Globals and starts the worker. This canvas stays on screen and shows
     * progress once convert sets converting.
     */
    private void startConversion() {
        Globals.bitDepth = this.quality;
        Globals.formatIndex = this.selectedFormat;
        // for BMP the stored quality is the bit depth
        if (this.selectedFormat == 1) {
            Globals.bitDepth = this.use24Bits ? 24 : 8;
        }
        // ConvertTask calls convert and then returns to previous, so the menu closes by itself
        // when the work ends or fails.
        new Thread(new ConvertTask(this)).start();
        System.gc();
    }

    /**
     * Taps in the bottom corners act as soft keys. Each area is two font heights wide and one
     * high, so with font height 16 and screen height 320 a tap at x < 32 and y > 304 starts the
     * conversion.
     */
    protected final void pointerPressed(int x, int y) {
        int fontHeight = UiRenderer.getFontHeight();
        if (x < fontHeight * 2 && y > this.screenHeight - fontHeight) {
            this.startConversion();
            return;
        }
        if (x > this.screenWidth - fontHeight * 2 && y > this.screenHeight - fontHeight) {
            PPM.display.setCurrent(this.previous);
            return;
        }
    }

    /**
     * Held keys repeat their action, so quality scrolls while LEFT or RIGHT is held.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Runs on the worker thread. PSD sources are split here; anything else goes through
     * FileUtils.extractFrames, which updates the same shared progress fields.
     */
    static void convert(ConvertOptionsCanvas convertOptionsCanvas) {
        if (convertOptionsCanvas.psdSource) {
            String folder = convertOptionsCanvas.folder;
            String fileName = convertOptionsCanvas.fileName;
            try {
                // Set before the file is opened, so the progress view covers the decode step as
                // well.
                converting = true;
                progressText = Strings.texts[149];
                FileConnection fileConnection = (FileConnection) Connector.open("file://" + folder + fileName);
                InputStream inputStream = fileConnection.openInputStream();
                PsdImageDecoder psdImageDecoder = new PsdImageDecoder();
                try {
                    // The whole file is decoded before the finally block closes the stream and
                    // connection.
                    psdImageDecoder.decode(inputStream);
                } finally {
                    inputStream.close();
                    fileConnection.close();
                }
                int imageCount = psdImageDecoder.getImageCount();
                frameCount = imageCount;
                // Drops the last four characters and turns dots into underscores. "pic.v2.psd"
                // becomes "pic_v2", and a name shorter than four characters throws into the catch
                // below.
                String outputFolder = fileName.substring(0, fileName.length() - 4).replace('.', '_');
                // folder is joined directly to the new name, so it must end with a separator for
                // the new folder to sit inside it.
                FileConnection dirConnection = (FileConnection) Connector.open("file://" + folder + outputFolder);
                // a second conversion writes into the folder the first one made
                if (!dirConnection.exists()) {
                    dirConnection.mkdir();
                }
                dirConnection.close();
                // currentFrame is the 0-based index the progress bar reads, while output files are
                // named 1 to imageCount.
                for (int i = 0; i < imageCount; ++i) {
                    currentFrame = i;
                    Image image = psdImageDecoder.getImage(i);
                    // The exporter object is not kept. The target is folder/outputFolder/N with no
                    // extension added here.
                    new ImageExporter(folder + outputFolder + "/" + String.valueOf(i + 1), image);
                }
                converting = false;
                progressText = "";
            } catch (Exception exception) {
                exception.printStackTrace();
                converting = false;
                progressText = "";
            }
        } else {
            FileUtils.extractFrames(convertOptionsCanvas.folder, convertOptionsCanvas.fileName);
        }
    }

    /**
     * Lets ConvertTask reach the private screen to return to.
     */
    static Displayable getPrevious(ConvertOptionsCanvas convertOptionsCanvas) {
        return convertOptionsCanvas.previous;
    }
}
