/*
 * Adjusts hue, saturation and value for each pixel. The pixel is converted from RGB to HSV, with
 * hue in degrees and saturation and value in 0..1. Then am.cur[0], am.cur[1] / 100 and am.cur[2] /
 * 100 are added, and the result is converted back. Alpha is copied unchanged and pix is rewritten
 * in place.
 */
package Effects;

import Main.Strings;

public final class HsvAdjust extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{0, 0, 0},
                new int[]{360, 100, 100},
                new int[]{45, 0, 0});
    }

    final void applyEffect() {
        float[] hsv = new float[3];
        progressMax = pix.length;
        for (int i = 0; i < pix.length; i++) {
            progress = i;
            int alpha = pix[i] >>> 24;
            int red = (pix[i] >> 16) & 255;
            int green = (pix[i] >> 8) & 255;
            int blue = pix[i] & 255;

            //Convert RGB to HSV
            float r = red/255f, g = green/255f, b = blue/255f;
            float maxValue = r > g ? r : g;
            if (b > maxValue) {
                maxValue = b;
            }
            float minValue = r < g ? r : g;
            if (b < minValue) {
                minValue = b;
            }

            float h, s, v;
            v = maxValue;

            // The hue formula depends on which channel is largest; the +360 branch keeps red-led
            // hues positive when blue exceeds green, e.g. r = 1, g = 0, b = 0.5 gives 60 * (-0.5)
            // + 360 = 330.
            if (maxValue == minValue) {
                h = 0;
            } else if (maxValue == r && g >= b) {
                h = 60f*((g - b)/(maxValue - minValue));
            } else if (maxValue == r && g < b) {
                h = 60f*((g - b)/(maxValue - minValue)) + 360f;
            } else if (maxValue == g) {
                h = 60f*((b - r)/(maxValue - minValue)) + 120f;
            } else if (maxValue == b) {
                h = 60f*((r - g)/(maxValue - minValue)) + 240f;
            } else {
                h = 0f;
            }

            if (maxValue == 0) {
                s = 0;
            } else {
                s = (maxValue - minValue)/maxValue;
            }

            // A hue of -1 marks a colourless pixel, so the back conversion can return it as plain
            // gray.
            if (s == 0) {
                h = -1;
            }

            hsv = new float[] {h, s, v};

            hsv[0] += am.cur[0];
            hsv[1] = Math.min(1f, hsv[1] + am.cur[1] / (float)100);
            hsv[2] = Math.min(1f, hsv[2] + am.cur[2] / (float)100);


            //Convert HSV back to RGB
            // h,s,v = hue, saturation, value
            // r,g,b = red, green, blue
            float H = hsv[0];
            float S = hsv[1];
            float V = hsv[2];
            float R = 0, G = 0, B = 0;

            // The marker survives only when the hue shift is 0; otherwise a gray pixel whose
            // saturation is still 0 takes the other branch, where p, q and t all equal V, so it
            // stays gray.
            if (S == 0 && H == -1) {
                R = V;
                G = V;
                B = V;
            } else {
                int kValue = 0;
                float fValue = 0, pValue = 0, qValue = 0, tValue = 0;
                // Hue plus the shift can pass 360, so the sector wraps with % 6: hue 400 gives 400
                // / 60 = 6.67, which is sector 0 with fraction 0.67.
                kValue = (int)((H/60) % 6);
                fValue = H/60 - (float)(Math.floor(H/60));
                pValue = V*(1 - S);
                qValue = V*(1 - (fValue*S));
                tValue = (float)(V*(1.0 - S*(1.0 - fValue)));
                // Each sector fills the channels from V, p, q and t, where p is the minimum, q
                // falls across the sector and t rises.
                switch(kValue) {
                    case 0:
                        R = V;
                        G = tValue;
                        B = pValue;
                        break;
                    case 1:
                        R = qValue;
                        G = V;
                        B = pValue;
                        break;
                    case 2:
                        R = pValue;
                        G = V;
                        B = tValue;
                        break;
                    case 3:
                        R = pValue;
                        G = qValue;
                        B = V;
                        break;
                    case 4:
                        R = tValue;
                        G = pValue;
                        B = V;
                        break;
                    case 5:
                        R = V;
                        G = pValue;
                        B = qValue;
                        break;
                }
            }
            // Saturation and value are capped at 1 above, so every channel stays in 0..255.
            red = (int)(R * 255) << 16;
            green = (int)(G * 255) << 8;
            blue = (int)(B * 255);
            pix[i] = alpha << 24 | red | green | blue;
        }
    }

    final String getLabel() {
        return Strings.texts[79] + " HSV";
    }
}
