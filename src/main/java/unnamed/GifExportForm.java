package unnamed;

import Main.PPM;
import Main.Strings;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Dialog that asks for the frame delay and the output name before
 * joining numbered images into an animated GIF. The export itself
 * runs in a GifExportTask thread.
 */
public final class GifExportForm implements CommandListener {

	private Command cancelCommand  = new Command(Strings.texts[4], Command.BACK, 3);
	private Command exportCommand  = new Command(Strings.texts[5], Command.OK, 1);
	
	private Form outputForm;
	TextField nameField, delayField;
	Displayable previous;
	String folder, fileName;
	
	
	public GifExportForm(Displayable previous, String folder, String fileName) {
		this.folder = folder;
		this.fileName = fileName;
		this.previous = previous;
		
		outputForm = new Form(Strings.texts[124]);
		// Delay in the encoder's time units, at most 6 digits. It is numeric-only, so parseInt in
		// GifExportTask gets digits.
		delayField = new TextField(Strings.texts[125], "1000", 6, TextField.NUMERIC);
		nameField = new TextField(Strings.texts[58], PPM.instance.imageName, 60, TextField.ANY);
		
		outputForm.append(delayField);
		outputForm.append(nameField);
		outputForm.addCommand(cancelCommand);
		outputForm.addCommand(exportCommand);
		outputForm.setCommandListener(this);
		
		PPM.display.setCurrent(outputForm);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			PPM.display.setCurrent(previous);
		}
		// The export runs off the UI thread. busy is set first so the canvas knows work is in
		// progress.
		if ((c == exportCommand || c == List.SELECT_COMMAND) && d == outputForm && delayField.size() > 0) {
			PPM.instance.progress.active = true;
			Progress.message = Strings.texts[149];
			PPM.display.setCurrent(PPM.instance.progress);
			
			/* start encoding in own thread once the progress screen is shown; an error alert shown
			   before that would be covered by it */
			final GifExportTask task = new GifExportTask(this);
			PPM.display.callSerially(new Runnable() {
				public void run() {
					new Thread(task).start();
				}
			});
		}
	}
	
	/* Joins all frames of a GIF side by side into one image strip. */
	public static Image assembleFrames(InputStream is) {
		FrameSet frames = new FrameSet();

		frames.read(is);
		
		final int frameCount = frames.getFrameCount();
		
		Progress.message = Strings.texts[149];
		// Progress total is two less than the frame count.
		Progress.total = frameCount - 2;
		
		Image firstFrame = frames.getFrame(0),
			result = null;
		
		try {
			// Frames are laid side by side at the first frame's size. A null is returned when the
			// strip is too large to allocate.
			result = Image.createImage(frameCount * firstFrame.getWidth(), firstFrame.getHeight());
		} catch (Throwable e) {
			return null;
		}
		Graphics g = result.getGraphics();

		// The background is filled with a key color that the final call turns transparent, so gaps
		// between frames are clear.
		g.setColor(0xFE, 0x00, 0xFD);
		g.fillRect(0, 0, result.getWidth(), result.getHeight());
				
		for(int i = 0; i < frameCount; i+=1) {
			g.drawImage(frames.getFrame(i), i * firstFrame.getWidth(), 0, Graphics.TOP| Graphics.LEFT);
		}

		// convert background transparency and return result
		return ImageUtil.makeKeyColorTransparent(result, 0, 0, 0, 0, 254, 0, 253);
	}
	
}
