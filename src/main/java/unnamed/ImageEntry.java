/*
 * Holds one picture as either a mutable Image or an ARGB int array, chosen at construction. Pixel
 * writes work only in array mode, and Graphics access only in Image mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image backed either by a mutable Image or by an ARGB pixel array
public final class ImageEntry {
    public Image image;
    public int[] pixels;
    public int width, height;
    /**
     * When set, setPixel merges with blendArgb instead of overwriting. The copy constructor does
     * not carry this flag over.
     */
    public boolean argbBlend = false;
    private boolean pixelBacked = false;

    public ImageEntry(int w, int h, boolean pixelBacked) {
        this.width = w;
        this.height = h;
        this.pixelBacked = pixelBacked;
        if (pixelBacked) {
            pixels = new int[w * h];
        } else {
            image = Image.createImage(w, h);
        }
    }

    /**
     * Shares the Image and the pixel array with the source, so writes through either entry show in
     * both.
     */
    public ImageEntry(ImageEntry img) {
        this.width = img.width;
        this.height = img.height;
        this.pixelBacked = img.pixelBacked;
        this.image = img.image;
        this.pixels = img.pixels;
    }

    public final Graphics getGraphics() {
        return pixelBacked ? null : image.getGraphics();
    }

    /**
     * For an Image-backed entry the flag is ignored and the same Image is returned.
     */
    public final Image toImage(boolean processAlpha) {
        return pixelBacked ? Image.createRGBImage(pixels, width, height, processAlpha) : image;
    }

    public final void setImage(Image img) {
        width = img.getWidth();
        height = img.getHeight();
        if (pixelBacked) {
            pixels = new int[width * height];
            img.getRGB(pixels, 0, width, 0, 0, width, height);
        } else {
            image = img;
        }
    }

    /**
     * Out-of-range coordinates are ignored. On an Image-backed entry pixels is null and the
     * exception is swallowed, so nothing is written.
     */
    public final void setPixel(int x, int y, int color) {
        try {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                pixels[y * width + x] = argbBlend ? blendArgb(pixels[y * width + x], color) : color;
            }
        } catch (Exception ignore) {}
    }

    // Keeps the higher alpha; the colour comes from src unless src is fully transparent
    private static int blendArgb(int dst, int src) {
        int dstAlpha = dst >>> 24;
        int red = dst >> 16 & 0xff;
        int green = dst >> 8 & 0xff;
        int blue = dst & 0xff;
        int srcAlpha = src >>> 24;
        // For example, dst 0xFF112233 with src 0x80AABBCC gives 0xFFAABBCC. A src alpha of 0
        // returns dst unchanged.
        int alpha = Math.max(dstAlpha, srcAlpha);
        if (srcAlpha != 0) {
            red = src >> 16 & 0xff;
            green = src >> 8 & 0xff;
            blue = src & 0xff;
        }
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

}
