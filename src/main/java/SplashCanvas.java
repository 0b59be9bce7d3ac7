/*
 * Shows a timed splash: a timer started when the canvas becomes visible calls advance once a
 * second, moving currentImageIndex from loading text to the logo and then past it, where paint
 * hands over to the game screen. A key press skips ahead while isOpen holds, and finishSplash
 * stops the timer, drops the images and shows Main's CrosswordCanvas.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动画面类
 *
 */
public class SplashCanvas extends Canvas {

	private Timer timer = null;

	private Image[] imgPics = null;
	
	private int currentImageIndex = 0;
	private String prompt = "按任意键进入";
	private boolean isOpen = false;

	public SplashCanvas() {
		this.setFullScreenMode(true);
		try {
			imgPics = new Image[2];
			imgPics[1] = Image.createImage("/res/logwe.png");
		} catch (IOException e) {
		}
	}
	
	public void showNotify() {
		// Cancelling any earlier timer keeps a repeated showNotify from running two timers that
		// would advance the index twice per second.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// 每秒推进一次启动画面
		timer.schedule(new SplashTimerTask(this), 1000, 1000);
		isOpen = true;
	}

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(UiConstants.font);
		g.setColor(0);
		switch(currentImageIndex){
		case 0:
			g.drawString("加载中", this.getWidth()/2, this.getHeight()-15, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
			if (imgPics[1] != null)
				g.drawImage(imgPics[1], this.getWidth()/2, (this.getHeight()-imgPics[1].getHeight())/2, Graphics.TOP | Graphics.HCENTER);
			else
				g.drawString("加载中", this.getWidth()/2, this.getHeight()-15, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		// isOpen is cleared so a later key press or paint does not call finishSplash a second time.
		default:
			if (isOpen)
				this.finishSplash();
			isOpen = false;
			break;
		}
		g.setColor(0);
	}

	/**
	 * 结束启动画面，显示菜单
	 */
	public void finishSplash() {
		timer.cancel();
		timer = null;
		for (int i = 0; i < imgPics.length; i++)
			imgPics[i] = null;
		System.gc();
		// Main.startApp normally creates gameScreen first; this check covers the case where it has
		// not.
		if (Main.getInstance().gameScreen == null)
			Main.getInstance().gameScreen = new CrosswordCanvas();
		Main.getInstance().show(Main.getInstance().gameScreen);
	}

	public void keyPressed(int keyCode) {
		if (isOpen) {
			finishSplash();
			isOpen = false;
		}
	}

	public void advance() {
		currentImageIndex++;
		// Releases the image just passed; moving to index 1 clears slot 0.
		imgPics[currentImageIndex - 1] = null;
		repaint();
		serviceRepaints();
	}
}
