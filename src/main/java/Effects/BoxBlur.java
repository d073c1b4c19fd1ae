/*
 * Blurs the image with a box filter by running one row pass twice. The first pass blurs the rows
 * of the w by h image and stores them transposed, so the second pass, called with width and height
 * swapped, blurs what were columns and transposes them back. Each pass keeps running channel sums
 * over a sliding window, so the work per pixel does not grow with the radius.
 */
package Effects;

public final class BoxBlur extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[]{
                        1,
                        1
                },

                new int[]{
                        100, 100
                },

                new int[]{
                        10,
                        10
                }
        );
    }

    final String getLabel() {

        return Main.Strings.texts[70];
    }

    final void applyEffect() {

        final int[] out = new int[this.pix.length];

        // Progress covers both passes, so its maximum is twice the pixel count, while each pass
        // itself reports row offsets below pix.length.
        this.progressMax = (this.pix.length << 1);

        // The first pass writes from pix into out and the second writes from out back into the old
        // pix array, so no third buffer is needed; am.cur[0] is the row radius and am.cur[1] the
        // column radius.
        this.pix = this.blurPass(

                this.blurPass(this.pix, out, this.w, this.h, this.am.cur[0]),

                this.pix, this.h, this.w, this.am.cur[1]);

        this.progress = (this.pix.length << 1);
    }

    // blurs each row and writes it transposed into out;
    private int[] blurPass(int[] in,
                           int[] out,
                           int w,
                           int h,
                           int radius) {

        // A radius of zero or less returns in itself and writes nothing to out.
        if (0 >= radius) return in;

        final int lastX = w - 1,

                window = radius * 2 + 1;

        // Division table, divided[sum] = sum / window: radius 1 gives window 3, and 600 maps to 200.
        final int[] divided = new int[window * 256];

        for (int l = window * 256, i = 0; i < l; i++) divided[i] = i / window;

        // off is the start of row y in in; yi starts at y and steps by h, so pixel x of row y
        // lands at x*h + y, its transposed position.
        for (int x, y = 0, s, d, v, asum, rsum, gsum, bsum, off = 0, yi; y < h; y++, off += w) {

            this.progress = off;

            yi = y;

            asum = 0;
            rsum = 0;
            gsum = 0;
            bsum = 0;

            // Seeds the window for x = 0, clamping offsets outside the row to the edge pixel: with
            // radius 2 the first pixel is counted three times.
            for (x = -radius; x <= radius; x++) {

                asum += (v = in[off + (0 > x ? 0 : (x > lastX ? lastX : x))]) >>> 24;
                rsum += (v >> 16) & 255;
                gsum += (v >> 8) & 255;
                bsum += v & 255;
            }

            for (x = 0; x < w; x++, yi += h) {

                try {

                    out[yi] = (divided[asum] << 24) | (divided[rsum] << 16) | (divided[gsum] << 8) | divided[bsum];

                } catch (Exception e) { out[yi] = 0; }

                // Slides the window one step right by adding the pixel entering at x+radius+1 and
                // dropping the one leaving at x-radius, both clamped to the row.
                if ((d = x + radius + 1) > lastX) d = lastX;

                if (0 > (s = x - radius)) s = 0;

                v = in[off + d];
                final int v2 = in[off + s];

                asum += (v >>> 24) - (v2 >>> 24);
                // Red and green are differenced while still in place and then shifted, which
                // equals extracting each byte first because the difference is an exact multiple of
                // the shift.
                rsum += (((v & 0xff0000) - (v2 & 0xff0000)) >> 16);
                gsum += (((v & 0xff00) - (v2 & 0xff00)) >> 8);
                bsum += ((v & 0xff) - (v2 & 0xff));
            }
        }

        return out;
    }
}
