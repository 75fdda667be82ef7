/*
 * Stand-in of the phone's MIDP runtime: the records of a store, in the order of their IDs.
 */
package javax.microedition.rms;

public interface RecordEnumeration
{
	byte[] nextRecord() throws InvalidRecordIDException;
}
