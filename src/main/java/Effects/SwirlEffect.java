package Effects;

import Main.Strings;

/**
 * This effect will swirl the image, using parameters of 'angle',
 * 'divisor', and 'twist'.
 */
public final 
class SwirlEffect extends Effect {
    
    final Amount getAmount() {
        return new Amount(new int[] { 
                    -45, //angle
                    2, //Divisor
                    -20 //Twist
                }, new int[] { 
                    45, //angle
                    200, //Divisor
                    20 //Twist
                }, new int[] { 
                    30, 75, 5 //angle, Divisor, Twist
                });
    }
    

    final String getLabel() {
        return Strings.texts[136];
    }
    
    
    final void applyEffect() {
        int x, y, sx, sy;
        float cx, cy, dx, dy, tx, ty;
        final int[] buffer = new int[w * h];
        final int angle = am.cur[0];
        final int divisor = am.cur[1];
        final int twist = am.cur[2];
        
        // Center point
        final float dCenterX = w / 2.0F;
        final float dCenterY = h / 2.0F;

        // Transform angle to radians
        final float dsine = (float) Math.sin(angle * Math.PI / 180.0);
        final float dcosine = (float) Math.cos(angle * Math.PI / 180.0);

        // Calculate the step angle
        final float dbydslope = (float) Math.PI / divisor;

        // Square the swirl value not pixel value
        final int itw2 = twist * twist / 10;
        final int strength = itw2 * Math.abs(twist);

        progressMax = h;

        for (y = 0; y < h; ++y) {
            progress = y;
            
            cy = y - dCenterY;

            for (x = 0; x < w; ++x) {
                cx = x - dCenterX;

                // Rotate into the swirl's frame
                dx = dcosine * cx + dsine * cy;
                dy = -dsine * cx + dcosine * cy;

                // Use tan() to produce nice swirl behaviour from linear
                tx = dx + strength * (float) Math.tan(dx * dbydslope);
                ty = dy + strength * (float) Math.tan(dy * dbydslope);

                // Rotate back
                dx = dcosine * tx - dsine * ty;
                dy = dsine * tx + dcosine * ty;

                sx = (int) (dCenterX + dx);
                sy = (int) (dCenterY + dy);
                
                // Wrap a bit?
                sx = (sx + w) % w;
                if (sx < 0)
                    sx = (sx + w) % w;
                
                // Wrap a bit?
                sy = (sy + h) % h;
                if (sy < 0) 
                    sy = (sy + h) % h;
                
                // Any sample index still out of range leaves that target pixel at 0.
                try {
                    buffer[y * w + x] = pix[sy * w + sx];
                } catch (Exception e) {
                }
            } // end x
        } // end y
        
        pix = buffer;
    }
}
