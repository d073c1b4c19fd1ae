/*
 * Checks startup and the shared tables. It tests the main menu's items and the round trip into
 * help, a settings record saved and loaded again, and the string table being full and without
 * repeated labels inside one menu. The emulator starts once for the class, and the first test
 * reads the screen it shows on start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.Globals;
import Main.KeyCodes;
import Main.SettingsStore;
import Main.Strings;

public class StartTest {
    @BeforeClass
    public static void start() {
        TestMidlet.start();
    }

    @Test
    public void startShowsMainMenuWhoseHelpOpensAndReturns() throws Exception {
        MenuCanvas menu = (MenuCanvas) TestMidlet.current();
        Field items = MenuCanvas.class.getDeclaredField("items");
        items.setAccessible(true);
        String[] t = Strings.texts;
        // The main menu holds exactly these five texts, in this order.
        assertArrayEquals(new String[] { t[0], t[1], t[129], t[2], t[3] }, (String[]) items.get(menu));

        // Three UPs from the first item, then FIRE, must open help, and its right soft key returns
        // to this same menu object.
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        HelpScreen help = (HelpScreen) TestMidlet.current();
        help.keyPressed(KeyCodes.rightSoftKey);
        assertTrue(TestMidlet.current() == menu);
    }

    @Test
    public void settingsRecordRoundTrip() {
        // Loads first, so the fields this test does not set come from the stored record.
        SettingsStore.load();
        Globals.lastDirectory = "/c/pictures/";
        AppState.toolSize = 7;
        Globals.penSize = 7;
        SettingsStore.login = "artist";
        SettingsStore.save();
        // The values are overwritten, so the assertions pass only if load reads them back.
        Globals.lastDirectory = "/";
        AppState.toolSize = 1;
        SettingsStore.login = "";
        SettingsStore.load();
        assertEquals("/c/pictures/", Globals.lastDirectory);
        assertEquals(7, AppState.toolSize);
        assertEquals("artist", SettingsStore.login);
    }

    @Test
    public void everyTextIsLoadedAndMenuLabelsDiffer() {
        // At least 194 texts, and none may be null.
        assertTrue(Strings.texts.length >= 170 + 24);
        for (int i = 0; i < Strings.texts.length; i++) {
            assertNotNull(Strings.texts[i]);
        }
        // Each row lists the text indices of one menu. Index 65 and others appear in more than one
        // row, because uniqueness is checked only inside a row.
        int[][] dispatchers = { { 0, 1, 56, 129, 2, 3 }, { 80, 81, 65, 28 },
                { 47, 85, 142, 82, 83, 84, 88, 86, 87, 89, 90 }, { 65, 91, 92, 110, 152 }, { 117, 9, 45, 93, 6, 94 },
                { 1, 117, 146, 130, 124, 46, 2, 47, 48, 153, 126 } };
        for (int d = 0; d < dispatchers.length; d++) {
            for (int i = 0; i < dispatchers[d].length; i++) {
                // Compares every pair i < j once.
                for (int j = i + 1; j < dispatchers[d].length; j++) {
                    assertTrue(!Strings.texts[dispatchers[d][i]].equals(Strings.texts[dispatchers[d][j]]));
                }
            }
        }
    }
}
