/*
 * A full-screen color picker over an image loaded by PpmImageCodec and scaled to fit between the
 * title and status bars. The cursor moves by key presses, by held keys through the polling thread
 * in run, or by the pointer. Each paint reads the pixel under the cursor into Globals.red, green
 * and blue, then draws a swatch and the hex value. The left soft key stores the color and the
 * right soft key leaves without storing; both go through exit, which stops the thread and saves
 * the cursor position in Globals for the next opening.
 */
package unnamed;

import Main.PPM;
import Main.Globals;
import Main.KeyCodes;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientCanvas extends Canvas implements Runnable {

	/**
	 * The screen exit returns to; it is the main screen unless the slot constructor replaces it.
	 */
	private Displayable previousScreen;
	private boolean running;
	private Thread thread;
	private int lineHeight;
	private int canvasWidth;
	/**
	 * In slot mode, commit writes to Globals.slots[slotIndex] instead of AppState.primaryColor,
	 * and key 0 does not swap colors.
	 */
	private boolean inSlotMode;
	private int canvasHeight;
	private int heldKey;
	private byte slotIndex;
	private Image gradientImage;
	private int cursorX, cursorY;
	/**
	 * The cursor position at which the color was last read; -1 lies outside the cursor's bounds,
	 * so the next paint reads the pixel.
	 */
	private int pickedX = -1, pickedY;
	private int fontHeight;

	public GradientCanvas(Displayable parent, byte slot) {
		// this() already starts the polling thread and sets the return screen to the main screen;
		// the fields below then override it for slot mode.
		this();
		previousScreen = parent;
		slotIndex = slot;
		inSlotMode = true;
	}

	public GradientCanvas() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		previousScreen = PPM.instance.mainScreen;
		running = true;
		inSlotMode = false;
		heldKey = 0;
		// Only red, green and blue are reset; Globals.alpha keeps its previous value.
		Globals.blue = 0;
		Globals.green = 0;
		Globals.red = 0;
		lineHeight = Globals.uiFont.getHeight() + 2;
		cursorX = Globals.savedCursorX;
		cursorY = Globals.savedCursorY;
		// A saved position of (0, 0) counts as never set, so the cursor starts at the screen
		// center.
		if (cursorX == 0 && cursorY == 0) {
			cursorX = canvasWidth / 2;
			cursorY = canvasHeight / 2;
			Globals.savedCursorX = cursorX;
			Globals.savedCursorY = cursorY;
		}
		PpmImageCodec imageLoader = new PpmImageCodec();
		gradientImage = imageLoader.loadImage(1);
		fontHeight = UiRenderer.getFontHeight();
		// Leaves a 5-pixel margin at each side, plus room for the title, swatch, hex text and
		// status bar. For example, a 240x320 screen with fontHeight 16 and lineHeight 18 gives a
		// 230x238 image.
		gradientImage = ImageUtil.resizeSafe(gradientImage, canvasWidth - 10, canvasHeight - 4 * fontHeight - lineHeight);
		// The thread starts last, so that run sees the image and bounds already set.
		thread = new Thread(this);
		thread.start();
	}

	protected final void sizeChanged(int newWidth, int newHeight) {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		if (cursorX == 0 && cursorY == 0) {
			cursorX = newWidth / 2;
			cursorY = newHeight / 2;
			Globals.savedCursorX = cursorX;
			Globals.savedCursorY = cursorY;
		}
		PpmImageCodec imageLoader = new PpmImageCodec();
		// The image is reloaded rather than rescaling the earlier scaled copy; fontHeight is the
		// value set by the constructor.
		gradientImage = imageLoader.loadImage(1);
		gradientImage = ImageUtil.resizeSafe(gradientImage, newWidth - 10, newHeight - 4 * fontHeight - lineHeight);
		// Forces the next paint to read the color again at the new image scale.
		pickedX = -1;
		super.sizeChanged(newWidth, newHeight);
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(Globals.backgroundColor);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(Globals.foregroundColor);
		graphics.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
		UiRenderer.drawTitleBar(graphics, new StringBuffer().append(Strings.texts[9]).append(". ").append(Strings.texts[45]).append(".").toString());
		graphics.setFont(Globals.uiFont);
		// The image sits at (5, fontHeight+2), which is why cursor bounds
		// and the pixel lookup subtract those offsets.
		graphics.drawImage(gradientImage, 5, fontHeight + 2, Graphics.TOP | Graphics.LEFT);
		// crosshair at the cursor
		graphics.setColor(0);
		graphics.drawLine(cursorX + 1, cursorY, cursorX + 4, cursorY);
		graphics.drawLine(cursorX - 4, cursorY, cursorX - 1, cursorY);
		graphics.drawLine(cursorX, cursorY - 4, cursorX, cursorY - 1);
		graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 4);
		// Converts the cursor to image coordinates by removing the draw origin (5, fontHeight +
		// 2).
		int pickedColor = ImageUtil.getPixel(gradientImage, cursorX - 5, cursorY - fontHeight - 2);
		// The colour is taken when the cursor has moved, so one swapped in with key 0 stays.
		if (cursorX != pickedX || cursorY != pickedY) {
			pickedX = cursorX;
			pickedY = cursorY;
			Globals.red = ImageUtil.extractChannel(pickedColor, 'r');
			Globals.green = ImageUtil.extractChannel(pickedColor, 'g');
			Globals.blue = ImageUtil.extractChannel(pickedColor, 'b');
		}
		// The swatch is about one and a half lines tall and sits three lines above the bottom
		// edge.
		int sampleHeight = lineHeight + fontHeight / 2;
		int sampleY = canvasHeight - lineHeight * 3;
		graphics.setColor(0xffffff);
		// A white frame with a black left half sits under the swatch, and the picked color is
		// drawn over both with Globals.alpha.
		graphics.fillRect(9, sampleY - 1, canvasWidth - 16, sampleHeight + 2);
		graphics.setColor(0);
		graphics.fillRect(10, sampleY, canvasWidth / 2 - 9, sampleHeight);

		ImageUtil.fillArgbRect(graphics, Globals.alpha, Globals.red, Globals.green, Globals.blue, 10, sampleY, canvasWidth - 18, sampleHeight);
		graphics.setColor(Globals.foregroundColor);
		// Shows the raw pixel value under the cursor, not the swapped color.
		graphics.drawString(Integer.toHexString(pickedColor), 10, canvasHeight - (lineHeight << 2), Graphics.TOP | Graphics.LEFT);
		UiRenderer.drawStatusBar(graphics, Strings.texts[5], Strings.texts[4]);
	}

	/**
	 * Polls every 5 ms, moving one pixel per pass while keyRepeated has set a held key. The loop
	 * ends after exit clears running.
	 */
	public final void run() {
		do {
			int action;
			// Held movement wraps at the edges, while pointer movement clamps. The vertical range
			// fontHeight + 2 to fontHeight + 1 + image height covers exactly the image rows; for
			// example, fontHeight 16 and height 238 give 18 to 255.
			if (heldKey != 0) {
				action = getGameAction(heldKey);
				if (action == UP) {
					--cursorY;
					if (cursorY < fontHeight + 2) {
						cursorY = fontHeight + 1 + gradientImage.getHeight();
					}
				} else if (action == DOWN) {
					++cursorY;
					if (cursorY > fontHeight + 1 + gradientImage.getHeight()) {
						cursorY = fontHeight + 2;
					}
				} else if (action == LEFT) {
					--cursorX;
					if (cursorX < 5) {
						cursorX = canvasWidth - 6;
					}
				} else if (action == RIGHT) {
					++cursorX;
					if (cursorX > canvasWidth - 6) {
						cursorX = 5;
					}
				}
				repaint();
			}
			// The loop tests running only after the sleep, so the thread ends within one pass
			// after exit.
			try {
				Thread.sleep(5L);
			} catch (Exception ignored) {
			}
		} while (running);
	}

	public final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// Soft keys are tested before game actions, so they commit or exit even if the platform
		// also maps them to a direction.
		if (keyCode == KeyCodes.leftSoftKey) {
			commit();
		} else if (keyCode == KeyCodes.rightSoftKey) {
			exit();
		} else if (action == UP) {
			--cursorY;
			if (cursorY < fontHeight + 2) {
				cursorY = fontHeight + 1 + gradientImage.getHeight();
			}
		} else if (action == DOWN) {
			++cursorY;
			if (cursorY > fontHeight + 1 + gradientImage.getHeight()) {
				cursorY = fontHeight + 2;
			}
		} else if (action == LEFT) {
			--cursorX;
			if (cursorX < 5) {
				cursorX = canvasWidth - 6;
			}
		} else if (action == RIGHT) {
			++cursorX;
			if (cursorX > canvasWidth - 6) {
				cursorX = 5;
			}
		} else if (keyCode == KEY_NUM0 && !inSlotMode) {
			// key '0' swaps the current color with the stored one
			int storedColor = AppState.secondaryColor;
			// The current color, including alpha, becomes the secondary color, and the old
			// secondary is split into the current channels.
			AppState.secondaryColor = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
			Globals.alpha = ImageUtil.extractChannel(storedColor, 'a');
			Globals.red = ImageUtil.extractChannel(storedColor, 'r');
			Globals.green = ImageUtil.extractChannel(storedColor, 'g');
			Globals.blue = ImageUtil.extractChannel(storedColor, 'b');
		}
		repaint();
	}

	protected final void pointerDragged(int x, int y) {
		moveCursor(x, y);
		repaint();
	}

	protected final void pointerPressed(int x, int y) {
		// The bottom corners, two font heights wide and one font height tall, work as touch soft
		// keys: the right one exits and the left one commits.
		if (x > canvasWidth - fontHeight * 2 && y > canvasHeight - fontHeight) {
			exit();
		} else if (x < fontHeight * 2 && y > canvasHeight - fontHeight) {
			commit();
		} else {
			moveCursor(x, y);
		}
		repaint();
	}

	protected final void pointerReleased(int x, int y) {
		moveCursor(x, y);
		repaint();
	}

	public final void keyRepeated(int keyCode) {
		// Only repeat events set the held key, so polled movement begins once the platform starts
		// repeating.
		heldKey = keyCode;
	}

	public final void keyReleased(int keyCode) {
		// Any key release clears the held key, even the release of a different key.
		heldKey = 0;
	}

	/**
	 * Packs the current channels in ARGB order, then leaves through exit.
	 */
	private void commit() {
		if (inSlotMode) {
			Globals.slots[slotIndex] = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
		} else {
			AppState.primaryColor = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
		}
		exit();
	}

	private void exit() {
		heldKey = 0;
		Globals.savedCursorX = cursorX;
		Globals.savedCursorY = cursorY;
		// Stops the polling thread; this canvas cannot restart it.
		running = false;
		PPM.display.setCurrent(previousScreen);
	}

	/**
	 * Clamps to the same bounds that key movement wraps within, keeping the pixel lookup inside
	 * the image.
	 */
	private void moveCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
		if (cursorY < fontHeight + 2) {
			cursorY = fontHeight + 2;
		} else if (cursorY > fontHeight + 1 + gradientImage.getHeight()) {
			cursorY = fontHeight + 1 + gradientImage.getHeight();
		}
		if (cursorX < 5) {
			cursorX = 5;
		} else if (cursorX > canvasWidth - 6) {
			cursorX = canvasWidth - 6;
		}
	}
}
