/*
 * Saves an image to a file through the FileConnection API, with the extension and encoder chosen
 * by Globals.formatIndex and the encoder setting taken from Globals.bitDepth. Each constructor
 * first fixes the image, the target path and the screen an error alert falls back to, then
 * writeFile does the work. The three-argument constructor shows the progress screen and leaves the
 * write to an ExportTask thread, which reaches the private path and writeFile through the two
 * static helpers at the end. A formatIndex outside 0..5 writes nothing and shows no alert.
 */
package unnamed;

import Main.Globals;
import Main.PPM;
import Main.Strings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Writes an image to a file whose extension follows Globals.formatIndex. Any failure shows a
 * two-second error alert that then returns to screen.
 */
public final class ImageExporter {
  /**
   * Screen an error alert falls back to once its timeout ends.
   */
  private Displayable screen;
  /**
   * Has no extension; each format case appends its own.
   */
  private String fileUrl;
  private String filePath;
  private Image image;
  /**
   * Copied from Globals.bitDepth at the start of each write; JPG and GIF89 pass it to their
   * encoders as the 1..100 quality.
   */
  private int bitDepth;

  /**
   * Shows the progress screen first, then runs the write on a separate thread so the UI can
   * repaint while it runs. The thread starts once the screen is shown, so that the screen does not
   * cover a quick failure's alert.
   */
  public ImageExporter(Displayable displayable, String name, byte mode) {
    screen = displayable;
    image = Globals.currentImage;
    // The name is appended with no separator added, and writeFile later adds the extension.
    filePath = Globals.lastDirectory + name;

    PPM.instance.progress.active = true;
    // With total 1, ExportTask's final Progress.show(total + 2) passes 3, the value it uses to say
    // the work is done.
    Progress.total = 1;
    Progress.value = 0;
    Progress.message = Strings.texts[149];
    PPM.display.setCurrent(PPM.instance.progress);

    // The task calls writeTo with this exporter's filePath, so writeFile runs on the new thread,
    // not the UI thread.
    final ExportTask task = new ExportTask(this);
    PPM.display.callSerially(new Runnable() {
      public void run() {
        new Thread(task).start();
      }
    });
  }

  /**
   * Writes on the caller's thread, then returns to the given screen, after the alert if it failed.
   */
  public ImageExporter(Displayable displayable, String name) {
    screen = displayable;
    image = Globals.currentImage;
    filePath = Globals.lastDirectory + name;
    writeFile(filePath);
    // a failure's alert stays; it leads to the same screen
    if (!(PPM.display.getCurrent() instanceof Alert)) {
      PPM.display.setCurrent(displayable);
    }
  }

  /**
   * Writes on the caller's thread; a failure's alert returns to the screen shown now.
   */
  public ImageExporter(String name, Image img) {
    // Captured before writing, so a failure's alert falls back to whatever screen was showing.
    screen = PPM.display.getCurrent();
    image = img;
    // Used as the full path; unlike the other constructors, no lastDirectory prefix is added.
    filePath = name;
    writeFile(filePath);
  }

  private void writeFile(String target) {
    bitDepth = Globals.bitDepth;
    fileUrl = "file://" + target;

    FileConnection connection;
    DataOutputStream stream;

    switch(Globals.formatIndex) {
      case 0: // JPG
        try {
          connection = (FileConnection)Connector.open(fileUrl + ".jpg");
          // Under the FileConnection API, create throws if the file already exists, so an existing
          // name ends in the error alert instead of being overwritten.
          connection.create();
          stream = connection.openDataOutputStream();
          JpegEncoder encoder = new JpegEncoder(bitDepth);
          encoder.encode(image, stream);
          stream.close();
          connection.close();
          System.gc();
        } catch (Exception e) {
          Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
          alert.setTimeout(2000);
          PPM.display.setCurrent(alert, screen);
          e.printStackTrace();
        }
        break;

      case 1: // BMP
        // Exactly 8 selects the indexed writer; any other value, normally 24, goes to BmpEncoder.
        if(Globals.bitDepth == 8) {
          try {
            connection = (FileConnection)Connector.open(fileUrl + ".bmp");
            connection.create();
            stream = connection.openDataOutputStream();
            // The writer emits the whole file from its constructor
            new IndexedBmpWriter(image, stream);
            stream.close();
            connection.close();
            System.gc();
          } catch (Exception e) {
            Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
            alert.setTimeout(2000);
            PPM.display.setCurrent(alert, screen);
            e.printStackTrace();
          }
        } else {
          try {
            // This path gets the URL instead of a stream, so the encoder opens the file itself.
            BmpEncoder writer = new BmpEncoder();
            writer.save(image, fileUrl + ".bmp");
          } catch (Exception e) {
            Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
            alert.setTimeout(2000);
            PPM.display.setCurrent(alert, screen);
            e.printStackTrace();
          }
        }
        break;

      case 2: // PNG
        // Starting from null lets the finally block close only what was actually opened.
        connection = null;
        stream = null;

        try {
          connection = (FileConnection)Connector.open(fileUrl + ".png");
          connection.create();
          stream = connection.openDataOutputStream();

          // The options screen stores 0, 15 or 30 here: 0 goes to PngEncoder with true as the
          // third argument, 15 to PngEncoder with false, and 30 to PngWriter.
          if (Globals.bitDepth < 20) {
            PngEncoder encoder = new PngEncoder();
            encoder.encode(stream, image, Globals.bitDepth == 0);
          } else {
            PngWriter writer = new PngWriter();
            writer.write(image, stream);
          }
          stream.flush();

        } catch (Exception e) {
          Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
          alert.setTimeout(2000);
          PPM.display.setCurrent(alert, screen);
          e.printStackTrace();
        } finally {
          try {
            if (stream != null) {
              stream.close();
            }
            if (connection != null) {
              connection.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        break;

      case 3: // GIF89
        writeGif(image, bitDepth, fileUrl, 89);
        break;

      case 4: // GIF87
        writeGif(image, bitDepth, fileUrl, 87);
        break;

      case 5: // PPM
        try {
          connection = (FileConnection)Connector.open(fileUrl + ".ppm");
          connection.create();
          stream = connection.openDataOutputStream();
          new PpmImageCodec(image, stream);
          stream.flush();
          stream.close();
          connection.close();
          System.gc();
        } catch (Exception e) {
          Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
          alert.setTimeout(2000);
          PPM.display.setCurrent(alert, screen);
          e.printStackTrace();
        }
        break;
    }
  }

  private void writeGif(Image image, int bitDepth, String fileUrl, int gifVersion) {
    if (gifVersion == 89) {
      try {
        // Opened write-only, since the encoders only write.
        FileConnection file = (FileConnection)Connector.open(fileUrl + ".gif", Connector.WRITE);
        file.create();
        OutputStream output = file.openOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(output);
        // Receives the 1..100 value chosen for GIF89 on the options screen.
        encoder.setQuality(bitDepth);
        encoder.setTransparent(ImageUtil.packArgb(255, 0x65, 0xD8, 0x21));
        // The flattened copy has only fully opaque pixels, with former see-through areas set to
        // the key colour given above.
        encoder.addFrame(flattenAlpha(image));
        encoder.finish();
        output.close();
        file.close();
        System.gc();
      } catch (Exception e) {
        Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
        alert.setTimeout(2000);
        PPM.display.setCurrent(alert, screen);
        e.printStackTrace();
      }
    } else {
      try {
        FileConnection file = (FileConnection)Connector.open(fileUrl + ".gif", Connector.WRITE);
        file.create();
        // This branch sets no transparent colour and does not flatten alpha.
        GifWriter writer = new GifWriter(ImageUtil.remapPixels(image, 256));
        OutputStream output = file.openOutputStream();
        writer.write(output);
        output.close();
        file.close();
      } catch (Exception e) {
        Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
        alert.setTimeout(2000);
        PPM.display.setCurrent(alert, screen);
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds an opaque copy: pixels with alpha above 200 keep their colour, the rest become the key
   * colour. Example: 0xE0FF0000 (alpha 224) becomes 0xFFFF0000, while 0x80FF0000 (alpha 128)
   * becomes 0xFF65D821.
   */
  private static Image flattenAlpha(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      // The unsigned shift keeps alpha in 0..255; a signed shift would make it negative for alpha
      // of 128 or more.
      int alpha = pixels[i] >>> 24;
      int red = pixels[i] >> 16 & 0xFF;
      int green = pixels[i] >> 8 & 0xFF;
      int blue = pixels[i] & 0xFF;
      if (alpha <= 200) {
        // Mostly transparent pixels take the key colour given to setTransparent
        pixels[i] = 0xFF65D821;
      } else {
        pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
      }
    }
    // Passing false builds the image without an alpha channel.
    return Image.createRGBImage(pixels, width, height, false);
  }

  /**
   * Gives ExportTask, a separate class, the private path it writes to.
   */
  static String getFilePath(ImageExporter exporter) {
    return exporter.filePath;
  }

  /**
   * Lets ExportTask run the private writeFile on its own thread.
   */
  static void writeTo(ImageExporter exporter, String target) {
    exporter.writeFile(target);
  }
}
