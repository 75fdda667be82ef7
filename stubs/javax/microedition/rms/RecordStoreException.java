/*
 * Stand-in of the phone's MIDP runtime: a record store failed.
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception
{
	public RecordStoreException(String message)
	{
		super(message);
	}
}
