/*
 * Loads image resources and writes images out as binary PPM. loadImage reads /res/<id>.xid as a
 * two-byte little-endian length followed by that many bytes, XORs every byte with a fixed mask and
 * passes the result to Image.createImage. The two-argument constructor does the reverse direction:
 * it grabs the image's ARGB pixels and writes a P6 header and then raw RGB rows to the stream.
 * Rows are written one at a time, with progress reported to Progress as each row starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class PpmImageCodec {
    public PpmImageCodec() {}

    public final Image loadImage(int resourceId) {
        // Load an XOR-masked image resource
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(String.valueOf(resourceId)).append(".xid").toString()));
            // The length is stored low byte first, so the bytes 0x10 then 0x02 give an array of
            // 0x0210 = 528 bytes.
            final int lsb = stream.read();
            byte[] bytes = new byte[(stream.read() << 8) | lsb];

            // Read the stream until the array is full
            stream.readFully(bytes, 0, bytes.length);

            stream.close();
            
            bytes = decodeBytes(bytes);

            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            // Any failure, such as a missing resource, a short stream or bytes that are not a
            // valid image, is printed and yields null, so callers must handle a null image.
            ex.printStackTrace();
            return null;
        }
    }
    
    private static byte[] decodeBytes(byte[] bytes) {
		for (int i = 0, len = bytes.length; i < len; i++) {
			final int aByte = bytes[i];
			// XOR with the same mask undoes itself; the array is changed in place and that same
			// array is returned.
			bytes[i] = (byte) (aByte ^ 0x77);
		}        
        
        return bytes;
    }
    
    public PpmImageCodec(final Image img, final OutputStream stream) {
        final int w = img.getWidth();
        final int h = img.getHeight();

        // Grab the pixels, then write the header
        final int[] rgb = new int[w * h];
        // Because scanlength equals w, the rows are packed back to back, which is why writePixels
        // is given offset 0 and scanlength w.
        img.getRGB(rgb, 0, w, 0, 0, w, h);

        writeAscii(stream, "P6\n");
        // The header is ASCII with a maximum channel value of 255, so each colour channel takes
        // exactly one byte below.
        writeAscii(stream, w + " " + h + "\n");
        writeAscii(stream, "255\n");

        writePixels(stream, w, h, rgb, 0, w);
    }

    private static void writeAscii(final OutputStream outs, final String str) {
        try {
            outs.write(str.getBytes());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void writePixels(final OutputStream outs, final int width, final int height, final int[] rgb, final int offset, final int scanlength) {
        try {
            byte line_bytes[] = new byte[width * 3];
            int i, j;

            Progress.total = height - 2;

            for (j = 0; j < height; j++) {
                Progress.show(j);
                int pos = offset + (j * scanlength);

                for (i = 0; i < width; i++) {
                    // Alpha is dropped; for example 0xFF336699 becomes the bytes 0x33, 0x66, 0x99.
                    line_bytes[i * 3] = (byte) ((rgb[pos + i] >> 16) & 0xFF); // Red color value
                    line_bytes[i * 3 + 1] = (byte) ((rgb[pos + i] >> 8) & 0xFF); // Green color value
                    line_bytes[i * 3 + 2] = (byte) ((rgb[pos + i]) & 0xFF); // Blue color value
                }

                outs.write(line_bytes);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased, so checked exceptions pass through undeclared;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }
}
