/*
 * The shown code is one static drawing routine on this Canvas subclass. It clips a line to the
 * Graphics clip through clipOffsetA/B and clipSizeA/B, walks it in 16.16 fixed point, and hands
 * each two-pixel ARGB pair to drawRgbPixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable
{
	private static Player musicPlayer;
	private static byte[] soundData;
	private static String[] labels;
	private int[] cellsX;
	
	// Anti-aliased line in 16.16 fixed point. Each step along the major axis writes two pixels
	// across the minor axis, which share the coverage between them. The alpha fades from shade0
	// to shade1. Drawing stops once the line has left the clip after having entered it.
	static void drawShadedLine (final Graphics g, int x0, int y0, int x1, int y1, final int color, int shade0, int shade1)
	{
		final int spanX = x1 - x0;
		final int spanY = y1 - y0;
		// Picks the major axis. When |spanX| > |spanY| the loop walks x, otherwise it walks y, so
		// a 45-degree tie goes to the y branch. For example, (0,0) to (10,3) walks x.
		if ((spanX < 0 ? -spanX : spanX) > (spanY < 0 ? -spanY : spanY))
		{
			if (x1 < x0)
			{
				// Swaps the endpoints so the loop runs with increasing x, and swaps the shades too
				// so each fade value stays with its own end.
				final int t = x0; x0 = x1; x1 = t;
				final int t2 = y0; y0 = y1; y1 = t2;
				final int t3 = shade0; shade0 = shade1; shade1 = t3;
			}
			final int dx = x1 - x0;
			final int dy = y1 - y0;
			int stepA = 0;
			if (dx != 0)
			{
				// Slope in 16.16. For dy=3 and dx=10 this gives 196608/10 = 19660, about 0.3 pixel
				// per column.
				stepA = (dy << 16) / dx;
			}
			int valA = (y0 << 16) + stepA;
			int stepB = 0;
			if (dx != 0)
			{
				stepB = (shade1 - shade0 << 16) / dx;
			}
			final int[] argb = Sprite.createPixels((int[]) null);
			int valB = shade0 << 16;
			boolean drawn = false;
			// Clamps the column range to the clip. The end is exclusive, so x1 itself is never
			// drawn.
			final int start = (x0 > clipOffsetA(g, true)) ? x0 : clipOffsetA(g, true);
			final int clipX = clipOffsetA(g, true);
			final int end = (x1 < clipX + clipSizeA(g, true)) ? x1 : clipOffsetA(g, true) + clipSizeA(g, true);
			// Advances both accumulators past the clipped-off columns so that y and alpha match
			// the first drawn column.
			valA += stepA * (start - x0);
			valB += stepB * (start - x0);
			final int maxY = clipOffsetB(g, true) + clipSizeB(g, true);
			final int minY = clipOffsetB(g, true);
			for (int x = start; x < end; x++)
			{
				final int y = valA >> 16;
				if (y >= minY && y < maxY)
				{
					drawn = true;
					final int frac = valA & 0xffff;
					// Takes the weight (0..255) times shade<<16 and keeps only the top byte, so
					// alpha is about weight*shade/256. At frac 0x8000 with shade 255 this gives
					// 127*255>>8 = 126. The color's own top byte is ORed in as well.
					argb[0] = ((65535 - frac) >> 8) * valB & ~0xffffff | color;
					argb[1] = (frac >> 8) * valB & ~0xffffff | color;
					drawRgbPixels(g, argb, 0, 1, x, y, 1, 2, true, true, 0, -1, true);
					valA += stepA;
					valB += stepB;
				}
				else
				{
					valA += stepA;
					valB += stepB;
					if (drawn)
					{
						return;
					}
				}
			}
			return;
		}
		if (y1 < y0)
		{
			final int t = x0; x0 = x1; x1 = t;
			final int t2 = y0; y0 = y1; y1 = t2;
			final int t3 = shade0; shade0 = shade1; shade1 = t3;
		}
		final int dx = x1 - x0;
		final int dy = y1 - y0;
		int stepA = 0;
		if (dy != 0)
		{
			stepA = (dx << 16) / dy;
		}
		int valA = (x0 << 16) + stepA;
		int stepB = 0;
		if (dy != 0)
		{
			stepB = (shade1 - shade0 << 16) / dy;
		}
		int valB = shade0 << 16;
		final int[] argb = Sprite.pixelBuffer;
		boolean drawn = false;
		// This is the y-major version of the same walk, with x and y swapped, so the pixel pair is
		// laid out horizontally.
		final int start = (y0 > clipOffsetB(g, true)) ? y0 : clipOffsetB(g, true);
		final int clipY = clipOffsetB(g, true);
		final int end = (y1 < clipY + clipSizeB(g, true)) ? y1 : clipOffsetB(g, true) + clipSizeB(g, true);
		valA += stepA * (start - y0);
		valB += stepB * (start - y0);
		final int maxX = clipOffsetA(g, true) + clipSizeA(g, true);
		final int minX = clipOffsetA(g, true);
		for (int y = start; y < end; y++)
		{
			final int x = valA >> 16;
			if (x >= minX && x < maxX)
			{
				drawn = true;
				final int frac = valA & 0xffff;
				argb[0] = ((65535 - frac) >> 8) * valB & ~0xffffff | color;
				argb[1] = (frac >> 8) * valB & ~0xffffff | color;
				drawRgbPixels(g, argb, 0, 2, x, y, 2, 1, true, true, 0, -1, true);
				valA += stepA;
				valB += stepB;
			}
			else
			{
				valA += stepA;
				valB += stepB;
				if (drawn)
				{
					return;
				}
			}
		}
	}
}
