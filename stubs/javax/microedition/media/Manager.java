/*
 * Stand-in of the phone's MIDP runtime: creates MIDI players; the content type is taken to be
 * audio/midi.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager
{
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		try
		{
			return new Player(MidiSystem.getSequence(new BufferedInputStream(stream)));
		}
		catch(InvalidMidiDataException e)
		{
			throw new MediaException(e.toString());
		}
	}
}
