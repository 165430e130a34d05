/*
 * Timer task that, on each run, asks the owning canvas's ad loader to load its ticker.
 */
import java.util.TimerTask;

public final class ChatCanvasTickTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasTickTask(ChatCanvas owner) {
      this.owner = owner;
   }

   public final void run() {
      // Runs with no ad loader set do nothing.
      if (ChatCanvas.getAdLoader(this.owner) != null) {
         ChatCanvas.getAdLoader(this.owner).loadTicker();
      }

   }
}
