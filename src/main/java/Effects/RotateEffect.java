package Effects;

import Main.Strings;

/**
 * Rotate the image by the given angle.
 */
public final 
class RotateEffect extends Effect {

    final Amount getAmount() {
        return new Amount(0, 360, 45);
    }


    final String getLabel() {
        return Strings.texts[111];
    }


    /*
     * [angle in degrees]
     */
    final void applyEffect() {
        // Converts degrees to radians; the constant is pi / 180.
        final double angle = am.cur[0] * 0.017453292500000002;

        // The rotated image is a square with the diagonal as its side
        // Truncated diagonal, e.g. 300 x 400 gives a 500 x 500 result, so any angle fits.
        final int dim = (int) Math.sqrt((w * w) + (h * h));
        final int[] rotPix = new int[dim * dim];
        final double dCos = Math.cos(angle);
        final double dSin = Math.sin(angle);
        final int iCenter = dim / 2;
        final int iHalfWidth = w / 2;
        final int iHalfHeight = h / 2;

        double dx;
        double dy;

        int iyRot;
        int ixRot;

        progressMax = dim;

        for (int y = 0; y < dim; ++y) {
            progress = y;

            // Source offset of the row's first pixel; each step in x then adds (cos, -sin),
            // turning the output back by the angle onto the source.
            dx = -iCenter * dCos + (y - iCenter) * dSin;
            dy = iCenter * dSin + (y - iCenter) * dCos;
            ixRot = (int) dx;
            iyRot = (int) dy;

            for (int x = 0; x < dim; ++x) {
                // Samples outside the source leave the target pixel at 0, fully transparent.
                if (ixRot < -iHalfWidth || ixRot >= iHalfWidth || 
                    iyRot < -iHalfHeight || iyRot >= iHalfHeight) 
                {
                } else {
                    rotPix[y * dim + x] = pix[(iyRot + iHalfHeight) * w + ixRot + iHalfWidth];
                }

                dx += dCos;
                dy -= dSin;
                ixRot = (int) dx;
                iyRot = (int) dy;
            }
        }

        // The size changes, so w, h and pix must be replaced together.
        h = dim;
        w = dim;
        pix = rotPix;
    }
}
