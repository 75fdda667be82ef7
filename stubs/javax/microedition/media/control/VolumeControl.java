/*
 * Stand-in of the phone's MIDP runtime: a player's volume, 0 to 100.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control
{
	int setLevel(int level);

	int getLevel();
}
