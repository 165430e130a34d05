import java.util.TimerTask;

public final class ChatCanvasResetTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasResetTask(ChatCanvas owner) {
      this.owner = owner;
   }

   /**
    * Clears the owner's status notice first, then repaints only in mode 0.
    */
   public final void run() {
      ChatCanvas.setStatusMessage(this.owner, null);
      if (ChatCanvas.getMode(this.owner) == 0) {
         ChatCanvas.refreshCanvas(this.owner);
      }

   }
}
