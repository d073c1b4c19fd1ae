/*
 * Rotates or mirrors the image with a MIDP Image transform chosen by am.cur[0], then reads the
 * pixels back.
 */
package Effects;

import javax.microedition.lcdui.Image;

import Main.Strings;

public final class ImageTransform extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{1}, new int[]{7}, new int[]{1});
    }

    final String getLabel() {
        return Strings.texts[143];
    }

    final void applyEffect() {
        int transform = am.cur[0];
        progressMax = 3;
        progress = 0;
        Image img = Image.createRGBImage(pix, w, h, true);
        progress = 1;
        img = Image.createImage(img, 0, 0, w, h, transform);
        progress = 2;
        // Quarter-turn transforms swap width and height, so w, h and pix are rebuilt from the new
        // image.
        w = img.getWidth();
        h = img.getHeight();
        pix = new int[w*h];
        img.getRGB(pix, 0, w, 0, 0, w, h);
    }
}
