/*
 * Static helpers for MIDP lcdui images and for drawing on a SoftGraphics surface. Most image
 * operations copy the whole image into a row-major ARGB int array with getRGB, at index y * width
 * + x. They change that array and return a new image from Image.createRGBImage, so the source
 * image is left as it was. Each int holds alpha in bits 24 to 31, red in 16 to 23, green in 8 to
 * 15 and blue in 0 to 7, and extractChannel and packArgb are the shared helpers for that layout.
 * Resizing has nearest-neighbour, grid-subsampling, bilinear and fixed-point variants, and
 * resizeSafe falls back through them when one throws. The drawing helpers build gradients, brush
 * shapes, checkerboards, thick lines and Bezier curves on top of SoftGraphics calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

  /**
   * Index 0 is alpha, 1 red, 2 green and 3 blue; masking and then shifting right unsigned yields
   * that channel as 0 to 255. Only blendByWeights reads these tables.
   */
  static private int CHANNEL_SHIFTS[] = {24, 16, 8, 0};
  static private int CHANNEL_MASKS[] = {0xff000000, 0x00ff0000, 0x0000ff00, 0x000000ff};

  /**
   * Mode 10 returns an unchanged copy, and mode 0 turns each pixel grey with the truncated mean of
   * its channels, so r=200, g=100, b=0 becomes 100 in all three. Any other mode unpacks and
   * repacks every pixel unchanged. Alpha is kept in every mode, and the result is created with
   * alpha processing on.
   */
  public static Image applyColorMode(Image src, int mode) {
    int[] array = new int[(src.getWidth() * src.getHeight())];
    src.getRGB(array, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());    
    if (mode != 10) {
      for (int k = 0; k < array.length; k++) {
        int a, r, g, b;
        // The unsigned shift keeps alpha in 0 to 255 even when bit 31 is set; the other channels
        // use a signed shift and are then masked to 8 bits.
        a = array[k] >>> 24;	      
        r = (array[k] >> 16) & 0xFF;	      
        g = (array[k] >> 8) & 0xFF;
        b = (array[k]) & 0xFF;		       
        if (mode == 0) {
          r = g = b = (r + g + b) / 3;
        }
        array[k] = (a << 24) | (r << 16) | (g << 8) | b;
      }
    }

    return Image.createRGBImage(array, src.getWidth(), src.getHeight(), true);
  }

  /**
   * Reduces the image to at most targetcolors colours with ColorQuantizer. The result is created
   * without alpha processing, so any translucency is lost. A zero-width image fails at
   * two_dim_pixels[0].
   */
  public static Image remapPixels(Image oldi, int targetcolors) {
    int w, h, pixels[];
    pixels = new int[(w = oldi.getWidth()) * (h = oldi.getHeight())];
    oldi.getRGB(pixels, 0, w, 0, 0, w, h);
    // The quantizer takes a grid indexed [x][y], so the flat row-major buffer is transposed into
    // that shape first.
    int[][] two_dim_pixels = new int[w][h];
    for (int x_count = w; x_count-- > 0;) {
      for (int y = h; y-- > 0;) {
        two_dim_pixels[x_count][y] = pixels[x_count + w * y];
      }
    }

    ColorQuantizer quantizer = new ColorQuantizer();
    // The loop below reads each grid entry as an index into the returned palette, so after
    // quantize returns the grid must hold palette indices rather than colours.
    int[] palette = quantizer.quantize(two_dim_pixels, targetcolors);
    int newWidth = two_dim_pixels.length, newHeight = two_dim_pixels[0].length;
    int[] newPixels = new int[newWidth * newHeight];

    for (int x_count = newWidth; x_count-- > 0;) {
      for (int y_count = newHeight; y_count-- > 0;) {
        newPixels[x_count + newWidth * y_count] =
          palette[two_dim_pixels[x_count][y_count]];
      }
    }

    return Image.createRGBImage(newPixels, oldi.getWidth(), oldi.getHeight(), false);
  }

  /**
   * Takes h in degrees and s and v in 0 to 1, and returns 0xRRGGBB with the alpha byte zero. With
   * s == 0 and a hue other than -1, p, q and t all equal v, so every sector still gives grey.
   */
  public static int hsvToRgb(float h, float s, float v) {
    float r = 0, g = 0, b = 0;
    if (s == 0) {
      // Hue -1 marks grey, as produced by rgbToHsv; v is scaled to 0 to 255 like the channels below.
      if (h == -1) {
        return ((int)(v * 255) << 16) | ((int)(v * 255) << 8) | (int)(v * 255);}}
    // i is the 60-degree sector and f the position within it. For h=90, s=1, v=1: i=1, f=0.5,
    // q=0.5, so r=127, g=255 and b=0, which gives 0x7FFF00.
    int i = (int)(h / 60 % 6);
    float f = (h / 60) - (float)Math.floor(h / 60);
    float p = v * (1 - s);
    float q = v * (1 - f * s);
    float t = (float)(v * (1.0 - s * (1.0 - f)));
    switch (i) {
      case 0: r = v; g = t; b = p; break;
      case 1: r = q; g = v; b = p; break;
      case 2: r = p; g = v; b = t; break;
      case 3: r = p; g = q; b = v; break;
      case 4: r = t; g = p; b = v; break;
      case 5: r = v; g = p; b = q; break;
    }
    return ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | ((int)(b * 255));}

  /**
   * Takes channels in 0 to 255 and fills hsbvals, or a new array when it is null, with hue in
   * degrees, saturation and brightness in 0 to 1. The same array is returned.
   */
  public static float[] rgbToHsv(int r, int g, int b, float[] hsbvals) {
    float max_val, min_val;
    if (hsbvals == null) {
      hsbvals = new float[3];}
    float red = r / 255.0F;
    float green = g / 255.0F;
    float blue = b / 255.0F;
    max_val = red > green ? red : green;
    max_val = blue > max_val ? blue : max_val;
    min_val = red < green ? red : green;
    min_val = blue < min_val ? blue : min_val;
    float hue = 0, saturation, brightness;
    // The conditional assignments run in order and each later match overwrites hue. When blue ties
    // for the maximum, the blue formula wins: (0,0,255) gives 60*0+240 = 240, and (255,0,0) gives
    // 0.
    hue = max_val == min_val ? 0 : hue;
    hue = max_val == red && green >= blue ? 60 * ((green - blue) / (max_val - min_val)) : hue;
    hue = max_val == red && green < blue ? 60 * ((green - blue) / (max_val - min_val)) + 360 : hue;
    hue = max_val == green ? 60 * ((blue - red) / (max_val - min_val)) + 120 : hue;
    hue = max_val == blue ? 60 * ((red - green) / (max_val - min_val)) + 240 : hue;
    saturation = max_val == 0 ? 0 : (max_val - min_val) / max_val;
    brightness = max_val;
    // For grey input the hue lines above divide 0 by 0 and give NaN. Saturation is 0 in that case,
    // so hue becomes -1, the marker that hsvToRgb tests for.
    hue = saturation == 0 ? -1 : hue;
    hsbvals[0] = hue;
    hsbvals[1] = saturation;
    hsbvals[2] = brightness;
    return hsbvals;
  }

  /**
   * 'b' masks directly, and 'a', 'r' and 'g' shift first. Any other character keeps shift 0 and so
   * also returns blue. For 0x80FF4020, 'g' gives 0x40 and 'a' gives 0x80, because the mask drops
   * the sign-extended bits.
   */
  public static int extractChannel(int pixel, char channel) {
    int shift = 0;

	  if (channel == 'b') { return pixel & 255;
	  } else if (channel == 'a') { shift = 24;
	  } else if (channel == 'r') { shift = 16;
	  } else if (channel == 'g') { shift = 8;}
	  return ((pixel >> shift) & 255);}

  /**
   * Packs by shifting 8 bits between each channel, with no masking. (255,16,32,48) gives
   * 0xFF102030, and a channel outside 0 to 255 spills into its neighbour.
   */
  public static int packArgb(int alpha, int red, int green, int blue) {
    return ((((alpha << 8) | red) << 8) | green) << 8 | blue;}


  /**
   * A pixel counts as translucent when its alpha is below 253, so 253 to 255 are treated as
   * opaque. An empty array returns false.
   */
  public static boolean hasTranslucentPixels(int[] pixels) {
    for (int l = 0; l < pixels.length; l++) {
	    if (extractChannel(pixels[l], 'a') < 253) { return true;} }
    return false;}

  /**
   * Copies the whole image to change one pixel. Only the flat index y * width + x is checked, by
   * the array itself, so x = width, y = 0 writes pixel (0,1), and an index outside the buffer
   * throws ArrayIndexOutOfBoundsException.
   */
  public static Image setPixel(Image img, int x, int y, int color) {
    int width = img.getWidth(), height = img.getHeight();
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    pixels[y * width + x] = color;
    return Image.createRGBImage(pixels, width, height, true);}

  /**
   * Adds amount to each pixel's alpha and clamps the sum to 0 to 255; colour bits are kept. Alpha
   * 200 with amount 100 becomes 255, and with amount -250 it becomes 0.
   */
  public static Image adjustAlpha(Image img, int amount) {
    int width = img.getWidth(), height = img.getHeight();
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int l = 0; l < pixels.length; l++) {
	    int alpha, color;
	    alpha = (color = pixels[l]) >>> 24;
	    alpha += amount;
	    if (alpha > 255) { alpha = 255;
	    } else if (alpha < 0) { alpha = 0;}
	    // Shifts bind tighter than &, and & binds tighter than |, so this is (alpha << 24) |
	    // (color & 0xFFFFFF).
	    pixels[l] = alpha << 24 | color & 0xFFFFFF;}
    return Image.createRGBImage(pixels, width, height, true);}

  /**
   * Reads one pixel through a 1x1 getRGB region and returns its ARGB value.
   */
  public static int getPixel(Image img, int x, int y) {
    int[] buffer = new int[1];
    img.getRGB(buffer, 0, img.getWidth(), x, y, 1, 1);
    return buffer[0];}

  /**
   * Row-major lookup in a buffer laid out the way getRGB fills it.
   */
  public static int indexPixel(int pixels[], int width, int x, int y) {
	  return pixels[width * y + x];}

  /**
   * The a, r, g and b parameters are overwritten and serve only as scratch, so the values passed
   * in are never read. Pixels whose RGB exactly equals the key become 0, which is transparent
   * black.
   */
  public static Image makeKeyColorTransparent(Image img, int a, int r, int g, int b, int keyRed, int keyGreen, int keyBlue) {
    int width = img.getWidth(), height = img.getHeight();
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int l = 0; l < pixels.length; l++) {
	    // Pixels that are already fully transparent are skipped, so their RGB is never compared.
	    if ((a = pixels[l] >>> 24) != 0) {
        r = (pixels[l] >> 16) & 255;
        g = (pixels[l] >> 8) & 255;
        b = pixels[l] & 255;
        if (r == keyRed && g == keyGreen && b == keyBlue) { pixels[l] = 0;}}}
    return Image.createRGBImage(pixels, width, height, true);}

  /**
   * Replaces every pixel's alpha with translucency and keeps RGB. Only the low 8 bits of the value
   * survive the shift into an int, so 256 gives alpha 0.
   */
  public static Image setTranslucency(Image img, int translucency) {
    int[] pixels = new int[img.getWidth() * img.getHeight()];
    img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    for (int l = 0; l < pixels.length; l++) {
      pixels[l] = (translucency) << 24 | ((pixels[l] >> 16) & 255) << 16 | ((pixels[l] >> 8) & 255) << 8 | pixels[l] & 255;}
    return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);}

  /**
   * Same alpha replacement as setTranslucency, but done in place on the caller's array, and that
   * same array is returned.
   */
  public static int[] setAlphaChannel(int[] pixels, int alpha) {
    for (int l = 0; l < pixels.length; l++) {
      pixels[l] = alpha << 24 | ((pixels[l] >> 16) & 255) << 16 | ((pixels[l] >> 8) & 255) << 8 | pixels[l] & 255;}
    return pixels;}

  /**
   * Matches on RGB only, ignoring the alpha of both match and pixel, and rewrites the alpha of
   * matching pixels in place.
   */
  public static int[] replaceColor(int[] pixels, int match, int alpha) {
    int matchRed = extractChannel(match, 'r');
    int matchGreen = extractChannel(match, 'g');
    int matchBlue = extractChannel(match, 'b');
    for (int l = 0; l < pixels.length; l++) {
	    int red = (pixels[l] >> 16) & 255;
	    int green = (pixels[l] >> 8) & 255;
	    int blue = pixels[l] & 255;
	    if (red == matchRed && green == matchGreen && blue == matchBlue) {
        pixels[l] = alpha << 24 | red << 16 | green << 8 | blue;}}
    return pixels;}

  // Swaps the two pixel values, using a temporary placeholder value
  public static Image swapColors(Image img, int color1, int color2) {
    int[] pixels = new int[img.getWidth() * img.getHeight()];
    img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    // The placeholder is transparent with RGB 101, 102, 103. The three passes must run in this
    // order, because mapping color2 to color1 first would merge the two colours. Matching compares
    // full ARGB, so a pixel that already equals the placeholder ends up as color2.
    int placeholder = packArgb(0, 101, 102, 103);
    pixels = replaceValue(pixels, color1, placeholder);
    pixels = replaceValue(pixels, color2, color1);
    pixels = replaceValue(pixels, placeholder, color2);
    return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);}

  /**
   * Compares the full 32-bit value, alpha included, and edits the array in place.
   */
  private static int[] replaceValue(int[] pixels, int target, int replacement) {
    for (int l = 0; l < pixels.length; l++) {
	    if (pixels[l] == target) { pixels[l] = replacement;}}
    return pixels;}

  /**
   * Nearest-point resampling with integer stepping only. newWidth and newHeight must be positive,
   * or the modulo throws ArithmeticException.
   */
  private static Image subsampleGrid(Image src, int newWidth, int newHeight, boolean isTransparency) {
	  int[] pixels = new int[src.getHeight() * src.getWidth()];
	  src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
	  int[] target = new int[newWidth * newHeight];
	  // accWidth and accHeight spread the remainders evenly. For width 10 to 4, the step is 2 with
	  // remainder 2, and the columns taken are 0, 2, 5 and 7. One row pass adds exactly newWidth *
	  // (w / newWidth) + w % newWidth, which is one source row.
	  int accHeight = 0, accWidth = 0;
	  int deltaHeight = src.getHeight() % newHeight;
	  int deltaWidth = (src.getWidth()) % newWidth; 
	  int srcPtr = 0, destPtr = 0; 
	  // After each row pass has advanced one row, this adds the rest of the h / newHeight rows.
	  // When enlarging, that ratio is 0, so offset is -width and the same source row is repeated.
	  int offset = (src.getHeight() / newHeight) * src.getWidth() - src.getWidth(); 

	  int x = 0, y = newHeight; 
	  while (y > 0) {
	    x = newWidth; 
	    accWidth = 0;
	    while (x > 0) {
	      target[destPtr++] = pixels[srcPtr];
	      srcPtr += src.getWidth() / newWidth; 
	      accWidth += deltaWidth;
	      if (accWidth >= newWidth) {
          accWidth -= newWidth; 
          srcPtr++;}
        x--;}
	    srcPtr += offset; 
	    
	    accHeight += deltaHeight;
	    if (accHeight >= newHeight) {
        accHeight -= newHeight; 
        srcPtr += src.getWidth();}
	    y--;}
	  
	  return Image.createRGBImage(target, newWidth, newHeight, isTransparency);}

  /**
   * Method 0 is nearest neighbour, method 1 is resizeBilinear, and any other value returns src. An
   * exception also returns src. The nearest-neighbour output is opaque.
   */
  public static Image resizeImage(Image src, int newWidth, int newHeight, byte method) {
    Image retval = src;
    int newPixels[];
    int width;
    int height;		
    int oldPixels[];

    try {
      if (method == 0) {
        width = src.getWidth();
        height = src.getHeight();		
        oldPixels = new int[width * height];
        src.getRGB(oldPixels, 0, width, 0, 0, width, src.getHeight());
        newPixels = new int[newWidth * newHeight];
        double x_ratio = width / (double) newWidth;
        double y_ratio = height / (double) newHeight;
        double px;
        for (int i1 = 0; i1 < newHeight; i1++) {
          for (int j1 = 0; j1 < newWidth; j1++) {
            px = Math.floor(j1 * x_ratio);
            // The source pixel is (floor(j * x_ratio), floor(i * y_ratio)). Halving width 4 to 2
            // gives x_ratio 2, so output column 1 reads source column 2.
            newPixels[(i1 * newWidth) + j1] = oldPixels[(int) ((Math.floor(i1 * y_ratio) * width) + px)];
          }
        }
        retval = Image.createRGBImage(newPixels, newWidth, newHeight, false);
      } else if (method == 1) {
        retval = resizeBilinear(src, newWidth, newHeight);
      }
    } catch (Exception exi) {}

    return retval;
  }

  /**
   * Draws one output row at a time into a new mutable image, with a precomputed column map and
   * source row y * height / newHeight. In soft mode it uses subsampleGrid instead. If either path
   * throws, it tries subsampleGrid without alpha, then resizeBilinear, and finally returns src.
   */
  public static Image resizeSafe(Image src, int newWidth, int newHeight) {
    Image retval = src;
    int pointCount;
    int width;
    int height;
    int pixels[];
    int xpoints[];
    int err;

    try {
      if (!AppState.softMode) {
        width = src.getWidth();
        height = src.getHeight();
        Image newImg;
        Graphics g;		
        g = (newImg = Image.createImage(newWidth, newHeight)).getGraphics();
        pixels = new int[width];
        xpoints = new int[newWidth];
        pointCount = 0;
        // Bresenham-style column map. err starts at minus half the width, and xpoints[0] stays 0.
        // For width 6 and newWidth 3 the map is {0, 1, 3}, and the loop stops once newWidth
        // entries are set.
        err = -(width >> 1);
        for (int k = 0; k < width; k++) {
          if (((err += newWidth) << 1) >= width) {
            if (++pointCount == newWidth) { break;}
            xpoints[pointCount] = k;
            err -= width;}}
        for (int y = 0; y < newHeight; y++) {
          src.getRGB(pixels, 0, width, 0, y * height / newHeight, width, 1);
          // Compacting in place left to right is possible while shrinking, because each xpoints[k]
          // is at least k. The buffer has width entries, so a newWidth larger than width throws
          // and the fallback chain runs.
          for (int k = 1; k < newWidth; k++) {
            pixels[k] = pixels[xpoints[k]];
          }
          g.drawRGB(pixels, 0, newWidth, 0, y, newWidth, 1, false);
        }
        retval = newImg;
      } else { retval = subsampleGrid(src, newWidth, newHeight, true);}
    } catch (Exception exi) {
      // First fallback: the same grid sampler, creating the image without alpha processing.
      try {
        retval = subsampleGrid(src, newWidth, newHeight, false);
      } catch (Exception exi2) {
        try {
          retval = resizeBilinear(src, newWidth, newHeight);
        } catch (Exception exi3) {
          retval = src;
        }
      }
    }

    return retval;
  }

  /**
   * Bilinear resize that mixes each output pixel from its four nearest source pixels. Alpha is
   * dropped and every output pixel is opaque.
   */
  private static Image resizeBilinear(Image oldi, int newWidth, int newHeight) {
    int oldWidth, oldHeight;
    oldWidth = oldi.getWidth();
    oldHeight = oldi.getHeight();		
    int[] oldPixels = new int[oldWidth * oldHeight];
    oldi.getRGB(oldPixels, 0, oldWidth, 0, 0, oldWidth, oldHeight);
    int[] pixels = new int[newWidth * newHeight];

    // Using oldWidth - 1 keeps x below oldWidth - 1, so the neighbours at x + 1 and y + 1 stay
    // inside the source. For 5 to 2, the ratio is 2, and output column 1 samples x = 2 with x_diff
    // 0.
    float x_ratio = ((float) (oldWidth - 1)) / newWidth;
    float y_ratio = ((float) (oldHeight - 1)) / newHeight;
    int x, y;
    float x_diff, y_diff, blue, red, green;
    int offset = 0;
    int offset2;
    for (int i = 0; i < newHeight; i++) {
      for (int j = 0; j < newWidth; j++) {
        x = (int) (x_ratio * j);
        y = (int) (y_ratio * i);
        x_diff = (x_ratio * j) - x;
        y_diff = (y_ratio * i) - y;
        offset2 = (y * oldWidth) + x;
        int a = oldPixels[offset2];
        int b = oldPixels[offset2 + 1];
        int c = oldPixels[offset2 + oldWidth];
        int d = oldPixels[offset2 + oldWidth + 1];
        // The four weights add up to 1. With x_diff 0.25, y_diff 0, a red of 100 and b red of 200,
        // the result is 0.75*100 + 0.25*200 = 125.
        red = ((a >> 16) & 0xff) * (1 - x_diff) * (1 - y_diff)
          + ((b >> 16) & 0xff) * (x_diff) * (1 - y_diff)
          + ((c >> 16) & 0xff) * (y_diff) * (1 - x_diff)
          + ((d >> 16) & 0xff) * (x_diff * y_diff);

        green = ((a >> 8) & 0xff) * (1 - x_diff) * (1 - y_diff)
          + ((b >> 8) & 0xff) * (x_diff) * (1 - y_diff)
          + ((c >> 8) & 0xff) * (y_diff) * (1 - x_diff)
          + ((d >> 8) & 0xff) * (x_diff * y_diff);

        blue = (a & 0xff) * (1 - x_diff) * (1 - y_diff)
          + (b & 0xff) * (x_diff) * (1 - y_diff)
          + (c & 0xff) * (y_diff) * (1 - x_diff)
          + (d & 0xff) * (x_diff * y_diff);
        // Alpha is forced to 0xff. Each channel is truncated to int and masked into place.
        pixels[offset++] =
          0xff000000
          | ((((int) red) << 16) & 0xff0000)
          | ((((int) green) << 8) & 0xff00) 
          | ((int) blue);
      }
    }

    return Image.createRGBImage(pixels, newWidth, newHeight, false);
  }

  /**
   * Bilinear resize with 8.8 fixed-point steps. Alpha is dropped, and the result is created
   * opaque.
   */
  public static Image resizeSmooth(Image image, int w1, int h1) {
    if (image == null) { return null;}
    int h = image.getHeight();
    int w = image.getWidth();
    // Output width is derived from the height ratio so the aspect ratio is kept; w1 is not read.
    // For a 300x200 source and h1 = 100 this gives scaledWidth = 150.
    int scaledWidth = w * h1 / h; 
    // div is source pixels per output pixel, times 256. For h=200 and h1=100 it is 512, so output
    // x=3 gives x1 = 1536 >> 8 = 6 with fraction xf = 0. The same div steps both axes.
    int div = (h << 8) / h1; 
    int wh = scaledWidth * h1; 
    int[] pix = {};
    try {
	    int[] old = new int[w * h];
	    pix = new int[wh];
	    image.getRGB(old, 0, w, 0, 0, w, h); 
	    int x1, y1, xf, yf, xc, yc;
	    for (int y = 0; y < h1; y++) {
        for (int x = 0; x < scaledWidth; x++) {
          y1 = y * div >> 8;
          y1 = minValue(y1, h); 
          // xf and yf are the 0 to 255 fractions left after the integer source position is taken
          // out.
          yf = (y * div) - (y1 << 8); 
          x1 = x * div >> 8;
          x1 = minValue(x1, w);
          xf = (x * div) - (x1 << 8);
          xc = minValue(x1 + 1, w - 1);
          yc = minValue(y1 + 1, h - 1);
          int c1 = old[x1 + (y1 * w)];
          int c2 = old[xc + (y1 * w)];
          int c3 = old[x1 + (yc * w)];
          int c4 = old[xc + (yc * w)];
            int shift = 0;
            // Blue (shift 0), green (8) and red (16) are added in turn. Each term is at most 255 *
            // 255 * 255 / (255 * 255) = 255, so no channel carries into the next.
            pix[x + (y * scaledWidth)] = 0; 
            do {
              pix[x + (y * scaledWidth)] += 
                (((c1 >> shift) & 255) * (255 - xf)   * (255 - yf)
                 + ((c2 >> shift) & 255) *    xf   * (255 - yf)
                 + ((c3 >> shift) & 255) * (255 - xf) *  yf
                 + ((c4 >> shift) & 255) *    xf   *  yf)
                / (255 * 255)
                << shift;
            } while ((shift = shift + 8) <= 16);
        }	
      } 
    } catch (Throwable e) { }
    return Image.createRGBImage(pix, scaledWidth, h1, false);
  }

  /**
   * Passes tolerance before includeBorder, which is the parameter order of FloodFill.floodFill.
   */
  public static Image floodFill(Image src, int x, int y, int fillColor, int borderColor, boolean includeBorder, int tolerance) {
    Image dest = src;
    try {
      dest = new FloodFill().floodFill(src, x, y, fillColor, borderColor, tolerance, includeBorder);
      // Collects garbage right after the fill to recover the filler's temporary buffers.
      // A failure returns the source image.
      System.gc();
    } catch (Exception exi) {}
    return dest;
  }

  /**
   * Draws one horizontal line per row, with each channel interpolated linearly from topColor on
   * the first row to bottomColor on the last.
   */
  public static void fillGradientRect(SoftGraphics g, int topColor, int bottomColor, int x, int y, int w, int h) {	
    int alpha1, alpha2, red1, red2, green1, green2, blue1, blue2;
    boolean transparent;
    alpha1 = extractChannel(topColor, 'a');
    alpha2 = extractChannel(bottomColor, 'a');
    red1 = extractChannel(topColor, 'r');
    red2 = extractChannel(bottomColor, 'r');
    green1 = extractChannel(topColor, 'g'); 
    green2 = extractChannel(bottomColor, 'g');
    blue1 = extractChannel(topColor, 'b');
    blue2 = extractChannel(bottomColor, 'b');
    transparent = true;
    // Alpha above 252 in both colours counts as opaque and is drawn with setColorRgb. Otherwise
    // alpha is interpolated as well and passed as a packed ARGB colour.
    if (alpha1 > 252 && alpha2 > 252) {
      transparent = false;}
    try {
      for (int row = y, end = h + y; row < end; row++) {
        // At row y the formula gives red1 and at row end - 1 it gives red2. For h=5, 0 to 100
        // gives 0, 25, 50, 75, 100. With h=1 the divisor is 0, and the ArithmeticException is
        // caught with nothing drawn.
        int r = red1 + ((row - end + 1) * (red2 - red1)) / (end - y - 1) + (red2 - red1);
        int gr = green1 + ((row - end + 1) * (green2 - green1)) / (end - y - 1) + (green2 - green1);
        int b = blue1 + ((row - end + 1) * (blue2 - blue1)) / (end - y - 1) + (blue2 - blue1);
        if (transparent) {
          drawLine(packArgb(alpha1 + ((row - end + 1) * (alpha2 - alpha1)) / (end - y - 1) + (alpha2 - alpha1), r, gr, b), x, row, x + w - 1, row, g);
        } else {
          g.setColorRgb(r, gr, b);
          g.drawLine(x, row, x + w - 1, row);
        }
      }
    } catch (Exception exi) {}
  }

  /**
   * Draws one full-height line per column. The gradient is built for width steps and queried with
   * width at the left column down to 1 at the right.
   */
  public static void drawBrushVerticalLines(SoftGraphics g, int[] colors, int x, int y, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width);
    int x2 = width + x, y2 = height + y;
    for (; x < x2; x++) {
      drawLine(colorQueue.getColor(x2 - x), x, y, x, y2 - 1, g);}}

  /**
   * Same as the vertical version, but with one full-width line per row, from index height at the
   * top down to 1 at the bottom.
   */
  public static void drawBrushHorizontalLines(SoftGraphics g, int[] colors, int x, int y, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(height);
    int x2 = width + x, y2 = height + y;
    for (; y < y2; y++) {
      drawLine(colorQueue.getColor(y2 - y), x, y, x2 - 1, y, g);}}

  /**
   * Fills nested ellipses, each 2 pixels smaller and moved 1 pixel right and down, coloured by the
   * larger dimension. 10x6 draws 10x6, 8x4 and 6x2, and stops once either size reaches 0.
   */
  public static void drawBrushCircles(SoftGraphics g, int[] colors, int x, int y, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width > height ? width : height);
    while (width > 0 && height > 0) {
	    g.setColor(colorQueue.getColor(width > height ? width : height));
	    g.fillArc(x, y, width, height, 0, 360);
	    width -= 2;
	    height -= 2;
	    x++;
	    y++;}}

  /**
   * Same nesting as drawBrushCircles, with filled rectangles.
   */
  public static void drawBrushRects(SoftGraphics g, int[] colors, int px, int py, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width > height ? width : height);
    while (width > 0 && height > 0) {
      g.setColor(colorQueue.getColor(width > height ? width : height));
      g.fillRect(px, py, width, height);
      width -= 2;
      height -= 2;
      px++;
      py++;}}

  /**
   * Only width shrinks while x and y both advance, so ellipses of constant height move down and
   * right, coloured by width.
   */
  public static void drawBrushDiagonal(SoftGraphics g, int[] colors, int x, int y, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width > height ? width : height);
    while (width > 0 && height > 0) {
	    g.setColor(colorQueue.getColor(width));
	    g.fillArc(x, y, width, height, 0, 360);
	    width -= 2;
	    x++;
	    y++;}}

  /**
   * Width shrinks by 2 and px moves right by 1 while py and height stay fixed, so the ellipses
   * narrow about the centre.
   */
  public static void drawBrushVertical(SoftGraphics g, int[] colors, int px, int py, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width);
    while (width > 0 && height > 0) {
      g.setColor(colorQueue.getColor(width));
      g.fillArc(px, py, width, height, 0, 360);
      width -= 2;
      px++;}}

  /**
   * Height shrinks by 2 per step and y moves down 1, so the ellipses flatten about the horizontal
   * centre line.
   */
  public static void drawBrushHorizontal(SoftGraphics g, int[] colors, int x, int y, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(height);
    for (; height > 0; height -= 2) {
      g.setColor(colorQueue.getColor(height));
      g.fillArc(x, y, width, height, 0, 360);
      y++;}}

  /**
   * Narrows filled rectangles from both sides by 1 pixel each step. The loop tests only width, so
   * height is drawn as given.
   */
  public static void drawBrushColumns(SoftGraphics g, int[] colors, int px, int py, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(width);
    while (width > 0) {
      g.setColor(colorQueue.getColor(width));
      g.fillRect(px, py, width, height);
      width -= 2;
      px++;}}

  /**
   * Shortens filled rectangles from top and bottom by 1 pixel each step. The loop tests only
   * height.
   */
  public static void drawBrushRows(SoftGraphics g, int[] colors, int px, int py, int width, int height) {
    ColorGradient colorQueue = new ColorGradient();
    for (int k = 0; k < colors.length; k++) {
      colorQueue.addPoint(colors[k]);}
    colorQueue.buildGradient(height);
    while (height > 0) {
      g.setColor(colorQueue.getColor(height));
      g.fillRect(px, py, width, height);
      height -= 2;
      py++;}}

  /**
   * Builds a width * height buffer filled with one ARGB value and draws it with alpha processing
   * on. Memory grows with the area, and the channels are not masked before packing.
   */
  public static void fillArgbRect(Graphics g, int a, int r, int gr, int b, int x, int y, int width, int height) {
    int[] pixels = new int[width * height];
	  int l = 0;
	  while (l < pixels.length) { pixels[l++] = (a << 24) | (r << 16) | (gr << 8) | b;}
	  g.drawRGB(pixels, 0, width, x, y, width, height, true);}

  /**
   * Translucent colours, meaning alpha below 253, and soft mode go through an ARGB buffer and
   * drawRgb. Opaque colours use fillRect. The colour is set on g in both cases.
   */
  public static void drawColoredRect(SoftGraphics g, int color, int x, int y, int width, int height) {
    g.setColor(color);
    if (g.softMode || hasTranslucentPixels(new int[] {color})) {
      int[] pixels = new int[width * height];
      int l = 0;
      while (l < pixels.length) { pixels[l++] = color;}
      g.drawRgb(pixels, 0, width, x, y, width, height, true);
    } else { g.fillRect(x, y, width, height);}}

  /**
   * Draws squares clipped to the rectangle and restores the previous clip afterwards. A null
   * colors array means opaque black and white.
   */
  public static void drawCheckerboard(SoftGraphics g, int x, int y, int w, int h, int sqsize, int[] colors) {
	  int matrixWidth, matrixHeight, xOrig, yOrig, oldClipX, oldClipY, oldClipW, oldClipH;
	  if (colors == null) { colors = new int[] {0xff000000, 0xffffffff};}
	  boolean hasTranslucentPixels = hasTranslucentPixels(colors);
	  oldClipX = g.getClipX();
	  oldClipY = g.getClipY();
	  oldClipW = g.getClipWidth();
	  oldClipH = g.getClipHeight();
	  g.setClip(x, y, w, h);
	  // When both colours are opaque, colour 0 is painted once as the background, and only colour
	  // 1 squares are drawn on top; otherwise each square is drawn in its own colour.
	  boolean background = !hasTranslucentPixels && !g.softMode;
	  if (background) {g.setColor(colors[0]); g.fillRect(x, y, w, h);}
	  //  pads the area so that partial squares on the edges are covered
	  if ((w / sqsize) * sqsize != w) {w += sqsize;}
	  if ((h / sqsize) * sqsize != h) {h += sqsize;}
	  matrixWidth = ((w / sqsize) + 1); 
	  matrixHeight = ((h / sqsize) + 1); 
	  // The grid starts one square before x and y, and the square at (x, y) has i=j=1, so it gets
	  // colour 0. For w=25 and sqsize 10, w is padded to 35, and 4 columns cover x-10 to x+30.
	  xOrig = (x - (sqsize));
	  yOrig = (y - (sqsize));
	  for (int j = 0; j < matrixHeight; j++) { 
	    for (int i = 0; i < matrixWidth; i++) { 
	      // With a background already painted, only the odd squares are drawn; otherwise every
	      // square is drawn.
	      if ((i + j) % 2 == 1 || !background) {
	        g.setColor(colors[(i + j) % 2]);
	        g.fillRect(xOrig + i * sqsize, 
	                   yOrig + j * sqsize, 
	                   sqsize, 
	                   sqsize);}}}
	  g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);}

  /**
   * Leaves g's colour set to color.
   */
  public static void drawLine(int color, int x1, int y1, int x2, int y2, SoftGraphics g) {
	  g.setColor(color);
	  g.drawLine(x1, y1, x2, y2);}

  /**
   * Only pixels exactly equal to keyColor change. Each one takes a blend of startColor and
   * endColor by its position along (dx, dy) measured from the image origin, and the result is
   * created with alpha processing on.
   */
  public static Image blendByWeights(Image image, int keyColor, int x0, int y0, int dx, int dy, int startColor, int endColor) {
    int width = image.getWidth(), height = image.getHeight(), pixels[] = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    int x, y, d0, d1;
    x = dx;
    y = dy;
    // d0 is always 0, and d1 is dx*dx + dy*dy, the projection of (dx, dy) onto itself.
    d0 = x * 0 + y * 0;
    d1 = dx * x + dy * y;
    int colors[] = {startColor, endColor};
    double weights[] = new double[2];
    for(int h = 0; h < height; h++) {
	    for(int w = 0; w < width; w++) {
        if(pixels[h * width + w] != keyColor) {
          continue;}
        // projection of the pixel onto the gradient direction
        double d = w * x + h * y;
        // The weights are linear and add up to 1. They go outside 0 to 1 past either end, and the
        // clamp below catches that.
        weights[0] = (d1 - d) / (d1 - d0);
        weights[1] = (d - d0) / (d1 - d0);
        double res_alpha = 0.0, res_red = 0.0, res_green = 0.0, res_blue = 0.0;
	      for(int i = 0; i < weights.length; i++) {
          // Colours are mixed weighted by their alpha and then divided back by the total alpha.
          // For dx=10 and dy=0, a pixel at w=5 mixing opaque red and opaque blue gives 255, 127,
          // 0, 127.
          double alpha = weights[i] * ((colors[i] & CHANNEL_MASKS[0]) >>> CHANNEL_SHIFTS[0]) / 255.0;
          res_alpha += alpha;
          res_red += ((colors[i] & CHANNEL_MASKS[1]) >>> CHANNEL_SHIFTS[1]) * alpha / 255.0;
          res_green += ((colors[i] & CHANNEL_MASKS[2]) >>> CHANNEL_SHIFTS[2]) * alpha / 255.0;
          res_blue += ((colors[i] & CHANNEL_MASKS[3]) >>> CHANNEL_SHIFTS[3]) * alpha / 255.0;}
	      // A total alpha of zero or less gives transparent black, which also avoids dividing by
	      // zero.
	      pixels[h * width + w] = res_alpha <= 0.0 ? packArgb(0, 0, 0, 0)
          : packArgb(
            clampChannel(0, 256, res_alpha * 255),
            clampChannel(0, 256, (res_red / res_alpha) * 255),
            clampChannel(0, 256, (res_green / res_alpha) * 255),
            clampChannel(0, 256, (res_blue / res_alpha) * 255));}}
    return Image.createRGBImage(pixels, width, height, true);}

  /**
   * Truncates toward zero, then clamps to min up to max - 1. With 0 and 256, 300.7 becomes 255 and
   * -3.2 becomes 0.
   */
  private static int clampChannel(int min, int max, double val) {
    if((int)val < min) { return min;}
    else if((int)val >= max) { return max - 1;}
    return (int)val;}

  private static int minValue(int a, int b) { return a > b ? b : a;}

  /**
   * Rounds half up: 2.5 gives 3, and -2.5 gives -2.
   */
  public static long roundToLong(double d) { return (long)Math.floor(d + 0.5d);}

  /**
   * Pixels whose full ARGB exactly equals match get an RGB gradient from sourceBase to targetBase,
   * across x when orientation is true and down y otherwise. Their own alpha is kept.
   */
  public static Image recolorChannels(Image img, int match, int sourceBase, int targetBase, boolean orientation) {
    int width = img.getWidth(), height = img.getHeight();
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    int srcR, srcG, srcB, dstR, dstG, dstB, alpha, dR, dG, dB;
    srcR = extractChannel(sourceBase, 'r');
    srcG = extractChannel(sourceBase, 'g');
    srcB = extractChannel(sourceBase, 'b');
    dstR = extractChannel(targetBase, 'r');
    dstG = extractChannel(targetBase, 'g');
    dstB = extractChannel(targetBase, 'b');
    dR = dstR - srcR;
    dG = dstG - srcG;
    dB = dstB - srcB;
	  for (int pixel, x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        if ((pixel = pixels[x + width * y]) == match) {
          alpha = extractChannel(pixel, 'a');
          int red, green, blue;
          // The same endpoint formula as fillGradientRect: column 0 gives srcR and the last column
          // gives dstR. With a width of 1 the divisor is 0, and the first match throws
          // ArithmeticException.
          if (orientation) { red = srcR + ((x - width + 1) * (dR) / (width - 1)) + (dstR - srcR);
		      green = srcG + ((x - width + 1) * (dG) / (width - 1)) + (dstG - srcG);
          blue = srcB + ((x - width + 1) * (dB) / (width - 1)) + (dstB - srcB);
          } else {
              red = srcR + ((y - height + 1) * (dR) / (height - 1)) + (dstR - srcR);
		      green = srcG + ((y - height + 1) * (dG) / (height - 1)) + (dstG - srcG);
          blue = srcB + ((y - height + 1) * (dB) / (height - 1)) + (dstB - srcB);
              }
          pixels[x + width * y] = alpha << 24 | red << 16 | green << 8 | blue;}}}
    return Image.createRGBImage(pixels, width, height, true);}

  /**
   * (x, y) is the centre and (x2, y2) a point on the circle. Filled mode draws one sector;
   * otherwise lw arcs are drawn, each 1 pixel further in.
   */
  public static void drawCentredArc(SoftGraphics g, int x, int y, int x2, int y2, int start, int arc, int lw, boolean filled) {
	  int w = x2 - x;
	  int h = y2 - y;
    // The radius is the truncated distance, so an offset of (3, 4) gives 5.
    int r1 = (int)Math.sqrt(w * w + h * h);
	  if (filled)
      g.fillArc(x - r1, y - r1, 2 * r1, 2 * r1, start, arc);
	  else
      for (int i = 0; i < lw; i++)
        g.drawArc(x - r1 + i, y - r1 + i, 2 * r1 - (i << 1), 2 * r1 -(i << 1), start, arc);}

  /**
   * Draws thickness arcs, each inset 1 pixel on every side, to thicken an outlined arc inwards.
   */
  public static void drawConcentricRings(SoftGraphics g, int x, int y, int w, int h, int start, int arc, int thickness) {
	  for (int i = 0; i < thickness; i++)
	    g.drawArc(x + i, y + i, 
        (w - (i << 1)),
        (h - (i << 1)),
        start, arc);}

  /**
   * A Bresenham midpoint line that stamps a square of side thickness / 2 + 1 at every step, drawn
   * through drawColoredRect so translucent colours work. The shallow branch steps x each time and
   * the steep branch steps y.
   */
  public static void drawThickLine(SoftGraphics g, int x1, int y1, int x2, int y2, int thickness, int color) {
	  int decPoint, incrE, incNE, x, y, dx, dy;
	  byte xsign = 1, ysign = 1;
	  dx = Math.abs(x2 - x1);
	  dy = Math.abs(y2 - y1);
	  if (x2 < x1){ xsign = -1;}
	  if (y2 < y1){ ysign = -1;}
	  if (dy <= dx) {
	    decPoint = (dy << 1) - dx;
	    incrE    = dy << 1;
	    incNE    = (dy - dx) << 1;
	    // The stamp starts thickness / 2 up and to the left, so thickness 4 covers a 3x3 block
	    // from x-2 to x. Including the start point, dx + 1 stamps are drawn.
	    drawColoredRect(g, color, x1 - thickness / 2,
                              y1 - thickness / 2, 
                              thickness / 2 + 1, 
                              thickness / 2 + 1);
	    x = x1 + xsign;
	    y = y1;
	    for (int i = 1; i <= dx; i++) {
        // A positive decision value means a diagonal step, taking one step along the minor axis
        // too.
        if (decPoint > 0) {
		      decPoint += incNE;
		      y += ysign;}
        else { decPoint += incrE;}
        drawColoredRect(g, color, x - thickness / 2,
                              y - thickness / 2, 
                              thickness / 2 + 1, 
                              thickness / 2 + 1);
		    x += xsign;}
	    return;}
    decPoint = (dx << 1) - dy; 
    incrE    = dx << 1;
    incNE    = (dx - dy) << 1;
    drawColoredRect(g, color, x1 - thickness / 2,
                              y1 - thickness / 2, 
                              thickness / 2 + 1, 
                              thickness / 2 + 1);
    x = x1;
    y = y1 + ysign;
    for (int i = 1; i <= dy; i++) {
      if (decPoint > 0) {
        decPoint += incNE;
        x += xsign;}
      else { decPoint += incrE;}
      drawColoredRect(g, color, x - thickness / 2,
                              y - thickness / 2, 
                              thickness / 2 + 1, 
                              thickness / 2 + 1);
      y += ysign;
    }
  }

  /**
   * Draws a cubic Bezier through control points at indices 0 to 3 of x and y, as short thick
   * segments from the first point. The thickness is AppState.toolSize and the colour is g's
   * current colour.
   */
  public static void drawBezierCurve(SoftGraphics g, int[] x, int[] y) {
    double t, xt, yt;
    double last_x = x[0];
    double last_y = y[0];
    for (t = 0.025; t <= 1.025; t += 0.025) {
      // This is (1-t)^3*x0 + 3t(1-t)^2*x1 + 3t^2(1-t)*x2 + t^3*x3, multiplied out, and is
      // evaluated in t steps of 0.025.
      xt = x[0] +
        t * (
             -x[0] * 3 + t *
             (3 * x[0] -
              x[0] * t)
             ) 
        + t * (3 * x[1] +
               t * (
                    -6 * x[1] +
                    x[1] * 3 * t
                    )) + 
        t * t *
        (x[2] * 3 -
         x[2] * 3 * t
         ) + x[3] * t * t * t;
      yt = y[0] + t *
        (-y[0] * 3 + t * 
         (3 * y[0] - 
          y[0] * t))
        + t * 
        (3 * y[1] + 
         t * (
              -6 * y[1] +
              y[1] * 3 * t))
        + t * t * 
        (y[2] * 3 - 
         y[2] * 3 * t) + y[3] * t * t * t;
      // Each segment ends at the truncated curve point and joins the previous one.
      drawThickLine(g, (int)last_x, (int)last_y, (int)xt, (int)yt, AppState.toolSize, g.getColor());
      last_x = xt;
      last_y = yt;}}
}
