package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Декодер для неразрушающего формата изображений PBM/PGM/PPM.
 * <p/>
 * <p><b>Поддерживаемые форматы:</b>
 * <p/>
 * <ul>
 * <li><b>P1</b> - изображения в формате PBM с разделителями в виде пробелов;</li>
 * <li><b>P2</b> - изображения в формате PGM с разделителями в виде пробелов;</li>
 * <li><b>P3</b> - изображения в формате PPM с разделителями в виде пробелов;</li>
 * <li><b>P4</b> - изображения в формате PBM без использования разделителей;</li>
 * <li><b>P5</b> - изображения в формате PGM без использования разделителей;</li>
 * <li><b>P6</b> - изображения в формате PPM без использования разделителей.</li>
 * </ul>
 */
public final class PnmDecoder
{
    /**
     * format holds the digit after 'P' (1-6). bitIndex is the next P4 bit to take from
     * currentByte, or -1 when a new byte is needed.
     */
    private int format;
    private int width = -1;
    private int height = -1;
    private int maxValue;
    private int bitIndex = -1;
    private int currentByte;
    private boolean[] rowLoaded;
    private int[][] pixels;

    /**
     * Преобразует поток данных в изображение <code>javax.microedition.lcdui.Image</code>.
     *
     * @param inputStream поток данных.
     * @return изображение при удачном преобразовании, <strong>null</strong> - в противном случае.
     */
    public final Image decode(InputStream inputStream)
    {
        // readByte turns end of stream into EOFException, so a truncated raster yields null rather
        // than a partial image.
        try
        {
            readHeader(inputStream);
            
            rowLoaded = new boolean[height];
            for (int i = 0; i < height; i++) {
               rowLoaded[i] = false;
            }
            
            pixels = new int[height][width];
            for (int j = 0; j < height; j++)
            {
                final int[] row = pixels[j];
                int pixel = 0;
                // P4 rows start on a new byte
                bitIndex = -1;

                for (int l = 0; l < width; l++)
                {
                    switch (format)
                    {
                        case 1:
                            // P1 reads one char per pixel, so digits need no separators: "0110"
                            // gives four pixels. Any char other than '1' is white.
                            char c1;
                            do {
                                c1 = readChar(inputStream);
                            } while ((c1 == ' ') || (c1 == '\t') || (c1 == '\n') || (c1 == '\r'));

                            pixel = (c1 == '1') ? 0xFF000000 : 0xFFFFFFFF;
                            break;

                        case 2:
                            final int c2 = scale(readInt(inputStream));

                            pixel = rgb(c2, c2, c2);
                            break;

                        case 3:
                            int r = scale(readInt(inputStream));
                            int g = scale(readInt(inputStream));
                            int b = scale(readInt(inputStream));

                            pixel = rgb(r, g, b);
                            break;

                        case 4:
                        {
                            // With width 10 each row takes two bytes; the last six bits of the
                            // second byte are never read, because bitIndex is reset for every row.
                            // Bits are taken from the high end first.
                            if (bitIndex == -1)
                            {
                                currentByte = readByte(inputStream);
                                bitIndex = 7;
                            }
                            final boolean bit = ((currentByte >> bitIndex) & 1) != 0;

                            // переходим на следующий бит данных
                            bitIndex--;

                            pixel = bit ? 0xFF000000 : 0xFFFFFFFF;
                        }
                        break;

                        case 5: // P5 - поток байт в степенях серого
                            // Skipping scale at Maxval 255 changes nothing, since there (v * 255 +
                            // 127) / 255 = v.
                            int gray = readSample(inputStream);

                            // масштабируем цвет (если Maxval отличен от 255)
                            if (maxValue != 255) {
                                gray = scale(gray);
                            }

                            pixel = rgb(gray, gray, gray);
                            break;

                        case 6: // P6 - поток байт RGB
                            int red = readSample(inputStream);
                            int green = readSample(inputStream);
                            int blue = readSample(inputStream);

                            // масштабируем цвет (если Maxval отличен от 255)
                            if (maxValue != 255)
                            {
                                red = scale(red);
                                green = scale(green);
                                blue = scale(blue);
                            }
                            pixel = rgb(red, green, blue);
                            break;

                        default:
                            break;
                    }
                    row[l] = pixel;
                }
                rowLoaded[j] = true;
            }

            // Row-major copy: pixel (x, y) lands at y * width + x, the layout createRGBImage
            // expects.
            final int[] rgbData = new int[height * width];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    rgbData[y * width + x] = pixels[y][x];
                }
            }

            return Image.createRGBImage(
                    rgbData,
                    width,
                    height,
                    false
            );
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Читает заголовок и возвращает ширину и высоту изображения в виде строк.
     *
     * @param inputStream поток данных.
     * @return массив из ширины, высоты и пустой строки; <strong>null</strong> при ошибке чтения.
     */
    public final String[] getInfo(InputStream inputStream)
    {
        try
        {
            readHeader(inputStream);
            
            // Only the header is read; the stream is left just past it and the fields keep the
            // header values.
            return new String[] {String.valueOf(width), String.valueOf(height), ""};
        }
        catch (IOException exception)
        {
            // Перехватываем исключение.
        }

        return null;
    }

    /**
     * Читает заголовок кадра.
     *
     * @param inputStream поток данных.
     * @throws IOException подробное сообщение исключения.
     */
    private void readHeader(InputStream inputStream) throws IOException
    {
        char type, suffix;

        // Читаем и проверяем тип файла:
        type = (char) readByte(inputStream);
        // Both bytes are consumed before the magic check.
        suffix = (char) readByte(inputStream);

        if (type != 'P')
        {
            throw new IOException("не PBM/PGM/PPM");
        }

        // Устанавливаем тип изображения:
        switch (suffix)
        {
            case '1': // P1:
                format = 1;
                break;

            case '2': // P2:
                format = 2;
                break;

            case '3': // P3:
                format = 3;
                break;

            case '4': // P4:
                format = 4;
                break;

            case '5': // P5:
                format = 5;
                break;

            case '6': // P6:
                format = 6;
                break;

            default: // ошибка:
                throw new IOException("ошибка структуры");
        }

        width = readInt(inputStream);
        height = readInt(inputStream);

        // Rejects sizes whose product would overflow int, since decode allocates width * height
        // entries; 65536 by 65536 fails here.
        if ((width <= 0) || (height <= 0) || (width > Integer.MAX_VALUE / height))
        {
            throw new IOException("ошибка структуры");
        }
        
        // P1 and P4 have no Maxval field, so maxValue is neither read nor used for them.
        if ((format != 1) && (format != 4))
        {
            maxValue = readInt(inputStream);

            if (maxValue <= 0)
            {
                throw new IOException("ошибка структуры");
            }
        }
    }
    
    /**
     * Возвращает значение, масштабированное к диапазону 0-255. 
     */
    private int scale(int value)
    {
        // Rounds to nearest. Example: Maxval 15 and value 7 give (1785 + 7) / 15 = 119. With
        // Maxval up to 65535 the product stays within int.
        return ((value * 255) + (maxValue/2)) / maxValue;
    }

    private static int rgb(int red, int green, int blue)
    {
        // Each channel must be 0-255; a wider value overlaps the next channel's bits. Alpha is
        // always opaque.
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Читает символ из заданного входного потока. Если встречен комментарий ('#'),
     * он пропускается до конца строки и возвращается символ конца строки.
     * @param inputStream поток данных.
     * @return прочитанный символ.
     * @throws IOException подробное сообщение исключения.
     */
    private char readChar(InputStream inputStream) throws IOException
    {
        char c = (char) readByte(inputStream);

        if (c == '#')
        {
            while((c = (char) readByte(inputStream)) != '\n' && c != '\r')
            {
                // пропуск комментария
            }
        }

        return c;
    }

    /**
     * Читает целое число (десятичное) из заданного входного потока, пропуская предшествующие
     * разделители.
     *
     * @param inputStream поток данных.
     * @return целое число.
     * @throws IOException подробное сообщение исключения.
     */
    private int readInt(InputStream inputStream) throws IOException
    {
        char c;

        do {
            c = readChar(inputStream);
        } while((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r'));

        int part = 0;
        // Stops at the first non-digit and consumes it. For P4-P6 this eats the single whitespace
        // after the last header number, so the raster starts at the next byte.
        do {
            part = part * 10 + c - '0';
        } while((c = readChar(inputStream)) >= '0' && c <= '9');

        return part;
    }
    
    /**
     * Читает отсчёт P5/P6: два байта (старший первым), если Maxval больше 255, иначе один.
     * @param inputStream поток данных.
     * @return значение отсчёта.
     * @throws IOException подробное сообщение исключения.
     */
    private int readSample(InputStream inputStream) throws IOException
    {
        // Java evaluates operands left to right, so the first byte read is the high one: 0x01 0x02
        // gives 258.
        return (maxValue > 255) ? (readByte(inputStream) << 8 | readByte(inputStream)) : readByte(inputStream);
    }

    /**
     * Возвращает один байт из заданного потока данных.
     * @param inputStream поток данных.
     * @return байт информации.
     * @throws IOException подробное сообщение исключения.
     */
    private static int readByte(InputStream inputStream) throws IOException 
    {
        final int data = inputStream.read();
        
        if (data == -1)
        {
            throw new EOFException();
        }
        
        return data;
    }
}
