/*
 * Draws the shared screen furniture used by the app's canvases: a gradient title bar, a status bar
 * with two labels and an hh:mm clock, translucent label boxes, info lines, a scrollbar and a
 * progress bar. Each public method takes its screen size from the Graphics clip rectangle, so
 * callers should draw with the clip set to the full screen. Every text draw uses one small system
 * font, and getFontHeight adds 2 pixels of padding to it to give the bar and row height.
 * Globals.flatStyle switches the methods that check it between solid fills and gradients.
 * Gradients come from three helpers: row-by-row and column-by-column line fills, band fills, and
 * band fills as ARGB pixels when a color is translucent.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import Main.Globals;

public final class UiRenderer {
    /**
     * Shared by all methods, so the text widths measured here match what is drawn.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void drawStatusBar(Graphics graphics, String leftLabel, String rightLabel) {
        // The clip size stands in for the screen size, so the bar is drawn at the bottom of the
        // clip.
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        int halfWidth = width / 2;
        int fontHeight = getFontHeight();
        // The bar is fontHeight + 2 tall. Without flatStyle, the left half fades from end to start
        // color and the right half from start to end, so both halves meet at the centre in the
        // start color. With flatStyle, fillHorizontalGradient uses only its first color, so both
        // halves get gradientEndColor.
        fillHorizontalGradient(graphics, Globals.gradientEndColor, Globals.gradientStartColor, 0, height - fontHeight - 2, halfWidth, fontHeight + 2);
        fillHorizontalGradient(graphics, Globals.flatStyle ? Globals.gradientEndColor : Globals.gradientStartColor, Globals.gradientEndColor, halfWidth, height - fontHeight - 2, halfWidth, fontHeight + 2);
        graphics.setColor(0);
        // A black rule one pixel above the bar separates it from the content.
        graphics.drawLine(0, height - fontHeight - 3, width, height - fontHeight - 3);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        // Both labels sit 3 pixels in from their edges on the bar's baseline.
        graphics.drawString(leftLabel, 3, height - 1, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString(rightLabel, width - 3, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        // The clock is drawn in the background color, so it contrasts with the white labels.
        graphics.setColor(Globals.backgroundColor);
        StringBuffer clock = new StringBuffer();
        int value;
        Calendar now;
        // The hour (0 to 23), zero-padded to two digits, so 7:05 shows as "07:05".
        if ((value = (now = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY)) <= 9) {
            clock.append('0');
        }

        clock.append(value);
        clock.append(':');
        // Minutes are padded the same way, so the clock always has five characters.
        if ((value = now.get(Calendar.MINUTE)) <= 9) {
            clock.append('0');
        }

        clock.append(value);
        // The clock is centred between the two labels.
        graphics.drawString(clock.toString(), halfWidth, height - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static void drawTitleBar(Graphics graphics, String title) {
        int width = graphics.getClipWidth();
        int barHeight = getFontHeight();
        int startColor = Globals.gradientStartColor;
        int endColor = Globals.gradientEndColor;
        // With flatStyle the bar is one solid fill in the start color.
        if (Globals.flatStyle) {
            graphics.setColor(startColor);
            graphics.fillRect(0, 0, width, barHeight);
        } else {
            int startRed = channelOf(startColor, 'r');
            int endRed = channelOf(endColor, 'r');
            int startGreen = channelOf(startColor, 'g');
            int endGreen = channelOf(endColor, 'g');
            int startBlue = channelOf(startColor, 'b');
            int endBlue = channelOf(endColor, 'b');

            // Row-by-row gradient; a division by zero on a one-pixel bar is swallowed
            try {
                for (int row = 0; row < barHeight; row++) {
                    // Each row's value is start + (row - barHeight + 1) * (end - start) /
                    // (barHeight - 1) + (end - start). It gives start on row 0 and end on the last
                    // row. For example, with barHeight 14 and red going from 0 to 130, row 0 gives
                    // 0 - 130 + 130 = 0 and row 13 gives 0 + 0 + 130 = 130. A one-row bar divides
                    // by zero on the first row, so nothing is drawn there.
                    graphics.setColor(startRed + (row - barHeight + 1) * (endRed - startRed) / (barHeight - 1) + (endRed - startRed),
                            startGreen + (row - barHeight + 1) * (endGreen - startGreen) / (barHeight - 1) + (endGreen - startGreen),
                            startBlue + (row - barHeight + 1) * (endBlue - startBlue) / (barHeight - 1) + (endBlue - startBlue));
                    graphics.drawLine(0, row, width - 1, row);
                }
            } catch (Exception e) {
            }
        }

        // The line one pixel below the bar is drawn in the start color in both styles.
        graphics.setColor(Globals.gradientStartColor);
        graphics.drawLine(0, barHeight, width, barHeight);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        // The title is centred, with its bottom on the bar's bottom edge.
        graphics.drawString(title, width / 2, barHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static void drawHeaderFooter(Graphics graphics, String title, String rightLabel) {
        drawTitleBar(graphics, title);
        // The status bar's left label is empty, so only the right label and the clock appear.
        drawStatusBar(graphics, "", rightLabel);
    }

    public static void drawCounter(Graphics graphics, String label, int first, int second) {
        // The label goes in the rightmost box and "first:second" in the box to its left.
        // drawCounter(g, "Zoom", 3, 4) shows "3:4" next to "Zoom".
        drawLabels(graphics, label, (new StringBuffer()).append(String.valueOf(first)).append(":").append(String.valueOf(second)).toString(), true);
    }

    /**
     * Lays out two boxes from the right edge: rightText at the far right and leftText just to its
     * left. topRow chooses row 0 or the row one padded font height below it.
     */
    public static void drawLabels(Graphics graphics, String rightText, String leftText, boolean topRow) {
        int fontHeight = getFontHeight();
        int y;
        if (topRow) {
            y = 0;
        } else {
            y = fontHeight + 2;
        }

        // One extra "W" per text gives each box a character's width of padding. A null rightText
        // is measured as "null" by StringBuffer.append.
        int rightWidth = font.stringWidth((new StringBuffer()).append(rightText).append("W").toString());
        int leftWidth = font.stringWidth((new StringBuffer()).append(leftText).append("W").toString());
        int width = graphics.getClipWidth();
        int color = AppState.labelColor1;
        if (Globals.flatStyle) {
            graphics.setColor(color);
            graphics.fillRect(width - rightWidth, y + 1, rightWidth, fontHeight);
        } else {
            // The start and end colors are the same, so the gradient path gives a uniform box; it
            // differs from the flat fill only in how alpha is handled.
            fillGradientWithAlpha(graphics, color, color, width - rightWidth, y + 1, rightWidth, fontHeight);
        }

        color = AppState.labelColor2;
        if (Globals.flatStyle) {
            graphics.setColor(color);
            graphics.fillRect(width - rightWidth - leftWidth, y + 1, leftWidth, fontHeight);
        } else {
            fillGradientWithAlpha(graphics, color, color, width - rightWidth - leftWidth, y + 1, leftWidth, fontHeight);
        }

        graphics.setFont(font);
        int textX;
        if (rightText != null) {
            textX = width - 2;
            graphics.setColor(0);
            // Black is drawn first and white one pixel down-right on top of it, giving a shadowed
            // label.
            graphics.drawString(rightText, textX, y, Graphics.RIGHT | Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(rightText, textX + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
        }

        // An empty leftText gets its box but no text.
        if (leftText.equals("")) {
            return;
        }

        // leftText is right-aligned 2 pixels inside its own box, which ends where rightText's box
        // begins.
        textX = width - 2 - rightWidth;
        graphics.setColor(0);
        graphics.drawString(leftText, textX, y, Graphics.RIGHT | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(leftText, textX + 1, y + 1, Graphics.RIGHT | Graphics.TOP);
    }

    public static void drawScrollbar(Graphics graphics, int[] range) {
        // range[0] offsets both the value and the total, so the thumb is (|range[0]| + range[1]) /
        // (|range[2]| + |range[0]|) of the track. The total must not be 0, since it is a divisor.
        int position = Math.abs(range[0]) + range[1];
        int total = Math.abs(range[2]) + Math.abs(range[0]);
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        // The bar is 1/20 of the width and sits one bar width in from the right edge. The track is
        // 19/20 of the height and starts at height / 25.
        int barWidth = width / 20;
        int trackHeight = height - height / 20;
        graphics.setColor(0);
        graphics.drawRect(width - barWidth * 2 - 1, height / 25 - 1, barWidth + 1, trackHeight + 1);
        // The filled part grows upward from the track's bottom. For example, on a 320-pixel clip
        // the track is 304 tall and starts at 12. range {-10, 5, 20} gives 15 / 30, so the thumb
        // is 152 tall with its top at 12 + 152 = 164.
        int thumbHeight = position * trackHeight / total;
        fillVerticalGradient(graphics, Globals.gradientStartColor, Globals.gradientEndColor, width - barWidth * 2, height / 25 + (trackHeight - thumbHeight), barWidth, trackHeight - (trackHeight - thumbHeight));
    }

    public static void drawInfoLine(Graphics graphics, String header, String label, String value, int x, int y) {
        // Nothing is drawn only when all three strings are empty; null strings are not accepted.
        if (header.equals("") && label.equals("") && value.equals("")) {
            return;
        }

        int fontHeight = getFontHeight();
        // The box spans label, a space, value and one "H" of padding, starting at x 0. The x
        // parameter is not read.
        int lineWidth = font.stringWidth((new StringBuffer()).append("").append(label).append(" ").append(value).append("H").toString());
        if (Globals.flatStyle) {
            // Graphics.setColor uses only the low 24 bits, so the flat box is opaque. The gradient
            // path keeps the 0x90 top byte as alpha through drawRGB.
            graphics.setColor(0x90335E9E);
            graphics.fillRect(0, y, lineWidth, fontHeight);
        } else {
            // The box fades from the base color at the top to the same color with every channel 64
            // lower at the bottom (see shiftChannels).
            fillGradientWithAlpha(graphics, 0x90335E9E, shiftChannels(0x90335E9E, -64), 0, y, lineWidth, fontHeight);
        }

        graphics.setColor(0);
        graphics.setFont(font);
        int headerWidth;
        if (!header.equals("")) {
            // The header box sits one padded font height above y, on the row above the label.
            headerWidth = font.stringWidth((new StringBuffer()).append(header).append("H").toString());
            if (Globals.flatStyle) {
                graphics.setColor(0x90626C68);
                graphics.fillRect(0, y - getFontHeight(), headerWidth, fontHeight);
                graphics.setColor(0);
            } else {
                fillGradientWithAlpha(graphics, 0x90626C68, shiftChannels(0x90626C68, -64), 0, y - getFontHeight(), headerWidth, fontHeight);
            }

            // The text is indented 5 pixels inside the box.
            graphics.drawString(header, 5, y - getFontHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (!label.equals("")) {
            graphics.drawString(label, 5, y, Graphics.TOP | Graphics.LEFT);
        }

        if (!value.equals("")) {
            // value starts after the label's width plus one "H", so a space separates it from the
            // label.
            graphics.drawString(value, 5 + font.stringWidth((new StringBuffer()).append(label).append("H").toString()), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawThreeColumnText(Graphics graphics, String first, String second, String third) {
        int fontHeight = getFontHeight();
        int firstWidth = font.stringWidth((new StringBuffer()).append(first).append("H").toString());
        int secondWidth = font.stringWidth((new StringBuffer()).append(second).append("H").toString());
        // Empty strings add nothing to the total width, which is used to centre the strip.
        int totalWidth = (first.equals("") ? 0 : firstWidth) + (second.equals("") ? 0 : secondWidth)
                + (third.equals("") ? 0 : font.stringWidth((new StringBuffer()).append(third).append("H").toString()));

        int x = graphics.getClipWidth() / 2 - totalWidth / 2;
        // The strip sits two padded font heights above the bottom of the clip.
        int y = graphics.getClipHeight() - 2 * getFontHeight();
        if (Globals.flatStyle) {
            graphics.setColor(Globals.gradientStartColor);
            // The background starts 5 pixels left of the first text and is totalWidth wide.
            graphics.fillRect(x - 5, y, totalWidth, fontHeight);
        } else {
            int startColor = Globals.gradientStartColor;
            int endColor = 0x4EAFDA;
            fillVerticalGradient(graphics, startColor, endColor, x - 5, y, totalWidth, fontHeight);
        }

        graphics.setColor(0);
        graphics.setFont(font);
        if (!first.equals("")) {
            graphics.drawString(first, x, y, Graphics.TOP | Graphics.LEFT);
        }

        if (!second.equals("")) {
            // second and third are placed after firstWidth and secondWidth, which are measured
            // even when the strings are empty.
            graphics.drawString(second, x + firstWidth, y, Graphics.TOP | Graphics.LEFT);
        }

        if (!third.equals("")) {
            graphics.drawString(third, x + firstWidth + secondWidth, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public static void drawProgressBar(Graphics graphics, int done, int total, String message) {
        int barWidth = 0;
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        if (total != 0) {
            // The bar width is the done fraction of the full clip width: done 30 of 120 on a
            // 240-pixel clip gives 60 pixels and "25%". A total of 0 skips the bar and percentage,
            // but the message is still drawn.
            barWidth = done * width / total;
            int barY = height / 2 + height / 16;
            if (Globals.flatStyle) {
                graphics.setColor(Globals.gradientEndColor);
                graphics.fillRect(0, barY, barWidth, height / 16);
            } else {
                // The bar is 1/16 of the height tall and starts 1/16 of the height below the
                // centre; the percentage is centred on it.
                fillVerticalGradient(graphics, Globals.gradientStartColor, Globals.gradientEndColor, 0, barY, barWidth, height / 16);
            }

            // The shadow first, then the text one pixel down-right on top of it, as in drawLabels.
            graphics.setColor(Globals.shadowColor);
            graphics.drawString((new StringBuffer()).append(String.valueOf(done * 100 / total)).append("%").toString(), width / 2, barY, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(Globals.textColor);
            graphics.drawString((new StringBuffer()).append(String.valueOf(done * 100 / total)).append("%").toString(), width / 2 + 1, barY + 1, Graphics.HCENTER | Graphics.TOP);
        }

        // The message sits just above the screen's centre, with its bottom at height / 2, above
        // the bar.
        if (message == null || message.equals("")) {
            return;
        }

        graphics.setColor(Globals.shadowColor);
        graphics.drawString(message, width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(Globals.textColor);
        graphics.drawString(message, width / 2 + 1, height / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static int getFontHeight() {
        // Two pixels of padding on the font height; every bar and row in this class uses this
        // value.
        return font.getHeight() + 2;
    }

    /** Adds amount to red, green and blue, each kept within 0 to 255; alpha stays. */
    private static int shiftChannels(int color, int amount) {
        // For example, 0x90335E9E shifted by -64 clamps red 51 to 0 and gives green 30 and blue
        // 94, so the result is 0x90001E5E.
        int alpha = color >>> 24;
        int red = (color >> 16 & 255) + amount;
        int green = (color >> 8 & 255) + amount;
        int blue = (color & 255) + amount;
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }

        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }

        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Fills in horizontal bands from startColor at the top to endColor at the bottom. The band
     * count is |h| / 3, but never fewer than 8, so the steps - 1 divisor is never zero.
     * setColor(r, g, b) drops any alpha.
     */
    public static void fillVerticalGradient(Graphics graphics, int startColor, int endColor, int x, int y, int w, int h) {
        int startRed = startColor >> 16 & 255;
        int startGreen = startColor >> 8 & 255;
        int startBlue = startColor & 255;
        int endRed = endColor >> 16 & 255;
        int endGreen = endColor >> 8 & 255;
        int endBlue = endColor & 255;
        int steps;
        if ((steps = h / 3) < 0) {
            steps = -steps;
        }

        if (steps < 8) {
            steps = 8;
        }

        // Band step runs from step * h / steps to (step + 1) * h / steps. With h 14 and 8 steps
        // the band tops are 0, 1, 3, 5, 7, 8, 10, 12. When h is below 8, some bands round to zero
        // height and the top == bottom check skips them.
        for (int step = steps - 1; step >= 0; --step) {
            int top = step * h / steps + y;
            int bottom = (step + 1) * h / steps + y;
            if (top != bottom) {
                // Band step gets start + step * (end - start) / (steps - 1). Band 0 is exactly the
                // start color and the last band exactly the end color.
                graphics.setColor(step * (endRed - startRed) / (steps - 1) + startRed, step * (endGreen - startGreen) / (steps - 1) + startGreen, step * (endBlue - startBlue) / (steps - 1) + startBlue);
                graphics.fillRect(x, top, w, bottom - top);
            }
        }

    }

    // Opaque colors use the plain fill; otherwise each band is drawn as ARGB pixels
    private static void fillGradientWithAlpha(Graphics graphics, int startColor, int endColor, int x, int y, int w, int h) {
        int startAlpha = startColor >>> 24;
        int endAlpha = endColor >>> 24;
        // If either alpha is 253 or less, the ARGB path is taken. If both are 254 or 255, the
        // opaque fill is used instead.
        if (startAlpha <= 253 || endAlpha <= 253) {
            int startRed = startColor >> 16 & 255;
            int startGreen = startColor >> 8 & 255;
            int startBlue = startColor & 255;
            int endRed = endColor >> 16 & 255;
            int endGreen = endColor >> 8 & 255;
            int endBlue = endColor & 255;
            int steps;
            if ((steps = h / 3) < 0) {
                steps = -steps;
            }

            if (steps < 8) {
                steps = 8;
            }

            for (int step = steps - 1; step >= 0; --step) {
                int top = step * h / steps + y;
                int bottom = (step + 1) * h / steps + y;
                if (top != bottom) {
                    // Each band is a new pixel array filled with one ARGB value. Alpha is blended
                    // across the bands like the color channels.
                    int[] pixels = new int[w * (bottom - top)];

                    for (int index = 0; index < pixels.length; ++index) {
                        pixels[index] = (step * (endAlpha - startAlpha) / (steps - 1) + startAlpha) << 24 | (step * (endRed - startRed) / (steps - 1) + startRed) << 16 | (step * (endGreen - startGreen) / (steps - 1) + startGreen) << 8 | step * (endBlue - startBlue) / (steps - 1) + startBlue;
                    }

                    // processAlpha true makes drawRGB blend the pixels over what is already drawn.
                    graphics.drawRGB(pixels, 0, w, x, top, w, bottom - top, true);
                }
            }

        } else {
            fillVerticalGradient(graphics, startColor, endColor, x, y, w, h);
        }
    }

    private static void fillHorizontalGradient(Graphics graphics, int startColor, int endColor, int x, int y, int w, int h) {
        if (Globals.flatStyle) {
            graphics.setColor(startColor);
            graphics.fillRect(x, y, w, h);
        } else {
            int startRed = channelOf(startColor, 'r');
            int endRed = channelOf(endColor, 'r');
            int startGreen = channelOf(startColor, 'g');
            int endGreen = channelOf(endColor, 'g');
            int startBlue = channelOf(startColor, 'b');
            int endBlue = channelOf(endColor, 'b');

            try {
                // Each column gets start + (column - right + 1) * (end - start) / (right - x - 1)
                // + (end - start). This gives the start color at column x and the end color at
                // column right - 1. A width of 1 divides by zero on the first column, so the catch
                // leaves the area unpainted.
                int right = w + x;
                int bottom = h + y;

                for (int column = x; column < right; ++column) {
                    graphics.setColor(startRed + (column - right + 1) * (endRed - startRed) / (right - x - 1) + (endRed - startRed),
                            startGreen + (column - right + 1) * (endGreen - startGreen) / (right - x - 1) + (endGreen - startGreen),
                            startBlue + (column - right + 1) * (endBlue - startBlue) / (right - x - 1) + (endBlue - startBlue));
                    graphics.drawLine(column, y, column, bottom - 1);
                }
            } catch (Exception e) {
            }

        }
    }

    private static int channelOf(int color, char channel) {
        if (channel == 'r') {
            return color >> 16 & 255;
        } else if (channel == 'g') {
            return color >> 8 & 255;
        } else if (channel == 'b') {
            return color & 255;
        } else {
            // 'a' returns the unsigned top byte. Any other character returns the whole color
            // unchanged.
            return channel == 'a' ? color >>> 24 : color;
        }
    }
}
