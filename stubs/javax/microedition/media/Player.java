/*
 * Stand-in of the phone's MIDP runtime: a MIDI player on javax.sound.midi. Its sequencer is connected
 * to the default synthesizer where one opens; on a machine with no sound device it runs unconnected,
 * keeping time in silence. The player is its own VolumeControl, which sets the MIDI channel volume
 * (controller 7) on the synthesizer.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

public class Player implements VolumeControl
{
	public static final int CLOSED = 0;
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;

	private final Sequence sequence;
	private Sequencer sequencer;
	private Synthesizer synthesizer;
	private int state = UNREALIZED;
	private int level = 100;

	Player(Sequence sequence)
	{
		this.sequence = sequence;
	}

	public void realize() throws MediaException
	{
		try
		{
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequencer.setSequence(sequence);
		}
		catch(Exception e)
		{
			throw new MediaException(e.toString());
		}
		try
		{
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
		}
		catch(MidiUnavailableException e)
		{
			synthesizer = null;
		}
		state = REALIZED;
	}

	/** count is how many times the song plays; -1 plays it until stopped. */
	public void setLoopCount(int count)
	{
		// Count 0 loops endlessly here; MIDP rejects it with IllegalArgumentException.
		sequencer.setLoopCount(count < 0 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
	}

	public Control getControl(String controlType)
	{
		return "VolumeControl".equals(controlType) ? this : null;
	}

	public int setLevel(int level)
	{
		this.level = Math.max(0, Math.min(100, level));
		if(synthesizer != null)
		{
			for(MidiChannel channel : synthesizer.getChannels())
				if(channel != null)
					channel.controlChange(7, this.level * 127 / 100);
		}
		return this.level;
	}

	public int getLevel()
	{
		return level;
	}

	public void start()
	{
		// This needs realize first, unlike MIDP, whose start realizes and prefetches by itself.
		sequencer.start();
		state = STARTED;
	}

	public void stop()
	{
		sequencer.stop();
		state = PREFETCHED;
	}

	public void close()
	{
		sequencer.close();
		if(synthesizer != null)
			synthesizer.close();
		state = CLOSED;
	}

	/** A started player whose song has played out is back to PREFETCHED. */
	public int getState()
	{
		return state == STARTED && !sequencer.isRunning() ? PREFETCHED : state;
	}
}
