/*
 * Help screen that opens /lang/tutorial, handing HelpScreen.open the back screen and
 * Strings.texts[110].
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import Main.Strings;

/** Shows /lang/tutorial. */
public final class TutorialScreen extends HelpScreen {
    public TutorialScreen(Displayable back) {
        open("/lang/tutorial", back, Strings.texts[110]);
    }
}
