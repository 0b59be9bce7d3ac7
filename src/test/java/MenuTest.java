/*
 * Drives the main menu, level select and purchase box by raw key codes and checks the canvas
 * fields after each step. Here -1 and -2 move up and down, -3 and -4 move left and right, -5
 * selects, and -21 and -22 answer the two sides of a box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends PhoneTest {

	@Test
	public void arrowsStayOnTheFourItemsAndHelpComesBack() throws Exception {
		toMainMenu();
		// At the top item, up stays at 0 rather than wrapping, and four downs likewise stop at
		// index 3.
		key(-1);
		assertEquals(0, game.menuIndex);
		key(-2, -2, -2, -2);
		assertEquals(3, game.menuIndex);
		// Two ups from index 3 reach item 1, which opens the help form.
		key(-1, -1, -5);
		waitFor("the help screen", () -> current() instanceof Form && "帮助".equals(current().getTitle()));
		command("返回");
		waitFor("the game screen", () -> current() == game);
		assertEquals(CrosswordCanvas.MAIN, game.state);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMainMenu();
		key(-2, -2, -2, -5);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void levelSelectMovesWithinTwentyIconsAndOpensTheRightBox() throws Exception {
		toMainMenu();
		key(-5);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
		waitFor("the record box", () -> screen().contains("本题记录：\n未完成"));
		// Left and up from the top-left icon change nothing; five rights stop at column 4 and four
		// downs at row 3, so the grid is five icons by four.
		key(-3, -1, -4, -4, -4, -4, -4, -2, -2, -2, -2);
		assertEquals(4, game.cursorCol);
		assertEquals(3, game.cursorRow);
		key(-5);
		assertTrue(screen().contains("后十五道题目只需"));
		key(-22);
		assertFalse(game.purchaseShown);
		key(-1, -1, -1, -5);
		assertEquals(CrosswordCanvas.HELP_DIALOG, game.state);
		waitFor("the instructions box", () -> game.curHeight == CrosswordCanvas.targetHeight);
		// The first -22 goes from the instructions box back to level select, and the second goes
		// on to the main menu.
		key(-22, -22);
		assertEquals(CrosswordCanvas.MAIN, game.state);
	}

	@Test
	public void unpaidPurchaseFailsAndPaidPurchaseUnlocksForGood() throws Exception {
		toMainMenu();
		// Moves to row 1, puzzle 5, and asks to buy it; no sms connection is registered yet, so
		// the send fails.
		key(-5, -2, -5);
		key(-21);
		waitFor("the SMS error", () -> "发送短信失败".equals(game.errorMsg));
		assertTrue(screen().contains("发送短信失败"));
		key(-5);
		assertFalse(game.store.flag);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);

		paySms();
		key(-21);
		waitFor("the purchase", () -> "成功购买".equals(game.errorMsg));
		assertEquals("[TJ-000-DEFAULT-2-0-1]", sent.toString());
		// A fresh SaveStore reads the flag back from storage.
		assertTrue(new SaveStore().flag);
		key(-22, -5);
		assertEquals(CrosswordCanvas.HELP_DIALOG, game.state);
	}
}
