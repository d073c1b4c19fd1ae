package unnamed;

/**
 * Windows-1251 (Cyrillic) code page, one byte per char. Upload forms are sent in it and .aps
 * scripts are read in it. ASCII passes through unchanged; a char the code page lacks becomes '?'.
 */
public final class ByteConverter {

    /** Chars of bytes 0x80..0xBF; byte 0x98 is unassigned and reads as '?'. */
    private static final String UPPER =
        "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
        + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014?\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
        + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
        + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    /** The byte of a char. Bytes 0xC0..0xFF are the letters U+0410..U+044F in order. */
    public static byte encodeChar(char c) {
        if (c < 0x80) {
            return (byte) c;
        }
        if (c >= 0x0410 && c <= 0x044F) {
            // U+0410 gives 0xC0 and U+044F gives 0xFF.
            return (byte) (c - 0x0410 + 0xC0);
        }
        // '?' is returned by the ASCII branch above, so the '?' in UPPER never yields byte 0x98.
        int index = UPPER.indexOf(c);
        if (index < 0) {
            return (byte) '?';
        }
        return (byte) (0x80 + index);
    }

    /** The char of a byte. */
    public static char toText(byte b) {
        // The byte is signed, so it is masked first; (byte) 0xC0 would otherwise be -64.
        int code = b & 0xFF;
        if (code < 0x80) {
            return (char) code;
        }
        if (code >= 0xC0) {
            return (char) (code - 0xC0 + 0x0410);
        }
        return UPPER.charAt(code - 0x80);
    }
}
