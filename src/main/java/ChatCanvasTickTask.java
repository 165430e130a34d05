import java.util.TimerTask;

public final class ChatCanvasTickTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasTickTask(ChatCanvas lco) {
      this.owner = lco;
   }

   public final void run() {
      // Runs on the timer thread. The ticker may be null.
      if (ChatCanvas.getTicker(this.owner) != null) {
         ChatCanvas.getTicker(this.owner).run();
      }

   }
}
