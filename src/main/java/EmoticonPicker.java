import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * EmoticonPicker - shows an emoticon listbox for selection
 */
public final class EmoticonPicker extends Canvas implements EventListener {
	/** The emoticon list - an array of all the emoticons in strings */
	public String[] emoticons;

	/** The display. */
	private Display display;

	/** The text box (used to append emoticon). */
	private TextBox textBox;

	/** Input target used for multitapping. */
	private MultiTapTextField inputTarget;

	/** Chat screen being used (used with inputTarget). */
	private ChatCanvas parentScreen;

	/** Active theme configuration. */
	private Theme palette;

	/** Renderer used for painting elements. */
	private ThemePainter renderer;

	/** Width of the canvas. */
	private int width;

	/** Height of the canvas. */
	private int height;

	/** The number of emoticons. */
	private int emoticonCount = 17;

	/** number of columns. */
	private int columns = 6;

	/** The width of the emoticon cell. */
	private int cellWidth = 22;

	/** The height of the emoticon cell. */
	private int cellHeight = 22;

	/** The space between emoticon cells. */
	private int cellGap = 5;

	/** The x offset of the emoticon grid. */
	private int gridOffsetX = 5;

	/** The y offset of the emoticon grid. */
	private int gridOffsetY = 45;

	/** The x step of an emoticon cell. */
	private int stepX = cellWidth + cellGap;

	/** The y step of an emoticon cell. */
	private int stepY = cellHeight + cellGap;

	/** Contains the full list of emoticons as a strip. */
	private Image smileyImage;

	/** The selected index (start with first index). */
	private int selectedIndex = 1;

	/** An array of x positions for each emoticon. */
	private int[] cellX;

	/** An array of y positions for each emoticon. */
	private int[] cellY;

	/** The cursor's x position. */
	private int cursorX;

	/** The cursor's y position. */
	private int cursorY;

	/** Height of a smiley block. */
	private int smileyHeight;

	/** The command bar object. */
	private CommandBar commandBar;

	/** The select command. */
	private Command2 selectCommand;

	/** The cancel command. */
	private Command2 cancelCommand;

	/** Holds the last emoticon inserted into the string. */
	public String lastInserted;

	/**
	 * Constructor - takes textbox as the parameter to allow the text to written
	 * to the textbox
	 * 
	 * @param chatbox
	 *            Chatbox parent object
	 * @param _textBox
	 *            parent text box (used for appending emoticon to it).
	 */
	public EmoticonPicker(Chatbox chatbox, TextBox _textBox) {
		// Full screen, because the picker paints its own header and command bar over the whole
		// canvas.
		setFullScreenMode(true);
		this.textBox = _textBox;
		this.display = chatbox.display;
		this.palette = chatbox.theme;
		// The size comes from the chatbox's recorded dimensions, and all layout below is computed
		// from it.
		this.width = chatbox.screenWidth;
		this.height = chatbox.screenHeight;
		initLayout();
	}

	/**
	 * Constructor - slightly altered constructor used with inputTarget.
	 * 
	 * @param chatbox
	 *            Chatbox parent object
	 * @param parent
	 *            parent ChatScreen
	 * @param _inputTarget
	 *            input target textfield (used for appending emoticon)
	 */
	public EmoticonPicker(Chatbox chatbox, ChatCanvas parent,
			MultiTapTextField _inputTarget) {
		setFullScreenMode(true);
		this.inputTarget = _inputTarget;
		this.parentScreen = parent;
		this.display = chatbox.display;
		this.palette = chatbox.theme;
		this.width = chatbox.screenWidth;
		this.height = chatbox.screenHeight;
		initLayout();
	}

	/**
	 * Initialises the layout, generating array, grids and commands.
	 */
	private void initLayout() {
		this.renderer = ThemePainter.getInstance();

		try {
			smileyImage = Image.createImage("/graphics/smiley.png");
		} catch (Exception e) {}

		// The strip is treated as square frames of this height laid side by side. drawGrid shifts
		// it by i * smileyHeight to show frame i.
		this.smileyHeight = smileyImage.getHeight();

		// The order of these strings must match the frame order in the strip, since cell i shows
		// frame i and inserts emoticons[i].
		this.emoticons = new String[emoticonCount];

		this.emoticons[0] = ":)";
		this.emoticons[1] = ";)";
		this.emoticons[2] = ":(";
		this.emoticons[3] = ":D";
		this.emoticons[4] = ":p";
		this.emoticons[5] = ":-O";
		this.emoticons[6] = "B-)";
		this.emoticons[7] = "(:|";
		this.emoticons[8] = ">:)";
		this.emoticons[9] = ":->";
		this.emoticons[10] = "X-(";
		this.emoticons[11] = ":((";
		this.emoticons[12] = ":\">";
		this.emoticons[13] = ":-&";
		this.emoticons[14] = ":-$";
		this.emoticons[15] = ":))";
		this.emoticons[16] = ";;)";

		this.commandBar = new CommandBar(this.width, this.height,
				this.palette.highlightColor, this.palette.secondaryColor, this.palette.highlightTextColor);

		// handle() inserts an emoticon only for id 10. Any other command just returns to the
		// caller.
		this.selectCommand = new Command2(10,
				"Select");

		this.commandBar.leftCommand = this.selectCommand;

		this.cancelCommand = new Command2(20, "Cancel");

		this.commandBar.rightCommand = this.cancelCommand;

		this.commandBar.listener = this;

		// center the emoticon area
		this.gridOffsetX = (this.width - (this.cellWidth * this.columns) - (this.cellGap * (this.columns - 1))) >> 1;
		// The x offset above centres 6 cells of 22 plus 5 gaps of 5 (157 px); a 176 px width gives
		// (176 - 157) >> 1 = 9. The row count rounds up: 17 emoticons in 6 columns need 3 rows.
		int nbRows;
		if (emoticonCount % columns == 0) {
			nbRows = emoticonCount / columns;
		}
		else {
			nbRows = (emoticonCount / columns) + 1; 
		}
		
		// Centres the rows vertically between the header (lineHeight + 6) and the command bar.
		this.gridOffsetY = renderer.lineHeight + 6 + ((this.height - commandBar.getBarHeight() - renderer.lineHeight - 6 - (nbRows * cellHeight) - (nbRows - 1) * cellGap) >> 1);

		
		// The cursor must start at the computed offsets before computeCellPositions walks it
		// across the grid.
		this.cursorX = this.gridOffsetX;
		this.cursorY = this.gridOffsetY;
		this.computeCellPositions();
	}

	/**
	 * Computes the mapping from emoticon cell indexes to the coordinates of the
	 * cell position.
	 */
	private void computeCellPositions() {
		this.cellX = new int[emoticonCount];
		this.cellY = new int[emoticonCount];

		// first emoticons of the top row, mark the start of the layout
		this.cellX[0] = this.cursorX;
		this.cellY[0] = this.cursorY;
		// Row-major layout: after every columns-th cell, x returns to gridOffsetX and y advances
		// by stepY. For example, index 6 (the 7th emoticon) starts the second row.
		for (int index = 0; index < emoticonCount; index++) {

			if (((index + 1) % columns) == 0) {
				// last cell on the row, update the cell position
				// and get on to the first cell on the next row
				this.cellX[index] = this.cursorX;
				this.cellY[index] = this.cursorY;
				this.cursorY += this.stepY;
				this.cursorX = this.gridOffsetX;
			}
			else if (((index + 1) % columns) != 0) {
				// this is not the last emoticon on the row, change x position
				// and keep same y position
				this.cellX[index] = this.cursorX;
				this.cellY[index] = this.cursorY;
				this.cursorX += this.stepX;
			}
			
		}
	}

	/**
	 * Draw all emoticons at their correct block
	 * 
	 * @param g
	 *            Graphics object
	 * @param index
	 *            index that states which emoticon has to be highlighted
	 */
	private void drawGrid(Graphics g, int index) {

		// remember clipping area
		Region oldClip = new Region(g.getClipX(), g.getClipY(), g.getClipWidth(), g
				.getClipHeight());

		// selectedIndex is 1-based, so cell i is highlighted when i + 1 equals it.
		for (int i = 0; i < emoticonCount; i++) {
			// draw a box around the selected emoticon
			if ((i + 1) == index) {

				// draw the border
				g.setColor(0xDDDDDD);
				// The selected cell gets a layered frame, with its fill and outline drawn 2 px
				// higher than the plain outline of other cells.
				g.fillRect(this.cellX[i] - 2, this.cellY[i] - 1,
						this.cellWidth + 4, this.cellHeight + 2);
				g.setColor(0xBBBBBB);
				g.fillRect(this.cellX[i] - 1, this.cellY[i] - 1,
						this.cellWidth + 2, this.cellHeight + 1);

				// draw the background of the selected emoticon
						
				g.setColor(palette.highlightColor);
				g.fillRect(this.cellX[i], this.cellY[i]-2, this.cellWidth, this.cellHeight);
				
				// draw the emoticon border
				g.setColor(0x666666);
				g.drawRect(this.cellX[i], this.cellY[i]-2, this.cellWidth, this.cellHeight);

			}
			else { // draw a box around the not selected emoticons
				g.setColor(0x999999);
				g.drawRect(this.cellX[i], this.cellY[i], this.cellWidth,
						this.cellHeight);
			}

			// draw the grids
			g.clipRect(this.cellX[i] + (this.cellWidth - smileyHeight) / 2,
					this.cellY[i] + (this.cellHeight - smileyHeight) / 2,
					smileyHeight, smileyHeight);

			// Clipped to one frame-sized square centred in the cell, the strip is drawn shifted
			// left by i frames. With 16 px frames, cell 3 shifts it by 48 px, so only its own
			// frame shows.
			g.drawImage(smileyImage, this.cellX[i]
					+ ((this.cellWidth - smileyHeight) / 2) - i * smileyHeight,
					this.cellY[i] + (this.cellHeight - smileyHeight) / 2, Graphics.LEFT
							| Graphics.TOP);

			// set drawing area to the full canvas again
			g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.scrollY);

		}
	}

	// ----------------------------------------------------------------------
	// CANVAS ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Paints the canvas on screen.
	 */
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.width, this.height);

		renderer
				.drawHeaderBar(g, null, "Emoticon List", this.palette.highlightTextColor, this.palette.highlightColor,
						this.width);

		// draw all the emoticons and borders of the emoticon canvas
		this.drawGrid(g, this.selectedIndex);

		// paint the command bar
		commandBar.paint(g);
	}

	/**
	 * Key pressed.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public final void keyPressed(int keyCode) {
		// Mapped keys used below: 3 left, 4 right, 5 up, 6 down. The command bar gets the key
		// first.
		int key = KeyMapper.mapKeyCode(keyCode, this);

		if (this.commandBar.handleKey(key)) {
			// the command bar handled the key
		}
		else {

			switch (key) {
			// navigates through emoticons
			case 6: // down to the one on the same column in the next row
				// With only full rows, moving down from the last row wraps to the same column in
				// the first row.
				if ((emoticonCount % columns) == 0) {
					if (selectedIndex > emoticonCount - columns && selectedIndex <= emoticonCount) {
						selectedIndex = selectedIndex + columns - emoticonCount;
					}
					else{
						selectedIndex += columns;
					}
				}
				else {
				// 17 in 6 columns leaves a last row of 13..17, and the modulo wraps these to 1..5.
				// A cell with nothing below it, such as 12, jumps to 17.
				if (selectedIndex > emoticonCount - (emoticonCount % columns) && selectedIndex <= emoticonCount) {
					
					selectedIndex %= columns;
				}
				else {
					if (selectedIndex + columns > emoticonCount) {
						selectedIndex = emoticonCount;
					}
					else {
						selectedIndex += columns;
					}
				}
			}
				
				repaint();
				return;
			case 5: // up to the one on the same column in the previous row
			{
				if ((emoticonCount % columns) == 0) {
					if (selectedIndex >= 1 && selectedIndex <= columns) {
						selectedIndex = (emoticonCount + selectedIndex) - columns;
					}
					else {
						selectedIndex -= columns;
					}
				}
				else {
					// Going up from the first row: 6, which has no cell in the last row, goes to
					// 17. 5 also lands on 17, and 1..4 map to 13..16.
					if (selectedIndex > (emoticonCount % columns) && selectedIndex <= columns) {
						selectedIndex = emoticonCount;
					}
					else if ((emoticonCount % columns) == selectedIndex) {
						selectedIndex = emoticonCount;
					}
					else if (selectedIndex >=1 && selectedIndex < emoticonCount % columns ) {					
						selectedIndex = (emoticonCount - (emoticonCount % columns)) + selectedIndex;
					} else {
						selectedIndex -= columns;
					}
					
					 
				}				
				repaint();
				return;
			}
			// Left and right step linearly across row ends and wrap between 1 and emoticonCount.
			case 4: // right - go forward
				if (selectedIndex == emoticonCount) {
					selectedIndex = 1;
				}
				else {
					if (selectedIndex % columns == 0) {

					}
					selectedIndex++;
				}
				// Only this case reaches the repaint at the end; the others repaint and return
				// themselves.
				break;
			case 3: // left - go backwards
				if (selectedIndex == 1) {
					selectedIndex = emoticonCount;
				}
				else {
					if (selectedIndex % columns == 1) {
					
					}
					selectedIndex--;
				}
				repaint();
				return;
			// Unmapped keys return without repainting.
			default:
				return;
			}			
		}
		repaint();
	}

	/**
	 * Handle commands.
	 * 
	 * @param cmd
	 *            the command (actual command object, not command base id)
	 */
	public final void handle(Command2 cmd) {
		// selectedIndex is 1-based, hence the -1. The padded string is kept in lastInserted.
		if (cmd.id == 10) {
			// find emoticon string using selected index - and add it
			// with spaces on either side
			this.lastInserted = new StringBuffer(" ").append(
					this.emoticons[this.selectedIndex - 1]).append(" ")
					.toString();

			// Which target is set depends on the constructor used; textBox is checked first.
			if (textBox != null) {
				// insert string into the text input box
				this.textBox.insert(lastInserted, textBox.getCaretPosition());
			}
			else if (inputTarget != null) {
				// insert into input target object
				inputTarget.insert(lastInserted);
			}
		}

		// return to the text box, discarding image
		if (this.textBox != null) {
			// Both Select and Cancel close the picker and return to whichever input opened it.
			this.display.setCurrent(this.textBox);
		}
		else if (this.inputTarget != null) {
			this.display.setCurrent(this.parentScreen);
		}

		// allow the smiley strip to be freed
		this.smileyImage = null;
	}
}
