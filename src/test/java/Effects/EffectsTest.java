package Effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.Strings;
import unnamed.ImageEditScreen;
import unnamed.TestMidlet;

public class EffectsTest {
    private static final int W = 8;
    private static final int H = 6;

    @BeforeClass
    public static void boot() {
        // Started once for the class, before any Image or effect is built.
        TestMidlet.start();
    }

    /** Runs e on a w x h image of pix (loadImage, apply, toImage) and returns the result's pixels. */
    private static int[] run(Effect e, int w, int h, int[] pix) {
        e.loadImage(Image.createRGBImage(pix, w, h, true));
        e.apply();
        Image out = e.toImage();
        // Sized from the output, since some effects resize the image.
        int[] result = new int[out.getWidth() * out.getHeight()];
        out.getRGB(result, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        return result;
    }

    private static int[] fill(int n, int argb) {
        int[] pix = new int[n];
        Arrays.fill(pix, argb);
        return pix;
    }

    /** W x H opaque pixels, all different. */
    private static int[] distinct() {
        int[] pix = new int[W * H];
        for (int i = 0; i < pix.length; i++) {
            // Channels are 5i, 3i and i, each below 256 for i up to 47, so no two pixels match; i
            // = 47 gives 0xFFEB8D2F.
            pix[i] = 0xFF000000 | i * 0x050301;
        }
        return pix;
    }

    @Test
    public void theTableHoldsEveryEntryAndEveryEffectClass() throws Exception {
        Set<Class<?>> used = new HashSet<Class<?>>();
        for (int n = 1; n <= 34; n++) {
            used.add(ImageEditScreen.create(n).getClass());
        }
        // 0 and 35 fall outside the 34 entries.
        assertNull(ImageEditScreen.create(0));
        assertNull(ImageEditScreen.create(35));
        int effects = 0;
        // Reads compiled classes, so the test needs the build output under target/classes.
        for (String f : new File("target/classes/Effects").list()) {
            Class<?> c = Class.forName("Effects." + f.replace(".class", ""));
            if (Effect.class.isAssignableFrom(c) && c != Effect.class) {
                assertTrue(c.getName(), used.contains(c));
                effects++;
            }
        }
        // 27 Effect subclasses serve the 34 entries, and each must be reachable.
        assertEquals(27, effects);
        // Preset entries whose effect names itself with the preset's name (SettingsCanvas
        // legacyParamOffsets): {entry, Strings index}; styles and kernels are set by create.
        int[][] named = {{1, 68}, {5, 72}, {6, 21}, {7, 73}, {8, 74}, {12, 78}, {17, 111},
            {18, 112}, {19, 76}, {20, 113}, {24, 118}, {29, 21}, {30, 134}, {31, 135}, {32, 113}};
        for (int i = 0; i < named.length; i++) {
            assertEquals("entry " + named[i][0], Strings.texts[named[i][1]],
                    ImageEditScreen.create(named[i][0]).getLabelText());
        }
    }

    @Test
    public void colourEffectsChangeEachPixel() {
        // {entry, result} for the pixel 0xFF804020 (r 128, g 64, b 32, mean 74)
        int[][] cases = {{1, 0xFF4A4A4A}, {2, 0xFF7FBFDF}, {3, 0xFFC04060}, {4, 0xFFC00060},
            {5, 0xFF9A724A}, {8, 0xFF000000}, {9, 0xFF9A5C37}, {12, 0xFF9B3B0B}, {15, 0xFF8F3D14},
            {19, 0xFFC06030}, {34, 0xFF788020}};
        // Entry 1 gives the mean as grey, 0x4A = 74; entry 2 gives 255 minus each channel.
        for (int i = 0; i < cases.length; i++) {
            int[] out = run(ImageEditScreen.create(cases[i][0]), 1, 1, new int[] {0xFF804020});
            assertEquals("entry " + cases[i][0], Integer.toHexString(cases[i][1]), Integer.toHexString(out[0]));
        }
    }

    @Test
    public void convolutionsBlurSharpenAndFindEdges() {
        // 5 x 5, the two left columns white: blurs turn both sides of the edge (index 11 | 12) grey
        int[] edge = new int[25];
        for (int k = 0; k < edge.length; k++) {
            edge[k] = k % 5 < 2 ? 0xFFFFFFFF : 0xFF000000;
        }
        int[] blurs = {6, 28, 29};
        for (int i = 0; i < blurs.length; i++) {
            int[] out = run(ImageEditScreen.create(blurs[i]), 5, 5, edge);
            // Index 11 is the last white column of the middle row, 12 the first black one.
            assertTrue("entry " + blurs[i], (out[11] & 255) < 255 && (out[12] & 255) > 0);
        }
        // 5 x 5 grey 100 with a 200 dot in the middle (index 12); index 6 is its upper-left neighbour
        int[] pix = fill(25, 0xFF646464);
        pix[12] = 0xFFC8C8C8;
        int[] sharpen = {30, 31, 32};
        for (int i = 0; i < sharpen.length; i++) {
            // The dot is pushed past 255 and clamped.
            assertEquals("entry " + sharpen[i], 255, run(ImageEditScreen.create(sharpen[i]), 5, 5, pix)[12] & 255);
        }
        int[] edges = run(ImageEditScreen.create(20), 5, 5, pix);
        // A corner away from the dot has no edge.
        assertEquals(0xFF000000, edges[0]);
        assertTrue((edges[6] & 255) > 0);
        // Emboss: flat ground takes the light's height, sin 45 degrees = 180 of 255; the colourized
        // one scales the colour
        assertEquals(0xFFB4B4B4, run(ImageEditScreen.create(24), 5, 5, pix)[0]);
        // 100 * 180 / 255 = 70, which is 0x46.
        assertEquals(0xFF464646, run(ImageEditScreen.create(25), 5, 5, pix)[0]);
    }

    @Test
    public void geometryEffectsMovePixelsAndSomeResize() {
        int[] pix = distinct();
        Set<Integer> source = new HashSet<Integer>();
        for (int i = 0; i < pix.length; i++) {
            source.add(pix[i]);
        }
        // {entry, width, height} after the effect; rotate 45 degrees makes a square of the diagonal
        int[][] cases = {{10, W, H}, {11, W, H}, {13, W, H}, {16, W, H}, {21, W, H}, {22, W, H},
            {26, W, H}, {17, 10, 10}};
        for (int i = 0; i < cases.length; i++) {
            Effect e = ImageEditScreen.create(cases[i][0]);
            int[] out = run(e, W, H, pix);
            // A 45-degree turn of 8 x 6 needs the diagonal, 10.
            assertEquals("entry " + cases[i][0], cases[i][1] + "x" + cases[i][2], e.w + "x" + e.h);
            assertFalse("entry " + cases[i][0], Arrays.equals(pix, out));
            for (int k = 0; k < out.length; k++) {
                // Each output pixel is transparent or a source colour: pixels are moved, not
                // blended.
                assertTrue("entry " + cases[i][0], out[k] >>> 24 == 0 || source.contains(out[k]));
            }
        }
        Effect turn = ImageEditScreen.create(22);
        turn.am.cur[0] = 5; // Sprite.TRANS_ROT90
        run(turn, W, H, pix);
        assertEquals(H + "x" + W, turn.w + "x" + turn.h);
        // skew 10 degrees: 6 rows shift by up to tan(10) * 6 = 1.06 pixels, so 2 more columns
        Effect skew = ImageEditScreen.create(14);
        run(skew, W, H, pix);
        assertEquals((W + 2) + "x" + H, skew.w + "x" + skew.h);
    }

    @Test
    public void generatorsDrawAPatternOverTheImage() {
        int[] entries = {23, 27, 33};
        for (int i = 0; i < entries.length; i++) {
            int[] out = run(ImageEditScreen.create(entries[i]), W, H, fill(W * H, 0xFF000000));
            Set<Integer> colours = new HashSet<Integer>();
            for (int k = 0; k < out.length; k++) {
                colours.add(out[k]);
            }
            // More than two colours on flat black shows a pattern was drawn.
            assertTrue("entry " + entries[i], colours.size() > 2);
        }
    }

    @Test
    public void lightenCapsChannelsAt255() {
        // Green and blue rise from 0 to 0xAA while red stays at its 255 cap.
        assertEquals(0xFFFFAAAA, run(ImageEditScreen.create(18), 1, 1, new int[] {0xFFFF0000})[0]);
    }

    @Test
    public void hsvRaisingSaturationAndValueStopsAtFull() {
        Effect e = ImageEditScreen.create(34);
        e.am.cur = new int[] {0, 100, 100};
        assertEquals(0xFFFF5400, run(e, 1, 1, new int[] {0xFF804020})[0]);
    }

    @Test
    public void levelsWithThePeakAt255() {
        Effect e = ImageEditScreen.create(19);
        e.am.cur[1] = 255;
        assertEquals(0xFF60C000, run(e, 1, 1, new int[] {0xFF80FF00})[0]);
    }

    /** Twirl -10 turns the other way from +10. */
    @Test
    public void twirlTurnsBothWays() {
        Effect right = ImageEditScreen.create(11);
        Effect left = ImageEditScreen.create(11);
        left.am.cur[0] = -10;
        // Each run gets its own distinct() array.
        assertFalse(Arrays.equals(run(right, W, H, distinct()), run(left, W, H, distinct())));
    }

    /** Block 4 on a 2 x 3 image: the whole image becomes one block of its first pixel. */
    @Test
    public void pixelateWithBlocksLargerThanTheImage() {
        int[] pix = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};
        assertArrayEquals(fill(6, 0xFF000001), run(ImageEditScreen.create(26), 2, 3, pix));
    }

    /** Fire on a sine of x across every grey level: green is twice red, up to 255. */
    @Test
    public void plasmaFireKeepsGreenInItsChannel() {
        Effect e = ImageEditScreen.create(33);
        e.am.cur = new int[] {2, 2, 0};
        int[] out = run(e, 51, 1, fill(51, 0xFF000000));
        for (int i = 0; i < out.length; i++) {
            int red = out[i] >> 16 & 255;
            // Expected: red r, green 2r up to 255, blue 255 - r.
            assertEquals(Integer.toHexString(out[i]), 0xFF000000 | red << 16 | Math.min(255, 2 * red) << 8 | 255 - red, out[i]);
        }
    }

    /** The time offset once overflowed int and made negative grey levels (garbage colours). */
    @Test
    public void plasmaGreyIsGreyAtAnyTime() {
        int[] out = run(ImageEditScreen.create(33), W, H, fill(W * H, 0xFF000000));
        for (int i = 0; i < out.length; i++) {
            // r * 0x010101 repeats red into green and blue, e.g. 0x40 gives 0x404040.
            assertEquals((out[i] >> 16 & 255) * 0x010101, out[i] & 0xFFFFFF);
            assertEquals(0xFF, out[i] >>> 24);
        }
    }
}
