/*
 * Draws a full-screen list menu whose entries depend on a menu type from 0 to 5, and acts on them
 * by key or touch. The constructor fills the item labels from the shared string table. Unless
 * plain mode is on, it also builds a background decorated with random shapes and picks two random
 * gradient colours. paint draws the title bar, the status bar, a highlighted row and an icon
 * beside each label. keyPressed and pointerPressed move selectedIndex and call activateItem, which
 * matches the chosen label's text and switches the display to another screen or to a menu of
 * another type, passing itself as the previous screen.
 */
package unnamed;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    /**
     * Screen that opened this menu; handed on to the export, scale-settings and type 1 menus, and
     * null when the one-argument constructor is used.
     */
    private Displayable previousScreen;
    /**
     * Image of the open document, passed on to the submenus and to the edit, view and preview
     * screens; null with the one-argument constructor.
     */
    private Image documentImage;
   private int canvasWidth;

   private int canvasHeight;

   /**
    * Decorated background for the area between the title and status bars; stays null in plain
    * mode, and drawRandomShape then does nothing.
    */
   private Image offscreenImage = null;
   /**
    * Horizontal strip of 16x16 icons; paint cuts one cell from it per label by x offset.
    */
   private Image iconSheet;
   private String[] items;
   /**
    * Index into items of the highlighted row; it wraps at both ends under key navigation and is
    * reset to 0 only by building a new instance.
    */
   private int selectedIndex = 0;
   /**
    * Y offset, relative to the list origin, of the next row while paint runs; after paint it holds
    * the total list height, which the next paint uses as the gradient height.
    */
   private int itemY;

   /**
    * Top of the list below the title bar: two font heights. pointerPressed subtracts the same
    * amount, so the two must stay equal for taps to hit the right row.
    */
   private int listOffsetY;
   /**
    * Selects both the item set and the behaviour of activateItem, paint (title and right soft
    * label) and goBack.
    */
   private byte menuType;

   /**
    * Labels passed to SettingsCanvas; set only for type 4.
    */
   private String[] brushNames;

   private Graphics offscreenGraphics;
   /**
    * Time of the last tap in the list area, used for double-tap activation.
    */
   private long lastPressTime;

   /**
    * Random ARGB gradient colours, fixed for the life of this menu.
    */
   private int gradientStart;

   /**
    * Row pitch for drawing and hit testing; paint may overwrite it with the smaller list font's
    * height for long type 3 lists, and it is never restored.
    */
   private int rowHeight;
   private int gradientEnd;

   public MenuCanvas(byte menuType, Displayable previousScreen, Image documentImage) {
      // Runs the full setup first, then records the screens this menu passes on.
      this(menuType);
      this.previousScreen = previousScreen;
      this.documentImage = documentImage;
   }

   public MenuCanvas(byte menuType) {
      this.setFullScreenMode(true);
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.menuType = menuType;
      this.iconSheet = (new PpmImageCodec()).loadImage(4);
      switch(menuType) {
         case 0:
            this.items = new String[]{Strings.texts[0], Strings.texts[1], Strings.texts[129], Strings.texts[2], Strings.texts[3]};
            break;
         case 1:
            this.items = new String[]{Strings.texts[80], Strings.texts[81], Strings.texts[65], Strings.texts[28]};
            break;
         case 2:
            this.items = new String[]{Strings.texts[0], Strings.texts[1], Strings.texts[56], Strings.texts[129], Strings.texts[2], Strings.texts[3]};
            break;
         // Type 3 builds its list at run time from application state, so the number and order of
         // items vary; this is why activateItem matches labels by text, not by index.
         case 3:
            Vector entries = new Vector();
            entries.addElement(Strings.texts[86]);
            entries.addElement(Strings.texts[142]);
            // The same check is repeated in activateItem, because the state may change while the
            // menu is shown.
            if (AppState.count != 0 && Globals.hasRecentFile) {
               entries.addElement(Strings.texts[47]);
            }

            if (AppState.hasImage) {
               entries.addElement(Strings.texts[82]);
               entries.addElement(Strings.texts[88]);
               entries.addElement(Strings.texts[89]);
               entries.addElement(Strings.texts[87]);
            }

            if (AppState.hasEditableImage) {
               entries.addElement(Strings.texts[83]);
               entries.addElement(Strings.texts[84]);
               entries.addElement(Strings.texts[85]);
               entries.addElement(Strings.texts[90]);
            }

            // Copies the Vector into a String array sized to the number of entries gathered.
            this.items = new String[entries.size()];
            entries.copyInto(this.items);
            break;
         case 4:
            // Type 4 also gets the labels that its settings item passes to SettingsCanvas.
            this.items = new String[]{Strings.texts[65], Strings.texts[110], Strings.texts[152], Strings.texts[92], Strings.texts[91]};
            this.brushNames = new String[]{Strings.texts[66], Strings.texts[10], Strings.texts[67], Strings.texts[14]};
            break;
         case 5:
            this.items = new String[]{Strings.texts[117], Strings.texts[9], Strings.texts[45], Strings.texts[93], Strings.texts[6], Strings.texts[94]};
      }

      this.rowHeight = Globals.font.getHeight() + 2;
      this.listOffsetY = 2 * Globals.font.getHeight();
      if (!Globals.plainMode) {
         // Each colour is packed from a random alpha and three random channels drawn from the
         // shared generator, so every new menu gets a different gradient.
         this.gradientEnd = ImageUtil.packArgb(Math.abs(Globals.random.nextInt()) % 120 + 50, 255 - Globals.random.nextInt() % 90, 255 - Globals.random.nextInt() % 90, 255 - Globals.random.nextInt() % 90);
         this.gradientStart = ImageUtil.packArgb(Math.abs(Globals.random.nextInt()) % 120 + 50, 255 - Globals.random.nextInt() % 90, 255 - Globals.random.nextInt() % 90, 255 - Globals.random.nextInt() % 90);
         // Background below the title and status bars, decorated with random shapes
         this.offscreenImage = Image.createImage(this.canvasWidth, this.canvasHeight - 2 * Globals.font.getHeight());
         this.offscreenGraphics = this.offscreenImage.getGraphics();
         this.offscreenGraphics.setColor(Globals.backgroundColor);
         this.offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.offscreenImage.getHeight());

         // The bound is drawn again on every check, so the number of shapes drawn varies and may
         // be zero.
         for(int i = 0; i < Globals.random.nextInt() % 50; ++i) {
            this.drawRandomShape();
         }
      }

   }

   /**
    * Runs the action for the item at index. For every type but 3 it compares the label against
    * fixed string table entries; where two branches could match, the first one listed wins.
    */
   private void activateItem(int index) {
      String label = this.items[index];
      switch(this.menuType) {
         case 0:
         case 2:
            if (label.equals(Strings.texts[0])) {
               // Passes this menu as the screen to return to.
               PPM.display.setCurrent(new SizeSelectCanvas(this));
            } else if (label.equals(Strings.texts[1])) {
               PPM.display.setCurrent(new FileBrowserCanvas(Globals.lastDirectory));
            } else if (label.equals(Strings.texts[56])) {
               Globals.currentImage = this.documentImage;
               PPM.display.setCurrent(new ExportOptionsCanvas(this.previousScreen));
            } else if (label.equals(Strings.texts[129])) {
               HelpScreen help = new HelpScreen();
               help.open("/lang/help", this, Strings.texts[129]);
               PPM.display.setCurrent(help);
            } else if (label.equals(Strings.texts[2])) {
               PPM.display.setCurrent(new InfoScreen(this));
            } else if (label.equals(Strings.texts[3])) {
               PPM.instance.destroyApp(true);
            }
            break;
         case 1:
            if (label.equals(Strings.texts[80])) {
               // Type 1 is the root for types 2 to 5; each submenu gets this menu and the document
               // image.
               PPM.display.setCurrent(new MenuCanvas((byte)2, this, this.documentImage));
            } else if (label.equals(Strings.texts[81])) {
               PPM.display.setCurrent(new MenuCanvas((byte)3, this, this.documentImage));
            } else if (label.equals(Strings.texts[65])) {
               PPM.display.setCurrent(new MenuCanvas((byte)4, this, this.documentImage));
            } else if (label.equals(Strings.texts[28])) {
               PPM.display.setCurrent(new MenuCanvas((byte)5, this, this.documentImage));
            }
            break;
         case 3:
            if (label.equals(Strings.texts[47])) {
               // If the state has changed since the menu was built, this falls back to the main
               // screen instead of opening the viewer.
               if (AppState.count != 0 && Globals.hasRecentFile) {
                  PPM.display.setCurrent(new ImageViewCanvas(1));
                  return;
               }

               PPM.display.setCurrent(PPM.instance.mainScreen);
               return;
            }

            // This and the entry above leave early, so they skip the switch to the main screen at
            // the end of this case.
            if (label.equals(Strings.texts[85])) {
               PPM.display.setCurrent(new TransparencyScreen(this, (byte)1));
               return;
            }

            if (label.equals(Strings.texts[142])) {
               AppState.newImage();
            } else if (label.equals(Strings.texts[82])) {
               AppState.closeImage();
            } else if (label.equals(Strings.texts[83])) {
               // Only records a command number and raises a flag; nothing in this class carries it
               // out.
               AppState.pendingCommand = 1;
               AppState.commandPending = true;
            } else if (label.equals(Strings.texts[84])) {
               AppState.pendingCommand = 2;
               AppState.commandPending = true;
            } else if (label.equals(Strings.texts[88])) {
               AppState.closeImage();
               PPM.instance.mainScreen.refresh();
            } else if (label.equals(Strings.texts[86])) {
               PPM.instance.mainScreen.refresh();
            } else if (label.equals(Strings.texts[87])) {
               AppState.applyEffect();
            } else if (label.equals(Strings.texts[89])) {
               PPM.instance.mainScreen.reloadImage();
            } else if (label.equals(Strings.texts[90])) {
               AppState.resetImage();
            }

            // Every other type 3 action ends by showing the main screen, including labels that
            // match no branch.
            PPM.display.setCurrent(PPM.instance.mainScreen);
            break;
         case 4:
            if (label.equals(Strings.texts[65])) {
               PPM.display.setCurrent(new ImageEditScreen(this, this.documentImage));
            } else if (label.equals(Strings.texts[91])) {
               PPM.display.setCurrent(new PaletteScreen(1));
            } else if (label.equals(Strings.texts[92])) {
               PPM.display.setCurrent(new SettingsCanvas(PPM.instance.iconSheets, this.brushNames, 2));
            } else if (label.equals(Strings.texts[110])) {
               PPM.display.setCurrent(new TutorialScreen(this));
            } else if (label.equals(Strings.texts[152])) {
               PPM.display.setCurrent(new CreditsScreen(this));
            }
            break;
         case 5:
            if (label.equals(Strings.texts[117])) {
               PPM.display.setCurrent(new FullScreenViewCanvas(this.documentImage));
            } else if (label.equals(Strings.texts[9])) {
               PPM.display.setCurrent(new ColorPickerCanvas());
            } else if (label.equals(Strings.texts[45])) {
               PPM.display.setCurrent(new GradientCanvas());
            } else {
               if (label.equals(Strings.texts[93])) {
                  PPM.display.setCurrent(new ImagePreviewScreen(this.documentImage));
               } else if (label.equals(Strings.texts[6])) {
                  // Only constructs the form; the display is not changed here.
                  new SettingsForm();
               } else if (label.equals(Strings.texts[94])) {
                  PPM.display.setCurrent(new ScaleSettingsCanvas(this.previousScreen, Strings.texts[94], 0));
               }
            }
      }

   }

   /**
    * Full-screen mode is requested again on each paint, before the sizes stored in the fields are
    * used.
    */
   protected final void paint(Graphics g) {
      this.setFullScreenMode(true);
      g.setFont(Globals.font);
      g.setColor(Globals.backgroundColor);
      g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      String title;
      if (!Globals.plainMode) {
         if (this.offscreenImage != null) {
            // The background is shorter than the canvas by two font
            // heights and is centred between the title and status bars.
            g.drawImage(this.offscreenImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         SoftGraphics soft = new SoftGraphics(g, false);
         // Gradient spans the list area, starting at listOffsetY; its height is the list height
         // measured by the previous paint, so on the first paint it is 0.
         ImageUtil.fillGradientRect(soft, this.gradientStart, this.gradientEnd, 0, this.listOffsetY, this.canvasWidth, this.itemY);
      }

      if (this.menuType == 0) {
         if (Globals.theme == 7) {
            title = "С Днём Святого Валентина";
         } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ProPaintMobile. ");
            buffer.append(KeyCodes.version);
            title = buffer.toString();
         }
      } else {
         // Type 1 has no branch and keeps entry 29; types 2 to 5 reuse the label of the type 1
         // item that opens them.
         int titleIndex = 29;
         if (this.menuType == 2) {
            titleIndex = 80;
         } else if (this.menuType == 3) {
            titleIndex = 81;
         } else if (this.menuType == 4) {
            titleIndex = 65;
         } else if (this.menuType == 5) {
            titleIndex = 28;
         }

             title = Strings.texts[titleIndex];
      }

      UiRenderer.drawTitleBar(g, title);
      // The right soft label is entry 3 on the main menu, where back quits, and entry 4 elsewhere.
      UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[this.menuType == 0 ? 3 : 4]);
      // Long lists switch to a smaller font so they fit on screen
      if (this.menuType == 3 && this.items.length > 8) {
         g.setFont(Globals.largeListFont);
         this.rowHeight = Globals.largeListFont.getHeight();
      } else {
         g.setFont(Globals.listFont);
      }

      g.setColor(Globals.textColor);
      // From here on, y is relative to the top of the list, so each row sits at index * rowHeight.
      g.translate(0, this.listOffsetY);
      if (this.items.length > 0) {
         g.setColor(Globals.selectionFill);
         // Highlight sits at selectedIndex * rowHeight, the same formula the loop below uses to
         // find the selected row.
         g.fillRect(-1, this.selectedIndex * this.rowHeight, this.canvasWidth, this.rowHeight - 1);
         if (Globals.theme == 1 && !Globals.plainMode) {
            // Top byte gives the alpha of each colour; the theme 1 overlay is drawn twice with
            // swapped alpha strengths.
            int[] dotColors = new int[]{0x28000000 | Globals.highlightRgb, 0x50000000 | Globals.shadowRgb};
             SoftGraphics dotGraphics = new SoftGraphics(g, false);
            ImageUtil.drawBrushVerticalLines(dotGraphics, dotColors, -1, this.selectedIndex * this.rowHeight, this.canvasWidth, this.rowHeight - 1);
            dotColors = new int[]{0x50000000 | Globals.highlightRgb, 0x1e000000 | Globals.shadowRgb};
             dotGraphics = new SoftGraphics(g, false);
            ImageUtil.drawBrushVerticalLines(dotGraphics, dotColors, -1, this.selectedIndex * this.rowHeight, this.canvasWidth, this.rowHeight - 1);
         }

         g.setColor(Globals.selectionBorder);
         g.drawRect(-1, this.selectedIndex * this.rowHeight - 1, this.canvasWidth, this.rowHeight);
      }

      this.itemY = 0;

      int i;
      // Each row gets an icon and a label at x=18 and moves itemY down by one rowHeight. With
      // rowHeight 14, the third row is at y=28.
      for(i = 0; i < this.items.length; ++i) {
         g.setColor(Globals.itemColor);
         // The selected row is found by its y offset, not by i. Its label is drawn once more, one
         // pixel right and down, in the selected colour, and the colour is then switched so the
         // normal label is drawn over it.
         if (this.itemY == this.selectedIndex * this.rowHeight) {
            g.setColor(Globals.selectedColor);
            g.drawString(this.items[i], 19, this.itemY + 1, 0);
            g.setColor(Globals.idleColor);
         }

         // Entries 9 and 45 share icons[3]; a few others take separate icons anchored to end at
         // x=18; all the rest take a cell from iconSheet.
         if (!this.items[i].equals(Strings.texts[9]) && !this.items[i].equals(Strings.texts[45])) {
            if (this.items[i].equals(Strings.texts[94])) {
               // The icon ends at x=18, where the label starts.
               g.drawImage(PPM.instance.icons[17], 18, this.itemY + 1, Graphics.TOP | Graphics.RIGHT);
            } else if (this.items[i].equals(Strings.texts[91])) {
               g.drawImage(PPM.instance.icons[1], 18, this.itemY + 1, Graphics.TOP | Graphics.RIGHT);
            } else if (this.items[i].equals(Strings.texts[92])) {
               g.drawImage(PPM.instance.iconSheets[0], 18, this.itemY + 1, Graphics.TOP | Graphics.RIGHT);
            } else {
                // Horizontal offset of the 16x16 icon in the icon sheet
                int iconX = 0;
               // Offsets step by 16 per icon. For example, entry 3 gets iconX 64, so the region
               // from x=64 to x=79 of the sheet is drawn. Labels with no branch keep 0.
               if (this.items[i].equals(Strings.texts[1])) {
                  iconX = 16;
               } else if (this.items[i].equals(Strings.texts[56])) {
                  iconX = 32;
               } else if (!this.items[i].equals(Strings.texts[2]) && !this.items[i].equals(Strings.texts[129])) {
                  if (this.items[i].equals(Strings.texts[3])) {
                     iconX = 64;
                  } else if (this.items[i].equals(Strings.texts[28])) {
                     iconX = 80;
                  } else if (this.items[i].equals(Strings.texts[81])) {
                     iconX = 96;
                  } else if (!this.items[i].equals(Strings.texts[65]) && !this.items[i].equals(Strings.texts[110])) {
                     if (this.items[i].equals(Strings.texts[6])) {
                        iconX = 128;
                     }
                  } else {
                     iconX = 112;
                  }
               } else {
                  iconX = 48;
               }

               // Copies a 16x16 cell untransformed to x=1, one pixel below the row top.
               g.drawRegion(this.iconSheet, iconX, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }
         } else {
            g.drawImage(PPM.instance.icons[3], 18, this.itemY + 1, Graphics.TOP | Graphics.RIGHT);
         }

         g.drawString(this.items[i], 18, this.itemY, 0);
         this.itemY += this.rowHeight;
      }

      // Black two-pixel rules above and below the list; itemY now holds the list height.
      g.setColor(0);
      g.fillRect(-1, this.itemY + 1, this.canvasWidth + 1, 2);
      g.fillRect(-1, -2, this.canvasWidth + 1, 2);
      // Undoes the translation so the origin is back where this paint found it.
      g.translate(0, -this.listOffsetY);
   }

   /**
    * Rebuilds the background at the new size, so shapes added by earlier key presses are lost.
    */
   protected final void sizeChanged(int width, int height) {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      if (!Globals.plainMode) {
         // Uses the width and height parameters, while the fields above take the canvas's own
         // getters.
         this.offscreenImage = Image.createImage(width, height - 2 * Globals.font.getHeight());
         this.offscreenGraphics = this.offscreenImage.getGraphics();
         this.offscreenGraphics.setColor(Globals.backgroundColor);
         this.offscreenGraphics.fillRect(0, 0, width, this.offscreenImage.getHeight());

         for(int i = 0; i < Globals.random.nextInt() % 50; ++i) {
            this.drawRandomShape();
         }
      }

      super.sizeChanged(width, height);
   }

   /**
    * Every key press, including ones that do nothing else, adds one more random shape to the
    * background.
    */
   protected final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (!Globals.plainMode) {
         this.drawRandomShape();
      }

      // UP and LEFT move up, DOWN and RIGHT move down. FIRE or the left soft key activates, and
      // the right soft key goes back.
      if (gameAction != UP && gameAction != LEFT) {
         if (gameAction != DOWN && gameAction != RIGHT) {
            if (gameAction == FIRE || keyCode == KeyCodes.leftSoftKey) {
                this.activateItem(this.selectedIndex);
            } else if (keyCode == KeyCodes.rightSoftKey) {
                this.goBack();
            }
         } else {
            ++this.selectedIndex;
            // Wraps past the last item to the first. With 5 items, DOWN on index 4 gives 0.
            if (this.selectedIndex > this.items.length - 1) {
               this.selectedIndex = 0;
            }
         }
      } else {
         --this.selectedIndex;
         // Wraps from the first item to the last. With 5 items, UP on index 0 gives 4.
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.items.length - 1;
         }
      }

      this.repaint();
   }

   protected final void keyRepeated(int keyCode) {
      // Held keys repeat navigation at the device's repeat rate, and each repeat adds a shape too.
      this.keyPressed(keyCode);
   }

   /**
    * On the main menu, back quits the application. Type 1 returns to the main screen.
    */
   private void goBack() {
       switch (this.menuType) {
           case 0:
              PPM.instance.destroyApp(true);
              break;
            case 1:
               PPM.display.setCurrent(PPM.instance.mainScreen);
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               // Submenus build a new type 1 menu rather than returning to previousScreen, so its
               // selection starts at 0 again.
               PPM.display.setCurrent(new MenuCanvas((byte) 1, this, this.documentImage));
               break;
           default:
               break;
       }

   }

   protected final void pointerPressed(int x, int y) {
      int barHeight = UiRenderer.getFontHeight();
      // Taps on the status bar, within two bar heights of the left or right edge, act as the left
      // and right soft keys.
      if (x < 2 * barHeight && y > this.canvasHeight - barHeight) {
         this.activateItem(this.selectedIndex);
      } else if (x > this.canvasWidth - 2 * barHeight && y > this.canvasHeight - barHeight) {
         this.goBack();
      } else {
         int previousIndex = this.selectedIndex;
         // The tap is turned into a list-relative y. For example, with font height 12 (rowHeight
         // 14, offset 24), y=60 gives 36 / 14 = 2, the third item.
         if ((y -= 2 * Globals.font.getHeight()) > 0 && y < this.items.length * this.rowHeight) {
            this.selectedIndex = y / this.rowHeight;
         } else {
            // A tap outside the list keeps the selection and cannot match in the check below.
            previousIndex = -1;
         }

         // A second tap on the same item within 700 ms activates it; a tap beside them does not
         if (System.currentTimeMillis() - this.lastPressTime < 700L && previousIndex == this.selectedIndex) {
            this.activateItem(this.selectedIndex);
         }

         // Updated on every tap in the list area, even one that misses the items.
         this.lastPressTime = System.currentTimeMillis();
         this.repaint();
      }
   }

   /**
    * Adds one random shape to the background image: brush stamps for theme 7, and lines,
    * rectangles or arcs otherwise, chosen by the remainder of a random number.
    */
   private void drawRandomShape() {
      if (this.offscreenImage != null) {
         if (Globals.theme == 7) {
            this.offscreenGraphics.setColor(Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150);
            // Brush index and scale come from small random remainders, and the position is a
            // random remainder less 20 on each axis.
            drawBrush(this.offscreenGraphics, Globals.random.nextInt() % 7, Globals.random.nextInt() % 3, Globals.random.nextInt() % this.canvasWidth - 20, Globals.random.nextInt() % this.canvasHeight - 20);
         } else {
            // Remainders 0 to 3 and 6 draw a line, 4 and 5 a rectangle, 7 an arc; any other value
            // matches no case and draws nothing.
            switch(Globals.random.nextInt() % 8) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 6:
                  this.offscreenGraphics.setColor(Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150);
                  this.offscreenGraphics.drawLine(Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight, Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight);
                  break;
               case 4:
               case 5:
                  this.offscreenGraphics.setColor(Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150);
                  this.offscreenGraphics.drawRect(Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight, Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight);
                  break;
               case 7:
               case 8:
                  this.offscreenGraphics.setColor(Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150, Globals.random.nextInt() % 80 + 150);
                  this.offscreenGraphics.drawArc(Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight, Globals.random.nextInt() % this.canvasWidth, Globals.random.nextInt() % this.canvasHeight, Globals.random.nextInt() % 360, Globals.random.nextInt() % 360);
            }
         }

      }
   }

   // Draws a brush mask from /brushes/<n>.ppb, each set cell as a scale x scale square
   private static void drawBrush(Graphics g, int brush, int scale, int x, int y) {
      try {
         // Resource names are offset by 45; brush 2, for example, reads /brushes/47.ppb.
         InputStream in = Class.class.getResourceAsStream("/brushes/" + String.valueOf(brush + 45) + ".ppb");
         DataInputStream data = new DataInputStream(in);
         // Reads a leading UTF string and ignores it.
         data.readUTF();
         // The first short is the column count and the second the row count; cells are stored
         // column by column.
         byte[][] mask = new byte[data.readShort()][data.readShort()];

         for(int col = 0; col < mask.length; ++col) {
            for(int row = 0; row < mask[0].length; ++row) {
               mask[col][row] = data.readByte();
               // Only cells equal to 1 are painted; each covers a scale x scale square at its grid
               // position from (x, y).
               if (mask[col][row] == 1) {
                  g.fillRect(x + col * scale, y + row * scale, scale, scale);
               }
            }
         }

         // Any read or resource error is swallowed, and squares already painted stay on the image.
         data.close();
      } catch (Exception e) {
      }
   }
}
