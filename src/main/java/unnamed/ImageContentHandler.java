/*
 * Registers the running application as content handler for the listed image extensions and MIME
 * types with a single "open" action, and opens files that other applications hand to it. The
 * constructor reuses this class's existing registration if the registry has one and registers
 * otherwise. Either way the handler then delivers requests to invocationRequestNotify, which loads
 * the picture, makes it the current image and shows the main screen.
 */
package unnamed;

import Main.PPM;
import Main.Strings;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.Image;

public final class ImageContentHandler implements RequestListener {
    private String[] extensions;
    private String[] mimeTypes;
    private String[] actions;
    private String[] labels;
    private ActionNameMap nameMap;
    private ActionNameMap[] nameMaps;

    public ImageContentHandler() {
        final String className = PPM.instance.getClass().getName();

        extensions = new String[] { ".gif", ".jpg", ".bmp", ".ppm", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                ".psd", ".jpeg", ".png", ".aps" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        mimeTypes = new String[] { "image/gif", "image/jpeg", "image/bmp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                "image/x-portable-pixmap", "image/psd", "image/jpeg", "image/png", "text/aps" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        actions = new String[] { "open" }; //$NON-NLS-1$

        labels = new String[] { Strings.texts[1] + " PPM" }; //$NON-NLS-1$

        // Labels pair with actions by position, so labels needs one entry per action; the names
        // are tied to the application's locale.
        nameMap = new ActionNameMap(actions, labels, PPM.instance.locale);
        
        nameMaps = new ActionNameMap[] { nameMap };
        final Registry reg = Registry.getRegistry(className);
        ContentHandlerServer handler = null;

        try {
            // getServer throws ContentHandlerException when this class has no registration yet,
            // and that path triggers the first-time register call.
            handler = Registry.getServer(className);
        } catch (ContentHandlerException e) {
            try {
                handler = reg.register(className, mimeTypes, extensions, actions, nameMaps, null, null);
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (ContentHandlerException ex) {
                ex.printStackTrace();
            }          
        }
        // If registration also failed, there is no handler to listen on.
        if (handler != null) {
            handler.setListener(this);
        }
    }

    public final void invocationRequestNotify(final ContentHandlerServer handler) {
        // Passing true makes getRequest wait until a request is available.
        final Invocation inv = handler.getRequest(true);
        final String url = inv.getURL();
        Image image;
        
        // .aps files go through ScriptImage; everything else uses the generic loader.
        if (url.toLowerCase().endsWith(".aps")) { //$NON-NLS-1$
            final ScriptImage aps = new ScriptImage(FileUtils.openInput(url));
            image = aps.getImage();
        } else {
            image = FileUtils.loadImage(url, ""); //$NON-NLS-1$
        }
        // A file that is no picture this program reads is handed back unopened.
        if (image == null) {
            handler.finish(inv, Invocation.CANCELLED);
            return;
        }
        PPM.instance.imageName = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        // The main screen is sized to the picture only when no image was loaded before; later
        // images keep the existing size.
        if (AppState.image == null) {
            PPM.instance.mainScreen.setSize(image.getWidth(), image.getHeight());
        }
        AppState.setImage(image);
        PPM.display.setCurrent(PPM.instance.mainScreen);
        // The request is finished as OK only after the image is set and shown.
        handler.finish(inv, Invocation.OK);
    }
}
