/*
 * Timer callback that moves the given splash canvas one step per run.
 */
import java.util.TimerTask;

/**
 * 启动画面定时处理定时
 * 
 * 
 */
public class SplashTimerTask extends TimerTask {
	private SplashCanvas canvas = null;

	public SplashTimerTask(SplashCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.advance();
	}
}
