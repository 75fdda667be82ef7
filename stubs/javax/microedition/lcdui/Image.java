/*
 * Stand-in of the phone's MIDP runtime: images held as Java 2D images; createImage(byte[], ...)
 * decodes PNG with ImageIO.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image
{
	final BufferedImage image;

	private Image(BufferedImage image)
	{
		this.image = image;
	}

	/** A mutable image, white as on a phone. */
	public static Image createImage(int width, int height)
	{
		Image img = new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
		Graphics g = img.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		return img;
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength)
	{
		try
		{
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(imageData, imageOffset, imageLength));
			if(decoded != null)
				return new Image(decoded);
		}
		catch(IOException e)
		{
		}
		throw new IllegalArgumentException("image data can't be decoded");
	}

	public Graphics getGraphics()
	{
		return new Graphics(image);
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
	{
		image.getRGB(x, y, width, height, rgbData, offset, scanlength);
	}
}
