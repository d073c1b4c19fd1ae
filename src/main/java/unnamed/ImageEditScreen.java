package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ImageEditScreen extends List {
    public ImageEditScreen(Displayable back, Image img) {
        super("", List.IMPLICIT);
        throw new RuntimeException("unfinished");
    }
}
