import java.util.TimerTask;

public final class ChatCanvasRefreshTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasRefreshTask(ChatCanvas owner) {
      this.owner = owner;
   }

   public final void run() {
      // Each run moves the header text 10 pixels left. Once it has scrolled fully out (offset plus
      // text width at zero or below), it starts again from the canvas width.
      if (ChatCanvas.getHeaderScrollX(this.owner) + ChatCanvas.getTextWidth(this.owner) <= 0) {
         ChatCanvas.setHeaderScrollX(this.owner, ChatCanvas.getCanvasWidth(this.owner));
      } else {
         ChatCanvas.setHeaderScrollX(this.owner, ChatCanvas.getHeaderScrollX(this.owner) - 10);
      }

      // The refresh is posted to the event thread only while the canvas is shown, in mode 0 and
      // with no full repaint pending.
      if (this.owner.isShown() && ChatCanvas.getMode(this.owner) == 0 && !ChatCanvas.isFullRepaint(this.owner)) {
         ChatCanvas.getDisplay(this.owner).callSerially(ChatCanvas.getSelf(this.owner));
      }

   }

}
