import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Lifelimit extends MIDlet
{
	private static Lifelimit instance;

	private GameCanvas canvas;

	public Lifelimit()
	{
		// getInstance gives null until this constructor has run.
		instance = this;
	}

	public static Lifelimit getInstance()
	{
		return instance;
	}

	//The intro canvas is created once, on the first start
	protected void startApp()
	{
		// startApp runs again after each pause, so the check keeps the one canvas.
		if(canvas == null)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	//Ends the intro loop and the music
	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
		canvas.stopMusic();
	}
}
