/*
 * Fills a connected region of an image with one colour using a stack of row spans, and returns the
 * result as a new RGB image. floodFill copies the pixels into an int array and stores the border
 * colour, tolerance and mode in fields that colorMatches reads. It then pops FillSegment spans,
 * fills each scanned row outward, and pushes the runs it filled toward the rows above and below.
 * pushSegment discards spans that would step off the image, and the fill ends when the stack is
 * empty.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Image;

public final class FloodFill {
    /**
     * Pending FillSegment spans, recreated for each fill that has a valid seed.
     */
    private Stack segments;
    private int width;
    private int maxX;
    private int maxY;
    private int cursorX;
    private int cursorY;
    private int[] pixels;
    private int borderColor;
    private int tolerance;
    private boolean useBorder;

    /**
     * With includeBorder true, a pixel is filled when it matches neither the border colour nor the
     * replacement colour; otherwise it is filled when it matches the seed pixel's colour. A seed
     * outside the image returns the unchanged pixels as a new image.
     */
    public final Image floodFill(final Image img, final int x, final int y, final int replacementColor, final int border, final int tolerance, final boolean includeBorder) {
        this.borderColor = border;
        this.tolerance = tolerance;
        this.useBorder = includeBorder;
        this.width = img.getWidth();
        final int height = img.getHeight();
        this.cursorY = 0;
        this.cursorX = 0;
        this.maxX = this.width - 1;
        this.maxY = height - 1;
        this.pixels = new int[this.width * height];
        img.getRGB(this.pixels, 0, this.width, 0, 0, this.width, height);
        if (x >= 0 && x <= this.maxX && y >= 0 && y <= this.maxY) {
            this.segments = new Stack();
            final int seedColor = this.getPixel(x, y);
            // No fill happens when the seed already matches the replacement colour, or, in border
            // mode, is itself border-coloured. The first check also means filled pixels stop
            // matching the seed, which keeps spans from being refilled forever, since no visited
            // set is kept.
            if (!this.colorMatches(seedColor, replacementColor)
                    && (!includeBorder || !this.colorMatches(seedColor, border))) {
                // Two spans at the seed column: one steps to row y+1, and the other's step of -1
                // brings the scan back to row y itself.
                this.pushSegment(y, x, x, 1);
                this.pushSegment(y + 1, x, x, -1);
                segmentLoop:
                while (!this.segments.empty()) {
                    final FillSegment segment = (FillSegment) this.segments.pop();
                    final int dy = segment.step;
                    // the row scanned is one step further than the span's row
                    final int row = segment.row + dy;
                    final int startX = segment.startX;
                    final int endX = segment.endX;
                    int px;
                    // Fill to the left of the segment start
                    if (includeBorder) {
                        for (px = startX; px >= 0
                                && this.colorMatches(this.getPixel(px, row), border) == false
                                && this.colorMatches(this.getPixel(px, row), replacementColor) == false;
                                --px) {
                            this.setPixel(px, row, replacementColor);
                        }
                    } else {
                        for (px = startX; px >= 0
                                && this.colorMatches(this.getPixel(px, row), seedColor) == true;
                                --px) {
                            this.setPixel(px, row, replacementColor);
                        }
                    }
                    // Here startX itself was not filled, so the run to the left is empty. This
                    // branch only leaves through continue segmentLoop, so the code after it runs
                    // only when startX was filled.
                    if (px >= startX) {
                        while (true) {
                            // Skip pixels that are not to be filled
                            if (includeBorder) {
                                ++px;
                                while (px <= endX
                                        && this.colorMatches(this.getPixel(px, row), border) == true
                                        && this.colorMatches(this.getPixel(px, row), replacementColor) == false) {
                                    ++px;
                                }
                            } else {
                                while (++px <= endX
                                        && this.colorMatches(this.getPixel(px, row), seedColor) == false) {
                                }
                            }
                            // x2 is the first fillable column inside the parent span; once px is
                            // past endX, nothing more in this span connects to the parent row.
                            final int x2 = px;
                            if (px > endX) {
                                continue segmentLoop;
                            }
                            if (includeBorder) {
                                while (px <= this.maxX
                                        && this.colorMatches(this.getPixel(px, row), border) == false
                                        && this.colorMatches(this.getPixel(px, row), replacementColor) == false) {
                                    this.setPixel(px, row, replacementColor);
                                    ++px;
                                }
                            } else {
                                while (px <= this.maxX
                                        && this.colorMatches(this.getPixel(px, row), seedColor) == true) {
                                    this.setPixel(px, row, replacementColor);
                                    ++px;
                                }
                            }
                            // The filled run is pushed to keep going in the same direction. Any
                            // part past endX is also pushed back toward the parent row, which the
                            // parent span did not cover there. For example, a parent span 3..5
                            // whose run here reaches column 9 pushes 6..9 with -dy.
                            this.pushSegment(row, x2, px - 1, dy);
                            if (px > endX + 1) {
                                this.pushSegment(row, endX + 1, px - 1, -dy);
                            }
                        }
                    }
                    // px stopped one column left of the leftmost filled pixel, so x2 is that
                    // pixel. A run reaching left of startX is likewise pushed back toward the
                    // parent row.
                    int x2 = px + 1;
                    if (x2 < startX) {
                        this.pushSegment(row, x2, startX - 1, -dy);
                    }
                    // The pixel at startX is already filled, so filling resumes at the next
                    // column, and the first run pushed starts at x2, the left end found above.
                    px = startX + 1;
                    do {
                        if (includeBorder) {
                            while (px <= this.maxX
                                    && this.colorMatches(this.getPixel(px, row), border) == false
                                    && this.colorMatches(this.getPixel(px, row), replacementColor) == false) {
                                this.setPixel(px, row, replacementColor);
                                ++px;
                            }
                        } else {
                            while (px <= this.maxX
                                    && this.colorMatches(this.getPixel(px, row), seedColor) == true) {
                                this.setPixel(px, row, replacementColor);
                                ++px;
                            }
                        }
                        this.pushSegment(row, x2, px - 1, dy);
                        if (px > endX + 1) {
                            this.pushSegment(row, endX + 1, px - 1, -dy);
                        }
                        // Skips unfillable pixels inside the parent span to find the start of the
                        // next run; leaving px past endX ends this span.
                        if (includeBorder) {
                            ++px;
                            while (px <= endX
                                    && this.colorMatches(this.getPixel(px, row), border) == true
                                    && this.colorMatches(this.getPixel(px, row), replacementColor) == false) {
                                ++px;
                            }
                        } else {
                            while (++px <= endX
                                    && this.colorMatches(this.getPixel(px, row), seedColor) == false) {
                            }
                        }
                        x2 = px;
                    } while (px <= endX);
                }
            }
        }
        // Built from the pixel array with alpha processing on, so each pixel's top byte is kept.
        return Image.createRGBImage(this.pixels, img.getWidth(), img.getHeight(), true);
    }

    /**
     * Spans whose next row would leave the image are dropped.
     */
    private void pushSegment(final int row, final int startX, final int endX, final int step) {
        if (row + step >= 0 && row + step <= this.maxY) {
            this.segments.push(new FillSegment(row, startX, endX, step));
        }
    }

    /**
     * Row-major index y * width + x; the fill loops and pushSegment keep x and y inside the image.
     */
    private int getPixel(final int x, final int y) {
        return this.pixels[y * this.width + x];
    }

    private void setPixel(final int x, final int y, final int color) {
        this.pixels[y * this.width + x] = color;
    }

    /**
     * Below a tolerance of 2, the colours must be equal in all 32 bits. Otherwise each of the
     * three low bytes may differ by at most tolerance, and the top byte is ignored. With tolerance
     * 10, 0x102030 and 0x19202A differ by 9, 0 and 10, so they match.
     */
    private boolean colorMatches(final int col1, final int col2) {
        if (this.tolerance < 2) {
            if (col1 == col2) {
                return true;
            }
            return false;
        }
        if (Math.abs((col1 >> 16 & 0xFF) - (col2 >> 16 & 0xFF)) <= this.tolerance
                && Math.abs((col1 >> 8 & 0xFF) - (col2 >> 8 & 0xFF)) <= this.tolerance
                && Math.abs((col1 & 0xFF) - (col2 & 0xFF)) <= this.tolerance) {
            return true;
        }
        return false;
    }
}
