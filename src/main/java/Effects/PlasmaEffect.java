package Effects;

import Main.Globals;
import Main.Strings;
import unnamed.ImageUtil;

/**
 * Fill the image with plasma patterns, optionally mixed with the image.
 */
public final 
class PlasmaEffect extends Effect {

    private double[] noise;

    final Amount getAmount() {
        return new Amount(new int[] {1, 1, 0}, new int[] {10, 3, 6}, new int[] {
            1, 1, 0});
    }


    final String getLabel() {
        return Strings.texts[166];
    }


    // [type (1-10), colour (1=grey, 2=fire, 3=rainbow), mixmode (0=set, 1=multiply,
    // 2=minimum, 3=maximum, 4=add, 5=subtract the image from the plasma, 6=difference)]
    final void applyEffect() {
        int r, c, q = 0, imagePixel, scale = 0, type = am.cur[0], mixmode = am.cur[2];
        double sWave = 0.0, wtPar = 0.0;

        // Only noise types need the 128 x 128 table; smoothNoise reads it.
        if (type >= 9) {
            // Create smooth noise
            noise = new double[128 * 128];

            for (r = 0; r < noise.length; ++r) {
                noise[r] = Math.abs(Globals.random.nextInt())
                    % 32768 / 32768.0F;
            }
        }
        
        // Base weight for the fractal noise type (10)
        scale = Math.abs(Globals.random.nextInt()) % 116 + 16;
        
        // Current time in 1/100 s, taken modulo 255 * 360 (both palette lengths) so it stays
        // non-negative
        int ts = (int) (System.currentTimeMillis() / 10 % 91800);

        // Go for all pixels, go go
        progressMax = w;
        
        // r runs along x and c along y; pixels are addressed as c * w + r.
        for (r = 0; r < w; ++r) {
            progress = r;
            
            for (c = 0; c < h; ++c) {
                sWave = 0.0;
                
                switch (type) {
                case 1:
                    // Xor function
                    q = r ^ c;
                    break;

                case 2:
                    // Sine wave of X, mapped to 0-255
                    sWave = 128.0 + 128.0 * Math.sin(r / 8.0);
                    q = (int) sWave;
                    break;

                case 3:
                    // Sine wave of Y, mapped to 0-255
                    sWave = 128.0 + 128.0 * Math.sin(c / 8.0);
                    q = (int) sWave;
                    break;

                case 4:
                    // Sine wave of X+Y
                    sWave = 128.0 + 128.0 * Math.sin((r + c) /
                                                     8.0);
                    q = (int) sWave;
                    break;

                case 5: {
                    // Sine wave of Distance-from-center
                    final double distX = r - w / 2.0;
                    final double distY = c - h / 2.0;
                    sWave = 128.0 + 128.0 *
                        Math.sin(Math.sqrt(distX * distX + distY * distY) /
                                 8.0);
                    q = (int) sWave;
                    break;
                }

                case 6:
                    // Two sines averaged
                    sWave = 128.0 + 128.0 * Math.sin(r / 8.0) +
                        128.0 + 128.0 * Math.sin(c / 8.0);
                    q = ((int) (sWave / 2.0));
                    break;

                case 7:
                    // Four sines averaged, two diagonal, one each axis
                    sWave = 128.0 + 128.0 * Math.sin(r / 16.0) +
                        128.0 + 128.0 * Math.sin(c / 8.0) + 128.0 +
                        128.0 * Math.sin((r + c) / 16.0) + 128.0 +
                        128.0 * Math.sin(Math.sqrt(r * r + c *
                                                  c) / 8.0);
                    q = ((int) (sWave / 4.0));
                    break;

                case 8:
                    // Really scaled sine waves
                    sWave = 64.0 *
                        (1.0 + Math.sin(r * 0.024639942381096416)) +
                        64.0 * (1.0 + Math.sin(c *
                                               0.024639942381096416));
                    q = (int) sWave;
                    break;

                case 9:
                    // Smooth noise
                    sWave = 256.0 * smoothNoise(r / 8.0,
                                                c / 8.0);
                    q = (int) sWave;
                    break;

                case 10: {
                    // Fractal turbulence of the smooth noise
                    wtPar = scale; // Weight power

                    final double px = r;
                    final double py = c;
                    final double oc = wtPar;
                    sWave = 0;

                    // Sums octaves with halving weights; dividing by the starting weight oc
                    // normalises the total.
                    for (; wtPar >= 1.0; wtPar /= 2.0) {
                        sWave += smoothNoise(px / wtPar, py / wtPar) * wtPar;
                    }

                    q = ((int) (sWave * 128.0 / oc));
                    break;
                }

                default:
                    break;
                }

                // Now we can make it mixmoding
                if (mixmode > 0) {
                    // There is another pixel involved - get it:
                    imagePixel = pix[(c) * w + (r)];

                    // Get colour... q is 0-255
                    final int plasmaColor = toColor(
                        (q + ts) % (am.cur[1] == 3 ? 360 : 255));
                    
                    // Alpha + Colour;
                    final int plasmaPixel = 0xff000000 | plasmaColor;

                    // The image pixel comes first, so its alpha is kept and mode 5 subtracts it
                    // from the plasma.
                    pix[(c) * w + (r)] = mixPixels(mixmode, imagePixel, plasmaPixel);
                } else {
                    // Colour it & just set
                    pix[(c) * w + (r)] = (0xff << 24) |
                        toColor((q + ts) % (am.cur[1] == 3 ? 360 : 255));
                }
            }
        }
    }

    private int toColor(int q) {
        if (am.cur[1] == 3) {
            return ImageUtil.hsvToRgb(q, 1.0F, 1.0F);
        } else if (am.cur[1] == 2) {
            // Green rises twice as fast and stays at 255 from q = 128 on.
            return (q << 16) | (clamp(2 * q) << 8) | (255 - q);
        } else {
            return (q << 16) | (q << 8) | q;
        }
    }

    // Does a smooth noise overlay for turbulence etc
    // It bilinearly interpolates the wrapping 128x128 noise mesh
    private double smoothNoise(double x, double y) {
        final double fx = x - ((int) x);
        final double fy = y - ((int) y);
        // Adding 128 before the modulo keeps indices in range for coordinates down to -128; the
        // mesh wraps every 128 units.
        final int ix1 = ((int) x + 128) % 128;
        final int iy1 = ((int) y + 128) % 128;
        final int ix2 = (ix1 + 128 - 1) % 128;
        final int iy2 = (iy1 + 128 - 1) % 128;
        return 0
            + fx * fy * noise[(ix1 << 7) + iy1]
            + fx * (1.0 - fy) * noise[(ix1 << 7) + iy2]
            + (1.0 - fx) * fy * noise[(ix2 << 7) + iy1]
            + (1.0 - fx) * (1.0 - fy) * noise[(ix2 << 7) + iy2];
    }
    
    private static int clamp(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > 255) {
            return 255;
        }

        return x;
    }

    // Internal function to mix pixel over another
    // mode: 1=multiply, 2=minimum, 3=maximum, 4=add, 5=subtract P1 from P2, 6=difference
    private static int mixPixels(int mode, int P1, int P2) {
        int R1 = (P1 >> 16) & 255;
        int G1 = (P1 >> 8) & 255;
        int B1 = P1 & 255;
        int R2 = (P2 >> 16) & 255;
        int G2 = (P2 >> 8) & 255;
        int B2 = P2 & 255;
        final int A1 = P1 >>> 24;

        switch (mode) {
        case 1:
            // Multiply scales by 255, so white leaves a channel unchanged and black makes it 0.
            R1 = clamp((R1 * R2) / 255);
            G1 = clamp((G1 * G2) / 255);
            B1 = clamp((B1 * B2) / 255);
            break;

        case 2:
            R1 = Math.min(R1, R2);
            G1 = Math.min(G1, G2);
            B1 = Math.min(B1, B2);
            break;

        case 3:
            R1 = Math.max(R1, R2);
            G1 = Math.max(G1, G2);
            B1 = Math.max(B1, B2);
            break;

        case 4:
            R1 = clamp(R1 + R2);
            G1 = clamp(G1 + G2);
            B1 = clamp(B1 + B2);
            break;

        case 5:
            R1 = clamp(R2 - R1);
            G1 = clamp(G2 - G1);
            B1 = clamp(B2 - B1);
            break;

        case 6:
            R1 = clamp(Math.abs(R1 - R2));
            G1 = clamp(Math.abs(G1 - G2));
            B1 = clamp(Math.abs(B1 - B2));
            break;
        }

        // The alpha of the first pixel is kept
        return (A1 << 24) | (R1 << 16) | (G1 << 8) | B1;
    }
}
