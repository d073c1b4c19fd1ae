package unnamed;

import Main.Globals;
import Main.Strings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileUtils {
    /**
     * Holds the enumeration from the most recent listing; only listDirectory reads it.
     */
    private static Enumeration entries;

    /**
     * "/" lists the file-system roots; any other path lists that folder. An IOException leaves
     * whatever entries were collected so far, possibly none.
     */
    public static String[] listDirectory(String path) {
        Vector vector = new Vector();
        FileConnection fileConnection = null;
        try {
            if ("/".equals(path)) {
                entries = FileSystemRegistry.listRoots();
            } else {
                fileConnection = (FileConnection) Connector.open("file://" + path, Connector.READ);
                entries = fileConnection.list();
            }
            while (entries.hasMoreElements()) {
                vector.addElement(entries.nextElement());
            }
            if (fileConnection != null) {
                fileConnection.close();
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // With foldersFirstOnly the listing order is kept inside each group; otherwise names are
        // first sorted case-insensitively.
        if (Globals.foldersFirstOnly) {
            return FileUtils.sortDirectoriesFirst(vector);
        }
        return FileUtils.sortByName(vector, false);
    }

    // entries containing '/' are directories
    private static String[] sortDirectoriesFirst(Vector vector) {
        int count = vector.size();
        String[] names = new String[count];
        int next = 0;
        for (int i = 0; i < count; ++i) {
            if (((String) vector.elementAt(i)).indexOf("/") == -1) continue;
            names[next] = (String) vector.elementAt(i);
            ++next;
        }
        for (int i = 0; i < count; ++i) {
            if (((String) vector.elementAt(i)).indexOf("/") != -1) continue;
            names[next] = (String) vector.elementAt(i);
            ++next;
        }
        return names;
    }

    /**
     * Returns a 1×1 image when both the platform decoder and the fallback path throw.
     */
    public static Image loadImage(String folder, String name) {
        Image image = Image.createImage(1, 1);
        String url = folder + name;
        if (!url.startsWith("file://")) {
            url = "file://" + url;
        }
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            InputStream inputStream = fileConnection.openInputStream();
            try {
                image = Image.createImage(inputStream);
            } finally {
                inputStream.close();
                fileConnection.close();
            }
        } catch (Exception exception) {
            // the platform could not decode it, try the own decoders
            try {
                InputStream inputStream;
                FileConnection fileConnection;
                String lowerCase = url.toLowerCase();
                // The fallback is chosen by the extension of the lower-cased URL. Extensions not
                // matched here go to loadReversedImage.
                if (lowerCase.endsWith(".bmp")) {
                    fileConnection = (FileConnection) Connector.open(url, Connector.READ);
                    inputStream = fileConnection.openInputStream();
                    BmpDecoder bmpDecoder = new BmpDecoder();
                    bmpDecoder.decode(inputStream);
                    image = bmpDecoder.toImage();
                    inputStream.close();
                    fileConnection.close();
                } else if (lowerCase.endsWith(".psd")) {
                    fileConnection = (FileConnection) Connector.open(url, Connector.READ);
                    inputStream = fileConnection.openInputStream();
                    PsdImageDecoder psdImageDecoder = new PsdImageDecoder();
                    try {
                        psdImageDecoder.decode(inputStream);
                    } finally {
                        inputStream.close();
                        fileConnection.close();
                    }
                    image = psdImageDecoder.getImage(0);
                } else if (lowerCase.endsWith(".ppm") || lowerCase.endsWith(".pbm") || lowerCase.endsWith(".pgm")) {
                    fileConnection = (FileConnection) Connector.open(url, Connector.READ);
                    inputStream = fileConnection.openInputStream();
                    PnmDecoder pnmDecoder = new PnmDecoder();
                    image = pnmDecoder.decode(inputStream);
                    inputStream.close();
                    fileConnection.close();
                } else {
                    image = FileUtils.loadReversedImage(url);
                }
            } catch (Exception exception2) {
                // If the fallback throws before assigning, the 1×1 placeholder from the start is
                // what the caller gets.
                System.gc();
            }
        }
        return image;
    }

    /**
     * Unlike loadImage, this returns null on failure. Otherwise it returns whatever
     * ExifThumbnailDecoder.readImage yields, with no fallback decoders.
     */
    public static Image loadDecodedImage(String folder, String name) {
        Image image = null;
        String url = folder + name;
        if (!url.startsWith("file://")) {
            url = "file://" + url;
        }
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            InputStream inputStream = fileConnection.openInputStream();
            ExifThumbnailDecoder exifThumbnailDecoder = new ExifThumbnailDecoder();
            image = exifThumbnailDecoder.readImage(inputStream);
            inputStream.close();
            fileConnection.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.gc();
        }
        return image;
    }

    /**
     * Loads a BitmapFont from the file and renders a fixed sample string into a new image sized
     * exactly to that string's width and the font height. The 1×1 placeholder is returned if
     * anything throws.
     */
    public static Image loadTextImage(String folder, String name) {
        Image image = Image.createImage(1, 1);
        try {
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + folder + name, Connector.READ);
            DataInputStream dataInputStream = fileConnection.openDataInputStream();
            BitmapFont bitmapFont = new BitmapFont(dataInputStream);
            String sample = "Abc\u0410\u0431\u0432123";
            int width = bitmapFont.stringWidth(sample);
            image = Image.createImage(width, bitmapFont.getHeight(false));
            Graphics graphics = image.getGraphics();
            bitmapFont.drawString(new SoftGraphics(graphics, false), 0, 0, sample);
            dataInputStream.close();
            fileConnection.close();
        } catch (Exception exception) {
            System.gc();
        }
        return image;
    }

    /**
     * Any exception, including a malformed path, gives false.
     */
    public static boolean fileExists(String path) {
        boolean exists = false;
        try {
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + path, Connector.READ);
            exists = fileConnection.exists();
            fileConnection.close();
        } catch (Exception exception) {
            exists = false;
        }
        return exists;
    }

    /**
     * Opened in the default read-write mode because delete needs write access. Failures are
     * ignored, so callers cannot tell whether the file went away.
     */
    public static void deleteFile(String path) {
        try {
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + path);
            fileConnection.delete();
            fileConnection.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Returns null when the file cannot be opened, so callers must check before reading.
     */
    public static InputStream openInput(String url) {
        if (!url.startsWith("file://")) {
            url = "file://" + url;
        }
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            return fileConnection.openInputStream();
        } catch (Exception exception) {
            return null;
        }
    }

    // the file has its first and last bytes swapped; swap them back before decoding
    private static Image loadReversedImage(String url) {
        Image image = null;
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            // The whole file is read into memory, and its size is narrowed to int.
            int size = (int) fileConnection.fileSize();
            byte[] bytes = new byte[size];
            DataInputStream dataInputStream = fileConnection.openDataInputStream();
            dataInputStream.read(bytes, 0, size);
            dataInputStream.close();
            fileConnection.close();
            // Number of bytes swapped at each end. Size 150 gives 50 + 10 = 60, and size 50 gives 10.
            // Files shorter than that count throw inside the try and give null.
            int swapped = size < 100 ? 10 + size % 10 : (size < 200 ? 50 + size % 20 : (size < 300 ? 80 + size % 20 : 100 + size % 50));
            // Swapping bytes[i] with bytes[size - 1 - i] undoes the same swap. With size 250 the
            // count is 80 + 250 % 20 = 90, so bytes 0..89 trade places with 249..160.
            for (int i = 0; i < swapped; ++i) {
                byte b = bytes[i];
                bytes[i] = bytes[size - i - 1];
                bytes[size - i - 1] = b;
            }
            // The restored bytes go to the platform decoder; a failure leaves image null.
            image = Image.createImage(bytes, 0, size);
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * slot picks one of three font and name pairs in Globals; any other slot opens and closes the
     * file without reading. The name is stored only after the font is built, so a failed read
     * leaves that slot as it was.
     */
    public static void loadDataSlot(String folder, String name, int slot) {
        try {
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + folder + name, Connector.READ);
            DataInputStream dataInputStream = fileConnection.openDataInputStream();
            switch (slot) {
                case 1: {
                    Globals.fontData1 = new BitmapFont(dataInputStream);
                    Globals.fontName1 = name;
                    break;
                }
                case 2: {
                    Globals.fontData2 = new BitmapFont(dataInputStream);
                    Globals.fontName2 = name;
                    break;
                }
                case 3: {
                    Globals.fontData3 = new BitmapFont(dataInputStream);
                    Globals.fontName3 = name;
                }
            }
            dataInputStream.close();
            fileConnection.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Counterpart of the PSD path in ConvertOptionsCanvas.convert, but frames come from FrameSet.
     * It writes the canvas's static progress fields so its progress bar follows along.
     */
    public static void extractFrames(String folder, String fileName) {
        try {
            ConvertOptionsCanvas.converting = true;
            ConvertOptionsCanvas.progressText = Strings.texts[149];
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + folder + fileName);
            InputStream inputStream = fileConnection.openInputStream();
            FrameSet frameSet = new FrameSet();
            try {
                frameSet.read(inputStream);
            } finally {
                inputStream.close();
                fileConnection.close();
            }
            int frameCount = frameSet.getFrameCount();
            ConvertOptionsCanvas.frameCount = frameCount;
            // Same naming as the PSD path: "clip.gif" gives the folder "clip".
            String outputFolder = fileName.substring(0, fileName.length() - 4).replace('.', '_');
            FileConnection fileConnection2 = (FileConnection) Connector.open("file://" + folder + outputFolder);
            // a second extraction writes into the folder the first one made
            if (!fileConnection2.exists()) {
                fileConnection2.mkdir();
            }
            fileConnection2.close();
            for (int i = 0; i < frameCount; ++i) {
                ConvertOptionsCanvas.currentFrame = i;
                Image image = frameSet.getFrame(i);
                // Files are named 1 to frameCount inside the new folder.
                new ImageExporter(folder + outputFolder + "/" + String.valueOf(i + 1), image);
            }
            ConvertOptionsCanvas.converting = false;
            ConvertOptionsCanvas.progressText = "";
        } catch (Exception exception) {
            exception.printStackTrace();
            ConvertOptionsCanvas.converting = false;
            ConvertOptionsCanvas.progressText = "";
        }
    }

    /**
     * Layout: a UTF name, two shorts for rows and columns, then rows × columns bytes row by row.
     * For 2 and 3 six bytes follow.
     */
    public static void loadTileMap(String folder, String name) {
        try {
            FileConnection fileConnection = (FileConnection) Connector.open("file://" + folder + name, Connector.READ);
            DataInputStream dataInputStream = fileConnection.openDataInputStream();
            Globals.tileMapName = dataInputStream.readUTF();
            // Array dimensions are evaluated left to right, so the first short sets the outer
            // length, the number of rows.
            Globals.tileMap = new byte[dataInputStream.readShort()][dataInputStream.readShort()];
            for (int i = 0; i < Globals.tileMap.length; ++i) {
                // The array is rectangular, so row 0's length holds for every row.
                for (int j = 0; j < Globals.tileMap[0].length; ++j) {
                    Globals.tileMap[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            fileConnection.close();
        } catch (Exception exception) {
            // If reading stops partway, Globals already holds the new name and a partly filled
            // map.
            exception.printStackTrace();
        }
    }

    /**
     * Uses powers of 1024. 500 gives "500 b", and 1536 gives 1536 / 1024 = 1.5, so "1.5 Kb".
     */
    public static String formatSize(long size) {
        StringBuffer stringBuffer = new StringBuffer();
        if (size < 1024L) {
            stringBuffer.append(Long.toString(size)).append(' ').append('b');
        } else if (size < 1048576L) {
            stringBuffer.append(FileUtils.formatDecimal(size / 1024.0, 2)).append(' ').append("Kb");
        } else if (size < 1073741824L) {
            stringBuffer.append(FileUtils.formatDecimal(size / 1048576.0, 2)).append(' ').append("Mb");
        } else {
            stringBuffer.append(FileUtils.formatDecimal(size / 1.073741824E9, 2)).append(' ').append("Gb");
        }
        return stringBuffer.toString();
    }

    // rounds to two decimals
    private static String formatDecimal(double d, int n) {
        // Adds 0.5 and floors to round half up: 1.236 becomes floor(123.6 + 0.5) = 124, then 1.24.
        return Double.toString(Math.floor(d * 100.0 + 0.5) / 100.0);
    }

    /**
     * Bubble sort on lower-cased names that reorders the given vector in place, after which
     * folders are moved to the front. ["b", "A/", "a"] sorts to ["a", "A/", "b"] because "a" is a
     * prefix of "a/", and then comes out as ["A/", "a", "b"].
     */
    private static String[] sortByName(Vector vector, boolean bl) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            for (int j = 0; j < i; ++j) {
                String name = (String) vector.elementAt(j);
                if (name.toLowerCase().compareTo(((String) vector.elementAt(j + 1)).toLowerCase()) <= 0) continue;
                vector.setElementAt(vector.elementAt(j + 1), j);
                vector.setElementAt(name, j + 1);
            }
        }
        return FileUtils.sortDirectoriesFirst(vector);
    }
}
