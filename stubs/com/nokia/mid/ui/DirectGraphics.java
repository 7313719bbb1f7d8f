package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API DirectGraphics (not served by any registry): translucent
 * polygons and flipped images, drawn with MIDP 2.0.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/** Fills a polygon (even-odd rule) with a colour whose alpha is kept. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
			int nPoints, int argbColor)
	{
		int minX = xPoints[xOffset], maxX = minX, minY = yPoints[yOffset], maxY = minY;
		for (int i = 1; i < nPoints; i++)
		{
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		int w = maxX - minX, h = maxY - minY;
		if (w <= 0 || h <= 0) return;

		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				// Is the pixel's centre inside the polygon?
				double px = minX + x + 0.5, py = minY + y + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
				{
					double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > py) != (yj > py) && px < xi + (xj - xi) * (py - yi) / (yj - yi))
					{
						inside = !inside;
					}
				}
				if (inside) rgb[y * w + x] = argbColor;
			}
		}
		// As an image, so that it is blended and kept inside the clip (MicroEmulator's
		// drawRGB overwrites the pixels, clip or not)
		g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
	}

	public void setARGBColor(int argbColor)
	{
		g.setColor(argbColor & 0xFFFFFF);
	}

	/** Draws an image, mirrored when the manipulation is FLIP_HORIZONTAL. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		// Only horizontal flips are applied, unlike Nokia's DirectGraphics, which also does
		// vertical flips and rotations.
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
