package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import Main.Globals;
import Main.PPM;
import Main.Strings;

/**
 * Edits the text tool's text full screen. OK stores it in Globals.text and in the form's text
 * field (the form's first item), then returns to the form; Back returns without storing.
 */
public final class TextEditScreen extends TextBox implements CommandListener {
    private Command okCommand = new Command(Strings.texts[5], Command.OK, 1);
    private Command backCommand = new Command(Strings.texts[4], Command.BACK, 2);
    private Form back;

    public TextEditScreen(String text, Form back) {
        // Up to 1024 characters.
        super(Strings.texts[30], text, 1024, TextField.ANY);
        this.back = back;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            Globals.text = getString();
            // The form's first item is updated only if it is a TextField. Globals.text is stored
            // either way.
            if (back.size() > 0 && back.get(0) instanceof TextField) {
                ((TextField) back.get(0)).setString(Globals.text);
            }
        }
        // OK, Back and any other command all return to the form.
        PPM.display.setCurrent(back);
    }
}
