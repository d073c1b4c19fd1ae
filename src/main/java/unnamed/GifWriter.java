package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Single-frame GIF87a writer, for an image already reduced to at most 256 colours
 * (ImageUtil.remapPixels).
 */
public final class GifWriter {
    private final Image image;

    public GifWriter(Image image) {
        this.image = image;
    }

    /**
     * Writes the whole file and flushes out; out stays open.
     */
    public void write(OutputStream out) throws IOException {
        final GifEncoder encoder = new GifEncoder();
        // Must be set before addFrame, which picks the header and the extension blocks. Quality
        // stays at 256 colours with no key colour.
        encoder.gif87 = true;
        encoder.start(out);
        encoder.addFrame(image);
        encoder.finish();
    }
}
