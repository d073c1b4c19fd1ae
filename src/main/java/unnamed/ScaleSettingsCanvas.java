/*
 * A settings screen that picks a new width, height and interpolation mode for the AppState.canvas
 * picture and replaces it with a resized copy. focusField selects one of four fields: 0 is width,
 * 1 is height, 2 is the keep-aspect toggle and 3 is the interpolation mode. Digits type into the
 * width and height texts, and the direction keys move focus or, while interpEditing is on, step
 * through interpNames. The sizes are kept as text and parsed only for the aspect update and in
 * applySize. applySize runs on the left soft key, FIRE on the width or height field, or a touch in
 * the bottom-left corner; the right soft key or the bottom-right corner leaves without changing
 * anything.
 */
package unnamed;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScaleSettingsCanvas extends Canvas {
   private int screenWidth;
   private int screenHeight;
   private int centerX;
   private int centerY;
   /**
    * Horizontal distance of the width and height boxes from the centre, a quarter of the screen
    * width.
    */
   private int spacing;
   /**
    * Box widths are measured once from the starting text plus 2 px and are not recomputed as the
    * text changes; heightValueWidth also sizes the keep-aspect box.
    */
   private int valueWidth;
   private int heightValueWidth;
   private int modeWidth;
   private int boxHeight;
   private int newWidth;
   private int newHeight;
   private int origWidth;
   private int origHeight;
   /**
    * Set to 0 here and changed nowhere in this class; while it is 0, the aspect and mode toggles
    * and applySize are allowed.
    */
   private int lockState;
   private String widthText;
   private String heightText;
   private byte focusField;
   /**
    * Index into interpNames, passed to ImageUtil.resizeImage as the mode.
    */
   private byte interpIndex;
   /**
    * While true, the next digit replaces the text instead of being appended.
    */
   private boolean widthFresh;
   private boolean heightFresh;
   private boolean interpEditing;
   private boolean keepAspect;
   private Displayable returnScreen;
   private String title;
   private String[] interpNames;

   public ScaleSettingsCanvas(Displayable returnScreen, String title, int mode) {
      this.focusField = 0;
      this.interpIndex = 0;
      this.widthFresh = true;
      this.heightFresh = true;
      this.interpEditing = false;
      this.keepAspect = false;
      this.interpNames = new String[]{"Nearest Neighbour", "Bilinear"};
      this.setFullScreenMode(true);
      // origWidth and origHeight keep the starting size as the ratio used by keep-aspect.
      this.newWidth = this.origWidth = AppState.canvas.width;
      this.newHeight = this.origHeight = AppState.canvas.height;
      this.lockState = 0;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.spacing = this.screenWidth / 4;
      this.title = title;
      this.widthText = String.valueOf(this.newWidth);
      this.heightText = String.valueOf(this.newHeight);
      this.boxHeight = UiRenderer.getFontHeight() - 2;
      this.valueWidth = Globals.font.stringWidth(this.widthText) + 2;
      this.heightValueWidth = Globals.font.stringWidth(this.heightText) + 2;
      // Set to the widest of the names, so the mode box fits whichever one is shown.
      this.modeWidth = Globals.font.stringWidth(this.interpNames[0]) + 2;

      for(int i = 0; i < this.interpNames.length; ++i) {
         int width = Globals.font.stringWidth(this.interpNames[i]) + 2;
         if (width > this.modeWidth) {
            this.modeWidth = width;
         }
      }

      this.returnScreen = returnScreen;
   }

   /**
    * Recomputes the positions but not the box widths, which depend only on the text.
    */
   protected final void sizeChanged(int width, int height) {
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.spacing = this.screenWidth / 4;
      super.sizeChanged(width, height);
   }

   protected final void paint(Graphics g) {
      this.setFullScreenMode(true);
      g.setColor(Globals.backgroundColor);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      UiRenderer.drawTitleBar(g, this.title);
      UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
      g.setColor(Globals.selectionColor);
      // The focus highlight is filled before the frames and text so they stay visible on top of
      // it. Field 2's box sits below the centre and field 3's box sits above it.
      if (this.focusField == 0) {
         g.fillRect(this.centerX - this.spacing - this.valueWidth / 2 - 1, this.centerY - this.boxHeight / 2, this.valueWidth + 1, this.boxHeight);
      } else if (this.focusField == 1) {
         g.fillRect(this.centerX + this.spacing - this.heightValueWidth / 2 - 1, this.centerY - this.boxHeight / 2, this.heightValueWidth + 1, this.boxHeight);
      } else if (this.focusField == 2) {
         g.fillRect(this.centerX - this.heightValueWidth / 2 - 1, this.centerY + 2 * this.boxHeight, this.heightValueWidth + 1, this.boxHeight);
      } else if (this.focusField == 3) {
         g.fillRect(this.centerX - this.modeWidth / 2 - 1, this.centerY - 3 * this.boxHeight, this.modeWidth + 1, this.boxHeight);
      }

      g.setColor(Globals.frameColor);
      g.drawRect(this.centerX - this.spacing - this.valueWidth / 2 - 1, this.centerY - this.boxHeight / 2, this.valueWidth + 1, this.boxHeight);
      g.drawRect(this.centerX + this.spacing - this.heightValueWidth / 2 - 1, this.centerY - this.boxHeight / 2, this.heightValueWidth + 1, this.boxHeight);
      // A filled box marks keep-aspect as on, and likewise marks interpolation editing below.
      if (this.keepAspect) {
         g.fillRect(this.centerX - this.heightValueWidth / 2 - 1, this.centerY + 2 * this.boxHeight, this.heightValueWidth + 1, this.boxHeight);
      } else {
         g.drawRect(this.centerX - this.heightValueWidth / 2 - 1, this.centerY + 2 * this.boxHeight, this.heightValueWidth + 1, this.boxHeight);
      }

      if (this.interpEditing) {
         g.fillRect(this.centerX - this.modeWidth / 2 - 1, this.centerY - 3 * this.boxHeight, this.modeWidth + 1, this.boxHeight);
      } else {
         g.drawRect(this.centerX - this.modeWidth / 2 - 1, this.centerY - 3 * this.boxHeight, this.modeWidth + 1, this.boxHeight);
      }

      g.setFont(Globals.font);
      g.drawString(this.widthText, this.centerX - this.spacing - this.valueWidth / 2 + 1, this.centerY - this.boxHeight / 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(this.heightText, this.centerX + this.spacing - this.heightValueWidth / 2 + 1, this.centerY - this.boxHeight / 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(this.interpNames[this.interpIndex], this.centerX - this.modeWidth / 2 + 1, this.centerY - 3 * this.boxHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
      g.drawString(Strings.texts[54], this.centerX - this.spacing, this.centerY - 2 * this.boxHeight, Graphics.TOP | Graphics.HCENTER);
      g.drawString(Strings.texts[55], this.centerX + this.spacing, this.centerY - 2 * this.boxHeight, Graphics.TOP | Graphics.HCENTER);
      g.drawString(Strings.texts[109], this.centerX, this.centerY + this.boxHeight - 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString(Strings.texts[158], this.centerX, this.centerY - 4 * this.boxHeight - 4, Graphics.TOP | Graphics.HCENTER);
   }

   public final void keyPressed(int keyCode) {
      // The request is queued, so the paint that follows sees the changes made below, even on the
      // paths that return early.
      this.repaint();
      int action = this.getGameAction(keyCode);
      // Navigation keys are ignored when they come from digit keys, so digits can be typed
      if (action == LEFT && keyCode != KEY_NUM4 || action == DOWN && keyCode != KEY_NUM8) {
         if (this.interpEditing) {
            --this.interpIndex;
            if (this.interpIndex < 0) {
               this.interpIndex = (byte)(this.interpNames.length - 1);
            }
         } else {
            --this.focusField;
            if (this.focusField < 0) {
               this.focusField = 3;
            }
         }
      } else if (action == UP && keyCode != KEY_NUM2 || action == RIGHT && keyCode != KEY_NUM6) {
         if (this.interpEditing) {
            ++this.interpIndex;
            if (this.interpIndex >= this.interpNames.length) {
               this.interpIndex = 0;
            }
         } else {
            ++this.focusField;
            if (this.focusField > 3) {
               this.focusField = 0;
            }
         }
      } else {
         if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(this.returnScreen);
            return;
         }

         if (keyCode == KeyCodes.leftSoftKey) {
            this.applySize();
            return;
         }

         // FIRE toggles keep-aspect on field 2 and mode editing on field 3; on the width or height
         // field it applies the size.
         if (action == FIRE && keyCode != KEY_NUM5) {
            if (this.focusField == 2 && this.lockState == 0) {
               this.keepAspect = !this.keepAspect;
            } else if (this.focusField == 3 && this.lockState == 0) {
               this.interpEditing = !this.interpEditing;
            } else {
               this.applySize();
            }
         } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            if (this.focusField == 0) {
               if (this.widthFresh) {
                  this.widthText = String.valueOf(keyCode - KEY_NUM0);
                  this.widthFresh = false;
               } else {
                  this.widthText = (new StringBuffer()).append(this.widthText).append(String.valueOf(keyCode - KEY_NUM0)).toString();
               }

               if (this.keepAspect) {
                  // With a starting size of 240x320, a width of "128" gives a height of
                  // 128*320/240 = 170, rounded down by integer division. A derived text of three
                  // characters also sets the other field's fresh flag below.
                  this.newHeight = Integer.parseInt(this.widthText) * this.origHeight / this.origWidth;
                  this.heightText = String.valueOf(this.newHeight);
               }
            } else if (this.focusField == 1) {
               if (this.heightFresh) {
                  this.heightText = String.valueOf(keyCode - KEY_NUM0);
                  this.heightFresh = false;
               } else {
                  this.heightText = (new StringBuffer()).append(this.heightText).append(String.valueOf(keyCode - KEY_NUM0)).toString();
               }

               if (this.keepAspect) {
                  this.newWidth = Integer.parseInt(this.heightText) * this.origWidth / this.origHeight;
                  this.widthText = String.valueOf(this.newWidth);
               }
            }

            // After three digits the next digit starts a new value
            if (this.widthText.length() == 3) {
               this.widthFresh = true;
            }

            if (this.heightText.length() == 3) {
               this.heightFresh = true;
            }
         }
      }

   }

   protected final void pointerPressed(int x, int y) {
      int barHeight = UiRenderer.getFontHeight();
      // The touch areas are the bottom strip, one font height tall and two font heights wide at
      // each side, where the status bar draws the two soft key labels.
      if (x < barHeight * 2 && y > this.screenHeight - barHeight) {
         this.applySize();
      } else if (x > this.screenWidth - barHeight * 2 && y > this.screenHeight - barHeight) {
         PPM.display.setCurrent(this.returnScreen);
      }

   }

   /**
    * Both texts are parsed again here, so newWidth and newHeight reflect whatever is typed. A zero
    * in either keeps this screen shown and changes nothing. Otherwise the canvas is rendered with
    * toImage(true), resized and stored in AppState before the main screen returns.
    */
   private void applySize() {
      this.newWidth = Integer.parseInt(this.widthText);
      this.newHeight = Integer.parseInt(this.heightText);
      if (this.newWidth > 0 && this.newHeight > 0 && this.lockState == 0) {
         AppState.setImage(ImageUtil.resizeImage(AppState.canvas.toImage(true), this.newWidth, this.newHeight, this.interpIndex));
         PPM.display.setCurrent(PPM.instance.mainScreen);
      }
   }
}
