/*
 * Help viewer that opens the info text, titled Strings.texts[2].
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import Main.Strings;

/** Shows /lang/info. */
public final class InfoScreen extends HelpScreen {
    public InfoScreen(Displayable back) {
        open("/lang/info", back, Strings.texts[2]);
    }
}
