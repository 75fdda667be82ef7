/*
 * Stand-in of the phone's MIDP runtime: a player can't do what was asked.
 */
package javax.microedition.media;

public class MediaException extends Exception
{
	public MediaException(String reason)
	{
		super(reason);
	}
}
