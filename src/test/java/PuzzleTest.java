/*
 * Plays puzzles end to end: opening all twenty, marking words and entering answers, best times and
 * initials, the in-game menu, storing and continuing a game, cheat keys, taps, and reading saved
 * state back after a restart. Paid steps call paySms first. Storage checks build a new SaveStore,
 * which reads what the game wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class PuzzleTest extends PhoneTest {

	private void unlock() throws Exception {
		paySms();
		key(-5, -2, -5, -21);
		waitFor("the unlock", () -> game.store.flag);
		key(-22, -22);
	}

	/** Opens the in-game menu and chooses item i. */
	private void gameMenu(int i) {
		// The menu items, in order, are resume, buy answers, music, and store-and-leave, as the
		// tests below use them.
		key(-21);
		for (int k = 0; k < i; k++)
			key(-2);
		key(-5);
	}

	@Test
	public void everyPuzzleOpensFromLevelSelectAndIsSolvedByItsAnswers() throws Exception {
		toMainMenu();
		unlock();
		for (int n = 0; n < 20; n++) {
			openPuzzle(n);
			assertEquals(n, game.puzzleIndex);
			int size = game.layout.length;
			assertTrue(size >= 5 && size <= 8 && game.layout[0].length == size);
			String across = game.clueText;
			// '0' switches between the across and the down word, and at least one of the two clues
			// must be non-empty.
			key('0');
			assertFalse("puzzle " + n, (across + game.clueText).isEmpty());
			solve();
			assertTrue("puzzle " + n, game.solved);
			key(-5);
			gameMenu(3);
			assertEquals(CrosswordCanvas.MAIN, game.state);
		}
		// A solved puzzle leaves nothing to continue, so select goes straight to level select.
		key(-5);
		assertEquals("a solved puzzle is not stored", CrosswordCanvas.CHAPTERS, game.state);
	}

	@Test
	public void instructionsBoxCompletesOnAKeyThenGoesBackOrStarts() throws Exception {
		toMainMenu();
		// -22 while the instructions box grows completes it, and a second -22 leaves it.
		key(-5, -5, -22);
		assertEquals(CrosswordCanvas.HELP_DIALOG, game.state);
		assertEquals(CrosswordCanvas.targetHeight, game.curHeight);
		key(-22);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
		key(-4, -5, -5, -5);
		assertEquals(CrosswordCanvas.GAME, game.state);
		assertEquals(1, game.puzzleIndex);
	}

	@Test
	public void playMarksTheWordScrollsItsClueAndTakesAnswers() throws Exception {
		toMainMenu();
		openPuzzle(0);
		key(-3, -1);
		moveTo(0, 2);
		assertArrayEquals(new byte[] { 1, 1, 1, 0, 0 }, game.highlight[0]);
		assertEquals("一周的最后一天，又叫礼拜日", game.clueText);
		// The down word through (0,2) replaces the across one: the rest of row 0 is unmarked and
		// (2,2) joins.
		key('0');
		assertEquals(1, game.highlight[2][2]);
		assertEquals(0, game.highlight[0][1]);
		assertEquals("北京城中心的城楼，国徽上就有它", game.clueText);
		int x = game.clueTextX;
		// The clue scrolls left on the game loop, so its x must drop by more than 10 px.
		waitFor("the clue to scroll", () -> game.clueTextX < x - 10);
		key(-4, -4, -4, -4, -4, -2, -2, -2, -2, -2);
		assertEquals(4, game.cursorCol);
		assertEquals(4, game.cursorRow);

		answer(0, 2, "地", "确定");
		// A wrong letter is drawn red, and the right one at the same cell clears the mark.
		assertTrue(screen().contains("red 地"));
		answer(0, 2, "天", "确定");
		assertEquals('天', game.userGrid[0][2]);
		assertFalse(screen().contains("red"));
		// 返回 keeps the earlier letter, and an empty 确定 clears the cell to 0.
		answer(0, 2, "地", "返回");
		assertEquals('天', game.userGrid[0][2]);
		answer(0, 2, "", "确定");
		assertEquals(0, game.userGrid[0][2]);

		moveTo(1, 0);
		key(-5);
		// The sleep gives a form time to appear before checking that none did.
		Thread.sleep(100);
		assertTrue("a blocked cell opens no form", current() == game);
	}

	@Test
	public void bestTimeTakesInitialsAndASlowerSolveDoesNot() throws Exception {
		toMainMenu();
		openPuzzle(0);
		solve();
		assertTrue(game.recordable);
		waitFor("the solved box", () -> screen().contains("恭喜完成，用时："));
		// From AAA, down turns the first letter into B, up wraps the second from A to Z, two ups
		// take the third to Y, and the last left leaves menuSel at 1.
		key(-2, -4, -1, -4, -4, -1, -1, -3);
		assertArrayEquals(new char[] { 'B', 'Z', 'Y' }, game.initials);
		assertEquals(1, game.menuSel);
		long elapsed = game.elapsed;
		key(-5);
		waitFor("the record", () -> new SaveStore().times[0] == elapsed);
		assertEquals("BZY", new SaveStore().names[0]);

		gameMenu(3);
		openPuzzle(0);
		// Sleeping longer than the first solve took makes this solve slower, so it is not
		// recordable.
		Thread.sleep(elapsed + 100);
		solve();
		assertFalse(game.recordable);
		waitFor("the solved box", () -> screen().contains("可惜不是最快"));
	}

	@Test
	public void aPuzzleWiderThanHighLoadsRowByRowAndIsSolved() throws Exception {
		// For this test only, puzzle 0 is a grid three cells wide and two high, written ahead of
		// the shipped one on the class path.
		File file = new File(new File(PuzzleTest.class.getResource("/PuzzleTest.class").toURI())
				.getParentFile(), "res/cwp/0.cwp");
		// Writes next to the compiled test class, so the file is found under res/cwp on the class
		// path.
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// Width 3, then height 2, then six cell values row by row; 0xffff blocks a cell.
			out.writeInt(3);
			out.writeInt(2);
			for (int cell : new int[] { 1, 0, 2, 0, 0xffff, 0 })
				out.writeInt(cell);
			// Two clue groups follow, each a count and then number and text pairs: one pair in the
			// first group, two in the second.
			out.writeInt(1);
			out.writeInt(1);
			out.writeUTF("北京城中心的城楼");
			out.writeInt(2);
			out.writeInt(1);
			out.writeUTF("全世界");
			out.writeInt(2);
			out.writeUTF("门的跟前");
			// One letter per cell in row order, with # for the blocked cell.
			for (String letter : "天安门下#口".split(""))
				out.writeUTF(letter);
		}
		try {
			toMainMenu();
			openPuzzle(0);
		} finally {
			file.delete();
		}
		// Row 1 holding the last three letters shows the cells were read row by row.
		assertArrayEquals(new char[] { '下', '#', '口' }, game.solution[1]);
		solve();
		assertTrue(game.solved);
	}

	@Test
	public void inGameMenuResumesBuysAnswersTogglesMusicAndStoresTheGame() throws Exception {
		toMainMenu();
		openPuzzle(0);
		gameMenu(0);
		assertFalse(game.showingMenu);

		gameMenu(1);
		// With no sms connection the purchase fails, and its error shows in the clue line.
		waitFor("the SMS error", () -> "发送购买短信失败".equals(game.clueText));
		paySms();
		// The menu stays open, so select retries the purchase, which fills every open cell;
		// blocked cells stay 0.
		key(-5);
		waitFor("the answers", () -> game.userGrid[4][4] == '筒');
		assertEquals("[TJ-000-DEFAULT-2-0-3]", sent.toString());
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 5; x++)
				assertEquals(game.layout[y][x] == 0xffff ? 0 : game.solution[y][x], game.userGrid[y][x]);

		// Item 2 turns music on and then off again; item 3 then stores the game and leaves.
		key(-2, -5);
		assertNotNull(game.player);
		key(-5);
		assertNull(game.player);
		key(-2, -5);
		assertEquals(CrosswordCanvas.MAIN, game.state);
		waitFor("the stored game", () -> new SaveStore().loadGrid() != null);
	}

	/** Stores the game through the in-game menu and opens the continue box. */
	private void storeGameAndStartAgain() throws Exception {
		gameMenu(3);
		// The saving thread clears the toast only after saveProgress has returned.
		waitFor("the stored game", () -> new SaveStore().loadGrid() != null && game.toast == null);
		key(-5);
		assertTrue(screen().contains("发现未完成记录"));
	}

	@Test
	public void storedGameContinuesWhenPaidAndIsDeletedOnNo() throws Exception {
		toMainMenu();
		openPuzzle(3);
		answer(0, 0, "中", "确定");
		long startTime = game.startTime;
		storeGameAndStartAgain();
		// Continuing is paid: -21 with no sms connection stays in the purchase box and shows the
		// error.
		key(-21);
		waitFor("the SMS error", () -> screen().contains("发送购买短信失败"));
		assertEquals(CrosswordCanvas.BUY_DIALOG, game.state);
		paySms();
		key(-21);
		waitFor("the instructions box", () -> game.state == CrosswordCanvas.HELP_DIALOG
				&& game.curHeight == CrosswordCanvas.targetHeight);
		key(-5);
		assertEquals(3, game.puzzleIndex);
		assertEquals('中', game.userGrid[0][0]);
		assertEquals(startTime, game.startTime);
		assertEquals("[TJ-000-DEFAULT-2-0-2]", sent.toString());

		storeGameAndStartAgain();
		// Answering no deletes the stored game, so select from the main menu then goes straight to
		// level select.
		key(-22);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
		key(-22, -5);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
	}

	@Test
	public void cheatKeysFillTheAnswersAndShowTheNotice() throws Exception {
		toMainMenu();
		openPuzzle(0);
		// This key sequence fills in every answer and shows a notice form.
		key(-1, -1, -2, -2, -3, -4, -3, -4, -3, -4);
		waitFor("the notice", () -> current() instanceof Form);
		assertEquals('筒', game.userGrid[4][4]);
		command("返回");
		waitFor("the board", () -> current() == game);
	}

	@Test
	public void tapsActAsSoftKeysAndPickItemsIconsCellsAndInitials() throws Exception {
		toMainMenu();
		tap(120, 155);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
		// The first tap on an icon moves the cursor to it, and the second opens it; here that is
		// the purchase box for a locked icon, which the tap at (200,140) closes.
		tap(77, 191);
		assertEquals(1, game.cursorRow);
		assertFalse(game.purchaseShown);
		tap(77, 191);
		assertTrue(game.purchaseShown);
		tap(200, 140);
		assertFalse(game.purchaseShown);
		tap(117, 159);
		tap(117, 159);
		assertEquals(CrosswordCanvas.HELP_DIALOG, game.state);
		tap(120, 100);
		tap(120, 100);
		assertEquals(2, game.puzzleIndex);

		tap(8, 8);
		assertFalse(game.acrossMode);
		// Lands in column 1, as the assertion checks; a second tap on the same cell opens the
		// answer form.
		int cell = game.boardX + 24 + 5;
		tap(cell, 29);
		assertEquals(1, game.cursorCol);
		tap(cell, 29);
		waitFor("the answer form", () -> current() instanceof Form);
		command("返回");
		waitFor("the board", () -> game.isShown());
		// The bottom-left corner opens the in-game menu, and the tap at (120,125) closes it.
		tap(10, 315);
		assertTrue(game.showingMenu);
		tap(120, 125);
		assertFalse(game.showingMenu);

		solve();
		tap(100, 170);
		assertEquals('B', game.initials[0]);
		tap(120, 170);
		assertEquals(1, game.menuSel);
	}

	@Test
	public void recordsUnlockAndStoredGameAreReadBackAtTheNextStart() throws Exception {
		toMainMenu();
		unlock();
		openPuzzle(0);
		solve();
		key(-5);
		// The record is stored under the default initials AAA.
		waitFor("the record", () -> new SaveStore().times[0] > 0);
		gameMenu(3);
		openPuzzle(7);
		answer(0, 0, "蒲", "确定");
		gameMenu(3);
		waitFor("the stored game", () -> new SaveStore().loadGrid() != null);
		key(-2, -2, -2, -5);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// A new Main starts in the same emulator, and its SaveStore reads what the first run
		// wrote.
		waitFor("the next start", () -> Main.getInstance() != midlet);
		midlet = Main.getInstance();
		game = midlet.gameScreen;
		assertTrue(game.store.flag);
		assertTrue(game.store.times[0] > 0);
		assertEquals("AAA", game.store.names[0]);
		toMainMenu();
		key(-5);
		// The stored game from puzzle 7 makes select open the continue purchase box.
		assertEquals(CrosswordCanvas.BUY_DIALOG, game.state);
		assertEquals(7, game.store.levelIndex);
	}
}
