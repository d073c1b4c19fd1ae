/*
 * A full-screen grid menu for picking a drawing tool (mode 1) or a brush (mode 2) and for tuning
 * the selected tool's settings, which live as static fields in AppState. The constructor appends a
 * randomly chosen link label after the given labels, so selectedIndex runs over 0..icons.length
 * and the value icons.length means the link entry. paint lays out the icons in rows, records
 * itemsPerRow for up/down movement, and shows the current setting for the selection. keyPressed
 * moves the selection, changes AppState values with the wrapping helpers cycleUp and cycleDown,
 * opens the link, or returns to the main screen, and pointerPressed maps taps on the two bottom
 * corners to the confirm and back actions.
 */
package unnamed;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsCanvas extends Canvas {
    /**
     * Icons in display order. icons[0] alone sets the cell pitch of the grid, so every cell is
     * laid out as if it had that icon's width and height.
     */
    private Image[] icons;
    /**
     * Kept as a byte and cast back after each step, so it holds small counts of icons.
     */
    private byte selectedIndex = 0;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Written by paint and read by up/down navigation. Before the first paint it is 0, so UP and
     * DOWN leave the selection where it is.
     */
    private int itemsPerRow;
    /**
     * 1 selects tools and 2 selects brushes. With any other value no info line is drawn, and
     * confirming only acts on the link entry.
     */
    private int mode;
    /**
     * Upper bounds for the 9 and 7 keys when they cycle colorMode and fillStyle. Both wrap to 0.
     */
    private byte maxColorMode = 8;
    private byte maxFillStyle = 4;
    private String[] labels;
    private String linkLabel;
    /**
     * Indices into Strings.texts, one for each presetValues entry. Both arrays have 25 entries,
     * and patternIndex cycles over 0..presetValues.length - 1, so it always indexes this array
     * within range.
     */
    private int[] presetNameTexts;
    /**
     * Static and package-visible. Here only its length is used, as the bound for patternIndex.
     */
    static byte[] presetValues = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 15, 17, 18, 19, 20, 21, 24, 25, 26, 28, 29, 30, 31, 32, 34};

    public SettingsCanvas(Image[] images, String[] labels, int mode) {
        setFullScreenMode(true);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // A fresh random choice on each construction, so each new settings screen may show a
        // different link.
        this.linkLabel = new String(Links.addresses[Globals.random.nextInt(Links.addresses.length)]);
        this.icons = images;
        // One extra entry after the icons: the link shown in the middle of the screen
        this.labels = new String[(labels.length + 1)];
        System.arraycopy(labels, 0, this.labels, 0, labels.length);
        this.labels[labels.length] = this.linkLabel;
        this.mode = mode;
        this.presetNameTexts = new int[]{68, 69, 115, 115, 72, 21, 73, 74, 75, 78, 78, 111, 112, 76, 113, 114, 118, 118, 119, 21, 21, 134, 135, 113, 79};
        if (mode == 1) {
            // Opens on the previous choice, so the stored index must lie in 0..icons.length. paint
            // uses it directly as an index into icons and labels.
            this.selectedIndex = AppState.selectedTool;
        } else {
            // Every mode other than 1 starts on the stored brush choice.
            this.selectedIndex = AppState.selectedBrush;
        }
    }

    /**
     * Refreshes the cached size so the next paint lays out rows and columns for the new screen.
     */
    protected final void sizeChanged(int w, int h) {
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        super.sizeChanged(w, h);
    }

    public final void paint(Graphics g) {
        String detail;
        String value;
        // Requested again on every paint, as well as in the constructor.
        setFullScreenMode(true);
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.mode == 1) {
            // Defaults for tools with no branch below. Those tools still get an info line, with
            // every text left empty.
            value = "";
            detail = "";
            String header = "";
            if (this.selectedIndex == 0 || this.selectedIndex == 3) {
                // The key hints in each header match the branches in keyPressed. For these tools 7
                // and 9 open SizeScreen rather than changing toolSize here.
                header = new StringBuffer().append(Strings.texts[13]).append(" (7,9):").toString();
                value = String.valueOf(AppState.toolSize);
            } else if (this.selectedIndex == 22) {
                header = new StringBuffer().append(Strings.texts[158]).append("/").append(Strings.texts[147]).append(" (1/7-,9+):").toString();
                value = String.valueOf(AppState.linked);
                detail = String.valueOf(AppState.linkCount);
            } else if (this.selectedIndex == 21) {
                header = new StringBuffer().append(Strings.texts[32]).append(" (7-,9+):").toString();
                // offsetSize is stored in 2..20 and shown shifted by 10, so it reads from -8 to
                // 10. For example, a stored 12 is shown as 2.
                value = String.valueOf(AppState.offsetSize - 10);
            } else if (this.selectedIndex == 18) {
                header = new StringBuffer().append(Strings.texts[32]).append(" (7-,9+):").toString();
                value = String.valueOf(AppState.shapeSize);
            } else if (this.selectedIndex == 6 || this.selectedIndex == 7) {
                header = new StringBuffer().append(Strings.texts[105]).append(" (1,7-,3,9+):").toString();
                value = String.valueOf(AppState.startAngle);
                detail = String.valueOf(AppState.sweepAngle);
            } else if (this.selectedIndex == 4 || this.selectedIndex == 5) {
                header = new StringBuffer().append(Strings.texts[105]).append(" (7-,9+):").toString();
                value = String.valueOf(AppState.percentage);
            } else if (this.selectedIndex == 13) {
                header = new StringBuffer().append(Strings.texts[104]).append(" (7-,9+):").toString();
                value = String.valueOf(AppState.stepDistance);
            } else if (this.selectedIndex == 14) {
                // colorMode cycles over 0..maxColorMode (0..8), but only 0, 1 and 2 get names. Other
                // values keep the plain number set here.
                value = String.valueOf(AppState.colorMode);
                if (AppState.colorMode == 0) {
                    value = Strings.texts[102];
                } else if (AppState.colorMode == 1) {
                    value = Strings.texts[103];
                } else if (AppState.colorMode == 2) {
                    value = Strings.texts[137];
                }
                header = new StringBuffer().append(Strings.texts[24]).append(":").toString();
                detail = "3 - MultiColor";
            } else if (this.selectedIndex == 23) {
                if (AppState.fillStyle == 0) {
                    value = Strings.texts[160];
                } else if (AppState.fillStyle == 1) {
                    value = Strings.texts[161];
                } else if (AppState.fillStyle == 2) {
                    value = new StringBuffer().append(Strings.texts[24]).append(" ").append(Strings.texts[162]).toString();
                } else if (AppState.fillStyle == 3) {
                    value = new StringBuffer().append(Strings.texts[24]).append(" ").append(Strings.texts[102]).toString();
                } else if (AppState.fillStyle == 4) {
                    value = new StringBuffer().append(Strings.texts[24]).append(" ").append(Strings.texts[103]).toString();
                }
                header = new StringBuffer().append(Strings.texts[159]).append(":").toString();
            } else if (this.selectedIndex == 10) {
                header = "(1,7-,3,9+):";
                // Shows texts[20] alone when simpleMode is set, and adds texts[139] when it is
                // not.
                value = new StringBuffer().append(Strings.texts[20]).append(AppState.simpleMode ? "" : new StringBuffer().append(" ").append(Strings.texts[139]).toString()).toString();
                detail = new StringBuffer().append(Strings.texts[169]).append(": ").append(String.valueOf(AppState.intensity)).toString();
            } else if (this.selectedIndex == 11) {
                header = new StringBuffer().append(Strings.texts[32]).append(" (1<,9+):").toString();
                value = String.valueOf(AppState.patternSize);
                // Two lookups: patternIndex picks an entry of presetNameTexts, which then picks
                // the name in Strings.texts.
                detail = Strings.texts[this.presetNameTexts[AppState.patternIndex]];
            }
            // The info line sits two font heights above the bottom edge, which is the band the
            // grid loop below leaves free.
            UiRenderer.drawInfoLine(g, header, value, detail, 0, this.canvasHeight - (UiRenderer.getFontHeight() * 2));
        }
        if (this.mode == 2) {
            // Brush 1 has no size line, and the 7 and 9 keys also skip it.
            if (this.selectedIndex != 1) {
                UiRenderer.drawInfoLine(g, new StringBuffer().append(Strings.texts[32]).append(" (7-,9+):").toString(), String.valueOf(AppState.brushSize), "", 0, this.canvasHeight - (UiRenderer.getFontHeight() * 2));
            }
        }
        // index counts icons drawn so far, across all rows.
        int index = 0;
        int i = UiRenderer.getFontHeight();
        int topY = i * 2;
        // Rows start two font heights from the top and continue while the row top is above the
        // band kept for the info line. For example, with a font height of 16 and a height of 320,
        // rows are drawn while topY < 288.
        while (topY < this.canvasHeight - (i * 2)) {
            // Reset on each row, so it ends as the last row's cell count. The column test depends
            // only on x, so every row has the same count. For example, with a width of 240 and
            // 24-pixel icons, columns sit at x = 5, 34, ..., 208 (208 < 211), which gives 8 per
            // row.
            this.itemsPerRow = 0;
            int currentX = 5;
            while (currentX < (this.canvasWidth - 5) - this.icons[0].getWidth()) {
                // The border is drawn only for an icon cell. The index != icons.length guard keeps
                // icons[selectedIndex] in range when the link entry is selected.
                if (this.selectedIndex == index && index != this.icons.length) {
                    g.setColor(Globals.selectionBorderColor);
                    g.drawRect(currentX - 1, topY - 1, 1 + this.icons[this.selectedIndex].getWidth(), 1 + this.icons[this.selectedIndex].getHeight());
                }
                // Once the icons run out, the rest of the cells draw no icon. index stops growing,
                // so it never passes icons.length.
                if (index < this.icons.length) {
                    if (this.selectedIndex != index) {
                        UiRenderer.fillVerticalGradient(g, 4802889, 11447982, currentX, topY, this.icons[index].getWidth(), this.icons[index].getHeight());
                        // Unselected icons pass through applyColorMode
                        // with 0, and the selected one is drawn as is.
                        g.drawImage(ImageUtil.applyColorMode(this.icons[index], 0), currentX, topY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        UiRenderer.fillVerticalGradient(g, Globals.selectedGradientTop, Globals.selectedGradientBottom, currentX, topY, this.icons[index].getWidth(), this.icons[index].getHeight());
                        g.drawImage(this.icons[index], currentX, topY, Graphics.TOP | Graphics.LEFT);
                    }
                    index++;
                } else if (this.selectedIndex == this.icons.length) {
                    int labelWidth = g.getFont().stringWidth(this.linkLabel) + 2;
                    int labelHeight = g.getFont().getHeight() + 2;
                    UiRenderer.fillVerticalGradient(g, 4802889, 11447982, (this.canvasWidth / 2) - (labelWidth / 2), this.canvasHeight / 2, labelWidth, labelHeight);
                }
                // The x step applies to every cell, even an empty one, so itemsPerRow counts the
                // grid's columns and not the icons placed.
                currentX += this.icons[0].getWidth() + 5;
                this.itemsPerRow++;
            }
            topY += this.icons[0].getHeight() + 5;
        }
        g.setColor(Globals.labelColor);
        // The label is centred over the rectangle filled behind it
        // when it is selected.
        g.drawString(this.linkLabel, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.TOP | Graphics.HCENTER);
        // Numbered from 1 for display. labels carries the extra link label, so this also works
        // when the link entry is selected.
        String title = new StringBuffer().append(String.valueOf(this.selectedIndex + 1)).append(". ").append(this.labels[this.selectedIndex]).toString();
        // The title and status bars are drawn last, so they cover anything the grid drew beneath
        // them.
        UiRenderer.drawTitleBar(g, title);
        UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[47]);
    }

    public final void keyPressed(int keyCode) {
        // Game actions are tested before the digit codes, so a digit key that a device maps to a
        // direction or to fire acts as that direction.
        int action = getGameAction(keyCode);
        // RIGHT goes through every icon and then the link entry before it wraps. With 25 icons,
        // moving right from 25 gives 26, which is above 25 and resets to 0.
        if (action == RIGHT) {
            this.selectedIndex = (byte) (this.selectedIndex + 1);
            if (this.selectedIndex > this.icons.length) {
                this.selectedIndex = 0;
            }
        } else if (action == LEFT) {
            this.selectedIndex = (byte) (this.selectedIndex - 1);
            if (this.selectedIndex < 0) {
                // LEFT from the first icon wraps to the link entry.
                this.selectedIndex = (byte) this.icons.length;
            }
        } else if (action == DOWN) {
            // DOWN moves a whole row only if it lands on an icon, so it never reaches the link
            // entry. UP from the link entry can move back into the grid.
            if (this.selectedIndex + this.itemsPerRow < this.icons.length) {
                this.selectedIndex = (byte) (this.selectedIndex + this.itemsPerRow);
            }
        } else if (action == UP) {
            if (this.selectedIndex - this.itemsPerRow >= 0) {
                this.selectedIndex = (byte) (this.selectedIndex - this.itemsPerRow);
            }
        } else if (keyCode == KEY_NUM1) {
            if (this.mode == 1) {
                if (this.selectedIndex == 22) {
                    AppState.linked = !AppState.linked;
                } else if (this.selectedIndex == 10) {
                    // intensity wraps within 1..100. A value of 1 minus 1 gives 0, which is below
                    // 1, so it becomes 100.
                    AppState.intensity = cycleDown(AppState.intensity, 100, 1, 1);
                } else if (this.selectedIndex == 11) {
                    AppState.patternIndex = cycleDown(AppState.patternIndex, presetValues.length - 1, 0, 1);
                } else if (this.selectedIndex == 6 || this.selectedIndex == 7) {
                    AppState.sweepAngle = cycleDown(AppState.sweepAngle, 360, 0, 1);
                }
            }
        } else if (keyCode == KEY_NUM3) {
            if (this.mode == 1) {
                if (this.selectedIndex == 6 || this.selectedIndex == 7) {
                    AppState.sweepAngle = cycleUp(AppState.sweepAngle, 360, 0, 1);
                } else if (this.selectedIndex == 10) {
                    AppState.intensity = cycleUp(AppState.intensity, 100, 1, 1);
                } else if (this.selectedIndex == 14) {
                    // Key 3 on the colour tool opens a separate screen instead of changing a value
                    // here.
                    PPM.display.setCurrent(new ColorModeScreen());
                } else if (this.selectedIndex == 11) {
                    AppState.patternIndex = cycleUp(AppState.patternIndex, presetValues.length - 1, 0, 1);
                }
            }
        } else if (keyCode == KEY_NUM9) {
            if (this.mode == 1) {
                if (this.selectedIndex == 10) {
                    AppState.simpleMode = !AppState.simpleMode;
                } else if (this.selectedIndex == 21) {
                    // Wraps within 2..20, so 20 plus 1 becomes 2.
                    AppState.offsetSize = cycleUp(AppState.offsetSize, 20, 2, 1);
                } else if (this.selectedIndex == 18) {
                    AppState.shapeSize = cycleUp(AppState.shapeSize, 100, 2, 1);
                } else if (this.selectedIndex == 22) {
                    AppState.linkCount = cycleUp(AppState.linkCount, 10, 1, 1);
                } else if (this.selectedIndex == 0 || this.selectedIndex == 3) {
                    PPM.display.setCurrent(new SizeScreen());
                } else if (this.selectedIndex == 6 || this.selectedIndex == 7) {
                    AppState.startAngle = cycleUp(AppState.startAngle, 360, 0, 1);
                } else if (this.selectedIndex == 4 || this.selectedIndex == 5) {
                    AppState.percentage = cycleUp(AppState.percentage, 100, 0, 1);
                } else if (this.selectedIndex == 13) {
                    // Steps by 10 within 10..400. 400 plus 10 becomes 10, and 10 minus 10 gives 0,
                    // which is below 10, so it becomes 400.
                    AppState.stepDistance = cycleUp(AppState.stepDistance, 400, 10, 10);
                } else if (this.selectedIndex == 14) {
                    // Cast back to byte. maxColorMode and maxFillStyle keep these in 0..8 and 0..4.
                    AppState.colorMode = (byte) cycleUp(AppState.colorMode, this.maxColorMode, 0, 1);
                } else if (this.selectedIndex == 23) {
                    AppState.fillStyle = (byte) cycleUp(AppState.fillStyle, this.maxFillStyle, 0, 1);
                } else if (this.selectedIndex == 11) {
                    AppState.patternSize = cycleUp(AppState.patternSize, 100, 3, 1);
                }
            } else if (this.mode == 2 && this.selectedIndex != 1) {
                // The range 3..100 fits in a byte, so the cast keeps the value.
                AppState.brushSize = (byte) cycleUp(AppState.brushSize, 100, 3, 1);
            }
        } else if (keyCode == KEY_NUM7) {
            if (this.mode == 1) {
                if (this.selectedIndex == 10) {
                    AppState.simpleMode = !AppState.simpleMode;
                } else if (this.selectedIndex == 21) {
                    AppState.offsetSize = cycleDown(AppState.offsetSize, 20, 2, 1);
                } else if (this.selectedIndex == 18) {
                    AppState.shapeSize = cycleDown(AppState.shapeSize, 100, 2, 1);
                } else if (this.selectedIndex == 22) {
                    AppState.linkCount = cycleDown(AppState.linkCount, 10, 1, 1);
                } else if (this.selectedIndex == 0 || this.selectedIndex == 3) {
                    PPM.display.setCurrent(new SizeScreen());
                } else if (this.selectedIndex == 6 || this.selectedIndex == 7) {
                    AppState.startAngle = cycleDown(AppState.startAngle, 360, 0, 1);
                } else if (this.selectedIndex == 4 || this.selectedIndex == 5) {
                    AppState.percentage = cycleDown(AppState.percentage, 100, 0, 1);
                } else if (this.selectedIndex == 13) {
                    AppState.stepDistance = cycleDown(AppState.stepDistance, 400, 10, 10);
                } else if (this.selectedIndex == 14) {
                    AppState.colorMode = (byte) cycleDown(AppState.colorMode, this.maxColorMode, 0, 1);
                } else if (this.selectedIndex == 23) {
                    AppState.fillStyle = (byte) cycleDown(AppState.fillStyle, this.maxFillStyle, 0, 1);
                } else if (this.selectedIndex == 11) {
                    AppState.patternSize = cycleDown(AppState.patternSize, 100, 3, 1);
                }
            } else if (this.mode == 2 && this.selectedIndex != 1) {
                AppState.brushSize = (byte) cycleDown(AppState.brushSize, 100, 3, 1);
            }
        } else if (action == FIRE || keyCode == KeyCodes.leftSoftKey) {
            // The entry after the last icon opens the displayed link
            if (this.selectedIndex == this.icons.length) {
                try {
                    PPM.instance.platformRequest(new StringBuffer().append("http://").append(this.linkLabel).toString());
                    return;
                } catch (ConnectionNotFoundException e) {
                    return;
                }
            } else if (this.mode == 1) {
                // Clearing both stroke flags before the main screen comes back stops it from
                // carrying on a stroke that began before this screen opened.
                AppState.selectedTool = this.selectedIndex;
                PPM.instance.mainScreen.strokeStarted = false;
                PPM.instance.mainScreen.strokeMoved = false;
                AppState.settingsOpen = false;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            } else if (this.mode == 2) {
                // Brush mode saves the choice but leaves settingsOpen and the stroke flags as they
                // are.
                AppState.selectedBrush = this.selectedIndex;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            }
        } else if (keyCode == KeyCodes.rightSoftKey) {
            if (this.mode == 1) {
                AppState.settingsOpen = false;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            } else if (this.mode == 2) {
                AppState.selectedBrush = this.selectedIndex;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            }
        }
        repaint();
    }

    /**
     * Hit areas are the bottom corners, each two font heights wide and one font height tall. The
     * left one confirms and the right one goes back, in the same way as the soft keys.
     */
    protected final void pointerPressed(int x, int y) {
        int i = UiRenderer.getFontHeight();
        if (x < i * 2 && y > this.canvasHeight - i) {
            if (this.selectedIndex == this.icons.length) {
                // the link entry opens its link, as the key does
                keyPressed(KeyCodes.leftSoftKey);
            } else if (this.mode == 1) {
                AppState.selectedTool = this.selectedIndex;
                AppState.settingsOpen = false;
                PPM.instance.mainScreen.strokeMoved = false;
                PPM.instance.mainScreen.strokeStarted = false;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            } else if (this.mode == 2) {
                AppState.selectedBrush = this.selectedIndex;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            }
        } else if (x > this.canvasWidth - (i * 2) && y > this.canvasHeight - i) {
            if (this.mode == 1) {
                AppState.settingsOpen = false;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            } else if (this.mode == 2) {
                AppState.selectedBrush = this.selectedIndex;
                PPM.display.setCurrent(PPM.instance.mainScreen);
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        // A held key repeats every key action, so navigation and value cycling keep going while
        // the key is down.
        keyPressed(keyCode);
    }

    // Adds step; wraps around to min once max is exceeded
    private static int cycleUp(int value, int max, int min, int step) {
        // For example, cycleUp(100, 100, 3, 1) gives 101, which is above 100, so it returns 3.
        // Values beyond max never arise from in-range input.
        int next = value + step;
        if (next > max) {
            return min;
        }
        return next;
    }

    // Subtracts step; wraps around to max once below min
    private static int cycleDown(int value, int max, int min, int step) {
        // For example, cycleDown(3, 100, 3, 1) gives 2, which is below 3, so it returns 100.
        int next = value - step;
        if (next < min) {
            return max;
        }
        return next;
    }
}
