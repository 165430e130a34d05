/*
 * One-shot timer task that swaps the splash screen for a new LoginCanvas, then stops the splash
 * animation and cancels the timer that ran it.
 */
import java.util.TimerTask;

public final class SplashTask extends TimerTask 
{
    public final SplashCanvas canvas;
    
    SplashTask(SplashCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        
        // berpindah dari screen Splash ke screen Login
    	SplashCanvas.getDisplay(canvas).setCurrent(
        		new LoginCanvas(
        				SplashCanvas.getChatbox(canvas)
        				));

        SplashCanvas.setRunning(canvas,false);
    }
}
