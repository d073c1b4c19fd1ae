package unnamed;

import Main.Strings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class BmpEncoder {
    private byte[] bmpMagic = new byte[]{0x42, 0x4d};
    private int width = 0;
    private int rowBytes = 0;
    private int height = 0;
    private int[] pixels;
    private OutputStream out;
    private DataOutputStream data;
    private Image image;

    public final void save(Image image, String url) throws IOException {
        this.image = image;
        FileConnection fileConn = (FileConnection) Connector.open(url, Connector.READ_WRITE); // Connect to file
        try {
            // create() fails on an existing file. Every failure goes to the caller, and what was
            // opened is closed.
            fileConn.create();
            out = fileConn.openOutputStream();
            data = new DataOutputStream(out);

            int width = image.getWidth();
            int height = image.getHeight();
            int adjust;

            pixels = new int[this.image.getWidth() * this.image.getHeight()];
            this.image.getRGB(pixels, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), this.image.getHeight());

            this.width = width;
            this.height = height;
            // Calculate row padding for BMP format
            adjust = (4 - (this.width * 3) % 4);
            // Example: width 5 gives 15 % 4 = 3, so adjust is 1 and rowBytes is 16. A result of 4
            // means the row is already aligned.
            adjust = adjust == 4 ? 0 : adjust;
            rowBytes = this.width * 3 + adjust; // Total bytes per row including padding

            // Write BMP file header
            out.write(bmpMagic);
            // 54 is the 14-byte file header plus the 40-byte info header.
            int fileSize = 54 + rowBytes * this.height; // File size includes header + pixel data
            // The header goes straight to out while pixels go through data. Both reach the same
            // stream in write order.
            out.write(int32Bytes(fileSize));
            out.write(int16Bytes(0)); // reserved
            out.write(int16Bytes(0)); // reserved
            out.write(int32Bytes(54)); // offset to pixel data

            // Write DIB header (BITMAPINFOHEADER)
            out.write(int32Bytes(40)); // DIB header size
            out.write(int32Bytes(this.width)); // image width
            // A positive height means rows are stored bottom-up, which writePixels follows.
            out.write(int32Bytes(this.height)); // image height
            out.write(int16Bytes(1)); // color planes, always 1
            out.write(int16Bytes(24)); // bits per pixel (24 for RGB)
            out.write(int32Bytes(0)); // compression method (0 for none)
            out.write(int32Bytes(0)); // image size (can be 0 for uncompressed)
            out.write(int32Bytes(0)); // horizontal resolution (not used)
            out.write(int32Bytes(0)); // vertical resolution (not used)
            out.write(int32Bytes(0)); // number of colors (0 for 2^24)
            out.write(int32Bytes(0)); // important colors (0 for all)

            writePixels(); // Write pixel data
            data.close(); // Close the data stream
            out.close(); // Close the output stream
        } finally {
            if (out != null) {
                out.close();
            }
            fileConn.close(); // Close the file connection
        }
    }

    private void writePixels() throws IOException {
        byte[] pixel = new byte[3]; // Buffer for each pixel (BGR format)
        int padding = 4 - (width * 3) % 4; // Calculate row padding
        padding = padding == 4 ? 0 : padding;
        Progress.message = Strings.texts[150];
        Progress.total = this.height - 2;
        // y runs from height down to 1, so row y - 1 is written with the bottom image row first.
        for (int y = this.height; y > 0; y--) { // Write rows from bottom to top
            Progress.show(this.height - y);
            for (int x = 0; x < this.width; x++) {
                int rgb = pixels[(y - 1) * this.width + x];
                // Alpha is dropped and only the low 24 bits are kept.
                pixel[0] = (byte) rgb; // Blue
                pixel[1] = (byte) (rgb >> 8); // Green
                pixel[2] = (byte) (rgb >> 16); // Red
                data.write(pixel); // Write BGR pixel
            }
            // Write padding bytes (0s)
            for (int i = 1; i <= padding; i++) {
                data.write(0);
            }
        }
    }

    private static byte[] int16Bytes(int value) {
        byte[] result = new byte[2];
        result[0] = (byte) value;
        result[1] = (byte) (value >> 8);
        return result;
    }

    private static byte[] int32Bytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) value;
        result[1] = (byte) (value >> 8);
        result[2] = (byte) (value >> 16);
        result[3] = (byte) (value >>> 24);
        return result;
    }

}
