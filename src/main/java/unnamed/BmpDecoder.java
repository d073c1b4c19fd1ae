/*
 * Decodes an uncompressed BMP stream into pixels that toImage turns into an Image. decode reads
 * the file header and the info header field by field and checks the sizes. Then readPalette and
 * readPixelData consume the stream in file order, and bytesRead tracks the position so the gap
 * before the pixel rows can be skipped. Rows of 8 bits per pixel or fewer are kept as palette
 * indices and converted later in toImage, while deeper rows are expanded straight to ARGB. Each
 * instance holds one decoded image, so decode must run before toImage.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BmpDecoder {
    private InputStream stream;
    /**
     * Position in the stream so far. readPixelData compares it with pixelDataOffset to skip
     * padding, so every header or palette read must add to it.
     */
    private int bytesRead = 0;
    private int pixelDataOffset;
    private int width, height;
    private short bitsPerPixel;
    private int compression;
    private int imageSize;
    private int rowStride; // Bytes per row
    private int colorCount;
    private byte[] red, green, blue;
    private byte[] indexedPixels; // For Indexed modes
    private int[] argbPixels; // For RGB modes
    private int paletteEntries; // Number of entries in the color table

    /**
     * Assembles four bytes least significant first, as BMP stores them, so the bytes 0x36, 0, 0, 0
     * give 54.
     */
    private int readInt32() throws IOException {
        int b1 = stream.read();
        int b2 = stream.read();
        int b3 = stream.read();
        int b4 = stream.read();
        bytesRead += 4;
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
    }

    private short readInt16() throws IOException {
        int b1 = stream.read();
        int b2 = stream.read();
        bytesRead += 2;
        return (short)((b2 << 8) + b1);
    }

    /**
     * Each entry is four bytes, stored blue, green, red and then a spare byte. decode has already
     * bounded colorCount so that the table fits before pixelDataOffset.
     */
    private void readPalette() throws IOException {
        paletteEntries = this.colorCount;
        if (paletteEntries > 0) {
            red = new byte[paletteEntries];
            green = new byte[paletteEntries];
            blue = new byte[paletteEntries];
            for (int i = 0; i < paletteEntries; i++) {
                blue[i] = (byte) stream.read();
                green[i] = (byte) stream.read();
                red[i] = (byte) stream.read();
                stream.read(); // Should be 0
                bytesRead += 4;
            }
        }
    }

    /**
     * Consumes 3 bytes per pixel in blue, green, red order (32 bits: a fourth, unused byte; 16
     * bits: 5 bits each of red, green and blue, little-endian) and forces alpha to 0xFF.
     */
    private void expandRgbRow(byte[] data, int startIndex, int rowOffset, int width) {
        int pixelIndex = rowOffset;
        int byteIndex = startIndex;
        for (int x = 0; x < width; x++) {
            // Each 5-bit channel is shifted to the top of its byte, and its top 3 bits are copied
            // into the low 3. So 0x7FFF becomes 0xFFFFFF rather than 0xF8F8F8.
            if (bitsPerPixel == 16) {
                int v = (data[byteIndex++] & 0xFF) | (data[byteIndex++] & 0xFF) << 8;
                int rgb = (v & 0x7C00) << 9 | (v & 0x03E0) << 6 | (v & 0x001F) << 3;
                argbPixels[pixelIndex++] = 0xFF000000 | rgb | (rgb >> 5) & 0x070707;
                continue;
            }
            int blue = data[byteIndex++] & 0xFF;
            int green = (data[byteIndex++] & 0xFF) << 8;
            int red = (data[byteIndex++] & 0xFF) << 16;
            argbPixels[pixelIndex++] = 0xFF000000 | blue | green | red;
            // Skips the fourth byte of a 32-bit pixel; for 24 bits this adds zero.
            byteIndex += bitsPerPixel / 8 - 3;
        }
    }

    /**
     * Pixels come from the most significant bits first, so at 4 bits the byte 0xAB yields index
     * 0xA and then 0xB. The loop stops once width pixels are written, even in the middle of a
     * byte. Padding at the end of the row is never read, because the caller moves to the next row
     * by the stride.
     */
    private static void unpackIndexedRow(byte[] data, int startIndex, int bitsPerPixel, byte[] output, int rowOffset, int width) throws Exception {
        int outputIndex = rowOffset;
        int byteIndex = startIndex;
        int count = 0;
        int mask;
        int pixelsPerByte;

        switch (bitsPerPixel) {
            case 8:
                mask = 0xFF;
                pixelsPerByte = 1;
                break;
            case 4:
                mask = 0x0F;
                pixelsPerByte = 2;
                break;
            case 1:
                mask = 0x01;
                pixelsPerByte = 8;
                break;
            default:
                throw new Exception("Unsupported bits-per-pixel value");
        }

        outer:
        while (true) {
            // The shift restarts for each byte; at 1 bit it runs from 7 down to 0.
            int shift = 8 - bitsPerPixel;
            for (int i = 0; i < pixelsPerByte; i++) {
                output[outputIndex++] = (byte) ((data[byteIndex] >> shift) & mask);
                if (++count == width) {
                    break outer;
                }
                shift -= bitsPerPixel;
            }
            byteIndex++;
        }
    }

    private void readPixelData() {
        try {
            // pixelDataOffset holds the header field at byte offset 10, the start of the pixel
            // rows. This skips any gap between the palette and the pixels.
            long skipSize = pixelDataOffset - bytesRead;
            if (skipSize > 0) {
                stream.skip(skipSize);
                bytesRead += skipSize;
            }

            int alignment = rowStride;
            byte[] data;
            int dataOffset = 0, rowOffset;

            if (bitsPerPixel > 8) {
                argbPixels = new int[width * height];
            } else {
                indexedPixels = new byte[width * height];
            }

            // The whole pixel area is buffered, one row after another at dataOffset. Its size
            // comes from the computed stride, not from the header's image size field.
            data = new byte[imageSize];
            dataOffset = 0;
            // The first row in the file fills the last output row, and rowOffset steps back by
            // width for each row.
            rowOffset = (height - 1) * width; // BMP stores bottom-up

            for (int y = height - 1; y >= 0; y--) {
                int bytesToRead = alignment;
                // A local count that hides the field of the same name; it tracks only the bytes of
                // the current row.
                int bytesRead = 0;
                int offset = dataOffset;

                // read may return fewer bytes than asked for, so the loop repeats until the row is
                // full or the stream ends.
                while (bytesToRead > 0) {
                    int n = stream.read(data, offset, bytesToRead);
                    if (n == -1) {
                        bytesRead = (bytesRead == 0) ? -1 : bytesRead;
                        break;
                    }
                    bytesToRead -= n;
                    offset += n;
                    bytesRead += n;
                }

                if (bytesRead < alignment) {
                    throw new Exception("Scan line ended prematurely after "+ bytesRead +" bytes");
                }

                if (bitsPerPixel > 8) {
                    expandRgbRow(data, dataOffset, rowOffset, width);
                } else {
                    unpackIndexedRow(data, dataOffset, bitsPerPixel, indexedPixels, rowOffset, width);
                }

                dataOffset += alignment;
                rowOffset -= width;
            }
        } catch (Throwable e) { throw sneakyThrow(e);}
    }

    public final void decode(InputStream stream) {
        try {
            this.stream = stream;
            if (readInt16() != 19778) { // BM
                throw new Exception("Not a BMP file");
            }
            // The skipped fields, in order, are the file size and two reserved words; after the
            // offset, the info header size. The plane count, the two resolutions and the important
            // colour count are skipped below.
            readInt32();
            readInt16();
            readInt16();
            pixelDataOffset = readInt32();
            readInt32();
            width = readInt32();
            height = readInt32();
            readInt16();
            bitsPerPixel = readInt16();
            compression = readInt32();
            int imageSize = readInt32();
            readInt32();
            readInt32();
            int colorCount = readInt32();
            readInt32();
            // A negative height, the top-down layout, is rejected here together with zero sizes.
            if (width <= 0 || height <= 0 || bitsPerPixel <= 0) {
                throw new Exception("Invalid BMP dimensions");
            }
            long stride = (((long) width * bitsPerPixel + 31) / 32) << 2; // Calculate bytes per row, aligned to multiple of 4
            long pixelBytes = stride * height;
            // The checks use long arithmetic so that the int-sized arrays allocated later, width
            // times height pixels and stride times height bytes, cannot overflow.
            if ((long) width * height > Integer.MAX_VALUE || pixelBytes > Integer.MAX_VALUE) {
                throw new Exception("Invalid BMP dimensions");
            }
            rowStride = (int) stride;

            // A nonzero header size below the computed pixel bytes is rejected. Zero is accepted.
            if (imageSize != 0 && imageSize < pixelBytes) {
                throw new Exception("Invalid BMP image size");
            }
            this.imageSize = (int) pixelBytes;

            // After the 54 header bytes, the palette must fit before the pixel data. An offset of
            // 1078 leaves 1024 bytes, room for 256 four-byte entries.
            if (colorCount > 0 && (long) colorCount * 4 > (long) pixelDataOffset - bytesRead) {
                throw new Exception("Invalid BMP color count");
            }

            // A colour count of zero means a full palette for low depths, 256 entries at 8 bits or
            // 2 at 1 bit, and no palette from 16 bits up.
            if (colorCount != 0) {
                this.colorCount = colorCount;
            } else if (bitsPerPixel < 16) {
                this.colorCount = 1 << bitsPerPixel;
            } else {
                this.colorCount = 0;
            }

            if (compression != 0) {
                throw new Exception("BMP Compression not supported");
            }

            readPalette();
            readPixelData();
        } catch (Throwable e) { throw sneakyThrow(e);}
    }

    /**
     * Indexed rows are looked up in the palette first. Returns null when creation throws.
     */
    public final Image toImage() {
        try {
            // Indexed pixels are converted once and kept in argbPixels, so later calls reuse them.
            // An index beyond the palette throws, and the method returns null.
            if (argbPixels == null) {
                argbPixels = new int[width * height];
                for (int i = 0; i < argbPixels.length; i++) {
                    int c = indexedPixels[i] & 0xFF;
                    argbPixels[i] = 0xFF000000 | (red[c] & 0xFF) << 16 | (green[c] & 0xFF) << 8 | blue[c] & 0xFF;
                }
            }
            return Image.createRGBImage(argbPixels, width, height, false);
        } catch (Exception e) { return null;}
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original throwable, checked or not,
        // propagates. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
