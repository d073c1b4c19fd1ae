package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class TextEditScreen extends TextBox {
    public TextEditScreen(String text, Form back) {
        super("", text, 256, 0);
        throw new RuntimeException("unfinished");
    }
}
