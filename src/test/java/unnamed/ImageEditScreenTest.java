/*
 * Opens a one-pixel image in the editor, then drives the effect list: it chooses an effect,
 * cancels it once, runs it again with red's flag stepped off, and checks that the editor's image
 * holds the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import Main.KeyCodes;
import Main.PPM;

public class ImageEditScreenTest {
    /** Entry 2 (negative), red's flag stepped off, OK: the editor gets the result. */
    @Test
    public void stepsTheChosenEffectAndPutsItsResultIntoTheEditor() {
        TestMidlet.start();
        Image doc = Image.createRGBImage(new int[] {0xFF804020}, 1, 1, true);
        AppState.openImage(doc);
        Displayable back = PPM.display.getCurrent();
        ImageEditScreen list = new ImageEditScreen(back, doc);
        // The list is expected to offer 34 effects.
        assertEquals(34, list.size());
        list.setSelectedIndex(1, true);
        list.commandAction(List.SELECT_COMMAND, list);
        ImageEditScreen.EffectCanvas screen = (ImageEditScreen.EffectCanvas) TestMidlet.current();
        // The right soft key leaves the effect screen without applying it and returns to the list.
        screen.keyPressed(KeyCodes.rightSoftKey);
        assertSame(list, TestMidlet.current());

        list.commandAction(List.SELECT_COMMAND, list);
        screen = (ImageEditScreen.EffectCanvas) TestMidlet.current();
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        screen.keyPressed(KeyCodes.leftSoftKey);
        // Applying finishes when the main screen comes back; the loop waits up to 50 × 20 ms.
        for (int i = 0; i < 50 && TestMidlet.current() != PPM.instance.mainScreen; i++) {
            TestMidlet.sleep(20);
        }
        int[] pixel = new int[1];
        AppState.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // With red left out, only green and blue are inverted: 0x40 becomes 0xBF and 0x20 becomes
        // 0xDF, while red stays 0x80. Comparing hex strings shows the colours readably if the test
        // fails.
        assertEquals(Integer.toHexString(0xFF80BFDF), Integer.toHexString(pixel[0]));
    }
}
