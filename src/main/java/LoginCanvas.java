/*
 * Full-screen MIDP login canvas that edits the Chatbox account and the yahooFields settings,
 * starts a ChatboxConnection login, and hands the connection to a ChatCanvas once the login notice
 * arrives. An int mode drives everything: 0 shows the Chatbox form, 1 the yahooFields form, 2 the
 * loading screen while connecting, and 3 an alert that remembers the mode beneath it in
 * previousMode. Soft keys reach handle as Command2 ids from the CommandBar, arrow keys move
 * fieldIndex in keyPressed, and each mode change is followed by updateMenu and repaint. Text is
 * edited either inline through a MultiTapTextField placed at fieldTop, which the last paint
 * recorded, or in a system TextBox whose OK result commandAction writes back. Animation and
 * scrolling depend on paint queueing run through callSerially, and run repaints while the canvas
 * is shown.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoginCanvas extends Canvas implements EventListener, CommandListener, Runnable, ChatHandler {
    private Chatbox chatbox;
    private int width;
    private int height;
    private Theme palette;
    private CommandBar menu;
    /**
     * Options list that updateMenu restores whenever mode 0 leaves editing; handle acts on its ids
     * 2, 3, 4, 11 and 5.
     */
    private Command2[] menuItems;
    /**
     * Left soft key in every form mode. Its label switches between Edit, Done, Check and Uncheck
     * while its id stays 1, so handle picks the action from mode and fieldIndex, not from the
     * label.
     */
    private Command2 editItem;
    /**
     * Right soft key while inline editing; its id 20 deletes one character from inputField.
     */
    private Command2 clearItem;
    /**
     * One asterisk per character of whichever password the current form shows. maskPassword
     * rebuilds it when the form switches or a password is committed.
     */
    private String passwordMask;
    /**
     * Index 0 is the user ID, 1 the password and 2 the alias, matching rows 0 to 2 of the mode 0
     * form, so edits write chatboxFields[fieldIndex] directly.
     */
    private String[] chatboxFields;
    private boolean saveAccountData;
    private boolean autoLogin;
    /**
     * Index 0 is the ID and 1 the password, matching rows 0 and 1 in mode 1; Save and Cancel
     * reload them from chatbox.
     */
    private String[] yahooFields;
    private boolean yahooEnableLogin;
    private ChatCanvas chatScreen;
    /**
     * 0 is the Chatbox form, 1 the yahooFields form, 2 connecting, 3 an alert.
     */
    private int mode;
    /**
     * Selected row: 0 to 4 in mode 0, 0 to 2 in mode 1.
     */
    private int fieldIndex;
    private AlertDialog alertScreen;
    /**
     * Mode restored when command 9 closes the alert; a saved value of 2 goes back to 0 instead.
     */
    private int previousMode;
    private ThemePainter painter;
    /**
     * Visible form area between the header bar and the command bar. Scrolling keeps rows between
     * loginArea.y and loginArea.y + loginArea.scrollY.
     */
    private Region loginArea;
    /**
     * Origin of the scrolled content. Its y starts at loginArea.y and drops as the form scrolls,
     * so loginArea.y - scrollArea.y is the scroll offset.
     */
    private Region scrollArea;
    private boolean firstPaint = true;
    /**
     * Total height of the mode 0 rows, measured on the first paintAccountFields call and used as
     * the scroll bar range.
     */
    private int contentHeight = 0;
    private TextBox textBox;
    private Command[] commands;
    private LoadingScreen loadingIndicator;
    private ChatboxConnection connection;
    private MultiTapTextField inputField;
    private boolean editing;
    /**
     * Top y of the selected text row, written during the last paint. The inline editor is placed
     * lineHeight + 5 below it, so opening an editor relies on a paint having run with the current
     * fieldIndex.
     */
    private int fieldTop;
    
    public LoginCanvas(Chatbox source) {
        setFullScreenMode(true);
        chatbox = source;
        width = source.screenWidth;
        height = source.screenHeight;
        palette = source.theme;
        painter = ThemePainter.getInstance();
        painter.setColorScheme(palette.accentColor);
        initLayout();
        // Stored credentials are copied as given. maskPassword at once calls length() on the
        // password, so source.password must not be null.
        chatboxFields = new String[3];
        chatboxFields[0] = source.userId;
        chatboxFields[1] = source.password;
        chatboxFields[2] = source.selfName;
        saveAccountData = source.saveAccount;
        autoLogin = source.autoLogin;
        yahooFields = new String[2];
        yahooFields[0] = source.yahooId;
        yahooFields[1] = source.yahooPassword;
        yahooEnableLogin = source.yahooAutoLogin;
        maskPassword(chatboxFields[1].length());
        fieldIndex = 0;
        commands = new Command[2];
        commands[0] = new Command("OK", Command.OK, 0);
        commands[1] = new Command("Cancel", Command.BACK, 0);
        // Automatic login starts only when all three Chatbox fields are non-empty; otherwise the
        // form opens. Unlike the Login command in handle, this path saves nothing.
        if (autoLogin) {
            if (!chatboxFields[0].equals("") && !chatboxFields[1].equals("") && !chatboxFields[2].equals("")) {
                // The loading screen is a shared instance, fetched lazily here or by the Login
                // command.
                if (loadingIndicator == null) {
                    loadingIndicator = LoadingScreen.getInstance();
                }
                loadingIndicator.setMessage("Connecting...");
                mode = 2;
                updateMenu();
                repaint();
                // The listener is set before login so that showNotice, showError and disconnected
                // reach this canvas.
                connection = new ChatboxConnection();
                connection.listener = this;
                connection.login(chatboxFields[0], chatboxFields[1], chatboxFields[2]);
            } else {
                mode = 0;
            }
        } else {
            mode = 0;
        }
        editing = false;
    }
    
    private void initLayout() {
        menu = new CommandBar(width, height, palette.accentColor, palette.secondaryColor, palette.accentTextColor);
        // The Login key uses id 0; every id given here is a case of the switch in handle.
        menu.rightCommand = new Command2(0, "Login");
        editItem = new Command2(1, "Edit");
        clearItem = new Command2(20, "Clear");
        menu.leftCommand = editItem;
        menuItems = new Command2[5];
        menuItems[0] = new Command2(2, "Yahoo! Setting");
        menuItems[1] = new Command2(3, "Setting");
        menuItems[2] = new Command2(4, "Help");
        menuItems[3] = new Command2(11, "Application Update");
        menuItems[4] = new Command2(5, "Exit");
        menu.setItems(menuItems, -1);
        menu.listener = this;
        // The form starts below the header bar and ends above the command bar. Example: height
        // 320, lineHeight 14 and bar height 30 give y 20 and height 320 - 14 - 6 - 30 = 270.
        loginArea = new Region(0, painter.lineHeight + 6, width, height - painter.lineHeight - 6 - menu.getBarHeight());
        // Content is inset 5 on the left and 10 more on the right; its height starts at 0.
        scrollArea = new Region(loginArea.x + 5, loginArea.y, loginArea.width - 15, 0, 5);
    }
    
    /**
     * Relabels editItem for the selected row. Text rows (0 to 2 in mode 0, 0 and 1 in mode 1) get
     * Edit, and check rows get Check or Uncheck from their current flag, so the key names what it
     * would do. Example: mode 0, fieldIndex 3 and saveAccountData true give Uncheck. Other modes
     * keep the label.
     */
    private void updateEditCommand() {
        Command2 item;
        String label;
        if (mode == 0 && fieldIndex <= 2 || mode == 1 && fieldIndex <= 1) {
            item = editItem;
            label = "Edit";
        } else {
            if (mode == 0) {
                if (fieldIndex == 3) {
                    editItem.label = saveAccountData ? "Uncheck" : "Check";
                    return;
                }
                if (fieldIndex == 4) {
                    editItem.label = autoLogin ? "Uncheck" : "Check";
                    return;
                }
                return;
            } else if (mode == 1 && fieldIndex == 2) {
                item = editItem;
                label = yahooEnableLogin ? "Uncheck" : "Check";
            } else {
                return;
            }
        }
        item.label = label;
    }
    
    /**
     * Rebuilds the command bar for mode and editing. While editing, only Done and Clear are
     * offered. Mode 0 shows the options list with Edit and Login, mode 1 a single Save item with
     * Edit and Cancel (id 7), and mode 2 only a Cancel with id 10 that aborts the connection. Mode
     * 3 is not handled here; showAlert passes menu to AlertDialog.obtain.
     */
    private void updateMenu() {
        if (mode == 0) {
            if (editing) {
                menu.setSingleItem(null);
                menu.leftCommand = editItem;
                editItem.label = "Done";
                menu.rightCommand = clearItem;
            } else {
                menu.setItems(menuItems, -1);
                menu.leftCommand = editItem;
                editItem.label = "Edit";
                // A new Login command is built each time; handle only reads its id 0.
                menu.rightCommand = new Command2(0, "Login");
            }
        } else if (mode == 1) {
            if (editing) {
                menu.setSingleItem(null);
                menu.leftCommand = editItem;
                editItem.label = "Done";
                menu.rightCommand = clearItem;
            } else {
                menu.setSingleItem(new Command2(6, "Save"));
                menu.leftCommand = editItem;
                editItem.label = "Edit";
                menu.rightCommand = new Command2(7, "Cancel");
            }
        } else if (mode == 2) {
            menu.setSingleItem(null);
            menu.leftCommand = null;
            menu.rightCommand = new Command2(10, "Cancel");
        }
    }
    
    /**
     * Repaints when the canvas is shown again, such as after SettingsCanvas, HelpCanvas or a
     * TextBox gives the display back.
     */
    public final void showNotify() {
        repaint();
    }
    
    public final void paint(Graphics graphics) {
        // Settings may replace chatbox.theme while another screen is shown, so pick up its
        // colors before drawing.
        if (!chatbox.theme.isCurrentTheme(palette)) {
            palette = chatbox.theme;
            menu.setColors(palette.accentColor, palette.secondaryColor, palette.accentTextColor);
        }
        // The loading screen animates by each paint queueing run, which sleeps 70 ms in mode 2 and
        // repaints. Frames keep coming until mode leaves 2 or the canvas is hidden.
        if (mode == 2) {
            loadingIndicator.draw(graphics);
            chatbox.display.callSerially(this);
        } else if (mode == 3) {
            if (alertScreen != null) {
                alertScreen.paint(graphics);
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, height);
            if (mode == 0) {
                // A true result means the scroll offset changed after this frame was drawn with
                // the old one, so one more repaint is queued.
                if (paintAccountFields(graphics)) {
                    chatbox.display.callSerially(this);
                }
                // The scroll bar gets the offset loginArea.y - scrollArea.y and the measured
                // contentHeight; only the mode 0 form draws one.
                painter.drawBarWithDefaultHeight(graphics, loginArea, loginArea.y - scrollArea.y, contentHeight, palette.accentColor, palette.secondaryColor);
            } else if (mode == 1) {
                paintYahooFields(graphics);
            }
            // The inline editor is drawn over the form, and a true return from its paint queues
            // another frame through run.
            if (editing && inputField != null && inputField.paint(graphics)) {
                chatbox.display.callSerially(this);
            }
            // Drawn after the form, so the header lies on top of any row scrolled above
            // loginArea.y.
            painter.drawHeaderBar(graphics, (Image) null, "Chatbox Login", palette.accentTextColor, palette.accentColor, width);
        }
        // The command bar is painted last in every mode, including over the loading screen and the
        // alert.
        if (menu != null) {
            menu.paint(graphics);
        }
    }
    
    /**
     * Draws the Chatbox form into a copy of scrollArea. Each draw call advances area.y, so area.y
     * read before and after an item gives its top and bottom. fieldTop gets the selected item's
     * top, and the inline editor is placed from it; bottom gets its lower edge. Returns true when
     * scrollArea.y moved, so the caller repaints with the new offset; this frame used the old one.
     */
    private boolean paintAccountFields(Graphics graphics) {
        Region area;
        // area is a copy, so the draw calls can advance its y without moving scrollArea; bottom
        // starts at the content top.
        int bottom = (area = Region.copyOf(scrollArea)).y;
        boolean changed = false;
        painter.drawIndentedText(graphics, "''Your Chatbox Account :''", area, 0, palette.accentColor, palette.baseColor, true);
        if (fieldIndex == 0) {
            fieldTop = area.y;
        }
        painter.drawInfoCard(graphics, area, "User ID", chatboxFields[0], 0, fieldIndex == 0 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 0) {
            bottom = area.y;
        }
        if (fieldIndex == 1) {
            fieldTop = area.y;
        }
        painter.drawInfoCard(graphics, area, "Password", passwordMask, 0, fieldIndex == 1 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 1) {
            bottom = area.y;
        }
        if (fieldIndex == 2) {
            fieldTop = area.y;
        }
        painter.drawInfoCard(graphics, area, "Alias", chatboxFields[2], 0, fieldIndex == 2 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 2) {
            bottom = area.y;
        }
        if (fieldIndex == 3) {
            fieldTop = area.y;
        }
        painter.drawCheckedItem(graphics, area, "Save Account Data", saveAccountData, fieldIndex == 3 ? palette.accentTextColor : palette.textColor, fieldIndex == 3 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 3) {
            bottom = area.y;
        }
        if (fieldIndex == 4) {
            fieldTop = area.y;
        }
        painter.drawCheckedItem(graphics, area, "Automatic Login", autoLogin, fieldIndex == 4 ? palette.accentTextColor : palette.textColor, fieldIndex == 4 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 4) {
            bottom = area.y;
        }
        // area.y - scrollArea.y is the height of all five items at any scroll offset, so one
        // measurement is enough while item heights stay the same.
        if (firstPaint) {
            contentHeight = area.y - scrollArea.y;
            firstPaint = false;
        }
        // keep the selected field inside the visible area
        if (fieldTop < loginArea.y) {
            // Content moves down by as much as the selected row sits above the form top. Example:
            // loginArea.y 20 and fieldTop 5 raise scrollArea.y by 15, and the next frame draws the
            // row at 20.
            scrollArea.y += loginArea.y - fieldTop;
            changed = true;
        } else if (scrollArea.y < loginArea.y && fieldIndex == 0) {
            scrollArea.y = loginArea.y;
            changed = true;
        }
        // If the row's lower edge passes the limit, content moves up by the excess. Example: a
        // limit of 250 and bottom 270 lower scrollArea.y by 20.
        if (bottom > loginArea.y + loginArea.scrollY) {
            scrollArea.y -= bottom - (loginArea.y + loginArea.scrollY);
            changed = true;
        }
        return changed;
    }
    
    /**
     * The Yahoo form never scrolls. fieldTop is set only for its two text fields, the only ones
     * opened in an inline editor.
     */
    private void paintYahooFields(Graphics graphics) {
        Region area = Region.copyOf(scrollArea);
        painter.drawIndentedText(graphics, "''Your Yahoo Account :''", area, 0, palette.accentColor, 0xFFFFFF, true);
        if (fieldIndex == 0) {
            fieldTop = area.y;
        }
        painter.drawInfoCard(graphics, area, "Yahoo ID", yahooFields[0], 0, fieldIndex == 0 ? palette.accentColor : palette.baseColor);
        if (fieldIndex == 1) {
            fieldTop = area.y;
        }
        // passwordMask matches yahooFields[1] here because case 2 of handle rebuilds it when this
        // form opens.
        painter.drawInfoCard(graphics, area, "Password", passwordMask, 0, fieldIndex == 1 ? palette.accentColor : palette.baseColor);
        painter.drawCheckedItem(graphics, area, "Enable Yahoo! Login", yahooEnableLogin, 0, fieldIndex == 2 ? palette.accentColor : palette.baseColor);
    }
    
    /**
     * Builds passwordMask from count asterisks, so the form shows only the password's length. A
     * count of 0 gives an empty mask.
     */
    private void maskPassword(int count) {
        passwordMask = "";
        for (int index = 0; index < count; index++) {
            passwordMask = new StringBuffer(String.valueOf(passwordMask)).append('*').toString();
        }
    }
    
    public final void keyPressed(int keyCode) {
        // While inline editing, the editor gets the raw key first. Only keys it does not consume
        // go on to the command bar and navigation.
        if (!editing || !inputField.handleKey(keyCode)) {
            // KeyMapper turns the device key code into an action number. Below, 6 moves to the
            // next row and 5 to the previous one.
            int action = KeyMapper.mapKeyCode(keyCode, this);
            // A key the command bar consumes stops here, and apart from the repaint the form is
            // left as it is.
            if (menu == null || !menu.handleKey(action)) {
                // Any other key during editing first commits the editor text to the selected
                // field, as Done would, so moving away keeps what was typed.
                if (editing) {
                    editing = false;
                    if (mode == 0) {
                        chatboxFields[fieldIndex] = inputField.getText();
                        if (fieldIndex == 1) {
                            maskPassword(chatboxFields[fieldIndex].length());
                        }
                    } else if (mode == 1) {
                        yahooFields[fieldIndex] = inputField.getText();
                        if (fieldIndex == 1) {
                            maskPassword(yahooFields[fieldIndex].length());
                        }
                    }
                    updateMenu();
                }
                if (action == 6) {
                    // Moving down stops at the last row of the form: 4 in mode 0, 2 in mode 1.
                    if (mode == 0 && fieldIndex < 4 || mode == 1 && fieldIndex < 2) {
                        fieldIndex++;
                        updateEditCommand();
                    }
                } else if (action == 5 && fieldIndex > 0 && mode <= 1) {
                    fieldIndex--;
                    updateEditCommand();
                }
            }
        }
        // Every key ends in a repaint, so highlight and scrolling follow the new selection.
        repaint();
    }
    
    /**
     * Saves the current mode before switching to mode 3, so command 9 from the alert can restore
     * it. In the calls here, 9 closes the alert, 8 exits, and -1 is passed as cancelCommandId for
     * single-message alerts.
     */
    private void showAlert(int type, String title, String message, int confirmCommandId, int cancelCommandId) {
        previousMode = mode;
        mode = 3;
        alertScreen = AlertDialog.obtain(type, title, message, menu, confirmCommandId, cancelCommandId);
        alertScreen.textColor = palette.textColor;
        alertScreen.borderColor = palette.accentColor;
        repaint();
    }
    
    public final void handle(Command2 item) {
        // Ids 0 to 11 and 20 are handled; any other id does nothing.
        switch (item.id) {
            case 0:
                // All three Chatbox fields are required; the alert closes with id 9, which returns
                // to this form.
                if (chatboxFields[0].equals("") || chatboxFields[1].equals("") || chatboxFields[2].equals("")) {
                    showAlert(1, "Chatbox", "User ID, Password, dan Alias tidak boleh kosong", 9, -1);
                    return;
                }
                if (loadingIndicator == null) {
                    loadingIndicator = LoadingScreen.getInstance();
                }
                loadingIndicator.setMessage("Connecting...");
                mode = 2;
                updateMenu();
                repaint();
                connection = new ChatboxConnection();
                connection.listener = this;
                connection.login(chatboxFields[0], chatboxFields[1], chatboxFields[2]);
                // Credentials are saved once the login request starts, not when it succeeds. The
                // user ID is lowercased only for storage, while the login used it as typed.
                if (saveAccountData) {
                    chatbox.controller.saveLogin(chatboxFields[0].toLowerCase(), chatboxFields[1], chatboxFields[2], autoLogin, true);
                }
                return;
            case 1:
                // Edit or Done on the selected row: text rows open or commit the inline editor, or
                // open a system TextBox, and check rows flip their flag.
                if (mode == 0) {
                    switch (fieldIndex) {
                        case 0:
                            // directTextEditing chooses between the inline multi-tap editor and the
                            // system TextBox. On the inline path, Edit opens the editor and the
                            // same command, now labelled Done, commits it.
                            if (chatbox.directTextEditing) {
                                if (editing) {
                                    editing = false;
                                    chatboxFields[0] = inputField.getText();
                                } else {
                                    editing = true;
                                    // The user ID allows 15 characters. The editor is indented 25
                                    // from the content edge and sits lineHeight + 5 below the row
                                    // top from the last paint.
                                    inputField = MultiTapTextField.obtain(chatboxFields[0], 15, false, 3, new Region(scrollArea.x + 25, fieldTop + painter.lineHeight + 5, scrollArea.width - 30, 0), this, false);
                                }
                                updateMenu();
                                repaint();
                                return;
                            }
                            // On the TextBox path, OK and Cancel go to commandAction, which writes
                            // into the row selected then, so fieldIndex must not change while the
                            // box is shown.
                            textBox = chatbox.createTextBox("Chatbox User ID", chatboxFields[0], 15, 0, commands, this);
                            return;
                        case 1:
                            if (chatbox.directTextEditing) {
                                if (editing) {
                                    editing = false;
                                    chatboxFields[1] = inputField.getText();
                                    // The mask is rebuilt from the length of the committed
                                    // password.
                                    maskPassword(chatboxFields[1].length());
                                } else {
                                    editing = true;
                                    inputField = MultiTapTextField.obtain(chatboxFields[1], 10, true, 3, new Region(scrollArea.x + 25, fieldTop + painter.lineHeight + 5, scrollArea.width - 30, 0), this, false);
                                }
                                updateMenu();
                                repaint();
                                return;
                            }
                            // TextField.PASSWORD makes the system box mask the input.
                            textBox = chatbox.createTextBox("Chatbox Password", chatboxFields[1], 10, TextField.PASSWORD, commands, this);
                            return;
                        case 2:
                            if (chatbox.directTextEditing) {
                                if (editing) {
                                    editing = false;
                                    chatboxFields[2] = inputField.getText();
                                } else {
                                    editing = true;
                                    inputField = MultiTapTextField.obtain(chatboxFields[2], 30, false, new Region(scrollArea.x + 25, fieldTop + painter.lineHeight + 5, scrollArea.width - 30, 0), this, false);
                                }
                                updateMenu();
                                repaint();
                                return;
                            }
                            // The alias allows 30 characters, the same limit as its inline editor.
                            textBox = chatbox.createTextBox("Chatbox Alias", chatboxFields[2], 30, 0, commands, this);
                            return;
                        case 3:
                            // Flipping a flag also relabels the key between Check and Uncheck.
                            saveAccountData = !saveAccountData;
                            updateEditCommand();
                            repaint();
                            return;
                        case 4:
                            autoLogin = !autoLogin;
                            updateEditCommand();
                            repaint();
                            return;
                        default:
                            return;
                    }
                } else if (mode == 1) {
                    switch (fieldIndex) {
                        case 0:
                            if (chatbox.directTextEditing) {
                                if (editing) {
                                    editing = false;
                                    yahooFields[0] = inputField.getText();
                                } else {
                                    editing = true;
                                    inputField = MultiTapTextField.obtain(yahooFields[0], 30, false, new Region(scrollArea.x + 25, fieldTop + painter.lineHeight + 5, scrollArea.width - 30, 0), this, false);
                                }
                                updateMenu();
                                repaint();
                                return;
                            }
                            textBox = chatbox.createTextBox("Yahoo ID", yahooFields[0], 30, 0, commands, this);
                            return;
                        case 1:
                            if (chatbox.directTextEditing) {
                                if (editing) {
                                    editing = false;
                                    yahooFields[1] = inputField.getText();
                                    maskPassword(yahooFields[1].length());
                                } else {
                                    editing = true;
                                    inputField = MultiTapTextField.obtain(yahooFields[1], 30, true, new Region(scrollArea.x + 25, fieldTop + painter.lineHeight + 5, scrollArea.width - 30, 0), this, false);
                                }
                                updateMenu();
                                repaint();
                                return;
                            }
                            textBox = chatbox.createTextBox("Yahoo Password", yahooFields[1], 30, TextField.PASSWORD, commands, this);
                            return;
                        case 2:
                            // The toggle stays local until Save copies it to
                            // chatbox.yahooAutoLogin.
                            yahooEnableLogin = !yahooEnableLogin;
                            updateEditCommand();
                            repaint();
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 2:
                // Opens the yahooFields form: it resets selection and scroll and masks that form's
                // password, because passwordMask is shared between both forms.
                mode = 1;
                fieldIndex = 0;
                scrollArea.y = loginArea.y;
                updateMenu();
                maskPassword(yahooFields[1].length());
                repaint();
                return;
            case 3:
                chatbox.display.setCurrent(new SettingsCanvas(chatbox, this));
                return;
            case 4:
                chatbox.display.setCurrent(new HelpCanvas(chatbox, this));
                return;
            case 5:
                // Exit asks first: id 8 quits and id 9 closes the alert.
                showAlert(0, "Chatbox", "Keluar dari Chatbox?", 8, 9);
                return;
            case 6:
                // chatbox.saveAccount is the flag the constructor loads into saveAccountData, so
                // Yahoo credentials are stored only when account saving is on and both fields are
                // filled. The enable flag is written first so that case 7 reads it back.
                chatbox.yahooAutoLogin = yahooEnableLogin;
                if (chatbox.saveAccount && !yahooFields[0].equals("") && !yahooFields[1].equals("")) {
                    chatbox.controller.setStatus(yahooFields[0], yahooFields[1], yahooEnableLogin);
                }
                // falls through: reload the stored Yahoo settings and return to the login form
            case 7:
                // Reloads yahooId and yahooPassword from chatbox, dropping any edits not stored
                // there.
                yahooFields[0] = chatbox.yahooId;
                yahooFields[1] = chatbox.yahooPassword;
                yahooEnableLogin = chatbox.yahooAutoLogin;
                mode = 0;
                fieldIndex = 0;
                // passwordMask is shared, so it is rebuilt from the Chatbox password when the form
                // returns.
                maskPassword(chatboxFields[1].length());
                updateMenu();
                scrollArea.y = loginArea.y;
                repaint();
                return;
            case 8:
                ((MIDlet) chatbox).notifyDestroyed();
                return;
            case 9:
                // Closes an alert. An error while connecting leaves previousMode at 2, which would
                // bring the loading screen back, so that case returns to the form.
                if (previousMode != 2) {
                    mode = previousMode;
                } else {
                    mode = 0;
                }
                menu.leftCommand = editItem;
                updateMenu();
                repaint();
                return;
            case 10:
                // Aborts a pending login and detaches this canvas as the connection's listener
                // before dropping it.
                if (connection != null) {
                    connection.cancel();
                    connection.listener = null;
                    connection = null;
                }
                mode = 0;
                updateMenu();
                repaint();
                return;
            case 11:
                try {
                    ((MIDlet) chatbox).platformRequest("http://portal.example/chatbox");
                    return;
                } catch (ConnectionNotFoundException ex) {
                    showAlert(1, "Chatbox", "Koneksi gagal", 9, -1);
                    return;
                }
            case 20:
                // Clear deletes one character per press and does nothing if no editor was ever
                // created.
                if (inputField != null) {
                    inputField.backspace();
                    repaint();
                    return;
                }
                return;
        }
    }
    
    /**
     * Handles OK and Cancel from the system TextBox opened in handle. Only OK writes back, into
     * the current mode's field at fieldIndex, and both give the display back to this canvas.
     * Example: mode 0 with fieldIndex 1 stores the password and rebuilds passwordMask from its
     * length.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(commands[0])) {
            if (mode == 0) {
                chatboxFields[fieldIndex] = textBox.getString();
                if (fieldIndex == 1) {
                    maskPassword(chatboxFields[fieldIndex].length());
                }
            } else if (mode == 1) {
                yahooFields[fieldIndex] = textBox.getString();
                if (fieldIndex == 1) {
                    maskPassword(yahooFields[fieldIndex].length());
                }
            }
        }
        chatbox.display.setCurrent(this);
    }
    
    /**
     * paint queues this through callSerially. In mode 2 the 70 ms sleep paces the loading
     * animation to at most about 14 frames a second, and the isShown check stops the repaint loop
     * once another screen holds the display.
     */
    public final void run() {
        if (mode == 2) {
            try {
                Thread.sleep(70L);
            } catch (InterruptedException e) {
            }
        }
        if (isShown()) {
            repaint();
        }
    }
    
    /**
     * After showNotice type 3 the connection's listener is the ChatCanvas, so this canvas only
     * needs the callbacks used while logging in; chat callbacks like this one are ignored.
     */
    public final void receiveMessage(String kind, String name, String status, String comment) {
    }
    
    public final void receivePrivateMessage(String kind, String name, String status, String comment) {
    }
    
    public final void confirmInvitation(String kind, String name, String status, String comment) {
    }
    
    public final void disconnected(String reason) {
        // From mode 0 the selection is kept; any other mode restarts the form at its first row.
        if (mode != 0) {
            mode = 0;
            fieldIndex = 0;
        }
        SessionManager.disconnect();
        updateMenu();
        repaint();
        // If a chat screen was created earlier, its commands are rebuilt through initCommands.
        if (chatScreen != null) {
            chatScreen.initCommands();
        }
        connection = null;
        // A null reason disconnects without an alert. Otherwise showAlert saves mode 0 as
        // previousMode, so closing the alert returns to the form.
        if (reason != null) {
            showAlert(1, "Chatbox", reason, 9, -1);
        }
    }
    
    public final void showError(String name) {
        // During connecting the saved previousMode is 2, so closing this alert with id 9 lands on
        // the form.
        showAlert(1, "Chatbox", name, 9, -1);
    }
    
    public final void showNotice(int type, String text) {
        // Type 3 hands the connection to a new ChatCanvas, which becomes its listener and takes
        // the display, with this canvas passed along to it. Other types only replace the loading
        // screen's text.
        if (type == 3) {
            chatScreen = new ChatCanvas(chatbox, connection, this);
            connection.listener = chatScreen;
            chatbox.display.setCurrent(chatScreen);
        } else if (loadingIndicator != null) {
            loadingIndicator.message = text;
        }
    }
    
    /**
     * Contact, group, file, search and presence events are not used by the login screen and are
     * ignored.
     */
    public final void confirmAddRequest(String reason) {
    }
    
    public final void confirmFileOffer(String context, String action, String name, int index) {
    }
    
    public final void updateGroup(String context, String action, String name, String detailArg, String status, boolean flag) {
    }
    
    public final void addSearchResult(String code) {
    }
    
    public final void updateGroupMember(String context, String name, int index) {
    }
    
    public final void groupChatRemoved(String code) {
    }
    
    public final void setListProperty(String kind, String name, String status) {
    }
    
    public final void updateContact(String kind, String name, String status) {
    }
    
    public final void invitationRejected(String kind) {
    }
    
    public final void receiveGroupMessage(String context, String actionText, String action, String target, String preview) {
    }
    
    public final void updatePresence(String type, String context, boolean flag, int id, int maxLength, String text) {
    }
    
    public final void setBlocked(String name, boolean flag) {
    }
    
    public final void handleContactEvent(ContactEvent event) {
    }
}
