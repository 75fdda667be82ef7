/*
 * Stand-in of the phone's MIDP runtime: drawing on an image with Java 2D. Images and strings are
 * placed by their top-left corner, whatever the anchor.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics
{
	private final BufferedImage image;
	private final Graphics2D g;

	Graphics(BufferedImage image)
	{
		this.image = image;
		g = image.createGraphics();
	}

	public void setColor(int rgb)
	{
		g.setColor(new Color(rgb));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	public void drawImage(Image img, int x, int y, int anchor)
	{
		g.drawImage(img.image, x, y, null);
	}

	public void drawString(String str, int x, int y, int anchor)
	{
		g.drawString(str, x, y + g.getFontMetrics().getAscent());
	}

	/** Pixels outside the image are left out; with processAlpha, alpha 0 is skipped and the rest blended. */
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		for(int row = Math.max(0, -y); row < height && y + row < image.getHeight(); row++)
		{
			for(int col = Math.max(0, -x); col < width && x + col < image.getWidth(); col++)
			{
				int src = rgbData[offset + row * scanlength + col];
				int alpha = processAlpha ? src >>> 24 : 255;
				if(alpha == 0)
					continue;
				int dst = image.getRGB(x + col, y + row);
				int rgb = 0;
				for(int shift = 0; shift < 24; shift += 8)
					rgb |= (((src >> shift & 255) * alpha + (dst >> shift & 255) * (255 - alpha)) / 255) << shift;
				image.setRGB(x + col, y + row, rgb);
			}
		}
	}
}
