/*
 * Wraps a Graphics object and routes each drawing call either to it or, when softMode is set, to
 * per-pixel writes through AppState.canvas.setPixel. The pen color is kept in a field that
 * setColor updates in both modes, and soft drawing always paints in that color. In soft mode,
 * arcs, rounded rectangles and text are drawn onto a temporary image, and every pixel that differs
 * from its background is copied. Also in soft mode, clipping, stroke style and anchors are not
 * applied, the clip getters return 0, and fillTriangle draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Обертка над объектом Graphics, переключающая отрисовку между аппаратной и программной
 * (попиксельной) в зависимости от флага softMode.
 */
public final class SoftGraphics
{
    /**
     * Переключатель между аппаратной и программной отрисовкой. При <i>softMode == true</i>
     * примитивы рисуются попиксельно, без вызовов <code>Graphics</code>.
     */
    public boolean softMode = false;

    /**
     * Target of all hardware-mode calls; the soft-mode paths never touch it.
     */
    private Graphics graphics = null;

    /**
     * Read only by soft drawString, so setFont has to be called before drawing text in soft mode;
     * the field starts null.
     */
    private Font font;
    /**
     * Pen color used by every soft-mode primitive and returned by getColor.
     */
    private int color;

    public SoftGraphics(Graphics graphics, boolean softMode)
    {
        this.graphics = graphics;
        this.softMode = softMode;
    }

    /**
     * Программная отрисовка фигуры: фигура рисуется на временном изображении, затем пикселы,
     * отличные от фона, переносятся в документ цветом пера.
     * kind: 1 - дуга, 2 - закрашенная дуга, 3 - скругленный прямоугольник,
     * 4 - закрашенный скругленный прямоугольник.
     */
    private void renderShape(int kind, int x, int y, int width, int height, int p1, int p2)
    {
        // One pixel is added in each direction because Graphics outlines cover width + 1 by height
        // + 1 pixels, so a shape drawn at the origin would otherwise lose its right and bottom
        // edges.
        final int imageWidth = width + 1;
        final int imageHeight = height + 1;
        final Image image = Image.createImage(imageWidth, imageHeight);
        final Graphics imageGraphics = image.getGraphics();

        // Фон заливаем цветом, отличным от цвета пера:
        int backColor = (color & 0xFFFFFF) == 0xFF00FF ? 0xFF6622 : 0xFF00FF;
        imageGraphics.setColor(backColor);
        imageGraphics.fillRect(0, 0, imageWidth, imageHeight);
        // the background as the image gives it back (the display may round it)
        final int[] back = new int[1];
        // The background is sampled back from pixel 0,0 so the comparison below uses the value the
        // image actually stores, not the requested color.
        image.getRGB(back, 0, 1, 0, 0, 1, 1);
        imageGraphics.setColor(color);
        // Any other kind leaves the image blank, and nothing is copied.
        switch (kind)
        {
            case 1:
                imageGraphics.drawArc(0, 0, width, height, p1, p2);
                break;

            case 2:
                imageGraphics.fillArc(0, 0, width, height, p1, p2);
                break;

            case 3:
                imageGraphics.drawRoundRect(0, 0, width, height, p1, p2);
                break;

            case 4:
                imageGraphics.fillRoundRect(0, 0, width, height, p1, p2);
                break;
        }

        final int[] rgbData = new int[imageWidth * imageHeight];
        image.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        for (int i = 0; i < imageWidth; i++)
        {
            for (int j = 0; j < imageHeight; j++)
            {
                // Every changed pixel, including partly covered ones, is written in the full pen
                // color at offset x, y, so the given point is treated as the top-left corner.
                if (rgbData[j * imageWidth + i] != back[0])
                {
                    AppState.canvas.setPixel(x + i, y + j, color);
                }
            }
        }
    }

    /**
     * Reflects the last setColor value, and the last setColorRgb value only when that call was
     * made in soft mode.
     */
    public int getColor()
    {
        return color;
    }

    /* Устанавливаем отсечение: */

    public void setClip(int x, int y, int width, int height)
    {
        // In soft mode no clip is kept, so setPixel receives every coordinate a primitive
        // produces.
        if (softMode)
        {
            return;
        }
        graphics.setClip(x, y, width, height);
    }

    /* Отрисовка изображения: */

    public void drawImage(Image image, int anchorX, int anchorY, int anchor)
    {
        if (softMode)
        {
            // Converts the image to a pixel array through ImageEntry and draws it with alpha, with
            // anchorX, anchorY as its top-left corner; the anchor argument is not applied here.
            ImageEntry entry = new ImageEntry(image.getWidth(), image.getHeight(), true);
            entry.setImage(image);
            drawRgb(entry.pixels, 0, entry.width, anchorX, anchorY, entry.width, entry.height, true);
        }
        else
        {
            graphics.drawImage(image, anchorX, anchorY, anchor);
        }
    }

    /* Отрисовка растра: */

    public void drawBitmap(ImageEntry bitmap, int anchorX, int anchorY, int anchor)
    {
        // Soft mode draws the bitmap's pixels directly; hardware mode goes through drawImage with
        // its Image, which honors the anchor.
        if (softMode)
            drawRgb(bitmap.pixels, 0, bitmap.width, anchorX, anchorY, bitmap.width, bitmap.height, true);
        else
            drawImage(bitmap.image, anchorX, anchorY, anchor);
    }

    public static void drawBitmapTo(Graphics graphics, ImageEntry bitmap, int anchorX, int anchorY,
                                    int anchor, boolean alpha)
    {
        // alpha selects drawRGB over the pixel array; otherwise the Image is drawn with its
        // top-left corner at the given point.
        if (alpha)
            graphics.drawRGB(bitmap.pixels, 0, bitmap.width, anchorX, anchorY, bitmap.width, bitmap.height,
                    true);
        else
            graphics.drawImage(bitmap.image, anchorX, anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /* Отрисовка линии: */

    public void drawLine(int sx, int sy, int ex, int ey)
    {
        // Ручная отрисовка:
        if (softMode)
        {
            try
            {
                // вырожденная линия рисуется одной точкой
                if ((sx == ex) && (sy == ey))
                {
                    AppState.canvas.setPixel(sx, sy, color);
                }
                else
                {
                    // Other lines go to ImageUtil.drawThickLine with width 1 in the pen color; any
                    // exception from out-of-range coordinates is swallowed, leaving the line
                    // partly drawn.
                    ImageUtil.drawThickLine(this, sx, sy, ex, ey, 1, color);
                }
            }
            catch (Exception et)
            {
                // Перехватываем исключение при неправильных координатах
            }
        }

        // Аппаратная отрисовка:
        else
            graphics.drawLine(sx, sy, ex, ey);
    }

    /* Отрисовка контура прямоугольника: */

    public void drawRect(int x, int y, int width, int height)
    {
        // Ручная отрисовка:
        if (softMode)
        {
            try
            {
                // The end coordinates are inclusive, so the outline spans width + 1 by height + 1
                // pixels as Graphics.drawRect does; width 0 gives a vertical line.
                final int endX = x + width;
                final int endY = y + height;
                int tx, ty;

                // горизонтальные линии:
                for (tx = x; tx <= endX; tx++)
                {
                    AppState.canvas.setPixel(tx, y, color);
                    AppState.canvas.setPixel(tx, endY, color);
                }

                // вертикальные линии:
                for (ty = y; ty <= endY; ty++)
                {
                    AppState.canvas.setPixel(x, ty, color);
                    AppState.canvas.setPixel(endX, ty, color);
                }
            }
            catch (Exception et)
            {
                // Перехватываем исключение при отрисовке прямоугольника
            }
        }

        // Аппаратная отрисовка:
        else
        {
            graphics.drawRect(x, y, width, height);
        }
    }

    /* Отрисовка скругленного прямоугольника: */

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        // Soft mode renders the outline through renderShape kind 3.
        if (softMode)
            renderShape(3, x, y, width, height, arcWidth, arcHeight);
        else
            graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /* Отрисовка прямоугольника: */

    public void fillRect(int x, int y, int width, int height)
    {
        // Ручная отрисовка:
        if (softMode)
        {
            try
            {
                final int end_x = x + width;
                final int end_y = y + height;
                int px, py;

                // Exclusive bounds fill exactly width by height pixels, and zero or negative sizes
                // fill nothing; x = 2 with width = 3 fills columns 2, 3 and 4.
                for (px = x; px < end_x; px++)
                {
                    for (py = y; py < end_y; py++)
                    {
                        AppState.canvas.setPixel(px, py, color);
                    }
                }
            }
            catch (Exception unused)
            {
                // Перехватываем исключение при не правильных значениях прямоугольника
            }
        }

        // Аппаратная отрисовка:
        else
        {
            graphics.fillRect(x, y, width, height);
        }
    }

    /* Отрисовка закрашенного скругленного прямоугольника: */

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if (softMode)
        {
            renderShape(4, x, y, width, height, arcWidth, arcHeight);
        }
        else
        {
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /* Отрисовка дуги: */

    public void drawArc(int x, int y, int width, int height, int startAngle,
                        int arcAngle)
    {
        if (softMode)
            renderShape(1, x, y, width, height, startAngle, arcAngle);
        else
            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /* Отрисовка закрашенной дуги: */

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (softMode)
        {
            renderShape(2, x, y, width, height, startAngle, arcAngle);
        }
        else
        {
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /* Смена текущего цвета контекста: */

    /**
     * Устанавливает цвет пера опираясь на значения RGB.
     */
    public void setColorRgb(int red, int green, int blue)
    {
        if (softMode)
        {
            // Packs the color with alpha 255 into the pen color. In hardware mode the field is
            // left as it was, so getColor keeps its previous value.
            color = ImageUtil.packArgb(255, red, green, blue);
            return;
        }
        
        graphics.setColor(red, green, blue);
    }

    public void setColor(int color)
    {
        // Stored before the mode check so soft drawing and getColor see it in both modes;
        // Graphics.setColor ignores the top byte.
        this.color = color;

        if (softMode)
        {
            return;
        }
        graphics.setColor(color);
    }

    /* Смена текущего шрифта контекста: */

    public void setFont(Font newFont)
    {
        // Stored in both modes, so switching to soft mode keeps the font.
        font = newFont;
        if (!softMode)
            graphics.setFont(newFont);
    }

    /* Смена стиля контура: */

    public void setStrokeStyle(int stroke)
    {
        // Stroke style has no effect on soft drawing.
        if (softMode)
        {
            return;
        }
        graphics.setStrokeStyle(stroke);
    }

    /* Вывод текстовой строки: */

    public void drawString(String text, int x, int y, int anchor)
    {
        if (softMode)
        {
            // Получаем параметры текста:
            final int textWidth = font.stringWidth(text) + 10;
            // The image is 10 pixels wider and 3 taller than the measured text. The text lands
            // with x, y as its top-left corner whatever the anchor.
            final int textHeight = font.getHeight() + 3;

            // Создаем временное изображение:
            final Image image = Image.createImage(textWidth, textHeight);
            final Graphics imageGraphics = image.getGraphics();

            // Фон заливаем цветом, отличным от цвета пера:
            final int backColor = ((color & 0xFFFFFF) == 0xFF00FF) ? 0xFF6622 : 0xFF00FF;
            imageGraphics.setColor(backColor);
            imageGraphics.fillRect(0, 0, textWidth, textHeight);
            final int[] back = new int[1];
            // As in renderShape, the background is read back so comparisons use the stored value.
            image.getRGB(back, 0, 1, 0, 0, 1, 1);

            // Рисуем строку цветом пера:
            imageGraphics.setColor(color);
            imageGraphics.setFont(font);
            imageGraphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Проходимся по пикселам изображения:
            final int[] rgbData = new int[textWidth * textHeight];
            image.getRGB(rgbData, 0, textWidth, 0, 0, textWidth, textHeight);

            // Ищем пикселы, отличные от фона (полупрозрачный цвет пера читается без альфы):
            for (int i = 0; i < textWidth; i++)
            {
                for (int j = 0; j < textHeight; j++)
                {
                    if (rgbData[j * textWidth + i] != back[0])
                    {
                        AppState.canvas.setPixel(x + i, y + j, color);
                    }
                }
            }
        }

        // Аппаратная отрисовка:
        else
            graphics.drawString(text, x, y, anchor);
    }

    /* Отрисовка треугольника: */

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Soft mode draws no triangle.
        if (softMode)
            return;

        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /* Отрисовка области по цветам: */

    public void drawRgb(int[] rgbData, int offset, int scanlength,
                        int x, int y, int width, int height, boolean processAlpha)
    {
        if (softMode)
        {
        	// Pixels are copied column by column from index offset + j * scanlength + i; offset 0,
        	// scanlength 10, i = 3, j = 2 reads element 23. The alpha byte goes to setPixel as it
        	// is, since processAlpha is used only by the hardware call.
        	int i, j;
        	
            // An exception, such as an index past the end of rgbData, stops the copy and leaves
            // the pixels already written.
            try
            {
                // проходимся по пикселам изображения:
                for (i = 0; i < width; i++)
                {
                    for (j = 0; j < height; j++)
                    {
                        // Рисуем точку:
                        AppState.canvas.setPixel(
                                x + i, // ось X
                                y + j, // ось Y
                                rgbData[offset + j * scanlength + i] // цвет пиксела
                        );
                    }
                }
            }
            catch (Exception exception)
            {
                // Перехватываем исключение при неправильном размере изображения
            }
        }
        else
        {
            graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

    /* Параметры контекста перерисовки: */

    public int getClipX()
    {
        // Soft mode reports a zero clip, so callers reading the clip see an empty rectangle.
        if (softMode)
            return 0;

        return graphics.getClipX();
    }

    public int getClipY()
    {
        if (softMode)
            return 0;

        return graphics.getClipY();
    }

    public int getClipWidth()
    {
        if (softMode)
            return 0;

        return graphics.getClipWidth();
    }

    public int getClipHeight()
    {
        if (softMode)
            return 0;

        return graphics.getClipHeight();
    }
}
