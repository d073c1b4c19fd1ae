/*
 * Measures text width for a font by caching each character's width in tables split by the
 * character's high byte. getInstance keeps one cache per distinct font, so callers using the same
 * font share its tables.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class FontWidthCache
{
  /**
   * instances and fonts are parallel lists: index i of each belongs together, so both are appended
   * together.
   */
  private static Vector instances = new Vector();
  private static Vector fonts = new Vector();

  private Font   font;
  private byte[][] charWidths;

  public static FontWidthCache getInstance(Font font)
  {
    for(int i=0; i<instances.size(); i++)
    {
      if(((Font)fonts.elementAt(i)).equals(font))
      {
        return (FontWidthCache)instances.elementAt(i);
      }
    }

    fonts.addElement(font);

    FontWidthCache widthCache;
    instances.addElement(widthCache = new FontWidthCache(font));
    return widthCache;
  }

  private FontWidthCache(Font font)
  {
    // one lazily filled table of 256 widths per high byte of a char
    this.font = font;
    this.charWidths = new byte[256][];
    
    for(int i=0; i<256; i++)
    {
      this.charWidths[i] = null;
    }
  }

  public final int charWidth(char character)
  {
    // get upper byte
    int highByte = (character >> 8) & 0xff;
    
    // get lower byte
    int lowByte = character & 0xff;
    
    // For 'A' (0x0041) the row is 0 and the slot 0x41; a row is first allocated when any character
    // in it is measured.
    if(charWidths[highByte] == null)
    {
      charWidths[highByte] = new byte[256];
      
      for(int i=0; i<256; i++)
      {
        // -1 marks a width that has not been measured yet.
        charWidths[highByte][i] = -1;
      }
    }
    
    // not in the width cache?
    if(charWidths[highByte][lowByte] == -1)
    {
      charWidths[highByte][lowByte] = (byte)this.font.charWidth(character);
    }

    return charWidths[highByte][lowByte];
  }

  public final int stringWidth(String str)
  {
    int w = 0;
    int count = str.length();
    
    for(int i=0; i<count; i++)
    {
      // Sums the cached width of each character, so an empty string gives 0.
      w += charWidth(str.charAt(i));
    }
    return w;
  }
}
