/*
 * Starts a fresh MIDlet for each test, then drives its game screen by calling the key and pointer
 * handlers on the test thread while the game's own threads run on. waitFor polls for the results
 * of those threads, and screen reads text by repainting into a Graphics that only records strings.
 * Forms are answered through the same command path the soft buttons use. paySms swaps the sms
 * connection for proxies, so purchases succeed and their texts land in sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Starts the MIDlet Main in MicroEmulator Headless on the large 240x320 device before each test and
 * drives it through the game's own key and pointer handlers.
 */
public abstract class PhoneTest {
	/**
	 * Set in startPhone; a test that restarts the MIDlet must set both fields again.
	 */
	protected Main midlet;
	protected CrosswordCanvas game;
	/** Texts of the SMS that a test's own connection let through. */
	protected final List<String> sent = new ArrayList<String>();
	/**
	 * The delegate that paySms registers, kept so stopPhone can unregister it; null when no
	 * purchase was meant to succeed.
	 */
	private Object sms;

	@Before
	public void startPhone() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
				"--appclassloader", "system", "Main" });
		midlet = Main.getInstance();
		game = midlet.gameScreen;
	}

	@After
	public void stopPhone() {
		// Clears running before calling resume, so a loop held by a pause is woken with the flag
		// already off.
		game.running = false;
		game.resume();
		// Unregistering keeps one test's paid sms connection from serving the next test.
		if (sms != null)
			ImplFactory.unregistedGCF("sms", sms);
	}

	/** Polls for up to ten seconds. */
	protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 500 polls 20 ms apart make the ten seconds; the condition is checked before each sleep,
		// so a condition that is already true returns at once.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	protected void key(int... codes) {
		// Each code goes straight to keyPressed with no keyReleased, so its effect is in place
		// when key returns.
		for (int code : codes)
			game.keyPressed(code);
	}

	protected void tap(int x, int y) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
	}

	/** Skips the splash with a key and answers 否 at the sound prompt. */
	protected void toMainMenu() throws InterruptedException {
		waitFor("the splash", () -> current() instanceof SplashCanvas);
		((SplashCanvas) current()).keyPressed(-5);
		waitFor("the game screen", () -> current() == game);
		// -22 is the 否 side of the sound prompt.
		key(-22);
		assertTrue(game.state == CrosswordCanvas.MAIN);
	}

	/** From the main menu, opens puzzle n through level select and its instructions box. */
	protected void openPuzzle(int n) throws InterruptedException {
		key(-5);
		assertEquals(CrosswordCanvas.CHAPTERS, game.state);
		// Icons are five to a row, so n/5 downs and n%5 rights from the top-left icon reach puzzle
		// n. For n = 7 that is one down and two rights. Puzzles from 5 on must be unlocked first,
		// or the purchase box opens.
		for (int i = 0; i < n / 5; i++)
			key(-2);
		for (int i = 0; i < n % 5; i++)
			key(-4);
		// The first select opens the instructions box, the second completes it and the third
		// starts the puzzle.
		key(-5, -5, -5);
		assertEquals(CrosswordCanvas.GAME, game.state);
	}

	protected void moveTo(int row, int col) {
		// Moves through rows first, then columns; the loops stop only on an exact match, so the
		// target must be a cell the cursor can reach.
		while (game.cursorRow != row)
			key(game.cursorRow < row ? -2 : -1);
		while (game.cursorCol != col)
			key(game.cursorCol < col ? -4 : -3);
	}

	/** Opens the answer form on the cell and chooses the command with the text in its field. */
	protected void answer(int row, int col, String text, String command) throws Exception {
		moveTo(row, col);
		key(-5);
		waitFor("the answer form", () -> current() instanceof Form);
		((TextField) ((Form) current()).get(0)).setString(text);
		command(command);
		waitFor("the board", () -> game.isShown());
	}

	/** Enters the puzzle's answers, cell by cell. */
	protected void solve() throws Exception {
		// 0xffff marks a blocked cell, which takes no answer; "" + char makes the one-letter
		// string the field needs.
		for (int y = 0; y < game.layout.length; y++)
			for (int x = 0; x < game.layout[0].length; x++)
				if (game.layout[y][x] != 0xffff)
					answer(y, x, "" + game.solution[y][x], "确定");
	}

	/** The strings and characters that the game screen paints now, a line each; red ones marked. */
	protected String screen() {
		Screen screen = new Screen();
		// Paints on the test thread into the recorder, not onto the display.
		game.paint(screen);
		return screen.text.toString();
	}

	static class Screen extends Graphics {
		final StringBuilder text = new StringBuilder();
		private int color;

		public void setColor(int rgb) {
			color = rgb;
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
		}

		public void drawChar(char c, int x, int y, int anchor) {
			// Only exactly 0xff0000 counts as red, and strings are never marked.
			text.append(color == 0xff0000 ? "red " : "").append(c).append('\n');
		}

		// The base class reports each of these as unimplemented; the text needs none of them.
		public void drawImage(Image image, int x, int y, int anchor) {
		}

		public void setClip(int x, int y, int width, int height) {
		}

		public void setFont(Font font) {
		}

		public void drawRect(int x, int y, int width, int height) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		}

		public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		}
	}

	/** Chooses the command with this label on the current form, as the phone's soft button does. */
	protected void command(String label) throws Exception {
		Displayable form = current();
		// getCommands is not public on Displayable, so it is reached through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Every command with the label fires; when none matches, nothing happens and a later
		// waitFor is what fails.
		for (Object c : (Vector<?>) commands.invoke(form))
			if (((Command) c).getLabel().equals(label))
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, form);
	}

	/** Lets every SMS through, as a paid purchase, and keeps its text in sent. */
	protected void paySms() {
		// A one-element array lets the lambdas share the text; it holds the last payload set and
		// is added to sent on each send.
		final String[] text = new String[1];
		Object message = proxy(javax.wireless.messaging.TextMessage.class, (name, args) -> {
			if (name.equals("setPayloadText"))
				text[0] = (String) args[0];
			return null;
		});
		Object connection = proxy(MessageConnection.class, (name, args) -> {
			if (name.equals("send"))
				sent.add(text[0]);
			// Every other method, close included, returns null.
			return name.equals("newMessage") ? message : null;
		});
		sms = proxy(ConnectorDelegate.class, (name, args) -> name.equals("open") ? connection : null);
		// From here on, an sms connection that the game opens is this proxy.
		ImplFactory.registerGCF("sms", sms);
	}

	private interface Handler {
		Object call(String method, Object[] args);
	}

	/**
	 * Calls are dispatched by method name alone, so overloads share one answer.
	 */
	private static Object proxy(Class<?> type, Handler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> handler.call(method.getName(), args));
	}
}
