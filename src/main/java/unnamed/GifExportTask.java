/*
 * Writes an animated GIF from numbered image files on its own thread, using the delay and name
 * from the owner form. It creates or replaces folder + name + ".gif", then adds files 1, 2, 3 and
 * so on to the encoder, using the extension of the owner's fileName, until one fails to open or
 * decode. It then finishes the file, drops the owner's field references and returns to the
 * previous screen unless an error alert is showing.
 */
package unnamed;

import Main.PPM;
import Main.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

final class GifExportTask implements Runnable {
	
	private final GifExportForm owner;
	
	GifExportTask(GifExportForm owner) {
		this.owner = owner;
	}
	
	public final void run() {
		int delay = Integer.parseInt(owner.delayField.getString());
		// The extension includes the dot, so "3.png" gives ".png" and the frames are read as
		// "1.png", "2.png" and so on.
		String ext = owner.fileName.substring(owner.fileName.lastIndexOf('.'));
		String outName = owner.nameField.getString();
		String path = owner.folder;
				
		try {
			// The folder is joined without a separator, so it must already end with one.
			FileConnection fileOut = (FileConnection) Connector.open("file://" + path + outName + ".gif");
			
			if (fileOut.exists()) {
				fileOut.delete();
			}
			
			fileOut.create();
			
			OutputStream outstream =  fileOut.openOutputStream();
			
			GifEncoder encoder = new GifEncoder();
			encoder.start(outstream);
			encoder.setFrameRate(100);
			encoder.setDelay(delay);
			encoder.setRepeat(0);
			
			Progress.message = Strings.texts[149];
			Progress.total = 2;
			Progress.show(0);
			
			/* add the numbered images 1, 2, ... until one cannot be opened */
			for (int i = 1, c = 1; c != 0; i++) {

				try {
					FileConnection f = (FileConnection) Connector.open("file://" + path + i + ext, Connector.READ);
					
					InputStream raw = f.openInputStream();
					
					Progress.message = String.valueOf(i);
					Progress.show(0);
					
					Image image = Image.createImage(raw);
					encoder.addFrame(image);
					
					raw.close();
					f.close();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
					Progress.message = String.valueOf(Strings.texts[5]);
					Progress.show(4);
					// Any failure ends the loop, including a missing first frame; frames added
					// before it stay in the GIF.
					c = 0;
				}
			}
			
			byte[] comment = { 80, 114, 111, 80, 97, 105, 110, 116, 77, 111, 98, 105, 101, 32,
				98, 121, 32, 83, 97, 109, 32, 76, 101, 101 };
			encoder.finish();
			outstream.close();
			
			fileOut.close();
			System.gc();
		} catch (IOException e) {
			Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(2000);
			// The alert shows for 2000 ms and then leads back to the previous screen.
			PPM.display.setCurrent(alert, owner.previous);
		}
						
		owner.folder = null;
		owner.delayField = null;
		owner.nameField = null;
		
		// an error alert stays; it leads to the same screen
		if (!(PPM.display.getCurrent() instanceof Alert)) {
			PPM.display.setCurrent(owner.previous);
		}
	}
	
}
