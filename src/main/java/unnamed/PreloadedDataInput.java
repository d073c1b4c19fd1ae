/*
 * Loads the bytes a stream reports as available into an array, then serves them from memory as an
 * InputStream and a big-endian DataInput. Single-byte reads go through read(), which advances the
 * public position field, and the inherited bulk reads and skip reach the array through it. It can
 * also step backward, decode single UTF-8 characters in either direction, test for a byte-order
 * mark and search for a byte sequence, all by moving that same position.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class PreloadedDataInput extends InputStream implements DataInput {
    private InputStream source;
    private int initialAvailable;
    private int markPosition = 0;
    public byte[] data;
    public int position;
    public int length;

    public PreloadedDataInput(InputStream source) throws IOException {
        this.position = 0;
        this.source = source;
        // The buffer size is fixed by available() at construction, so bytes the source had not yet
        // made available are never loaded.
        this.length = this.initialAvailable = this.source.available();
        this.data = new byte[length];

        if (this.source != null) {
            int n = 0;
            int count = 0;
            while (count < this.length && n != -1) {
                n = this.source.read(this.data, count, this.length - count);
                count += Math.max(n, 0);
            }
        }
    }

    public final void close() throws IOException {
        if (this.source != null) {
            this.source.close();
        }
    }

    /**
     * initialAvailable and length start equal, so while length is left alone this is the count of
     * bytes after position.
     */
    public final int available() {
        return this.initialAvailable - this.position;
    }

    public final int getLength() {
        return this.length;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return length - available();
    }

    public final int read() {
        // Returns -1 once position reaches the end of the array. The inherited read(byte[]),
        // read(byte[], int, int) and skip all work through this method.
        return this.position >= this.data.length ? (-1) : this.data[this.position++] & 0xFF;
    }

    /**
     * Moves position back one byte and returns that byte, so the next read() returns it again. At
     * position 0, with length unchanged, it returns -1 and stays put.
     */
    public final int readBackward() {
        if (this.position == 0) {
            if(this.available() == this.length) {
                return -1;
            }

            this.position = this.getPosition();
        }

        return this.data[--this.position] & 0xFF;
    }

    public final boolean readBoolean() throws IOException {
        int b = this.read();
        if (b == -1) {
            throw new IOException("EOF");
        } else {
            return b != 0;
        }
    }

    public final byte readByte() throws IOException {
        int b = this.read();
        if (b == -1) {
            throw new IOException("EOF");
        } else {
            return (byte) b;
        }
    }

    public final char readChar() throws IOException {
        return (char) (this.readUnsignedByte() << 8 | this.readUnsignedByte());
    }

    public final void readFully(byte[] dst) throws IOException {
        // The inherited read(byte[]) returns -1 when nothing is left, so an exhausted buffer also
        // throws here.
        if (this.read(dst) < dst.length) {
            throw new IOException("EOF");
        }
    }

    public final void readFully(byte[] dst, int offset, int length) throws IOException {
        if (this.read(dst, offset, length) < length) {
            throw new IOException("EOF");
        }
    }
    public final int readInt() throws IOException {
        // Big-endian: bytes 00 00 01 02 give 258. A missing byte throws from readByte.
        return this.readUnsignedByte() << 24 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    public final long readLong() throws IOException {
        byte[] b = new byte[8];
        readFully(b);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | b[i] & 0xFF;
        }
        return value;
    }

    public final short readShort() throws IOException {
        return (short) (this.readUnsignedByte() << 8 | this.readUnsignedByte());
    }

    public final int readUnsignedByte() throws IOException {
        return this.readByte() & 255;
    }

    public final int readUnsignedShort() throws IOException {
        return this.readShort() & 0xFFFF;
    }

    public final int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    public final String readUTF() throws IOException {
        // Reads a 2-byte unsigned length prefix, then decodes that many bytes with the platform's
        // UTF-8 charset.
        int len = readUnsignedShort();
        byte[] b = new byte[len];
        this.readFully(b);
        return new String(b, 0, b.length, "UTF-8");
    }

    /**
     * Decodes one-, two- and three-byte sequences; for example, C3 A9 gives (3 << 6) | 0x29 =
     * 0xE9. End of data before the lead byte returns 0xFFFF. A missing continuation byte reads as
     * -1, fails the 10xxxxxx test and throws, as does a four-byte lead byte.
     */
    public final char readUtf8Char() throws UTFDataFormatException {
        int c0 = this.read();
        if (c0 == -1) {
            return 0xFFFF;
        }
        if ((c0 & 0x80) == 0) {
            return (char)c0;
        }
        if ((c0 & 0xE0) == 0xC0) {
            int c1 = read();
            if ((c1 & 0xC0) != 0x80) {
                throw new UTFDataFormatException();
            }
            return (char)(((c0 & 0x1F) << 6) | (c1 & 0x3F));
        }
        if ((c0 & 0xF0) == 0xE0) {
            int c1 = read();
            int c2 = read();
            if ((c1 & 0xC0) != 0x80 || (c2 & 0xC0) != 0x80) {
                throw new UTFDataFormatException();
            }
            return (char)(((c0 & 0x0F) << 12) | ((c1 & 0x3F) << 6) | (c2 & 0x3F));
        }
        throw new UTFDataFormatException();
    }

    /**
     * Decodes the character ending just before position and leaves position on its first byte, so
     * repeated calls walk the text backward. For example, when the character is ASCII, the two
     * extra bytes read back are read forward again.
     */
    public final char readUtf8CharReverse() throws UTFDataFormatException {
        // Reads the three bytes before position, last one first. Near the start of the data the
        // earlier ones come back as -1 and position stays at 0.
        int c2 = this.readBackward();
        int c1 = this.readBackward();
        int c0 = this.readBackward();
        if (c2 == -1) {
            return 0xFFFF;
        }
        // step forward only over the bytes that were read back
        if ((c2 & 0x80) == 0) {
            if (c1 != -1) {
                this.read();
            }
            if (c0 != -1) {
                this.read();
            }
            return (char)c2;
        }
        if ((c1 & 0xE0) == 0xC0 && (c2 & 0xC0) == 0x80) {
            if (c0 != -1) {
                this.read();
            }
            return (char)(((c1 & 0x1F) << 6) | (c2 & 0x3F));
        }
        if ((c0 & 0xF0) == 0xE0 && (c1 & 0xC0) == 0x80 && (c2 & 0xC0) == 0x80) {
            return (char)(((c0 & 0x0F) << 12) | ((c1 & 0x3F) << 6) | (c2 & 0x3F));
        }
        throw new UTFDataFormatException();
    }

    /**
     * Consumes the bytes it checks. After true, position is past EF BB BF; after false, it has
     * moved forward one to three bytes, so a caller that wants those bytes must set position back.
     */
    public final boolean hasUtf8Bom() {
        if (this.available() < 3) {
            return false;
        }
        return this.read() == 0xEF &&
                this.read() == 0xBB &&
                this.read() == 0xBF;
    }

    public final boolean seekBytes(byte[] search) {
        if(search == null) {
            return false;
        }
        byte value;
        // Starts one byte after position, so a match beginning at position itself is not found.
        // For example, data "abcab" at position 0 searched for "ab" moves position to 3.
        int startOffset = this.position + 1;
        int searchPosition = 0;

        for (int index = startOffset; index < this.data.length; index++) {
            searchPosition     = 0;
            value              = this.data[index];
            if (value == search[searchPosition]){
                for (int offset = 0; offset < search.length && index + offset < this.data.length; offset++){
                    if (this.data[index+offset] == search[searchPosition]){
                        searchPosition++;
                    }  else {
                        break;
                    }
                }
            }
            // If the sequence is not found, position is left unchanged.
            if (searchPosition == search.length) {
                this.position = index;
                break;
            }
        }

        // true when the whole search was found; position is then at its first byte
        return searchPosition == search.length;
    }

    public final float readFloat() throws IOException {
        // The bits come from readInt, so the float is read big-endian.
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }
}
