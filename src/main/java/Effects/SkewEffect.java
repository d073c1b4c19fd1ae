/*
 * Shears the image along one axis. Each column (vertical) or row (horizontal) is shifted along it
 * by its index times tan of the angle, into a larger buffer. The fractional part of each shift
 * blends every pixel with the one before it for sub-pixel smoothness. The enlarged size then
 * replaces w, h and pix.
 */
package Effects;

import Main.Strings;

/**
 * Skew the image horizontally or vertically, blending the sub-pixel offset.
 */
public final 
class SkewEffect extends Effect {

    final Amount getAmount() {
        return new Amount(new int[] {0, -45}, new int[] {1, 45}, 
                          new int[] {0, 10});
    }


    final String getLabel() {
        return Strings.texts[141] + " " + (am.cur[0] == 1 
            ? Strings.texts[103]
            : Strings.texts[102]);
    }


    // [horizontal (0) or vertical (1), -45 to 45 degrees]
    final void applyEffect() {
        final boolean vertical = am.cur[0] == 1;
        int w2;
        int h2;
        final int[] pix2;
        int r, target, p, source;
        double angle = am.cur[1];

        // At exactly zero, newDim would equal the line length, leaving no slot for the trailing
        // pixel written after each line. The tiny angle makes newDim round up by one.
        if (angle == 0.0) {
            angle = 0.0001;
        }
        angle = (angle * Math.PI / 180.0);
        final double tanAngle = Math.tan(angle);
        final double skew = Math.abs(tanAngle);
        // Rounds up the sheared length. For example, horizontal with h 100, w 200 and 10 degrees
        // gives 0.1763 * 100 + 200 + 0.999999, which truncates to 218.
        final int newDim = (int) (skew * (vertical ? w : h) + (vertical ? h : w) + 0.999999);
        final int offsetFilled = newDim - (vertical ? h : w);

        if (vertical) {
            w2 = w;
            h2 = offsetFilled + h;
        } else {
            w2 = offsetFilled + w;
            h2 = h;
        }

        pix2 = new int[w2 * h2];

        int A, R, G, B, A2, R2, G2, B2;
        progressMax = vertical ? w : h;
        
        for (r = 0; r < (vertical ? w : h); ++r) {
            progress = r;
            final double offset;
            if (angle > 0.0) {
                offset = r * skew;
            } else {
                // For negative angles the shift shrinks as r grows, so the first line is shifted
                // most.
                offset = ((vertical ? w : h) - r) * skew;
            }
            final int startleft = (int) offset;

            // percFill weights the prior pixel and percPass the current one. A shift of 3.25 gives
            // a start of 3 with 0.25 and 0.75.
            final double percFill = offset - startleft;
            final double percPass = 1.0 - percFill;

            for (p = 0; p < newDim; ++p) {
                // Make transparent (be aware, all components are zero)
                pix2[vertical ? (p * w2 + r) : (r * newDim + p)] = 0;
            }

            // The prior pixel starts transparent, with the colour of the first pixel
            A = 0;
            // The prior starts with the first pixel's colour but alpha 0, so the leading edge
            // fades in.
            p = vertical ? (r) : (r * w);
            R = (pix[p] >> 16) & 0xff;
            G = (pix[p] >> 8) & 0xff;
            B = pix[p] & 0xff;
            
            for (p = 0; p < (vertical ? h : w); ++p) {
                // In horizontal mode, newDim is the row stride and equals w2.
                target = vertical ? (p + startleft) * w2 + r : r * newDim
                    + startleft + p;
                
                source = pix[vertical ? (p * w + r) : (r * w + p)];
                
                A2 = source >>> 24;
                R2 = (source >> 16) & 0xff;
                G2 = (source >> 8) & 0xff;
                B2 = source & 0xff; 
                
                // Blend the prior and the current pixel by the sub-pixel offset
                pix2[target] = 
                    (((int) (percFill * A + percPass * A2)) << 24) |
                    (((int) (percFill * R + percPass * R2)) << 16) |
                    (((int) (percFill * G + percPass * G2)) << 8) |
                    (int) (percFill * B + percPass * B2);

                // new prior
                A = A2;
                R = R2;
                G = G2;
                B = B2;
            }

            // The last pixel, faded by the sub-pixel offset
            pix2[vertical ? (h + startleft) * w2 + r : r * newDim + startleft + w] = (((int) (percFill * A)) << 24) |
                (R << 16) | (G << 8) | B;
        }

        // Set new image size
        w = vertical ? w2 : newDim;
        // In vertical mode, newDim is the new height and w2 keeps the old width.
        h = vertical ? newDim : h2;

        pix = pix2;
    }
}
