/*
 * Stand-in of the phone's MIDP runtime: the type of enumerateRecords' comparator; the program passes
 * none.
 */
package javax.microedition.rms;

public interface RecordComparator
{
}
