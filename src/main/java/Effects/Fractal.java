/*
 * Replaces every pixel with a generated pattern that ignores the input image. Five slots,
 * am.cur[0] to am.cur[4], each choose an operation by number, with 0 leaving the slot off. Each
 * operation turns the pixel's column and row into a value, and the slot values are summed and
 * offset into an ARGB word. am.cur[5] is the iteration limit for the two Mandelbrot operations,
 * and progress counts rows.
 */
package Effects;

import Main.Strings;

public final class Fractal extends Effect {


    final Amount getAmount() {
        return new Amount(new int[] {1, 0, 0, 0, 0, 5},
                new int[] {8, 8, 8, 8, 8, 250},
                new int[] {1, 0, 0, 0, 0, 15});
    }

    final String getLabel() {
        return Strings.texts[71];
    }

    final void applyEffect() {
        int argb, zi, zr, counter, maxIter;
        int argbNew;
        double newr, zreal, zimag, real, imag;

        int count = 0;

        progressMax = h;
        for (int row = 0; row < h; row++) {
            progress = row;
            for (int col = 0; col < w; col++) {
                // zr and zi are the integer column and row, so the square roots below never get a
                // negative argument and the integer formulas divide with truncation.
                zi = row;
                zr = col;
                argbNew = 0;

                //Each selected operation adds its own value, starting from opaque black
                for (int i = 0; i < 5; i++) {
                    if (am.cur[i] > 0) {
                        // Each active slot starts from 0xFF000000 and adds its result to the low
                        // bits; a result above 255 carries into the green byte, as with Abs at
                        // column 300, row 0, which gives 300 (0x12C).
                        argb = 0xFF000000;
                        switch (am.cur[i]) {
                            //--------- Abs
                            case 1:
                                argb += Math.abs(zr) + Math.abs(zi);
                                break;

                            //--------- Sqrt
                            case 2:
                                argb += (int) (Math.sqrt(zr) + Math.sqrt(zi));
                                break;

                            //--------- Tan
                            case 3:
                                argb += (int) (Math.tan(zr) + Math.tan(zi));
                                break;

                            //--------- Cos
                            case 4:
                                argb += (int) (Math.cos(zr) + Math.cos(zi));
                                break;


                            //--------- ((zr*zi / (zr+zi+1))*4)
                            case 5:
                                // This is integer arithmetic: column 3, row 2 gives 6 / 6 = 1, and
                                // times 4 that is 4.
                                argb += (zr * zi / (zr + zi + 1))*4;
                                break;

                            //--------- abs(tan(zr)*1.02*sqrt(zr)*1.02*sqrt(zi))
                            case 6:
                                argb += (int)(Math.abs(Math.tan(zr) * 1.02*Math.sqrt(zr) * 1.02 * Math.sqrt(zi)));
                                break;

                            //-------- Mandelbrot
                            case 7:
                                // Columns map to real parts from -2 up to about -2 + 1 / 0.37,
                                // which is about 0.70, and rows map to imaginary parts from -1.2
                                // up to -1.2 + 1 / 0.4 = 1.3.
                                real = -2 + zr / (w * 0.37);
                                imag = -1.2 + zi / (h * 0.40);
                                maxIter = am.cur[5];
                                counter = 0;
                                zreal = 0;
                                zimag = 0;

                                //Iterate while |z|^2 <= 4.0 and below the iteration limit
                                while ((zreal * zreal + zimag * zimag <= 4.0) && (counter < maxIter)) {
                                    //Compute z_n which is z = z^2 + c
                                    newr = zreal * zreal - zimag * zimag + real;
                                    zimag = 2.0 * zreal * zimag + imag;
                                    zreal = newr;
                                    //Increment iteration of input pixel
                                    counter++;
                                }
                                //If count is equal to max iterations, this operation adds nothing
                                if (counter == maxIter) {
                                    argb = 0;
                                } else { //Otherwise,  color the pixel using the counter value
                                    argb += counter;
                                }
                                break;

                            //-------- Mandelbrot variant
                            case 8:
                                real = -2 + zr / (w * 0.37);
                                imag = -1.2 + zi / (h * 0.40);
                                maxIter = am.cur[5];
                                counter = 0;
                                zreal = 0;
                                zimag = 0;
                                //Iterate while |z|^2 <= 4.0 and below the iteration limit
                                while ((zreal * zreal + zimag * zimag <= 4.0) && (counter < maxIter)) {
                                    newr = zreal * zreal - zimag * zimag + real;
                                    // 2.0 * (zreal / 2.0) equals zreal, so this variant adds only
                                    // half of the usual 2 * zreal * zimag term.
                                    zimag = 2.0 * (zreal / 2.0) * zimag + imag;
                                    zreal = newr;
                                    //Increment iteration of input pixel
                                    counter++;
                                }
                                //If count is equal to max iterations, this operation adds nothing
                                if (counter == maxIter) {
                                    argb = 0;
                                } else { //Otherwise,  color the pixel using the counter value
                                    // As a 32-bit int, counter - 16777216 equals 0xFF000000 +
                                    // counter, the same word that case 7 builds by adding counter
                                    // to 0xFF000000.
                                    argb = counter - 16777216;
                                }
                                break;
                        }
                        argbNew += argb;
                    }
                }
                // Subtracting 16777216 (0x01000000) wraps around in 32 bits; with no slot active
                // argbNew is 0, so the pixel becomes 0xFF000000, opaque black.
                pix[count++] = argbNew - 16777216;
            }
        }
    }
}
