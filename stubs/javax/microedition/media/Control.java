/*
 * Stand-in of the phone's MIDP runtime: what Player.getControl gives.
 */
package javax.microedition.media;

public interface Control
{
}
