import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class ChatCanvasRefreshTask extends TimerTask {
   private final ChatCanvas owner;

   ChatCanvasRefreshTask(ChatCanvas lco) {
      this.owner = lco;
   }

   public final void run() {
      // Each run lowers the countdown by 10. Once countdown plus interval reaches zero or below,
      // it reloads from the reset value.
      if (ChatCanvas.getHeaderScrollX(this.owner) + ChatCanvas.getTextWidth(this.owner) <= 0) {
         ChatCanvas.setHeaderScrollX(this.owner, ChatCanvas.getCanvasWidth(this.owner));
      } else {
         ChatCanvas canvas = this.owner;
         ChatCanvas.setHeaderScrollX(canvas, ChatCanvas.getHeaderScrollX(canvas) - 10);
      }

      // The refresh is posted to the event thread only while the canvas is shown, in phase 0 and
      // not waiting.
      if (((Displayable) this.owner).isShown() && ChatCanvas.getMode(this.owner) == 0 && !ChatCanvas.isFullRepaint(this.owner)) {
         ChatCanvas.getDisplay(this.owner).callSerially(ChatCanvas.getSelf(this.owner));
      }

   }

}
