/*
 * Reads an image's pixel size from the first bytes of a stream and returns three strings: width,
 * height and a comment. The comment is empty except for a comment segment found by readJpegSize.
 * Each static reader checks a fixed signature at the start and returns null on a mismatch, a short
 * first read or an IOException. The shared helpers turn four bytes into an int in either byte
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ImageSizeReader {
    int width;
    int height;
    int depth;

    public ImageSizeReader(final AppState context) {
    }

    public ImageSizeReader() {
    }

    /**
     * Reads only as far as needed, leaving the caller's stream positioned after the last segment
     * read.
     */
    public static String[] readJpegSize(final InputStream in) {
        try {
            final byte[] data = new byte[2];
            if (in.read(data, 0, 2) < 2) {
                return null;
            }
            if (data[0] == -1 && data[1] == -40) {
                final String[] array = new String[3];
                int width = 0;
                int height = 0;
                char[] comment = null;
                int frameFound = 0;
                int commentFound = 0;
                int marker = 0;
                // Walk the markers until both the frame header and a comment were found, or scan data starts
                while (marker != 218 && (frameFound == 0 || commentFound == 0)) {
                    while (marker != 255) {
                        marker = in.read();
                        if (marker < 0) {
                            return null;
                        }
                    }
                    while (marker == 255) {
                        marker = in.read();
                    }
                    if (marker < 0) {
                        return null;
                    }
                    int segmentLength;
                    // Segment lengths are big-endian and include their own two bytes, so the
                    // payload is segmentLength-2 bytes; a value below 2 can't be a segment.
                    if ((segmentLength = 256 * in.read() + in.read()) < 2) {
                        return null;
                    }
                    if (marker >= 192 && marker <= 195) {
                        // One byte is skipped before height and width; the later skip of
                        // segmentLength-2-5 accounts for these five bytes.
                        in.read();
                        height = 256 * in.read() + in.read();
                        width = 256 * in.read() + in.read();
                        for (int i = 0; i < segmentLength - 2 - 5; ++i) {
                            in.read();
                        }
                        frameFound = 1;
                    } else if (marker == 254) {
                        // Each comment byte becomes one char with the same value.
                        comment = new char[segmentLength - 2];
                        for (int i = 0; i < comment.length; ++i) {
                            comment[i] = (char) in.read();
                        }
                        commentFound = 1;
                    } else {
                        for (int i = 0; i < segmentLength - 2; ++i) {
                            in.read();
                        }
                    }
                }
                array[0] = String.valueOf(width);
                array[1] = String.valueOf(height);
                array[2] = ((commentFound != 0) ? String.valueOf(comment) : "");
                return array;
            }
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    public static String[] readGifSize(final InputStream in) {
        try {
            final byte[] data = new byte[10];
            if (in.read(data, 0, 10) < 10) {
                return null;
            }
            if (data[0] != 71 || data[1] != 73 || data[2] != 70) {
                return null;
            }
            final String[] array = new String[3];
            // Width and height are little-endian 16-bit values at bytes 6 to 9: bytes 0x40 0x01
            // 0xF0 0x00 give 320 by 240.
            final int widthLow = (data[6] & 255) | (data[6] & 128);
            final int widthHigh = (data[7] & 255) | (data[7] & 128);
            final int heightLow = (data[8] & 255) | (data[8] & 128);
            final int heightHigh = (data[9] & 255) | (data[9] & 128);
            array[0] = String.valueOf(widthLow + (widthHigh << 8));
            array[1] = String.valueOf(heightLow + (heightHigh << 8));
            array[2] = "";
            return array;
        } catch (IOException ex) {
            return null;
        }
    }

    public static String[] readBmpSize(final InputStream in) {
        try {
            final byte[] data = new byte[18];
            if (in.read(data, 0, 18) < 18) {
                return null;
            }
            if (data[0] != 66 || data[1] != 77) {
                return null;
            }
            // Width and height are little-endian ints at offsets 18 and 22, read right after the
            // 18-byte header.
            final byte[] buf = new byte[4];
            in.read(buf);
            final int width = decodeInt(buf, true);
            in.read(buf);
            final int height = decodeInt(buf, true);
            return new String[]{String.valueOf(width), String.valueOf(height), ""};
        } catch (IOException ex) {
            return null;
        }
    }

    public static String[] readPngSize(final InputStream in) {
        try {
            final byte[] data = new byte[16];
            if (in.read(data, 0, 16) < 16) {
                return null;
            }
            if (data[0] != -119 || data[1] != 80 || data[2] != 78) {
                return null;
            }
            final byte[] buf = new byte[4];
            in.read(buf);
            System.out.println((new StringBuffer()).append("b: ").append(buf[0])
                    .append(" ").append(buf[1]).append(" ").append(buf[2])
                    .append(" ").append(buf[3]).toString());
            // Width and height follow the first 16 bytes as big-endian ints; 00 00 01 40 decodes
            // to 320.
            final int width = decodeInt(buf, false);
            in.read(buf);
            final int height = decodeInt(buf, false);
            return new String[]{String.valueOf(width), String.valueOf(height), ""};
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * b0 is the least significant byte.
     */
    private static int toIntLE(final byte b0, final byte b1, final byte b2, final byte b3) {
        return (b3 & 255) << 24
                | (b2 & 255) << 16
                | (b1 & 255) << 8
                | (b0 & 255);
    }

    /**
     * For big-endian input the bytes are passed reversed, so b[0] becomes the most significant.
     */
    private static int decodeInt(final byte[] b, final boolean littleEndian) {
        if (littleEndian) {
            return toIntLE(b[0], b[1], b[2], b[3]);
        }
        return toIntLE(b[3], b[2], b[1], b[0]);
    }

}
