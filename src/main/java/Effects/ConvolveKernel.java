/*
 * Filters the image with one of ten fixed 3x3 kernels, picked by am.cur[0], and puts the result in
 * a new array that replaces pix. applyEffect chooses the kernel. convolve sums each colour channel
 * over the neighbourhood, divides by the kernel's weight sum and clamps to 0..255. getLabel maps
 * the same index to a text in Strings.texts.
 */
package Effects;

import Main.Strings;

public final class ConvolveKernel extends Effect {

    final Amount getAmount() {
        return new Amount(0, 9, 0);
    }

    final String getLabel() {
        // Indices 0 to 4 map to their own text entries, with 1 and 2 sharing one; any other index
        // keeps entry 99.
        int str = 99;
        switch (am.cur[0]) {
            case 0: {
                str = 21;
                break;
            }
            case 1:
            case 2:{
                str = 134;
                break;
            }
            case 3:{
                str = 135;
                break;
            }
            case 4:{
                str = 113;
                break;
            }
        }
        return Strings.texts[str];
    }

    final void applyEffect() {
        int kernel = am.cur[0];
        float[] convolutionKernel = null;
        switch (kernel) {
            case 0:
                convolutionKernel = new float[]{1f, 1f, 1f, 1f, 2f, 1f, 1f, 1f, 1f};
                break;
            case 1:
                convolutionKernel = new float[]{-0.5f, -0.5f, -0.5f, -0.5f, 4.5f, -0.5f, -0.5f, -0.5f, -0.5f};
                break;
            case 2:
                convolutionKernel = new float[]{0, -0.2f, 0, -0.2f, 1.8f, -0.2f, 0, -0.2f, 0};
                break;
            case 3:
                convolutionKernel = new float[]{0, 0, -2, 0, 2, 0, 1, 0, 0};
                break;
            case 4:
                convolutionKernel = new float[]{-1, -1, -1, -1, 8, -1, -1, -1, -1};
                break;
            case 5:
                convolutionKernel = new float[]{0, 0, 1, 0, 0, 0, 1, 0, 0};
                break;
            case 6:
                convolutionKernel = new float[]{1, 0, 0, 0, 0, 0, 0, 0, 1};
                break;
            case 7:
                convolutionKernel = new float[]{0, 1, 0, 0, 0, 0, 0, 1, 0};
                break;
            case 8:
                convolutionKernel = new float[]{0, 0, 0, 1, 0, 1, 0, 0, 0};
                break;
            case 9:
                convolutionKernel = new float[]{0, 1, 2, 1, 0, 1, 2, 1, 0};
                break;
        }
        // convolve reads only the old array and returns a new one, so every sum uses unfiltered
        // neighbours.
        pix = convolve(pix, w, h, convolutionKernel);
    }

    private int[] convolve(int[] pixels, int w, int h, float[] kernel) {
        int[] result = new int[w * h];
        float norm = 0f;
        float red;
        float green;
        float blue;
        int alpha;
        int r;
        int g;
        int b;

        //Offsets of the 3x3 neighbourhood relative to the centre pixel
        int[] neighbours = {-(w + 1), -w, -(w - 1), -1, 0, 1, (w - 1), w, (w + 1)};
        // The divisor is the sum of the weights, which keeps overall brightness: kernel 0 sums to
        // 10, so a flat gray 100 area gives 1000 / 10 = 100, while kernel 1 sums to 0.5 and so
        // doubles its sum.
        for (int i = 0; i < kernel.length; i++) {
            norm += kernel[i];
        }
        // Weights that cancel, as in kernel 4, sum to 0; dividing by 1 instead avoids a division
        // by zero and keeps the raw difference, which is 0 on flat areas.
        if (norm == 0) {
            norm = 1f;
        }

        progressMax = h - 1;
        // Rows and columns start at 1 and stop one short of the edge, so every neighbour offset
        // lands inside the array.
        for (int row = 1; row < h - 1; row++) {
            progress = row;
            for (int col = 1; col < w - 1; col++) {
                red = green = blue = 0;
                int cx = row * w + col;
                for (int roffset = 0; roffset < kernel.length; roffset++) {
                    int offset = cx + neighbours[roffset];
                    int pixel = pixels[offset];
                    red += ((pixel >> 16) & 255)*kernel[roffset];
                    green += ((pixel >> 8) & 255)*kernel[roffset];
                    blue += (pixel & 255)*kernel[roffset];
                }
                // Alpha is copied from the centre pixel and is not filtered.
                alpha = pixels[cx] >>> 24;
                // The cast truncates toward zero, then each channel is clamped, so negative sums
                // from sharpening kernels become 0.
                r = (int) (red / norm);
                g = (int) (green / norm);
                b = (int) (blue / norm);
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

                result[cx] = alpha << 24 | r << 16 | g << 8 | b;
            }
        }
        return result;
    }
}
