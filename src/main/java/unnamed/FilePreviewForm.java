/*
 * Builds a read-only details screen for one file: its full path, its formatted size and, for image
 * extensions it knows, the width, height and an optional extra line read from the file header. The
 * constructor does all the reading and shows the form itself, and Back returns to the parent
 * screen. Any exception stops the reading, and its text is appended after whatever fields were
 * already added.
 */
package unnamed;

import Main.PPM;
import Main.Strings;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FilePreviewForm extends Form implements CommandListener {
    private Command backCommand = new Command(Strings.texts[4], Command.BACK, 3);
    private String folderPath;
    private String fileName;

    private Displayable returnTo;

    public FilePreviewForm(Displayable parent, String path, String fname) {
        super(fname);
        this.folderPath = path;
        this.fileName = fname;
        this.returnTo = parent;

        FileConnection fc = null;
        InputStream in = null;
        try {
            // Opened read-only; a missing file or a failed read lands in the catch below, which
            // shows the exception instead of the details.
            fc = (FileConnection)Connector.open("file://"+folderPath+fileName, Connector.READ);
            final long fileSize = fc.fileSize();
            final String fileSizeString = FileUtils.formatSize(fileSize);
            append(new TextField("", folderPath+fileName, 512, TextField.ANY)); //$NON-NLS-1$
            // The field's maximum size is the string's own length, so the text fills it exactly.
            append(new TextField(Strings.texts[32], fileSizeString, fileSizeString.length(), TextField.UNEDITABLE)); //$NON-NLS-1$

            in = fc.openInputStream();
            String[] info = null;
            final String lowerName = fileName.toLowerCase();
            // The reader is chosen by the lower-cased extension alone, not by the file's content.
            // An unknown extension leaves info null, so no details field is added.
            if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) { //$NON-NLS-1$ //$NON-NLS-2$
                info = ImageSizeReader.readJpegSize(in);
            } else if (lowerName.endsWith(".gif")) { //$NON-NLS-1$
                info = ImageSizeReader.readGifSize(in);
            } else if (lowerName.endsWith(".png")) { //$NON-NLS-1$
                info = ImageSizeReader.readPngSize(in);
            } else if (lowerName.endsWith(".bmp")) { //$NON-NLS-1$
                info =  ImageSizeReader.readBmpSize(in);
            } else if (lowerName.endsWith(".ppm") ||  //$NON-NLS-1$
                    lowerName.endsWith(".pbm") || //$NON-NLS-1$
                    lowerName.endsWith(".pgm")) { //$NON-NLS-1$
                info = new PnmDecoder().getInfo(in);
            } else if (lowerName.endsWith(".psd")) { //$NON-NLS-1$
                info = new PsdImageDecoder().readDimensions(in);
            }
            // Stream is closed before the connection; after an exception the finally block closes
            // them.
            in.close();

            if (info != null) {
                // The first two entries of info are shown under the labels Strings.texts[54] and
                // Strings.texts[55]. A third entry, when present and not empty, goes on its own
                // line.
                StringBuffer details = new StringBuffer();
                details.append(Strings.texts[54]).append(": ").append(info[0]).append('\n'); //$NON-NLS-1$
                details.append(Strings.texts[55]).append(": ").append(info[1]); //$NON-NLS-1$
                if (info.length > 2 && !info[2].equals("")) { //$NON-NLS-1$
                    details.append('\n').append(info[2]);
                }
                append(new TextField(Strings.texts[2], details.toString(), details.length(), TextField.UNEDITABLE));
            }

            fc.close();

        } catch (Exception e) {
            e.printStackTrace();
            append(e.toString());
        } finally {
            // An open stream holds the connection open until the stream is closed too.
            try {
                // On the normal path both were already closed. Any exception from closing again,
                // or from a null reference when the open failed, is swallowed by the empty catch.
                fc.close();
                in.close();
            } catch (Exception e) {
            }
        }
        // The Back command and listener are added even after a failed read, so the screen can
        // always be left.
        addCommand(backCommand);
        setCommandListener(this);
        PPM.display.setCurrent(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand) {
            PPM.display.setCurrent(returnTo);
        }
    }
}
