package Effects;

import Main.Strings;

/**
 * Blocky effect from shrinking by the scale factor and enlarging again with nearest-neighbour
 * sampling.
 */
public final class Pixelate extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{1}, new int[]{30}, new int[]{4});
    }

    final String getLabel() {
        return Strings.texts[96];
    }

    final void applyEffect() {
        int scale = am.cur[0];
        progressMax = 3;
        // A scale larger than the width or height shrinks that side to one pixel, so the whole
        // side becomes one block.
        try {
            progress = 1;
            //Pixelate by resizing the buffer down then back up
            pix = resample(pix, w, h, Math.max(1, w / scale), Math.max(1, h / scale));
            progress = 2;
            pix = resample(pix, Math.max(1, w / scale), Math.max(1, h / scale), w, h);
        } catch (Exception e) { }
        progress = 3;
    }

    /**
     * Nearest-neighbour resize; the source index floor(j*x1/x2) stays below x1, so no bounds check
     * is needed.
     */
    private static int[] resample(int[] src, int x1, int y1, int x2, int y2) {
        int[] output = new int[x2*y2];
        double ratiox = ((double)x1 / x2);
        double ratioy = ((double)y1 / y2);
        double px, py;

        //Nearest neighbour sampling
        for (int i = 0; i < y2; i++) {
            for (int j = 0; j < x2; j++) {
                px = Math.floor(j*ratiox);
                py = Math.floor(i*ratioy);
                output[(i*x2)+j] = src[(int)((py*x1) + px)];
            }
        }
        return output;
    }
}
