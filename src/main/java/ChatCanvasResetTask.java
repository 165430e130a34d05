import java.util.TimerTask;

public final class ChatCanvasResetTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasResetTask(ChatCanvas lco) {
      this.owner = lco;
   }

   /**
    * Clears the owner's stored task first, then fires the timeout only in phase 0.
    */
   public final void run() {
      ChatCanvas.setTimeoutTask(this.owner, (ChatCanvasResetTask)null);
      if (ChatCanvas.getPhase(this.owner) == 0) {
         ChatCanvas.onTimeout(this.owner);
      }

   }
}
