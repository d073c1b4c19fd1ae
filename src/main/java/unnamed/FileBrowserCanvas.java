package unnamed;

import Main.PPM;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen file list for currentPath. Everything is drawn into an offscreen buffer and then
 * blitted in one call.
 */
public final class FileBrowserCanvas extends Canvas
{
  private Image                   buffer;

  private Graphics                bufferGraphics;

  private Displayable             parentDisplayable;

  private String               currentPath;

  private FontWidthCache          widthCache;

  /**
   * rowY is the y of the row being drawn. scrollOffset is the y of the selected row
   * below the list top. topIndex is the first visible entry.
   */
  private int rowY, scrollOffset, topIndex, selectedIndex;

  private int canvasHeight;

  private int canvasWidth;

  private int entryCount;
  

  private int padding, rowHeight;

  private int menuSelection;
  
  private String[] entries;

  private int menuWidth, menuHeight, menuX, menuY;

  private Image iconSheet;

  private Image
   folderIcon, imageIcon, fileIcon, ppfIcon, videoIcon;

  private boolean menuOpen;

  private String[] imageExtensions = new String[]
  {
    "gif", "jpeg", "jpg", "bmp", "png", "ico", "wbmp", "bmx", "tga", "psd", "ppm", "pbm", "pgm",
    "swf"
  };

  private String[] videoExtensions = new String[]
  {
    "3gp", "mp4", "mpeg", "wmv"
  };

  private String[] ppfExtensions = new String[]
  {
    "ppf"
  };

  private String[] ppbExtensions = new String[]
  {
    "ppb"
  };

  private String[] apsExtensions = new String[]
  {
    "aps"
  };

  private String[] menuItems;
  
  private int menuRowHeight = Main.Globals.font.getHeight() + 2;
  
  private boolean         fullScreen;

  public FileBrowserCanvas(String dir)
  {
    this.entryCount = 0;
    this.selectedIndex = 0;
    this.topIndex = 0;
    this.rowY = 0;
    this.scrollOffset = 0;
    this.fullScreen = true;
    this.menuOpen = false;
    this.widthCache = FontWidthCache.getInstance(Main.Globals.font);

    // set full screen and alloc buffer
    setFullScreenMode(true);
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    buffer = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = buffer.getGraphics();

    // load icons
    PpmImageCodec codec = new PpmImageCodec();
    // Icons are cut from one sheet. A failure is swallowed and leaves the remaining icons null.
    iconSheet = codec.loadImage(0);
    
    try
    {
      // construct sub images from larger skin image
      imageIcon = Image.createImage(iconSheet, 0, 0, 16, 15, Sprite.TRANS_NONE);
      folderIcon = Image.createImage(iconSheet, 16, 0, 14, 15, Sprite.TRANS_NONE);
      fileIcon = Image.createImage(iconSheet, 30, 0, 13, 15, Sprite.TRANS_NONE);
      videoIcon = Image.createImage(iconSheet, 43, 0, 13, 15, Sprite.TRANS_NONE);
      ppfIcon = Image.createImage(iconSheet, 57, 0, 13, 15, Sprite.TRANS_NONE);
    }
    catch (Exception e)
    {
    }

    

    rowHeight = Main.Globals.font.getHeight() + 2;
    // The list starts one row plus one pixel below the top, leaving room for the title bar.
    padding = rowHeight + 1;

    // set the menu entries
    menuItems = new String[]
    {
                Main.Strings.texts[1], Main.Strings.texts[117], "AniGif->Png",
      Main.Strings.texts[130], Main.Strings.texts[46], Main.Strings.texts[2], Main.Strings.texts[47] };
    
    currentPath = dir;
    reloadEntries();
  }

  /**
   * Picking mode. A menuItems[0] equal to texts[48] acts as the mode flag that buildMenu,
   * openEntry and keyPressed test.
   */
  public FileBrowserCanvas(String dir, Displayable parent)
  {
    this(dir);
    parentDisplayable = parent;

    //set the menu entries for image picking
    menuItems = new String[]
    {
                Main.Strings.texts[48], Main.Strings.texts[153], Main.Strings.texts[126],
      Main.Strings.texts[47] };
  }

  /**
   * Rebuilds the menu for the selected entry. Picking mode always gets the same three items, an
   * empty folder none. Both modes end with texts[47].
   */
  private void buildMenu()
  {
    Vector v = new Vector();

    // Picking mode is recognised only by the first label.
    if(menuItems[0].equals(Main.Strings.texts[48]))
    {
      v.addElement(Main.Strings.texts[48]);
      v.addElement(Main.Strings.texts[153]);
      v.addElement(Main.Strings.texts[126]);
    }
    else if(entryCount>0)
    {
      // open
      v.addElement(Main.Strings.texts[1]);
      
      if(hasExtension(imageExtensions, entries[this.selectedIndex]))
      {
        // show
        v.addElement(Main.Strings.texts[117]);

        // Names starting with "1." also get the texts[124] item.
        if(entries[this.selectedIndex].startsWith("1."))
        {
          v.addElement(Main.Strings.texts[124]);
        }

        // gif entries
        if(entries[this.selectedIndex].toLowerCase().endsWith(".gif"))
        {
          v.addElement("AniGif->Png");
          v.addElement(Main.Strings.texts[130]);
        }
        // psd entries
        if(entries[this.selectedIndex].toLowerCase().endsWith(".psd"))
        {
          v.addElement(Main.Strings.texts[130]);
        }
        // jpeg entries
        if(entries[this.selectedIndex].toLowerCase().endsWith(".jpg")
           || entries[this.selectedIndex].toLowerCase().endsWith(".jpeg"))
        {
          v.addElement(Main.Strings.texts[146]);
        }
        // put in image
        v.addElement(Main.Strings.texts[46]);
      }

      // ppf file selected
      if(hasExtension(ppfExtensions, entries[this.selectedIndex]))
      {
        // show
        v.addElement(Main.Strings.texts[117]);
      }

      // files only, not directories
      if(entries[this.selectedIndex].indexOf("/")==-1)
      {
        // a file
        v.addElement(Main.Strings.texts[2]);
      }
    }

    // and exit
    v.addElement(Main.Strings.texts[47]);

    // copy to object array
    menuItems = new String[v.size()];

    for(int i=0; i<menuItems.length; i++)
    {
      menuItems[i] = (String)v.elementAt(i);
    }
  }

  public final void paint(Graphics g)
  {
    // Reapplied on every paint so the mode chosen with the pound key holds.
    setFullScreenMode(fullScreen);
    Graphics gr = bufferGraphics;

    // clear screen
    gr.setColor(Main.Globals.backgroundColor);
    gr.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

    // if there are one or more entries to show
    // enter here
    if(this.entryCount>0)
    {
      // draw selected entry background
      gr.setColor(Main.Globals.borderColor);
      if(Main.Globals.theme==1 && !Main.Globals.plainMode)
      {
        // Two translucent passes. The top byte of each colour is its alpha, so each pass blends
        // over the background.
        ImageUtil.drawBrushVerticalLines(new SoftGraphics(gr, false),
        new int[]
        {
                    0x28000000 | Main.Globals.highlightRgb,
          0x50000000 | Main.Globals.shadowRgb },
        0, scrollOffset + padding, canvasWidth, rowHeight);
        ImageUtil.drawBrushVerticalLines(new SoftGraphics(gr, false),
        new int[]
        {
                    0x50000000 | Main.Globals.highlightRgb,
          0x1e000000 | Main.Globals.shadowRgb },
        0, scrollOffset + padding, canvasWidth, rowHeight);
      }
      else
      {
        gr.fillRect(0, scrollOffset + padding, canvasWidth, rowHeight);
      }

      gr.setColor(Main.Globals.selectedColor);
      gr.drawRect(0, scrollOffset + rowHeight, canvasWidth, rowHeight);
    }

    this.rowY = 0;
    
    // draw entries
    gr.setFont(Main.Globals.font);

    for(int i=topIndex; i<this.entryCount; i++)
    {
      int color = Main.Globals.textColor;
      // The selected row is found by matching y. scrollOffset therefore has to stay a multiple of
      // rowHeight counted from topIndex.
      if(this.rowY == this.scrollOffset)
      {
        color = Main.Globals.selectedTextColor;
      }

      // directory
      Image icon = this.fileIcon;
      if(entries[i].indexOf("/")!=-1)
      {
        icon = this.folderIcon;
      }
      else
      {
        if(hasExtension(imageExtensions, entries[i]))
        {
          icon = this.imageIcon;
        }
        else if(hasExtension(ppfExtensions, entries[i]))
        {
          icon = this.ppfIcon;
        }
        else if(hasExtension(videoExtensions, entries[i]))
        {
          icon = this.videoIcon;
        }
      }
      // Icon at x=1 and text at x=18 leave a column wide enough for the 16-pixel image icon.
      gr.drawImage(icon, 1, rowY + padding + 1, Graphics.TOP | Graphics.LEFT);
      gr.setColor(color);
      gr.drawString(this.entries[i], 18, rowY + padding,
        Graphics.TOP | Graphics.LEFT);

      // move down 1 row for next entry
      rowY += rowHeight;

      // less space for next row?
      if(rowY > canvasHeight - (padding << 1) - 3)
      {
        // end drawing loop
        break;
      }
    }

    // popup menu
    if(this.menuOpen)
    {
      gr = bufferGraphics;
      gr.setFont(Main.Globals.menuFont);
      this.menuWidth = 0;
      int menuRowY = 0, menuTextY = 0;
      
      // get max width
      for(int i=0; i<this.menuItems.length; i++)
      {
        int len = widthCache.stringWidth(this.menuItems[i]);
        if(len>this.menuWidth)
        {
          this.menuWidth = len;
        }
      }
      // 4 pixels of margin around the widest label.
      this.menuWidth += 4;
      this.menuX = 2;
      this.menuHeight = this.menuItems.length * menuRowHeight;
      // Anchored near the bottom. Example: height 320, menuRowHeight 16 and 5 items give menuY =
      // 320-80-24-5+1 = 212.
      this.menuY = this.canvasHeight - this.menuHeight - this.canvasHeight / 13
        - this.menuItems.length + 1;
      
      for(int i=0; i<this.menuItems.length; i++)
      {
        // The selected row is skipped here and drawn last, so its border sits on top of its
        // neighbours.
        if(i!=menuSelection)
        {
          // Rows step by menuRowHeight-1, so neighbouring borders share one line.
          menuRowY = this.menuY + i *(menuRowHeight - 1);
          gr.setColor(Main.Globals.itemColor);
          gr.fillRect(this.menuX + 1, menuRowY, this.menuWidth - 1, menuRowHeight - 1);
          gr.setColor(Main.Globals.borderColor);
          gr.drawRect(this.menuX + 1, menuRowY, this.menuWidth - 1, menuRowHeight - 1);
          menuTextY = menuRowY + 1;
          gr.setColor(Main.Globals.accentColor);
          gr.drawString(this.menuItems[i], this.menuX + 4, menuTextY, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      menuRowY = this.menuY + this.menuSelection * (menuRowHeight - 1);
      
      // draw selected item
      gr.setColor(Main.Globals.selectedColor);
      gr.fillRect(this.menuX + 1, menuRowY, this.menuWidth - 1, menuRowHeight - 1);
      gr.setColor(Main.Globals.accentColor);
      gr.drawRect(this.menuX + 1, menuRowY, this.menuWidth - 1, menuRowHeight - 1);
      gr.setColor(Main.Globals.highlightTextColor);
      gr.drawString(this.menuItems[this.menuSelection], this.menuX + 4, menuRowY + 1, Graphics.TOP
        | Graphics.LEFT);
    }
    
    // draw title and status
    UiRenderer.drawTitleBar(bufferGraphics,  this.currentPath);
    UiRenderer.drawStatusBar(bufferGraphics, Main.Strings.texts[29], Main.Strings.texts[4]);
    
    // show all by blitting to display graphics
    g.drawImage(buffer, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  protected final void sizeChanged(int w, int h)
  {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // The buffer has to follow the new size, or drawing would be clipped or offset.
    buffer = Image.createImage(w, h);
    bufferGraphics = buffer.getGraphics();
    super.sizeChanged(w, h);
  }

  private void goUp()
  {
    //strip a directory level, or if already on top of the
    //tree, then go to the root
    int i;
    // The search starts at length-2 to skip the trailing slash. "/a/b/" gives index 2 and becomes
    // "/a/". For "/", the search finds nothing.
    if((i = currentPath.lastIndexOf('/', currentPath.length() - 2))!=-1)
    {
      currentPath = currentPath.substring(0, i + 1);
      Main.Globals.lastDirectory = this.currentPath;
      reloadEntries();
      scrollOffset = 0;
      selectedIndex = 0;
      topIndex = 0;
      return;
    }

    //no parent directory left
    this.currentPath = "/";
    scrollOffset = 0;
    selectedIndex = 0;
    topIndex = 0;
  }

  private void openEntry(String entry)
  {
    //directory?
    if(entry.indexOf("/")!=-1)
    {
      // Directory names end with "/", so currentPath stays slash-terminated after the append.
      currentPath += entry;
      Main.Globals.lastDirectory = this.currentPath;
      reloadEntries();
      selectedIndex = 0;
      topIndex = 0;
      scrollOffset = 0;
      return;
    }

    // an image selected?
    if(hasExtension(imageExtensions, entry))
    {
      // nothing is opened while picking
      if(menuItems[0].equals(Main.Strings.texts[48]))
      {
        return;
      }

      Image image = null;
      boolean loadImageFlag = true;
      // swf and gif files go to the animation viewer
      if(entry.toLowerCase().endsWith(".swf"))
      {
        try
        {
          PPM.display.setCurrent(new GifViewerCanvas(this, currentPath + entry, true));
        }
        catch (Exception e)
        {
        }
        loadImageFlag = false;
      }
      else if(entry.toLowerCase().endsWith(".gif"))
      {
        try
        {
          PPM.display.setCurrent(new GifViewerCanvas(this, currentPath + entry, false));
          loadImageFlag = false;
        }
        catch (Exception e)
        {
          // A gif the viewer cannot take falls back to a plain image load.
          loadImageFlag = true;
        }
      }

      // load image as a plain image
      if(loadImageFlag)
      {
        image = FileUtils.loadImage(currentPath, entry);
        // a file that no decoder reads leaves the browser as it is
        if(image==null)
        {
          return;
        }
        // Safe to cut at the last '.', because a matched extension guarantees one.
        PPM.instance.imageName = entry.substring(0, entry.lastIndexOf('.'));
        AppState.openImage(image);
        PPM.display.setCurrent(PPM.instance.mainScreen);
      }
    }
    // or is ppf file selected?
    else if(hasExtension(ppfExtensions, entry) && AppState.image!=null)
    {
      // nothing is opened while picking
      if(menuItems[0].equals(Main.Strings.texts[48]))
      {
        return;
      }

      // choose the slot to load into
      if(Main.Globals.fontData1!=null)
      {
        if(Main.Globals.fontData2==null)
        {
          FileUtils.loadDataSlot(currentPath, entry, 2);
        }
        else if(Main.Globals.fontData3==null)
        {
          FileUtils.loadDataSlot(currentPath, entry, 3);
        }
        else
        {
          FileUtils.loadDataSlot(currentPath, entry, 1);
        }
      }
      else
      {
        FileUtils.loadDataSlot(currentPath, entry, 1);
      }
      // return to image
      PPM.display.setCurrent(PPM.instance.mainScreen);
    }
    // or is aps file selected?
    else if(hasExtension(apsExtensions, entry) && AppState.image!=null)
    {
      // nothing is opened while picking
      if(menuItems[0].equals(Main.Strings.texts[48]))
      {
        return;
      }

      // load the image
      Image image = null;
      ScriptImage si = new ScriptImage(FileUtils.openInput(currentPath + entry));
      image = si.getImage();
      AppState.openImage(image);
      PPM.display.setCurrent(PPM.instance.mainScreen);
    }

    // or is ppb file selected?
    else if(hasExtension(ppbExtensions, entry) && AppState.image!=null)
    {
      // nothing is opened while picking
      if(menuItems[0].equals(Main.Strings.texts[48]))
      {
        return;
      }

      FileUtils.loadTileMap(currentPath, entry);
      // return to image
      PPM.display.setCurrent(PPM.instance.mainScreen);
    }
    // or is video file selected?
    else if(hasExtension(videoExtensions, entry))
    {
      // nothing is opened while picking
      if(menuItems[0].equals(Main.Strings.texts[48]))
      {
        return;
      }

      PPM.display.setCurrent(new VideoPlayerCanvas(this, currentPath + entry));
    }
    // any other file
    else
    {
      HelpScreen hs = new HelpScreen();
      // The viewer gets a file URL built from the slash-terminated path.
      hs.open("file://" + currentPath + entry, this, "null");
      PPM.display.setCurrent(hs);
    }
  }

  /**
   * Menu items are told apart by their label text. If two items had the same label, the first
   * matching branch would win.
   */
  public final void keyPressed(int keyCode)
  {
    int gameAction = getGameAction(keyCode);

    //is menu open?
    if(menuOpen)
    {
      //yes
      if(gameAction==Canvas.UP)
      {
        menuSelection--;

        // Selection wraps at both ends.
        if(menuSelection<0)
        {
          menuSelection = menuItems.length -1;
        }
      }
      else if(gameAction==DOWN)
      {
        menuSelection++;

        if(menuSelection>=menuItems.length)
        {
          menuSelection = 0;
        }
      }
      else if(gameAction==Canvas.FIRE || gameAction==Canvas.RIGHT)
      {
        // select option

        // which option?
        if(menuItems[menuSelection].equals(Main.Strings.texts[1]))
        {
          // open
          menuSelection = 0;
          menuOpen = false;
          this.openEntry(entries[selectedIndex]);
          Main.Globals.lastDirectory = this.currentPath;
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[117]))
        {
          // show
          menuSelection = 0;
          menuOpen = false;
          Image image = null;
          // if an image selected
          if(hasExtension(imageExtensions, entries[selectedIndex]))
          {
            image = FileUtils.loadImage(currentPath, entries[selectedIndex]);
            if(image!=null)
            {
              PPM.display.setCurrent(new FullScreenViewCanvas(image, this));
            }
          }
          // or if a ppf is selected
          if(hasExtension(ppfExtensions, entries[selectedIndex]))
          {
            image = FileUtils.loadTextImage(currentPath, entries[selectedIndex]);
            PPM.display.setCurrent(new FullScreenViewCanvas(image, this));
          }
          Main.Globals.lastDirectory = this.currentPath;
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[146]))
        {
          // open a jpeg with the decoder
          menuSelection = 0;
          menuOpen = false;
          if(hasExtension(imageExtensions, entries[selectedIndex]))
          {
            // nothing is opened while picking
            if(menuItems[0].equals(Main.Strings.texts[48]))
            {
              repaint();
              return;
            }
            Image image = null;
            if(entries[selectedIndex].toLowerCase().endsWith(".jpg")
               || entries[selectedIndex].toLowerCase().endsWith(".jpeg"))
            {
              image = FileUtils.loadDecodedImage(currentPath, entries[selectedIndex]);
              if(image==null)
              {
                repaint();
                return;
              }
              PPM.instance.imageName = entries[selectedIndex].substring(0,
                entries[selectedIndex].lastIndexOf('.'));
              AppState.openImage(image);
              PPM.display.setCurrent(PPM.instance.mainScreen);
            }
          }
          Main.Globals.lastDirectory = this.currentPath;
        }
        else if(menuItems[menuSelection].equals("AniGif->Png"))
        {
          // export the frames of an animated gif
          menuSelection = 0;
          menuOpen = false;
          final String dir = currentPath;
          final String fileName = entries[selectedIndex];
          try
          {
            FileConnection fc = (FileConnection)Connector.open("file://" + dir + fileName,
              Connector.READ);
            InputStream is = fc.openInputStream();
            boolean saveFlag = true;

            // Export is skipped if "<name>.png" exists in lastDirectory (e.g. "a.gif.png"). That
            // directory can differ from currentPath.
            if(FileUtils.fileExists(Main.Globals.lastDirectory + fileName + ".png"))
            {
              saveFlag = !saveFlag;
            }

            if(saveFlag)
            {
              Main.Globals.currentImage = GifExportForm.assembleFrames(is);
              // set the mode
              Main.Globals.formatIndex = 2;
              new ImageExporter(this, fileName);
            }
            fc.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }

          Main.Globals.lastDirectory = this.currentPath;
          // Reloaded so a newly written file shows up in the list.
          this.reloadEntries();
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[130]))
        {
          // convert
          menuSelection = 0;
          menuOpen = false;
          if(entries[selectedIndex].toLowerCase().endsWith(".gif"))
          {
            // gif file
            PPM.display.setCurrent(new ConvertOptionsCanvas(this, currentPath,
              entries[selectedIndex], false));
          }
          else
          {
            // other image
            PPM.display.setCurrent(new ConvertOptionsCanvas(this, currentPath,
              entries[selectedIndex], true));
          }
          this.reloadEntries();
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[124]))
        {
          menuSelection = 0;
          menuOpen = false;
          new GifExportForm(this, currentPath, entries[selectedIndex]);
          this.reloadEntries();
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[46]))
        {
          // put image into the open image
          menuSelection = 0;
          menuOpen = false;
          // if an image selected
          Image image = null;
          if(hasExtension(imageExtensions, entries[selectedIndex]) && AppState.image!=null)
          {
            image = FileUtils.loadImage(currentPath, entries[selectedIndex]);
            if(image!=null)
            {
              AppState.setCurrentImage(image);
              PPM.display.setCurrent(PPM.instance.mainScreen);
            }
          }
          Main.Globals.lastDirectory = this.currentPath;
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[2]))
        {
          menuSelection = 0;
          menuOpen = false;
          new FilePreviewForm(this, currentPath,
            entries[selectedIndex]);
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[47]))
        {
          // close / return
          menuSelection = 0;
          menuOpen = false;
          Main.Globals.lastDirectory = this.currentPath;
          if(menuItems[0].equals(Main.Strings.texts[48]))
          {
            // go back to the form
            PPM.display.setCurrent(this.parentDisplayable);
          }
          // go back to the main screen if there is an image open
          else if(AppState.image!=null)
          {
            // go back to the image
            PPM.display.setCurrent(PPM.instance.mainScreen);
          }
          else
          {
            PPM.display.setCurrent(new MenuCanvas((byte) 0));
          }
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[48]))
        {
          menuSelection = 0;
          menuOpen = false;
          Main.Globals.lastDirectory = this.currentPath;
          PPM.display.setCurrent(new SaveNameScreen(this));
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[153]))
        {
          menuSelection = 0;
          menuOpen = false;
          Main.Globals.lastDirectory = this.currentPath;
          PPM.display.setCurrent(new UploadForm(this));
        }
        else if(menuItems[menuSelection].equals(Main.Strings.texts[126]))
        {
          menuSelection = 0;
          menuOpen = false;
          Main.Globals.lastDirectory = this.currentPath;
          new CreateFolderForm(Main.Strings.texts[126], this, currentPath);
          this.reloadEntries();
        }
      }
      else if(keyCode==Main.KeyCodes.leftSoftKey)
      {
        //toggle the menu
        menuOpen = !menuOpen;
      }
    }
    //only if menu is closed
    else
    {
      if(keyCode==Main.KeyCodes.leftSoftKey)
      {
        //show the menu
        menuOpen = true;
        menuSelection = 0;
        // Opening always starts at the first item of a freshly built menu.
        buildMenu();
      }
      else if(gameAction==Canvas.LEFT || keyCode==Main.KeyCodes.rightSoftKey)
      {
        //go up 1 level
        goUp();
      }
      else
      {
        switch (gameAction)
        {
          case Canvas.UP:
            scrollUp();
            break;
          case Canvas.DOWN:
            scrollDown();
            break;
          case Canvas.FIRE:
          case Canvas.RIGHT:
            if(entryCount>0)
            {
              openEntry(entries[selectedIndex]);
            }
            break;
        }
      }

      // Raw key codes are checked after the game-action handling, so a key that also maps to a
      // game action triggers both.
      switch (keyCode)
      {
        case Canvas.KEY_POUND:
          //toggle fullscreen / normal screen
          fullScreen = !fullScreen;
          setFullScreenMode(fullScreen);
          canvasWidth = getWidth();
          canvasHeight = getHeight();
          // Switching full-screen mode changes the canvas size, so the buffer is remade at the new
          // size.
          buffer = Image.createImage(canvasWidth, canvasHeight);
          bufferGraphics = buffer.getGraphics();
          break;
        case Canvas.KEY_NUM3:
          // go up a lot
          for(int i=0; i<10; i++)
          {
            scrollUp();
          }
          break;
        case Canvas.KEY_NUM9:
          // go down a lot
          for(int i=0; i<10; i++)
          {
            scrollDown();
          }
          break;
      }
    }
    repaint();
  }

  protected final void pointerPressed(int x, int y)
  {
    // Touch regions are two font heights wide and one font height tall, in the bottom corners:
    // left for the menu, right for going up.
    int fontHeight = UiRenderer.getFontHeight();
    if(this.menuOpen)
    {
      if(x<fontHeight * 2 && y>canvasHeight - fontHeight)
      {
        this.menuOpen = !this.menuOpen;
        repaint();
        return;
      }
    }

    // open a menu
    if(x<fontHeight * 2 && y>canvasHeight - fontHeight)
    {
      this.menuOpen = true;
      this.menuSelection = 0;
      buildMenu();
    }
    // go up a level
    else if(x>canvasWidth - fontHeight * 2 && y>canvasHeight - fontHeight)
    {
      goUp();
    }
    repaint();
  }

  public final void keyRepeated(int keyCode)
  {
    // Holding a key repeats its press action, which gives continuous scrolling.
    keyPressed(keyCode);
  }

  private void scrollDown()
  {
    // An empty list ignores scrolling.
    if(entries.length>0)
    {
      //last file -> go to first file
      if(selectedIndex==entries.length - 1)
      {
        scrollOffset = 0;
        selectedIndex = 0;
        topIndex = 0;
        return;
      }
      //near the bottom of the screen?
      else if(selectedIndex>(canvasHeight - (padding << 1)) / rowHeight - 3)
      {
        //yes
        //end scroll?
        if(scrollOffset>=(canvasHeight - (padding << 1)) - (rowHeight << 1))
        {
          // yes
          topIndex++;
          selectedIndex++;
        }
        else
        {
          // no
          selectedIndex++;
          scrollOffset += rowHeight;
        }
      }
      //no
      else
      {
        scrollOffset += rowHeight;
        selectedIndex++;
      }
    }
  }

  private void scrollUp()
  {
    if(entries.length>0)
    {
      // on first file -> jump to last file
      if(selectedIndex==0)
      {
        // Moving up from the first entry wraps to the last and scrolls so it is visible. Example:
        // 20 rows and 30 entries give topIndex 11 and scrollOffset 18*14=252.
        selectedIndex = entries.length - 1;

        //more entries than fit on screen?
        if(entries.length>(canvasHeight - (padding << 1)) / rowHeight)
        {
          //yes -> scroll the list so the last entry is visible
          topIndex = entries.length - (canvasHeight - (padding << 1)) / rowHeight + 1;
          scrollOffset = (entries.length - 1 - topIndex) * rowHeight;
        }
        else
        {
          //no
          scrollOffset = (entries.length - 1) * rowHeight;
        }
        return;
      }
      //on the top row of the screen?
      else if(scrollOffset==0 & selectedIndex>0)
      {
        //yes
        //beginning scroll?
        if(scrollOffset==0)
        {
          //yes
          topIndex--;
          selectedIndex--;
        }
      }
      else
      {
        //no
        if(scrollOffset>0)
        {
          //regular scroll
          scrollOffset -= rowHeight;
          selectedIndex--;
        }
      }
    }
  }

  /**
   * Case-insensitive match on "." plus the extension. A name that is only "png" does not match.
   */
  private static boolean hasExtension(String[] extensions, String name)
  {
    for(int i=0; i<extensions.length; i++)
    {
      if(name.toLowerCase().endsWith("." + extensions[i]))
      {
        return true;
      }
    }
    return false;
  }

  /** Back from a form or a task that changed the folder (a new folder, converted frames). */
  protected void showNotify()
  {
    // The path is taken back from lastDirectory, which the folder form moves into a new folder.
    this.currentPath = Main.Globals.lastDirectory;
    reloadEntries();
    if(selectedIndex >= entryCount)
    {
      selectedIndex = 0;
      topIndex = 0;
      scrollOffset = 0;
    }
  }

  private void reloadEntries()
  {
    // entryCount is kept equal to entries.length. Selection and scroll are not reset here, so
    // callers reset them.
    entries = FileUtils.listDirectory(currentPath);
    entryCount = entries.length;
  }
}
