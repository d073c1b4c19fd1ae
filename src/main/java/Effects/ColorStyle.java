/*
 * Applies one of six per-pixel colour styles chosen by am.cur[0], keeping each pixel's alpha;
 * getLabel picks the display text for the same value.
 */
package Effects;

public final class ColorStyle extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[]{
                        0
                },

                new int[]{
                        5
                },

                new int[]{
                        0
                }
        );
    }

    final String getLabel() {

        int l = 68;

        // Values outside 0 to 5 keep the initial index, which is the same text as style 0.
        switch (this.am.cur[0]) {

            case 0:

                l = 68;

                break;

            case 1:

                l = 69;

                break;

            case 2:

                l = 72;

                break;

            case 3:

                l = 73;

                break;

            case 4:

                l = 112;

                break;

            case 5:

                l = 76;

                break;
        }

        return Main.Strings.texts[l];
    }

    final void applyEffect() {

        final int style = this.am.cur[0];

        this.progressMax = this.pix.length;

        for (int i = 0; i < this.pix.length; i++) {

            this.progress = i;

            final int a = this.pix[i] >>> 24;

            int
                    r = this.pix[i] >> 16 & 255,
                    g = this.pix[i] >> 8 & 255,
                    b = this.pix[i] & 255;

            int v;

            switch (style) {

                case 0: // grayscale;

                    // Uses the plain channel mean with integer division, so 1, 1 and 2 give 1.
                    v = (r + g + b) / 3;
                    r = v;
                    g = v;
                    b = v;

                    break;

                case 1: // invert;

                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;

                    break;

                case 2: // "fire";

                    v = (r + g + b) / 3;
                    // Gives a warm tint: grey 200 becomes 255, 240 and 200 after capping; blue
                    // needs no cap.
                    r = v + 80;
                    g = v + 40;
                    b = v;

                    if (r > 255) r = 255;

                    if (g > 255) g = 255;

                    break;

                case 3: // jitter;


                    // When the random remainder is below 4, the left neighbour is overwritten with
                    // this pixel's colour and the same colour is read back, so this pixel stays as
                    // it is. The first pixel is skipped because it has no left neighbour.
                    if ((Math.abs(Main.Globals.random.nextInt())) % 10 < 4

                            && i > 0) {

                        this.pix[i-1] = a << 24 | r << 16 | g << 8 | b;

                        r = this.pix[i - 1] >> 16 & 255;
                        g = this.pix[i - 1] >> 8 & 255;
                        b = this.pix[i - 1] & 255;
                    }

                    break;

                case 4: // high-key;

                    v = (r + g + b) / 3;
                    // Adds the inverted mean to each channel, capped at 255: grey 100 becomes 255.
                    v = 255 - v;
                    r = Math.min(255, r + v);
                    g = Math.min(255, g + v);
                    b = Math.min(255, b + v);

                    break;

                case 5: // fold around mid-grey;

                    // Doubles the distance from mid-grey: 0 and 255 both map to 254, and 127 and
                    // 128 both map to 0.
                    r = r > 127 ? 2 * (r - 128) : 2 * (127 - r);
                    g = g > 127 ? 2 * (g - 128) : 2 * (127 - g);
                    b = b > 127 ? 2 * (b - 128) : 2 * (127 - b);

                    break;
            }

            // Every style keeps the channels within 0 to 255, so packing them needs no masking.
            this.pix[i] = a << 24 | r << 16 | g << 8 | b;
        }
    }
}
