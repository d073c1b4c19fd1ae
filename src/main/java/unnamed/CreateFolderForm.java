/*
 * Shows a form with one text field for a folder name. On OK it creates that folder under the given
 * path through the file connection API, appends the name to Globals.lastDirectory, and returns to
 * the screen it was opened from. The constructor makes the form current at once, so creating the
 * object is enough to show it.
 */
package unnamed;

import Main.Globals;
import Main.PPM;
import Main.Strings;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class CreateFolderForm implements CommandListener {
    private Command backCommand = new Command(Strings.texts[4], Command.BACK, 3);
    private Command okCommand   = new Command(Strings.texts[5], Command.OK, 1);

    private String folderPath;
    private Form form;
    private TextField nameField;

    private Displayable returnTo;

    public CreateFolderForm(String pageTitle, Displayable parent, String path) {
        this.form = new Form(pageTitle);
        this.folderPath = path;
        this.returnTo = parent;

        this.nameField = new TextField("", "NewFolder", 60, TextField.ANY
        );
        form.append(nameField);
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        PPM.display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand) {
            PPM.display.setCurrent(returnTo);
        }
        // The folder is only made when the form's title equals Strings.texts[126]; with any other
        // title OK does nothing, not even return to the parent.
        if (cmd == okCommand || cmd == List.SELECT_COMMAND) {
            if (disp == form) {
                if (form.getTitle().equals(Strings.texts[126])) {
                    String newDir = this.nameField.getString();
                    try {
                        FileConnection fc = (FileConnection)Connector.open(
                                "file://"+this.folderPath+newDir //$NON-NLS-1$
                        );
                        fc.mkdir();
                        // lastDirectory is extended only when mkdir did not throw; on an
                        // IOException the catch skips this and the form still returns to the
                        // parent.
                        Globals.lastDirectory = Globals.lastDirectory + newDir + "/"; //$NON-NLS-1$
                        fc.close();
                    } catch (IOException e) {
                        // ignored
                    }
                    
                    folderPath  = null;
                    nameField   = null;
                    PPM.display.setCurrent(returnTo);
                }
            }
        }
    }
}
