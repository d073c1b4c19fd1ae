/*
 * Pulls the embedded thumbnail out of a JPEG's EXIF block. readImage buffers the start of the
 * stream, and extractExifThumbnail scans that buffer for the APP1 segment and reads the byte order
 * from its TIFF header. It follows the first directory's link to the next directory, takes the
 * thumbnail offset and length from that directory's entries, and builds an Image from those bytes.
 * readNumber decodes each multi-byte field in the detected order, and any exception while parsing
 * yields null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ExifThumbnailDecoder {
    public final Image readImage(InputStream stream) throws IOException {
        byte[] data = new byte[80000];
        int bytesRead = 0;
        int n = 0;
        // Stops when the buffer is full or the stream ends. Bytes past 80000 are never read, so a
        // thumbnail lying beyond that point cannot be found.
        while (bytesRead < data.length && n != -1) {
            n = stream.read(data, bytesRead, data.length - bytesRead);
            bytesRead += Math.max(n, 0);
        }
        return extractExifThumbnail(data);
    }

    private static Image extractExifThumbnail(byte[] data) {
        try {
            if (0xFF == (data[0] & 0xFF) && 0xD8 == (data[1] & 0xFF)) {
                int pos = 2;
                int tiffBase = 0;
                int tiffHeaderStart = 0;
                int ifdOffset = 0;
                int thumbnailOffset = 0;
                int thumbnailLength = 0;
                // Leaves only by returning or by an exception. With no APP1 marker in the buffer,
                // pos runs off the array and the catch below returns null.
                while (true) {
                    if ((data[pos] & 0xFF) == 0xFF) {
                        pos++;
                        if (0xE1 == (data[pos] & 0xFF)) {
                            // pos was on the 0xE1 byte; adding 3 passes it and the 2-byte segment
                            // length, and the 6 bytes after that precede the TIFF header. For
                            // example, FF D8 FF E1 at the start puts pos at 6 and tiffBase at 12.
                            pos = pos + 3;
                            tiffBase = pos + 6;
                            int endian = (data[tiffBase] << 8) + data[tiffBase + 1];
                            boolean motorola = endian == 0x4D4D;
                            // "II" (little-endian) or "MM" data: follow IFD0's next-IFD link to the thumbnail directory
                            if (motorola || endian == 0x4949) {
                                tiffHeaderStart = tiffBase;
                                ifdOffset = tiffHeaderStart + readNumber(data, tiffBase + 4, 4, motorola);
                                int numIFD0Tags = readNumber(data, ifdOffset, 2, motorola);
                                int offsetIFD0 = ifdOffset + 2 + (numIFD0Tags * 12);
                                int nextIfdOffset = readNumber(data, offsetIFD0, 4, motorola);
                                ifdOffset = tiffHeaderStart + nextIfdOffset;
                            }
                            int numIFD0Tags = readNumber(data, ifdOffset, 2, motorola);
                            for (int i = 0; i < numIFD0Tags; i++) {
                                // Directory entries are 12 bytes each and follow a 2-byte count.
                                // An entry's 4-byte value sits 8 bytes in, after the tag, type and
                                // count.
                                int base = ( i * 12) + 2 + ifdOffset;
                                int tag = readNumber(data, base, 2, motorola);
                                if (tag == 0x201) {
                                    thumbnailOffset = readNumber(data, base + 8, 4, motorola);
                                } else if (tag == 0x202) {
                                    thumbnailLength = readNumber(data, base + 8, 4, motorola);
                                }
                            }
                            byte[] jpgData = new byte[thumbnailLength];
                            for (int count = 0; count < thumbnailLength; count++) {
                                // Entry offsets are relative to the TIFF header, and pos + 6
                                // equals tiffBase. For example, tiffBase 12 and offset 512 copy
                                // from index 524.
                                jpgData[count] = data[thumbnailOffset + pos + count + 6];
                            }
                            return Image.createImage(jpgData, 0, jpgData.length);
                        }
                    } else {
                        pos++;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a 2- or 4-byte number at pos: big-endian for "MM" data, else little-endian.
     */
    private static int readNumber(byte[] data, int pos, int size, boolean motorola) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Example: bytes 12 34 with size 2 give 0x1234 in "MM" order and 0x3412 otherwise.
            value = (value << 8) | (data[motorola ? pos + i : pos + size - 1 - i] & 0xFF);
        }
        return value;
    }
}
