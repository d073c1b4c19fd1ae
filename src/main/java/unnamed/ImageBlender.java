/*
 * Blends two images pixel by pixel and returns the result as a new image. blend reads the
 * background and the same-sized top-left region of the foreground as ARGB arrays. For each pixel
 * it derives an RGB color from the chosen mode, then lays it over the background at roughly half
 * the source's opacity. Mode 0 copies the source pixel, and modes 18 to 20 build the pixel
 * directly and skip that final step.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Реализация смешивания двух растровых изображений.
 */
public final class ImageBlender 
{
 	/**
 	 * Ограничивает значение в диапазоне 0-255.
 	 */
 	private static int clamp(int value)
 	{
 		// Used after sums, differences and weighted mixes; for example 200 + 100 = 300 becomes
 		// 255, and 50 - 80 = -30 becomes 0.
 		if (value < 0)
 			return 0;
 		
 		if (value > 255)
 			return 255;
 		
 		return value;
 	}

	/**
	 * Смешивание двух изображений.
 	 * @param background нижнее изображение (фон).
 	 * @param foreground верхнее изображение (источник).
 	 * @param blendingMode режим наложения.
	 * @param processAlpha - признак необходимости обработки информации об альфа-канале.  
 	 */
	public final Image blend(Image background, Image foreground, int blendingMode, boolean processAlpha)
	{
		final int w = background.getWidth();
		final int h = background.getHeight();
		
		final int[] backgroundData = new int[w * h];
		// The foreground is read over the background's w by h region, so it has to be at least
		// that large or getRGB throws.
		background.getRGB(backgroundData, 0, w, 0, 0, w, h);
		
		final int[] foregroundData = new int[w * h];
		foreground.getRGB(foregroundData, 0, w, 0, 0, w, h);
		
		for (int i = 0; i < backgroundData.length; i++)
		{
			final int dst = backgroundData[i];
			final int src = foregroundData[i];
			
			int color;
			
			mix:
			if (blendingMode == 0)
			{
				// Mode 0 takes the source pixel whole, alpha included, with no compositing.
				color = src;
			}
			else
			{
				// The unsigned shift keeps alpha in 0..255 even when the top bit of the pixel is
				// set.
				final int sa = (src >>> 24);
				int sr = (src >> 16) & 0xFF;
				int sg = (src >> 8) & 0xFF;
				int sb = (src) & 0xFF;
					
				final int da = (dst >>> 24);
				final int dr = (dst >> 16) & 0xFF;
				final int dg = (dst >> 8) & 0xFF;
				final int db = (dst) & 0xFF;

				switch (blendingMode)
				{
				case 0:
					sr = dr;
					sg = dg;
					sb = db;
					break;

				// Затемнение (минимум):
				case 2:
					sr = Math.min(sr, dr);
					sg = Math.min(sg, dg);
					sb = Math.min(sb, db);
					break;

				// Осветление (максимум):
				case 3:
					sr = Math.max(sr, dr);
					sg = Math.max(sg, dg);
					sb = Math.max(sb, db);
					break;
						
				case 4:
					sr = clamp(sr + dr);
					sg = clamp(sg + dg);
					sb = clamp(sb + db);
					break;
					
				case 5:
					// Subtracts the source from the background; results below zero become 0.
					sr = clamp(dr - sr);
					sg = clamp(dg - sg);
					sb = clamp(db - sb);
					break;
					
				// Разница:
				case 6:
					sr = clamp(Math.abs(sr - dr));
					sg = clamp(Math.abs(sg - dg));
					sb = clamp(Math.abs(sb - db));
					break;
					
				// Умножение:
				case 7:
					// 128 * 128 / 255 = 64, so mid grey multiplied by mid grey darkens to about a
					// quarter.
					sr = clamp((sr * dr) / 0xFF);
					sg = clamp((sg * dg) / 0xFF);
					sb = clamp((sb * db) / 0xFF);
					break;

				// Смешивание только по значению цветового тона:
				case 8:
				// Смешивание только по значению насыщенности:
				case 9:
				// Смешивание только по значению яркости:
				case 10:
				// Смешивание только по значению цветового тона + насыщенности:
				case 11:
				{
					final float[] srcHSV = new float[3];
					final float[] resHSV = new float[3];

					// Both colors go to HSV; the selected components of the source replace those
					// of the background, and the mixed HSV is converted back and unpacked into sr,
					// sg and sb.
					ImageUtil.rgbToHsv(sr, sg, sb, srcHSV);
					ImageUtil.rgbToHsv(dr, dg, db, resHSV);
					
					switch (blendingMode)
					{
					case 8:
						resHSV[0] = srcHSV[0];
						break;
					case 9:
						resHSV[1] = srcHSV[1];
						break;
					case 10:
						resHSV[2] = srcHSV[2];
						break;
					case 11:
						resHSV[0] = srcHSV[0];
						resHSV[1] = srcHSV[1];
						break;
					default:
						break;
					}
					
					final int hsv_color = ImageUtil.hsvToRgb(
							resHSV[0],
							resHSV[1],
							resHSV[2]
					);

					sr = (hsv_color >> 16) & 0xFF;
					sg = (hsv_color >> 8) & 0xFF;
					sb = (hsv_color) & 0xFF;
					break;
				}

				// Экран:
				case 12:
					// Screen inverts, multiplies and inverts again: 127 over 127 gives 255 - 16129
					// / 255 = 255 - 63 = 192.
					sr = (255 - (255 - sr) * (255 - dr) / 0xFF);
					sg = (255 - (255 - sg) * (255 - dg) / 0xFF);
					sb = (255 - (255 - sb) * (255 - db) / 0xFF);
					break;
					
				// Среднее:
				case 13:
					sr = ((sr + dr) / 2);
					sg = ((sg + dg) / 2);
					sb = ((sb + db) / 2);
					break;

				// Мягкий свет:
				case 14:
					sr = ((255 - (255 - sr) * (255 - dr) / 0xFF) * sr + sr * dr / 0xFF * (255 - sr)) / 0xFF;
					sg = ((255 - (255 - sg) * (255 - dg) / 0xFF) * sg + sg * dg / 0xFF * (255 - sg)) / 0xFF;
					sb = ((255 - (255 - sb) * (255 - db) / 0xFF) * sb + sb * db / 0xFF * (255 - sb)) / 0xFF;
					break;

				case 15:
					sr = 255;
					sg = 255;
					sb = 255;
					break;

				// Случайное проявление фона с вероятностью, зависящей от альфы источника:
				case 17:
					// The low byte of nextInt() is 0..255, so sa = 255 always shows the
					// background, while sa = 0 shows it only when that byte is 0.
					if((Main.Globals.random.nextInt() & 0xFF) <= sa)
					{
						sr = dr;
						sg = dg;
						sb = db;
					}
					break;
						
				// Фон, умноженный на альфу источника:
				case 18:
				{
					// Premultiplies the background color and alpha by the source alpha; sa = 255
					// keeps the background, and sa = 0 gives a fully transparent black pixel.
					final int R = clamp((dr * sa) / 0xFF);
					final int G = clamp((dg * sa) / 0xFF);
					final int B = clamp((db * sa) / 0xFF);

					final int A = clamp((da * sa) / 0xFF);

					color = (A << 24) | (R << 16) | (G << 8) | (B);
					// break mix leaves the whole if block, so modes 18 to 20 bypass the
					// half-opacity compositing below.
					break mix;
				}

				// Фон с альфой, умноженной на альфу источника:
				case 19:
				{
					final int A = ((sa * da) / 0xFF);

					color = (A << 24) | (dr << 16) | (dg << 8) | (db);
					break mix;
				}
					
				// Оттенок серого по альфе источника:
				case 20:
				{
					// An opaque source gives opaque black, and a transparent source gives
					// transparent white.
					final int gray = 255 - sa;

					color = (sa << 24) | (gray << 16) | (gray << 8) | (gray);
					break mix;
				}
					
				// Other modes, such as 1 and 16, keep the source color unchanged and go straight
				// to compositing.
				default:
					break;
				}

				// Наложение источника с половинной непрозрачностью поверх фона:
				final int srcWeight = (sa * 127) / 0xFF;
				// srcWeight is at most 127 (sa = 255 gives 127), and the background gets the rest
				// scaled by its own alpha: with da = 255, dstWeight is 128 and A sums to 255.
				final int dstWeight = (((0xFF - srcWeight) * da) / 0xFF);
				
				final int R = clamp(((sr * srcWeight + dr * dstWeight) / 0xFF));
				final int G = clamp(((sg * srcWeight + dg * dstWeight) / 0xFF));
				final int B = clamp(((sb * srcWeight + db * dstWeight) / 0xFF));
				final int A = clamp(srcWeight + dstWeight);
				
				color = (A << 24) | (R << 16) | (G << 8) | (B);
			}
			
			// Writing back into the array being read is fine because each step reads and writes
			// only index i.
			backgroundData[i] = color;
		}
		
		// With processAlpha false the alpha bytes are ignored and every pixel is shown opaque.
		return Image.createRGBImage(backgroundData, w, h, processAlpha);
	}
}
