/*
 * Checks start-up and the pause cycle: the splash paints only its loading text and gives way to
 * the sound prompt after at least two seconds. pauseApp stops the tick count, and startApp sets it
 * going again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends PhoneTest {

	@Test
	public void splashStepsOnceASecondThenShowsTheSoundPrompt() throws Exception {
		long start = System.currentTimeMillis();
		waitFor("the splash", () -> current() instanceof SplashCanvas);
		Screen splash = new Screen();
		((SplashCanvas) current()).paint(splash);
		assertEquals("加载中\n", splash.text.toString());
		waitFor("the game screen", () -> current() == game);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(CrosswordCanvas.SOUND_DIALOG, game.state);
		assertTrue(screen().contains("是否开启声音？"));
	}

	@Test
	public void pauseStopsTheGameLoopAndStartAppResumesIt() throws Exception {
		toMainMenu();
		waitFor("the game loop", () -> game.tick > 5);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// The first sleep lets a frame already under way finish before the tick is read.
		Thread.sleep(100);
		int tick = game.tick;
		Thread.sleep(300);
		assertEquals(tick, game.tick);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		waitFor("the game loop to run again", () -> game.tick > tick + 10);
		assertTrue(current() == game);
		assertEquals(CrosswordCanvas.MAIN, game.state);
	}
}
