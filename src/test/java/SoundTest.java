/*
 * Checks the sound prompt: -21 answers yes and creates a player, while after 否 the third main menu
 * item turns music on and off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest extends PhoneTest {

	@Test
	public void yesTurnsMusicOn() throws Exception {
		waitFor("the sound prompt", () -> current() == game);
		key(-21);
		assertNotNull(game.player);
		assertEquals(CrosswordCanvas.MAIN, game.state);
	}

	@Test
	public void noLeavesMusicOffAndTheMenuItemTurnsItOnAndOff() throws Exception {
		toMainMenu();
		assertNull(game.player);
		key(-2, -2, -5);
		assertNotNull(game.player);
		key(-5);
		assertNull(game.player);
	}
}
