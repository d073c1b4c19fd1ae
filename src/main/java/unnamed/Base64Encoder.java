/*
 * Encodes a byte array as a Base64 string. encode passes the whole array to encodeBytes, which
 * cuts it into three-byte groups and has encodeBlock turn each group into four output bytes,
 * padding the last group. The 64-entry alphabet is a static field filled in by the constructor, so
 * all instances share it, and an instance must exist before encodeBlock can read it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Base64Encoder {

    private static byte[] alphabet;
    private static final byte[] fallbackAlphabet = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
        77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
        97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108,
        109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
        121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47
    };

    /**
     * Stores the alphabet string's UTF-8 bytes in the shared static field, or the byte table when
     * the runtime lacks UTF-8. Each new construction overwrites the field.
     */
    public Base64Encoder() {
        byte[] alphabetBytes;
        try {
            alphabetBytes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            alphabetBytes = fallbackAlphabet;
        }

        alphabet = alphabetBytes;
    }

    public final String encode(byte[] data) {
        return encodeBytes(data, 0, data.length, 8);
    }

    private String encodeBytes(byte[] source, int srcOffset, int len, int options) {
        // Buffer size is four bytes per full group plus four for a partial group. For example, len
        // 4 gives 16/3 = 5 plus 4 = 9 bytes, but only 8 are written, so the String below uses
        // outIndex rather than out.length.
        int outLen = (len << 2) / 3;
        byte[] out = new byte[outLen + (len % 3 > 0 ? 4 : 0)];
        int outIndex = 0;
        int srcIndex = 0;
        int lenMinus2;
        // Runs while at least three source bytes remain. For example, len 5 encodes bytes 0..2
        // here and leaves two bytes for the partial block below.
        for (lenMinus2 = len - 2; srcIndex < lenMinus2; outIndex += 4) {
            encodeBlock(source, srcIndex, 3, out, outIndex);
            srcIndex += 3;
        }

        if (srcIndex < len) {
            encodeBlock(source, srcIndex, len - srcIndex, out, outIndex);
            outIndex += 4;
        }

        try {
            return new String(out, 0, outIndex, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new String(out, 0, outIndex);
        }
    }

    private static byte[] encodeBlock(byte[] source, int srcOffset, int numSigBytes, byte[] destination, int destOffset) {
        // Each byte is shifted left 24 to drop its sign extension, then unsigned-right into its
        // slot of a 24-bit value, with the first byte highest. For example, the single byte 0xFF
        // gives 0xFF0000, which selects indices 63 and 48 and then two padding bytes (61),
        // producing "/w==".
        int inBuff = (numSigBytes > 0 ? source[srcOffset] << 24 >>> 8 : 0)
                | (numSigBytes > 1 ? source[srcOffset + 1] << 24 >>> 16 : 0)
                | (numSigBytes > 2 ? source[srcOffset + 2] << 24 >>> 24 : 0);
        switch (numSigBytes) {
        case 3:
            destination[destOffset] = alphabet[inBuff >>> 18];
            destination[destOffset + 1] = alphabet[inBuff >>> 12 & 63];
            destination[destOffset + 2] = alphabet[inBuff >>> 6 & 63];
            destination[destOffset + 3] = alphabet[inBuff & 63];
            return destination;
        case 2:
            destination[destOffset] = alphabet[inBuff >>> 18];
            destination[destOffset + 1] = alphabet[inBuff >>> 12 & 63];
            destination[destOffset + 2] = alphabet[inBuff >>> 6 & 63];
            destination[destOffset + 3] = 61;
            return destination;
        case 1:
            destination[destOffset] = alphabet[inBuff >>> 18];
            destination[destOffset + 1] = alphabet[inBuff >>> 12 & 63];
            destination[destOffset + 2] = 61;
            destination[destOffset + 3] = 61;
            return destination;
        default:
            return destination;
        }
    }
}
