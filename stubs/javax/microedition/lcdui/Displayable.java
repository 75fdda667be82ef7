/*
 * Stand-in of the phone's MIDP runtime: what the Display can make current.
 */
package javax.microedition.lcdui;

public abstract class Displayable
{
}
