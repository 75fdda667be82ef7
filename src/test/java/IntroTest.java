import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.Launcher;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts Lifelimit through the phone stand-in's launcher, headless, with the record
 * stores in a temporary folder. The test data tab.ime gives the corner bar a black block, so that
 * its drawing can be seen; every other placeholder is one colour and so fully transparent as a
 * sprite.
 */
public class IntroTest
{
	/**
	 * getDisplay ignores its argument and always returns the one Display, so null serves.
	 */
	private static final Display display = Display.getDisplay(null);
	private static final int WHITE = 0xffffff, ORANGE = 0xff7708, GREY = 0x808080, BLACK = 0;

	@Rule
	public TemporaryFolder settings = new TemporaryFolder();

	private interface Condition
	{
		boolean holds() throws Exception;
	}

	@Before
	public void noSettings()
	{
		// Each test starts from an empty folder, so start(null) finds no settings until something
		// in the same test saves them.
		System.setProperty("rms.dir", settings.getRoot().getPath());
	}

	/**
	 * Starts the program as the phone does. A volume, if given, is saved first as the settings in a
	 * new folder; without one the settings are those of the last start.
	 */
	private GameCanvas start(Integer volume) throws Exception
	{
		if(volume != null)
		{
			// A fresh folder hides settings saved by earlier starts in this test.
			System.setProperty("rms.dir", settings.newFolder().getPath());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(volume);
			// In a new store this becomes record 1, the record MenuScreen overwrites.
			RecordStore.openRecordStore("GEN4", true).addRecord(bytes.toByteArray(), 0, 4);
		}
		Launcher.main(new String[] {"Lifelimit"});
		// The launcher only queues startApp; this waits until it has run, so the current canvas is
		// set.
		onEventThread(() -> { });
		return (GameCanvas)display.getCurrent();
	}

	@After
	public void exit() throws Exception
	{
		// This runs on the event thread, so it never interleaves with a paint or a key; the second
		// round lets whatever it queued finish.
		onEventThread(() -> Lifelimit.getInstance().destroyApp(true));
		onEventThread(() -> { });
	}

	private static void onEventThread(Runnable r) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// If r throws, the event thread logs it and the latch never counts down, so the assertion
		// fails after 10 seconds.
		display.callSerially(() -> {
			r.run();
			done.countDown();
		});
		assertTrue("the event thread is stuck", done.await(10, TimeUnit.SECONDS));
	}

	/** Presses a key and waits until it has been handled and what it asked to repaint is painted. */
	private static void pressKey(int keyCode) throws InterruptedException
	{
		display.pressKey(keyCode);
		onEventThread(() -> { });
		// The key's repaint is queued behind the first empty runnable, so only this second round
		// waits for the paint.
		onEventThread(() -> { });
	}

	private static void waitFor(String what, int seconds, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		// A condition that holds on the last poll before the deadline still passes; one that
		// throws fails the test at once.
		while(!condition.holds())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static Object value(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameCanvas.getInstance());
	}

	private static int field(String name) throws Exception
	{
		return (Integer)value(name);
	}

	/** Keys are taken only after a frame has been painted since the last one. */
	private static boolean interactive() throws Exception
	{
		return (Boolean)value("interactive");
	}

	/** Read on the event thread, so never in the middle of a paint. */
	private static int pixel(int x, int y) throws InterruptedException
	{
		int[] rgb = new int[1];
		// getRGB sets ff in the top byte; the mask keeps the colour, e.g. 0xffff7708 gives
		// 0xff7708.
		onEventThread(() -> rgb[0] = display.getScreen().getRGB(x, y) & 0xffffff);
		return rgb[0];
	}

	private static int savedVolume() throws Exception
	{
		// This throws if the store was never created, so a missing save fails the test; the first
		// record in ID order is read.
		byte[] record = RecordStore.openRecordStore("GEN4", false).enumerateRecords(null, null, false).nextRecord();
		return new DataInputStream(new ByteArrayInputStream(record)).readInt();
	}

	/** Right soft key on the title, then again on the closing screen once 50 frames have passed. */
	private static void skipToMenu() throws Exception
	{
		waitFor("the title", 5, () -> interactive());
		pressKey(-7);
		// The closing screen ignores the key until more than 50 of its frames have passed.
		waitFor("the closing screen", 10, () -> field("screen") == 1 && field("stage") == 6 && field("frame") > 50);
		pressKey(-7);
		waitFor("the menu", 5, () -> display.getCurrent() instanceof MenuScreen);
	}

	@Test
	public void startShowsTheTitleWithTheLogo() throws Exception
	{
		start(null);
		waitFor("the first frame", 5, () -> interactive());
		assertEquals(WHITE, pixel(0, 0));
		// The logo placeholder is 140x126 of grey.
		assertEquals(GREY, pixel(18, 41));
		assertEquals(GREY, pixel(157, 166));
		// These pixels lie just outside the edges of the 18..157 by 41..166 block: 157 - 18 + 1 =
		// 140 and 166 - 41 + 1 = 126.
		assertEquals(WHITE, pixel(17, 41));
		assertEquals(WHITE, pixel(158, 166));
		assertEquals(WHITE, pixel(18, 167));
		assertEquals(WHITE, pixel(175, 207));
	}

	@Test
	public void introRunsItsStagesInOrderThenOpensTheMenuWhichSavesSettings() throws Exception
	{
		start(null);
		List<Integer> stages = new ArrayList<Integer>();
		waitFor("the menu", 90, () -> {
			// A stage is recorded only when it differs from the last one recorded; a stage shorter
			// than one 5 ms poll would be missed.
			if(field("screen") == 1 && (stages.isEmpty() || stages.get(stages.size() - 1) != field("stage")))
				stages.add(field("stage"));
			return display.getCurrent() instanceof MenuScreen;
		});
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), stages);
		// Untouched, the menu comes only after frame 200.
		assertTrue(field("frame") >= 200);
		// The settings saved on opening the menu hold the volume used without settings, 30.
		assertEquals(30, savedVolume());

		// With the settings saved, the next start accepts the skip key.
		exit();
		start(null);
		waitFor("the title", 5, () -> interactive());
		pressKey(-7);
		waitFor("the closing screen", 10, () -> field("screen") == 1 && field("stage") == 6);
	}

	@Test
	public void withoutSettingsTheSkipKeyIsIgnoredAndNoCornerBarIsDrawn() throws Exception
	{
		GameCanvas canvas = start(null);
		assertEquals(30, canvas.volume);
		waitFor("the intro", 10, () -> field("screen") == 1 && interactive());
		assertEquals(ORANGE, pixel(150, 202));
		pressKey(-7);
		Thread.sleep(300);
		assertEquals(0, field("stage"));
		assertEquals(ORANGE, pixel(150, 202));
	}

	@Test
	public void skipKeyDuringTheIntroJumpsToTheClosingScreen() throws Exception
	{
		start(50);
		waitFor("the intro", 10, () -> field("screen") == 1 && field("pos") > 40 && interactive());
		// With settings the corner bar covers this pixel; without them it stays orange.
		assertEquals("the corner bar", BLACK, pixel(150, 202));
		pressKey(-7);
		assertEquals(6, field("stage"));
		waitFor("the closing screen's first frame", 5, () -> interactive());
		// A low frame count shows that the closing screen has just begun.
		assertTrue(field("frame") < 50);
		assertEquals(ORANGE, pixel(150, 202));
	}

	@Test
	public void skipKeyOnTheTitleThenOnTheClosingScreenOpensTheMenu() throws Exception
	{
		start(50);
		waitFor("the title", 5, () -> interactive());
		pressKey(-7);
		waitFor("the closing screen", 5, () -> field("screen") == 1);
		assertEquals(6, field("stage"));
		// Before 50 frames of the closing screen the key does nothing.
		waitFor("a frame", 5, () -> interactive());
		pressKey(-7);
		assertTrue(display.getCurrent() instanceof GameCanvas);
		waitFor("50 frames", 10, () -> field("frame") > 50 && interactive());
		pressKey(-7);
		assertTrue(display.getCurrent() instanceof MenuScreen);
		// The key opened the menu well before the 200 frames that open it untouched.
		assertTrue(field("frame") < 100);
	}

	@Test
	public void endKeyStopsAndDropsThePlayerEvenWithoutSettings() throws Exception
	{
		GameCanvas canvas = start(null);
		Player player = canvas.player;
		assertEquals(Player.STARTED, player.getState());
		pressKey(-11);
		assertNull(canvas.player);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void musicLoopsAtTheSettingsVolumeAndVolumeZeroPlaysNone() throws Exception
	{
		GameCanvas canvas = start(50);
		assertEquals(50, canvas.player.getLevel());
		// The placeholder song lasts a second; looped, it is still playing after two.
		Thread.sleep(2000);
		assertEquals(Player.STARTED, canvas.player.getState());
		exit();
		// Volume 0 creates no player at all.
		assertNull(start(0).player);
	}

	@Test
	public void menuChangesTheVolumeWithinItsRangeOnTheMusicAndInTheSettings() throws Exception
	{
		GameCanvas canvas = start(95);
		skipToMenu();
		assertEquals(95, savedVolume());
		// The top 40 rows hold the volume text, drawn at (8, 8).
		int[] shown = display.getScreen().getRGB(0, 0, 176, 40, null, 0, 176);

		// 95 + 10 is capped at 100; a second RIGHT leaves 100, and LEFT then gives 90.
		pressKey(-4);
		assertEquals(100, canvas.player.getLevel());
		assertEquals(100, savedVolume());
		pressKey(-4);
		assertEquals(100, savedVolume());
		pressKey(-3);
		assertEquals(90, canvas.player.getLevel());
		assertEquals(90, savedVolume());
		assertFalse("the shown volume changes", Arrays.equals(shown, display.getScreen().getRGB(0, 0, 176, 40, null, 0, 176)));

		pressKey(-11);
		assertNull(canvas.player);
		exit();
		// rms.dir still names this test's folder, so the next start reads the saved 90.
		assertEquals(90, start(null).volume);
	}

	@Test
	public void exitEndsTheIntroLoopAndTheMusic() throws Exception
	{
		GameCanvas canvas = start(null);
		waitFor("the intro", 10, () -> field("screen") == 1);
		Player player = canvas.player;
		Lifelimit.getInstance().destroyApp(true);
		// Two rounds let destroyApp and anything it queued finish before pos is read; an unchanged
		// pos 300 ms later shows the loop ended.
		onEventThread(() -> { });
		onEventThread(() -> { });
		int pos = field("pos");
		Thread.sleep(300);
		assertEquals(pos, field("pos"));
		assertNull(canvas.player);
		assertEquals(Player.CLOSED, player.getState());
		// Ending the program leaves the canvas current.
		assertSame(canvas, display.getCurrent());
	}
}
