/*
 * Turns pixels inside the largest centred circle around the image centre, with the turn largest at
 * the centre, and copies the pixels outside it. Each output pixel samples the source at its own
 * distance from the centre but at a shifted angle.
 */
package Effects;

public final class Swirl extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[] {
                        -50
                },

                new int[] {
                        50
                },

                new int[] {
                        10
                }
        );
    }

    final String getLabel() {

        return Main.Strings.texts[164];
    }

    final void applyEffect() {

        final int fw = w;
        final int fh = h;
        final int[] out = new int[fw * fh];
        final int degrees = this.am.cur[0];

        // k is the amount cubed, so the sign is kept; with amount 10, k is 1000, which adds 10
        // radians at the exact centre.
        final float
                cx = (float) fw / 2,
                cy = (float) fh / 2,
                radius = Math.min(cx, cy),
                k = degrees * degrees * degrees;

        this.progressMax = fh;

        for (int y = 0; y < fh; y++) {

            this.progress = y;
            final float dy = y - cy;

            for (int x = 0; x < fw; x++) {

                final float dx = x - cx;

                // The test allows one pixel beyond the radius, where the falloff term is clamped
                // to zero, so those pixels sample their own position up to rounding.
                if (dx * dx + dy * dy > (radius + 1) * (radius + 1))
                    out[y * fw + x] = this.pix[y * fw + x];

                else {

                    final double rad = Math.sqrt(dx * dx + dy * dy);

                    // angle of (dx, dy), resolved quadrant by quadrant;
                    final double angle = dy == 0 && dx == 0 ? 0.0
                            : dx > 0 ? unnamed.ScriptImage.arctan((double) dy / dx)
                            : dx < 0
                                    ? dy < 0 ? -(Math.PI - unnamed.ScriptImage.arctan((double) dy / dx))
                                            : Math.PI - unnamed.ScriptImage.arctan(-(double) dy / dx)
                                    : dy < 0 ? -Math.PI / 2 : Math.PI / 2;

                    final double ang = angle
                            + (1 - rad / radius < 0f ? 0f :
                                (1 - rad / radius) * (1 - rad / radius)
                                    * (1 - rad / radius)) * k / 100.0;

                    // Converts the polar coordinates back to a source position, with (int)
                    // truncating toward zero.
                    out[y * fw + x] = this.pix[(int) (cy + (float) (rad * Math.sin(ang)))
                            * fw + (int) (cx + (float) (rad * Math.cos(ang)))];
                }
            }
        }

        this.pix = out;
    }
}
