/*
 * Asks for a file name, prefilled with PPM.instance.imageName and capped at 64 characters. OK with
 * a non-empty name hands the picker, the name and mode 0 to a new ImageExporter. Back shows the
 * picker again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import Main.PPM;
import Main.Strings;

/**
 * The "save here" name form of the export folder picker: OK writes Globals.currentImage under
 * the name into Globals.lastDirectory, then returns to the picker.
 */
public final class SaveNameScreen extends TextBox implements CommandListener {
    /**
     * The picker screen that Back returns to and that the exporter receives.
     */
    private final Displayable back;
    private final Command okCommand = new Command(Strings.texts[5], Command.OK, 1);
    private final Command backCommand = new Command(Strings.texts[4], Command.BACK, 2);

    public SaveNameScreen(Displayable back) {
        super(Strings.texts[58], PPM.instance.imageName, 64, TextField.ANY);
        this.back = back;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK with an empty name does nothing, and the box stays shown.
        if (command == okCommand && getString().length() > 0) {
            new ImageExporter(back, getString(), (byte) 0);
        } else if (command == backCommand) {
            PPM.display.setCurrent(back);
        }
    }
}
