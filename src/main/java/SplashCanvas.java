import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling Sprite
// 1. Membuat Clipping Region --> lebar dan tinggi clip = height(sprite)
// 2. Mengclip sepanjang waktu tertentu
// 3. Scroll
public final class SplashCanvas extends Canvas 
implements Runnable
{
	private boolean running = true;
	private boolean firstPaint = true;
	private Chatbox chatbox;
	private Display display;
	private Image splashImage;
	private Image loadingImage;
	private Timer timer;
	private int splashDelay = 4000;
	private int width;
	private int height;
	
	private int clipX, clipY;	// Posisi Clip
	private int scrollX;		// Posisi Scroll

    public SplashCanvas(
    		Chatbox chatbox,
    		int splashDelay
    		) 
    {
        setFullScreenMode(true);
        this.splashDelay = splashDelay;
        this.chatbox = chatbox;
        display = chatbox.display;
        height = getHeight();
        width = getWidth();
        try {
            Image img = Image.createImage("/graphics/splash.jpg");
            splashImage = img;
        } catch (Exception e) { }
        
        try {
            Image img = Image.createImage("/graphics/loadingsprite.png");
            loadingImage = img;
        } catch (Exception e) { }
        
        // The clip is a square whose side is the sprite height, centred horizontally. Example:
        // width 240 and sprite height 20 give clipX 110.
        clipX = (width - loadingImage.getHeight())>>1; // Posisi Clip Region di tengah
        clipY = height - 60;
        scrollX = clipX;	// Posisi sprite
    }
         
    public final void paint(Graphics g) {
	    // The size is read again on the first paint because the canvas size can change once
	    // full-screen mode takes effect. clipX keeps its value from the constructor.
	    if (firstPaint) {
			width = getWidth();
			height = getHeight();
	
			clipY = height - 60;
			chatbox.setScreenSize(width, height);
			firstPaint = false;
		}
		g.setColor(0xFF0201);
		g.fillRect(0, 0, width, height);
		if (splashImage != null) {
			g.drawImage(splashImage, width>>1, height>>1,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		drawLoadingSprite(g);
		// This queues run() after the paint. run() calls repaint(), so paint and run form the
		// animation loop.
		display.callSerially(this);
	}
	
	/*
	 Methods drawLoadingSprite()
	 Posisi clip region :
	 	x : center (width/2)
	 	y : 60 dari bawah bermula bagian atas dari sprite
	 	
	 	Posisi scrolling sprite :
	 	x awal : center
	 	y : joint dari clip
	 */
	private void drawLoadingSprite(Graphics g)
	{
		if(loadingImage != null) {
			g.clipRect(clipX, clipY, loadingImage.getHeight(), loadingImage.getHeight());
			g.drawImage(loadingImage, scrollX, clipY, Graphics.TOP|Graphics.LEFT);
		}
		g.setClip(0, 0, width, height); // Bersihkan clip
	}

	public final void showNotify() {
		if (timer == null){
            timer = new Timer();
            // showNotify can fire more than once; the timer check means the splash task and ad
            // load are started only once.
            timer.schedule(new SplashTask(this), splashDelay);
            new AdLoader(chatbox).loadLoadingScreen();
        }
		repaint();
	}
	
	public final void run() {
		// The loop ends only when running is false and the canvas is no longer shown. The images
		// are then released.
		if (!running && !isShown()) {
			splashImage = null;
			loadingImage = null;
			return;
		}
		try {
			// Each frame waits about 70 ms.
			Thread.sleep(70);
		} catch (InterruptedException e) {}
		
		// Scroll progess bar
		int h = loadingImage.getHeight();
		int w = loadingImage.getWidth();
		// The sprite is a horizontal strip of square frames, each h wide. Shifting left by h shows
		// the next frame, and the strip resets after the last one. Example: clipX 110, w 200, h 20
		// gives scrollX 110, 90, ... -70, then 110 again (10 frames).
		if(clipX - w + h < scrollX)
			scrollX -= h;
		else scrollX = clipX;
		
		repaint();
	}

	/**
	 * The static accessors let SplashTask reach private state.
	 */
	public static Display getDisplay(SplashCanvas canvas) {
		return canvas.display;
	}

	public static Chatbox getChatbox(SplashCanvas canvas) {
		return canvas.chatbox;
	}

	public static void setRunning(SplashCanvas canvas, boolean running) {
		canvas.running = running;
		// SplashTask calls this once its one shot has run, so the timer's thread ends with it.
		if (!running) canvas.timer.cancel();
	}
}
