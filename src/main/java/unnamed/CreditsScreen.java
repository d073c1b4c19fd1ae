/*
 * A help screen showing /lang/credits under text 152, returning to back.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import Main.Strings;

/** Shows /lang/credits. */
public final class CreditsScreen extends HelpScreen {
    public CreditsScreen(Displayable back) {
        open("/lang/credits", back, Strings.texts[152]);
    }
}
