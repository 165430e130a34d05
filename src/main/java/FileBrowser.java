import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * User interface for browsing the device's filesystem.
 */
public final class FileBrowser extends Canvas implements EventListener,
		Runnable {

	/** The main chatbox reference. */
	private Chatbox chatbox;

	/** Screen to return to when done (incoming). */
	private ChatCanvas returnScreen;

	/** Image canvas that has requested a save. */
	private ChatImageCanvas saveTarget;

	/** Width of the client's screen. */
	private int canvasWidth;

	/** Height of the client's screen. */
	private int canvasHeight;

	/** Active theme. */
	private Theme palette;

	/** The renderer used for painting. */
	private ThemePainter renderer;

	/** Icon used for directories. */
	private Image dirIcon;

	/** Icon used for files. */
	private Image fileIcon;

	/**
	 * Vector containing the names of all the files and directories in (and
	 * above) the current directory.
	 */
	private Vector entries;

	/** Current path (with forward slashes). */
	private String currentPath;

	/** The canvas's margin. */
	private int margin = 5;

	/** The region of the scrollable list of names. */
	private Region listArea;

	/** The selected index - initially the first item. */
	private int selectedIndex = 0;

	/** The command bar object. */
	private CommandBar menu;

	/** The scrollable area representation. */
	private Region scrollArea;

	/**
	 * Height of the whole list, passed to the scroll bar (zero until it has
	 * been measured).
	 */
	private int listHeight = 0;

	/** The mode used (0 = save, 1 = select). */
	private int mode = 0;

	/** The title - taken from the caller. */
	private String title;

	/** The index of the incoming slot (used in selection). */
	private int slotIndex;

	// ----------------------------------------------------------------------
	// PUBLIC ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Constructor - used with save method.
	 */
	public FileBrowser(Chatbox chatbox, ChatImageCanvas incoming) {
		setFullScreenMode(true);
		this.chatbox = chatbox;
		this.saveTarget = incoming;
		// mode must be set before init(), because initMenu adds the Save item only when mode is 0.
		this.mode = 0;
		init();
		// The title is set after init() has started the listing thread; only paint reads it.
		this.title = "Browse Folder";
	}

	/**
	 * Constructor - used with opening an image.
	 */
	public FileBrowser(Chatbox chatbox, ChatCanvas incoming, int slot) {
		setFullScreenMode(true);
		this.chatbox = chatbox;
		this.returnScreen = incoming;
		// Select mode lists image files as well as directories.
		this.mode = 1;
		init();
		this.title = "Browse File";
		this.slotIndex = slot;
	}

	/**
	 * Determines if the file API is available on this client.
	 * 
	 * @return true if file classes found.
	 */
	public static boolean isFileApiAvailable() {
		try {
			// Class.forName either returns the class or throws, so this only tests whether the
			// optional file API is present.
			if (Class.forName("javax.microedition.io.file.FileConnection") != null) {
				return true;
			}
		} catch (ClassNotFoundException ex) {}
		return false;
	}

	/**
	 * Initialises the file browser - setting up command bar and other visual
	 * components.
	 */
	private void init() {
		this.canvasWidth = chatbox.screenWidth;
		this.canvasHeight = chatbox.screenHeight;
		this.palette = chatbox.theme;
		this.renderer = ThemePainter.getInstance();
		this.initMenu();
		try {
			this.dirIcon = Image.createImage("/graphics/dir.png");
			this.fileIcon = Image.createImage("/graphics/file.png");
		} catch (IOException e) {
		}
		// Only listArea.y matters for scrolling. It starts just below the header and is moved to
		// keep the selection visible.
		this.listArea = new Region(this.margin, renderer.lineHeight + 6,
				canvasWidth - (margin * 2) - 5, 0, 4);
		this.entries = new Vector();
		this.currentPath = "/";

		// start a separate thread for reloading entries
		new Thread() {
			public final void run() {
				// reload the entries - this occurs in a separate thread
				reloadEntries();
			}
		}.start();
	}

	/**
	 * Initialises the menu.
	 */
	private void initMenu() {
		this.menu = new CommandBar(this.canvasWidth, this.canvasHeight,
				this.palette.highlightColor, this.palette.secondaryColor, this.palette.highlightTextColor);

		// if we're saving set up a forward command option to the save dialog
		if (mode == 0) {
			// Save is offered only in save mode; Select and Cancel are always present.
			this.menu.setSingleItem(new Command2(2, "Save"));
		}

		// right command will always be cancel - to take us to the previous
		// screen
		this.menu.rightCommand = new Command2(0, "Cancel");

		// our left button is either go up one directory -
		// or select a file
		this.menu.leftCommand = new Command2(1, "Select");

		// listener is the current canvas
		this.menu.listener = this;

		// The visible band runs from below the header to above the command bar. drawEntries uses
		// scrollArea.y + scrollY as its bottom limit.
		this.scrollArea = new Region(0, renderer.lineHeight + 6,
				this.canvasWidth, this.canvasHeight - renderer.lineHeight
						- 6 - this.menu.getBarHeight());
	}

	// ----------------------------------------------------------------------
	// PAGE DRAWING
	// ----------------------------------------------------------------------

	/**
	 * Paints the canvas.
	 * 
	 * @param g
	 *            the graphics object used for drawing.
	 */
	public final void paint(Graphics g) {
		// draw white canvas to start with
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// When drawEntries shifts listArea, this frame still used the old position. callSerially
		// queues run(), which repaints with the new one.
		if (drawEntries(g)) {
			// the list was scrolled, so paint once more
			chatbox.display.callSerially(this);
		}

		// draw title bar
		this.renderer.drawHeaderBar(g, null, this.title, this.palette.highlightTextColor,
				this.palette.highlightColor, this.canvasWidth);

		// draw scroll bar
		this.renderer.drawBarWithDefaultHeight(g, this.scrollArea,
				this.scrollArea.y - this.listArea.y, this.listHeight,
				this.palette.highlightColor, this.palette.secondaryColor);

		// draw commands
		if (this.menu != null) {
			// menu is checked even though initMenu always creates it before the first paint.
			this.menu.paint(g);
		}
	}

	/**
	 * Draws the entries onto the canvas.
	 * 
	 * @param g
	 *            graphics object.
	 * @return true if the caller needs to repaint again.
	 */
	private boolean drawEntries(Graphics g) {
		// top is read before and bottom after the selected line is drawn, so together they bracket
		// that line.
		int bottom;
		int top;

		// copy of the list region, moved down as lines are drawn
		Region lineRect = Region.copyOf(listArea);

		// two positions keeping track of where the selected line is
		// relative to the screen
		top = listArea.y;
		bottom = listArea.y;

		// draw the entries
		if (this.entries.size() > 0) {

			for (Enumeration e = this.entries.elements(); e
					.hasMoreElements();) {
				// the entry
				String entry = (String) e.nextElement();
				Image icon;

				// Directories end in '/' as the file API lists them; ".." is treated as a
				// directory too.
				if (entry.charAt(entry.length() - 1) == '/'
						|| entry.equals("..")) {
					// default for directories is to browse
					icon = this.dirIcon;
				}
				else {
					icon = this.fileIcon;
				}

				// indexOf searches from selectedIndex, so it equals selectedIndex when the current
				// entry is the selected one.
				if (this.selectedIndex == entries.indexOf(entry,
						this.selectedIndex)) {
					// we're drawing the selected area
					top = (lineRect.y);
				}

				renderer.drawIconText(g, icon, new StringBuffer(" ")
						.append(entry).toString(), lineRect, 0, (this.selectedIndex == entries
						.indexOf(entry, this.selectedIndex))
						? this.palette.highlightTextColor
						: this.palette.textColor, (this.selectedIndex == entries.indexOf(
						entry, this.selectedIndex))
						? this.palette.highlightColor
						: this.palette.backgroundColor, true);
				if (this.selectedIndex == entries.indexOf(entry,
						this.selectedIndex)) {
					bottom = (lineRect.y);
				}
			}

			// The total list height is measured only on the first draw after a reload, which
			// resets listHeight to 0.
			if (this.listHeight == 0) {
				// record the height of the whole list
				this.listHeight = lineRect.y - this.listArea.y;
			}

			boolean moved = false;
			// A selected line above the band shifts the list down by the gap, and one below shifts
			// it up. For example, bottom 230 against a band ending at 200 moves listArea.y up by
			// 30.
			if (top < scrollArea.y) {
				// adjust win rect and we'll call again
				this.listArea.y += this.scrollArea.y - top;
				moved = true;
			}
			if (bottom > scrollArea.y + scrollArea.scrollY) {
				// adjust win rect and we'll call again
				this.listArea.y -= bottom
						- (this.scrollArea.y + this.scrollArea.scrollY);
				moved = true;
			}
			return moved;
		}
		return false;
	}

	/**
	 * reloadEntries - reloads the entries from file for the current path.
	 */
	private void reloadEntries() {
		Enumeration e = null;

		FileConnection fc = null;

		// clear the entries
		this.entries.removeAllElements();
		this.listHeight = 0;
		this.selectedIndex = 0;

		try {
			// enter corresponding path
			if ("/".equals(this.currentPath)) {
				// At "/" the file system roots are listed, with no ".." entry.
				e = FileSystemRegistry.listRoots();
			}
			else {

				// add the path up one level entry
				this.entries.addElement("..");

				fc = (FileConnection) Connector.open(new StringBuffer(
						"file://localhost/").append(this.currentPath)
						.toString());

				e = fc.list();
			}

			while (e.hasMoreElements()) {
				// get the next entry
				String entry = (String) e.nextElement();

				// files are only listed when selecting, and only if they
				// are images
				if (entry.charAt(entry.length() - 1) != '/') {
					// Save mode lists directories only.
					if (mode != 1) {
						continue;
					}

					String type;
					int dot;

					// get type by finding the last dot in the string and
					// taking
					// the part after (which we will assume is the type)
					if ((dot = entry.lastIndexOf('.')) != -1) {
						// The extension is lower-cased, so "PHOTO.JPG" passes. A name ending in
						// '.' yields "" and is skipped.
						type = entry.substring(dot + 1).toLowerCase();
					}
					else {
						// default to null
						type = null;
					}

					if (type == null || !type.equals("jpg") && !type.equals("jpeg")
							&& !type.equals("gif") && !type.equals("png")) {
						// not valid file type - skip to next entry
						continue;
					}
				}

				// store the file
				entries.addElement(entry);
			}

			// close the file connection
			if (fc != null) {
				fc.close();
			}
			// re-paint the canvas
			repaint();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			// shows what was listed, at least ".." to go back
			repaint();
		}
	}

	/**
	 * navigateTo - navigates into the path - or directory specified.
	 * 
	 * @param entry
	 *            string containing the name of the entry to navigate into (this
	 *            may be a directory - or the parent directory '..')
	 */
	private void navigateTo(String entry) {
		int slash;

		// attempt to go into the entry - or make a new entry
		if (this.currentPath.equals("/")) {
			// Root names such as "root1/" become the whole path.
			if (entry.equals("..")) {
				// there is no level above the roots
				return;
			}
			// non-referenced entry is used with roots
			this.currentPath = entry;
		}
		else if (entry.equals("..")) {
			// find the last forward slash in the string (ignoring the last
			// slash)
			if ((slash = this.currentPath.lastIndexOf('/',
					this.currentPath.length() - 2)) != -1) {
				this.currentPath = this.currentPath.substring(0, slash + 1);
			}
			else {
				// we're at the start - go back to the roots
				this.currentPath = "/";
			}
		}
		else {
			// add the entry next to the path
			this.currentPath = new StringBuffer(this.currentPath)
					.append(entry).toString();
		}
		// Runs on the caller's thread, which is the worker thread started by openSelected.
		reloadEntries();
	}

	/**
	 * keyPressed.
	 * 
	 * @param keyCode
	 *            int
	 */
	public final void keyPressed(int keyCode) {
		int key = KeyMapper.mapKeyCode(keyCode, this);
		// Navigation uses game actions, while the mapped key goes to the command bar.
		int action = this.getGameAction(keyCode);

		if (this.menu == null || !this.menu.handleKey(key)) {

			// With an empty list the key is dropped without a repaint.
			if (this.entries.size() <= 0) {
				// no entries - nothing to do here!
				return;
			}

			// up and down control the current selected field
			if (action == Canvas.DOWN) {
				// Up and down stop at the ends of the list; they do not wrap.
				if (this.selectedIndex < (this.entries.size()) - 1) {
					this.selectedIndex++;
				}
			}
			else {
				if (action == Canvas.UP) {
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
					}
				}
				else {
					if (action == Canvas.FIRE) {
						// determine if the entry is a directory
						openSelected();
					}
				}
			}
		}
		repaint();
	}

	// ----------------------------------------------------------------------
	// MENU / COMMAND ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Opens or selects the file or directory that corresponds to the currently
	 * selected index.
	 */
	private void openSelected() {
		// The entry is read before the worker starts, so later key presses cannot change which
		// entry it opens.
		final String selected = (String) this.entries.elementAt(this.selectedIndex);

		// create a new thread that will load the image and
		// send it back to the incoming object
		new Thread(new Runnable() {
			public final void run() {
				String name = selected;
				FileConnection fc;
				InputStream is = null;

				// determine if the entry is a directory
				if (name.endsWith("/") || name.equals("..")) {
					// change directory; the new list is measured again
					listHeight = 0;

					navigateTo(name);
				}
				else {
					// open entry for selection - or view
					// open file up and load it into a byte array buffer
					try {
						fc = (FileConnection) Connector.open(new StringBuffer(
								"file://localhost/")
								.append(currentPath).append(
										name).toString());

						// see if the file exists
						if (fc.exists()) {
							// exists, open stream and load
							is = fc.openInputStream();
							// The whole file is held in memory. Its MIME type is "image/" plus the
							// lower-cased extension, for example "Pic.PNG" gives "image/png".
							ByteArrayOutputStream os = new ByteArrayOutputStream();

							int ch = -1;
							while ((ch = is.read()) != -1) {
								os.write(ch);
							}

							// select from the browser
							if (slotIndex != 0 && slotIndex == 1) {
								// display the return screen
								chatbox.display.setCurrent(returnScreen);

								// Add file to the display
								returnScreen.sendFile(
										slotIndex,
										name,
										new StringBuffer("image/").append(
												name.substring(name.lastIndexOf('.') + 1)
														.toLowerCase()).toString(), os
												.toByteArray());
							}

							// Each close has its own try, so one failure does not skip the others.
							try {
								os.close();
							} catch (IOException e) {}

							try {
								if (is != null) {
									is.close();
								}
							} catch (IOException e) {}
							try {
								fc.close();
							} catch (IOException e) {}
						}
					} catch (IOException e) {
						// we will return to the specified display
						chatbox.display.setCurrent(returnScreen);
					}

				}

			}
		}).start();
	}

	/**
	 * Saves the data to a file in the current path of the FileBrowser.
	 * 
	 * @param data
	 *            byte array containing the image data.
	 * @param filePath
	 *            file name, relative to the current path.
	 * @return 1 if the file was saved, -1 if the file already exists and 0 if
	 *         the operation could not be completed.
	 */
	public final int saveFile(byte[] data, String filePath) {
		FileConnection fc = null;

		try {
			// Existing files are never overwritten: an existing name returns -1 before anything is
			// written.
			fc = (FileConnection) Connector.open(new StringBuffer(
					"file://localhost/").append(this.currentPath).append(
					filePath).toString());
			if (!fc.exists()) {
				fc.create();
			}
			else {
				// already exists!
				fc.close();
				return -1;
			}
			OutputStream os = fc.openOutputStream();
			os.write(data);
			os.flush();
			// Closing commits the data and frees the file.
			os.close();
			fc.close();
			return 1;
		} catch (IOException e) {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException ce) {}
			return 0;
		}
	}

	/**
	 * handle - handles the file-browser events - opening and selecting or just
	 * browsing the file system.
	 * 
	 * @param cmd
	 *            the command object that has been issued.
	 */
	public final void handle(Command2 cmd) {
		// The ids match those set in initMenu: 0 Cancel, 1 Select, 2 Save.
		switch (cmd.id) {
		case 0:
			if (returnScreen != null) {
				chatbox.display.setCurrent(returnScreen);
			}
			else if (saveTarget != null) {
				chatbox.display.setCurrent(saveTarget);
			}
			break;
		case 2:
			// we only handle save from the save mode.
			if (mode == 0) {
				// display a save dialog
				saveTarget.showSaveDialog();
				chatbox.display.setCurrent(saveTarget);
			}
			break;
		case 1:
			// Select is ignored on an empty list, which avoids reading an element that does not
			// exist.
			if (this.entries.size() > 0) {
				openSelected();
			}
			// we need to repaint the screen here
			repaint();
			break;
		}
	}

	// ----------------------------------------------------------------------
	// THREAD ROUTINES
	// ----------------------------------------------------------------------

	/**
	 * Runnable run method - currently just repaints the screen.
	 */
	public final void run() {
		// Target of callSerially in paint, giving a second pass after the list has scrolled.
		repaint();
	}
}
