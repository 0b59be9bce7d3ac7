import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 应用程序入口类
 * 
 */
public class Main extends MIDlet {

	public boolean firstStart = true;
	public Displayable currentDisplay = null;
	public CrosswordCanvas gameScreen;
	public boolean paused = false;	
	public String console="DEFAULT";
	public String channel="0";

	private static Main instance;

	
	/**
	 * Registers the instance for getInstance(), then reads the optional "Console" and "Channel"
	 * application properties; when a property is absent the defaults "DEFAULT" and "0" are kept.
	 */
	public Main() {
		Main.instance = this;
		MIDlet midlet = this;
        String s = null;
        if ((s = midlet.getAppProperty("Console")) != null)
        	console=s.trim();
        if ((s = midlet.getAppProperty("Channel")) != null)
        	channel=s.trim();
	}

	/**
	 * 开始程序
	 * 
	 * @throws MIDletStateChangeException
	 */
	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after every pause, so this flag keeps the splash screen and
		// CrosswordCanvas from being created twice.
		if (this.firstStart) {
			// only run once
			this.firstStart = false;
			currentDisplay = new SplashCanvas();
			gameScreen = new CrosswordCanvas();

		} else if (paused) {
			// wake up
			gameScreen.resume();
		}

		// On resume this shows whichever screen was current before the pause, because show() keeps
		// currentDisplay in sync. Setting the screen that is still current would hide it again
		// after showing it, and hideNotify would pause the game that was just resumed.
		if (Display.getDisplay(this).getCurrent() != currentDisplay)
			Display.getDisplay(this).setCurrent(currentDisplay);
	}

	/**
	 * Precondition: gameScreen exists, which the first startApp ensures. The paused flag makes the
	 * next startApp call resume.
	 */
	public void pauseApp() {
		// notify game to pause
		gameScreen.pause();
		paused = true;

		// notify we are paused
		this.notifyPaused();
	}

	/**
	 * 中止程序
	 * 
	 * @param unconditional
	 * @throws MIDletStateChangeException
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Returns null until the constructor has run.
	 */
	public static Main getInstance() {
		return instance;
	}

	/**
	 * stops the application
	 */
	public void quit() {
		instance.notifyDestroyed();
	}

	/**
	 * makes the given screen the current one
	 * 
	 * @param d
	 */
	public void show(Displayable d) {
		currentDisplay = d;
		Display.getDisplay(this).setCurrent(currentDisplay);
	}

	public void showHelp(final Displayable next) {
		StringBuffer sb=new StringBuffer();
		sb.append("应用简介：\n");
		sb.append("迷题填字游戏，数十道题目等你来攻克，可以与朋友比试看谁睿智迅速，休闲时光的最好选择。\n");
		sb.append("使用说明：\n");
		sb.append("本业务为离线应用，部分功能需发送短信购买。\n");
		sb.append("操作说明:\n");
		sb.append("点击屏幕选择方格，点击左上角箭头切换当前词语的方向，屏幕下方会显示词语的提示，再次点击选定的方格，根据提示输入文字。");
		sb.append("当全部空格均填入正确的文字时，即解决一道题目，如果所用时间最短还可留下签名，朋友之间可以比比谁用的时间最短。游戏中如果在未完成状态下返回主菜单，则会自动保存游戏状态，再次进入时可以继续，但游戏时间并不停止。\n");
		sb.append("本产品由示例网络提供。\n");
		sb.append("电子邮箱：\nservice@mail.example\n");
		sb.append("客服电话：\n000-00000000");

		
		this.showMessage("帮助", sb.toString(), next);
	}
	
	public void showDownloadNotice(final Displayable next) {
	  this.showMessage("", "感谢您下载此游戏，现在当前题目的答案已经自动填好", next);
	}

	/**
	 * show message in a temporary popup screen
	 * 
	 * @param title
	 * @param content
	 * @param next screen shown again when the popup is closed
	 */
	public void showMessage(String title, String content, final Displayable next) {
		// Each call builds a new single-use form whose only command is BACK; choosing it returns
		// to next.
		Form soleForm = new Form(title);
		soleForm.append(content);
		soleForm.addCommand(new Command("返回", Command.BACK, 1));
		soleForm.setCommandListener
		(new CommandListener()
		{
			
			public void commandAction(Command c, Displayable d) {
				// The popup form is dropped here, so a collection is requested before switching
				// back.
				System.gc();
				Main.this.show(next);
			}

		});
		this.show(soleForm);
	}
}
