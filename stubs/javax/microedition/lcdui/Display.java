/*
 * Stand-in of the phone's MIDP runtime: the phone's one 176x208 screen and its event thread. Runnables
 * from callSerially, repaints and key presses are served in order on that thread, a runnable after the
 * repaints pending before it; repaint requests that meet in the queue are served by one paint. Paints
 * draw into the screen image, which keeps what was drawn until it is drawn over.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.microedition.midlet.MIDlet;

public class Display
{
	static final Display display = new Display();

	private final BufferedImage screen = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private volatile Displayable current;
	private final Runnable paint = new Runnable()
	{
		public void run()
		{
			Displayable d = current;
			if(d instanceof Canvas)
				((Canvas)d).paint(new Graphics(screen));
		}
	};

	private Display()
	{
		new Thread(this::serve, "event").start();
	}

	public static Display getDisplay(MIDlet midlet)
	{
		return display;
	}

	public Displayable getCurrent()
	{
		return current;
	}

	public void setCurrent(Displayable d)
	{
		// This takes effect at once here; in MIDP the switch may come later.
		current = d;
		if(d instanceof Canvas)
			repaint((Canvas)d);
	}

	public synchronized void callSerially(Runnable r)
	{
		queue.add(r);
		notify();
	}

	synchronized void repaint(Canvas c)
	{
		if(c == current && !queue.contains(paint))
			callSerially(paint);
	}

	/** The screen image, for the launcher's window and for tests. */
	public BufferedImage getScreen()
	{
		return screen;
	}

	/** A key press of the phone, given to the current Canvas on the event thread. */
	public void pressKey(final int keyCode)
	{
		callSerially(() -> {
			Displayable d = current;
			if(d instanceof Canvas)
				((Canvas)d).keyPressed(keyCode);
		});
	}

	private void serve()
	{
		while(true)
		{
			Runnable r;
			synchronized(this)
			{
				while(queue.isEmpty())
				{
					try
					{
						wait();
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
				r = queue.removeFirst();
			}
			try
			{
				r.run();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
}
