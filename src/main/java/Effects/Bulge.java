/*
 * Pulls pixels inside the largest centred circle toward or away from the centre, and copies pixels
 * outside it unchanged. Each pixel inside samples the source along its line to the centre, at a
 * distance scaled by how deep inside the circle it lies.
 */
package Effects;

public final class Bulge extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[] {
                        -200
                },

                new int[] {
                        200
                },

                new int[] {
                        25
                }
        );
    }

    final String getLabel() {

        return Main.Strings.texts[147];
    }

    final void applyEffect() {

        final int[] out = new int[this.w * this.h];
        final int power = this.am.cur[0];

        // intensity is the amount over 100, so 25 gives 0.25, and a negative amount reverses the
        // direction.
        final float
                cx = (float) this.w / 2, // center x;
                cy = (float) this.h / 2, // center y;
                radius = Math.min(cx, cy),
                intensity = (float) power / 100;

        this.progressMax = this.h;

        for (int y = 0; y < this.h; y++) {

            this.progress = y;

            final float dy = y - cy;

            for (int x = 0; x < this.w; x++) {

                // percent is 1 at the centre, falls to 0 at the radius, and is negative outside.
                final float dx = x - cx,

                        percent = 1f - (float) Math.sqrt(dx * dx + dy * dy) / radius;

                if (percent > 0f) {

                    // With intensity 0.25 the scale is 0.75 at the centre, so the pixel reads from
                    // three quarters of its distance and is magnified; at the edge the scale is 1,
                    // so the border stays continuous.
                    final float scale = 1f - intensity * percent * percent;

                    out[y * this.w + x] = this.pix[

                            (int) (cy + dy * scale) * this.w + (int) (cx + dx * scale)];
                }

                else out[y * this.w + x] = this.pix[y * this.w + x];
            }
        }

        this.pix = out;
    }
}
