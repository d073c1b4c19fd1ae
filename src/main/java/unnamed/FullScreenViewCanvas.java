/*
 * Shows one image centred on a full-screen canvas and lets the direction keys pan it while it is
 * larger than the screen. centerX and centerY hold the screen point where the image's centre is
 * drawn. recalcBounds re-caches the image size and re-centres the image after construction, after
 * a screen size change and after each '*' resize. The '#' key cycles the colour painted behind the
 * image. FIRE, the soft keys and pointer presses leave the canvas, and FIRE with a return screen
 * first hands the current image to AppState.
 */
package unnamed;

import Main.KeyCodes;
import Main.PPM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FullScreenViewCanvas extends Canvas {
   private int screenWidth;
   private int screenHeight;
   private int centerX;
   private int centerY;
   private Image currentImage;
   private Image originalImage;
   private Displayable returnScreen = null;
   private int imageWidth;
   private int imageHeight;
   /**
    * Pixels moved per direction key press; keyRepeated reuses keyPressed, so holding a key keeps
    * panning.
    */
   private int panStepX;
   private int panStepY;
   /**
    * Cycled by '#' and painted behind the image only while AppState.showBackground is set.
    */
   private int[] backgroundColors;
   private int backgroundIndex;

   public FullScreenViewCanvas(Image image) {
      this.backgroundColors = new int[]{13421772, 16711935, 4473924, 61166, 0};
      this.backgroundIndex = 0;
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.originalImage = this.currentImage = image;
      this.recalcBounds();
      this.panStepX = 10;
      this.panStepY = 10;
   }

   /**
    * Discards any pan offset, because the image always goes back to the screen centre whenever its
    * size or the screen changes.
    */
   private void recalcBounds() {
      this.imageWidth = this.currentImage.getWidth();
      this.imageHeight = this.currentImage.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
   }

   /**
    * Same as the first constructor but remembers a screen to leave to; with it, soft keys return
    * there and FIRE stores the image before going to the main screen.
    */
   public FullScreenViewCanvas(Image image, Displayable returnScreen) {
      this.backgroundColors = new int[]{13421772, 16711935, 4473924, 61166, 0};
      this.backgroundIndex = 0;
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.returnScreen = returnScreen;
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.originalImage = this.currentImage = image;
      this.recalcBounds();
      this.panStepX = 10;
      this.panStepY = 10;
   }

   public final void paint(Graphics g) {
      // The whole screen is cleared to black first, so a previous pan position leaves no trace.
      this.setFullScreenMode(true);
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (AppState.showBackground) {
         g.setColor(this.backgroundColors[this.backgroundIndex]);
         // The rectangle covers exactly the image's bounds, so the colour only shows through its
         // transparent pixels.
         g.fillRect(this.centerX - this.currentImage.getWidth() / 2, this.centerY - this.currentImage.getHeight() / 2, this.currentImage.getWidth(), this.currentImage.getHeight());
      }

      g.drawImage(this.currentImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
   }

   protected final void sizeChanged(int width, int height) {
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.recalcBounds();
      super.sizeChanged(width, height);
   }

   public final void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // UP raises centerY until the image's top edge meets the screen top, at centerY =
      // imageHeight/2. For a 400-tall image on a 320-tall screen, UP stops at 200 and DOWN at
      // 320-200=120, and a step from 195 clamps to 200. An image no taller than the screen fails
      // both tests, so it never moves vertically.
      if (action == UP && this.centerY < this.imageHeight / 2) {
         this.centerY = this.centerY + this.panStepY < this.imageHeight / 2 ? this.centerY + this.panStepY : this.centerY + (this.imageHeight / 2 - this.centerY);
      } else if (action == DOWN && this.centerY > this.screenHeight - this.imageHeight / 2) {
         this.centerY = this.centerY - this.panStepY > this.screenHeight - this.imageHeight / 2 ? this.centerY - this.panStepY : this.centerY + (this.screenHeight - this.imageHeight / 2 - this.centerY);
      } else if (action == LEFT && this.centerX < this.imageWidth / 2) {
         this.centerX = this.centerX + this.panStepX < this.imageWidth / 2 ? this.centerX + this.panStepX : this.centerX + (this.imageWidth / 2 - this.centerX);
      } else if (action == RIGHT && this.centerX > this.screenWidth - this.imageWidth / 2) {
         this.centerX = this.centerX - this.panStepX > this.screenWidth - this.imageWidth / 2 ? this.centerX - this.panStepX : this.centerX + (this.screenWidth - this.imageWidth / 2 - this.centerX);
      } else if (action != FIRE && keyCode != KeyCodes.rightSoftKey && keyCode != KeyCodes.leftSoftKey) {
         // '*' toggles between fit-to-screen and original size
         if (keyCode == KEY_STAR) {
            // An image that already fits goes back to the original, unless the heights already
            // match. A larger image is scaled to fit along its longer side. For example, 640x480
            // on a 240x320 screen becomes 240 x (480*240/640) = 240x180.
            if (this.imageHeight <= this.screenHeight && this.imageWidth <= this.screenWidth) {
               if (this.originalImage.getHeight() == this.imageHeight) {
                  return;
               }

               this.currentImage = this.originalImage;
            } else if (this.imageHeight > this.imageWidth) {
               this.currentImage = ImageUtil.resizeSafe(this.currentImage, this.imageWidth * this.screenHeight / this.imageHeight, this.screenHeight);
            } else {
               this.currentImage = ImageUtil.resizeSafe(this.currentImage, this.screenWidth, this.imageHeight * this.screenWidth / this.imageWidth);
            }

            this.recalcBounds();
         } else if (keyCode == KEY_POUND) {
            // '#' cycles the background color
            ++this.backgroundIndex;
            if (this.backgroundIndex > this.backgroundColors.length - 1) {
               this.backgroundIndex = 0;
            }
         }
      } else if (this.returnScreen != null) {
         // FIRE and soft-key presses arrive here, because the branch above excludes them.
         if (action == FIRE) {
            AppState.setImage(this.currentImage);
            PPM.display.setCurrent(PPM.instance.mainScreen);
         } else {
            PPM.display.setCurrent(this.returnScreen);
         }
      } else {
         PPM.display.setCurrent(PPM.instance.mainScreen);
      }

      // Not reached when '*' returns early on an image that is already at original size.
      this.repaint();
   }

   /**
    * Any touch leaves the canvas, and it never stores the image, even with a return screen.
    */
   protected final void pointerPressed(int x, int y) {
      if (this.returnScreen != null) {
         PPM.display.setCurrent(this.returnScreen);
      } else {
         PPM.display.setCurrent(PPM.instance.mainScreen);
      }

   }

   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }
}
