import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends Canvas
{
	private GameCanvas intro;
	private int volume;

	//Opening the menu saves the settings, so the next start of the intro accepts keys
	public MenuScreen()
	{
		setFullScreenMode(true);
		intro = (GameCanvas)GameCanvas.getInstance();
		volume = intro.volume;
		saveSettings();
	}

	public final void paint(Graphics g)
	{
		g.setColor(0xff7708);
		// Clears the whole screen so the previous volume text does not show under the new one.
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.drawString("Volume " + volume, 8, 8, 20);
	}

	//LEFT and RIGHT change the volume by 10 within 0..100, the end key stops the music
	public final void keyPressed(int keyCode)
	{
		int level = volume;
		// The end key leaves level unchanged, so the check below skips saving and repainting.
		if(keyCode == -11)
			intro.stopMusic();
		else
		if(keyCode == -3)
			level = Math.max(0, volume - 10);
		else
		if(keyCode == -4)
			level = Math.min(100, volume + 10);
		// This also holds at the ends of the range, e.g. RIGHT at 100 gives min(100, 110) = 100.
		if(level == volume)
			return;
		volume = level;
		intro.setVolume(volume);
		saveSettings();
		repaint();
	}

	//The settings record of GEN4: the volume as the first int of the first record
	private void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(volume);
			dataoutputstream.close();
			byte record[] = bytearrayoutputstream.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore("GEN4", true);
			// A new store's first record gets ID 1, which later saves overwrite.
			if(recordstore.getNumRecords() == 0)
				recordstore.addRecord(record, 0, record.length);
			else
				recordstore.setRecord(1, record, 0, record.length);
			recordstore.closeRecordStore();
		}
		catch(Exception e) { }
	}
}
