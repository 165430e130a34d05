/*
 * Browses stored chat history on a full-screen canvas across three levels: chats, the dated
 * threads of one chat, and the message lines of one thread, plus a confirm dialog for deleting a
 * thread. The mode field picks which vectors paint draws, how keyPressed moves the selection or
 * scrolls, and what the Back and Select commands do in handle. Each level is filled from
 * ChatController.queryHistory into items and then reduced to string vectors for drawing. Scrolling
 * works by shifting listArea.y against the fixed viewport. When paint has to shift the list to
 * keep the selection visible, it schedules run to paint again.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own command listener so the bar's Back, Select and Delete commands and the dialog's
 * answers all arrive in handle.
 */
public final class ChatScreen extends Canvas implements EventListener, Runnable {
   private Chatbox chatbox;
   private ChatCanvas parentScreen;
   private int width;
   private int height;
   private Theme theme;
   private ThemePainter renderer;
   private CommandBar commandBar;
   private Region viewport;
   private Region listArea;
   /**
    * Content height of the current list, used by the scroll bar; 0 means not yet measured, and
    * loadChats and loadThreads reset it.
    */
   private int listHeight = 0;
   private int padding = 5;
   /**
    * Index into subtitles in mode -1 or into threads in mode 0; it is reset to 0 on every change
    * of level.
    */
   private int selectedIndex = 0;
   // -1 = chat list, 0 = thread list, 1 = messages, 2 = confirm dialog
   private int mode = -1;
   private ChatController store;
   /**
    * Result of the most recent query; each load method replaces it.
    */
   private Vector items;
   /**
    * titles and subtitles are parallel: the same index holds a chat's name and its address, so
    * they must always be filled and cleared together.
    */
   private Vector titles;
   private Vector subtitles;
   /**
    * Dates of the selected chat's threads, stored raw and formatted only when drawn.
    */
   private Vector threads;
   /**
    * Each entry is one display line whose first character picks its colour in drawMessages.
    */
   private Vector messageLines;
   private String threadDate = "";
   private String chatName = "";
   private String chatAddress = "";
   /**
    * Height of the message content, measured once per loadMessages and used to limit scrolling.
    */
   private int scrollRange = 0;
   private boolean needsScrollInit = true;
   /**
    * Set only by the direct-open constructor, so Back from the thread list leaves the screen
    * instead of showing the chat list.
    */
   private boolean openedDirectly = false;
   private String title = "Chat History";
   /**
    * Mode to restore when the confirm dialog is cancelled.
    */
   private int previousMode;
   private AlertDialog dialog;

   /**
    * Opens at the chat list, because mode starts at -1 and loadChats only fills the lists in that
    * mode.
    */
   public ChatScreen(Chatbox chatbox, ChatCanvas parentScreen) {
      super.setFullScreenMode(true);
      this.chatbox = chatbox;
      this.parentScreen = parentScreen;
      this.width = chatbox.screenWidth;
      this.height = chatbox.screenHeight;
      this.theme = chatbox.theme;
      this.renderer = ThemePainter.getInstance();
      this.rebuildCommands();
      // The list starts just under the header; for a 240-pixel-wide screen its width is 240 - 10 -
      // 5 = 225.
      this.listArea = new Region(this.padding, this.renderer.lineHeight + 6, this.width - (this.padding * 2) - 5, 0, 4);
      this.store = new ChatController(chatbox);
      this.titles = new Vector();
      this.subtitles = new Vector();
      this.threads = new Vector();
      this.messageLines = new Vector();
      this.loadChats();
   }

   /**
    * Opens straight at one chat's threads. loadThreads does not check mode, so calling it before
    * mode is set to 0 still fills threads.
    */
   public ChatScreen(Chatbox chatbox, ChatCanvas parentScreen, String chatName, String chatAddress) {
      super.setFullScreenMode(true);
      this.chatbox = chatbox;
      this.parentScreen = parentScreen;
      this.chatName = chatName;
      // A null address becomes an empty string, so the thread query always receives a string.
      this.chatAddress = chatAddress != null ? chatAddress : "";
      this.width = chatbox.screenWidth;
      this.height = chatbox.screenHeight;
      this.theme = chatbox.theme;
      this.renderer = ThemePainter.getInstance();
      this.rebuildCommands();
      this.listArea = new Region(this.padding, this.renderer.lineHeight + 6, this.width - (this.padding * 2) - 5, 0, 4);
      this.store = new ChatController(chatbox);
      this.titles = new Vector();
      this.subtitles = new Vector();
      this.threads = new Vector();
      this.messageLines = new Vector();
      this.loadThreads();
      this.mode = 0;
      this.openedDirectly = true;
   }

   /**
    * Does nothing outside mode -1, which is why handle resets mode before calling it on the way
    * back.
    */
   private void loadChats() {
      if (this.mode == -1) {
         this.items = this.store.queryHistory(0, 1, "", "");
         this.titles.removeAllElements();
         this.subtitles.removeAllElements();
         this.listHeight = 0;
         if (this.items.size() > 0) {
            Enumeration entries = this.items.elements();
            String previousKey = "";

            while(entries.hasMoreElements()) {
               Conversation conversation;
               String name = (conversation = (Conversation)entries.nextElement()).name;
               String address = conversation.address;
               String key;
               // skip consecutive duplicates of the same name/address pair
               if (!(key = (new StringBuffer(String.valueOf(name))).append("-").append(address).toString()).equals(previousKey)) {
                  this.titles.addElement(name);
                  this.subtitles.addElement(address);
                  previousKey = key;
               }
            }
         }
      }

   }

   /**
    * Collects one date per run of consecutive rows with the same date; a date that recurs after a
    * different one is added again.
    */
   private void loadThreads() {
      this.items = this.store.queryHistory(5, 3, this.chatName, this.chatAddress);
      this.threads.removeAllElements();
      this.listHeight = 0;
      if (this.items.size() > 0) {
         Enumeration entries = this.items.elements();
         String previousDate = "";
         String date;

         // previousDate is updated after every row, not only when a new date is added.
         for(; entries.hasMoreElements(); previousDate = date) {
            Conversation conversation;
            if (!(date = (conversation = (Conversation)entries.nextElement()).date).equals(previousDate)) {
               this.threads.addElement(date);
            }
         }
      }

   }

   /**
    * Flattens every part of every returned conversation into one line each. title ends up as the
    * address of the last conversation, and needsScrollInit forces drawMessages to measure the new
    * content again.
    */
   private void loadMessages() {
      this.items = this.store.queryHistory(3, this.threadDate, this.chatName);
      this.messageLines.removeAllElements();
      this.needsScrollInit = true;
      if (this.items.size() > 0) {
         Enumeration entries = this.items.elements();

         while(entries.hasMoreElements()) {
            Conversation conversation = (Conversation)entries.nextElement();
            this.title = conversation.address;

            for(int index = 0; index < conversation.getPartCount(); ++index) {
               ChatEntry entry = conversation.getPart(index);
               String sender;
               // Part types 0 and 1 are attributed to the conversation's address; any other type
               // is attributed to selfName.
               if (entry.type == 1 || entry.type == 0) {
                  sender = conversation.address;
               } else {
                  sender = this.chatbox.selfName;
               }

               // Sender "Bob" with text "hi" gives "''Bob:'' hi", which is then stored with a
               // one-character prefix in front.
               String line = (new StringBuffer("''")).append(sender).append(":''").append(" ").append(entry.text).toString();
               // prefix "1" marks messages from the peer, "2" own messages
               this.messageLines.addElement((new StringBuffer(String.valueOf(entry.type != 1 && entry.type != 0 ? "2" : "1"))).append(line).toString());
            }
         }
      }

   }

   /**
    * Replaces the command bar with Back (id 0) on the right and Select (id 1) on the left. It then
    * recomputes the viewport from the header height and the new bar height; with height 320,
    * lineHeight 14 and a 20-pixel bar the viewport is 320 - 14 - 6 - 20 = 280 high.
    */
   private void rebuildCommands() {
      this.commandBar = new CommandBar(this.width, this.height, this.theme.highlightColor, this.theme.accentColor, this.theme.highlightTextColor);
      this.commandBar.rightCommand = new Command2(0, "Back");
      this.commandBar.leftCommand = new Command2(1, "Select");
      this.commandBar.listener = this;
      this.viewport = new Region(0, this.renderer.lineHeight + 6, this.width, this.height - this.renderer.lineHeight - 6 - this.commandBar.getBarHeight());
   }

   /**
    * The header is drawn last, so it covers any list content that has been shifted above the
    * viewport.
    */
   public final void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.width, this.height);
      if (this.mode < 1) {
         // drawList returns true when it moved listArea. This pass drew the old positions, so run
         // is queued to paint again.
         if (this.drawList(g)) {
            this.chatbox.display.callSerially(this);
         }

         // The bar's offset is how far the list has been shifted up above the viewport top.
         this.renderer.drawBarWithDefaultHeight(g, this.viewport, this.viewport.y - this.listArea.y, this.listHeight, this.theme.highlightColor, this.theme.accentColor);
      } else if (this.mode == 1) {
         this.drawMessages(g);
      } else if (this.mode == 2 && this.dialog != null) {
         this.dialog.paint(g);
      }

      if (this.commandBar != null) {
         // Only the message view offers Delete (id 3). In mode 2 the bar is left as the dialog set
         // it, and other modes clear the extra item.
         if (this.mode == 1) {
            this.commandBar.setSingleItem(new Command2(3, "Delete"));
         } else if (this.mode != 2) {
            this.commandBar.setSingleItem((Command2)null);
         }

         this.commandBar.paint(g);
      }

      this.renderer.drawHeaderBar(g, null, this.title, this.theme.highlightTextColor, this.theme.highlightColor, this.width);
   }

   // converts "yyyyMMdd?HHmm..." into "dd/MM/yyyy HH:mm"
   private static String formatTimestamp(String timestamp) {
      // Needs at least 13 characters or substring throws. Characters 0-3, 4-5, 6-7, 9-10 and 11-12
      // are used, and character 8 is dropped.
      String year = timestamp.substring(0, 4);
      String month = timestamp.substring(4, 6);
      String day = timestamp.substring(6, 8);
      String hour = timestamp.substring(9, 11);
      String minute = timestamp.substring(11, 13);
      return (new StringBuffer(String.valueOf(day))).append("/").append(month).append("/").append(year).append(" ").append(hour).append(":").append(minute).toString();
   }

   /**
    * Draws the chats (as addresses) or the thread dates, measures the list once, and shifts
    * listArea.y so the selected row stays visible. drawIndentedText is relied on to advance
    * cursor.y past each row.
    */
   private boolean drawList(Graphics g) {
      boolean scrolled = false;
      Region cursor = Region.copyOf(this.listArea);
      int selectedTop = this.listArea.y;
      int selectedBottom = this.listArea.y;
      String text;
      if (this.mode == -1) {
         if (this.subtitles.size() > 0) {
            Enumeration entries = this.subtitles.elements();

            while(entries.hasMoreElements()) {
               text = (String)entries.nextElement();
               // A row is treated as selected when its string equals the one at selectedIndex.
               // Rows further down with the same string match too, and the last match sets
               // selectedTop and selectedBottom.
               if (this.selectedIndex == this.subtitles.indexOf(text, this.selectedIndex)) {
                  // selectedTop is taken before the row is drawn and selectedBottom after it, so
                  // the two bracket the selected row.
                  selectedTop = cursor.y;
               }

               this.renderer.drawIndentedText(g, text, cursor, 0, this.selectedIndex == this.subtitles.indexOf(text, this.selectedIndex) ? this.theme.highlightTextColor : this.theme.textColor, this.selectedIndex == this.subtitles.indexOf(text, this.selectedIndex) ? this.theme.highlightColor : this.theme.backgroundColor, true);
               if (this.selectedIndex == this.subtitles.indexOf(text, this.selectedIndex)) {
                  selectedBottom = cursor.y;
               }
            }

            // The content height for the scroll bar is measured on the first paint while
            // listHeight is still 0.
            if (this.listHeight == 0) {
               this.listHeight = cursor.y - this.listArea.y;
            }

            // keep the selected entry inside the viewport
            if (selectedTop < this.viewport.y) {
               // With viewport.y 20 and selectedTop 8, the list moves down 12 so the row's top
               // meets the viewport top.
               this.listArea.y += this.viewport.y - selectedTop;
               scrolled = true;
            }

            if (selectedBottom > this.viewport.y + this.viewport.scrollY) {
               // The list moves up just enough for the selected row's bottom to meet the viewport
               // bottom.
               this.listArea.y -= selectedBottom - (this.viewport.y + this.viewport.scrollY);
               scrolled = true;
            }

            return scrolled;
         }

         this.renderer.drawIndentedText(g, "Empty", cursor, 0, this.theme.textColor, 0xFFFFFF, false);
      } else if (this.mode == 0) {
         if (this.threads.size() > 0) {
            Enumeration entries = this.threads.elements();

            while(entries.hasMoreElements()) {
               text = (String)entries.nextElement();
               if (this.selectedIndex == this.threads.indexOf(text, this.selectedIndex)) {
                  selectedTop = cursor.y;
               }

               // Thread rows show the formatted timestamp, while matching still compares the raw
               // strings.
               this.renderer.drawIndentedText(g, formatTimestamp(text), cursor, 0, this.selectedIndex == this.threads.indexOf(text, this.selectedIndex) ? this.theme.highlightTextColor : this.theme.textColor, this.selectedIndex == this.threads.indexOf(text, this.selectedIndex) ? this.theme.highlightColor : this.theme.backgroundColor, true);
               if (this.selectedIndex == this.threads.indexOf(text, this.selectedIndex)) {
                  selectedBottom = cursor.y;
               }
            }

            if (this.listHeight == 0) {
               this.listHeight = cursor.y - this.listArea.y;
            }

            if (selectedTop < this.viewport.y) {
               this.listArea.y += this.viewport.y - selectedTop;
               scrolled = true;
            }

            if (selectedBottom > this.viewport.y + this.viewport.scrollY) {
               this.listArea.y -= selectedBottom - (this.viewport.y + this.viewport.scrollY);
               scrolled = true;
            }

            // Puts Back on the right again each time a non-empty thread list is drawn.
            this.commandBar.rightCommand = new Command2(0, "Back");
            return scrolled;
         }

         this.renderer.drawIndentedText(g, "Empty", cursor, 0, this.theme.textColor, 0xFFFFFF, false);
      }

      return scrolled;
   }

   /**
    * Clips to the viewport so message lines scrolled past it do not draw over the header or the
    * command bar. The clip is reset before the scroll bar is drawn.
    */
   private void drawMessages(Graphics g) {
      Region cursor = Region.copyOf(this.listArea);
      g.setClip(this.viewport.x, this.viewport.y, this.viewport.width, this.viewport.scrollY);
      if (this.messageLines.size() > 0) {
         Enumeration entries = this.messageLines.elements();

         while(entries.hasMoreElements()) {
            String line = (String)entries.nextElement();
            // The prefix character is dropped from the drawn text and only chooses between the
            // incoming and outgoing colours.
            this.renderer.drawIndentedText(g, line.substring(1), cursor, 0, line.substring(0, 1).equals("1") ? this.theme.incomingTextColor : this.theme.outgoingTextColor, this.theme.backgroundColor, false);
         }

         // Measured on the first paint after loadMessages, so scrollRange holds the full content
         // height.
         if (this.needsScrollInit) {
            this.scrollRange = cursor.y - this.listArea.y;
            this.needsScrollInit = false;
         }

         g.setClip(0, 0, this.width, this.height);
         this.renderer.drawBarWithDefaultHeight(g, this.viewport, this.viewport.y - this.listArea.y, this.scrollRange, this.theme.highlightColor, this.theme.accentColor);
      } else {
         this.renderer.drawIndentedText(g, "Empty", cursor, 0, this.theme.textColor, 0xFFFFFF, false);
         g.setClip(0, 0, this.width, this.height);
      }

   }

   /**
    * The command bar gets each key first. Otherwise action 6 moves the selection or the message
    * view forward and action 5 moves it back, both bounded by the list ends.
    */
   public final void keyPressed(int keyCode) {
      int action = KeyMapper.mapKeyCode(keyCode, this);
      if (this.commandBar == null || !this.commandBar.handleKey(action)) {
         if (this.mode == -1) {
            if (this.subtitles.size() <= 0) {
               return;
            }

            if (action == 6) {
               if (this.selectedIndex >= this.subtitles.size() - 1) {
                  return;
               }

               ++this.selectedIndex;
            } else {
               if (action != 5 || this.selectedIndex <= 0) {
                  return;
               }

               --this.selectedIndex;
            }
         } else if (this.mode == 0) {
            if (this.threads.size() <= 0) {
               return;
            }

            if (action == 6) {
               if (this.selectedIndex >= this.threads.size() - 1) {
                  return;
               }

               ++this.selectedIndex;
            } else {
               if (action != 5 || this.selectedIndex <= 0) {
                  return;
               }

               --this.selectedIndex;
            }
         } else {
            if (this.mode != 1) {
               return;
            }

            // scroll the message view by at most 15 pixels per key press
            if (action == 6) {
               // Scrolls forward only when the content is taller than the viewport and its bottom
               // is still below the viewport's bottom edge.
               if (!(this.scrollRange > this.viewport.scrollY) || !(this.listArea.y + this.scrollRange > this.viewport.y + this.viewport.scrollY)) {
                  return;
               }

               // With 40 pixels hidden below, the list moves up 15. With 9 hidden, it is set so
               // the content bottom lines up with the viewport bottom.
               if (this.listArea.y + this.scrollRange - (this.viewport.y + this.viewport.scrollY) > 15) {
                  this.listArea.y -= 15;
               } else {
                  this.listArea.y = this.viewport.y + this.viewport.scrollY - this.scrollRange;
               }

               this.repaint();
               return;
            }

            // Scrolling back stops once the content top has returned to the viewport top.
            if (action != 5 || !(this.scrollRange > this.viewport.scrollY) || !(this.listArea.y < this.viewport.y)) {
               return;
            }

            if (this.viewport.y - this.listArea.y > 15) {
               this.listArea.y += 15;
            } else {
               this.listArea.y = this.viewport.y;
            }
         }
      }

      // Reached after a selection change and also when the command bar consumed the key.
      this.repaint();
   }

   public final void handle(Command2 command) {
      switch(command.id) {
      case 0:
         // Back leaves the screen from the chat list, or from the thread list when it was opened
         // directly; otherwise it goes up one level. From the dialog (mode 2) that leads to the
         // message view.
         if (this.mode != -1 && (this.mode != 0 || !this.openedDirectly)) {
            --this.mode;
            // Returning to the chat list clears chatName and reloads it, since loadChats only works
            // in mode -1.
            if (this.mode == -1) {
               // chatName is cleared before reloading so nothing from the previous chat carries
               // over into the list.
               this.chatName = "";
               this.loadChats();
            }

            this.title = "Chat History";
            this.selectedIndex = 0;
            this.repaint();
            return;
         }

         // Hands the display back to the screen that created this one.
         this.chatbox.display.setCurrent(this.parentScreen);
         return;
      case 1:
         if (this.mode == -1) {
            if (this.titles.size() > 0) {
               // chatName takes the chat's name and chatAddress its address, which loadThreads passes
               // to the query.
               this.chatName = (String)this.titles.elementAt(this.selectedIndex);
               this.chatAddress = (String)this.subtitles.elementAt(this.selectedIndex);
               this.loadThreads();
               this.mode = 0;
            }
         } else if (this.mode == 0 && this.threads.size() > 0) {
            this.threadDate = (String)this.threads.elementAt(this.selectedIndex);
            this.loadMessages();
            this.mode = 1;
         }

         // Every Select resets the selection and rebuilds the bar, which restores Back and Select
         // after a dialog.
         this.selectedIndex = 0;
         this.rebuildCommands();
         this.repaint();
         return;
      case 3:
         // Ids 4 and 5 are handed to the dialog, so its confirm and cancel answers come back
         // through handle.
         this.showConfirm(0, "Chat History", "Hapus Chat History?", 4, 5);
         return;
      case 4:
         // Deletes the thread for threadDate and chatName, reloads that chat's threads and returns
         // to the thread list without the dialog.
         this.store.deleteHistoryEntry(this.threadDate, this.chatName);
         this.loadThreads();
         this.mode = 0;
         this.dialog = null;
         this.rebuildCommands();
         this.repaint();
         return;
      case 5:
         // Cancel returns to the mode saved by showConfirm and rebuilds the bar.
         this.mode = this.previousMode;
         this.rebuildCommands();
         this.repaint();
         break;
      default:
         break;
      }
   }

   /**
    * Saves the current mode before switching to mode 2, so cancel can restore it. The dialog takes
    * the command bar and the two answer ids, and gets theme colours for its text and border.
    */
   private void showConfirm(int type, String title, String message, int confirmId, int cancelId) {
      this.previousMode = this.mode;
      this.mode = 2;
      this.dialog = AlertDialog.obtain(type, title, message, this.commandBar, confirmId, cancelId);
      this.dialog.textColor = this.theme.textColor;
      this.dialog.borderColor = this.theme.highlightColor;
      this.repaint();
   }

   /**
    * Queued from paint through callSerially, so the repaint runs after the current paint has
    * finished.
    */
   public final void run() {
      this.repaint();
   }
}
