/*
 * Stand-in of the phone's MIDP runtime: the record store does not exist.
 */
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException
{
	public RecordStoreNotFoundException(String message)
	{
		super(message);
	}
}
