/*
 * Stand-in of the phone's application manager: "Launcher <MIDlet class>" creates the MIDlet and
 * calls startApp on the phone's event thread. Unless headless, a window shows the 176x208 screen and
 * sends the phone's key codes: F2 = right soft key (-7), Escape = end key (-11), Left/Right arrows =
 * -3/-4. Closing the window calls destroyApp(true) and exits.
 */
package javax.microedition.midlet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

public final class Launcher
{
	public static void main(String[] args) throws Exception
	{
		final MIDlet midlet = (MIDlet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		final Display display = Display.getDisplay(midlet);
		display.callSerially(new Runnable()
		{
			public void run()
			{
				midlet.startApp();
			}
		});
		if(GraphicsEnvironment.isHeadless())
			return;
		final BufferedImage screen = display.getScreen();
		final java.awt.Canvas view = new java.awt.Canvas()
		{
			public void update(Graphics g)
			{
				paint(g);
			}

			public void paint(Graphics g)
			{
				g.drawImage(screen, 0, 0, null);
			}
		};
		view.setPreferredSize(new Dimension(screen.getWidth(), screen.getHeight()));
		view.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				switch(e.getKeyCode())
				{
				case KeyEvent.VK_F2:
					display.pressKey(-7);
					break;
				case KeyEvent.VK_ESCAPE:
					display.pressKey(-11);
					break;
				case KeyEvent.VK_LEFT:
					display.pressKey(-3);
					break;
				case KeyEvent.VK_RIGHT:
					display.pressKey(-4);
					break;
				}
			}
		});
		Frame frame = new Frame(args[0]);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				midlet.destroyApp(true);
				System.exit(0);
			}
		});
		frame.add(view);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		view.requestFocus();
		new javax.swing.Timer(30, e -> view.repaint()).start();
	}
}
