/*
 * Full-screen settings form with seven rows, edited locally and written back only on Save. The
 * constructor copies current values from Chatbox. Keys move the highlighted row or change volume.
 * The middle command toggles a check row or opens a ChooserThread list for the sound or theme.
 * Save hands all values to the controller, and both Save and Cancel return to the previous screen.
 * Each paint relabels the middle command for the highlighted row and scrolls the list so that row
 * stays visible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Options for customizing interface conditionally.
public final class SettingsCanvas extends Canvas 
implements EventListener, Runnable
{
	// Command ids
	private static final int CMD_SAVE = 0;
	private static final int CMD_TOGGLE = 2;
	private static final int CMD_CANCEL = 3;
	
	private Chatbox chatbox;
	private int width;
	private int height;
	private Theme theme;
	private CommandBar commandBar;
	private Image icon;
	private ThemePainter painter;
	
	private Region listArea;
	private int leftMargin = 5;
	private int lineSpacing = 2;
	/**
	 * Highlighted row, 0 to 6: sound alert, volume, sound, vibration, offline contacts, direct
	 * editing, theme.
	 */
	private int selectedRow = 0;
	
	private boolean soundAlert = true;
	private int volume = 50;
	/**
	 * Both choosers are shared with ChooserThread, which writes the picked index into count;
	 * drawItems reads items[count], so count must stay a valid index.
	 */
	private ItemList soundChooser;
	private ItemList themeChooser;
	
	private boolean vibrateAlert = false;
	private boolean showOffline = false;
	private boolean directTextEditing = false;
	
	private Command2 selectCommand;
	private int alertCount = 5;
	private Token[] alerts;
	private Token[] themes;
	
	private Displayable previous;
	
	private Region scrollArea;
	/**
	 * Total list height, 0 until the first paint measures it.
	 */
	private int listHeight = 0;
	
	public SettingsCanvas(Chatbox chatbox, Displayable previous) {
		setFullScreenMode(true);
		this.chatbox = chatbox;
		this.previous = previous;
		
		width = chatbox.screenWidth;
		height = chatbox.screenHeight;
		theme = chatbox.theme;
		
		try {
			icon = Image.createImage("/graphics/setting.png");
		}
		catch (Exception e) {}
		
		// Initialize the Painter for drawing.
		painter = ThemePainter.getInstance();
		painter.setColorScheme(theme.primaryColor);
		initCommands();
		listArea = new Region(
			leftMargin,
			painter.lineHeight + 6,
			width - (2 * leftMargin) - 5,
			0,
			2 * lineSpacing
		);
		
		alerts = new Token[alertCount];
		for(int i=0;i<alerts.length;i++){
			// Each alert token's value is its position, the same index later passed to playSound
			// and saved as the sound choice.
			alerts[i] = new Token(("Alert"+(i+1)),i);
		}
		
		soundChooser = new ItemList(
			alerts, 
			chatbox.alertSound
		);
		String[] profileNames = chatbox.colorThemes.getThemeNames();
		themes = new Token[profileNames.length];
		for(int i=0;i<profileNames.length;i++){
			themes[i] = new Token(profileNames[i],i);
		}
		themeChooser = new ItemList(
			themes,
			chatbox.themeIndex
		);
		
		soundAlert = chatbox.soundAlert;
		volume = chatbox.volume;
		vibrateAlert = chatbox.vibrateAlert;
		showOffline = chatbox.showOffline;
		directTextEditing = chatbox.directTextEditing;
	}
	
	private void initCommands() {
		commandBar = new CommandBar(
			width, 
			height, 
			theme.primaryColor, 
			theme.secondaryColor, 
			theme.highlightTextColor
		);
		commandBar.setSingleItem(new Command2(
			CMD_SAVE,
			"Save"
		));
		// The label is set per row in paint, so it starts empty.
		selectCommand = new Command2(CMD_TOGGLE, "");
		commandBar.leftCommand = selectCommand;
		commandBar.rightCommand = new Command2(
			CMD_CANCEL,
			"Cancel"
		);
		commandBar.listener = this;
		int y = painter.lineHeight + 6;
		// The visible list area runs from below the header to the top of the command bar.
		scrollArea = new Region(
			0, 
			y, 
			width, 
			height - y - commandBar.getBarHeight()
		);
	}
	
	public final void paint(Graphics g) {
		if(!chatbox.theme.isCurrentTheme(theme)){
			theme = chatbox.theme;
			commandBar.setColors(
				theme.primaryColor,
				theme.secondaryColor,
				theme.highlightTextColor
			);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		// Check rows show Check or Uncheck by their state and chooser rows show Select; the volume
		// row gets an empty label since volume changes with keys.
		switch(selectedRow){
		case 0: 
			selectCommand.label = 
				soundAlert?"Uncheck":"Check";
			break;
		case 3: 
			selectCommand.label = 
				vibrateAlert?"Uncheck":"Check";
			break;
		case 4:
			selectCommand.label = 
				showOffline?"Uncheck":"Check";
			break;
		case 5: 
			selectCommand.label = 
				directTextEditing?"Uncheck":"Check";
			break;
		case 6:
		case 2:
			selectCommand.label = "Select";
			break;
		default: selectCommand.label = "";
		} 
		
		// Draw. If it must be repainted afterwards, return true.
		boolean repaintAfter = drawItems(g);
		// If the list was shifted, one more paint is queued through run, and by then the row is in
		// view, so the chain stops.
		if (repaintAfter) chatbox.display.callSerially(this);
		painter.drawHeaderBar(g, icon, "Setting", theme.highlightTextColor, theme.primaryColor, width);
		painter.drawBarWithDefaultHeight(
		g,
		scrollArea,
		scrollArea.y - listArea.y,	
		listHeight,					
		theme.primaryColor,							
		theme.secondaryColor											
		);
		if (commandBar != null) 
			commandBar.paint(g);
	}
	
	private boolean drawItems(Graphics g) {
		Region area = Region.copyOf(listArea);
		boolean moved = false;
		// min and max capture the top and bottom y of the highlighted row as area.y steps past
		// each row.
		int min = listArea.y;
		int max = listArea.y;
		
		if (selectedRow == 0) min = area.y;
		painter.drawCheckedItem(g, 
			area, 
			"Use Sound Alert", 
			soundAlert,
			selectedRow == 0 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 0 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 0) max = area.y;
		
		if (selectedRow == 1) min = area.y;
		painter.drawVolumeSlider(g, 
			area, 
			"Volume", 
			volume,
			selectedRow == 1 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 1 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 1) max = area.y;
		
		if (selectedRow == 2) min = area.y;
		painter.drawSelectBox(g, 
			area, 
			"Choose Sound", 
			soundChooser.items[soundChooser.count].text,
			selectedRow == 2 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 2 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 2) max = area.y;
		
		if (selectedRow == 3) min = area.y;
		painter.drawCheckedItem(g, 
			area, 
			"Use Vibration Alert", 
			vibrateAlert,
			selectedRow == 3 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 3 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 3) max = area.y;
		
		if (selectedRow == 4) min = area.y;
		painter.drawCheckedItem(g, 
			area, 
			"Show Offline Contact", 
			showOffline,
			selectedRow == 4 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 4 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 4) max = area.y;
		
		if (selectedRow == 5) min = area.y;
		painter.drawCheckedItem(g, 
			area, 
			"Use Direct Text Editing", 
			directTextEditing,
			selectedRow == 5 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 5 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 5) max = area.y;
		
		if (selectedRow == 6) min = area.y;
		painter.drawSeparator(g, area, theme.primaryColor, theme.backgroundColor, 2);
		painter.drawSelectBox(g, 
			area, 
			"Current Theme", 
			themeChooser.items[themeChooser.count].text,
			selectedRow == 6 ? theme.highlightTextColor : theme.textColor, 
			selectedRow == 6 ? theme.primaryColor : theme.backgroundColor
		);
		if (selectedRow == 6) max = area.y;
		
		// A zero height means the list is not yet measured. The first paint stores the total list
		// height here.
		if (listHeight == 0) listHeight = area.y - listArea.y;
		
		// Keeps the highlighted row visible: a row top above the area moves the list down by the
		// gap, so area top 22 and row top 10 move it down 12; a row bottom past scrollArea.y +
		// scrollY moves it up by the overshoot.
		if (min < scrollArea.y) {
			listArea.y += scrollArea.y - min;
			moved = true;
		}
		
		if (max > scrollArea.y + scrollArea.scrollY) {
			listArea.y -= max - (scrollArea.y + scrollArea.scrollY);
			moved = true;
		}
		return moved;
	}
	
	public final void keyPressed(int keyCode) {
		int action = KeyMapper.mapKeyCode(
			keyCode, 
			this
		);
		if (commandBar != null) {
			if (commandBar.handleKey(action)) {
				repaint();
				return;
			}
		}
		
		// Key codes as mapped by KeyMapper
		if (action == 6) {
			// Rows stop at 0 and 6 without wrapping; volume changes in steps of 10, only on row 1.
			if (selectedRow < 6) selectedRow++;
		} else if (action == 5) {
			if (selectedRow > 0) selectedRow--;
		} else if (action == 3) {
			if (selectedRow == 1 && volume > 0){
				volume -= 10;
			}
		} else if (action == 4) {
			if (selectedRow == 1 && volume < 100){
				volume += 10;
			}
		}
		repaint();
	}
	
	public final void handle(Command2 command) {
		int id = command.id;
		switch (id) {
			case CMD_SAVE:
				// Sends all edited values, with the chooser counts as the sound and theme indexes,
				// then rereads chatbox.theme so the painter uses the saved theme's colour.
				chatbox.controller.saveSettings(
					soundAlert,
					volume,
					soundChooser.count,
					vibrateAlert,
					showOffline,
					directTextEditing,
					themeChooser.count
				);
				theme = chatbox.theme;
				painter.setColorScheme(theme.primaryColor);
			// Save falls through to here, so both Save and Cancel return to the previous screen;
			// Cancel just drops the local edits.
			case CMD_CANCEL:
				if (previous != null) {
					chatbox.display.setCurrent(previous);
					return;
				}
				break;
			case CMD_TOGGLE:
				// Row 1 has no toggle action; rows 2 and 6 open a list screen instead of flipping
				// a flag.
				if (selectedRow == 0) {
					soundAlert = !soundAlert;
				} else if (selectedRow == 2) {
					showChooser(
						"Choose Sound", 
						soundChooser, 
						this
					);
				} else if (selectedRow == 3) {
					vibrateAlert = !vibrateAlert;
				} else if (selectedRow == 4) {
					showOffline = !showOffline;
				} else if (selectedRow == 5) {
					directTextEditing= !directTextEditing;
				} else if (selectedRow == 6) {
					showChooser(
						"Current Theme", 
						themeChooser, 
						this
					);
				}
				repaint();
				break;
		}
	}
	
	// Show a chooser list.
	private void showChooser(
		String title, 
		ItemList chooser, 
		SettingsCanvas settings) {
			// The list runs on its own thread; ChooserThread puts this canvas back on screen on OK
			// or Cancel.
			new ChooserThread(this, 
				title, 
				chooser, 
				settings).start();
	}
	
	/**
	 * Target of callSerially in paint, giving the follow-up paint after a scroll adjustment.
	 */
	public final void run() {
		repaint();
	}

	public static ItemList getSoundChooser(SettingsCanvas settings) {
		return settings.soundChooser;
	}

	public static Chatbox getChatbox(SettingsCanvas settings) {
		return settings.chatbox;
	}
}
