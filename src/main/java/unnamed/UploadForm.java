/*
 * Encodes Globals.currentImage once, when the form is built, in the format chosen by
 * Globals.formatIndex, then uploads it over HTTP to SiteInfo.host across two presses of the OK
 * command. The first press posts the login and password and receives an album list of "name//id"
 * lines. The form is then rebuilt with a file name field, a description field and an album choice.
 * The second press posts the Base64-encoded file with the chosen album id and shows the server
 * reply. The network work runs on a separate thread through run(), which re-enters commandAction;
 * sender lets commandAction tell the two calls apart. result keeps the last reply and decides
 * where Cancel and the site command lead.
 */
package unnamed;

import Main.Globals;
import Main.PPM;
import Main.SettingsStore;
import Main.Strings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class UploadForm extends Form implements CommandListener, Runnable {
   private Displayable back;
   private String result;
   /**
    * Set by whichever encoder ran and appended to the uploaded file name.
    */
   private String extension;
   /**
    * Stays null if encoding threw or the format matched no case, and then the OK command is never
    * added.
    */
   private byte[] data;
   private Command sendCommand;
   private Command cancel;
   private Command siteCommand;
   private TextField login;
   private TextField pass;
   private TextField status;
   private TextField descriptionField;
   private TextField nameField;
   private ChoiceGroup choiceGroup;
   /**
    * Stays null until an album list is read, so it also decides whether OK logs in or uploads.
    */
   private String[] albumNames;
   private String[] albumIds;
   /**
    * The thread currently running run(); commandAction compares the current thread against it.
    */
   private Thread sender;

   public UploadForm(Displayable backScreen) {
      super(Strings.texts[153]);
      this.albumNames = null;
      this.back = backScreen;
      this.extension = "png";
      this.result = "";
      this.sendCommand = new Command(Strings.texts[5], Command.OK, 1);
      this.siteCommand = new Command(Strings.texts[121], Command.HELP, 2);
      this.cancel = new Command(Strings.texts[4], Command.BACK, 3);
      this.login = new TextField(Strings.texts[154], SettingsStore.login, 64, TextField.ANY);
      this.pass = new TextField(Strings.texts[155], SettingsStore.password, 64, TextField.PASSWORD);
      this.status = new TextField("", new StringBuffer().append("Thanks to night_owl\n").append(Strings.texts[156]).append(" ").append(new String(SiteInfo.host)).toString(), 1024, TextField.ANY);
      // Pre-filled with at most 19 characters of the image name, so a 25-character name keeps its
      // first 19.
      this.nameField = new TextField(Strings.texts[58], PPM.instance.imageName.substring(0, PPM.instance.imageName.length() >= 20 ? 19 : PPM.instance.imageName.length()), 20, TextField.ANY);
      this.descriptionField = new TextField(Strings.texts[30], "", 70, TextField.ANY);
      int format = Globals.formatIndex;
      int quality = Globals.bitDepth;
      Image image = Globals.currentImage;
      // Format 0 gives JPEG, formats 1, 2 and 5 give PNG, and formats 3 and 4 give GIF;
      // Globals.bitDepth is passed as the quality.
      switch(format) {
      case 0:
         this.encodeJpeg(image, quality);
         break;
      case 1:
      case 2:
      case 5:
         this.encodePng(image);
         break;
      case 3:
         this.encodeGif(image, quality);
         break;
      case 4:
         this.encodeGif(image, quality);
      }

      System.gc();
      // When encoding failed, the status shows why and there is nothing to send
      if (this.data != null) {
         this.status.setString(new StringBuffer().append(this.status.getString()).append("\n").append(this.data.length).append(" bytes").toString());
      }
      this.append(this.login);
      this.append(this.pass);
      this.append(this.status);
      if (this.data != null) {
         this.addCommand(this.sendCommand);
      }
      this.addCommand(this.cancel);
      this.addCommand(this.siteCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.cancel) {
         if (this.result.startsWith("http://")) {
            PPM.display.setCurrent(PPM.instance.mainScreen);
         } else {
            PPM.display.setCurrent(this.back);
         }
      }

      if (command == this.siteCommand) {
         try {
            // The reply is opened as a link only when the stored login and password are longer
            // than one character; otherwise the site's home page opens. If no connection is found,
            // this form stays shown.
            if (SettingsStore.login.length() > 1 && SettingsStore.password.length() > 1 && this.result.startsWith("http://")) {
               PPM.instance.platformRequest(this.result);
            } else {
               PPM.instance.platformRequest(new StringBuffer().append("http://").append(new String(SiteInfo.host)).toString());
            }
         } catch (ConnectionNotFoundException e) {
            PPM.display.setCurrent(this);
         }
      }

      if (command == this.sendCommand) {
         // The request runs on its own thread, which comes back here through run()
         if (Thread.currentThread() != this.sender) {
            new Thread(this).start();
            return;
         }

         // First press: log in and fetch the list of albums
         if (this.albumNames == null) {
            try {
               // The typed credentials are saved to SettingsStore before the request, and the
               // login is sent transliterated.
               SettingsStore.login = this.login.getString();
               SettingsStore.password = this.pass.getString();
               Hashtable params;
               (params = new Hashtable()).put("login", transliterate(SettingsStore.login));
               params.put("pass", SettingsStore.password);
               params.put("ppmcode", "APP_CODE_PLACEHOLDER");
               this.result = new MultipartUploader(new StringBuffer().append("http://").append(new String(SiteInfo.host)).append("/albums/ppmload.php?act=getrazd").toString(), params).post();
               // A reply counts as an album list only if "//" appears after its first character.
               // Otherwise it is shown with texts[157], and albumNames stays null so the next
               // press logs in again.
               if (this.result.indexOf("//") <= 0) {
                  this.result = new StringBuffer().append(this.result).append("\n").append(Strings.texts[157]).toString();
                  this.status.setString(this.result);
                  return;
               }

               // Text after the last newline is dropped. "Travel//12\nPets//7\n" gives the names
               // Travel and Pets with the ids 12 and 7. A line without "//" makes substring throw,
               // and the catch resets the list.
               this.albumNames = splitString(this.result, "\n");
               int count = this.albumNames.length;
               this.albumIds = new String[count];

               for(int i = 0; i < count; ++i) {
                  String line;
                  int separator = (line = this.albumNames[i].trim()).indexOf("//");
                  this.albumNames[i] = line.substring(0, separator);
                  this.albumIds[i] = line.substring(separator + 2);
               }

               this.deleteAll();
               this.choiceGroup = new ChoiceGroup(SettingsStore.login, Choice.EXCLUSIVE, this.albumNames, (Image[])null);
               this.append(this.nameField);
               this.append(this.descriptionField);
               this.append(this.choiceGroup);
               return;
            } catch (Exception e) {
               // the list could not be read: the next press logs in again
               this.albumNames = null;
               this.status.setString(new StringBuffer().append(e.toString()).append(this.result).toString());
               e.printStackTrace();
               return;
            }
         }

         try {
            int selectedIndex = this.choiceGroup.getSelectedIndex();
            // '|' in the name is changed to '_' because '|' separates the parts of the file field,
            // "name.ext|byteCount|base64".
            String fileName = new StringBuffer().append(this.nameField.getString()).append(".").append(this.extension).toString().replace('|', '_');
            String description = this.descriptionField.getString();
            String fileField = new StringBuffer().append(fileName).append("|").append(this.data.length).append("|").append(new Base64Encoder().encode(this.data)).toString();
            Hashtable params;
            (params = new Hashtable()).put("login", transliterate(SettingsStore.login));
            params.put("pass", SettingsStore.password);
            params.put("ppmcode", "APP_CODE_PLACEHOLDER");
            params.put("load", this.albumIds[selectedIndex]);
            params.put("opis", description);
            params.put("file", fileField);
            this.result = new MultipartUploader(new StringBuffer().append("http://").append(new String(SiteInfo.host)).append("/albums/ppmload.php").toString(), params).post();
            // The same "//" test applies to the upload reply, and keeping it in result also
            // changes what Cancel and the site command do.
            if (this.result.indexOf("//") <= 0) {
               this.result = new StringBuffer().append(this.result).append("\n").append(Strings.texts[157]).toString();
            }

            this.status.setString(this.result);
         } catch (Exception e) {
            this.status.setString(new StringBuffer().append(e.toString()).append(this.result).toString());
            e.printStackTrace();
         }

         // Afterwards only the status is shown. Another OK press uploads again to the album still
         // selected in the removed choice group.
         this.deleteAll();
         this.append(this.status);
      }

   }

   // An OK press sent off the event thread; a press made meanwhile waits for it, as events do
   public final synchronized void run() {
      this.sender = Thread.currentThread();
      this.commandAction(this.sendCommand, this);
   }

   // Converts Cyrillic letters to Latin ones and spaces to underscores, then lowercases
   private static String transliterate(String text) {
      String out = "";
      String trimmed = text.trim();
      String[] cyrillic = new String[]{"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ь", "ы", "э", "ю", "я", "А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ь", "Ы", "Э", "Ю", "Я", " "};
      String[] latin = new String[]{"a", "b", "v", "g", "d", "e", "e", "j", "z", "i", "i", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "", "y", "ye", "yu", "ya", "A", "B", "V", "G", "D", "E", "E", "J", "Z", "I", "I", "K", "L", "M", "N", "O", "P", "R", "S", "T", "U", "F", "H", "C", "CH", "SH", "SCH", "", "", "Y", "YE", "YU", "YA", "_"};

      int j;
      int i;
      String ch;
      // Each character is looked up in the table, and one letter may become several or none. "Иван
      // Петров" becomes "Ivan_Petrov" and then "ivan_petrov".
      for(i = 0; i < trimmed.length(); ++i) {
         for(j = 0; j < cyrillic.length; ++j) {
            if ((ch = trimmed.substring(i, i + 1)).equals(cyrillic[j])) {
               out = new StringBuffer().append(out).append(latin[j]).toString();
               break;
            }
         }

         if (j == cyrillic.length) {
            out = new StringBuffer().append(out).append(trimmed.substring(i, i + 1)).toString();
         }
      }

      System.out.println(out.toLowerCase());
      return out.toLowerCase();
   }

   // Splits on the delimiter; text after the last delimiter is not returned
   private static String[] splitString(String text, String delimiter) {
      // Empty text or an empty or null delimiter returns the text as a single element. With a
      // delimiter, "a\nb" gives only ["a"].
      if (!text.equals("") && delimiter != null && delimiter.length() != 0) {
         Vector parts = new Vector();
         int start = 0;

         for(int index = text.indexOf(delimiter, 0); index != -1; index = text.indexOf(delimiter, start)) {
            parts.addElement(text.substring(start, index));
            start = index + delimiter.length();
         }

         String[] result = new String[parts.size()];
         parts.copyInto(result);
         return result;
      } else {
         return new String[]{text};
      }
   }

   /**
    * On failure, the error text replaces the status and data stays null.
    */
   private void encodeJpeg(Image image, int quality) {
      try {
         this.extension = "jpg";
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         JpegEncoder encoder = new JpegEncoder(quality);
         encoder.encode(image, new DataOutputStream(stream));
         stream.flush();
         this.data = stream.toByteArray();
         stream.close();
      } catch (Throwable e) {
         this.status.setString(e.toString());
         return;
      }
   }

   private void encodeGif(Image image, int quality) {
      try {
         this.extension = "gif";
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         GifEncoder encoder;
         (encoder = new GifEncoder()).start(stream);
         encoder.setQuality(quality);
         encoder.setTransparent(ImageUtil.packArgb(255, 101, 216, 33));
         Image opaque = thresholdAlpha(image);
         encoder.addFrame(opaque);
         encoder.finish();
         stream.flush();
         this.data = stream.toByteArray();
         stream.close();
      } catch (Throwable e) {
         this.status.setString(e.toString());
         return;
      }
   }

   private void encodePng(Image image) {
      try {
         this.extension = "png";
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(stream);
         // A bit depth below 20 uses PngEncoder, with its flag true only at depth 0; 20 or more
         // uses PngWriter. toByteArray is read after close, which ByteArrayOutputStream allows.
         if (Globals.bitDepth < 20) {
            PngEncoder encoder;
            (encoder = new PngEncoder()).encode(out, image, Globals.bitDepth == 0);
         } else {
            PngWriter writer = new PngWriter();
            writer.write(image, out);
         }

         out.close();
         this.data = stream.toByteArray();
         stream.close();
      } catch (Throwable e) {
         this.status.setString(e.toString());
         return;
      }
   }

   // Pixels with alpha up to 128 become the GIF transparent color, the rest become opaque
   private static Image thresholdAlpha(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels;
      // Reads the whole image into a row-major array, with a scan length equal to the width.
      image.getRGB(pixels = new int[width * height], 0, width, 0, 0, width, height);

      for(int i = 0; i < pixels.length; ++i) {
         int alpha = pixels[i] >>> 24;
         int red = pixels[i] >> 16 & 255;
         int green = pixels[i] >> 8 & 255;
         int blue = pixels[i] & 255;
         if (alpha <= 128) {
            pixels[i] = 0xFF65D821;
         } else {
            // Keeps the RGB value and forces alpha to 255. The image is then rebuilt with alpha
            // processing off.
            pixels[i] = 0xFF000000 | red << 16 | green << 8 | blue;
         }
      }

      return Image.createRGBImage(pixels, width, height, false);
   }
}
