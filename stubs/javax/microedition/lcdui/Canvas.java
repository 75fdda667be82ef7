/*
 * Stand-in of the phone's MIDP runtime: a full-screen Canvas of 176x208. A repaint has no effect
 * while the canvas is not current.
 */
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable
{
	public void setFullScreenMode(boolean mode)
	{
	}

	public boolean isDoubleBuffered()
	{
		return true;
	}

	public int getWidth()
	{
		return 176;
	}

	public int getHeight()
	{
		return 208;
	}

	public final void repaint()
	{
		Display.display.repaint(this);
	}

	/**
	 * This ignores the area; MIDP clips the paint to it.
	 */
	public final void repaint(int x, int y, int width, int height)
	{
		repaint();
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode)
	{
	}
}
