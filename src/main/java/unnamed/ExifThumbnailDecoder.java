package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ExifThumbnailDecoder {
    public final Image readImage(InputStream stream) throws IOException {
        byte[] data = new byte[80000];
        stream.read(data);
        return extractExifThumbnail(data);
    }

    private static Image extractExifThumbnail(byte[] data) {
        try {
            if (0xFF == (data[0] & 0xFF) && 0xD8 == (data[1] & 0xFF)) {
                int f = 2;
                int tiffBase = 0;
                int TIFFHeaderStart = 0;
                int OffsetFirstIFD0 = 0;
                int ThumbnailOffset = 0;
                int ThumbnailLength = 0;
                while (true) {
                    if ((data[f] & 0xFF) == 0xFF) {
                        f++;
                        if (0xE1 == (data[f] & 0xFF)) {
                            f = f + 3;
                            tiffBase = f + 6;
                            int endian = (data[tiffBase] << 8) + data[tiffBase + 1];
                            // little-endian ("II") data: follow IFD0's next-IFD link to the thumbnail directory
                            if (endian != 0x4D4D && endian == 0x4949) {
                                TIFFHeaderStart = tiffBase;
                                OffsetFirstIFD0 = TIFFHeaderStart + ((data[tiffBase + 7] & 0xFF) << 24)
                                        + ((data[tiffBase + 6] & 0xFF) << 16)
                                        + ((data[tiffBase + 5] & 0xFF) << 8) + (data[tiffBase + 4] & 0xFF);
                                int numIFD0Tags = ((data[OffsetFirstIFD0 + 1] & 0xFF) << 8) + (data[OffsetFirstIFD0] & 0xFF);
                                int offsetIFD0 = OffsetFirstIFD0 + 2 + (numIFD0Tags * 12);
                                int NextIFDOffset = (int) ((data[offsetIFD0 + 3] & 0xFF) << 24) +
                                        (int) ((data[offsetIFD0 + 2] & 0xFF) << 16) +
                                        (int) ((data[offsetIFD0 + 1] & 0xFF) << 8) + (int) (data[offsetIFD0] & 0xFF);
                                OffsetFirstIFD0 = TIFFHeaderStart + NextIFDOffset;
                            }
                            int numIFD0Tags = ((data[OffsetFirstIFD0 + 1] & 0xFF) << 8) + (data[OffsetFirstIFD0] & 0xFF);
                            for (int i = 0; i < numIFD0Tags; i++) {
                                int base = ( i * 12) + 2 + OffsetFirstIFD0;
                                int tag = ((data[base + 1] & 0xFF) << 8) + (data[base] & 0xFF);
                                if (tag == 0x201) {
                                    ThumbnailOffset = (int) ((data[base + 11] & 0xFF) << 24) +
                                            (int) ((data[base + 10] & 0xFF) << 16) +
                                            (int) ((data[base + 9] & 0xFF) << 8) + (int) (data[base + 8] & 0xFF);
                                } else if (tag == 0x202) {
                                    ThumbnailLength = (int) ((data[base + 11] & 0xFF) << 24) +
                                            (int) ((data[base + 10] & 0xFF) << 16) +
                                            (int) ((data[base + 9] & 0xFF) << 8) + (int) (data[base + 8] & 0xFF);
                                }
                            }
                            byte[] jpgData = new byte[ThumbnailLength];
                            for (int count = 0; count < ThumbnailLength; count++) {
                                jpgData[count] = data[ThumbnailOffset + f + count + 6];
                            }
                            return Image.createImage(jpgData, 0, jpgData.length);
                        }
                    } else {
                        f++;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
