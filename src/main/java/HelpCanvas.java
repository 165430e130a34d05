/*
 * Full-screen help screen with two modes: a topic menu and a scrollable page for the chosen topic.
 * Key presses go first to the command bar, then move the highlighted topic or scroll the page.
 * handle switches modes on Select and Back, and Back from the menu returns to the screen that
 * opened it. Each paint draws a header, then the menu or the page clipped to a window with a
 * scroll bar, then the command bar, whose left Select command exists only in menu mode. A page's
 * height is measured on its first paint after selection and sets the scroll limits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpCanvas extends Canvas
implements EventListener
{
	// Constants
	private static final int SELECTING_MODE = 0;
	/**
	 * Mode decides what drawContent paints and what Up and Down do in keyPressed.
	 */
	private static final int HELP_MODE = 1;
	
	// Command ids
	private static final int CMD_BACK = 0;
	private static final int CMD_SELECT = 1;
	
	// State variables
	private int mode = SELECTING_MODE;
	/**
	 * Index into topics, 0 to 5; keyPressed wraps at those fixed bounds, so a change in the topic
	 * count must be made there too.
	 */
	private int topicIndex = 0;
	
	// Parent
	private Chatbox chatbox;
	/**
	 * Screen restored by Back from menu mode; when null, Back in menu mode only repaints.
	 */
	private Displayable previous;
	
	// Layout
	private int width;
	private int height;
	private Theme theme;
	private ThemePainter painter;
	
	private int margin = 5;
	/**
	 * Top-left of the page; scrolling moves its y, which can go above the header, and Back resets
	 * it to visibleArea.y.
	 */
	private Region contentArea;
	private int lineSpacing = 2;
	
	private CommandBar commandBar;
	private Image helpIcon;
	
	private String[] topics;
	
	// Daerah untuk scroll
	private int contentHeight = 0;
	/**
	 * Window under the header through which a page shows; scroll limits are checked against its y
	 * and scrollY.
	 */
	private Region visibleArea;
	private int visibleHeight;
	/**
	 * Set by Select so the next paint stores the new page's height in contentHeight.
	 */
	private boolean needsMeasure = true;
	
	public HelpCanvas(Chatbox chatbox, Displayable previous) {
		setFullScreenMode(true);
		this.chatbox = chatbox;
		this.previous = previous;
		this.width = chatbox.screenWidth;
		this.height = chatbox.screenHeight;
		
		theme = chatbox.theme;
		painter = ThemePainter.getInstance();
		
		try {
			helpIcon = Image.createImage("/graphics/help.png");
		}
		catch (Exception e) {}
		
		initCommands();
		
		topics = new String[]{
				"Login",
				"Yahoo!",
				"Presence",
				"Contact",
				"Conversation",
				"About Chatbox"
		};
		
		// The header takes at least 16 pixels: 16 when the line height is smaller, else the line
		// height. A 320-pixel screen, a 30-pixel bar and a 14-pixel line give visibleHeight = 320
		// - 30 - 16 - 6 = 268.
		if(painter.lineHeight < 16) {
			// Content width leaves both margins plus 5 more pixels; on a 240-pixel screen that is
			// 240 - 10 - 5 = 225.
			contentArea = new Region(
					margin,
					16 + 6,
					width - (margin * 2) - 5
			);

			visibleHeight = (height - commandBar.getBarHeight())
			- 16 - 6;
			
			visibleArea = new Region(
					0,
					16 + 6,
					width,
					visibleHeight
			);
		} else {
			contentArea = new Region(
					margin,
					painter.lineHeight + 6,
					width - (margin * 2) - 5
			);
			
			visibleHeight = (height - commandBar.getBarHeight()) 
			- painter.lineHeight - 6;
			
			visibleArea = new Region(
					0,
					painter.lineHeight + 6,
					width,
					visibleHeight
			);
		}
	}
	
	private void initCommands() {
		commandBar = new CommandBar(
			width, 
			height,
			theme.primaryColor, theme.secondaryColor, theme.highlightTextColor
		);
		commandBar.rightCommand = new Command2(
				CMD_BACK,
				"Back"
		);
        commandBar.listener = this;
	}
	
	public final void paint(Graphics g) {
		// A theme change made elsewhere is picked up on the next paint and recolours the command
		// bar.
		if (!chatbox.theme.isCurrentTheme(theme)) {
			theme = chatbox.theme;
			commandBar.setColors(
				theme.primaryColor, theme.secondaryColor, theme.highlightTextColor
			);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		// Header shows just Help in menu mode and adds the topic name when a page is open.
		painter.drawHeaderBar(
			g, 
			helpIcon, 
			mode == SELECTING_MODE 
				? "Help" 
				: "Help : "+topics[topicIndex],
			theme.highlightTextColor, 
			theme.primaryColor, 
			width
		);
		drawContent(g);
		if (commandBar != null) {
			if (mode == SELECTING_MODE) {
				// The left command is rebuilt on every paint, so Select shows only in menu mode
				// and is gone while a page is open.
				commandBar.leftCommand = new Command2(
						CMD_SELECT,
						"Select"
				);
			} else {
				commandBar.leftCommand = null;
			}
			commandBar.paint(g);
		}
	}
	
	private void drawContent(Graphics g) {
		// Drawing works on a copy, so stepping its y while laying out lines leaves contentArea
		// where scrolling put it.
		Region area = Region.copyOf(contentArea);
		
		switch(mode) {
		case SELECTING_MODE:
			painter.drawIndentedText(g, "''Please Choose one Help Topic : ''", area, 0, theme.primaryColor, theme.backgroundColor, true);
			for(int i = 0; i < topics.length; i++) {
				painter.drawIndentedText(g, 
						new StringBuffer().append(' ').append(i+1).append(". ").append(topics[i]).toString(), 
						area, 0, topicIndex == i ? theme.highlightTextColor : theme.textColor, topicIndex == i ? theme.primaryColor : theme.backgroundColor, false);
			}
			break;
			
		case HELP_MODE:
			
			// Set Clip
			g.setClip(
					visibleArea.x,
					visibleArea.y,
					visibleArea.width,
					visibleArea.scrollY
			);
			switch(topicIndex) {
			case 0: // Login
				painter.drawIndentedText(g, "''Username & Password''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Username dan password didapatkan setelah anda mengirimkan SMS : CHAT [spasi] ON ke 1234. " +
						"Untuk mendapatkan informasi username dan password anda, kirimkan SMS : CHAT[spasi]PASS ke 1234.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				// Gap of two line spacings, 4 pixels, between sections.
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Save Account Data''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Pilih (check) opsi ini agar username dan password anda tersimpan di aplikasi sehingga tidak perlu mengetikkannya lagi di lain waktu.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Automatic Login Next Time''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Pilih (check) opsi ini agar aplikasi secara otomatis melakukan login ketika anda membuka aplikasi.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				
				break;
			case 1: // Yahoo!
				painter.drawIndentedText(g, "''Yahoo! Messenger''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Dengan Mitranet Chatbox, anda juga bisa login di " +
						"Yahoo! Messenger. ", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Enable Yahoo! Login''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Untuk mengaktifkan fitur ini, pilih ''Yahoo! Setting'' " +
						"pada menu kiri di halaman login. Anda akan masuk ke halaman " +
						"Yahoo! Setting.\nIsi informasi username dan password Yahoo! anda dan " +
						"pilih (check) opsi ''Enable Yahoo! Login''.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Menyimpan data Yahoo! Login''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Jika and memilih (check) opsi ''Save Account Data'' " +
						"pada halaman login, aplikasi akan juga menyimpan data login Yahoo! anda.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				
				break;
			case 2: // Presence
				painter.drawIndentedText(g, "''Availability''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menge-set availability anda dari menu item " +
						"pada menu kiri. Terdapat tiga pilihan: available, not available, " +
						"dan discreet.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Mood''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Untuk mengubah mood, pilih sub menu ''Set Mood'' pada menu item " +
						"''Set Status''. Terdapat beberapa predefined mood yang bisa anda pilih.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;

				painter.drawIndentedText(g, "''Status Message''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menambah text message untuk melengkapi " +
						"presence anda.Pilih sub menu ''Custom Text'' pada menu item ''Set Status'' " +
						"untuk mengeset status message.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;

				painter.drawIndentedText(g, "''Yahoo! Status Message''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Jika anda sudah login di Yahoo! anda dapat juga menge-set status message pada Yahoo! anda. " +
						"Pilih sub menu ''New Status Message'' pada menu item ''Set Status'' di halaman utama Yahoo! " +
						"untuk mengeset Yahoo! status message.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				
				break;
			case 3: // Contact
				painter.drawIndentedText(g, "''Contact List''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menambah contact list dengan memilih menu item " +
						"''Create Contact List'' pada halaman utama.\nUntuk mengubah atau menghapus " +
						"contact list, anda harus memilih contact list yang ingin anda ubah / hapus, " +
						"kemudian pilih menu item rename / delete list.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Contact''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menambah contact dengan memilih " +
						"menu item ''Add Contact'' setelah anda memilih " +
						"salah satu contact list.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Contact Detail''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Untuk melihat detail satu contact, pilih salah satu " +
						"contact kemudian pilih sub menu " +
						"''Detail'' pada menu item ''Contact''.\n" +
						"Dari halaman detail contact, anda dapat mengubah alias contact, " +
						"mengubah contact list alias tersebut, ataupun menge-blok/meng-unblock " +
						"contact tersebut.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				
				break;
			case 4: // Conversation
				painter.drawIndentedText(g, "''Start Conversation''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Untuk memulai conversation, anda tinggal memilih " +
						"salah satu contact pada contact list anda, " +
						"kemudian tekan tombol tengah. Aplikasi akan menambahkan " +
						"tab baru untuk conversation anda.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Active Chat''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Setiap conversation yang anda lakukan akan menggunakan " +
						"tab yang berbeda, dan akan menambahkan item di ''Active Chat'' " +
						"pada halaman utama." +
						"Anda dapat melanjutkan conversation dengan memilih item pada " +
						"''Active Chat'' atau dengan memindah tab aplikasi yang aktif.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Emoticons''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menambahkan emoticons pada " +
						"percakapan anda. Cukup pilih ''Add Emoticons'' pada " +
						"menu ketika anda menulis pesan yang akan " +
						"dikirimkan.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				
				break;
			case 5: // About
				painter.drawIndentedText(g, "''Mitranet Chatbox''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Mitranet Chatbox adalah aplikasi chatting yang " +
						"dapat membuatmu berkomunikasi secara murah dan menyenangkan. Aplikasi " +
						"ini dikhususkan bagi para pelanggan Mitranet", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Aplikasi Chatbox''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Kirim SMS : CHAT[spasi]DL untuk mendapatkan aplikasi Chatbox di " +
						"HPmu.\n\nBagi kamu pengguna ponsel Nokia dan Sony Ericsson, kamu juga dapat menggunakan " +
						"aplikasi IM (Instant Messenger) yang sudah ada di HP kamu. Nokia : IM, Sony Ericsson : My Friends", area, theme.textColor, theme.backgroundColor, true, 0, false);
				area.y += 2*lineSpacing;
				
				painter.drawIndentedText(g, "''Emoticons''", area, 0, theme.primaryColor, theme.backgroundColor, true);
				painter.drawParagraph(g, "Anda dapat menambahkan emoticons pada " +
						"percakapan anda. Cukup pilih ''Add Emoticons'' pada " +
						"menu ketika anda menulis pesan yang akan " +
						"dikirimkan.", area, theme.textColor, theme.backgroundColor, true, 0, false);
				break;
			}

			// The topic is measured only once after it is selected. From then on, contentHeight
			// holds its total height.
			if(needsMeasure) {
				// Height is how far area.y travelled from the page top while drawing, section gaps
				// included.
				contentHeight = area.y - contentArea.y;
				needsMeasure = false;
			}
			// Clip is reset to the full screen before the scroll bar and command bar are drawn.
			g.setClip(0, 0, width, height);
			// The scroll position given is how far the page top sits above the window top, 0 when
			// unscrolled.
			painter.drawBarWithDefaultHeight(
					g,
					visibleArea,
					visibleArea.y - contentArea.y,	
					contentHeight,					
					theme.primaryColor,            
					theme.secondaryColor
			);
			
			break;
		}
	}
	
	public final void keyPressed(int keyCode) {
		int action = KeyMapper.mapKeyCode(
			keyCode, 
			this
		);
		int gameAction = this.getGameAction(keyCode);
		if (commandBar != null) {
			// Keys the command bar consumes are not also used for navigation.
			if (commandBar.handleKey(action)) {
				repaint();
				return;
			}
		}
		
		if(mode == SELECTING_MODE) {
			if(gameAction == Canvas.UP) {
				// Up from the first topic wraps to the last, 5, and Down from the last wraps to 0.
				if(topicIndex <= 0) topicIndex = 5;
				else topicIndex--;
			} else if(gameAction == Canvas.DOWN) {
				if(topicIndex >= 5) topicIndex = 0;
				else topicIndex++;
			}
		} else if(mode == HELP_MODE) {
			if(gameAction == Canvas.DOWN) {
				// Scrolls down only when the page is taller than the window and its bottom is
				// still below the window bottom. It moves 15 pixels, or less at the end: with
				// window y 22, scrollY 268 and page height 400, the lowest page top is 22 + 268 -
				// 400 = -110, where the page bottom meets the window bottom.
				if(contentHeight > visibleArea.scrollY
					&& contentArea.y + contentHeight > visibleArea.y + visibleArea.scrollY
				) {
					if ((contentArea.y + contentHeight) 
						- (visibleArea.y + visibleArea.scrollY) > 15) {
							contentArea.y -= 15;	
						} else {
							contentArea.y = visibleArea.y + visibleArea.scrollY - contentHeight;
						}
					repaint();
				}
			} else if (gameAction == Canvas.UP) {
				if(contentHeight > visibleArea.scrollY
					&& contentArea.y < visibleArea.y
				) {
					// Up moves back 15 pixels at a time and stops with the page top at the window
					// top.
					if (visibleArea.y - contentArea.y > 15) {
							contentArea.y += 15;	
						} else {
							contentArea.y = visibleArea.y;
						}
					repaint();
				}
			}
		}
		repaint();
	}
	
	public final void handle(Command2 command) {
		switch (command.id) {
			case CMD_BACK:
			// Back leaves the screen from the menu, but from a page only returns to the menu and
			// rewinds the scroll so the next page opens at its top.
			if(mode == SELECTING_MODE) {
				if (previous != null) 
					chatbox.display.setCurrent(
						previous
				);
			} else if(mode == HELP_MODE) {
				mode = SELECTING_MODE;
				contentArea.y = visibleArea.y;
			}
			break;
				
		 	case CMD_SELECT:
				if(mode == SELECTING_MODE) {
					mode = HELP_MODE;
					// Forces the new page to be measured, since contentHeight still holds the
					// previous page's height.
					needsMeasure = true;
				}
			break;
		}
		
		repaint();
	}
}
