package unnamed;

import Main.PPM;
import Main.Strings;

/** The tool picker: the tool icons with the tool names (texts 170 on, one per tool). */
public final class PaletteScreen extends SettingsCanvas {
    public PaletteScreen(int mode) {
        super(PPM.instance.icons, toolNames(), mode);
    }

    private static String[] toolNames() {
        String[] names = new String[PPM.instance.icons.length];
        for (int i = 0; i < names.length; i++) {
            // Tool i's name is text 170 + i, so the texts need one entry per icon from 170 on.
            names[i] = Strings.texts[170 + i];
        }
        return names;
    }
}
