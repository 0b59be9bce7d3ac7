/*
 * Runs a grid word puzzle game on a MIDP Canvas. A background thread ticks every 50 ms to advance
 * animations and ask for repaints, while keyPressed and the pointer handlers move between the
 * state values: sound prompt, main menu, continue dialog, level select, help and game. A puzzle is
 * entered through the help dialog into startGame, which reads a binary resource into layout, clues
 * and solution and keeps the player's letters in userGrid. Letters come from the AnswerForm text
 * box, whose command handler checks the grid and passes time records to the SaveStore. Paid
 * actions send a text message on a worker thread and report back through the toast and errorMsg
 * fields that paint draws.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class CrosswordCanvas extends Canvas implements Runnable {
	/**
	 * Holds one of the screen constants below, and both paint and keyPressed switch on it.
	 */
	public int state = SOUND_DIALOG;
	/**
	 * Frame counter that the run loop raises once per 50 ms frame. Expressions such as tick % 20 >
	 * 10 use it to blink items for about half of each one-second cycle.
	 */
	public int tick = 0;
	public boolean running = true;
	public long pauseTime = 0;
	public boolean paused = false;
	/**
	 * Main menu row, 0 to 3, in the order that activateMenu handles them.
	 */
	public int menuIndex;

	/**
	 * Single-character entry screen, shown by openAnswerInput for the cell under the cursor.
	 */
	public AnswerForm inputForm = new AnswerForm();

	/**
	 * Indexed [row][col]. A cell holding 0xffff is blocked, any other nonzero value is the number
	 * of a word starting there, and 0 is a plain cell.
	 */
	public char[][] layout;
	/**
	 * Player's letters, parallel to layout. A value of 0 means empty.
	 */
	public char[][] userGrid;
	/**
	 * Each entry is {number as decimal text, clue text}. lookupClue matches an entry by that
	 * number string.
	 */
	public String[][] acrossClues;
	public String[][] downClues;
	/**
	 * Answer letter for each cell, parallel to layout. Blocked cells hold whatever the resource
	 * stored.
	 */
	public char[][] solution;
	/**
	 * A value of 1 marks a cell in the word through the cursor. updateHighlight rebuilds it on
	 * each move.
	 */
	public byte[][] highlight;

	public String clueText = "";
	/**
	 * Pixel width of clueText and its current left x. The game state scrolls it left 3 px per
	 * frame and stops scrolling when the width is 0.
	 */
	public int clueTextWidth;
	public int clueTextX;

	/**
	 * Three letters for a new best-time record, each kept within 'A' to 'Z' by the up and down
	 * keys.
	 */
	public char[] initials = { 'A', 'A', 'A' };

	/**
	 * The last ten key codes, newest at index 0. checkCheat compares it index by index with
	 * cheatCode, so that sequence is matched in reverse press order.
	 */
	public int[] keyHistory = new int[10];
	// Key sequence that fills in the whole answer
	public int[] cheatCode = { -4, -3, -4, -3, -4, -3, -2, -2, -1, -1 };
	public boolean unusedFlag = false;
	/**
	 * Set when the grid is solved and cleared only by startGame or a wrong entry. While it is set,
	 * the timer is hidden and both cell input and the save action are blocked.
	 */
	public boolean finished;

	public Image bgImage;
	public Image hintImage;
	public Image buttonsImage;
	public Image alphabetImage;
	public Image titleImage;
	public Image dialogImage;
	public Image crosswordsImage;
	public Image numberImage;
	public Image helpImage;
	/**
	 * Background scroll offset, counting 0 to bgWidth and then wrapping. Alternate tile rows apply
	 * it in opposite directions.
	 */
	public int bgScroll = 0;
	/**
	 * Current size of the growing dialog box. Screens draw their contents only once it equals the
	 * target size.
	 */
	public int curWidth;
	public int curHeight;
	/**
	 * Size the dialog box grows toward. It is static and set again by each screen's open method:
	 * 108x56 for level select, 156x180 for help and 140x150 for the game.
	 */
	public static int targetWidth = 156;
	public static int targetHeight = 80;
	/**
	 * True while the in-game pause menu is open. Keys then move menuSel instead of the cursor.
	 */
	public boolean showingMenu = false;
	public boolean solved = false;
	/**
	 * Shared selection index: 0 to 3 in the in-game menu, and 0 to 2 for the initial being edited
	 * after a solve.
	 */
	public int menuSel = 0;
	/**
	 * Clock time the puzzle began. A resumed save restores the stored value, so the shown time
	 * includes earlier sessions.
	 */
	public long startTime = 0;
	public long elapsed = 0;
	public int puzzleIndex = 0;
	/**
	 * Offset that centres a glyph in a 24 px cell. For example, a 16 px wide glyph gives (24 - 16)
	 * / 2 = 4.
	 */
	public int cellPad = 0;
	/**
	 * Set after a solve when store.isNewRecord accepts the time, which turns on initials entry.
	 */
	public boolean recordable = false;
	/**
	 * Non-null exactly while music is playing. The music menu items toggle on this test.
	 */
	public Player player;
	/**
	 * True when the current game comes from a saved grid. openPuzzle then takes the level from
	 * store.levelIndex, and loadPuzzle keeps userGrid as it is.
	 */
	public boolean loadedSave = false;
	public int unusedCounter = 0;
	/**
	 * Vertical offset of the title image, animated by updateAnimation while the main menu is
	 * shown.
	 */
	public int titleY = 0;
	public int bounceSpeed = 5;
	public boolean bounceUp = true;
	public int titleHeight;
	public SaveStore store = new SaveStore();
	/**
	 * Used both as the 5x4 level-select cursor and as the board cursor. startGame reads it as a
	 * level before resetting it to 0,0.
	 */
	public int cursorCol = 0;
	public int cursorRow = 0;
	/**
	 * Chooses whether updateHighlight and lookupClue work on the row (across) or the column
	 * (down).
	 */
	public boolean acrossMode = true;

	public int gridWidth;
	public int gridHeight;
	/**
	 * Left x of the board, centred by openPuzzle. For example, a 240 px canvas with 7 columns
	 * gives (240 - 168) / 2 = 36.
	 */
	public static int boardX = 8;
	/**
	 * Last cell tapped. A second tap on the same cell acts as the select key.
	 */
	public int lastCol = 0;
	public int lastRow = 0;
	/**
	 * True while the purchase box covers the level select. Keys then go to buy or close.
	 */
	public boolean purchaseShown = false;

	/**
	 * Scratch buffer shared by drawDigits calls.
	 */
	public static char[] textChars;

	/**
	 * Screen state values held in state.
	 */
	public static final int SOUND_DIALOG = -100;
	public static final int MAIN = 0;
	public static final int BUY_DIALOG = 50;
	public static final int CHAPTERS = 100;
	public static final int HELP_DIALOG = 150;
	public static final int GAME = 200;

	private static int bgWidth;
	private static int bgHeight;

	/**
	 * One-line status shown near the bottom by paint. Worker threads set it and clear it.
	 */
	public String toast = null;
	/**
	 * Red error line shown in the continue and purchase dialogs. sendSms sets it on failure.
	 */
	public String errorMsg = null;

	public CrosswordCanvas() {
		super();
		setFullScreenMode(true);
		
		// Images must be loaded before the frame thread starts, because the first paint uses them.
		loadImages();
		// Uses the width of a CJK glyph, since answers are single characters of that kind.
		cellPad = (24 - UiConstants.font.charWidth('文')) / 2;
		// Starts run(), the animation and repaint loop, which keeps going while running is true.
		new Thread(this).start();
	}

	public void loadImages() {
		bgImage = loadImage("bg");
		hintImage = loadImage("hint");
		buttonsImage = loadImage("buttons");
		alphabetImage = loadImage("alphabet");
		titleImage = loadImage("title");
		dialogImage = loadImage("dialog");
		crosswordsImage = loadImage("crosswords");
		numberImage = loadImage("number");
		helpImage = loadImage("help");
		bgWidth = bgImage.getWidth();
		bgHeight = bgImage.getHeight();
		titleHeight = titleImage.getHeight();
	}

	/**
	 * The index argument is not read. The level comes from puzzleIndex, or from store.levelIndex
	 * when a save was loaded.
	 */
	private void openPuzzle(int index) {
		if (loadedSave) {
			puzzleIndex = store.levelIndex;
		}
		loadPuzzle(puzzleIndex + ".cwp");

		// Cells are 24 px wide, so the board is centred by subtracting columns × 24 from the
		// canvas width.
		boardX = (getWidth() - layout[0].length * 24) / 2;
		lastCol = 0;
		lastRow = 0;
	}

	/**
	 * Looks up /res/<name>.png. On an IOException it prints the trace and returns null.
	 */
	private Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 重绘游戏界面
	 */
	public void paint(Graphics g) {
		// The scrolling background is painted first, then the screen for the current state, then
		// the toast on top.
		drawBackground(g);
		g.setFont(UiConstants.font);
		g.setColor(0);
		switch (state) {
		case SOUND_DIALOG:
			drawSoundDialog(g);
			break;
		case MAIN:
			drawMainMenu(g);
			break;
		case BUY_DIALOG:
			drawUnfinishedDialog(g);
			break;

		case CHAPTERS:
			drawLevelSelect(g);
			break;

		case HELP_DIALOG:
			drawHelp(g);
			break;

		case GAME:
			drawGame(g);
			break;

		}
		// The toast is drawn in every state, so messages from worker threads show on whatever
		// screen is current.
		if (toast != null) {
			g.setColor(0xcccccc);
			g.fillRoundRect(10, getHeight() - 60, getWidth() - 20, 20, 5, 5);
			g.setColor(0x000000);
			g.drawString(toast, getWidth() / 2, getHeight() - 58,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Offers to resume a saved game for a fee. Confirming sends an SMS, and declining deletes the
	 * save (see keyPressed, BUY_DIALOG).
	 */
	private void drawUnfinishedDialog(Graphics g) {
		drawBox(g, 10, 55, getWidth() - 20, 75);
		g.drawString("发现未完成记录", getWidth() / 2, 60, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("是否继续[每次1元]?", getWidth() / 2, 80, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("[选否将删除此记录]", getWidth() / 2, 100, Graphics.TOP
				| Graphics.HCENTER);
		if (errorMsg != null) {
			g.setColor(0xff0000);
			g.drawString(errorMsg, getWidth() / 2, 120, Graphics.TOP
					| Graphics.HCENTER);
			g.setColor(0x000000);
		}

		// Labels the left and right soft keys. pointerPressed maps taps in those corners to -21
		// and -22.
		g.drawString("是", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", getWidth(), getHeight(), Graphics.BOTTOM
				| Graphics.RIGHT);
	}

	private void drawSoundDialog(Graphics g) {
		drawBox(g, 20, 55, getWidth() - 40, 25);
		g.drawString("是否开启声音？", getWidth() / 2, 60,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("是", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", getWidth(), getHeight(), Graphics.BOTTOM
				| Graphics.RIGHT);
	}

	/**
	 * 重画帮助界面
	 */
	private void drawHelp(Graphics g) {
		drawAnimatedBox(g, 42, 60);
		// Contents appear only after growDialog has brought the box to full size.
		if (curWidth == targetWidth && curHeight == targetHeight) {
			g.drawImage(helpImage, getWidth() / 2, 70, Graphics.TOP
					| Graphics.HCENTER);
			if (tick % 20 > 10)
				g.drawString("按确认键开始", getWidth() / 2, 210, Graphics.TOP
						| Graphics.HCENTER);
			drawLetter(g, 'e', getWidth() - 8, getHeight() - 16);
		}
	}

	/**
	 * 重绘关卡选择界面
	 */
	private void drawLevelSelect(Graphics g) {
		g.drawImage(dialogImage, getWidth() / 2, 48, Graphics.TOP
				| Graphics.HCENTER);

		// Draws 20 level icons in 5 columns and 4 rows, centred at x = 40 + 40 × col, y = 154 + 32
		// × row.
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 5; x++) {
				drawLetter(g, '_', 40 + 40 * x, 154 + y * 32);
			}
		}
		// The atlas glyph '`' marks the selected level.
		drawLetter(g, '`', 40 + 40 * cursorCol, 154 + cursorRow * 32);

		if (tick % 20 > 10) {
			for (int y = 0; y < 4; y++) {
				for (int x = 0; x < 5; x++) {
					// times is indexed row*5 + col over 20 puzzles. A 0 means unsolved, and
					// those icons blink, except the one under the cursor.
					if (store.times[y * 5 + x] == 0) {
						if (y != cursorRow || x != cursorCol) {
							drawLetter(g, 'a', 40 + 40 * x, 154 + y * 32);
						}
					}
				}
			}
		}

		// Record panel for the level under the cursor: its best time and the stored initials, or a
		// "not finished" label when the time is 0.
		int y = 62;
		drawAnimatedBox(g, 82, y);
		if (curWidth == targetWidth && curHeight == targetHeight) {
			g.drawString("本题记录：", 140, y + 5, Graphics.TOP | Graphics.HCENTER);
			if (store.times[cursorRow * 5 + cursorCol] != 0) {
				drawDigits(g, formatTime(store.times[cursorRow * 5 + cursorCol]),
						140, y + 5 + 18, 0);

				// Each stored initial is drawn 16 px apart from the atlas font.
				for (int i = 0; i < store.names[cursorRow * 5 + cursorCol]
						.length(); i++) {
					drawLetter(g,
							store.names[cursorRow * 5 + cursorCol]
									.charAt(i), 124 + i * 16, y + 36);
				}
			} else {
				g.drawString("未完成", 140, y + 5 + 18, Graphics.TOP
						| Graphics.HCENTER);
			}
		}
		drawLetter(g, 'e', getWidth() - 8, getHeight() - 16);

		// The height comes from cellPad. For example, cellPad 4 gives 16 - 8 + 10 + 80 = 98 px.
		if (purchaseShown) {
			int height = 16 - cellPad * 2 + 10 + 80;
			y = 55;
			drawBox(g, 10, y, getWidth() - 20, height);
			g.drawString("后十五道题目只需", getWidth() / 2, 60, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("发送一次短信购买", getWidth() / 2, 80, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("即永久可用，资费1元", getWidth() / 2, 100, Graphics.TOP
					| Graphics.HCENTER);
			if (errorMsg != null) {
				g.setColor(0xff0000);
				g.drawString(errorMsg, getWidth() / 2, 120, Graphics.TOP
						| Graphics.HCENTER);
				g.setColor(0x000000);
			}
			// The buy label is hidden once store.flag shows the purchase has been made.
			if (!store.flag)
				g.drawString("购买", 15, y + height - 2, Graphics.BOTTOM
						| Graphics.LEFT);
			g.drawString("关闭", getWidth() - 15, y + height - 2, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}

	/**
	 * 重绘主菜单
	 */
	private void drawMainMenu(Graphics g) {
		// titleY starts above the screen and bounces down to rest (see updateAnimation).
		g.drawImage(titleImage, getWidth() / 2, titleY + 20, Graphics.TOP
				| Graphics.HCENTER);
		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				drawButton(g, 0, 0, getWidth() / 2, 150 + 30 * i, 0);
				break;
			case 1:
				drawButton(g, 0, 1, getWidth() / 2, 150 + 30 * i, 0);
				break;
			case 2:
				// Shows a different button row depending on whether music is playing.
				drawButton(g, 0, player == null ? 3 : 2, getWidth() / 2, 150
						+ 30 * i, 0);
				break;
			case 3:
				drawButton(g, 0, 4, getWidth() / 2, 150 + 30 * i, 0);
				break;

			}
		}

		// 90 + 1..4 picks glyphs '['..'^', which are atlas indexes 26 to 29. They step every 3
		// ticks to animate the two markers beside the chosen row.
		drawLetter(g, (char) (90 + (tick / 3 % 4 + 1)), 68,
				150 + 30 * menuIndex);
		drawLetter(g, (char) (90 + (tick / 3 % 4 + 1)), 168,
				150 + 30 * menuIndex);
	}

	/**
	 * 重画背景
	 */
	private void drawBackground(Graphics g) {
		// Tiles the screen with bgImage. Even rows start 1.5 tiles left and move right with
		// bgScroll, and odd rows start one tile left and move left, so the rows drift in opposite
		// directions.
		int startX = -bgWidth - bgWidth / 2;
		int startY = 0;
		boolean flipFlag = true;
		while (startY < getHeight()) {
			while (startX < getWidth() + bgWidth) {
				if (flipFlag)
					g.drawImage(bgImage, startX + bgScroll, startY,
							Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(bgImage, startX - bgScroll, startY,
							Graphics.TOP | Graphics.LEFT);
				startX += bgWidth;
			}
			startY += bgHeight;
			flipFlag = !flipFlag;
			startX = flipFlag ? -bgWidth : (-bgWidth - bgWidth / 2);
		}
	}

	/**
	 * 重画游戏界面
	 */
	private void drawGame(Graphics g) {
		// Glyph 'c' shows across mode and 'd' shows down mode. The top-left tap area toggles
		// between them.
		drawLetter(g, (char) (90 + (acrossMode ? 9 : 10)), 8, 0);
		// The live timer is shown only while the puzzle is unsolved.
		if (!solved && !finished)
			drawDigits(g, formatTime(System.currentTimeMillis() - startTime),
					getWidth() - 2, 2, 1);

		// Highlight fills go in first so that grid lines, hints and letters draw over them.
		for (int x = 0; x < layout[0].length; x++) {
			for (int y = 0; y < layout.length; y++) {
				if (highlight[y][x] == 1) {
					g.setColor(0x6666ff);
					g.fillRect(boardX + x * 24, 24 + y * 24, 24, 24);
					g.setColor(0);
				}
			}
		}

		g.setColor(0);
		for (int x = 0; x < layout[0].length; x++) {
			for (int y = 0; y < layout.length; y++) {
				g.drawRect(boardX + x * 24, 24 + y * 24, 24, 24);
				// 0xffff marks a blocked cell
				if (layout[y][x] == 0xffff) {
					g.fillRect(boardX + x * 24, 24 + y * 24, 24, 24);
				} else if (layout[y][x] != 0) {
					if (tick % 20 > 10) {
						g.drawImage(hintImage, boardX + x * 24, 24 + y * 24,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		for (int x = 0; x < layout[0].length; x++) {
			for (int y = 0; y < layout.length; y++) {
				if (userGrid[y][x] != 0) {

					// Letters are checked against the solution as they are drawn, so a wrong entry
					// shows red at once.
					if (userGrid[y][x] != solution[y][x]) {
						g.setColor(0xff0000);
					} else {
						g.setColor(0x000000);
					}
					g.drawChar(userGrid[y][x], boardX + x * 24 + cellPad, 24
							+ y * 24 + cellPad, Graphics.TOP | Graphics.LEFT);

				}
			}
		}

		// The clue bar sits 4 px below the board. The clip keeps scrolling text inside it until it
		// is reset afterwards.
		g.setColor(0x66CCFF);
		g.fillRoundRect(5, 24 + 24 * layout.length + 5 - 1,
				getWidth() - 10, 22, 5, 5);
		g.setColor(0);
		g.setClip(5, 24 + 24 * layout.length + 5 - 1, getWidth() - 10, 20);
		if (clueText != null) {
			g.drawString(clueText, clueTextX, 24 + 24 * layout.length + 5,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, getWidth(), getHeight());

		g.setColor(0xff0000);
		// The red cursor frame is drawn last so that it stays visible on any cell.
		g.drawRect(boardX + cursorCol * 24, 24 + cursorRow * 24, 24, 24);
		// In-game menu, rows 25 px apart from y = 120: resume, buy answers, music and
		// save-and-exit, matching keyPressed's menuSel cases.
		if (showingMenu) {
			drawAnimatedBox(g, 50, 80);
			int y = 120;
			if (curWidth == targetWidth && curHeight == targetHeight) {
				g.drawImage(crosswordsImage, getWidth() / 2, 84, Graphics.TOP
						| Graphics.HCENTER);

				for (int i = 0; i < 4; i++) {
					switch (i) {
					case 0:
						drawButton(g, 0, 5, getWidth() / 2, y + 25 * i, 0);
						break;
					case 1:
						drawButton(g, 0, 7, getWidth() / 2, y + 25 * i, 0);
						break;
					case 2:
						drawButton(g, 0, player == null ? 3 : 2, getWidth() / 2, y
								+ 25 * i, 0);
						break;
					case 3:
						drawButton(g, 0, 6, getWidth() / 2, y + 25 * i, 0);
						break;

					}
				}
				drawLetter(g, (char) (90 + (tick / 3 % 4 + 1)), 80,
						y + 25 * menuSel);
				drawLetter(g, (char) (90 + (tick / 3 % 4 + 1)), 160,
						y + 25 * menuSel);
			}
		} else if (solved) {
			// Result box: the elapsed time, then either editable initials, where the one being
			// edited blinks, or a "not the fastest" label.
			drawAnimatedBox(g, 50, 80);
			int y = 125;
			if (curWidth == targetWidth && curHeight == targetHeight) {
				g.drawImage(crosswordsImage, getWidth() / 2, y - 10,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("恭喜完成，用时：", getWidth() / 2, y, Graphics.TOP
						| Graphics.HCENTER);
				drawDigits(g, formatTime(elapsed), getWidth() / 2, y + 22, 0);
				if (recordable) {
					for (int i = 0; i < initials.length; i++) {
						if (tick % 10 > 5 || menuSel != i) {
							drawLetter(g, initials[i], getWidth() / 2 - 16 + i
									* 16, y + 40);
						}
					}
				} else {
					g.drawString("可惜不是最快", getWidth() / 2, y + 40, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
		} else {
			// Blinks the left soft-key hint while playing.
			if (tick % 10 > 5) {
				drawLetter(g, 'b', 8, getHeight() - 16);
			}
		}
	}

	/**
	 * Box with its size taken from curWidth and curHeight, so it grows as growDialog runs.
	 */
	private void drawAnimatedBox(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawRoundRect(x, y, curWidth, curHeight, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(x + 1, y + 1, curWidth - 1, curHeight - 1, 10, 10);
		g.setColor(0);
	}

	private void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0xffffff);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
		g.setColor(0);
	}

	/**
	 * Copies the solution into every open cell, which makes isSolved true at the next check.
	 */
	private void revealAll() {
		for (int x = 0; x < solution[0].length; x++) {
			for (int y = 0; y < solution.length; y++) {
				if (layout[y][x] != 0xffff) {
					userGrid[y][x] = solution[y][x];
				}
			}
		}

	}

	/**
	 * 按键处理
	 */
	public void keyPressed(int keyCode) {
		// Every key is recorded before dispatch so that the cheat sequence can span any screens.
		// It only takes effect once a puzzle has been loaded.
		recordKey(keyCode);
		// When the cheat matches, the key is used up here and the state switch below is skipped.
		if (checkCheat() && solution != null) {
			revealAll();
			Main.getInstance().showDownloadNotice(this);
			return;
		}

		switch (state) {
		case SOUND_DIALOG:
			switch (keyCode) {
			// Either soft key leaves the sound prompt, and only the left one (-21) starts music.
			case -22:
			case -21:
				if (keyCode == -21) {
					playMusic();

				}
				openMainMenu();

				break;
			}
			break;
		case BUY_DIALOG: {
			switch (keyCode) {
			case -21:
				// Sending can block, for example on the platform's permission prompt, so it runs
				// off the event thread. loadedSave stays true, so the game that opens after the
				// help box restores the saved puzzle.
				new Thread() {
					public void run() {
						if (sendSms("919155",
								"TJ-000-" + Main.getInstance().console + "-2-"
										+ Main.getInstance().channel + "-2")) {
							openHelpDialog();
						}
					}
				}.start();
				break;
			// Declining clears the saved progress, so the continue dialog will not appear again
			// for it.
			case -22:
				store.clearProgress();
				openLevelSelect();
				break;
			}
			break;
		}
		// -1 and -2 move the menu row up and down within 0 to 3, and -5 runs the chosen item.
		case MAIN:
			switch (keyCode) {
			case -1:
				if (menuIndex > 0)
					menuIndex--;
				break;
			case -2:
				if (menuIndex < 3)
					menuIndex++;
				break;
			case -5:
				activateMenu();
				break;
			}
			break;

		case CHAPTERS:
			// While the purchase box is closed, the arrow keys move within 5 columns and 4 rows
			// and restart the record panel's grow animation.
			if (!purchaseShown) {
				switch (keyCode) {
				case -3:
					if (cursorCol > 0)
						cursorCol--;
					resetAnimation();
					break;
				case -4:
					if (cursorCol < 4)
						cursorCol++;
					resetAnimation();
					break;
				case -2:
					if (cursorRow < 3)
						cursorRow++;
					resetAnimation();
					break;
				case -1:
					if (cursorRow > 0)
						cursorRow--;
					resetAnimation();
					break;
				case -5:
					// Only the first row, indexes 0 to 4, opens without store.flag. Other
					// puzzles show the purchase box instead.
					if (currentIndex() < 5 || store.flag)
						openHelpDialog();
					else {
						errorMsg = null;
						purchaseShown = true;
					}
					break;
				case -22:
					openMainMenu();
					break;
				}
			} else {
				// Buying runs on a worker thread because sendSms blocks. The result reaches the
				// dialog through errorMsg, and success sets the stored flag that unlocks the
				// remaining levels.
				if (keyCode == -21) {
					if (!store.flag) {
						new Thread() {
							public void run() {
								if (sendSms("919155",
										"TJ-000-" + Main.getInstance().console + "-2-"
												+ Main.getInstance().channel + "-1")) {
									store.saveFlag();
									errorMsg = "成功购买";
								} else {
									errorMsg = "发送短信失败";
								}
							}
						}.start();

					}
				} else if (keyCode == -22) {
					purchaseShown = false;
				}
			}
			break;
		case GAME:
			switch (keyCode) {
			// After a solve the left soft key acts as confirm. Otherwise it opens the pause menu
			// and clears the clue bar.
			case -21:
				if (solved) {
					keyPressed(-5);

				} else if (!showingMenu) {
					showingMenu = true;
					menuSel = 0;
					resetAnimation();
					setClueText(null);
				}
				break;
			case -5:
				if (showingMenu) {
					switch (menuSel) {
					// Resuming rebuilds the highlight, which also restores the clue text that the
					// menu replaced.
					case 0:
						showingMenu = false;
						errorMsg = null;
						updateHighlight();
						break;
					case 1:
						// Buying the answers fills every cell through revealAll. The grid then
						// counts as solved only at the next letter entry, since isSolved is
						// checked in AnswerForm.
						new Thread() {
							public void run() {
								if (sendSms("919155",
										"TJ-000-" + Main.getInstance().console + "-2-"
												+ Main.getInstance().channel + "-3")) {
									revealAll();
									setClueText("购买成功，当前题目的答案已全部填好");

								} else {
									setClueText("发送购买短信失败");
								}

							}
						}.start();

						break;
					case 2:
						if (player == null) {
							playMusic();

						} else {
							stopMusic();
						}

						break;
					case 3:
						// After a solve, finished is true, so no progress is saved, but the menu
						// still returns to the title.
						if (!finished)
							new Thread() {
								public void run() {
									toast = "正在保存数据";
									store.saveProgress(puzzleIndex, userGrid, startTime);
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									toast = null;
								}
							}.start();
						openMainMenu();
						break;
					default:
						break;
					}
				} else if (solved) {
					// Saving the record runs on a worker thread, with the toast shown for about a
					// second while the store is written.
					if (recordable)
						new Thread() {
							public void run() {
								toast = "正在保存数据";
								store.setRecord(puzzleIndex, elapsed, new String(
										initials));
								store.saveRanking();
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								toast = null;
							}
						}.start();
					// Clearing solved returns to the board. finished stays true, so the board is
					// no longer editable.
					solved = false;
				} else {
					// Blocked cells and finished puzzles do not open the entry form.
					if (layout[cursorRow][cursorCol] != 0xffff && !finished)
						openAnswerInput();
				}
				break;
			// After a solve, left and right move between the three initials. During play they move
			// the cursor, clamped to the board, and refresh the highlight.
			case -4:
				if (!showingMenu) {
					if (solved) {
						if (recordable && menuSel < 2)
							menuSel++;
					} else {
						if (cursorCol < layout[0].length - 1) {
							cursorCol++;
						}
						updateHighlight();
					}
				}
				break;
			case -3:
				if (!showingMenu) {
					if (solved) {
						if (recordable && menuSel > 0)
							menuSel--;
					} else {
						if (cursorCol > 0) {
							cursorCol--;
						}
						updateHighlight();
					}

				}
				break;
			case -1:
				if (showingMenu) {
					if (menuSel > 0) {
						menuSel--;
					}
					if (menuSel == 1) {
						setClueText("购买本题目全部答案，每次1元");
					} else {
						setClueText(null);
					}
				} else if (solved) {
					// Up and down step the chosen initial back or forward, wrapping between 'A'
					// and 'Z'.
					if (recordable) {
						initials[menuSel]--;
						if (initials[menuSel] < 'A')
							initials[menuSel] = 'Z';
					}
				} else {
					if (cursorRow > 0) {
						cursorRow--;
					}
					updateHighlight();
				}
				break;
			case -2:
				if (showingMenu) {
					if (menuSel < 3) {
						menuSel++;
					}
					if (menuSel == 1) {
						setClueText("购买本题目全部答案，每次1元");
					} else {
						setClueText(null);
					}
				} else if (solved) {
					if (recordable) {
						initials[menuSel]++;
						if (initials[menuSel] > 'Z')
							initials[menuSel] = 'A';
					}
				} else {
					if (cursorRow < layout.length - 1) {
						cursorRow++;
					}
					updateHighlight();
				}
				break;

			// The '0' key, also sent by a tap on the top-left icon, switches between across and
			// down.
			case '0':
				if (!showingMenu && !solved) {
					acrossMode = !acrossMode;
					updateHighlight();
				}
				break;

			}
			break;
		case HELP_DIALOG:
			// A key pressed while the box is still growing completes the animation and is
			// otherwise ignored. After that, select starts the game and the right soft key goes
			// back.
			if (targetWidth > curWidth || targetHeight > curHeight) {
				curHeight = targetHeight;
				curWidth = targetWidth;
				return;
			}
			if (keyCode == -5) {
				startGame();
			} else if (keyCode == -22) {
				openLevelSelect();
			}

			break;

		}

	}

	/**
	 * Resets the scroll to the right edge for new text. A null value only clears the text.
	 */
	private void setClueText(String s) {
		clueText = s;
		if (clueText != null) {
			clueTextWidth = UiConstants.font.stringWidth(clueText);
			clueTextX = getWidth();
		}
	}

	/**
	 * Reached from level select, or after a paid resume. startGame runs from here on select.
	 */
	private void openHelpDialog() {
		resetAnimation();
		targetWidth = 156;
		targetHeight = 180;
		state = HELP_DIALOG;
	}

	private void resetAnimation() {
		curHeight = 0;
		curWidth = 0;
	}

	/**
	 * Places the title one image height above the top, with bounce speed 10, so it drops in again.
	 */
	private void openMainMenu() {
		resetAnimation();
		state = MAIN;
		titleY = 0 - titleHeight;
		bounceSpeed = 10;

	}

	/**
	 * Fills the form with the cell's current letter, or leaves it empty, before showing it.
	 */
	private void openAnswerInput() {
		if (userGrid[cursorRow][cursorCol] != 0) {
			inputForm.input.setString(userGrid[cursorRow][cursorCol] + "");
		} else {
			inputForm.input.setString("");
		}
		Main.getInstance().show(inputForm);
	}

	/**
	 * Row 0 continues a saved grid if store.loadGrid returns one and otherwise opens level select.
	 * Rows 1 to 3 are help, music toggle and quit.
	 */
	private void activateMenu() {
		switch (menuIndex) {
		case 0:
			userGrid = store.loadGrid();
			if (userGrid == null) {
				openLevelSelect();
			} else
				openContinueDialog();
			break;
		case 1:
			Main.getInstance().showHelp(this);
			break;
		case 2:
			if (player == null) {
				playMusic();
			} else {
				stopMusic();
			}
			break;
		case 3:
			Main.getInstance().quit();
			break;
		}

	}

	/**
	 * Marks the grid just loaded as a save so that startGame and loadPuzzle resume it.
	 */
	private void openContinueDialog() {
		state = BUY_DIALOG;
		loadedSave = true;
		errorMsg = null;
	}

	/**
	 * Clears loadedSave, so any later puzzle starts from an empty grid.
	 */
	private void openLevelSelect() {
		cursorCol = 0;
		cursorRow = 0;
		resetAnimation();
		targetWidth = 108;
		targetHeight = 56;
		state = CHAPTERS;
		loadedSave = false;
		lastCol = 0;
		lastRow = 0;
	}

	private void startGame() {
		// The level must be read from the cursor before the cursor is reset for board use.
		puzzleIndex = cursorRow * 5 + cursorCol;
		cursorCol = 0;
		cursorRow = 0;
		resetAnimation();
		targetWidth = 140;
		targetHeight = 150;
		openPuzzle(puzzleIndex);
		// Continues the saved clock when a save supplies a nonzero start time. Otherwise timing
		// starts now.
		if (!loadedSave || store.savedStartTime == 0) {
			startTime = System.currentTimeMillis();
		} else {
			startTime = store.savedStartTime;
		}
		// The save is used up once the game has started. The pause menu's save item writes a new
		// one.
		store.clearProgress();
		state = GAME;
		solved = false;
		showingMenu = false;
		recordable = false;
		finished = false;
		menuSel = 0;
		lastCol = 0;
		lastRow = 0;
	}

	public void run() {
		long beginMilis = 0;
		long endMilis = 0;
		while (running) {
			// paused is checked again inside the lock. If resume has already cleared it, wait is
			// skipped and cannot miss the notify.
			if (paused) {

				try {
					synchronized (this) {
						if (paused)
							wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			beginMilis = System.currentTimeMillis();
			updateAnimation();
			this.repaint();
			tick++;
			// Wraps the counter to keep it small. The blink tests only use it modulo 10 or 20.
			if (tick > 10240) {
				tick = 0;
			}
			endMilis = System.currentTimeMillis();
			long waitTime = endMilis - beginMilis;
			// Sleeps for the rest of the frame, so a frame lasts at least 50 ms, about 20 frames a
			// second.
			if (waitTime < 50) {
				try {
					Thread.sleep(50 - waitTime);
				} catch (InterruptedException e) {
				}
			}

		}

	}

	private void updateAnimation() {
		if (bgScroll < bgWidth) {
			bgScroll++;
		} else {
			bgScroll = 0;
		}
		switch (state) {
		case CHAPTERS:
			growDialog();
			break;
		case GAME:
			// The clue text scrolls 3 px a frame until it is fully off the left edge, then
			// restarts at the right. For example, 300 px of text on a 240 px canvas loops every
			// 180 frames, about 9 s.
			if (clueTextWidth > 0) {
				if (clueTextX > -clueTextWidth)
					clueTextX -= 3;
				else
					clueTextX = getWidth();
			}
			if (showingMenu || solved) {
				growDialog();
			}
			break;
		case HELP_DIALOG:
			growDialog();
			break;
		case MAIN:
			// The title moves by bounceSpeed each frame and turns at each end, losing 1 speed per
			// turn, so the bounces shrink. At speed 0 it rests at y = 2.
			if (bounceSpeed > 0) {
				if (bounceUp) {
					titleY += bounceSpeed;
					if (titleY > 0) {
						bounceUp = !bounceUp;
						bounceSpeed--;
					}
				} else {
					titleY -= bounceSpeed;
					if (titleY < bounceSpeed) {
						bounceUp = !bounceUp;
						bounceSpeed--;
					}
				}
			} else {
				titleY = 2;
			}
			break;
		}
	}

	/**
	 * Grows each side by 10 px per frame, clamped to the target. For example, 156x80 takes 16
	 * frames wide (150, then 160 clamped to 156) and 8 frames high.
	 */
	private void growDialog() {
		if (curWidth < targetWidth) {
			curWidth += 10;
			if (curWidth > targetWidth)
				curWidth = targetWidth;
		}
		if (curHeight < targetHeight) {
			curHeight += 10;
			if (curHeight > targetHeight)
				curHeight = targetHeight;
		}
	}

	/**
	 * True only when all ten recorded keys equal cheatCode at the same positions.
	 */
	private boolean checkCheat() {
		boolean passed = true;
		for (int i = 0; i < cheatCode.length; i++) {
			if (keyHistory[i] != cheatCode[i]) {
				passed = false;
				break;
			}
		}
		return passed;
	}

	/**
	 * Shifts entries 0 to 8 up by one, dropping the oldest, so that index 0 can take the newest
	 * key.
	 */
	private void recordKey(int keyCode) {
		for (int i = 8; i > -1; i--) {
			keyHistory[i + 1] = keyHistory[i];
		}
		keyHistory[0] = keyCode;
	}

	/**
	 * Makes the frame loop block in wait() at its next check. resume wakes it.
	 */
	public void pause() {
		paused = true;
		pauseTime = System.currentTimeMillis();
	}

	public void resume() {
		paused = false;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * The platform calls showNotify and hideNotify as the canvas is shown and hidden, so the loop
	 * stops while the canvas is off screen.
	 */
	public void showNotify() {
		if (paused)
			resume();
	}

	public void hideNotify() {
		if (!paused)
			pause();
	}

	/**
	 * 载入关卡数据
	 */
	private void loadPuzzle(String puzzleKey) {
		// Reads in order: width, height, width × height layout ints row by row, the across count
		// with (int number, UTF clue) pairs, the same for down, then width × height UTF strings
		// whose first char is each cell's answer.
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream("/res/cwp/"
					+ puzzleKey);
			dataInputStream = new DataInputStream(inputStream);
			gridWidth = dataInputStream.readInt();
			gridHeight = dataInputStream.readInt();
			layout = new char[gridHeight][gridWidth];
			for (int i = 0; i < gridWidth * gridHeight; i++) {
				int x = i % gridWidth;
				int y = i / gridWidth;
				// The cast keeps the low 16 bits, so the blocked marker compares as 0xffff on the
				// char.
				layout[y][x] = (char) dataInputStream.readInt();
			}
			int across = dataInputStream.readInt();
			acrossClues = new String[across][2];
			for (int i = 0; i < across; i++) {
				acrossClues[i][0] = dataInputStream.readInt() + "";
				acrossClues[i][1] = dataInputStream.readUTF();
			}
			int down = dataInputStream.readInt();
			downClues = new String[down][2];
			for (int i = 0; i < down; i++) {
				downClues[i][0] = dataInputStream.readInt() + "";
				downClues[i][1] = dataInputStream.readUTF();
			}

			solution = new char[gridHeight][gridWidth];
			for (int i = 0; i < gridWidth * gridHeight; i++) {
				int x = i % gridWidth;
				int y = i / gridWidth;
				solution[y][x] = dataInputStream.readUTF().charAt(0);
			}
		} catch (Exception e) {
			// A read error only prints the trace. The arrays keep whatever was read before it.
			e.printStackTrace();
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
					dataInputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				} finally {
					inputStream = null;
				}
			}

		}

		// Java arrays start zeroed, so the explicit loops only confirm an all-zero start.
		highlight = new byte[layout.length][layout[0].length];
		for (int x = 0; x < layout[0].length; x++) {
			for (int y = 0; y < layout.length; y++) {
				highlight[y][x] = 0;
			}
		}
		// When a save was loaded, userGrid already holds the restored letters from
		// store.loadGrid(), so it is kept rather than cleared.
		if (!loadedSave) {
			userGrid = new char[layout.length][layout[0].length];
			for (int x = 0; x < layout[0].length; x++) {
				for (int y = 0; y < layout.length; y++) {
					userGrid[y][x] = 0;
				}
			}
		}
		// Builds the first highlight and clue for the cursor at 0,0.
		updateHighlight();
	}

	/**
	 * 更新一下当前号码及边框
	 */
	private void updateHighlight() {
		// Marks the word through the cursor by walking left (or up) from it to a blocked cell or
		// the edge, then right (or down). The walk back leaves the index one before the word's
		// first cell, whose number picks the clue.
		int cycleX = cursorCol;
		int cycleY = cursorRow;
		for (int x = 0; x < layout[0].length; x++) {
			for (int y = 0; y < layout.length; y++) {
				highlight[y][x] = 0;
			}
		}
		if (acrossMode) {
			// On a blocked cell the index steps back once, so index + 1 is the blocked cell itself
			// and the clue is cleared. For example, at column 0 the index becomes -1 and column 0
			// is tested.
			if (layout[cycleY][cycleX] == 0xffff) {
				cycleX--;
			} else {
				while (cycleX >= 0) {
					if (layout[cycleY][cycleX] != 0xffff) {
						highlight[cycleY][cycleX] = 1;
					} else {
						break;
					}
					cycleX--;
				}
			}
			// Example: across, with columns 2 to 5 open and column 1 blocked, and the cursor at
			// column 4. The left walk stops at 1, so column 2's number picks the clue, and cells 2
			// to 5 are marked.
			if (layout[cycleY][cycleX + 1] != 0xffff
					&& layout[cycleY][cycleX + 1] > 0) {
				lookupClue(layout[cycleY][cycleX + 1]);
			} else {
				clueText = "";
			}
			cycleX = cursorCol;
			cycleY = cursorRow;
			while (cycleX < highlight[0].length) {
				if (layout[cycleY][cycleX] != 0xffff) {
					highlight[cycleY][cycleX] = 1;
				} else {
					break;

				}
				cycleX++;

			}
		} else {
			// Down mode repeats the same walk on rows.
			if (layout[cycleY][cycleX] == 0xffff) {
				cycleY--;
			} else {
				while (cycleY >= 0) {
					if (layout[cycleY][cycleX] != 0xffff) {
						highlight[cycleY][cycleX] = 1;
					} else {
						break;
					}
					cycleY--;
				}
			}
			if (layout[cycleY + 1][cycleX] != 0xffff
					&& layout[cycleY + 1][cycleX] > 0) {
				lookupClue(layout[cycleY + 1][cycleX]);
			} else {
				clueText = "";
			}
			cycleX = cursorCol;
			cycleY = cursorRow;
			while (cycleY < highlight.length) {
				if (layout[cycleY][cycleX] != 0xffff) {
					highlight[cycleY][cycleX] = 1;
				} else {
					break;
				}
				cycleY++;
			}
		}
	}

	/**
	 * 查找一下题号对应的线索
	 */
	private void lookupClue(char number) {
		// Clues are stored with their numbers as strings, so the cell's char is converted to its
		// decimal text. For example, a cell value of 12 matches the entry "12".
		boolean found = false;
		if (acrossMode) {
			for (int i = 0; i < acrossClues.length; i++) {
				String item = acrossClues[i][0];
				if (item.equals((int) number + "")) {
					clueText = acrossClues[i][1];
					clueTextWidth = UiConstants.font.stringWidth(clueText);
					clueTextX = getWidth();
					found = true;
					break;
				}
			}
		} else {
			for (int i = 0; i < downClues.length; i++) {
				String item = downClues[i][0];
				if (item.equals((int) number + "")) {
					clueText = downClues[i][1];
					clueTextWidth = UiConstants.font.stringWidth(clueText);
					clueTextX = getWidth();
					found = true;
					break;
				}
			}

		}
		// When no clue is found, the width is set to 0 so that updateAnimation stops scrolling.
		if (!found) {
			clueText = "";
			clueTextWidth = 0;
		}
	}

	/**
	 * 取得当前填的答案是否正确
	 */
	private boolean isSolved() {
		// Solved only when every open cell equals the solution. An empty cell holds 0 and fails.
		for (int x = 0; x < solution[0].length; x++) {
			for (int y = 0; y < solution.length; y++) {
				if (layout[y][x] != 0xffff)
					if (userGrid[y][x] != solution[y][x])
						return false;
			}
		}
		return true;
	}

	/**
	 * buttonsImage is a vertical strip of 16 px rows. The clip shows one row, picked by moving the
	 * image up by index × height. Anchor 0 centres on x, > 0 ends at x and < 0 starts at x.
	 */
	private void drawButton(Graphics g, int type, int index, int x, int y,
			int anchor) {
		int width = 0;
		int height = 0;
		Image src = null;
		switch (type) {
		case 0:
			width = 48;
			height = 16;
			src = buttonsImage;
			break;
		case 1:
			width = 80;
			height = 16;
			src = buttonsImage;
			break;

		}
		if (anchor < 0) {// left
			g.setClip(x, y, width, height);
			g.drawImage(src, x, y - index * height, Graphics.TOP
					| Graphics.LEFT);
		} else if (anchor > 0) {// right
			g.setClip(x - width, y, width, height);
			g.drawImage(src, x - width, y - index * height, Graphics.TOP
					| Graphics.LEFT);
		} else {
			g.setClip(x - width / 2, y, width, height);
			g.drawImage(src, x - width / 2, y - index * height, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, getWidth(), getHeight());

	}

	private void drawLetter(Graphics g, char letter, int targetX, int targetY) {
		// The atlas is 10 glyphs of 16 px per row, starting at 'A'. For example, 'e' is 101 - 65 =
		// 36, which is column 6, row 3. The glyph is centred on targetX.
		int charIndex = letter - 65;
		g.setClip(targetX - 8, targetY, 16, 16);
		g.drawImage(alphabetImage, targetX - 8 - charIndex % 10 * 16, targetY
				- charIndex / 10 * 16, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());

	}

	public void playMusic() {
		if (player == null) {
			InputStream inputStream;
			try {
				inputStream = getClass().getResourceAsStream("/res/bg.mid");

				player = Manager.createPlayer(inputStream, "audio/midi");
				// A loop count of -1 makes the player repeat without end.
				player.setLoopCount(-1);
				player.prefetch();
				player.realize();
				VolumeControl vc = (VolumeControl) player
						.getControl("VolumeControl");
				// Sets the level on MMAPI's 0 to 100 scale.
				vc.setLevel(40);
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when a player existed and was released. Afterwards player is null, which
	 * the music buttons read as off.
	 */
	public boolean stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			player.deallocate();
			player.close();
			player = null;
			return true;
		} else {
			return false;
		}

	}

	private int currentIndex() {
		return cursorRow * 5 + cursorCol;
	}

	/**
	 * Formats as hh:mm:ss with zero padding. For example, 3 725 000 ms is 3725 s, which gives 1 h,
	 * (3725 - 3600) / 60 = 2 min and 5 s, so "01:02:05".
	 */
	private String formatTime(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds - hours * 3600) / 60;
		seconds = seconds % 60;
		return (hours < 10 ? "0" + hours : "" + hours) + ":"
				+ (minutes < 10 ? "0" + minutes : "" + minutes) + ":"
				+ (seconds < 10 ? "0" + seconds : "" + seconds);
	}

	// anchor: 0 centers, > 0 right-aligns, < 0 left-aligns
	private void drawDigits(Graphics g, String s, int x, int y, int anchor) {
		// Each character is 8 px wide. Centring 8 characters moves x left by 32, and right
		// alignment moves it left by 64.
		textChars = s.toCharArray();
		if (anchor == 0) {
			x -= textChars.length * 8 / 2;
		} else if (anchor > 0) {
			x -= textChars.length * 8;
		}
		for (int c = 0; c < textChars.length; c++) {
			if (textChars[c] != ':') {
				drawDigit(textChars[c] - '0', g, x, y);
			} else {
				drawDigit(10, g, x, y);
			}
			x += 8;
		}
	}

	/**
	 * numberImage is a strip of 8x11 glyphs holding digits 0 to 9, with glyph 10 used for ':'.
	 */
	private void drawDigit(int number, Graphics g, int x, int y) {
		g.setClip(x, y, 8, 11);
		g.drawImage(numberImage, x - number * 8, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());

	}

	public void pointerPressed(int x, int y) {
		// The bottom corners, 40x20 each, stand in for the soft keys in every state and take
		// priority over the checks below.
		if (contains(x, y, 0, getHeight() - 20, 40, getHeight())) {
			keyPressed(-21);
			return;
		}
		if (contains(x, y, getWidth() - 40, getHeight() - 20, getWidth(),
				getHeight())) {
			keyPressed(-22);
			return;
		}
		switch (state) {
		case HELP_DIALOG:
			keyPressed(-5);
			break;
		case MAIN:
			// Rows are 30 px apart starting at y = 130. For example, y = 175 gives row 1. Release
			// then runs the item.
			if (contains(x, y, 80, 130, 160, 250)) {
				menuIndex = (y - 130) / 30;
			}
			break;
		case CHAPTERS:
			if (purchaseShown) {
				if (contains(x, y, 9, 53 + 80, 45, 73 + 80)) {
					keyPressed(-21);
				} else if (contains(x, y, 196, 51 + 80, 233, 72 + 80)) {
					keyPressed(-22);
				}
			} else {
				if (contains(x, y, 32, 154, 232, 282)) {

					// Column and row come from the icon spacing, and the tap counts only within 16
					// px of the cell's left edge at 32 + 40 × col. For example, x = 75 gives col 1
					// (75 - 72 = 3, accepted), while x = 60 gives col 0 with offset 28 and is
					// ignored.
					int col = (x - 40 + 8) / 40;
					int row = (y - 154) / 32;
					if (x - (32 + col * 40) <= 16 && y - (154 + row * 32) <= 16) {
						cursorCol = col;
						cursorRow = row;
						// A second tap on the same level selects it.
						if (cursorCol == lastCol && cursorRow == lastRow) {
							keyPressed(-5);
							break;
						}
						lastCol = cursorCol;
						lastRow = cursorRow;
						resetAnimation();
					}

				}
			}
			break;

		case GAME:
			if (showingMenu) {
				// Pressing only moves the selection. pointerReleased runs the item.
				if (contains(x, y, 87, 120, 157, 220)) {
					menuSel = (y - 120) / 25;
				}

			} else if (solved) {
				if (recordable) {
					// Each initial is 16 px wide from x = 95. Tapping the chosen one steps its
					// letter, and tapping another one selects it.
					if (contains(x, y, 95, 167, 143, 179)) {
						int item = (x - 95) / 16;
						if (item == menuSel) {
							keyPressed(-2);
						} else {
							menuSel = item;
						}
					}
				}
				if (contains(x, y, 167, 183, 188, 198)) {
					keyPressed(-5);
				}

			} else {
				if (contains(x, y, 0, 0, 16, 16)) {
					keyPressed('0');
				}
				// Cells are 24 px squares from (boardX, 24). A first tap moves the cursor, and a
				// second tap on the same cell opens the entry form.
				if (contains(x, y, boardX, 24, boardX + 24 * gridWidth, 24 + 24
						* gridHeight)) {
					cursorCol = (x - boardX) / 24;
					cursorRow = (y - 24) / 24;
					if (cursorCol == lastCol && cursorRow == lastRow) {

						keyPressed(-5);
						break;
					}
					lastCol = cursorCol;
					lastRow = cursorRow;

					updateHighlight();
				}
			}

			break;

		}
		this.repaint();
	}

	/**
	 * Release runs the main menu item or the in-game menu item under the finger, after the press
	 * has selected it.
	 */
	public void pointerReleased(int x, int y) {
		switch (state) {
		case MAIN:
			if (contains(x, y, 80, 130, 160, 250)) {
				keyPressed(-5);
			}
			break;
		case GAME:
			if (showingMenu) {
				if (contains(x, y, 87, 120, 157, 220)) {
					menuSel = (y - 120) / 25;
					keyPressed(-5);
				}

			}
			break;

		}

	}

	/**
	 * Dragging keeps the selection under the finger. On level select it moves the cursor without
	 * the 16 px icon test.
	 */
	public void pointerDragged(int x, int y) {
		switch (state) {
		case MAIN:
			pointerPressed(x, y);
			break;
		case CHAPTERS:
			if (contains(x, y, 32, 154, 232, 282)) {
				cursorCol = (x - 40 + 8) / 40;
				cursorRow = (y - 154) / 32;
			}
			break;
		case GAME:
			if (showingMenu) {
				pointerPressed(x, y);
			}
			break;
		}
	}

	/**
	 * All four edges are exclusive, so a point exactly on the border is outside.
	 */
	public boolean contains(int x, int y, int left, int top, int right,
			int bottom) {
		if (x > left && x < right && y > top && y < bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks until the message is sent or fails, so every caller runs it on a worker thread. It
	 * returns false on any exception and leaves errorMsg set for the dialogs.
	 */
	private boolean sendSms(String number, String messageText) {
		errorMsg = null;
		toast = "正在发送购买短信";
		String smsPort = "";
		// The port prefix is added only once the clock is past a fixed instant.
		if (System.currentTimeMillis() > 1193846400359L) {
			smsPort = "1066";
		}

		String dataOfSms = "sms://" + smsPort + number;
		System.out.println(messageText);
		MessageConnection connection = null;
		boolean result = true;
		try {
			connection = (MessageConnection) Connector.open(dataOfSms);
			TextMessage message = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(messageText);
			connection.send(message);

		} catch (Exception e) {
			result = false;
			errorMsg = "发送购买短信失败";
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The toast is cleared in both cases, and the caller reports the outcome.
		toast = null;
		return result;

	}

	/**
	 * Inner form so that its command handler can write straight into the canvas's userGrid at the
	 * cursor.
	 */
	private class AnswerForm extends Form implements CommandListener {
		public TextField input;
		public Command backCommand;
		public Command okCommand;

		public AnswerForm() {
			super("请输入对应文字");
			// The field holds at most one character, one answer letter per cell.
			input = new TextField("请输入对应文字", "", 1, TextField.ANY);
			append(input);
			backCommand = new Command("返回", Command.BACK, 1);
			okCommand = new Command("确定", Command.OK, 1);
			this.setCommandListener(this);
			addCommand(backCommand);
			addCommand(okCommand);

		}

		/**
		 * OK with exactly one non-blank character writes it to the cell and checks the grid. Any
		 * other entry empties the cell. Back changes nothing. Every path returns to the game
		 * screen.
		 */
		public void commandAction(Command c, Displayable s) {
			if (isShown()) {
				if (c != backCommand) {
					if (input.getString() != null
							&& input.getString().trim().length() == 1) {
						userGrid[cursorRow][cursorCol] = input.getString()
								.trim().charAt(0);
						if (isSolved()) {
							solved = true;
							// finished stays true after a solve. It hides the timer and blocks
							// answer input and the save action until startGame() resets it.
							finished = true;
							resetAnimation();
							elapsed = System.currentTimeMillis() - startTime;
							// The elapsed time is taken at the moment of the solve and offered to
							// the store as a possible record.
							recordable = store.isNewRecord(puzzleIndex, elapsed);
						} else {
							finished = false;
						}
					} else {
						userGrid[cursorRow][cursorCol] = 0;
					}
				}
				// The solved result box appears once the game canvas is shown again.
				Main.getInstance().show(Main.getInstance().gameScreen);
			}
		}
	}

}
