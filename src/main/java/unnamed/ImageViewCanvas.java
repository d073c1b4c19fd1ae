/*
 * Shows the images in AppState one at a time on a full-screen canvas, with a title bar giving the
 * 1-based position and AppState.count and a status bar with two soft-key labels. LEFT and RIGHT,
 * pressed or held, step through the images and wrap at both ends. FIRE, key 5, the left soft key
 * or a tap on the bottom-left corner calls openSelected, which puts the chosen image into
 * AppState.canvas and returns to PPM's main screen. The right soft key or a tap on the
 * bottom-right corner returns without changing anything. All image data and counts are read from
 * the shared AppState statics.
 */
package unnamed;

import Main.PPM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewCanvas extends Canvas {
   /**
    * Cached screen size used by paint and pointerPressed; sizeChanged rereads it after a size
    * change.
    */
   private int width;
   private int height;
   private boolean showImage = true;
   /**
    * Zero-based index into AppState.images; the key handlers keep it in 0 to AppState.count - 1.
    */
   private int currentIndex = 0;
   /**
    * Open and back act only when this is 1; in this class it is set only in the constructor, to 1.
    */
   private int mode;

   public ImageViewCanvas(int type) {
      this.setFullScreenMode(true);
      // Read after full-screen mode is switched on, so the size covers the whole display.
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.mode = 1;
   }

   /**
    * Width and height are reread from getWidth and getHeight rather than taken from w and h.
    */
   protected final void sizeChanged(int w, int h) {
      this.width = this.getWidth();
      this.height = this.getHeight();
      super.sizeChanged(w, h);
   }

   public final void paint(Graphics graphics) {
      this.setFullScreenMode(true);
      graphics.setColor(Main.Globals.backgroundColor);
      graphics.fillRect(0, 0, this.width, this.height);
      // The counter is shown 1-based: index 0 of 5 images shows as "1" followed by texts[108] and
      // "5".
      UiRenderer.drawTitleBar(graphics, (new StringBuffer()).append(Main.Strings.texts[47]).append(" ").append(this.currentIndex + 1).append(" ").append(Main.Strings.texts[108]).append(" ").append(AppState.count).toString());
      UiRenderer.drawStatusBar(graphics, Main.Strings.texts[5], Main.Strings.texts[47]);
      Image image;
      if (this.showImage) {
         // Height of one bar, used to keep a portrait image clear of the title and status bars.
         int barHeight = UiRenderer.getFontHeight();
         // A portrait image is fitted to the height left between the bars: a 320-pixel screen with
         // 14-pixel bars leaves 320 - 28 - 5 = 287. A landscape or square image gets the height
         // that keeps its aspect ratio at full screen width: 320x240 on a 240-wide screen gives
         // 240 * 240 / 320 = 180.
         if (AppState.images[this.currentIndex].height > AppState.images[this.currentIndex].width) {
            image = ImageUtil.resizeSmooth(AppState.images[this.currentIndex].toImage(true), 0, this.height - barHeight * 2 - 5);
         } else {
            int scaledHeight = AppState.images[this.currentIndex].height * this.width / AppState.images[this.currentIndex].width;
            image = ImageUtil.resizeSmooth(AppState.images[this.currentIndex].toImage(true), 0, scaledHeight);
         }

         // Both cases are centred on the screen, so an image may overlap the bars.
         graphics.drawImage(image, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // RIGHT and LEFT both wrap around, so AppState.count must be
      // above 0 for the index to stay valid.
      if (gameAction == RIGHT) {
         ++this.currentIndex;
         if (this.currentIndex >= AppState.count) {
            this.currentIndex = 0;
         }

         this.repaint();
      }

      if (gameAction == LEFT) {
         --this.currentIndex;
         if (this.currentIndex < 0) {
            this.currentIndex = AppState.count - 1;
         }

         this.repaint();
      }

      // Key 5 and the left soft key do the same as FIRE.
      if ((gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == Main.KeyCodes.leftSoftKey) && this.mode == 1) {
         this.openSelected();
      }

      if (keyCode == Main.KeyCodes.rightSoftKey && this.mode == 1) {
         PPM.display.setCurrent(PPM.instance.mainScreen);
      }
   }

   protected final void pointerPressed(int x, int y) {
      int barHeight = UiRenderer.getFontHeight();
      // Taps map onto the soft-key labels: the bottom row one bar high, and 2 * barHeight pixels
      // from either edge. With 14-pixel bars on 240x320, the left zone is x < 28 and y > 306.
      if (x < barHeight * 2 && y > this.height - barHeight) {
         if (this.mode == 1) {
            this.openSelected();
            return;
         }
      } else if (x > this.width - barHeight * 2 && y > this.height - barHeight && this.mode == 1) {
         PPM.display.setCurrent(PPM.instance.mainScreen);
      }

   }

   /**
    * Holding a key keeps stepping through the images the same way keyPressed does; open and back
    * do not repeat.
    */
   public final void keyRepeated(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (gameAction == RIGHT) {
         ++this.currentIndex;
         if (this.currentIndex >= AppState.count) {
            this.currentIndex = 0;
         }

         this.repaint();
      }

      if (gameAction == LEFT) {
         --this.currentIndex;
         if (this.currentIndex < 0) {
            this.currentIndex = AppState.count - 1;
         }

         this.repaint();
      }
   }

   /**
    * Copies the chosen image's size into AppState and the preview. Then it either hands over
    * the source image or redraws it into a fresh mutable image; every picture stays in the
    * history. It always returns to the main screen, even when the count is 0.
    */
   private void openSelected() {
      if (AppState.count > 0) {
         // The chained assignments give the canvas and the display size the same dimensions as the
         // chosen image.
         AppState.canvas.width = AppState.displayWidth = AppState.images[this.currentIndex].width;
         AppState.canvas.height = AppState.displayHeight = AppState.images[this.currentIndex].height;
         if (AppState.useSourceImage) {
            AppState.canvas.image = AppState.images[this.currentIndex].image;
         } else {
            // In this branch a new mutable image of that size is created and the picture is drawn
            // into it through SoftGraphics, so the canvas does not hold the source Image.
            Image image = Image.createImage(AppState.displayWidth, AppState.displayHeight);
            AppState.previewGraphics = new SoftGraphics(image.getGraphics(), AppState.useSourceImage);
            AppState.previewGraphics.drawBitmap(AppState.images[this.currentIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            AppState.canvas.setImage(image);
         }
      }

      PPM.display.setCurrent(PPM.instance.mainScreen);
   }
}
