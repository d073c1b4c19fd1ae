/*
 * Full-screen form for choosing a width and a height, each typed as up to three digits, plus a
 * third field that toggles AppState.filled. The fields start with the screen size. Arrow keys
 * cycle selectedField through 0 (width), 1 (height) and 2 (fill box). The left soft key or fire on
 * a number field applies the size to the main screen through applyDimensions. The right soft key
 * shows returnScreen again. Pointer taps on the bottom bar corners do the same, and taps elsewhere
 * only cycle the selection.
 */
package unnamed;

import Main.PPM;
import Main.Globals;
import Main.KeyCodes;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SizeSelectCanvas extends Canvas {
	private int screenWidth;
	private int screenHeight;
	private int widthLabelWidth;
	private int heightLabelWidth;
	private int inputWidth;
	private int inputHeight;

	/**
	 * 0 is width, 1 is height and 2 is the fill toggle; both key and pointer handling wrap it
	 * within 0..2.
	 */
	private int selectedField;

	private String widthText;
	private String heightText;

	/**
	 * While a fresh flag is true, the next digit replaces the field's text instead of being
	 * appended to it.
	 */
	private boolean widthFresh;

	private boolean heightFresh = true;

	private Displayable returnScreen;

	public SizeSelectCanvas(final Displayable returnScreen) {
		this.setFullScreenMode(true);

		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.inputWidth = this.screenWidth;
		this.inputHeight = this.screenHeight;

		this.selectedField = 0;
		this.widthFresh = true;
		this.heightFresh = true;

		this.widthText = String.valueOf(this.inputWidth);
		this.heightText = String.valueOf(this.inputHeight);

		// Box widths are measured once from the starting text plus 2 pixels and are not recomputed
		// as digits are typed.
		this.widthLabelWidth = Globals.font.stringWidth(this.widthText) + 2;
		this.heightLabelWidth = Globals.font.stringWidth(this.heightText) + 2;

		this.returnScreen = returnScreen;
	}

	/**
	 * Only the drawing area follows the new size; the typed or default values are left unchanged.
	 */
	protected final void sizeChanged(final int w, final int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected final void paint(final Graphics gx) {
		this.setFullScreenMode(true);

		gx.setColor(Globals.backgroundColor);
		gx.fillRect(0, 0, screenWidth, screenHeight);

		UiRenderer.drawTitleBar(gx, Strings.texts[53]);
		UiRenderer.drawStatusBar(gx, Strings.texts[5], Strings.texts[4]);

		// Two pixels less than the bar font height; this is used both as the box height and as the
		// vertical spacing step.
		final int fontHeight = UiRenderer.getFontHeight() - 2;

		gx.setColor(Globals.selectColor);
		if (selectedField == 0) {
			// The width box is centred at a quarter of the screen width; for a 240-pixel screen
			// with a 30-pixel label, its left edge is 120 - 60 - 15 - 1 = 44.
			gx.fillRect(screenWidth / 2 - screenWidth / 4 - widthLabelWidth / 2 - 1, screenHeight / 2 - fontHeight / 2, widthLabelWidth + 1, fontHeight);
		} else if (selectedField == 1) {
			gx.fillRect(screenWidth / 2 + screenWidth / 4 - heightLabelWidth / 2 - 1, screenHeight / 2 - fontHeight / 2, heightLabelWidth + 1, fontHeight);
		} else if (selectedField == 2) {
			gx.fillRect(screenWidth / 2 - widthLabelWidth / 2 - 1, screenHeight / 2 + fontHeight * 3, widthLabelWidth + 1, fontHeight);
		}

		gx.setColor(Globals.borderColor);
		gx.drawRect(screenWidth / 2 - screenWidth / 4 - widthLabelWidth / 2 - 1, screenHeight / 2 - fontHeight / 2, widthLabelWidth + 1, fontHeight);
		gx.drawRect(screenWidth / 2 + screenWidth / 4 - heightLabelWidth / 2 - 1, screenHeight / 2 - fontHeight / 2, heightLabelWidth + 1, fontHeight);

		// The fill box below reuses widthLabelWidth for its size and is drawn solid when
		// AppState.filled is set.
		if (AppState.filled) {
			gx.fillRect(screenWidth / 2 - widthLabelWidth / 2, screenHeight / 2 + fontHeight * 3 + 1, widthLabelWidth - 1, fontHeight - 2);
		} else {
			gx.drawRect(screenWidth / 2 - widthLabelWidth / 2 - 1, screenHeight / 2 + fontHeight * 3, widthLabelWidth + 1, fontHeight);
		}

		gx.setFont(Globals.font);

		gx.drawString(widthText, screenWidth / 2 - screenWidth / 4 - widthLabelWidth / 2 + 1, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
		gx.drawString(heightText, screenWidth / 2 + screenWidth / 4 - heightLabelWidth / 2 + 1, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);

		gx.setColor(Globals.textColor);

		gx.drawString(Strings.texts[54], screenWidth / 2 - screenWidth / 4, screenHeight / 2 - fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
		gx.drawString(Strings.texts[55], screenWidth / 2 + screenWidth / 4, screenHeight / 2 - fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
		gx.drawString(Strings.texts[167], screenWidth / 2, screenHeight / 2 + fontHeight * 2 - 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void keyPressed(final int key) {
		final int gameAction = getGameAction(key);

		// A direction only counts when the key is not its own digit key, so 2, 4, 6 and 8 (and 5
		// for fire below) still type digits.
		if (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6 || gameAction == Canvas.UP && key != Canvas.KEY_NUM2) {
			selectedField++;

			if (selectedField > 2)
				selectedField = 0;
		} else if (gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4 || gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8) {
			selectedField--;

			if (selectedField < 0)
				selectedField = 2;
		} else if (gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5 && selectedField == 2) {
			AppState.filled = !AppState.filled;
		} else if (key == KeyCodes.rightSoftKey) {
			PPM.display.setCurrent(returnScreen);
		} else if (key == KeyCodes.leftSoftKey || gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5) {
			applyDimensions();
		} else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			if (selectedField == 0) {
				if (widthFresh) {
					widthText = String.valueOf(key - Canvas.KEY_NUM0);
					widthFresh = false;
				} else {
					widthText = new StringBuffer().append(widthText).append(String.valueOf(key - Canvas.KEY_NUM0)).toString();
				}
			} else if (selectedField == 1) {
				if (heightFresh) {
					heightText = String.valueOf(key - Canvas.KEY_NUM0);
					heightFresh = false;
				} else {
					heightText = new StringBuffer().append(heightText).append(String.valueOf(key - Canvas.KEY_NUM0)).toString();
				}
			}

			// Both lengths are checked whatever field was typed in; after three digits, the next
			// digit starts over, so typing 1, 2, 8 and then 5 leaves "5".
			if (widthText.length() == 3)
				widthFresh = true;
			if (heightText.length() == 3)
				heightFresh = true;
		}



		this.repaint();
	}

	private void applyDimensions() {
		// The text holds only digits, so parsing yields a value from 0 to 999.
		inputWidth = Integer.parseInt(widthText);
		inputHeight = Integer.parseInt(heightText);

		// A zero in either field keeps this screen open, and nothing is applied.
		if (inputWidth > 0 && inputHeight > 0) {
			PPM.display.setCurrent(PPM.instance.mainScreen);
			AppState.prepare();
			PPM.instance.mainScreen.setSize(inputWidth, inputHeight);
		}
	}

	protected final void pointerPressed(final int x, final int y) {
		final int barHeight = UiRenderer.getFontHeight();

		// The bottom bar corners, each two bar heights wide, act as the soft keys; taps elsewhere
		// cannot toggle the fill flag.
		if (x < barHeight * 2 && y > screenHeight - barHeight) {
			applyDimensions();
		} else if (x > screenWidth - barHeight * 2 && y > screenHeight - barHeight) {
			PPM.display.setCurrent(returnScreen);
		} else {
			selectedField++;

			if (selectedField > 2)
				selectedField = 0;
		}

		repaint();
	}
}
