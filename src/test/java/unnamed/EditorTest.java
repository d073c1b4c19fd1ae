package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.PPM;

public class EditorTest {
    private AppState editor;

    @BeforeClass
    public static void start() {
        TestMidlet.start();
    }

    @Before
    public void newDocument() {
        editor = PPM.instance.mainScreen;
        AppState.filled = true;
        AppState.secondaryColor = 0xFFFFFFFF;
        AppState.primaryColor = 0xFFFF0000;
        AppState.selectedTool = 0;
        AppState.toolSize = 1;
        AppState.prepare();
        editor.setSize(20, 10);
    }

    private void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            editor.keyPressed(editor.getKeyCode(action));
        }
    }

    private int pixel(int x, int y) {
        return AppState.canvas.pixels[y * AppState.canvas.width + x];
    }

    @Test
    public void penStrokeDrawsUnderTheCursorPath() {
        assertEquals(20, AppState.canvas.width);
        assertEquals(10, AppState.canvas.height);
        press(Canvas.FIRE, 1);
        press(Canvas.RIGHT, 3);
        press(Canvas.FIRE, 1);
        press(Canvas.RIGHT, 2);
        for (int x = 10; x <= 13; x++) {
            assertEquals(0xFFFF0000, pixel(x, 5));
        }
        assertEquals(0xFFFFFFFF, pixel(15, 5));
        assertEquals(0xFFFFFFFF, pixel(10, 6));
    }
}
