/*
 * Shades the image as a height map lit from a direction set by azimuth and elevation. The average
 * of red, green and blue gives the height, and height differences between neighbours give a
 * surface normal per pixel. The dot product of that normal with the light direction becomes either
 * a gray level or, when am.cur[3] is 1, a factor that scales the original colours; alpha is kept
 * only in that colour mode.
 */
package Effects;

import Main.Strings;

public final class Emboss extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{0, 0, 2, 0},
                new int[]{360, 90, 100, 1},
                new int[]{45, 45, 80, 0});
    }

    final String getLabel() {
        return Strings.texts[118];
    }

    final void applyEffect() {
        // Angles are slider values in degrees, turned into radians.
        float azimuth = (float) Math.toRadians(am.cur[0]);
        float elevation = (float) Math.toRadians(am.cur[1]);
        // Depth scales the slider by 3/100, so 80 gives 2.4; a larger depth makes Nz, the fixed
        // normal z part 1530 / depth, smaller (637 here) and the relief stronger.
        float depth = am.cur[2] * 3f / 100f;
        boolean colorize = am.cur[3] == 1;

        int pixIndex = 0;
        int[] gray = new int[w*h];

        //Convert to grayscale
        for (int i = 0; i < pix.length; i++) {
            int argb = pix[i];
            int r = (argb >> 16) & 255;
            int g = (argb >> 8) & 255;
            int b = argb & 255;
            gray[i] = (r + g + b) / 3;
        }

        // The light vector is scaled to about 256, so its dot product with a unit normal fits in
        // 0..255 as an integer.
        int NL_x = (int) (Math.cos(azimuth) * Math.cos(elevation) * 255.9f);
        int NL_y = (int) (Math.sin(azimuth) * Math.cos(elevation) * 255.9f);
        int NL_z = (int) (Math.sin(elevation) * 255.9f);
        int Nz = (int) (1530f / depth);
        int Nz2 = Nz * Nz;
        int NzNL_z = Nz * NL_z;
        int NL_xy = NL_z;
        int outc;
        int Nx;
        int Ny;
        int NdotL;
        int offset = 0;

        progressMax = h;
        for (int y = 0; y < h; y++) {
            progress = y;

            // i, a and b index three consecutive rows starting at row y, and each advances by one
            // per column.
            int i = offset;
            int a = i + w;
            int b = a + w;

            for (int x = 0; x < w; x++) {

                //Calculate surface normal
                if (y == 0  ||  y >= h - 2  ||  x == 0  ||  x >= w - 2) {
                    NdotL = NL_xy;
                } else {
                    Nx = ((gray[a - 1] + gray[b - 1] +
                            gray[i - 1] - gray[a + 1] -
                            gray[b + 1] - gray[i + 1]));
                    Ny = (gray[b - 1] + gray[b] +
                            gray[b + 1] - gray[i - 1] -
                            gray[i] - gray[i + 1]);

                    if (Nx == 0  &&  Ny == 0) {
                        NdotL = NL_xy;
                    } else if ((NdotL = NL_x*Nx + NL_y*Ny + NzNL_z) < 0) {
                        NdotL = 0;
                    } else {
                        NdotL = (int) (NdotL/Math.sqrt(Nx*Nx + Ny*Ny + Nz2));
                    }
                }

                if (colorize) {
                    outc = pix[pixIndex];
                    int alpha = outc >>> 24;
                    outc =  (alpha << 24) |
                            (((outc>>16) & 255)*NdotL >> 8) << 16 |
                            (((outc>>8) & 255)*NdotL >> 8) << 8 |
                            ((outc & 255)*NdotL >> 8);
                    pix[pixIndex++] = outc;
                } else {
                    pix[pixIndex++] =  0xFF000000  |  NdotL << 16  |
                            NdotL << 8  |  NdotL;
                }
                i++;
                a++;
                b++;
            }
            offset += w;
        }
    }
}
