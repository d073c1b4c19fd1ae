/*
 * Finds edges by applying a horizontal and a vertical 3x3 gradient kernel to every pixel and
 * combining the two responses per colour channel as the length of the gradient vector. Results go
 * into a new array in raster order, and that array replaces pix only at the end, so every
 * neighbourhood reads unchanged input; alpha is kept.
 */
package Effects;

import Main.Strings;

public final class EdgeDetect extends Effect {

    final Amount getAmount() {
        return null;
    }

    final String getLabel() {
        return Strings.texts[113];
    }

    final void applyEffect() {
        final int[] temp = new int[w*h];
        int outIndex = 0;
        float[] filterH = new float[]{-1, 0, 1, -1, 0, 1, -1, 0, 1};   //Horizontal kernel
        float[] filterV = new float[]{-1, -1, -1, 0, 0, 0, 1, 1, 1};   //Vertical kernel

        int u = 0;
        int v = 0;
        int argb;
        int argbNew;
        int redH;
        int greenH;
        int blueH;
        int redV;
        int greenV;
        int blueV;

        progressMax = h;
        for (int row = 0; row < h; row++) {
            progress = row;
            for (int col = 0; col < w; col++) {
                redH = 0;
                greenH = 0;
                blueH = 0;
                redV = 0;
                greenV = 0;
                blueV = 0;
                int a = pix[row*w+col]>>>24;

                // Neighbours outside the image fall back to the centre pixel's own row or column,
                // so border pixels need no special case and every index stays in range.
                for (int j = -1; j <= 1; j++) {
                    v = row+j;
                    if (v >= 0  &&  v < h) {
                        v *= w;
                    } else {
                        v = row*w;
                    }
                    //Index of the kernel row's centre element
                    int centre = 3*(j + 1) + 1;
                    for (int i = -1; i <= 1; i++) {
                        int u2 = col+i;
                        u = (u2 >= 0  &&  u2 < w) ? (v+u2) : (v+col);
                        argb = pix[u];
                        redV += ((int) (filterV[centre + i] * ((argb>>16) & 0xff)));
                        greenV += ((int) (filterV[centre + i] * ((argb>>8) & 0xff)));
                        blueV += ((int) (filterV[centre + i] *(argb & 0xff)));
                        redH += ((int) (filterH[centre + i] * ((argb>>16) & 0xff)));
                        greenH += ((int) (filterH[centre + i] * ((argb>>8) & 0xff)));
                        blueH += ((int) (filterH[centre + i] * (argb & 0xff)));
                    }
                }

                //------- Finish Calculation -----------
                int r = (int) (Math.sqrt((redH*redH) + (redV*redV)) / 1.8);
                int g = (int) (Math.sqrt((greenH*greenH) + (greenV*greenV)) / 1.8);
                int b = (int) (Math.sqrt((blueH*blueH) + (blueV*blueV)) / 1.8);
                // A hard vertical edge from 0 to 255 gives a horizontal sum of 3 * 255 = 765 and a
                // vertical sum of 0, so 765 / 1.8 = 425, which is clamped to 255.
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                argbNew = (a<<24) | (r<<16) | (g<<8) | b;
                // outIndex advances once per pixel in row-major order, so it always equals row * w
                // + col.
                temp[outIndex++] = argbNew;
            }
        }
        pix = temp;
    }
}
