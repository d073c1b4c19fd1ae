package unnamed;

import Main.PPM;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds an image from a small drawing command language.
 * Commands come as a string (';' separated lines) and are executed
 * against an internal SoftGraphics; getImage() returns the resulting image.
 */
public class ScriptImage {

	private String[] commands;
	private Image image;
	private SoftGraphics canvas;
	private int color1, color2;
	private int strokeWidth;
	

	/**
	 * Reads the whole stream as the script and splits it into commands on ';'. Empty segments are
	 * dropped.
	 */
	public ScriptImage(InputStream is) {
		image = null;
		String commandString = readAll(is);
		commands = split(commandString, ';');
		strokeWidth = 1;
		color1 = 0;
		color2 = 0x00ffffff;
	}
	
	public ScriptImage() {
	}
	
	/* BEGIN: Main interface functions */
	public final Image getImage() {
		// Each call re-runs the full script from its first command, with the first colours and
		// stroke.
		strokeWidth = 1;
		color1 = 0;
		color2 = 0x00ffffff;
		return runCommands(commands);
	}
	/* END: Main interface functions */
	
	private Image runCommands(String[] commands) {
		String[] params;
		int x, y, width, height, x1, y1, steps, style, size, incr, x2, y2;
		String countingVariable;
		
		// Matching is prefix-based, and every test runs for each command. "fordrawrect" also
		// starts with "for", "getcolor1" is not matched by "color1", but "fillarea" and "fillarc"
		// differ only after "fill". A new keyword must not be a prefix of an existing one, or both
		// branches run.
		for (int i = 0; i < commands.length; i++) {
			if (startsWithIgnoreCase(commands[i], "create")) {
				params = split(commands[i], ' ');
				
				/* clear old image, get dimensions, create new image */
				width = parseDimension(params[1]);
				// Literal numbers or expressions over w/h of the current image. On a create
				// command, image still refers to the previous one.
				height = parseDimension(params[2]);
				image = null;
				image = Image.createImage(width, height);
				canvas = new SoftGraphics(image.getGraphics(), false);
			}
			if (startsWithIgnoreCase(commands[i], "keep")) {
				try {
					// If the first snapshot throws, the canvas is resized to its own size and the
					// snapshot is tried once more.
					image = AppState.canvas.toImage(true);
				} catch (Exception ignored) {
					PPM.instance.mainScreen.setSize(PPM.instance.mainScreen.getWidth(), PPM.instance.mainScreen.getHeight());
					image = AppState.canvas.toImage(true);
				}
				// drawn on a mutable copy: the snapshot of a pixel-backed document is immutable
				Image keptImage = image;
				image = Image.createImage(keptImage.getWidth(), keptImage.getHeight());
				image.getGraphics().drawImage(keptImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvas = new SoftGraphics(image.getGraphics(), false);
			}
			if (startsWithIgnoreCase(commands[i], "open")) {
				params = split(commands[i], ' ');
				// The opened image is copied into a fresh mutable image so later commands can draw
				// on it.
				Image openedImage = FileUtils.loadImage(params[1], "");
				
				/* create image for drawing */
				image = Image.createImage(openedImage.getWidth(), openedImage.getHeight());
				canvas = new SoftGraphics(image.getGraphics(), false);
				canvas.drawImage(openedImage, 0, 0, Graphics.TOP| Graphics.LEFT);
			}
			if (startsWithIgnoreCase(commands[i], "color1")) {
				color1 = parseColor(commands, i);
			}
			if (startsWithIgnoreCase(commands[i], "color2")) {
				color2 = parseColor(commands, i);
			}
			if (startsWithIgnoreCase(commands[i], "getcolor1")) {
				params = split(commands[i], ' ');
				x = parseDimension(params[1]);
				y = parseDimension(params[2]);
				
				color1 = ImageUtil.getPixel(image, x, y);
			}
			if (startsWithIgnoreCase(commands[i], "getcolor2")) {
				params = split(commands[i], ' ');
				x = parseDimension(params[1]);
				y = parseDimension(params[2]);
				
				color2 = ImageUtil.getPixel(image, x, y);
			}
			if (startsWithIgnoreCase(commands[i], "stroke")) {
				params = split(commands[i], ' ');
				// Sets the width used by line, forline and drawarc.
				strokeWidth = Integer.parseInt(params[1].trim());
			}
			if (startsWithIgnoreCase(commands[i], "drawrect")) {
				params = split(commands[i], ' ');
				
				/* set color and draw rectangle */
				canvas.setColor(color1);
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				canvas.drawRect(x1, y1, width, height);
			}
			if (startsWithIgnoreCase(commands[i], "drawarc")) {
				params = split(commands[i], ' ');
				
				/* set color and draw thick arc */
				canvas.setColor(color1);
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				x2 = parseDimension(params[5]);
				y2 = parseDimension(params[6]);
				ImageUtil.drawConcentricRings(canvas, x1, y1, width, height, x2, y2, strokeWidth);
			}
			if (startsWithIgnoreCase(commands[i], "fillarc")) {
				params = split(commands[i], ' ');
				
				/* set color and fill arc */
				canvas.setColor(color1);
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				x2 = parseDimension(params[5]);
				y2 = parseDimension(params[6]);
				canvas.fillArc(x1, y1, width, height, x2, y2);
			}
			if (startsWithIgnoreCase(commands[i], "line")) {
				params = split(commands[i], ' ');
				
				/* set color and draw line */
				canvas.setColor(color1);
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				x2 = parseDimension(params[3]);
				y2 = parseDimension(params[4]);
				ImageUtil.drawThickLine(canvas, x1, y1, x2, y2, strokeWidth, color1);
			}
			if (startsWithIgnoreCase(commands[i], "fordrawrect")) {
				params = split(commands[i], ' ');
				
				/* set color and draw rectangle */
				canvas.setColor(color1);
				countingVariable = params[1];
				x1 = parseDimension(params[2]);
				x2 = parseDimension(params[3]);
				incr = parseDimension(params[4]);
				// Steps from start to end inclusive by incr. An incr of zero or less never ends
				// when start <= end. Each of params 5..8 replaces only the first occurrence of the
				// counter name.
				for (steps = x1; steps <= x2; steps += incr) {	
					x1 = parseDimension(replaceFirst(params[5], countingVariable, String.valueOf(steps)));
					y1 = parseDimension(replaceFirst(params[6], countingVariable, String.valueOf(steps)));
					width = parseDimension(replaceFirst(params[7], countingVariable, String.valueOf(steps)));
					height = parseDimension(replaceFirst(params[8], countingVariable, String.valueOf(steps)));
					canvas.drawRect(x1, y1, width, height);
				}
			}
			if (startsWithIgnoreCase(commands[i], "forline")) {
				params = split(commands[i], ' ');
				
				/* set color and draw line */
				canvas.setColor(color1);
				countingVariable = params[1];
				x1 = parseDimension(params[2]);
				x2 = parseDimension(params[3]);
				incr = parseDimension(params[4]);
				for (steps = x1; steps <= x2; steps += incr) {	
					x1 = parseDimension(replaceFirst(params[5], countingVariable, String.valueOf(steps)));
					y1 = parseDimension(replaceFirst(params[6], countingVariable, String.valueOf(steps)));
					width = parseDimension(replaceFirst(params[7], countingVariable, String.valueOf(steps)));
					height = parseDimension(replaceFirst(params[8], countingVariable, String.valueOf(steps)));
					// The 3rd and 4th values are the line's end point, despite the variable names.
					ImageUtil.drawThickLine(canvas, x1, y1, width, height, strokeWidth, color1);
				}
			}
			if (startsWithIgnoreCase(commands[i], "fillrect")) {
				params = split(commands[i], ' ');
				
				/* set color and draw rectangle */
				canvas.setColor(color1);
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				canvas.fillRect(x1, y1, width, height);
			}
			if (startsWithIgnoreCase(commands[i], "fillarea")) {
				params = split(commands[i], ' ');
								
				/* set color and fill (area-based) area in an image */
				canvas.setColor(color1);
				x = parseDimension(params[1]);
				y = parseDimension(params[2]);
				// Flood fill from (x, y) with color1. The result is copied into a new mutable
				// image because the canvas must draw on the current image.
				Image temp = ImageUtil.floodFill(image, x, y, color1, 0x00000000, false, 1);				
				image = Image.createImage(temp.getWidth(), temp.getHeight());
				canvas = new SoftGraphics(image.getGraphics(), false);
				canvas.drawImage(temp, 0, 0, Graphics.TOP| Graphics.LEFT);
			}
			if (startsWithIgnoreCase(commands[i], "fillbg")) {
				params = split(commands[i], ' ');
								
				/* set color and fill (bg-based) area in an image */
				canvas.setColor(color1);
				x = parseDimension(params[1]);
				y = parseDimension(params[2]);
				Image temp = ImageUtil.floodFill(image, x, y, color1, color2, true, 1);				
				image = Image.createImage(temp.getWidth(), temp.getHeight());
				canvas = new SoftGraphics(image.getGraphics(), false);
				canvas.drawImage(temp, 0, 0, Graphics.TOP| Graphics.LEFT);
			}
			if (startsWithIgnoreCase(commands[i], "grad")) {
				params = split(commands[i], ' ');
				
				/* draw gradient in an image */
				x = parseDimension(params[1]);
				y = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				style = parseDimension(params[5]);
				int[] colors = new int[2];
				colors[0] = color1;
				colors[1] = color2;
				// Values outside 0..8 draw nothing.
				if (style == 0) {
					ImageUtil.drawBrushVerticalLines(canvas, colors, x, y, width, height);
				} else if (style == 1) {
					ImageUtil.drawBrushHorizontalLines(canvas, colors, x, y, width, height);
				} else if (style == 2) {
					ImageUtil.drawBrushCircles(canvas, colors, x, y, width, height);
				} else if (style == 3) {
					ImageUtil.drawBrushRects(canvas, colors, x, y, width, height);
				} else if (style == 4) {
					ImageUtil.drawBrushDiagonal(canvas, colors, x, y, width, height);
				} else if (style == 5) {
					ImageUtil.drawBrushVertical(canvas, colors, x, y, width, height);
				} else if (style == 6) {
					ImageUtil.drawBrushHorizontal(canvas, colors, x, y, width, height);
				} else if (style == 7) {
					ImageUtil.drawBrushColumns(canvas, colors, x, y, width, height);
				} else if (style == 8) {
					ImageUtil.drawBrushRows(canvas, colors, x, y, width, height);
				}
			}
			if (startsWithIgnoreCase(commands[i], "cell")) {
				params = split(commands[i], ' ');
				
				/* draw cell texture in an image */
				x1 = parseDimension(params[1]);
				y1 = parseDimension(params[2]);
				width = parseDimension(params[3]);
				height = parseDimension(params[4]);
				size = parseDimension(params[5]);
				int[] colors = new int[2];
				colors[0] = color1;
				colors[1] = color2;
				ImageUtil.drawCheckerboard(canvas, x1, y1, width, height, size, colors);
			}
		}
		
		return image;
	}
	
	private int parseColor(String[] commands, int i) {
		String[] params = split(commands[i], ' ');
		// Hex without a 0x prefix. Up to 6 digits are taken as RGB and made opaque, e.g. "ff0000"
		// gives 0xffff0000. Seven or eight digits keep their own alpha byte; read as a long, so an
		// alpha of 0x80 or more fits.
		int color = (int) Long.parseLong(params[1].trim(), 16);
		if (params[1].trim().length() < 7) {
			color = 0xff000000 | color;
		}
		
		return color;
	}
	
	private static boolean startsWithIgnoreCase(String string, String prefix) {
		/* convert the command to lower case and compare its start with the keyword */
		return string.toLowerCase().startsWith(prefix);
	}

	/* Helper method for replacing the first occurence of the searchReplaceString with replacementString
	 * in the mainString */
	private static String replaceFirst(String mainString, String searchReplaceString,
			String replacementString) {
		int i = 0;
		int rangeCount = 0;
		while (i < mainString.length()) {
			for (int c = 0; c < searchReplaceString.length() && i + c < mainString.length() && mainString.charAt(i + c) == searchReplaceString.charAt(c); c++) {
				++rangeCount;
			}
			
			/* found It? */
			if (rangeCount == searchReplaceString.length()){
				return new StringBuffer().append(mainString.substring(0, i)).append(replacementString).append(mainString.substring(i + rangeCount)).toString();
			} else {
				rangeCount = 0;
				i++;
			}			
		}
		
		return mainString;
	}

	/* Parses an integer string and replaces w and h with the image width and
	 * height. */
	private int parseDimension(String param) {
		try {
			return Integer.parseInt(param.trim());
		} catch(NumberFormatException ex) {
			// Only the first "h" and then the first "w" are replaced, and the result must be a
			// plain integer. "w" alone works, but "w-1" or "w/2" still throw
			// NumberFormatException.
			return Integer.parseInt(replaceFirst(replaceFirst(param.trim(), "h", String
					.valueOf(image.getHeight())), "w", String
					.valueOf(image.getWidth())));
		}
	}

	private static String[] split(String target, char splitChar) {
		Vector segmentedStrings = new Vector();
		StringBuffer temp = new StringBuffer();
		
		int length = target.length();
		
		for (int i = 0; i < length; i++) {
			char current = target.charAt(i);
			if (current == splitChar) {
				// Consecutive separators produce no empty entries, and each piece is trimmed.
				if (temp.length() > 0) {
					segmentedStrings.addElement(temp.toString().trim());
					
					temp = new StringBuffer();
				}
			} else {
				temp.append(current);
			}
		}
		
		if (temp.length() > 0) {
			segmentedStrings.addElement(temp.toString().trim());
		}
		
		String[] retVal = new String[segmentedStrings.size()];
		segmentedStrings.copyInto(retVal);
		
		return retVal;
	}
	
	private static String readAll(InputStream is) {
		StringBuffer retVal = new StringBuffer();

		try {
			int temp;
			while ((temp = is.read()) != -1) {
				// Converts one byte at a time, so the script is read as a single-byte encoding.
				retVal.append(ByteConverter.toText((byte)temp));
			}
			is.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal.toString();
	}
	
    /**
     * Reduces the argument to [0, 1] by sign and reciprocal. It then subtracts 30 degrees per step
     * until the value is at most 15 degrees, applies a rational approximation, and adds the
     * removed parts back.
     */
    public static double arctan(double a) {
        double retval;
        boolean negative = false;
        boolean greaterThanOne = false;
        int expansions = 0;

        if (a < 0) {
            a = -a;
            negative = true;
        }

        if (a > 1) {
            a = 1 / a;
            greaterThanOne = true;
        }

        while (a > 15.0 * Math.PI / 180) {
            expansions++;
            a = (a * Math.sqrt(3) - 1) * (1 / (a + Math.sqrt(3)));
        }

        double a2 = a * a;

        // Find the arctangent with a rational polynomial approximation.
        retval = a * (0.60310579 + 0.55913709 / (1.4087812 + a2) - 0.05160454 * a2);
        
        // Convert back to a 45-degree argument.
        for (; expansions > 0; expansions--) {
            retval += Math.PI / 6;
        }

        // Convert back to a 90-degree argument.
        if (greaterThanOne) {
            retval = Math.PI / 2 - retval;
        }
        // Restore the sign.
        if (negative) {
            retval = -retval;
        }
        
        return retval;
    }
    
    public static double power(double b, double e) {
        long le;
        boolean isInteger, neg;
        double retval, factor;
        long i;

        /* anything raised to the power 0 is 1 */
        if (e == 0.0) {
            return 1.0;
        }

        /* anything raised to the power 1 is itself */
        if (e == 1.0) {
            return b;
        }

        /* 0 raised to anything is 0 */
        if (b == 0.0) {
            return 0.0;
        }
        
        /* 1 raised to anything is 1 */
        if (b == 1.0) {
            return 1.0;
        }

        /* see if the "exponent" is an integer */
        le = (long) Math.floor(e);
        // Integer exponents use repeated multiplication, e.g. power(2, 3) = 2*2*2 = 8, and
        // power(2, -2) = 1/(2*2).
        isInteger = (e == (double) le);

        /* if it's an integer, do the exponentiation by repeated multiplication */
        if (isInteger) {
            neg = e < 0.0;
            e = b;
            retval = b;
            le = neg ? -le : le;
            for (i = 1; i < le; i++) {
                retval *= e;
            }

            if (neg) {
                retval = 1.0 / retval;
            }

            return retval;
        } else if (b > 0.0) {
            /* Taylor expansion of exp(e * ln b) */
            double logOfBase = !(b > 0.0)
                    ? Double.NaN
                    : b == 1.0
                    ? 0.0
                    : b > 1.0
                    ? (-naturalLog(1.0 / b))
                    : naturalLog(b);
            
            factor = logOfBase * e;
            
            if (factor == 0.0) {
                return 1.0;
            }

            neg = factor < 0.0;
            factor = neg ? -factor : factor;
            retval = 1.0;
            e = factor;
            // Sums 48 terms of the exp series, using |factor|. The reciprocal is taken afterwards
            // for negative factors, which avoids alternating-sign cancellation.
            for (i = 2; i < 50; i++) {
                retval += factor;
                factor *= (e / (double) i);
            }

            return neg ? 1.0 / retval : retval;
        }
        else {
            return Double.NaN;
        }
    }
    
    private static double naturalLog(double a) {
        int expansions;
        double retval, factor;
        long i;

        if (!(a > 0)) {
            return Double.NaN;
        }

        retval = 0;
        expansions = 0;

        // Doubles a until it is above 1. After the halving below, factor lies in (0.5, 1] and
        // expansions counts the doublings.
        while (a > 0) {
            if (a > 1.0) {
                break;
            }

            a *= 2.0;
            expansions++;
        }

        factor = a / 2.0;
        expansions--;

        // Apply the identity: ln(x) = 2 * artanh((x - 1) / (x + 1)).
        factor = (factor - 1) / (factor + 1);

        // Series expansion of artanh.
        double factorSquared = factor * factor;
        
        for (i = 1; i < 50; i += 2) {
            retval += (factor / (double) i);
            factor *= factorSquared;
        }

        // Multiply the result by two, and subtract ln 2 for each remaining doubling.
        retval *= 2.0;
        for (i = 0; i < expansions; i++)
        {
            retval += -0.69314718055994530941723212145818;
        }

        return retval;
    }


}
