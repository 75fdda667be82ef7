/*
 * Stand-in of the phone's MIDP runtime: no record has that ID, or an enumeration has no next record.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException
{
	public InvalidRecordIDException(String message)
	{
		super(message);
	}
}
