/*
 * Stand-in of the phone's MIDP runtime: the MIDlet base class, with only the members that the
 * program calls. The launcher beside it starts and ends a MIDlet as a phone's application manager
 * does.
 */
package javax.microedition.midlet;

public abstract class MIDlet
{
	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);
}
