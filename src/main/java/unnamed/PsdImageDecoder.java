/*
 * Decodes a layered image file whose header signature is 8BPS into one Image per layer, or into a
 * single image from the merged data when there are no layer records. decode resets state, parses
 * the header and layer records, then reads each layer's channel data into separate red, green,
 * blue and alpha planes and packs them into ARGB pixels. The low-level readers report failure by
 * setting errorState instead of throwing, and each later stage checks hasError and stops. The
 * stream is closed only when the next reset replaces it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PsdImageDecoder {
    public final int getImageCount() {
        return imageCount;
    }


    /**
     * 0 means no error, 1 a malformed or truncated stream, 2 a null stream, and 3 a depth or
     * colour mode other than 8 and 3. decode returns this value.
     */
    private int errorState = 0;

    private InputStream stream;

    private int channelCount;
    private int height;
    private int width;

    private int imageCount;
    private Image[] images;

    private int layerMaskLength;
    private PsdLayer[] layers;
    private int layerCount;

    private boolean rleCompressed;

    /**
     * Stays true while every channel still has to read its own compression field and row table.
     * Merged data reads both once in decode and sets this to false.
     */
    private boolean compressionUnread;

    /**
     * Points to the next entry of rleRowLengths. In merged data one table covers every channel's
     * rows in turn, so the index carries on from one channel to the next.
     */
    private int rleRowIndex;

    private short[] rleRowLengths;

    /**
     * Parses only the header and returns width, height and an empty string, or null on any error.
     */
    public final String[] readDimensions(InputStream stream) {
        this.reset(stream);
        if (this.hasError()) {
            return null;
        }

        this.readHeader();

        return this.hasError() ? null : new String[]{ String.valueOf(this.width), String.valueOf(this.height), ""};
    }

    /**
     * Closes the previous stream and clears the previous decode's results, so one decoder can be
     * reused.
     */
    private void reset(InputStream stream) {
        this.closeStream();

        this.imageCount = 0;
        this.images = null;
        this.layers = null;
        this.layerCount = 0;
        this.compressionUnread = true;
        this.errorState = 0;
        if (stream == null) {
            this.errorState = 2;
        } else {
            this.stream = stream;
        }
    }

    /**
     * Valid only after decode. A layer whose size differs from the canvas is drawn at its top-left
     * offset onto a new canvas-sized image, which replaces the cached one so later calls return it
     * directly.
     */
    public final Image getImage(int imageNumber) {
        Image image = null;
        if (imageNumber >= 0 && imageNumber < this.layerCount) {
            image = this.images[imageNumber];
            PsdLayer layer = this.layers[imageNumber];
            if (layer.width != this.width || layer.height != this.height) {
                Image imageFull = Image.createImage(this.width, this.height);
                Graphics graphics = imageFull.getGraphics();
                // an empty layer (a group marker) has no image
                if (image != null) {
                    graphics.drawImage(image, layer.left, layer.top, Graphics.TOP | Graphics.LEFT);
                }
                image = imageFull;
                this.images[imageNumber] = imageFull;
            }
        }
        return image;
    }

    public final int decode(InputStream stream) {
        this.reset(stream);

        if (this.hasError()) {
            return this.errorState;
        } else {
            this.readHeader();
            if (this.hasError()) {
                return this.errorState;
            } else {
                // A length of 0 means there are no layer records, and layerCount stays 0 from
                // reset.
                this.layerMaskLength = this.readInt();
                // each layer's channel data lengths, to pass over the channels that are not drawn
                int[][] channelLengths = null;
                if (this.layerMaskLength != 0) {
                    // The layer info length is read and dropped; the records that follow are
                    // parsed field by field.
                    this.readInt();
                    this.layerCount = this.readShort();
                    // negative: the first alpha channel is the merged transparency
                    if (this.layerCount < 0) {
                        this.layerCount = -this.layerCount;
                    }
                    if (this.layerCount > 0) {
                        this.layers = new PsdLayer[this.layerCount];
                        channelLengths = new int[this.layerCount][];
                    }

                    for(int layerIndex = 0; layerIndex < this.layerCount; ++layerIndex) {
                        PsdLayer layer = new PsdLayer(this);
                        this.layers[layerIndex] = layer;
                        layer.top = this.readInt();
                        layer.left = this.readInt();
                        // Records store top, left, bottom and right, which are turned into sizes
                        // here; for example, top 10 and bottom 110 give height 100.
                        layer.height = this.readInt() - layer.top;
                        layer.width = this.readInt() - layer.left;
                        layer.channelCount = this.readShort();
                        if (layer.channelCount < 0 || !isValidSize(layer.width, layer.height)) {
                            this.errorState = 1;
                            break;
                        }
                        layer.channelIds = new int[layer.channelCount];
                        channelLengths[layerIndex] = new int[layer.channelCount];

                        for(int count = 0; count < layer.channelCount; ++count) {
                            // Each channel entry is a 2-byte id followed by a 4-byte length of
                            // that channel's data.
                            short index = this.readShort();
                            channelLengths[layerIndex][count] = this.readInt();
                            layer.channelIds[count] = index;
                        }

                        String signature = this.readSignature(4);
                        if (!signature.equals("8BIM")) {
                            this.errorState = 1;
                            break;
                        }

                        // Skips the blend mode key, then the four one-byte fields after it, then
                        // the length-prefixed extra data.
                        this.skipBytes(4);
                        this.readByte();
                        this.readByte();
                        this.readByte();
                        this.readByte();
                        this.skipBytes(this.readInt());
                    }
                }

                if (this.hasError()) {
                    return this.errorState;
                } else {
                    Image image;
                    if (this.layerCount == 0) {
                        // a layer and mask section with no layers: skip its rest (6 bytes were read above)
                        this.skipBytes(this.layerMaskLength - 6);
                        // When layerMaskLength is 0, the skip above was -6 and skipped nothing, so
                        // this compression field is the one right after the header.
                        this.rleCompressed = this.readShort() == 1;
                        this.compressionUnread = false;
                        this.layerCount = 1;
                        this.layers = new PsdLayer[1];
                        PsdLayer layer = new PsdLayer(this);
                        this.layers[0] = layer;
                        layer.height = this.height;
                        layer.width = this.width;
                        // At most four channels are decoded: red, green, blue and alpha.
                        int usedChannels = Math.min(this.channelCount, 4);
                        // the row table holds every channel's rows, those used come first
                        if (this.rleCompressed) {
                            this.readRleRowLengths(this.height * this.channelCount);
                        }

                        // Ids are built only for usedChannels, so only their rows of the table are
                        // consumed.
                        layer.channelCount = usedChannels;
                        layer.channelIds = new int[usedChannels];

                        // channels 0..2 are R, G, B; the fourth one is alpha (-1)
                        for(int count = 0; count < usedChannels; ++count) {
                            int channelId = count;
                            if (count == 3) {
                                channelId = -1;
                            }

                            layer.channelIds[count] = channelId;
                        }

                        if (this.hasError()) {
                            return this.errorState;
                        }
                    }

                    this.imageCount = this.layerCount;
                    this.images = new Image[this.layerCount];

                    byte[] r;
                    byte[] g;
                    byte[] b;
                    byte[] a;
                    // Channels are read in the order their ids appear in the record, because their
                    // data lies one after another in the stream.
                    for(int layerIndex = 0; layerIndex < this.layerCount; ++layerIndex) {
                        PsdLayer psdLayer = this.layers[layerIndex];
                        r = null;
                        g = null;
                        b = null;
                        a = null;

                        for(int channelIndex = 0; channelIndex < psdLayer.channelCount; ++channelIndex) {
                            // Ids 0 to 2 and -1 are decoded into planes; any other id is passed
                            // over using its stored length.
                            int channelId = psdLayer.channelIds[channelIndex];
                            switch(channelId) {
                            case -1:
                                a = this.readChannel(psdLayer.width, psdLayer.height);
                                break;
                            case 0:
                                r = this.readChannel(psdLayer.width, psdLayer.height);
                                break;
                            case 1:
                                g = this.readChannel(psdLayer.width, psdLayer.height);
                                break;
                            case 2:
                                b = this.readChannel(psdLayer.width, psdLayer.height);
                                break;
                            default:
                                // a layer mask has a size of its own
                                this.skipBytes(channelLengths[layerIndex][channelIndex]);
                            }

                            if (this.hasError()) {
                                break;
                            }
                        }

                        if (this.hasError()) {
                            break;
                        }

                        // Missing colour planes stay black and a missing alpha plane is fully
                        // opaque, so four planes are available to build the image.
                        int pixelLength = psdLayer.width * psdLayer.height;
                        if (r == null) {
                            r = createFilledBuffer(pixelLength, 0);
                        }

                        if (g == null) {
                            g = createFilledBuffer(pixelLength, 0);
                        }

                        if (b == null) {
                            b = createFilledBuffer(pixelLength, 0);
                        }

                        if (a == null) {
                            a = createFilledBuffer(pixelLength, 255);
                        }

                        // A zero-sized layer has no pixels and stores null.
                        image = pixelLength == 0 ? null : createRgbaImage(psdLayer.width, psdLayer.height, r, g, b, a);
                        this.images[layerIndex] = image;
                    }

                    // Drops the row table. When a layer and mask section was present, it reads one
                    // more 4-byte length and skips that many bytes.
                    this.rleRowLengths = null;
                    if (this.layerMaskLength > 0 && !this.hasError()) {
                        this.skipBytes(this.readInt());
                    }

                    return this.errorState;
                }
            }
        }
    }

    /**
     * Errors while closing are ignored, and the field is cleared either way.
     */
    private void closeStream() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception e) {
            }
            this.stream = null;
        }
    }
    private boolean hasError() {
        return this.errorState != 0;
    }

    /**
     * Rejects negative sizes and any width * height above Integer.MAX_VALUE; for example, 50000 by
     * 50000 fails because MAX_VALUE / 50000 is 42949.
     */
    private static boolean isValidSize(int width, int height) {
        return width >= 0 && height >= 0 && (height == 0 || width <= Integer.MAX_VALUE / height);
    }

    private static byte[] createFilledBuffer(int size, int value) {
        byte[] buffer = new byte[size];
        // New arrays are already zero, so only a non-zero value needs the fill; 255 is stored as
        // byte -1.
        if (value != 0) {
            byte b = (byte)value;
            for(int i = 0; i < size; ++i) {
                buffer[i] = b;
            }
        }
        return buffer;
    }

    private static Image createRgbaImage(int width, int height, byte[] r, byte[] g, byte[] b, byte[] a) {
        int argb;
        int pixelCount = width * height;
        int[] rgbData = new int[pixelCount];
        for(int i = 0; i < pixelCount; ++i) {
            try {
                // Packs alpha, red, green and blue into one ARGB int; for example, a 0x80, r 0x10,
                // g 0x20, b 0x30 give 0x80102030. A pixel whose read throws stays 0, which is
                // fully transparent.
                argb = (a[i] & 255) << 8 | r[i] & 255;
                argb = argb << 8 | g[i] & 255;
                argb = argb << 8 | b[i] & 255;
                rgbData[i] = argb;
            } catch (Exception e) {
            }
        }

        // Passing true makes each pixel's alpha byte count.
        return Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Returns the next unsigned byte. End of stream returns -1 and an IOException returns 0, both
     * setting error 1, so callers that combine bytes must check hasError before trusting the
     * value.
     */
    private int readByte() {
        int value = 0;
        try{
            value = this.stream.read();
            if (value == -1) {
                this.errorState = 1;
            }
        } catch (IOException e) {
            this.errorState = 1;
        }
        return value;
    }

    /**
     * Loops because a single stream read may return fewer bytes than asked. A short total sets
     * error 1, and the count actually read is returned.
     */
    private int readBytes(byte[] dst, int length) {
        if (dst == null) {
            return 0;
        }

        int bytesRead = 0;

        try {
            int n = 0;
            while (bytesRead < length && n != -1) {
                n = this.stream.read(dst, bytesRead, length - bytesRead);
                bytesRead += Math.max(n, 0);
            }
        } catch (IOException ex) {
            this.errorState = 1;
        }

        if (bytesRead < length) {
            this.errorState = 1;
        }

        return bytesRead;
    }

    /**
     * Each entry is the compressed byte count of one row, in stream order. The index restarts at 0
     * for the new table.
     */
    private void readRleRowLengths(int rowCount) {
        if (rowCount < 0) {
            this.errorState = 1;
            this.rleRowLengths = new short[0];
            this.rleRowIndex = 0;
            return;
        }
        this.rleRowLengths = new short[rowCount];

        for(int i = 0; i < rowCount; ++i) {
            this.rleRowLengths[i] = this.readShort();
        }

        this.rleRowIndex = 0;
    }

    /**
     * A header of -128 is ignored, a negative header n repeats the next byte 1 - n times, and a
     * header n from 0 to 127 copies the next n + 1 bytes. For example, FE 07 gives three 07 bytes.
     * A row that decodes past dst throws, which sets error 1.
     */
    private void unpackRleRow(byte[] src, int srcPos, int srcLen, byte[] dst, int dstPos) {
        try {
            while(srcPos < srcLen) {
                byte b = src[srcPos++];
                if (b == -128) {
                    continue;
                }
                if (b < 0) {
                    int count = 1 - b;
                    byte value = src[srcPos++];

                    for(int i = 0; i < count; ++i) {
                        dst[dstPos++] = value;
                    }
                } else {
                    int count = b + 1 ;
                    System.arraycopy(src, srcPos, dst, dstPos, count);
                    dstPos += count;
                    srcPos += count;
                }
            }
        } catch (Exception ex) {
            this.errorState = 1;
        }
    }

    private short readShort() {
        // Big-endian, and the cast keeps the sign, so FF FE gives -2.
        return (short) (this.readByte() << 8 | this.readByte());
    }

    private String readSignature(int length) {
        // Builds the string from four bytes, taking each byte as one char.
        String signature = "";

        for(int i = 0; i < 4; ++i) {
            signature = signature + (char)this.readByte();
        }

        return signature;
    }

    private void skipBytes(int length) {
        // Reads byte by byte and stops at the first error; a length of zero or less skips nothing.
        for(int i = 0; i < length && !this.hasError(); ++i) {
            this.readByte();
        }
    }

    /**
     * Reads the fields in file order: signature, version, six skipped bytes, channel count,
     * height, width, depth and colour mode, then skips two length-prefixed sections. Everything is
     * read before checking; a bad signature, version, channel count or size sets 1 before depth
     * and mode are checked.
     */
    private void readHeader() {
        String signature = this.readSignature(4);
        short version = this.readShort();
        this.skipBytes(6);
        this.channelCount = this.readShort();
        this.height = this.readInt();
        this.width = this.readInt();
        short depth = this.readShort();
        short colorMode = this.readShort();
        this.skipBytes(this.readInt());
        this.skipBytes(this.readInt());
        if (!signature.equals("8BPS") || version != 1 || this.channelCount < 0
                || !isValidSize(this.width, this.height)) {
            this.errorState = 1;
        } else {
            if (depth != 8 || colorMode != 3) {
                this.errorState = 3;
            }
        }
    }

    private int readInt() {
        return ((this.readByte() << 8 | this.readByte()) << 8 | this.readByte()) << 8 | this.readByte();
    }

    private byte[] readChannel(int channelWidth, int channelHeight) {
        int pixelLength = channelWidth * channelHeight;
        // Layer channels carry their own compression field and row table of channelHeight rows.
        if (this.compressionUnread) {
            this.rleCompressed = this.readShort() == 1;
            if (this.rleCompressed) {
                this.readRleRowLengths(channelHeight);
            }
        }
        byte[] channelBuffer = null;
        if (this.rleCompressed) {
            channelBuffer = new byte[pixelLength];
            // Twice the width bounds a compressed row, and a stored row length outside 0 to that
            // bound fails; for example, width 100 allows up to 200 bytes.
            byte[] rleRowBuffer = new byte[channelWidth<<1];
            int channelOffset = 0;

             for(int i = 0; i < channelHeight; ++i) {
                if (this.rleRowIndex >= this.rleRowLengths.length) {
                    this.errorState = 1;
                    channelBuffer = null;
                    break;
                }

                int rowLength = this.rleRowLengths[this.rleRowIndex++];
                if (rowLength < 0 || rowLength > rleRowBuffer.length) {
                    this.errorState = 1;
                    channelBuffer = null;
                    break;
                }
                this.readBytes(rleRowBuffer, rowLength);
                this.unpackRleRow(rleRowBuffer, 0, rowLength, channelBuffer, channelOffset);
                // Each decoded row fills width bytes, so the next row starts width bytes further
                // on.
                channelOffset += channelWidth;
            }
        } else {
            channelBuffer = new byte[pixelLength];
            // Uncompressed data is width * height raw bytes, stored row by row.
            this.readBytes(channelBuffer, pixelLength);
        }

        return channelBuffer;
    }

}
