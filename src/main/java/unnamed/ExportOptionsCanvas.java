/*
 * Lets the user pick an export format and that format's single option before the editor's picture
 * is saved. The constructor snapshots the picture once and, when previews are on, builds a faded
 * scaled copy of it. paint draws the six format names as a centred column with the current one
 * highlighted, plus an option row that depends on the format: a 1–100 value for JPG and GIF89, 8
 * or 24 bits for BMP, or one of three PNG modes. Keys and taps only change these fields until
 * confirmation copies format, option and picture into Globals and opens the next screen with this
 * canvas as its way back.
 */
package unnamed;

import Main.Globals;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExportOptionsCanvas extends Canvas {
  /**
   * Read once in the constructor after full-screen mode is set, so every layout figure below uses
   * the size of the whole display.
   */
  private int canvasWidth;
  private int canvasHeight;
  /**
   * Indexes formatNames and is stored as Globals.formatIndex, whose switch in ImageExporter uses
   * the same order.
   */
  private int formatIndex = Globals.formatIndex;
  private boolean use24Bit = true;
  private byte pngMode = 0;
  /**
   * Seeded from whatever the last export stored in Globals.bitDepth, for example 0, 15 or 30 after
   * a PNG export; it is only forced into 1..100 once LEFT or RIGHT changes it.
   */
  private int quality = Globals.bitDepth;
  /**
   * Taken once here, so every confirmation hands the same picture to Globals.currentImage.
   */
  private Image sourceImage;
  private Image previewImage;
  /**
   * Cached because the highlight box around the quality value must match its digit count; it is
   * refreshed whenever quality changes.
   */
  private int qualityTextWidth;
  private int rowHeight;
  private Displayable returnScreen;
  /**
   * Positions must match the cases of ImageExporter.writeFile: 0 JPG, 1 BMP, 2 PNG, 3 GIF89, 4
   * GIF87, 5 PPM.
   */
  private String[] formatNames = new String[] {
    "JPG", "BMP", "PNG", "GIF89", "GIF87", "PPM"
  };

  public ExportOptionsCanvas(Displayable returnScreen) {
    setFullScreenMode(true);
    canvasWidth = getWidth();
    canvasHeight = getHeight();

    sourceImage = AppState.canvas.toImage(true);
    this.returnScreen = returnScreen;

    qualityTextWidth = Globals.font.stringWidth(String.valueOf(quality));
    rowHeight = UiRenderer.getFontHeight() - 2;

    if (Globals.showPreview) {
      // A portrait picture is scaled to a height just under the screen; a landscape one to the
      // height that keeps its aspect ratio at full screen width.
      if (sourceImage.getHeight() > sourceImage.getWidth()) {
        // Example: a 320-pixel-high screen with rows of 14 gives a preview height of 320 - 28 - 5
        // = 287.
        previewImage = ImageUtil.resizeSmooth(
          sourceImage,
          0,
          canvasHeight - rowHeight * 2 - 5);
        previewImage = ImageUtil.setTranslucency(previewImage, 120);
      } else {
        // Example: a 240-wide screen and a 320x240 picture give 240 * 240 / 320 = 180.
        previewImage = ImageUtil.resizeSmooth(
          sourceImage,
          0,
          canvasWidth * sourceImage.getHeight() / sourceImage.getWidth());
        previewImage = ImageUtil.setTranslucency(previewImage, 120);
      }
    }
  }

  public final void paint(Graphics g) {
    setFullScreenMode(true);
    g.setColor(Globals.backgroundColor);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setFont(Globals.font);

    // Two pixels wider than the name so the highlight box leaves a margin around it.
    int formatLabelWidth = Globals.font.stringWidth(formatNames[formatIndex]) + 2;

    if (Globals.showPreview) {
      // The preview sits centred behind the list.
      g.drawImage(previewImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
    UiRenderer.drawTitleBar(g, Strings.texts[56]);
    g.setColor(0);

    // Declared outside the loop because it is reused afterwards to hold the BMP label width.
    int i;
    // Rows start a quarter of the way down; with height 320 and rows of 14, row i sits at 80 +
    // 14i. The selected row is skipped here and drawn last, in white on its box.
    for (i = 0; i < formatNames.length; i++) {
      if (i != formatIndex) {
        g.drawString(
          formatNames[i],
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + i * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      }
    }

    g.setColor(Globals.highlightColor);
    // The box is centred on the name: a 40-pixel label on a 240-wide screen gives x = 120 - 20 - 1
    // = 99 and width 41.
    g.fillRect(
      canvasWidth / 2 - formatLabelWidth / 2 - 1,
      canvasHeight / 2 - canvasHeight / 4 + formatIndex * rowHeight,
      formatLabelWidth + 1,
      rowHeight);
    g.setColor(Globals.borderColor);
    g.drawRect(
      canvasWidth / 2 - formatLabelWidth / 2 - 1,
      canvasHeight / 2 - canvasHeight / 4 + formatIndex * rowHeight,
      formatLabelWidth + 1,
      rowHeight);
    g.setColor(0xFFFFFF);
    g.drawString(
      formatNames[formatIndex],
      canvasWidth / 2,
      canvasHeight / 2 - canvasHeight / 4 + formatIndex * rowHeight,
      Graphics.HCENTER | Graphics.TOP);

    // Option rows use row 7; the six formats fill rows 0 to 5 and row 6 holds the quality caption.
    if (formatIndex == 1) {
      g.setColor(Globals.highlightColor);
      // The box is always sized for the 24-bit text, so it does not resize when the user toggles
      // to 8.
      i = Globals.font.stringWidth(String.valueOf(24) + " bits");
      g.fillRect(
        canvasWidth / 2 - i / 2 - 1,
        canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
        i + 1,
        rowHeight);
      g.setColor(0xFFFFFF);

      if (!use24Bit) {
        g.drawString(
          String.valueOf(8) + " bits",
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString(
          String.valueOf(24) + " bits",
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      }
    } else if (formatIndex == 2) {
      g.setColor(Globals.highlightColor);
      // One width, taken from texts[133], serves all three PNG modes.
      int modeWidth = Globals.font.stringWidth(Strings.texts[133]);
      g.fillRect(
        canvasWidth / 2 - modeWidth / 2 - 1,
        canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
        modeWidth + 1,
        rowHeight);
      g.setColor(0xFFFFFF);

      if (pngMode == 0) {
        g.drawString(
          Strings.texts[132],
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      } else if (pngMode == 1) {
        g.drawString(
          Strings.texts[133],
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      } else if (pngMode == 2) {
        g.drawString(
          "PNG 8b",
          canvasWidth / 2,
          canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
          Graphics.HCENTER | Graphics.TOP);
      }
    } else if (formatIndex == 0 || formatIndex == 3) {
      g.setColor(Globals.highlightColor);
      g.fillRect(
        canvasWidth / 2 - qualityTextWidth / 2 - 1,
        canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
        qualityTextWidth + 1,
        rowHeight);
      g.setColor(Globals.borderColor);
      g.drawRect(
        canvasWidth / 2 - qualityTextWidth / 2 - 1,
        canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
        qualityTextWidth + 1,
        rowHeight);
      // Still in the border colour set above, so the caption is drawn in that colour rather than
      // black.
      g.drawString(
        Strings.texts[57] + ":",
        canvasWidth / 2,
        canvasHeight / 2 - canvasHeight / 4 + 6 * rowHeight,
        Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFFFFFF);
      g.drawString(
        String.valueOf(quality),
        canvasWidth / 2,
        canvasHeight / 2 - canvasHeight / 4 + 7 * rowHeight,
        Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Raw soft-key codes are tested before game actions; UP and DOWN wrap through the formats, and
   * LEFT and RIGHT change only the option of the current format.
   */
  public final void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);

    if (keyCode == Main.KeyCodes.rightSoftKey) {
      PPM.display.setCurrent(returnScreen);
    } else if (keyCode == Main.KeyCodes.leftSoftKey || gameAction == FIRE) {
      confirmSelection();
    } else if (gameAction == UP) {
      formatIndex--;
      if (formatIndex < 0) {
        formatIndex = formatNames.length - 1;
      }
    } else if (gameAction == DOWN) {
      formatIndex++;
      if (formatIndex > formatNames.length - 1) {
        formatIndex = 0;
      }
    } else if (gameAction == LEFT && (formatIndex == 0 || formatIndex == 3)) {
      quality--;
      if (quality <= 0) {
        quality = 100;
      }
      qualityTextWidth = Globals.font.stringWidth(String.valueOf(quality));
    } else if (gameAction == RIGHT && (formatIndex == 0 || formatIndex == 3)) {
      // RIGHT from 100 gives 101, which becomes 1.
      quality++;
      if (quality > 100) {
        quality = 1;
      }
      qualityTextWidth = Globals.font.stringWidth(String.valueOf(quality));
    } else if ((gameAction == LEFT || gameAction == RIGHT) && formatIndex == 1) {
      use24Bit = !use24Bit;
    } else if (gameAction == LEFT && formatIndex == 2) {
      // Cycles 0 → 2 → 1 → 0; RIGHT below goes the other way.
      pngMode--;
      if (pngMode < 0) {
        pngMode = 2;
      }
    } else if (gameAction == RIGHT && formatIndex == 2) {
      pngMode++;
      if (pngMode > 2) {
        pngMode = 0;
      }
    }

    // Runs after every key, even back or confirm, which only requests a repaint of this canvas.
    repaint();
  }

  /**
   * Taps act only in the bottom strip one font height tall: with a 16-pixel font on a 240x320
   * screen, x < 32 and y > 304 confirms, x > 208 and y > 304 goes back.
   */
  protected final void pointerPressed(int x, int y) {
    int keyHeight = UiRenderer.getFontHeight();

    if (x < keyHeight * 2 && y > canvasHeight - keyHeight) {
      confirmSelection();
    } else if (x > canvasWidth - keyHeight * 2 && y > canvasHeight - keyHeight) {
      PPM.display.setCurrent(returnScreen);
    }
  }

  /**
   * Forwarding held keys lets the user sweep quickly through the 1..100 range.
   */
  public final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  /**
   * Quality is stored first and then overwritten for BMP and PNG. PNG stores pngMode * 15, which
   * ImageExporter splits at 20. PNG mode 0 and GIF89 open TransparencyScreen; every other choice goes
   * straight to the file browser.
   */
  private void confirmSelection() {
    Globals.bitDepth = quality;
    Globals.formatIndex = formatIndex;
    // ImageExporter reads the image to save from here; each OK starts from the editor's picture.
    Globals.currentImage = sourceImage;

    // ImageExporter tests for exactly 8 to pick the indexed BMP writer; 24 takes the other one.
    if (formatIndex == 1) {
      Globals.bitDepth = use24Bit ? 24 : 8;
      // Passing this canvas lets the file browser return to these options.
      PPM.display.setCurrent(
        new FileBrowserCanvas(Globals.lastDirectory, this));
    } else if (formatIndex == 2) {
      Globals.bitDepth = pngMode * 15;

      if (pngMode == 0) {
        PPM.display.setCurrent(
          new TransparencyScreen(this));
      } else {
        PPM.display.setCurrent(
          new FileBrowserCanvas(Globals.lastDirectory, this));
      }
    } else if (formatIndex == 3) {
      // GIF89 also asks about transparency first, keeping the quality stored above.
      PPM.display.setCurrent(
        new TransparencyScreen(this));
    } else {
      // JPG, GIF87 and PPM go straight to choosing a file; JPG keeps its 1..100 quality in
      // Globals.bitDepth.
      PPM.display.setCurrent(
        new FileBrowserCanvas(Globals.lastDirectory, this));
    }
  }
}
