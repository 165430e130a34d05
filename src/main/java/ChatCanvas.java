/*
 * Runs the main full-screen canvas after login. It paints a ticker header and a tab strip: the
 * Chatbox list is selection -2, the Yahoo list is -1, and each open conversation follows. Below
 * the strip it shows the selected list or chat, or a form, the alert (mode 19) or the loading
 * screen (mode 20). Keys go through keyPressed, soft-key and menu items through handle by Command2
 * id, and native TextBox or List commands through commandAction. Chatbox and Yahoo callbacks
 * update the two ChatListModel objects and the conversation histories, then call refresh.
 * pendingTarget, fieldValues and previousMode carry state from a prompt to the handle case that
 * finishes it.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main screen of Chatbox: draws the contact lists, the chat tabs and the
 * forms, and handles keys, menus and the Chatbox and Yahoo callbacks.
 */
public final class ChatCanvas extends Canvas implements ChatHandler, Runnable, EventListener, CommandListener {
    /**
     * Set to this in the constructor and handed out by getSelf.
     */
    private ChatCanvas self;
    /**
     * Screen shown again by disconnected and by the forced exit (9998); both then call its
     * disconnected method.
     */
    private LoginCanvas loginScreen;
    /**
     * Fetched lazily from LoadingScreen.getInstance in showLoading; paint draws it while mode is
     * 20.
     */
    private LoadingScreen loadingScreen;
    private Chatbox chatbox;
    /**
     * Created in the constructor with this canvas; the Take Picture item (81) calls its launch
     * method on a new thread.
     */
    private SnapshotLauncher snapshotLauncher;
    /**
     * Taken from chatbox. Other screens are opened with display.setCurrent, and paint schedules
     * run on it through callSerially.
     */
    private Display display;
    /**
     * Cached theme. paint swaps in chatbox.theme and recolours the command bar whenever
     * isCurrentTheme reports a change.
     */
    private Theme theme;
    /**
     * Screen size from chatbox; every area in the constructor is computed from width and height.
     */
    private int width;
    private int height;
    /**
     * Shared drawing helper; its lineHeight, rowHeight and fonts drive most of the layout
     * arithmetic in this class.
     */
    private ThemePainter painter;
    private TextLayout textLayout;
    /**
     * Soft-key and menu bar. keyPressed offers each mapped key to it before the canvas handles the
     * key, and initMenus registers this canvas as its listener.
     */
    private CommandBar commandBar;
    /**
     * Non-null while a native TextBox from chatbox.createTextBox is open; commandAction reads its
     * text, acts on it and sets the field back to null.
     */
    private TextBox textBox;
    /**
     * Native List used for list choices; on its OK command, commandAction copies the selected
     * index into contactChoices.count.
     */
    private List selectList;
    // 0 = main screen, 1..17 = forms (see enterMode), 19 = alert, 20 = loading
    private int mode;
    /**
     * Created in the constructor and only exposed through getAdLoader.
     */
    private AdLoader adLoader;
    /**
     * Fires ChatCanvasTickTask every 60 s; disconnected cancels it.
     */
    private Timer tickerTimer;
    /**
     * Non-null only while the header text is wider than the screen; setHeaderText creates or
     * cancels it, and releaseResources stops it.
     */
    private Timer scrollTimer;

    // ====================================================
    // Header / scrolling text
    // ====================================================
    private String headerText;
    /**
     * Horizontal position value for the header text: 2 when the text fits, the screen width when
     * scrolling starts. paint passes it to drawText in the region's height field.
     */
    private int headerScrollX;
    /**
     * Width of headerText in font 8, measured in setHeaderText and compared with width - 4 to
     * decide whether the header scrolls.
     */
    private int textWidth;
    /**
     * Top strip. Its scrollY, the font height plus 4, serves as its height when it is filled and
     * when listArea is placed below it.
     */
    private Region headerArea;
    /**
     * When true, paint redraws everything. When false in mode 0, it redraws only the header strip
     * and leaves the tabs, lists, chat and command bar as painted before. refresh sets it and
     * paint clears it.
     */
    private boolean fullRepaint = true;

    // ====================================================
    // Tabs and contact lists
    // ====================================================
    private int selection;
    /**
     * Tab index of the leftmost of the three tab slots, numbered like selection: -2 the Chatbox
     * list tab, -1 the Yahoo list tab, 0 and up an index into conversations. The key handlers keep
     * selection between listOffset and listOffset + 2.
     */
    private int listOffset;
    /**
     * Row holding the tab strip, 2 pixels below the header.
     */
    private Region listArea;
    /**
     * Arrow images beside the tab strip, loaded on first use in drawContactBar and dropped by
     * releaseResources; the next paint loads them again.
     */
    private Image arrowLeft;
    private Image arrowRight;
    /**
     * Chatbox server link; its presence field is the own Chatbox status shown on the Chatbox tab
     * and in outgoing sender names.
     */
    private ChatboxConnection connection;
    /**
     * Model for Chatbox contact lists, group chats and their histories; it is built with true, and
     * the Yahoo model with false.
     */
    private ChatListModel localContacts;
    /**
     * Where the Chatbox list is painted; drawContactBar moves its top to just under the status bar
     * and grows its scrollY by the same amount.
     */
    private Region localListArea;
    /**
     * Model for Yahoo groups, friends and chat histories, emptied by clearYahooState.
     */
    private ChatListModel yahooContacts;
    /**
     * Set by connectYahoo. Logout (items 1 and 3), yahooDisconnected and yahooLoginFailed close it
     * and set it back to null.
     */
    private YahooSession yahooSession;
    /**
     * Own Yahoo presence shown in the status bar on the Yahoo tab; connectYahoo, the Yahoo status
     * items and yahooLoggedIn update it.
     */
    private Presence me;
    // 0 = not logged in, 1 = connecting, 2 = logged in
    private int yahooState = 0;
    /**
     * Online contacts offered by the invite form (mode 7), indexed in step with fieldChecks;
     * emptied after the invitation is sent.
     */
    public Vector invitees;
    /**
     * Where the Yahoo list or its state text is painted; moved under the status bar in the same
     * way as localListArea.
     */
    private Region yahooListArea;

    // ====================================================
    // Menus
    // ====================================================
    private Command2[] mainMenu;
    /**
     * Menus for each kind of selected row. The int field after a menu is the index passed with it
     * to commandBar.setItems; menus without such a field are passed -1.
     */
    private Command2[] contactMenu;
    private int contactMenuIndex;
    private Command2[] sendMenu;
    private int sendMenuIndex;
    private Command2[] groupMenu;
    private int groupMenuIndex;
    private Command2[] groupChatMenu;
    private int groupChatMenuIndex;
    /**
     * Menus for the Yahoo tab, chosen by updateSoftKeys from yahooState and the type of the
     * selected row.
     */
    private Command2[] yahooLoginMenu;
    private Command2[] yahooMenu;
    private Command2[] yahooStatusMenu;
    private Command2[] yahooFriendItemMenu;
    private Command2[] yahooFriendMenu;
    private int yahooFriendMenuIndex;
    /**
     * Right soft key on both list tabs; its id 0 opens the exit question.
     */
    private Command2 logoutItem;
    private Command2 cancelItem;
    private Command2 saveItem;
    private Command2 editItem;
    /**
     * Menu for the Add Contact form opened on a contact list (mode 1); its second item (804) opens
     * the phonebook.
     */
    private Command2[] contactPickMenu;
    private Command2 addItem;
    private Command2 addSearchItem;
    private Command2 backItem;
    /**
     * Menus on chat tabs: chatMenu for a one-to-one Chatbox chat, conversationMenu for other
     * Chatbox tabs, and addToContactMenu or conversationMenuShort for Yahoo chats.
     */
    private Command2[] chatMenu;
    private int chatMenuIndex;
    private Command2[] conversationMenu;
    private Command2[] conversationMenuShort;
    private Command2[] addToContactMenu;
    private int conversationMenuShortIndex;
    private int addToContactMenuIndex;
    /**
     * Right soft key on chat tabs; its id 2 closes the current tab.
     */
    private Command2 closeItem;

    // ====================================================
    // Chat view
    // ====================================================
    private Region chatArea;
    /**
     * One ChatTab per open tab, created on the first addConversation. A tab's position in this
     * vector is its selection number.
     */
    private Vector conversations;
    /**
     * ChatTab at selection. refreshSelection sets it; closing a tab and leaving a chat by key 3
     * clear it.
     */
    private ChatTab currentConversation;
    /**
     * History of the current tab, taken from the model that matches the tab's source and kind.
     */
    private Conversation currentHistory;
    /**
     * Entry at selectedMessageIndex, read by measureMessage and scrollToSelection.
     */
    private ChatEntry currentMessage;
    /**
     * True after a tab is opened, cleared by the up and down keys. While it is true, an incoming
     * message for the open tab moves the selection to the newest entry.
     */
    private boolean autoScroll;
    /**
     * How many rows of painter.rowHeight fit the chat area; drawMessages recomputes it on every
     * draw.
     */
    private int visibleMessageCount;
    /**
     * Selected entry in the current history. -1 means none, which scrollToSelection treats as
     * keeping the view at the end.
     */
    private int selectedMessageIndex;
    /**
     * Pixels by which the selected entry is scrolled up when it is taller than the chat area; 0
     * otherwise.
     */
    private int messageOffset;
    /**
     * Height of the selected entry, set by measureMessage or while drawMessages draws it.
     */
    private int messageHeight;
    /**
     * Index of the first entry drawMessages draws.
     */
    private int firstVisibleMessage;

    // ====================================================
    // Forms
    // ====================================================
    private boolean cursorAtTop = true;
    /**
     * Form content area between the header bar and the command bar, built once in initListArea.
     */
    private Region fullArea;
    /**
     * Origin of the form content. drawForm draws from a copy, and moving its y up or down scrolls
     * the form.
     */
    private Region inputCursor;
    /**
     * Highest focusIndex the down key may reach in the current form; 0 means the form has a single
     * row.
     */
    private int fieldCount = 0;
    /**
     * Focused row of a form. In mode 0 it instead tells finishTextInput what the typed text is
     * for: 0 a message, 1 status text, 2 a new list, 3 a list rename, 4 a Yahoo friend, 5 a Yahoo
     * chat. In mode 10 it is the focused mood.
     */
    private int focusIndex = 0;
    /**
     * Total form content height. It is measured on the first drawForm after enterMode resets it to
     * 0, and sizes the scroll bar.
     */
    private int inputScroll = 0;
    /**
     * y just below the focused row in the last drawForm.
     */
    private int focusBottom;
    /**
     * The two text values of the current form. They also carry a send target (recipient and group
     * label), a Yahoo file offer (file name and sender) and an invitation's group id.
     */
    private String[] fieldValues = new String[2];
    /**
     * Checkbox states. Entry 0 serves single checkboxes; mode 7 uses one entry per invitee, after
     * which the array is replaced by a new two-entry one.
     */
    private boolean[] fieldChecks = new boolean[2];
    /**
     * Left soft key of the mood list; its id 161 applies the focused mood.
     */
    private Command2 selectItem;
    /**
     * Contact shown by the detail, move and block forms (modes 3 to 5).
     */
    private Presence editContact;
    /**
     * Contact list that the mode 1 form adds to.
     */
    private SortedEntryList editList;
    /**
     * List-name choices for select boxes. Its count field holds the chosen index, read by drawForm
     * and by the save and add items.
     */
    private ItemList contactChoices;
    /**
     * Dialog shown while mode is 19.
     */
    private AlertDialog alertDialog;
    /**
     * Mode saved by showLoading and showAlert. restoreMode returns to it, and addSearchResult
     * reads it to choose the result form.
     */
    private int previousMode;
    /**
     * Search results, emptied before each search and filled by addSearchResult.
     */
    private Vector searchResults;
    /**
     * Command sets for the native TextBox screens. commandAction tells them apart by reference, so
     * each array must keep its own Command objects.
     */
    private Command[] setStatusCommands;
    private Command[] createCommands;
    private Command[] renameCommands;
    private Command[] sendCommands;
    private Command[] messageCommands;
    private Command[] okCommands;
    private Command[] yahooIdCommands;
    private Command[] chatCommands;
    /**
     * In mode 4, the list index the contact had when the form opened. During list loading in
     * showNotice, the index of the next list to load. Both uses share this field.
     */
    private int selectedChoice;
    /**
     * Value that a prompt or menu item leaves for the handle case or text action that completes
     * it: a list id, a user name, a transfer or invitation id, or "I" or "Y" to route a taken
     * photo.
     */
    private String pendingTarget;
    /**
     * Schedules ChatCanvasResetTask 2 s after each status message; showStatusMessage cancels the
     * previous timer first.
     */
    private Timer statusTimer;
    /**
     * Short notice drawn in a box above the command bar on full repaints of mode 0.
     */
    private String statusMessage = null;
    /**
     * Copy of a contact made when a move is saved (802 in mode 4); contact event 30 adds this copy
     * to the target list when the user names match.
     */
    private Presence copiedContact;
    /**
     * Group chat being invited to, inspected, left or deleted.
     */
    private NameSet editedGroup;
    /**
     * Yahoo file offer waiting for its accept item (175).
     */
    private FileOffer pendingFileTransfer;
    /**
     * Soft keys while the in-canvas editor is open: 902 opens the emoticon picker, 900 ends typing
     * and 901 erases.
     */
    private Command2 smileyItem;
    private Command2 doneItem;
    private Command2 eraseItem;
    /**
     * In-canvas editor, obtained in startTextInput when chatbox.directTextEditing is set.
     */
    private MultiTapTextField multiTapField;
    /**
     * True while multiTapField receives keys; keyPressed and paint check it before anything else.
     */
    private boolean inTextInput;
    /**
     * y of the focused form row in the last drawForm; startTextInput places the editor just below
     * it.
     */
    private int cursorY;
    /**
     * Yahoo friend request waiting for an answer: 9997 accepts it and 190 rejects it.
     */
    private YahooEvent pendingRequest;
    /**
     * True from the logout item (1) until the next showError or disconnected.
     */
    private boolean logoutRequested;

    /**
     * Sizes every area from the screen size taken from chatbox. The Chatbox list tab is selected
     * first, and Yahoo logs in at once when chatbox.yahooAutoLogin is set and an id and a password
     * are stored.
     */
    public ChatCanvas(Chatbox chatbox, ChatboxConnection connection, LoginCanvas loginScreen) {
        setFullScreenMode(true);
        this.chatbox = chatbox;
        this.connection = connection;
        this.loginScreen = loginScreen;
        self = this;
        display = chatbox.display;
        width = chatbox.screenWidth;
        height = chatbox.screenHeight;
        theme = chatbox.theme;
        painter = ThemePainter.getInstance();
        textLayout = TextLayout.getInstance();
        snapshotLauncher = new SnapshotLauncher(this);
        mode = 0;
        // Both start at -2, so the Chatbox list tab is selected and shown in the leftmost slot.
        listOffset = -2;
        selection = -2;
        localContacts = new ChatListModel(true);
        yahooContacts = new ChatListModel(false);
        me = new Presence("me@yahoo.com", "Aku");
        me.message = "Not Connected";
        inTextInput = false;
        // Header height is the height of font 8 plus 4 pixels.
        headerArea = new Region(0, 0, width, TextLayout.fontHeight(8) + 4);
        // initMenus must run after localContacts exists, because it ends with updateSoftKeys,
        // which reads localContacts. initListArea and the areas below need commandBar for its bar
        // height.
        initMenus();
        initCommands();
        initListArea();
        listArea = new Region(0, headerArea.scrollY + 2, width);
        // The three content areas start with the same geometry, 20 pixels below the tab row and
        // ending 2 pixels above the command bar. drawContactBar later moves each top to just below
        // the status bar.
        localListArea = new Region(0, listArea.y + 20, width, height - commandBar.getBarHeight() - 22 - listArea.y);
        yahooListArea = new Region(0, listArea.y + 20, width, height - commandBar.getBarHeight() - 22 - listArea.y);
        chatArea = new Region(0, listArea.y + 20, width, height - commandBar.getBarHeight() - 22 - listArea.y);
        // Form origin; enterMode resets its position each time a form opens.
        inputCursor = new Region(5, painter.lineHeight + 6, width - 15, 0, 4);
        // Auto login needs both a stored id and a stored password; equals("") tests for empty
        // values.
        if (chatbox.yahooAutoLogin && !chatbox.yahooId.equals("") && !chatbox.yahooPassword.equals("")) {
            connectYahoo(chatbox.yahooId, chatbox.yahooPassword);
        }
        adLoader = new AdLoader(chatbox, this);
        tickerTimer = new Timer();
        // The ticker task first runs after 60 s and then every 60 s, until disconnected cancels
        // it.
        tickerTimer.scheduleAtFixedRate(new ChatCanvasTickTask(this), 60000L, 60000L);
    }

    /**
     * Builds every menu once. The Command2 ids are the cases of handle, and updateSoftKeys later
     * chooses which array the command bar shows.
     */
    private void initMenus() {
        commandBar = new CommandBar(width, height, theme.backColor, theme.highlightColor, theme.textColor);
        logoutItem = new Command2(0, "Logout");
        closeItem = new Command2(2, "Close");
        cancelItem = new Command2(9, "Cancel");
        mainMenu = new Command2[7];
        Command2[] setStatusItems = new Command2[5];
        setStatusItems[0] = new Command2(11, "Available");
        setStatusItems[1] = new Command2(12, "Not Available");
        setStatusItems[2] = new Command2(13, "Discreet");
        setStatusItems[3] = new Command2(14, "Set Mood");
        setStatusItems[4] = new Command2(15, "Custom Status");
        mainMenu[0] = new SubMenu(10, "Set Status", setStatusItems, 2);
        mainMenu[1] = new Command2(20, "Create Contact List");
        mainMenu[2] = new Command2(30, "Search User");
        mainMenu[3] = new Command2(40, "All Chat Histories");
        mainMenu[4] = new Command2(50, "Setting");
        mainMenu[5] = new Command2(60, "Help");
        mainMenu[6] = new Command2(62, "Minimize");
        contactMenu = new Command2[8];
        contactMenuIndex = 0;
        Command2[] contactSubItems = new Command2[4];
        contactSubItems[0] = new Command2(71, "Add Contact");
        contactSubItems[1] = new Command2(72, "Send Message");
        contactSubItems[2] = new Command2(73, "Rename");
        contactSubItems[3] = new Command2(74, "Delete");
        contactMenu[0] = new SubMenu(70, "Contact List", contactSubItems);
        // Contact-list menu: its own submenu followed by all seven shared items, 1 + 7 = 8
        // entries.
        System.arraycopy(mainMenu, 0, contactMenu, 1, mainMenu.length);
        sendMenu = new Command2[9];
        sendMenuIndex = 1;
        Command2[] sendSubItems = new Command2[2];
        sendSubItems[0] = new Command2(81, "Take Picture");
        sendSubItems[1] = new Command2(82, "From File");
        Command2[] contactDetailItems = new Command2[5];
        contactDetailItems[0] = new Command2(91, "Detail");
        contactDetailItems[1] = new Command2(92, "Move To");
        contactDetailItems[2] = new Command2(93, "Chat History");
        contactDetailItems[3] = new Command2(94, "Block Contact");
        contactDetailItems[4] = new Command2(95, "Delete");
        sendMenu[0] = new SubMenu(80, "Send", sendSubItems);
        sendMenu[1] = new SubMenu(90, "Contact", contactDetailItems);
        // Contact menu: the Send and Contact submenus, then the seven shared items, 9 entries;
        // sendMenuIndex 1 is the Contact submenu.
        System.arraycopy(mainMenu, 0, sendMenu, 2, mainMenu.length);
        groupMenu = new Command2[8];
        groupMenuIndex = 0;
        Command2[] groupSubItems = new Command2[2];
        groupSubItems[0] = new Command2(101, "Create Group");
        groupSubItems[1] = new Command2(103, "Search Group");
        groupMenu[0] = new SubMenu(100, "Group", groupSubItems);
        // Group header menu and group chat menu, each with its submenu in front of the seven
        // shared items.
        System.arraycopy(mainMenu, 0, groupMenu, 1, mainMenu.length);
        groupChatMenu = new Command2[8];
        groupChatMenuIndex = 1;
        Command2[] groupChatSubItems = new Command2[5];
        groupChatSubItems[0] = new Command2(111, "Invite To Join");
        groupChatSubItems[1] = new Command2(112, "Detail");
        groupChatSubItems[2] = new Command2(117, "Chat History");
        groupChatSubItems[3] = new Command2(113, "Leave Group");
        groupChatSubItems[4] = new Command2(114, "Delete Group");
        groupChatMenu[0] = new SubMenu(110, "Group", groupChatSubItems);
        System.arraycopy(mainMenu, 0, groupChatMenu, 1, mainMenu.length);
        yahooMenu = new Command2[4];
        // The Yahoo menus reuse only shared items 3 to 6 (histories, settings, help, minimize) and
        // leave out the Chatbox status and contact-list items.
        System.arraycopy(mainMenu, 3, yahooMenu, 0, 4);
        yahooLoginMenu = new Command2[5];
        yahooLoginMenu[0] = new Command2(120, "Yahoo! Login");
        // Shown before a Yahoo login: the login item, then those four.
        System.arraycopy(yahooMenu, 0, yahooLoginMenu, 1, yahooMenu.length);
        yahooStatusMenu = new Command2[7];
        Command2[] yahooStatusSubItems = new Command2[5];
        yahooStatusSubItems[0] = new Command2(131, "Available");
        yahooStatusSubItems[1] = new Command2(132, "Busy");
        yahooStatusSubItems[2] = new Command2(133, "Be Right Back");
        yahooStatusSubItems[3] = new Command2(134, "Invisible");
        yahooStatusSubItems[4] = new Command2(135, "New Status Message");
        yahooStatusMenu[0] = new Command2(191, "Chat with...");
        yahooStatusMenu[1] = new SubMenu(130, "Set Status", yahooStatusSubItems);
        yahooStatusMenu[2] = new Command2(140, "Create Group");
        // Logged-in Yahoo menu: chat, status submenu and create group, then the four shared items,
        // 7 entries.
        System.arraycopy(yahooMenu, 0, yahooStatusMenu, 3, yahooMenu.length);
        yahooFriendMenu = new Command2[8];
        yahooFriendMenuIndex = 0;
        Command2[] friendSubItems = new Command2[2];
        friendSubItems[0] = new Command2(172, "Chat History");
        friendSubItems[1] = new Command2(173, "Delete");
        yahooFriendMenu[0] = new SubMenu(170, "Friend", friendSubItems);
        // Both friend menus put one entry in front of the seven logged-in items, 8 each.
        System.arraycopy(yahooStatusMenu, 0, yahooFriendMenu, 1, yahooStatusMenu.length);
        yahooFriendItemMenu = new Command2[8];
        yahooFriendItemMenu[0] = new Command2(151, "Add Friend");
        System.arraycopy(yahooStatusMenu, 0, yahooFriendItemMenu, 1, yahooStatusMenu.length);
        selectItem = new Command2(161, "Select");
        chatMenu = new Command2[8];
        chatMenuIndex = 3;
        chatMenu[0] = new Command2(180, "Call");
        // This Send submenu reuses sendSubItems, so ids 81 and 82 behave the same from the contact
        // list and from a chat.
        chatMenu[1] = new SubMenu(80, "Send", sendSubItems);
        chatMenu[2] = new Command2(181, "Save Conversation");
        chatMenu[3] = new Command2(182, "Chat History");
        // chatMenu holds Call, Send, Save, History and the four shared items; chatMenuIndex 3 is
        // Chat History.
        System.arraycopy(yahooMenu, 0, chatMenu, 4, yahooMenu.length);
        conversationMenuShort = new Command2[6];
        conversationMenuShortIndex = 1;
        // Entries 2 to 7 of chatMenu: Save Conversation, Chat History and the four shared items,
        // with no Call and no Send.
        System.arraycopy(chatMenu, 2, conversationMenuShort, 0, conversationMenuShort.length);
        addToContactMenu = new Command2[7];
        addToContactMenuIndex = 2;
        addToContactMenu[0] = new Command2(192, "Add To Contact List");
        // Add To Contact List in front of those six, 7 entries.
        System.arraycopy(conversationMenuShort, 0, addToContactMenu, 1, conversationMenuShort.length);
        conversationMenu = new Command2[6];
        // Entries 1 to 6 of chatMenu: Send, Save Conversation, Chat History and the first three
        // shared Yahoo items, so it holds no Call and no Minimize.
        System.arraycopy(chatMenu, 1, conversationMenu, 0, conversationMenu.length);
        contactPickMenu = new Command2[2];
        contactPickMenu[0] = new Command2(803, "Add");
        contactPickMenu[1] = new Command2(804, "Open Phonebook");
        // addItem shares id 803 with contactPickMenu[0]. enterMode relabels saveItem (802) and
        // editItem (801) for each form.
        addItem = new Command2(803, "Add");
        saveItem = new Command2(802, "Add");
        editItem = new Command2(801, "Edit");
        addSearchItem = new Command2(805, "Add");
        backItem = new Command2(806, "Back");
        doneItem = new Command2(900, "Done");
        eraseItem = new Command2(901, "Erase");
        smileyItem = new Command2(902, "Smiley");
        // Registers this canvas with the command bar, then sets the first keys for the Chatbox
        // tab.
        commandBar.listener = this;
        updateSoftKeys();
    }

    /**
     * Command types 4 and 2 are Command.OK and Command.BACK. commandAction compares these commands
     * by reference, never by label.
     */
    final void initCommands() {
        setStatusCommands = new Command[2];
        setStatusCommands[0] = new Command("Set", 4, 1);
        setStatusCommands[1] = new Command("Cancel", 2, 1);
        createCommands = new Command[2];
        createCommands[0] = new Command("Create", 4, 1);
        createCommands[1] = new Command("Cancel", 2, 1);
        renameCommands = new Command[2];
        renameCommands[0] = new Command("Set", 4, 1);
        renameCommands[1] = new Command("Cancel", 2, 1);
        sendCommands = new Command[3];
        sendCommands[0] = new Command("Send", 4, 1);
        // Add Smiley is a second OK-type command with priority 2. commandAction checks it first
        // and opens the emoticon picker without closing the TextBox.
        sendCommands[1] = new Command("Add Smiley", 4, 2);
        sendCommands[2] = new Command("Cancel", 2, 1);
        messageCommands = new Command[2];
        messageCommands[0] = new Command("Send", 4, 1);
        messageCommands[1] = new Command("Cancel", 2, 1);
        okCommands = new Command[2];
        okCommands[0] = new Command("OK", 4, 1);
        okCommands[1] = new Command("Cancel", 2, 1);
        yahooIdCommands = new Command[2];
        yahooIdCommands[0] = new Command("OK", 4, 1);
        yahooIdCommands[1] = new Command("Cancel", 2, 1);
        chatCommands = new Command[2];
        chatCommands[0] = new Command("Chat", 4, 1);
        chatCommands[1] = new Command("Cancel", 2, 1);
    }

    /**
     * Receives captured photo bytes, or null when nothing was captured, and always returns the
     * display to this canvas. pendingTarget "I", set by the Take Picture item for Chatbox targets,
     * sends through the Chatbox connection (mediaType 1); any other value sends through Yahoo (0).
     */
    public final void sendPhoto(byte[] data) {
        if (data != null) {
            sendFile(pendingTarget.equals("I") ? 1 : 0, "foto.jpg", "image/jpeg", data);
        }
        display.setCurrent(this);
    }

    /**
     * Chooses the command bar contents from inTextInput, mode, the selected tab and the type of
     * the selected row. The bar keeps whatever was set last, so this must run after any change to
     * these.
     */
    private void updateSoftKeys() {
        if (inTextInput) {
            // Smiley is offered only while typing in an open chat tab.
            if (mode == 0 && selection >= 0) {
                commandBar.setSingleItem(smileyItem);
            } else {
                commandBar.setSingleItem(null);
            }
            if (mode == 0) {
                // The left key's label follows the action finishTextInput will take for
                // focusIndex; focus 4 keeps the previous label.
                switch (focusIndex) {
                    case 0:
                        doneItem.label = "Send";
                        break;
                    case 1:
                    case 3:
                        doneItem.label = "Set";
                        break;
                    case 2:
                        doneItem.label = "Create";
                        break;
                    case 5:
                        doneItem.label = "Chat";
                        break;
                    default:
                        break;
                }
            } else {
                doneItem.label = "Done";
            }
            // Done (900) ends typing and Erase (901) deletes a character.
            commandBar.leftCommand = doneItem;
            commandBar.rightCommand = eraseItem;
            return;
        }
        if (mode == 0) {
            switch (selection) {
                // Chatbox list tab: the menu follows the selected row. selectedIndex -1 means no
                // row is selected, and "AC" and "G" are the section header rows.
                case -2:
                    if (localContacts.selectedIndex == -1) {
                        commandBar.setItems(mainMenu, -1);
                    } else if (localContacts.selectedItem instanceof String) {
                        if (localContacts.selectedItem.equals("AC")) {
                            commandBar.setItems(mainMenu, -1);
                        } else if (localContacts.selectedItem.equals("G")) {
                            commandBar.setItems(groupMenu, groupMenuIndex);
                        }
                    } else if (localContacts.selectedItem instanceof SortedEntryList) {
                        commandBar.setItems(contactMenu, contactMenuIndex);
                    } else if (localContacts.selectedItem instanceof Presence) {
                        commandBar.setItems(sendMenu, sendMenuIndex);
                    } else if (localContacts.selectedItem instanceof NameSet) {
                        commandBar.setItems(groupChatMenu, groupChatMenuIndex);
                    }
                    commandBar.leftCommand = null;
                    commandBar.rightCommand = logoutItem;
                    return;
                // Yahoo tab: the login menu while yahooState is 0, a reduced menu while connecting
                // (1), then one chosen by the selected row once logged in.
                case -1:
                    if (yahooState == 0) {
                        commandBar.setItems(yahooLoginMenu, -1);
                    } else if (yahooState == 1) {
                        commandBar.setItems(yahooMenu, -1);
                    } else if (yahooContacts.selectedIndex == -1) {
                        commandBar.setItems(yahooStatusMenu, -1);
                    } else if (yahooContacts.selectedItem instanceof String) {
                        commandBar.setItems(yahooStatusMenu, -1);
                    } else if (yahooContacts.selectedItem instanceof SortedEntryList) {
                        commandBar.setItems(yahooFriendItemMenu, -1);
                    } else if (yahooContacts.selectedItem instanceof Presence) {
                        commandBar.setItems(yahooFriendMenu, yahooFriendMenuIndex);
                    }
                    commandBar.leftCommand = null;
                    commandBar.rightCommand = logoutItem;
                    return;
                default:
                    // Chat tabs: Chatbox tabs by kind, Yahoo tabs by whether the id is in any
                    // Yahoo group; when it is in none, "Add To Contact List" is offered.
                    if (selection >= 0) {
                        if (currentConversation.source == 0) {
                            if (currentConversation.kind == 0) {
                                commandBar.setItems(chatMenu, chatMenuIndex);
                            } else {
                                commandBar.setItems(conversationMenu, -1);
                            }
                        } else if (currentConversation.source == 1) {
                            if (yahooContacts.findContactInGroups(currentConversation.id) == null) {
                                commandBar.setItems(addToContactMenu, addToContactMenuIndex);
                            } else {
                                commandBar.setItems(conversationMenuShort, conversationMenuShortIndex);
                            }
                        }
                        commandBar.leftCommand = null;
                        commandBar.rightCommand = closeItem;
                        return;
                    }
                    break;
            }
        } else {
            // Loading screen: only a Cancel key, id 99, which cancels the pending request.
            if (mode == 20) {
                commandBar.setSingleItem(null);
                commandBar.leftCommand = null;
                commandBar.rightCommand = new Command2(99, "Cancel");
                return;
            }
            // Mood list: Select (161) and Cancel.
            if (mode == 10) {
                commandBar.setSingleItem(null);
                commandBar.leftCommand = selectItem;
                commandBar.rightCommand = cancelItem;
                return;
            }
            // Add Contact on a contact list (mode 1) shows the picker menu; elsewhere (mode 2) a
            // single Add item. Group detail (mode 9) has no save item.
            if (mode == 1) {
                commandBar.setItems(contactPickMenu, -1);
                commandBar.leftCommand = editItem;
                commandBar.rightCommand = cancelItem;
                return;
            }
            if (mode == 2) {
                commandBar.setSingleItem(addItem);
                commandBar.leftCommand = editItem;
                commandBar.rightCommand = cancelItem;
                return;
            }
            if (mode == 9) {
                commandBar.setSingleItem(null);
                commandBar.leftCommand = editItem;
                commandBar.rightCommand = cancelItem;
                return;
            }
            // Search results: the left key is Add or Join only when there are results, and the
            // right key is Back (806).
            if (mode == 14 || mode == 12) {
                commandBar.setSingleItem(null);
                if (searchResults != null && searchResults.size() != 0) {
                    commandBar.leftCommand = addSearchItem;
                } else {
                    commandBar.leftCommand = null;
                }
                commandBar.rightCommand = backItem;
                return;
            }
            // The remaining forms share Save (802), Edit (801) and Cancel (9). Mode 19 matches no
            // branch here; showAlert hands commandBar to the alert instead.
            if (isFormMode(mode)) {
                commandBar.setSingleItem(saveItem);
                commandBar.leftCommand = editItem;
                commandBar.rightCommand = cancelItem;
            }
        }
    }

    /**
     * Loads the tab at selection and its history, selects the newest entry and scrolls to it, then
     * updates the keys and repaints. Callers set selection and listOffset first.
     */
    private void refreshSelection() {
        if (selection >= 0) {
            autoScroll = true;
            selectedMessageIndex = -1;
            messageOffset = 0;
            messageHeight = 0;
            currentConversation = (ChatTab) conversations.elementAt(selection);
            if (currentConversation != null) {
                if (currentConversation.source == 0) {
                    // Private chats (kind 2) are looked up by the tab's label and id; other
                    // Chatbox tabs by id only.
                    if (currentConversation.kind == 2) {
                        currentHistory = localContacts.getMemberItem(currentConversation.label, currentConversation.id);
                    } else {
                        currentHistory = localContacts.getChatItem(currentConversation.id);
                    }
                } else if (currentConversation.source == 1) {
                    currentHistory = yahooContacts.getChatItem(currentConversation.id);
                }
            }
            // A newest entry taller than the area is scrolled so its bottom shows. With
            // messageHeight 150 and chatArea.scrollY 100, messageOffset becomes 50 and that entry
            // becomes the first drawn. File (3) and notice (4) entries are not measured here.
            if (currentHistory != null && currentHistory.getPartCount() > 0) {
                messageOffset = 0;
                selectedMessageIndex = currentHistory.getPartCount() - 1;
                currentMessage = currentHistory.getPart(selectedMessageIndex);
                if (currentMessage.type != 4 && currentMessage.type != 3) {
                    messageHeight = measureMessage();
                    if (messageHeight > chatArea.scrollY) {
                        messageOffset = messageHeight - chatArea.scrollY;
                        firstVisibleMessage = selectedMessageIndex;
                    }
                }
                scrollToSelection();
            }
        }
        updateSoftKeys();
        refresh();
    }

    /**
     * Builds fullArea on the first call only; later calls keep it.
     */
    private void initListArea() {
        if (fullArea == null) {
            fullArea = new Region(0, painter.lineHeight + 6, width, height - painter.lineHeight - 6 - commandBar.getBarHeight());
        }
    }

    /**
     * Modes 1 to 17 are forms; 0 is the main screen, 19 the alert and 20 the loading screen.
     */
    private static boolean isFormMode(int mode) {
        return mode >= 1 && mode <= 17;
    }

    /**
     * Plays chatbox.alertSound and vibrates, each only when enabled in chatbox.
     */
    private void notifyAlerts() {
        if (chatbox.soundAlert) {
            chatbox.playSound(chatbox.alertSound);
        }
        if (chatbox.vibrateAlert) {
            chatbox.vibrate();
        }
    }

    /**
     * Prefills both form text fields. Items 96 and 805 call it before enterMode(2), which leaves
     * fieldValues alone for mode 2, so the User ID arrives filled in.
     */
    public final void setFieldValues(String first, String second) {
        fieldValues[0] = first;
        fieldValues[1] = second;
    }

    /**
     * Shows the loading screen before sending. The Chatbox path ends it in
     * handleContactEvent(null), the Yahoo path once the upload is done. A Yahoo failure shows an
     * alert that returns to the screen before the upload.
     */
    public final void sendFile(int mediaType, String filename, String mimeType, byte[] data) {
        showLoading("Sending File...");
        if (mediaType == 1) {
            // fieldValues[0] holds the recipient set by the Send items.
            connection.sendFile(fieldValues[0], mimeType, data);
            return;
        }
        if (mediaType == 0) {
            try {
                yahooSession.sendFile(fieldValues[0], new ByteArrayInputStream(data), filename, "");
                // For Yahoo the send is complete here, so the loading screen ends with the success
                // notice.
                handleContactEvent(null);
                return;
            } catch (Exception e) {
                showAlert(1, "Yahoo", "Gagal mengirimkan file", 9999, -1);
                return;
            }
        }
    }

    /**
     * Opens a form: it resets focus, form origin and scroll, sets fieldCount, field defaults and
     * key labels per mode, then updates the keys and repaints. Codes outside 1 to 17 are ignored.
     */
    private void enterMode(int modeCode) {
        if (!isFormMode(modeCode)) {
            return;
        }
        // mode is set before the switch, so the branches that cannot open a form (4 without a
        // current list, 7 without invitees) set it back to 0.
        mode = modeCode;
        focusIndex = 0;
        inputCursor.x = 5;
        inputCursor.y = fullArea.y;
        inputCursor.width = fullArea.width - 15;
        inputCursor.scrollY = 0;
        inputScroll = 0;
        cursorAtTop = true;
        switch (modeCode) {
            case 1:
            case 2:
                // Both Add Contact forms need at least one contact list; the alert is shown and
                // the form keys are never set.
                if (localContacts.getGroupCount() == 0) {
                    showAlert(1, "Chatbox", "Kamu harus membuat Contact List terlebih dahulu sebelum menambahkan Contact", 9999,
                            -1);
                    return;
                }
                // fieldCount 1 gives User ID and Alias; mode 2 adds the list select box, so its
                // count is 2. Mode 1 clears both fields, while mode 2 keeps values a caller set
                // with setFieldValues.
                if (modeCode == 1) {
                    fieldCount = 1;
                    editList = (SortedEntryList) localContacts.selectedItem;
                    fieldValues[0] = "";
                    fieldValues[1] = "";
                } else {
                    fieldCount = 2;
                    buildChoices(0, null);
                }
                editItem.label = "Edit";
                break;
            case 3:
                // One field, the alias, prefilled with the current display name; Save (802)
                // renames only when the text differs.
                fieldCount = 0;
                editContact = (Presence) localContacts.selectedItem;
                saveItem.label = "Save";
                editItem.label = "Edit";
                fieldValues[0] = editContact.displayName;
                break;
            case 4:
                {
                    SortedEntryList currentGroup;
                    // The select box starts on the contact's current list, and selectedChoice
                    // keeps that index so Save can tell whether another list was picked. With the
                    // contact in list 1, count and selectedChoice are both 1; choosing list 3 sets
                    // count to 3, and Save moves the contact from groups[1] to groups[3].
                    if ((currentGroup = localContacts.currentGroup()) != null) {
                        buildChoices(0, currentGroup.key);
                        selectedChoice = contactChoices.count;
                        cursorAtTop = true;
                        fieldCount = 0;
                        editContact = (Presence) localContacts.selectedItem;
                        saveItem.label = "Save";
                        editItem.label = "Select";
                        break;
                    }
                    mode = 0;
                    break;
                }
            case 5:
                fieldCount = 0;
                editContact = (Presence) localContacts.selectedItem;
                saveItem.label = "Save";
                // The Edit key toggles the checkbox and is labelled by its current state.
                editItem.label = editContact.blocked ? "Uncheck" : "Check";
                fieldChecks[0] = editContact.blocked;
                break;
            case 6:
                fieldCount = 1;
                fieldValues[0] = "";
                fieldValues[1] = "Selamat datang";
                saveItem.label = "Create";
                editItem.label = "Edit";
                break;
            case 7:
                // Focus 0 is the invite message and focus i is the checkbox of invitee i - 1, so
                // fieldCount equals the number of invitees. With three online contacts, focus runs
                // 0..3 over a new three-entry fieldChecks.
                invitees = localContacts.collectContacts();
                if (invitees.size() == 0) {
                    mode = 0;
                    showAlert(1, "Chatbox", "Kamu tidak mempunyai teman yang sedang online untuk diundang", 9999, -1);
                    return;
                }
                fieldCount = invitees.size();
                fieldChecks = new boolean[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    fieldChecks[i] = false;
                }
                fieldValues[0] = "Ikutan yuk";
                saveItem.label = "Invite";
                editItem.label = "Edit";
                break;
            case 8:
                fieldCount = 1;
                // The nickname defaults to the own display name. The group id in fieldValues[0] is
                // left as the caller set it (104 or 805).
                fieldValues[1] = connection.presence.displayName;
                saveItem.label = "Join";
                editItem.label = "Edit";
                break;
            case 9:
                // drawForm sets fieldCount from the member count.
                editedGroup = (NameSet) localContacts.selectedItem;
                editItem.label = "Chat";
                break;
            case 10:
                // The mood list scrolls to the current mood: focusIndex starts there and
                // cursorAtTop is false. fieldCount 10 allows moods 0 to 10, the 11 rows drawForm
                // draws.
                cursorAtTop = false;
                focusIndex = connection.presence.mood;
                fieldCount = 10;
                break;
            case 11:
                fieldCount = 1;
                fieldValues[0] = "";
                fieldValues[1] = "";
                saveItem.label = "Search";
                editItem.label = "Edit";
                break;
            case 12:
                // Result forms label the left key Add or Join when results exist.
                if (searchResults != null && searchResults.size() != 0) {
                    addSearchItem.label = "Add";
                    break;
                }
                commandBar.leftCommand = null;
                break;
            case 13:
                fieldCount = 1;
                fieldValues[0] = "";
                fieldValues[1] = "";
                saveItem.label = "Search";
                editItem.label = "Edit";
                break;
            case 14:
                if (searchResults != null && searchResults.size() != 0) {
                    addSearchItem.label = "Join";
                    break;
                }
                commandBar.leftCommand = null;
                break;
            case 15:
                fieldCount = 1;
                // Prefilled from the stored Yahoo account.
                fieldValues[0] = chatbox.yahooId;
                fieldValues[1] = chatbox.yahooPassword;
                saveItem.label = "Login";
                editItem.label = "Edit";
                break;
            case 16:
                fieldCount = 1;
                // Select box over the Yahoo group names.
                buildChoices(1, null);
                saveItem.label = "Add";
                editItem.label = "Edit";
                break;
            case 17:
                fieldCount = 1;
                fieldValues[0] = "";
                fieldChecks[0] = false;
                saveItem.label = "Set";
                editItem.label = "Edit";
                break;
            default:
                break;
        }
        updateSoftKeys();
        refresh();
    }

    /**
     * Builds contactChoices from the list names of the local (0) or Yahoo (1) model, each Token
     * valued by its position. The default is the last name equal to defaultName, or 0 when none
     * matches or defaultName is null. With no names, contactChoices becomes null.
     */
    private void buildChoices(int source, String defaultName) {
        String[] groupNames = null;
        if (source == 0) {
            groupNames = localContacts.groupNames();
        } else if (source == 1) {
            groupNames = yahooContacts.groupNames();
        }
        if (groupNames == null) {
            contactChoices = null;
            return;
        }
        Token[] tokens = new Token[groupNames.length];
        int defaultIndex = 0;
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = new Token(groupNames[i], i);
            if (defaultName != null && defaultName.equals(groupNames[i])) {
                defaultIndex = i;
            }
        }
        contactChoices = new ItemList(tokens, defaultIndex);
    }

    /**
     * Paints the tab strip and the status bar under it, then moves the active list or chat area to
     * start just below the status bar. Three tab slots are shown, starting at listOffset, and
     * unselected tabs are painted before the selected one.
     */
    private void drawContactBar(Graphics graphics) {
        Enumeration elements = null;
        Region mainBar = new Region();
        Region labelArea = new Region();
        Region statusBar = new Region();
        Region statusTextArea = new Region();
        String label = "";
        // Tab height: one text line plus 8.
        int tabHeight = painter.lineHeight + 8;
        int tabCount = 0;
        if (conversations != null) {
            tabCount = conversations.size();
        }
        try {
            // Each image is loaded once; a loading failure is ignored here.
            if (arrowLeft == null) {
                arrowLeft = Image.createImage("/graphics/arrowleft.png");
            }
            if (arrowRight == null) {
                arrowRight = Image.createImage("/graphics/arrowright.png");
            }
        } catch (Exception e) {}
        if (conversations != null && (tabCount = conversations.size()) > 0) {
            elements = conversations.elements();
        }
        // Arrows appear only with more than three tabs (two list tabs plus the conversations).
        // Left shows when listOffset is past -2, right when a tab lies beyond the third slot: with
        // three conversations and listOffset -2, -2 + 3 < 3, so the right arrow shows. Anchors 20
        // and 24 are TOP|LEFT and TOP|RIGHT.
        if (tabCount + 2 > 3) {
            if (listOffset > -2) {
                graphics.drawImage(arrowLeft, listArea.x, listArea.y + 10, 20);
            }
            if (listOffset + 3 < tabCount) {
                graphics.drawImage(arrowRight, listArea.x + listArea.width, listArea.y + 10, 24);
            }
        }
        mainBar.copyFrom(listArea);
        mainBar.x = listArea.x + arrowLeft.getWidth();
        mainBar.width = listArea.width - arrowLeft.getWidth() * 2;
        mainBar.y = listArea.y + 5;
        // Three slots with 3-pixel gaps: a 210-pixel bar gives (210 - 6) / 3 = 68 per tab.
        int tabWidth = (mainBar.width - 6) / 3;
        labelArea.copyFrom(mainBar);
        labelArea.x = mainBar.x + 5 + 2;
        labelArea.width = tabWidth - 4;
        labelArea.y += 3;
        // With no conversation two slots are drawn; with one, three.
        int visibleTabs = 3;
        if (tabCount < 2) {
            visibleTabs = tabCount + 2;
        }
        int tabIndex = listOffset;
        int tabX = mainBar.x;
        ChatTab tab = null;
        // Positions tab on the conversation for the first conversation slot. For listOffset 0 and
        // up, the loop takes listOffset + 1 elements. For -1 the first element is taken and the
        // Yahoo slot does not advance. For -2, tab stays null and the advance after the Chatbox
        // slot fetches element 0.
        if (elements != null) {
            if (listOffset == -1 && elements.hasMoreElements()) {
                tab = (ChatTab) elements.nextElement();
            } else {
                for (int i = 0; elements.hasMoreElements() && i <= listOffset; i++) {
                    tab = (ChatTab) elements.nextElement();
                }
            }
        }
        int selectedX = 0;
        int selectedWidth = 0;
        String selectedLabel = "";
        for (int i = 0; i < visibleTabs; i++) {
            if (tabIndex == -2) {
                label = "Chatbox";
            } else if (tabIndex == -1) {
                label = "Yahoo";
            } else if (tab != null) {
                label = tab.label;
            }
            int labelWidth = painter.boldFont.stringWidth(label);
            if (tabIndex == selection) {
                // The selected tab is drawn last, widened for long labels
                if (labelWidth < labelArea.width) {
                    selectedWidth = tabWidth;
                    selectedX = tabX;
                } else {
                    if (labelWidth < (tabWidth * 3 >> 1) - 4) {
                        selectedWidth = labelWidth + 4;
                    } else {
                        selectedWidth = (tabWidth * 3 >> 1) + 4;
                    }
                    if (i == 0) {
                        selectedX = tabX;
                    } else if (i == 1) {
                        selectedX = tabX - (selectedWidth - tabWidth >> 1);
                    } else {
                        selectedX = tabX - (selectedWidth - tabWidth);
                    }
                }
                selectedLabel = label;
            } else {
                // Unselected tabs use fixed grey colours with a grey gradient; anchor 17 is
                // TOP|HCENTER.
                graphics.setColor(13421772);
                int labelColor = 6710886;
                int gradientTop = 15658734;
                int gradientBottom = 13421772;
                graphics.fillRoundRect(tabX, mainBar.y, tabWidth, tabHeight, 8, 8);
                painter.drawGradient(graphics, gradientTop, gradientBottom, tabX + 3, mainBar.y + 2, tabWidth - 6, 6, 1);
                graphics.setColor(7829367);
                graphics.drawRoundRect(tabX, mainBar.y, tabWidth, tabHeight, 8, 8);
                if (labelWidth <= labelArea.width) {
                    graphics.setColor(labelColor);
                    graphics.setFont(painter.boldFont);
                    graphics.drawString(label, tabX + (tabWidth >> 1), labelArea.y, 17);
                } else {
                    // Labels wider than the slot are drawn by drawTruncated, wrapped in '' marks.
                    textLayout.drawTruncated(graphics, new StringBuffer("''").append(label).append("''").toString(), labelArea, 8,
                            labelColor, 16777215, false);
                }
            }
            // Steps to the next conversation, except after the Yahoo slot, because the following
            // slot still needs the element already fetched.
            if (tabIndex != -1 && elements != null && elements.hasMoreElements()) {
                tab = (ChatTab) elements.nextElement();
            }
            labelArea.x += tabWidth + 3;
            tabIndex++;
            tabX += tabWidth + 3;
        }
        // The selected tab uses theme colours, with a gradient from a brighter shade (+80) down to
        // the back colour.
        graphics.setColor(theme.backColor);
        int selectedTextColor = theme.textColor;
        int selectedTop = ThemePainter.shiftBrightness(theme.backColor, 80);
        int selectedBottom = theme.backColor;
        graphics.fillRoundRect(selectedX, mainBar.y, selectedWidth, tabHeight, 8, 8);
        painter.drawGradient(graphics, selectedTop, selectedBottom, selectedX + 3, mainBar.y + 2, selectedWidth - 6, 6, 1);
        graphics.setColor(7829367);
        graphics.drawRoundRect(selectedX, mainBar.y, selectedWidth, tabHeight, 8, 8);
        graphics.setColor(selectedTextColor);
        graphics.setFont(painter.boldFont);
        if (painter.boldFont.stringWidth(selectedLabel) <= selectedWidth) {
            graphics.drawString(selectedLabel, selectedX + (selectedWidth >> 1), labelArea.y, 17);
        } else {
            labelArea.x = selectedX + 2;
            labelArea.width = selectedWidth;
            textLayout.drawTruncated(graphics, new StringBuffer("''").append(selectedLabel).append("''").toString(), labelArea, 8,
                    selectedTextColor, 16777215, false);
        }
        // The status bar overlaps the tabs by 5 pixels; its text starts 26 pixels in, after the
        // icon.
        statusBar.copyFrom(listArea);
        statusBar.y = mainBar.y + tabHeight - 5;
        statusTextArea.copyFrom(statusBar);
        statusTextArea.x += 26;
        statusTextArea.width -= 26;
        statusTextArea.y += 2;
        int barHeight = painter.moodsSheet.getHeight();
        graphics.setColor(theme.backColor);
        // Presence shown: the own Chatbox presence on the Chatbox tab, me on the Yahoo tab, the
        // contact for one-to-one chats (null if not found), and a new online presence built for
        // group and private chats.
        Presence presence = null;
        if (selection == -2) {
            presence = connection.presence;
        } else if (selection == -1) {
            presence = me;
        } else if (currentConversation.kind == 0) {
            if (currentConversation.source == 0) {
                presence = localContacts.findContact(currentConversation.id);
            } else if (currentConversation.source == 1) {
                presence = yahooContacts.findContact(currentConversation.id);
            }
        } else {
            presence = new Presence(currentConversation.id, currentConversation.label);
            presence.statusSet = true;
            if (currentConversation.kind == 1) {
                presence.message = "Group Chat";
            } else {
                presence.message = "Group Private Chat";
            }
        }
        // listSelection is the list tab's selected row, 0 on chat tabs. When it is -1 the layout
        // flag is true, and drawParagraph later gets the same flag, so the measured and drawn
        // heights agree.
        int listSelection = 0;
        if (presence != null) {
            if (selection == -2) {
                listSelection = localContacts.selectedIndex;
            }
            if (selection == -1) {
                if (yahooContacts == null) {
                    listSelection = -1;
                } else {
                    listSelection = yahooContacts.selectedIndex;
                }
            }
            if (listSelection == -1) {
                // The bar height is the larger of the icon sheet height and the laid-out text
                // height plus 2.
                if (painter.moodsSheet.getHeight() > textLayout.layoutText(presence.message, statusTextArea, 8, true, false).scrollY + 2) {
                    barHeight = painter.moodsSheet.getHeight();
                } else {
                    barHeight = textLayout.layoutText(presence.message, statusTextArea, 8, true, false).scrollY + 2;
                }
            } else if (painter.moodsSheet.getHeight() > textLayout.layoutText(presence.message, statusTextArea, 8, false, false).scrollY + 2) {
                barHeight = painter.moodsSheet.getHeight();
            } else {
                barHeight = textLayout.layoutText(presence.message, statusTextArea, 8, false, false).scrollY + 2;
            }
        }
        // Two more pixels, then the bar is filled and a darkening gradient (-30) is drawn along
        // its bottom.
        barHeight += 2;
        graphics.fillRect(statusBar.x, statusBar.y, statusBar.width, barHeight);
        painter.drawGradient(graphics, theme.backColor, ThemePainter.shiftBrightness(theme.backColor, -30), statusBar.x,
                statusBar.y + barHeight - 6, statusBar.width, 6, 1);
        if (presence != null) {
            String statusText;
            // Fallback text when the presence has no message: Available on the Chatbox tab, chosen
            // by statusSet on the Yahoo tab and for one-to-one chats, and the chat kind for group
            // tabs.
            if ((statusText = presence.message) == null || statusText.equals("")) {
                if (selection == -2) {
                    statusText = "Available";
                } else if (selection == -1) {
                    if (presence.statusSet) {
                        statusText = "Available";
                    } else {
                        statusText = "Offline";
                    }
                } else if (currentConversation.source == 0) {
                    if (currentConversation.kind == 0) {
                        if (presence.statusSet) {
                            if (presence.message != null && !presence.message.equals("")) {
                                statusText = presence.message;
                            } else {
                                statusText = Presence.availabilityName(presence.availability);
                            }
                        } else {
                            statusText = "Offline";
                        }
                    } else if (currentConversation.kind == 1) {
                        statusText = "Group Chat";
                    } else if (currentConversation.kind == 2) {
                        statusText = "Group Private Chat";
                    }
                } else if (currentConversation.source == 1) {
                    if (presence.statusSet) {
                        if (presence.message != null && !presence.message.equals("")) {
                            statusText = presence.message;
                        } else {
                            statusText = "Available";
                        }
                    } else {
                        statusText = "Offline";
                    }
                }
            }
            painter.drawParagraph(graphics, statusText, statusTextArea, theme.textColor, 16777215, listSelection == -1, 0, false);
        }
        // An icon is drawn for list tabs, Yahoo chats and one-to-one Chatbox chats: the mood icon
        // when online, otherwise the offline icon.
        if (selection < 0 || currentConversation.source == 1 || currentConversation.source == 0 && currentConversation.kind == 0) {
            if (presence != null && presence.statusSet) {
                painter.drawMoodIcon(graphics, presence.getStatusCode(), statusBar.x + 5, statusBar.y + 1);
            } else {
                graphics.drawImage(painter.offlineIcon, statusBar.x + 5, statusBar.y + 1, 20);
            }
        }
        // Move the area below the status bar so it starts right under it
        if (selection == -2 && localListArea.y != statusBar.y + barHeight + 1) {
            // With the list at y 60 and the bar ending at 54, shift is 60 - 55 = 5, so y becomes
            // 55 and scrollY grows by 5, keeping the bottom edge in place. At most one area moves
            // per call.
            int shift = localListArea.y - (statusBar.y + barHeight + 1);
            localListArea.y -= shift;
            localListArea.scrollY += shift;
            return;
        }
        if (selection == -1 && yahooListArea.y != statusBar.y + barHeight + 1) {
            int shift = yahooListArea.y - (statusBar.y + barHeight + 1);
            yahooListArea.y -= shift;
            yahooListArea.scrollY += shift;
            return;
        }
        if (selection >= 0 && chatArea.y != statusBar.y + barHeight + 1) {
            int shift = chatArea.y - (statusBar.y + barHeight + 1);
            chatArea.y -= shift;
            chatArea.scrollY += shift;
        }
    }

    /**
     * Draws the current history from firstVisibleMessage, highlighting the selected entry, then
     * the scroll slider. Along the way it records visibleMessageCount and the selected entry's
     * drawn height for the scrolling code.
     */
    private void drawMessages(Graphics graphics) {
        try {
            if (currentHistory != null) {
                if (currentHistory.getPartCount() > 0) {
                    Enumeration entries = currentHistory.parts.elements();
                    // Messages use the chat area inset 5 pixels on the left and 10 on the right;
                    // each draw call moves lineArea.y down by the height it drew.
                    Region lineArea = Region.copyOf(chatArea);
                    lineArea.x += 5;
                    lineArea.width -= 15;
                    lineArea.scrollY = 0;
                    // With chatArea.scrollY 120 and rowHeight 20, six rows fit.
                    visibleMessageCount = chatArea.scrollY / painter.rowHeight;
                    Presence presence = null;
                    // Opening the conversation clears its unread mark
                    if (currentConversation.kind == 2) {
                        Presence member;
                        if ((member = localContacts.findContactInGroup(currentConversation.label, currentConversation.id)) != null
                                && member.unread) {
                            member.unread = false;
                        }
                    } else if (currentConversation.kind == 0) {
                        if (currentConversation.source == 0) {
                            presence = localContacts.findContact(currentConversation.id);
                        } else if (currentConversation.source == 1) {
                            presence = yahooContacts.findContact(currentConversation.id);
                        }
                        if (presence != null && presence.unread) {
                            presence.unread = false;
                        }
                    } else {
                        NameSet group;
                        if (currentConversation.kind == 1 && (group = localContacts.findGroupChat(currentConversation.id)) != null
                                && group.unread) {
                            group.unread = false;
                        }
                    }
                    int index = 0;
                    int drawn = 0;
                    // The first entry is read before skipping, so after firstVisibleMessage steps
                    // both entry and index point at that entry.
                    ChatEntry entry = (ChatEntry) entries.nextElement();
                    for (; currentHistory != null && index < firstVisibleMessage && entries.hasMoreElements(); index++) {
                        entry = (ChatEntry) entries.nextElement();
                    }
                    do {
                        // Sender names: in group chats (kind 1), type 1 entries carry their sender
                        // and type 2 entries use the own group nickname. Elsewhere type 0 uses the
                        // tab label and type 2 the own display name, or the address's service part
                        // when that is empty. Types 3 and 4 get no sender and are drawn as wrapped
                        // text.
                        String sender = null;
                        if (currentConversation != null) {
                            if (currentConversation.kind == 1) {
                                if (entry.type == 1) {
                                    sender = entry.name;
                                } else if (entry.type == 2) {
                                    sender = localContacts.findGroupChat(currentConversation.id).nickname;
                                }
                            } else if (entry.type == 0) {
                                sender = currentConversation.label;
                            } else if (entry.type == 2) {
                                if (connection.presence.displayName != null && !connection.presence.displayName.equals("")) {
                                    sender = connection.presence.displayName;
                                } else {
                                    sender = WvAddress.parse(connection.presence.userName).service;
                                }
                            }
                        }
                        // The selected entry: files and notices are drawn highlighted. A message
                        // scrolled by messageOffset starts that many pixels higher and is clipped
                        // to the chat area, and the previous clip is restored afterwards.
                        if (index == selectedMessageIndex) {
                            int top = lineArea.y;
                            if (sender == null) {
                                if (entry.type == 3) {
                                    if (currentConversation.kind == 1) {
                                        painter.drawWrappedText(graphics, lineArea,
                                                new StringBuffer("* File diterima dari ").append(entry.name)
                                                .append(". Klik untuk membuka").toString(), true, theme.incomingColor, theme.selectionColor);
                                    } else {
                                        painter.drawWrappedText(graphics, lineArea,
                                                new StringBuffer("* File diterima dari ").append(currentConversation.label)
                                                .append(". Klik untuk membuka").toString(), true, theme.incomingColor, theme.selectionColor);
                                    }
                                } else if (entry.type == 4) {
                                    painter.drawWrappedText(graphics, lineArea, new StringBuffer("- ").append(entry.text).toString(), true,
                                            theme.incomingColor, theme.selectionColor);
                                }
                            } else {
                                if (messageOffset > 0) {
                                    lineArea.y -= messageOffset;
                                    top = lineArea.y;
                                }
                                Region clip = null;
                                if (messageOffset != 0) {
                                    // The saved clip's height is kept in the region's scrollY.
                                    clip = new Region(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                                            graphics.getClipHeight());
                                    graphics.setClip(chatArea.x, chatArea.y, chatArea.width, chatArea.scrollY);
                                }
                                painter.drawChatMessage(graphics, lineArea, sender, entry.text, true,
                                        entry.type == 2 ? theme.outgoingColor : theme.incomingColor, theme.selectionColor);
                                if (messageOffset != 0) {
                                    if (clip == null) {
                                        graphics.setClip(0, 0, width, height);
                                    } else {
                                        graphics.setClip(clip.x, clip.y, clip.width, clip.scrollY);
                                    }
                                }
                            }
                            // The selected entry's height is how far drawing moved lineArea.y.
                            messageHeight = lineArea.y - top;
                        } else if (sender == null) {
                            if (entry.type == 3) {
                                if (currentConversation.kind == 1) {
                                    painter.drawWrappedText(graphics, lineArea,
                                            new StringBuffer("* File diterima dari ").append(entry.name)
                                            .append(". Klik untuk membuka").toString(), false, theme.incomingColor, 16777215);
                                } else {
                                    painter.drawWrappedText(graphics, lineArea,
                                            new StringBuffer("* File diterima dari ").append(currentConversation.label)
                                            .append(". Klik untuk membuka").toString(), false, theme.incomingColor, 16777215);
                                }
                            } else if (entry.type == 4) {
                                painter.drawWrappedText(graphics, lineArea, new StringBuffer("- ").append(entry.text).toString(), false,
                                        theme.incomingColor, 16777215);
                            }
                        } else {
                            painter.drawChatMessage(graphics, lineArea, sender, entry.text, false,
                                    entry.type == 2 ? theme.outgoingColor : theme.incomingColor, 16777215);
                        }
                        // At least one entry is drawn and at most visibleMessageCount, stopping at
                        // the end of the history.
                        if (currentHistory == null || !entries.hasMoreElements()) {
                            break;
                        }
                        entry = (ChatEntry) entries.nextElement();
                        drawn++;
                        index++;
                    } while (currentHistory != null && drawn <= visibleMessageCount - 1);
                    int extraLines;
                    // The slider counts the selected entry's extra lines: messageHeight 80 with
                    // lineHeight 16 gives 5 - 1 = 4 more, and the position adds the lines scrolled
                    // by messageOffset.
                    if ((extraLines = messageHeight / painter.lineHeight - 1) < 0) {
                        extraLines = 0;
                    }
                    painter.drawVerticalSlider(graphics, chatArea, firstVisibleMessage + messageOffset / painter.lineHeight,
                            visibleMessageCount, currentHistory.getPartCount() + extraLines, theme.backColor, theme.highlightColor);
                    return;
                }
                return;
            }
            // Without a history a placeholder text is drawn. Any exception ends message drawing
            // only; paint goes on with the rest.
            textLayout.drawText(graphics, "Invalid Conversation", chatArea, 8, 0, 16777215, false, true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the current form from a copy of inputCursor, and each painter call moves form.y down.
     * It records cursorY and focusBottom for the focused row, and returns true when it changed
     * inputCursor.y to bring that row into view, so paint schedules another pass.
     */
    private boolean drawForm(Graphics graphics) {
        boolean isForm = true;
        boolean scrolled = false;
        Region form = Region.copyOf(inputCursor);
        switch (mode) {
            case 1:
            case 2:
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                // The focused field uses the theme's active colours, the others the inactive ones.
                painter.drawInfoCard(graphics, form, "User ID", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Alias", fieldValues[1], focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                if (mode == 2) {
                    if (focusIndex == 2) {
                        cursorY = form.y;
                    }
                    // The select box shows the name at contactChoices.count.
                    painter.drawSelectBox(graphics, form, "Contact List", contactChoices.items[contactChoices.count].text,
                            focusIndex == 2 ? theme.textColor : theme.inactiveTextColor,
                            focusIndex == 2 ? theme.backColor : theme.inactiveBackColor);
                    if (focusIndex == 2) {
                        focusBottom = form.y;
                    }
                }
                // The left key reads Edit on text fields and Select on the list box.
                if (focusIndex <= 1) {
                    editItem.label = "Edit";
                } else {
                    editItem.label = "Select";
                }
                painter.drawHeaderBar(graphics, null, "Add Chatbox Contact", theme.textColor, theme.backColor, width);
                break;
            case 3:
                // Read-only lines. Only the alias field is editable, so cursorY and focusBottom
                // always mark it.
                painter.drawIndentedText(graphics, new StringBuffer("''User ID : '' ").append(WvAddress.parse(editContact.userName).service).toString(),
                        form, 0, theme.inactiveTextColor, 16777215, false);
                painter.drawIndentedText(graphics, new StringBuffer("''Status : '' ").append(editContact.statusSet ? "Online" : "Offline").toString(),
                        form, 0, theme.inactiveTextColor, 16777215, false);
                if (editContact.statusSet) {
                    painter.drawIndentedText(graphics, editContact.message, form, 0, theme.inactiveTextColor, 16777215, false);
                    // Mood row: the icon sits after the label width plus 5, and the mood text
                    // after a 16-pixel icon and 9 more pixels.
                    int labelWidth = painter.boldFont.stringWidth("My Mood : ");
                    painter.drawMoodIcon(graphics, editContact.getStatusCode(), form.x + labelWidth + 5, form.y);
                    String moodText = Presence.moodLabel(editContact.mood);
                    int iconX = form.x + labelWidth;
                    graphics.drawString(moodText, iconX + 16 + 9, form.y, 20);
                    painter.drawIndentedText(graphics, "''My Mood :''", form, 0, theme.inactiveTextColor, 16777215, false);
                }
                painter.drawSeparator(graphics, form, theme.backColor, theme.inactiveBackColor, 0);
                cursorY = form.y;
                painter.drawInfoCard(graphics, form, "Contact Alias", fieldValues[0], theme.textColor, theme.backColor);
                focusBottom = form.y;
                painter.drawHeaderBar(graphics, null, "Contact Detail", theme.textColor, theme.backColor, width);
                break;
            case 4:
                painter.drawIndentedText(graphics, new StringBuffer("''User ID : '' ").append(WvAddress.parse(editContact.userName).service).toString(),
                        form, 0, theme.inactiveTextColor, 16777215, false);
                cursorY = form.y;
                painter.drawSelectBox(graphics, form, "Contact List", contactChoices.items[contactChoices.count].text, theme.textColor,
                        theme.backColor);
                focusBottom = form.y;
                painter.drawHeaderBar(graphics, null, "Change Contact List", theme.textColor, theme.backColor, width);
                break;
            case 5:
                painter.drawIndentedText(graphics, new StringBuffer("''User ID : '' ").append(WvAddress.parse(editContact.userName).service).toString(),
                        form, 0, theme.inactiveTextColor, 16777215, false);
                cursorY = form.y;
                painter.drawCheckedItem(graphics, form, "Block Contact", fieldChecks[0], theme.textColor, theme.backColor);
                focusBottom = form.y;
                painter.drawHeaderBar(graphics, null, "Block Contact List", theme.textColor, theme.backColor, width);
                break;
            case 6:
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Group Name", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Welcome Message", fieldValues[1],
                        focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                painter.drawHeaderBar(graphics, null, "Create Group Chat", theme.textColor, theme.backColor, width);
                break;
            case 7:
                {
                    painter.drawIndentedText(graphics, new StringBuffer("''Invite to : ''").append(editedGroup.name).toString(), form, 0,
                            theme.inactiveTextColor, 16777215, false);
                    if (focusIndex == 0) {
                        editItem.label = "Edit";
                        cursorY = form.y;
                    }
                    painter.drawInfoCard(graphics, form, "Invite Message", fieldValues[0],
                            focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                            focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                    if (focusIndex == 0) {
                        focusBottom = form.y;
                    }
                    // Rows after the message are invitee checkboxes; row field uses
                    // fieldChecks[field - 1].
                    int field = 1;
                    Enumeration contacts = invitees.elements();
                    while (contacts.hasMoreElements()) {
                        if (focusIndex == field) {
                            editItem.label = fieldChecks[field - 1] ? "Uncheck" : "Check";
                            cursorY = form.y;
                        }
                        painter.drawCheckedItem(graphics, form, ((Presence) contacts.nextElement()).displayName, fieldChecks[field - 1],
                                focusIndex == field ? theme.textColor : theme.inactiveTextColor,
                                focusIndex == field ? theme.backColor : theme.inactiveBackColor);
                        if (focusIndex == field) {
                            focusBottom = form.y;
                        }
                        field++;
                    }
                    painter.drawHeaderBar(graphics, null, "Invite to Group", theme.textColor, theme.backColor, width);
                    break;
                }
            case 8:
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Group ID", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Nickname", fieldValues[1], focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                painter.drawHeaderBar(graphics, null, "Join Group", theme.textColor, theme.backColor, width);
                break;
            case 9:
                if (editedGroup != null) {
                    painter.drawIndentedText(graphics, new StringBuffer("''Group Name : ''").append(editedGroup.name).toString(), form, 0,
                            theme.inactiveTextColor, 16777215, false);
                    painter.drawSeparator(graphics, form, theme.backColor, 16777215, 0);
                    form.y += 3;
                    // fieldCount is the member count minus 1, so focus covers rows 0..n-1, and
                    // focusIndex is pulled back if the member list shrank. The Chat key is removed
                    // when there are no members.
                    if (editedGroup.size() != 0) {
                        painter.drawIndentedText(graphics, "''Joined Member :''", form, 0, theme.inactiveTextColor, 16777215, false);
                        fieldCount = editedGroup.size() - 1;
                        commandBar.leftCommand = editItem;
                        Enumeration members = editedGroup.items.elements();
                        int row = 0;
                        if (focusIndex > fieldCount) {
                            focusIndex = fieldCount;
                        }
                        while (members.hasMoreElements()) {
                            if (row == focusIndex) {
                                cursorY = form.y;
                                painter.drawIndentedText(graphics, (String) members.nextElement(), form, 0, theme.textColor, theme.backColor, true);
                                focusBottom = form.y;
                            } else {
                                painter.drawIndentedText(graphics, (String) members.nextElement(), form, 0, theme.inactiveTextColor,
                                        theme.inactiveBackColor, true);
                            }
                            row++;
                        }
                    } else {
                        fieldCount = 0;
                        commandBar.leftCommand = null;
                        painter.drawIndentedText(graphics, "No joined member", form, 0, theme.inactiveTextColor, 16777215, false);
                    }
                } else {
                    painter.drawIndentedText(graphics, "Invalid Group", form, 0, theme.inactiveTextColor, 16777215, false);
                }
                painter.drawHeaderBar(graphics, null, "Group Detail", theme.textColor, theme.backColor, width);
                break;
            case 10:
                // Moods 0 to 10, with the current one checked.
                for (int mood = 0; mood < 11; mood++) {
                    if (mood == focusIndex) {
                        cursorY = form.y;
                    }
                    if (mood == connection.presence.mood) {
                        painter.drawCheckedItem(graphics, form, Presence.moodLabel(mood), true,
                                focusIndex == mood ? theme.textColor : theme.inactiveTextColor,
                                focusIndex == mood ? theme.backColor : theme.inactiveBackColor);
                    } else {
                        painter.drawCheckedItem(graphics, form, Presence.moodLabel(mood), false,
                                focusIndex == mood ? theme.textColor : theme.inactiveTextColor,
                                focusIndex == mood ? theme.backColor : theme.inactiveBackColor);
                    }
                    if (mood == focusIndex) {
                        focusBottom = form.y;
                    }
                }
                painter.drawHeaderBar(graphics, null, "My Mood", theme.textColor, theme.backColor, width);
                break;
            case 11:
                painter.drawIndentedText(graphics, "''User Search Criteria :''", form, 0, theme.inactiveTextColor, 16777215, false);
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "User ID", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Alias", fieldValues[1], focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                painter.drawHeaderBar(graphics, null, "Search User", theme.textColor, theme.backColor, width);
                break;
            case 12:
                if (searchResults != null && searchResults.size() != 0) {
                    // One row per result; focus picks the row that Add (805) uses.
                    fieldCount = searchResults.size() - 1;
                    Enumeration results = searchResults.elements();
                    int row = 0;
                    while (results.hasMoreElements()) {
                        WvAddress address = WvAddress.parse((String) results.nextElement());
                        if (row == focusIndex) {
                            cursorY = form.y;
                            painter.drawIndentedText(graphics, address.service, form, 0, theme.textColor, theme.backColor, true);
                            focusBottom = form.y;
                        } else {
                            painter.drawIndentedText(graphics, address.service, form, 0, theme.inactiveTextColor, theme.inactiveBackColor, true);
                        }
                        row++;
                    }
                } else {
                    fieldCount = 0;
                    painter.drawIndentedText(graphics, "Not found", form, 0, theme.inactiveTextColor, theme.inactiveBackColor, true);
                }
                painter.drawHeaderBar(graphics, null, "Search User Result", theme.textColor, theme.backColor, width);
                break;
            case 13:
                painter.drawIndentedText(graphics, "''Group Search Criteria :''", form, 0, theme.inactiveTextColor, 16777215, false);
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Group ID", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Group Owner ID", fieldValues[1],
                        focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                painter.drawHeaderBar(graphics, null, "Search Group", theme.textColor, theme.backColor, width);
                break;
            case 14:
                if (searchResults != null && searchResults.size() != 0) {
                    fieldCount = searchResults.size() - 1;
                    Enumeration results = searchResults.elements();
                    int row = 0;
                    while (results.hasMoreElements()) {
                        WvAddress address = WvAddress.parse((String) results.nextElement());
                        if (row == focusIndex) {
                            cursorY = form.y;
                            // Group results show the channel part and the creator's service part
                            // of the parsed address.
                            painter.drawIndentedText(graphics,
                                    new StringBuffer("''").append(address.channel).append("''\nCreator : ").append(address.service)
                                    .toString(), form, 0, theme.textColor, theme.backColor, true);
                            focusBottom = form.y;
                        } else {
                            painter.drawIndentedText(graphics,
                                    new StringBuffer("''").append(address.channel).append("''\nCreator : ").append(address.service)
                                    .toString(), form, 0, theme.inactiveTextColor, theme.inactiveBackColor, true);
                        }
                        row++;
                    }
                } else {
                    fieldCount = 0;
                    painter.drawIndentedText(graphics, "Not found", form, 0, theme.inactiveTextColor, theme.inactiveBackColor, true);
                }
                painter.drawHeaderBar(graphics, null, "Search Group Result", theme.textColor, theme.backColor, width);
                break;
            case 15:
                {
                    if (focusIndex == 0) {
                        cursorY = form.y;
                    }
                    painter.drawInfoCard(graphics, form, "Yahoo ID", fieldValues[0],
                            focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                            focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                    if (focusIndex == 0) {
                        focusBottom = form.y;
                    }
                    // The password is shown masked
                    String masked = "";
                    if (!fieldValues[1].equals("")) {
                        for (int length = fieldValues[1].length(); length > 0; length--) {
                            masked = new StringBuffer(String.valueOf(masked)).append("*").toString();
                        }
                    }
                    if (focusIndex == 1) {
                        cursorY = form.y;
                    }
                    painter.drawInfoCard(graphics, form, "Password", masked, focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                            focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                    if (focusIndex == 1) {
                        focusBottom = form.y;
                    }
                    painter.drawHeaderBar(graphics, null, "Yahoo! Login", theme.textColor, theme.backColor, width);
                    break;
                }
            case 16:
                if (focusIndex == 0) {
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Yahoo! ID", fieldValues[0], focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    cursorY = form.y;
                }
                painter.drawSelectBox(graphics, form, "Contact List", contactChoices.items[contactChoices.count].text,
                        focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                if (focusIndex == 0) {
                    editItem.label = "Edit";
                } else {
                    editItem.label = "Select";
                }
                painter.drawHeaderBar(graphics, null, "Add Contact", theme.textColor, theme.backColor, width);
                break;
            case 17:
                if (focusIndex == 0) {
                    editItem.label = "Edit";
                    cursorY = form.y;
                }
                painter.drawInfoCard(graphics, form, "Status Message", fieldValues[0],
                        focusIndex == 0 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 0 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 0) {
                    focusBottom = form.y;
                }
                if (focusIndex == 1) {
                    editItem.label = fieldChecks[0] ? "Uncheck" : "Check";
                    cursorY = form.y;
                }
                painter.drawCheckedItem(graphics, form, "Busy Status", fieldChecks[0],
                        focusIndex == 1 ? theme.textColor : theme.inactiveTextColor,
                        focusIndex == 1 ? theme.backColor : theme.inactiveBackColor);
                if (focusIndex == 1) {
                    focusBottom = form.y;
                }
                painter.drawHeaderBar(graphics, null, "Yahoo! CustomStatus", theme.textColor, theme.backColor, width);
                break;
            default:
                isForm = false;
                break;
        }
        // On the first draw after enterMode, inputScroll takes the full content height, because
        // inputCursor.y still equals fullArea.y.
        if (isForm) {
            if (inputScroll == 0) {
                inputScroll = form.y - inputCursor.y;
            }
            // The scroll bar position is how far the content has moved up.
            painter.drawBarWithDefaultHeight(graphics, fullArea, fullArea.y - inputCursor.y, inputScroll, theme.backColor,
                    theme.highlightColor);
            // Scroll the form so the focused field stays visible
            if (!cursorAtTop) {
                // A focused row above the area pulls the content down; a row ending below pulls it
                // up by the overflow. With fullArea.y 30 and scrollY 200 the limit is 230, so
                // focusBottom 250 moves inputCursor.y up by 20. cursorAtTop blocks this until the
                // user moves focus.
                if (cursorY < fullArea.y) {
                    inputCursor.y += fullArea.y - cursorY;
                    scrolled = true;
                } else if (focusBottom > fullArea.y + fullArea.scrollY) {
                    inputCursor.y -= focusBottom - (fullArea.y + fullArea.scrollY);
                    scrolled = true;
                }
            }
        }
        return scrolled;
    }

    /**
     * Paints the current mode: header, tabs and list or chat in mode 0, otherwise the loading
     * screen, alert or form, then the editor, command bar and status box.
     */
    public final void paint(Graphics graphics) {
        // The flag is read and cleared at the start, so a repaint that did not go through refresh
        // draws only the header in mode 0.
        boolean repaintAll = fullRepaint;
        Region region = new Region();
        if (fullRepaint) {
            fullRepaint = false;
        }
        if (!theme.isCurrentTheme(chatbox.theme)) {
            theme = chatbox.theme;
            commandBar.setColors(theme.backColor, theme.highlightColor, theme.textColor);
        }
        // The background is cleared for every mode except the alert, which draws over the screen
        // beneath, and in mode 0 only on full repaints.
        if ((mode != 0 || repaintAll) && mode != 19) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
        }
        if (mode == 0) {
            // The header is filled and its text drawn on every mode-0 paint.
            region.copyFrom(headerArea);
            region.y = 2;
            region.height = headerScrollX;
            graphics.setColor(theme.backColor);
            graphics.fillRect(headerArea.x, headerArea.y, headerArea.width, headerArea.scrollY);
            textLayout.drawText(graphics, headerText, region, 8, theme.textColor, 16777215, false, false);
            if (repaintAll) {
                drawContactBar(graphics);
                if (selection == -2) {
                    localContacts.paint(graphics, localListArea, theme, chatbox.showOffline);
                } else if (selection == -1) {
                    region.copyFrom(yahooListArea);
                    region.x += 5;
                    region.width -= 10;
                    region.scrollY = 0;
                    if (yahooState == 0) {
                        painter.drawIndentedText(graphics, "Belum aktif, silakan pilih menu ''Yahoo! Login'' untuk memulai", region, 0,
                                theme.inactiveTextColor, 16777215, false);
                    } else if (yahooState == 1) {
                        painter.drawIndentedText(graphics, "Sedang menyambungkan ke server Yahoo!, silakan tunggu", region, 0,
                                theme.inactiveTextColor, 16777215, false);
                    } else {
                        yahooContacts.paint(graphics, yahooListArea, theme, chatbox.showOffline);
                    }
                } else if (selection >= 0) {
                    drawMessages(graphics);
                }
            }
        } else if (mode == 20) {
            // The loading screen keeps animating: callSerially runs run, which waits 80 ms and
            // repaints.
            loadingScreen.draw(graphics);
            display.callSerially(this);
        } else if (mode == 19) {
            alertDialog.paint(graphics);
        } else if (drawForm(graphics)) {
            display.callSerially(this);
        }
        // The editor asks for another paint by returning true.
        if (inTextInput && multiTapField.paint(graphics)) {
            display.callSerially(this);
        }
        // The command bar is drawn on every non-main paint and on full main repaints.
        if (commandBar != null && (mode != 0 || repaintAll)) {
            commandBar.paint(graphics);
        }
        if (mode == 0 && repaintAll && statusMessage != null) {
            // The status box is sized to the text plus 3 pixels on each side and placed 9 pixels
            // from the right edge and 5 above the command bar.
            int boxWidth = painter.plainFont.stringWidth(statusMessage) + 6;
            int boxHeight = painter.lineHeight + 6;
            int boxX = width - boxWidth - 9;
            int boxY = height - commandBar.getBarHeight() - boxHeight - 5;
            graphics.setColor(theme.backColor);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            graphics.setColor(theme.textColor);
            graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            graphics.setFont(painter.plainFont);
            graphics.drawString(statusMessage, boxX + 3, boxY + 3, 20);
        }
    }

    /**
     * When the canvas becomes visible again in mode 0, the show-offline setting is reapplied to
     * both lists, their selections kept in view, keys refreshed on list tabs and the ticker text
     * reloaded from chatbox.
     */
    public final void showNotify() {
        if (mode == 0) {
            localContacts.setShowAll(chatbox.showOffline);
            localContacts.ensureVisible(localListArea);
            yahooContacts.setShowAll(chatbox.showOffline);
            yahooContacts.ensureVisible(yahooListArea);
            if (selection < 0) {
                updateSoftKeys();
            }
        }
        refresh();
        if (mode == 0) {
            setHeaderText(chatbox.tickerText);
        }
    }

    /**
     * Sets firstVisibleMessage so the selected entry is visible, or the end of the history when
     * nothing is selected. It does nothing while the selected entry is scrolled within itself
     * (messageOffset not 0). Some branches repaint, and callers repaint as well.
     */
    private boolean scrollToSelection() {
        boolean scrolled = false;
        if (messageOffset == 0) {
            int totalMessages = currentHistory.getPartCount();
            // With no selection, the last visibleMessageCount entries are shown, or all from 0
            // when there are fewer. With 10 entries and 6 rows, firstVisibleMessage becomes 4.
            if (selectedMessageIndex == -1) {
                if (totalMessages < visibleMessageCount) {
                    if (firstVisibleMessage != 0) {
                        firstVisibleMessage = 0;
                        refresh();
                        scrolled = true;
                    }
                } else if (firstVisibleMessage != totalMessages - visibleMessageCount) {
                    firstVisibleMessage = totalMessages - visibleMessageCount;
                    refresh();
                    scrolled = true;
                }
            } else {
                int heightNeeded;
                // Height of the selected entry; files and notices are laid out with the same text
                // drawMessages builds for them.
                if (currentMessage.type != 4 && currentMessage.type != 3) {
                    heightNeeded = measureMessage();
                } else {
                    String message;
                    if (currentMessage.type == 4) {
                        message = new StringBuffer("- ").append(currentMessage.text).toString();
                    } else if (currentConversation.kind == 1) {
                        message = new StringBuffer("* File diterima dari ").append(currentMessage.name).append(". Klik untuk membuka")
                                .toString();
                    } else {
                        message = new StringBuffer("* File diterima dari ").append(currentConversation.label).append(". Klik untuk membuka")
                                .toString();
                    }
                    heightNeeded = textLayout.layoutText(message, new Region(0, 0, chatArea.width - 15), 8, true, false).scrollY;
                }
                int messageUnits;
                // Extra lines beyond the first: a 48-pixel entry at lineHeight 16 gives 2.
                if ((messageUnits = heightNeeded / painter.lineHeight - 1) < 0) {
                    messageUnits = 0;
                }
                // An entry that fills the view is shown from its top.
                if (messageUnits + 1 >= visibleMessageCount) {
                    firstVisibleMessage = selectedMessageIndex;
                    refresh();
                    scrolled = true;
                } else if (selectedMessageIndex <= firstVisibleMessage) {
                    if (selectedMessageIndex == 0) {
                        firstVisibleMessage = 0;
                    } else {
                        firstVisibleMessage = selectedMessageIndex - 1;
                        if (selectedMessageIndex - firstVisibleMessage + messageUnits + (totalMessages - selectedMessageIndex) < visibleMessageCount) {
                            firstVisibleMessage = totalMessages - visibleMessageCount + messageUnits;
                        }
                    }
                    scrolled = true;
                } else if (selectedMessageIndex >= firstVisibleMessage + visibleMessageCount) {
                    firstVisibleMessage = selectedMessageIndex + messageUnits - visibleMessageCount + 2;
                    if (selectedMessageIndex == totalMessages - 1) {
                        firstVisibleMessage--;
                    }
                } else if (selectedMessageIndex + messageUnits >= firstVisibleMessage + visibleMessageCount - 1) {
                    // An entry reaching past the bottom uses the same arithmetic.
                    firstVisibleMessage = selectedMessageIndex + messageUnits - visibleMessageCount + 2;
                    if (selectedMessageIndex == totalMessages - 1) {
                        firstVisibleMessage--;
                    }
                } else if (selectedMessageIndex - firstVisibleMessage + messageUnits + (totalMessages - selectedMessageIndex) < visibleMessageCount) {
                    // Otherwise the view only closes a gap below the last entry.
                    firstVisibleMessage = totalMessages - visibleMessageCount + messageUnits;
                }
            }
        }
        return scrolled;
    }

    /**
     * Each new notice restarts the 2 s timer, so it stays 2 s after the latest call. Only mode 0
     * draws it, so other modes skip the repaint.
     */
    private void showStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        if (mode == 0) {
            refresh();
        }
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        statusTimer = new Timer();
        statusTimer.schedule(new ChatCanvasResetTask(this), 2000L);
    }

    /**
     * Saves the current mode for restoreMode and addSearchResult, then shows the loading screen
     * with its Cancel key.
     */
    private void showLoading(String message) {
        previousMode = mode;
        if (loadingScreen == null) {
            loadingScreen = LoadingScreen.getInstance();
        }
        loadingScreen.setMessage(message);
        mode = 20;
        updateSoftKeys();
        refresh();
    }

    /**
     * Text that fits stops the scroll timer and sets headerScrollX to 2. Wider text sets it to the
     * full width and starts the timer, first after 1 s and then every 300 ms. Other code reads and
     * writes the value through getHeaderScrollX and setHeaderScrollX.
     */
    public final void setHeaderText(String headerText) {
        fullRepaint = true;
        this.headerText = headerText;
        textWidth = textLayout.measureWidth(this.headerText, 8);
        // A margin of 2 pixels is kept on each side.
        if (textWidth <= width - 4) {
            headerScrollX = 2;
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            refresh();
            return;
        }
        // Too wide: let the text scroll in from the right
        headerScrollX = width;
        // An existing timer keeps running; only the position restarts at the right edge.
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTimer.scheduleAtFixedRate(new ChatCanvasRefreshTask(this), 1000L, 300L);
        }
        refresh();
    }

    /**
     * Requests a full repaint; a plain repaint in mode 0 redraws only the header.
     */
    private void refresh() {
        fullRepaint = true;
        repaint();
    }

    /**
     * Opens the in-canvas editor with initial text, a character limit and password masking. In
     * mode 0 it sits one line above the command bar. In forms it goes under the focused row, using
     * cursorY from the last drawForm, so the form must have been painted first.
     */
    private void startTextInput(String initial, int maxChars, boolean password) {
        Region inputArea;
        if (mode == 0) {
            inputArea = new Region(0, height - commandBar.getBarHeight() - painter.lineHeight - 4, width, painter.lineHeight + 2);
        } else {
            inputArea = new Region(fullArea.x + 25, cursorY + painter.lineHeight + 5, fullArea.width - 40, 0);
        }
        inTextInput = true;
        multiTapField = MultiTapTextField.obtain(initial, maxChars, password, inputArea, this, mode == 0);
        updateSoftKeys();
        refresh();
    }

    /**
     * Closes the editor. With isSubmit true (another key was pressed), mode 0 only keeps the text
     * as the tab's draft. With false (Done), the text is used as focusIndex says. In forms the
     * text goes into the focused field either way.
     */
    private void finishTextInput(boolean isSubmit) {
        inTextInput = false;
        String result = multiTapField.getText().trim();
        if (mode == 0) {
            if (isSubmit) {
                if (focusIndex == 0 && selection >= 0) {
                    currentConversation.draft = result;
                }
            } else if (!result.equals("") || focusIndex == 1) {
                // Empty text is dropped, except status text (1), which may be cleared.
                switch (focusIndex) {
                    case 0:
                        // On the Chatbox list tab, focus 0 comes from Send Message on a contact
                        // list (72), and the message goes to the list id in pendingTarget.
                        if (selection == -2) {
                            connection.sendMessage(null, pendingTarget, result);
                            break;
                        }
                        if (currentConversation.source == 0) {
                            if (currentConversation.kind == 0) {
                                connection.sendMessage(currentConversation.id, null, result);
                            } else if (currentConversation.kind == 1) {
                                connection.sendGroupMessage(currentConversation.id, result);
                            } else if (currentConversation.kind == 2) {
                                connection.sendPrivateMessage(currentConversation.label, currentConversation.id, result);
                            }
                        } else if (currentConversation.source == 1) {
                            try {
                                yahooSession.sendMessage(currentConversation.label, result);
                            } catch (Exception e) {
                                showAlert(1, "Yahoo", new StringBuffer("Gagal mengirimkan pesan ke ").append(currentConversation.label).toString(),
                                        9999, -1);
                                textBox = null;
                                return;
                            }
                        }
                        // After sending, the draft is cleared and the text is added to the history
                        // as an own entry (type 2).
                        currentConversation.draft = "";
                        if (currentHistory != null) {
                            currentHistory.addPart(new ChatEntry(2, result));
                            scrollToSelection();
                            refresh();
                        }
                        break;
                    case 1:
                        connection.setStatus(-1, -1, null, result);
                        break;
                    case 2:
                        if (selection == -2) {
                            connection.createContactList(result, localContacts.getGroupCount() == 0);
                            break;
                        }
                        if (selection == -1) {
                            yahooContacts.addGroup(result, result);
                            yahooContacts.fixSelection();
                        }
                        break;
                    case 3:
                        if (localContacts.selectedItem instanceof SortedEntryList) {
                            connection.renameContactList(((SortedEntryList) localContacts.selectedItem).id, result);
                        }
                        break;
                    case 4:
                        if (yahooContacts.selectedItem instanceof SortedEntryList) {
                            try {
                                yahooSession.addFriend(result, ((SortedEntryList) yahooContacts.selectedItem).id, null);
                            } catch (Exception e) {
                                showAlert(1, "Yahoo", "Gagal menambahkan teman", 9999, -1);
                            }
                        }
                        break;
                    case 5:
                        {
                            // Opens a Yahoo chat with the typed id as both id and label, reusing
                            // an existing tab. A tab outside the strip becomes the rightmost slot:
                            // index 4 gives listOffset 2 and slots 2..4.
                            currentHistory = yahooContacts.getChatItem(result);
                            int index;
                            if ((index = addConversation(1, 0, result, result)) >= 0) {
                                selection = index;
                                if (index < listOffset || index >= listOffset + 3) {
                                    listOffset = index - 3 + 1;
                                }
                                refreshSelection();
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        } else if (isFormMode(mode)) {
            // Forms hold two text values, so only focus 0 and 1 can receive text.
            fieldValues[focusIndex] = result;
        }
        inTextInput = false;
        updateSoftKeys();
        refresh();
    }

    /**
     * Opens an alert. nextMode and prevMode are ids that appear as cases of handle; 9999 closes
     * the alert through restoreMode. The mode underneath is saved unless an alert or loading
     * screen is already up, so a search started in mode 11 that fails returns to mode 11.
     */
    private void showAlert(int type, String title, String message, int nextMode, int prevMode) {
        if (mode != 19 && mode != 20) {
            previousMode = mode;
        }
        mode = 19;
        alertDialog = AlertDialog.obtain(type, title, message, commandBar, nextMode, prevMode);
        alertDialog.textColor = theme.inactiveTextColor;
        alertDialog.borderColor = theme.backColor;
        repaint();
    }

    /**
     * Returns to the saved mode, or to the main screen when that was an alert or loading screen.
     */
    private void restoreMode() {
        if (previousMode != 20 && previousMode != 19) {
            mode = previousMode;
        } else {
            mode = 0;
        }
        updateSoftKeys();
        refresh();
    }

    /**
     * Returns 0 before the first tab is opened.
     */
    private int conversationCount() {
        if (conversations == null) {
            return 0;
        }
        return conversations.size();
    }

    /**
     * Index of the tab of any kind but 2 with this source and id, or -1.
     */
    private int findConversation(int source, String id) {
        if (conversations != null && conversations.size() != 0) {
            Enumeration elements = conversations.elements();
            int index = 0;
            while (elements.hasMoreElements()) {
                ChatTab entry;
                if ((entry = (ChatTab) elements.nextElement()).source == source && entry.kind != 2 && entry.id.equals(id)) {
                    return index;
                }
                index++;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Index of the kind-2 tab whose id equals memberId and whose label equals groupName, or -1.
     * addConversation passes its label first and its id second.
     */
    private int findHistoryIndex(String groupName, String memberId) {
        if (conversations != null && conversations.size() != 0) {
            Enumeration elements = conversations.elements();
            int index = 0;
            while (elements.hasMoreElements()) {
                ChatTab entry;
                if ((entry = (ChatTab) elements.nextElement()).kind == 2 && entry.id.equals(memberId) && entry.label.equals(groupName)) {
                    return index;
                }
                index++;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the index of the matching tab and appends a new one when none matches, so opening a
     * chat twice reuses its tab. Kind-2 tabs are always created with source 0.
     */
    private int addConversation(int source, int kind, String id, String label) {
        if (conversations == null) {
            conversations = new Vector();
        }
        int index;
        if (kind == 2) {
            if ((index = findHistoryIndex(label, id)) == -1) {
                index = conversations.size();
                conversations.addElement(new ChatTab(0, kind, id, label));
            }
        } else if ((index = findConversation(source, id)) == -1) {
            index = conversations.size();
            conversations.addElement(new ChatTab(source, kind, id, label));
        }
        return index;
    }

    /**
     * Handles a key in this order: the open editor, then the command bar with the mapped key, then
     * closing the editor, then canvas navigation. Mapped key 0 activates, 3 and 4 move between
     * tabs or collapse and expand, 5 and 6 move the row, message or form focus, and other keys
     * start typing in a chat.
     */
    public final void keyPressed(int keyCode) {
        if (inTextInput && multiTapField.handleKey(keyCode)) {
            repaint();
            return;
        }
        int key = KeyMapper.mapKeyCode(keyCode, this);
        if (commandBar != null && commandBar.handleKey(key)) {
            refresh();
            return;
        }
        // A key that neither the editor nor the bar used ends typing and keeps the text as the
        // tab's draft.
        if (inTextInput) {
            finishTextInput(true);
        }
        switch (key) {
            case 0:
                if (mode == 0) {
                    // On a list tab, activating a contact or group chat opens its tab, and header
                    // rows and contact lists toggle open or closed.
                    if (selection <= -1) {
                        ChatListModel model;
                        Region region;
                        if (selection == -2) {
                            model = localContacts;
                            region = localListArea;
                        } else {
                            model = yahooContacts;
                            region = yahooListArea;
                        }
                        Object item = model.selectedItem;
                        int tabIndex = -1;
                        if (item instanceof Presence) {
                            Presence contact = (Presence) item;
                            if (selection == -2) {
                                // A kind 0 contact opens a one-to-one tab; any other kind opens a
                                // private tab keyed by user name and display name.
                                if (contact.kind == 0) {
                                    currentHistory = localContacts.getChatItem(contact.userName);
                                } else if (contact.kind == 2) {
                                    currentHistory = localContacts.getMemberItem(contact.displayName, contact.userName);
                                }
                                tabIndex = addConversation(0, contact.kind == 0 ? 0 : 2, contact.userName, contact.displayName);
                            } else if (selection == -1) {
                                currentHistory = yahooContacts.getChatItem(contact.userName);
                                tabIndex = addConversation(1, 0, contact.userName, contact.displayName);
                            }
                            if (tabIndex >= 0) {
                                selection = tabIndex;
                                // A tab outside the three visible slots becomes the rightmost
                                // slot.
                                if (tabIndex < listOffset || tabIndex >= listOffset + 3) {
                                    listOffset = tabIndex - 3 + 1;
                                }
                                refreshSelection();
                                return;
                            }
                            break;
                        }
                        if (item instanceof NameSet) {
                            NameSet group = (NameSet) item;
                            currentHistory = localContacts.getChatItem(group.id);
                            int groupTab;
                            if ((groupTab = addConversation(0, 1, group.id, group.name)) >= 0) {
                                selection = groupTab;
                                if (groupTab < listOffset || groupTab >= listOffset + 3) {
                                    listOffset = groupTab - 3 + 1;
                                }
                                refreshSelection();
                                return;
                            }
                            break;
                        }
                        if (item instanceof String) {
                            if (item.equals("AC")) {
                                model.showContacts = !model.showContacts;
                                model.ensureVisible(region);
                                refresh();
                                return;
                            }
                            if (item.equals("G")) {
                                model.showGroupChats = !model.showGroupChats;
                                model.ensureVisible(region);
                                refresh();
                                return;
                            }
                            break;
                        }
                        if (item instanceof SortedEntryList) {
                            ((SortedEntryList) model.selectedItem).expanded = !((SortedEntryList) model.selectedItem).expanded;
                            model.ensureVisible(region);
                            refresh();
                            return;
                        }
                        break;
                    }
                    if (selection >= 0) {
                        if (currentMessage != null && currentMessage.type == 3) {
                            // File entries are stored as "name|fileIndex"
                            int separator;
                            // indexOf(124) finds the '|'. With ".jpeg|3", the name is ".jpeg" and
                            // cache entry 3 is read, Base64-decoded and shown. A missing
                            // separator, entry or decoding result gives an error alert.
                            if ((separator = currentMessage.text.indexOf(124)) > 0) {
                                String fileName = currentMessage.text.substring(0, separator);
                                String encoded;
                                if ((encoded = ChatController.readCacheEntry(Integer.parseInt(currentMessage.text.substring(separator + 1)))) == null) {
                                    showAlert(1, "Chatbox", "Gagal membuka file", 9999, -1);
                                    return;
                                }
                                byte[] data;
                                if ((data = Base64Codec.decode(encoded)) != null) {
                                    chatbox.display.setCurrent(new ChatImageCanvas(chatbox, this, fileName, data));
                                    return;
                                }
                                showAlert(1, "Chatbox", "Gagal membuka file", 9999, -1);
                                return;
                            }
                            showAlert(1, "Chatbox", "Gagal membuka file", 9999, -1);
                            return;
                        }
                        // In a chat, activating opens the editor on the draft, or a native
                        // TextBox.
                        if (chatbox.directTextEditing) {
                            focusIndex = 0;
                            startTextInput(currentConversation.draft, 1000, false);
                            return;
                        }
                        textBox = chatbox.createTextBox("Send Message", "", 1000, 0, sendCommands, this);
                        return;
                    }
                }
                break;
            case 3:
                if (mode == 0) {
                    if (selection <= -1) {
                        // Moving left from a list tab drops the current chat, so the status bar
                        // and menus follow the list.
                        currentHistory = null;
                        currentConversation = null;
                        ChatListModel model;
                        Region region;
                        if (selection == -2) {
                            model = localContacts;
                            region = localListArea;
                        } else {
                            model = yahooContacts;
                            region = yahooListArea;
                        }
                        // With no row selected, the Yahoo tab steps to the Chatbox tab; the
                        // Chatbox tab stays.
                        if (model.selectedIndex == -1) {
                            if (selection == -1) {
                                selection--;
                                if (selection < listOffset) {
                                    listOffset = selection;
                                }
                                updateSoftKeys();
                                refresh();
                                return;
                            }
                            break;
                        }
                        Object item;
                        // Expanded header rows and contact lists collapse first; collapsed ones on
                        // the Yahoo tab step to the Chatbox tab.
                        if (!((item = model.selectedItem) instanceof Presence) && !(item instanceof NameSet)) {
                            if (item instanceof String) {
                                if (item.equals("AC")) {
                                    if (model.showContacts) {
                                        model.showContacts = false;
                                        model.ensureVisible(region);
                                        refresh();
                                        return;
                                    }
                                    if (selection == -1) {
                                        selection--;
                                        if (selection < listOffset) {
                                            listOffset = selection;
                                        }
                                        updateSoftKeys();
                                        refresh();
                                        return;
                                    }
                                    break;
                                }
                                if (item.equals("G")) {
                                    if (model.showGroupChats) {
                                        model.showGroupChats = false;
                                        model.ensureVisible(region);
                                        refresh();
                                        return;
                                    }
                                    if (selection == -1) {
                                        selection--;
                                        if (selection < listOffset) {
                                            listOffset = selection;
                                        }
                                        updateSoftKeys();
                                        refresh();
                                        return;
                                    }
                                }
                                break;
                            }
                            if (item instanceof SortedEntryList) {
                                if (((SortedEntryList) model.selectedItem).expanded) {
                                    ((SortedEntryList) model.selectedItem).expanded = false;
                                    model.ensureVisible(region);
                                    refresh();
                                    return;
                                }
                                if (selection == -1) {
                                    selection--;
                                    if (selection < listOffset) {
                                        listOffset = selection;
                                    }
                                    updateSoftKeys();
                                    refresh();
                                    return;
                                }
                            }
                            break;
                        }
                        // From a contact or group chat row, the selection jumps to its header row.
                        model.selectedIndex = model.headerIndexOf(model.selectedIndex);
                        model.setSelectedIndex(model.selectedIndex);
                        model.ensureVisible(region);
                        updateSoftKeys();
                        refresh();
                        return;
                    }
                    // Chat tabs step left, and tab 0 steps to the Yahoo tab; listOffset follows
                    // when the tab would leave the strip.
                    selection--;
                    if (selection < listOffset) {
                        listOffset = selection;
                    }
                    refreshSelection();
                    return;
                }
                break;
            case 4:
                if (mode == 0) {
                    if (selection <= -1) {
                        ChatListModel model;
                        Region region;
                        if (selection == -2) {
                            model = localContacts;
                            region = localListArea;
                        } else {
                            model = yahooContacts;
                            region = yahooListArea;
                        }
                        // With no row selected, moving right takes the Chatbox tab to the Yahoo
                        // tab, and the Yahoo tab to the first chat when one is open.
                        if (model.selectedIndex == -1) {
                            if (selection == -2) {
                                selection++;
                                updateSoftKeys();
                                refresh();
                                return;
                            }
                            if (conversationCount() > 0) {
                                selection++;
                                refreshSelection();
                                return;
                            }
                            break;
                        }
                        Object item;
                        // Collapsed rows expand first; rows already expanded move right as above.
                        if (!((item = model.selectedItem) instanceof Presence) && !(item instanceof NameSet)) {
                            if (item instanceof String) {
                                if (item.equals("AC")) {
                                    if (!model.showContacts) {
                                        model.showContacts = true;
                                        model.ensureVisible(region);
                                        refresh();
                                        return;
                                    }
                                    if (selection == -2) {
                                        selection++;
                                        updateSoftKeys();
                                        refresh();
                                        return;
                                    }
                                    if (conversationCount() > 0) {
                                        selection++;
                                        refreshSelection();
                                        return;
                                    }
                                    break;
                                }
                                if (item.equals("G")) {
                                    if (!model.showGroupChats) {
                                        model.showGroupChats = true;
                                        model.ensureVisible(region);
                                        refresh();
                                        return;
                                    }
                                    if (selection == -2) {
                                        selection++;
                                        updateSoftKeys();
                                        refresh();
                                        return;
                                    }
                                    if (conversationCount() > 0) {
                                        selection++;
                                        refreshSelection();
                                        return;
                                    }
                                }
                                break;
                            }
                            if (item instanceof SortedEntryList) {
                                if (!((SortedEntryList) model.selectedItem).expanded) {
                                    ((SortedEntryList) model.selectedItem).expanded = true;
                                    model.ensureVisible(region);
                                    refresh();
                                    return;
                                }
                                if (selection == -2) {
                                    selection++;
                                    updateSoftKeys();
                                    refresh();
                                    return;
                                }
                                if (conversationCount() > 0) {
                                    selection++;
                                    refreshSelection();
                                    return;
                                }
                            }
                            break;
                        }
                        if (selection == -2) {
                            selection++;
                            updateSoftKeys();
                            refresh();
                            return;
                        }
                        if (conversationCount() > 0) {
                            selection++;
                            refreshSelection();
                            return;
                        }
                        break;
                    }
                    // Chat tabs step right up to the last one, and listOffset keeps the new tab in
                    // the rightmost slot.
                    if (selection < conversationCount() - 1) {
                        selection++;
                        if (selection >= listOffset + 3) {
                            listOffset = selection - 3 + 1;
                        }
                        refreshSelection();
                        return;
                    }
                }
                break;
            case 5:
                if (mode == 0) {
                    if (selection == -2) {
                        // Rows move up as far as -1, the unselected state.
                        if (localContacts.selectedIndex > -1) {
                            localContacts.setSelectedIndex(localContacts.selectedIndex - 1);
                            localContacts.ensureVisible(localListArea);
                            updateSoftKeys();
                            refresh();
                            return;
                        }
                        break;
                    }
                    if (selection == -1) {
                        if (yahooContacts.selectedIndex > -1) {
                            yahooContacts.setSelectedIndex(yahooContacts.selectedIndex - 1);
                            yahooContacts.ensureVisible(yahooListArea);
                            updateSoftKeys();
                            refresh();
                            return;
                        }
                        break;
                    }
                    if (autoScroll) {
                        autoScroll = false;
                    }
                    // Stops at the top of the first entry, and on an empty history.
                    if (selectedMessageIndex == 0 && messageOffset == 0 || currentHistory.getPartCount() <= 0) {
                        break;
                    }
                    // Steps to the previous entry, or to the last one when none is selected; a
                    // tall entry is entered at its bottom.
                    if (messageOffset <= 0) {
                        messageOffset = 0;
                        if (selectedMessageIndex == -1) {
                            selectedMessageIndex = currentHistory.getPartCount() - 1;
                        } else {
                            selectedMessageIndex--;
                        }
                        currentMessage = currentHistory.getPart(selectedMessageIndex);
                        if (currentMessage.type != 4 && currentMessage.type != 3) {
                            messageHeight = measureMessage();
                            if (messageHeight > chatArea.scrollY) {
                                messageOffset = messageHeight - chatArea.scrollY;
                                firstVisibleMessage = selectedMessageIndex;
                            }
                        }
                    } else if (messageOffset < chatArea.scrollY >> 2) {
                        // Inside a tall entry, the view scrolls up a quarter of the chat height:
                        // with scrollY 120 the step is 30, so offset 45 becomes 15 and offset 20
                        // becomes 0.
                        messageOffset = 0;
                    } else {
                        messageOffset -= chatArea.scrollY >> 2;
                    }
                    scrollToSelection();
                    refresh();
                    return;
                }
                if (isFormMode(mode)) {
                    // Forms move focus up; at row 0 with the content scrolled, they return to the
                    // top.
                    if (focusIndex > 0) {
                        if (cursorAtTop) {
                            cursorAtTop = false;
                        }
                        focusIndex--;
                        refresh();
                        return;
                    }
                    if (focusIndex == 0 && inputCursor.y < fullArea.y) {
                        cursorAtTop = true;
                        inputCursor.y = fullArea.y;
                        refresh();
                        return;
                    }
                }
                break;
            case 6:
                if (mode == 0) {
                    if (selection == -2) {
                        // The Chatbox list gets the next index as is.
                        localContacts.setSelectedIndex(localContacts.selectedIndex + 1);
                        localContacts.ensureVisible(localListArea);
                        updateSoftKeys();
                        refresh();
                        return;
                    }
                    if (selection == -1) {
                        // The Yahoo list moves only when logged in.
                        if (yahooState == 2) {
                            yahooContacts.setSelectedIndex(yahooContacts.selectedIndex + 1);
                            yahooContacts.ensureVisible(yahooListArea);
                            updateSoftKeys();
                            refresh();
                            return;
                        }
                        break;
                    }
                    if (autoScroll) {
                        autoScroll = false;
                    }
                    // Down acts in a chat only when an entry is selected.
                    if (selectedMessageIndex != -1) {
                        // On the last entry, down either clears the selection, which pins the view
                        // to the end, or scrolls a quarter of the chat height, never past the
                        // bottom. With messageHeight 200, scrollY 120 and offset 50, remaining is
                        // 150 and 150 - 120 = 30 is not under 30, so the offset becomes 80.
                        if (selectedMessageIndex == currentHistory.getPartCount() - 1) {
                            if (messageHeight < chatArea.scrollY) {
                                messageOffset = 0;
                                selectedMessageIndex = -1;
                                messageHeight = 0;
                                currentMessage = null;
                                scrollToSelection();
                            } else {
                                int remaining;
                                if ((remaining = messageHeight - messageOffset) <= chatArea.scrollY) {
                                    messageOffset = 0;
                                    selectedMessageIndex = -1;
                                    messageHeight = 0;
                                    currentMessage = null;
                                    scrollToSelection();
                                } else if (remaining - chatArea.scrollY < chatArea.scrollY >> 2) {
                                    messageOffset = messageHeight - chatArea.scrollY;
                                } else {
                                    messageOffset += chatArea.scrollY >> 2;
                                }
                            }
                        } else if (messageHeight < chatArea.scrollY) {
                            // Other entries step to the next one once this one is shown to its
                            // bottom. A taller next entry becomes the first drawn and starts at
                            // its top, whereas moving up starts at the bottom.
                            messageOffset = 0;
                            selectedMessageIndex++;
                            currentMessage = currentHistory.getPart(selectedMessageIndex);
                            messageHeight = measureMessage();
                            if (messageHeight > chatArea.scrollY) {
                                firstVisibleMessage = selectedMessageIndex;
                            }
                            scrollToSelection();
                        } else {
                            int remaining;
                            if ((remaining = messageHeight - messageOffset) <= chatArea.scrollY) {
                                messageOffset = 0;
                                selectedMessageIndex++;
                                currentMessage = currentHistory.getPart(selectedMessageIndex);
                                messageHeight = measureMessage();
                                if (messageHeight > chatArea.scrollY) {
                                    firstVisibleMessage = selectedMessageIndex;
                                }
                                scrollToSelection();
                            } else if (remaining - chatArea.scrollY < chatArea.scrollY >> 2) {
                                messageOffset = messageHeight - chatArea.scrollY;
                            } else {
                                messageOffset += chatArea.scrollY >> 2;
                            }
                        }
                        refresh();
                        return;
                    }
                    break;
                }
                if (isFormMode(mode)) {
                    // If the first row's bottom is out of view, the first press only enables
                    // scrolling.
                    if (focusIndex == 0 && focusBottom > fullArea.y + fullArea.scrollY) {
                        if (cursorAtTop) {
                            cursorAtTop = false;
                        }
                        refresh();
                        return;
                    }
                    // Otherwise focus moves down, up to fieldCount.
                    if (focusIndex < fieldCount) {
                        focusIndex++;
                        if (cursorAtTop) {
                            cursorAtTop = false;
                        }
                        refresh();
                        return;
                    }
                }
                break;
            default:
                // Other keys in a chat open the editor and pass the same key in, so it becomes the
                // first character; the TextBox path does not pass it on.
                if (selection >= 0) {
                    if (chatbox.directTextEditing) {
                        focusIndex = 0;
                        startTextInput(currentConversation.draft, 1000, false);
                        multiTapField.handleKey(keyCode);
                        return;
                    }
                    textBox = chatbox.createTextBox("Send Message", "", 1000, 0, sendCommands, this);
                }
                break;
        }
    }

    /**
     * Height of currentMessage with a sender name chosen by its type and the tab, measured at
     * chatArea.width - 15, the width drawMessages uses.
     */
    private int measureMessage() {
        String senderName = "";
        if (currentMessage.type == 2) {
            if (currentConversation.kind == 0) {
                if (currentConversation.source == 0) {
                    senderName = connection.presence.displayName;
                }
            } else {
                NameSet group;
                if ((group = localContacts.findGroupChat(currentConversation.id)) != null) {
                    senderName = group.nickname;
                }
            }
        } else if (currentMessage.type == 0) {
            senderName = currentConversation.label;
        } else {
            NameSet group;
            if ((group = localContacts.findGroupChat(currentConversation.id)) != null) {
                senderName = group.nickname;
            }
        }
        return painter.measureMessageHeight(senderName, currentMessage.text, chatArea.width - 15);
    }

    /**
     * Goes back to the main screen without restoring previousMode.
     */
    private void returnToMainMode() {
        mode = 0;
        updateSoftKeys();
        refresh();
    }

    /**
     * Performs the Command2 with this id, coming from menus, soft keys and alert answers. Cases
     * that finish a prompt read pendingTarget, fieldValues or the pending Yahoo objects set when
     * the prompt was shown.
     */
    public final void handle(Command2 cmd) {
        switch (cmd.id) {
            case 0:
                // On a logged-in Yahoo tab the exit question concerns Yahoo (answer 3); elsewhere
                // it concerns Chatbox (answer 1).
                if (selection == -1 && yahooState == 2) {
                    showAlert(0, "Yahoo", "Keluar dari Yahoo Messenger?", 3, 9999);
                    return;
                }
                showAlert(0, "Chatbox", "Keluar dari Chatbox?", 1, 9999);
                return;
            case 1:
                // The loading screen stays up; a logged-in Yahoo session is logged out at once.
                showLoading("Logging Out");
                // Set before logout so that an error reported while the loading screen is up
                // offers a forced exit (9998) in showError.
                logoutRequested = true;
                connection.logout();
                if (yahooSession != null && yahooState == 2) {
                    try {
                        yahooState = 0;
                        yahooSession.logout();
                        yahooSession.close();
                        yahooSession.removeListener(this);
                        yahooSession = null;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 2:
                // Closing a tab returns to its list tab with the strip reset. Chatbox tabs also
                // pass their ids to the model and delete the cached files the history lists.
                if (selection >= 0) {
                    int closedIndex = selection;
                    listOffset = -2;
                    if (currentConversation.source == 0) {
                        selection = -2;
                        if (currentConversation.kind == 2) {
                            localContacts.removeMember(currentConversation.label, currentConversation.id);
                        } else {
                            localContacts.removeContact(currentConversation.id);
                        }
                        localContacts.fixSelection();
                        int[] fileIndices;
                        if ((fileIndices = currentHistory.getIndexValues()) != null) {
                            for (int i = 0; i < fileIndices.length; i++) {
                                ChatController.deleteCacheEntry(fileIndices[i]);
                            }
                        }
                    } else if (currentConversation.source == 1) {
                        selection = -1;
                        yahooContacts.removeContact(currentConversation.id);
                        yahooContacts.fixSelection();
                    }
                    currentConversation = null;
                    currentHistory = null;
                    // Removed last, using the index saved before selection changed.
                    conversations.removeElementAt(closedIndex);
                    updateSoftKeys();
                    refresh();
                    return;
                }
                break;
            case 3:
                restoreMode();
                if (yahooSession != null && yahooState == 2) {
                    try {
                        // Left before the server's close, which yahooDisconnected then ignores.
                        yahooState = 0;
                        yahooSession.logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                yahooState = 0;
                me.statusSet = false;
                me.message = "Not Connected";
                yahooSession.close();
                yahooSession.removeListener(this);
                yahooSession = null;
                clearYahooState();
                return;
            case 9:
                if (mode == 8) {
                    // Cancel from mode 8 replaces fieldChecks with a new two-entry array.
                    fieldChecks = new boolean[2];
                }
                returnToMainMode();
                return;
            case 11:
                // Chatbox availability 0, 1 or 2, with -1 or null for the other arguments, as
                // items 15 and 161 pass for theirs.
                connection.setStatus(0, -1, null, null);
                refresh();
                return;
            case 12:
                connection.setStatus(1, -1, null, null);
                refresh();
                return;
            case 13:
                connection.setStatus(2, -1, null, null);
                refresh();
                return;
            case 14:
                enterMode(10);
                return;
            case 15:
                // Status text through the editor (focus 1) or a TextBox.
                if (chatbox.directTextEditing) {
                    focusIndex = 1;
                    startTextInput(connection.presence.message, 100, false);
                    return;
                }
                textBox = chatbox.createTextBox("Chatbox Status", connection.presence.message, 100, 0, setStatusCommands, this);
                return;
            case 20:
                if (chatbox.directTextEditing) {
                    // Focus 2 makes finishTextInput create a contact list on the Chatbox tab.
                    focusIndex = 2;
                    startTextInput("", 50, false);
                    return;
                }
                textBox = chatbox.createTextBox("Contact List Name", "", 50, 0, createCommands, this);
                return;
            case 30:
                enterMode(11);
                return;
            case 40:
                display.setCurrent(new ChatScreen(chatbox, this));
                return;
            case 50:
                display.setCurrent(new SettingsCanvas(chatbox, this));
                return;
            case 60:
                display.setCurrent(new HelpCanvas(chatbox, this));
                return;
            case 62:
                // setCurrent(null) asks the platform to put the application in the background.
                chatbox.display.setCurrent(null);
                return;
            case 71:
                enterMode(1);
                return;
            case 72:
                // The list id goes to pendingTarget, and focus 0 on the Chatbox tab later sends to
                // it.
                pendingTarget = ((SortedEntryList) localContacts.selectedItem).id;
                if (chatbox.directTextEditing) {
                    focusIndex = 0;
                    startTextInput("", 1000, false);
                    return;
                }
                textBox = chatbox.createTextBox("Message", "", 1000, 0, messageCommands, this);
                return;
            case 73:
                if (localContacts.selectedItem instanceof SortedEntryList) {
                    if (chatbox.directTextEditing) {
                        focusIndex = 3;
                        startTextInput(((SortedEntryList) localContacts.selectedItem).key, 50, false);
                        return;
                    }
                    textBox = chatbox.createTextBox("New Name", ((SortedEntryList) localContacts.selectedItem).key, 50, 0, renameCommands, this);
                    return;
                }
                break;
            case 74:
                if (localContacts.selectedItem != null && localContacts.selectedItem instanceof SortedEntryList) {
                    // Only empty contact lists can be deleted; 75 confirms.
                    if (((SortedEntryList) localContacts.selectedItem).size() != 0) {
                        showAlert(1, "Chatbox", "Contact List masih memiliki anggota", 9999, -1);
                        return;
                    }
                    pendingTarget = ((SortedEntryList) localContacts.selectedItem).id;
                    showAlert(0, "Chatbox",
                            new StringBuffer("Hapus daftar kontak : '").append(((SortedEntryList) localContacts.selectedItem).key).append("' ?")
                            .toString(), 75, 9999);
                    return;
                }
                break;
            case 75:
                connection.removeContactList(pendingTarget);
                restoreMode();
                return;
            case 81:
                // "I" routes a photo to a Chatbox target and "Y" to a Yahoo one. fieldValues[0] is
                // the recipient; fieldValues[1] is the group name for group addresses (channel
                // set) or null. On the Chatbox tab sendMenu, which holds this item, is shown only
                // for a Presence row.
                if (SnapshotLauncher.isSnapshotSupported()) {
                    if (selection != -2 && (selection < 0 || currentConversation.source != 0)) {
                        if (selection == -1 || selection >= 0 && currentConversation.source == 1) {
                            pendingTarget = "Y";
                            fieldValues[1] = null;
                            if (selection == -1) {
                                Presence contact = (Presence) yahooContacts.selectedItem;
                                fieldValues[0] = contact.userName;
                            } else {
                                fieldValues[0] = currentConversation.id;
                            }
                        }
                    } else {
                        pendingTarget = "I";
                        if (selection == -2) {
                            Presence contact = (Presence) localContacts.selectedItem;
                            fieldValues[0] = contact.userName;
                            if (WvAddress.parse(contact.userName).channel == null) {
                                fieldValues[1] = null;
                            } else {
                                fieldValues[1] = contact.displayName;
                            }
                        } else {
                            fieldValues[0] = currentConversation.id;
                            if (currentConversation.kind != 2) {
                                fieldValues[1] = null;
                            } else {
                                fieldValues[1] = currentConversation.label;
                            }
                        }
                    }
                    // launch runs on a new thread.
                    new Thread(new Runnable() {
                        public final void run() {
                            getSnapshotLauncher(ChatCanvas.this).launch(getDisplay(ChatCanvas.this));
                        }
                    }).start();
                    return;
                }
                showAlert(1, "Chatbox", "HP kamu tidak mendukung fitur ini", 9999, -1);
                return;
            case 82:
                // Chatbox targets get the same recipient fields and browser mode 1; Yahoo targets
                // get browser mode 0.
                if (FileBrowser.isFileApiAvailable()) {
                    if (selection != -2 && (selection < 0 || currentConversation.source != 0)) {
                        if (selection != -1 && (selection < 0 || currentConversation.source != 1)) {
                            break;
                        }
                        display.setCurrent(new FileBrowser(chatbox, this, 0));
                        return;
                    }
                    if (selection == -2) {
                        Presence contact = (Presence) localContacts.selectedItem;
                        fieldValues[0] = contact.userName;
                        if (WvAddress.parse(contact.userName).channel == null) {
                            fieldValues[1] = null;
                        } else {
                            fieldValues[1] = contact.displayName;
                        }
                    } else {
                        fieldValues[0] = currentConversation.id;
                        if (currentConversation.kind != 2) {
                            fieldValues[1] = null;
                        } else {
                            fieldValues[1] = currentConversation.label;
                        }
                    }
                    display.setCurrent(new FileBrowser(chatbox, this, 1));
                    return;
                }
                showAlert(2, "Chatbox", "Fitur tidak didukung perangkat", 9999, -1);
                return;
            case 83:
                // Answers to confirmFileOffer accept or refuse the transfer id saved there.
                connection.acceptFile(pendingTarget, true);
                restoreMode();
                return;
            case 84:
                connection.acceptFile(pendingTarget, false);
                restoreMode();
                return;
            case 89:
                // 89 allows a known contact's request, 96 also opens Add Contact with the
                // requester, and 97 refuses.
                connection.setAllowAdd(pendingTarget, true);
                restoreMode();
                return;
            case 91:
                enterMode(3);
                return;
            case 92:
                enterMode(4);
                return;
            case 93:
                if (localContacts.selectedItem instanceof Presence) {
                    display.setCurrent(new ChatScreen(chatbox, this, ((Presence) localContacts.selectedItem).userName, null));
                    return;
                }
                break;
            case 94:
                enterMode(5);
                return;
            case 95:
                if (localContacts.selectedItem != null && localContacts.selectedItem instanceof Presence) {
                    pendingTarget = ((Presence) localContacts.selectedItem).userName;
                    showAlert(0, "Chatbox",
                            new StringBuffer("Hapus kontak '").append(((Presence) localContacts.selectedItem).displayName).append("' ?").toString(),
                            98, 9999);
                    return;
                }
                break;
            case 96:
                connection.setAllowAdd(pendingTarget, true);
                restoreMode();
                // As Add on a search result (805): the requester becomes the User ID of the add form.
                setFieldValues(pendingTarget, "");
                enterMode(2);
                return;
            case 97:
                connection.setAllowAdd(pendingTarget, false);
                restoreMode();
                return;
            case 98:
                {
                    SortedEntryList currentGroup;
                    // Removes the contact from the current list; without a current list, an error
                    // alert is shown.
                    if ((currentGroup = localContacts.currentGroup()) != null) {
                        connection.removeContact(pendingTarget, currentGroup.id);
                        returnToMainMode();
                        restoreMode();
                        return;
                    }
                    showAlert(1, "Chatbox", "Penghapusan gagal", 9999, -1);
                    return;
                }
            case 99:
                connection.cancelPending();
                returnToMainMode();
                return;
            case 101:
                enterMode(6);
                return;
            case 103:
                enterMode(13);
                return;
            case 104:
                // Accepting an invitation opens the join form, whose group id confirmInvitation
                // put in fieldValues[0].
                connection.respondToInvitation(pendingTarget, null, null, true);
                enterMode(8);
                return;
            case 105:
                connection.respondToInvitation(pendingTarget, null, null, false);
                restoreMode();
                return;
            case 111:
                if (localContacts.selectedItem instanceof NameSet) {
                    editedGroup = (NameSet) localContacts.selectedItem;
                    enterMode(7);
                    return;
                }
                break;
            case 112:
                if (localContacts.selectedItem instanceof NameSet) {
                    editedGroup = (NameSet) localContacts.selectedItem;
                    enterMode(9);
                    return;
                }
                break;
            case 113:
                if (localContacts.selectedItem instanceof NameSet) {
                    editedGroup = (NameSet) localContacts.selectedItem;
                    // owned is set from the owner flag in updateGroup. An owner cannot leave
                    // the group and is offered deletion (116) instead.
                    if (editedGroup.owned) {
                        showAlert(0, "Chatbox",
                                new StringBuffer("Kamu tidak bisa keluar dari group yang kamu buat. Hapus group '")
                                .append(editedGroup.name).append("' ?").toString(), 116, 9999);
                        return;
                    }
                    showAlert(0, "Chatbox", new StringBuffer("Keluar dari group '").append(editedGroup.name).append("' ?").toString(), 115,
                            9999);
                    return;
                }
                break;
            case 114:
                if (localContacts.selectedItem instanceof NameSet) {
                    editedGroup = (NameSet) localContacts.selectedItem;
                    if (editedGroup.owned) {
                        showAlert(0, "Chatbox", new StringBuffer("Hapus group '").append(editedGroup.name).append("' ?").toString(), 116,
                                9999);
                        return;
                    }
                    showAlert(1, "Chatbox",
                            new StringBuffer("Kamu tidak berhak menghapus group '").append(editedGroup.name).append("'").toString(),
                            9999, -1);
                    return;
                }
                break;
            case 115:
                // restoreMode runs before the request is sent.
                restoreMode();
                connection.leaveGroup(editedGroup.id);
                return;
            case 116:
                restoreMode();
                connection.deleteGroup(editedGroup.id);
                return;
            case 117:
                if (localContacts.selectedItem instanceof NameSet) {
                    display.setCurrent(new ChatScreen(chatbox, this, ((NameSet) localContacts.selectedItem).id, null));
                    return;
                }
                break;
            case 120:
                enterMode(15);
                return;
            case 131:
                try {
                    // Yahoo status codes 0, 2, 1 and 12 go to setStatus, and me is updated for the
                    // status bar; invisible clears statusSet, so the offline icon shows.
                    yahooSession.setStatus(0L);
                    me.statusSet = true;
                    me.availability = 0;
                    me.message = "AVAILABLE";
                    refresh();
                    return;
                } catch (Exception e) {
                    showAlert(1, "Yahoo", "Set Status Failed", 9999, -1);
                    return;
                }
            case 132:
                try {
                    yahooSession.setStatus(2L);
                    me.statusSet = true;
                    me.availability = 2;
                    me.message = "Busy";
                    refresh();
                    return;
                } catch (Exception e) {
                    showAlert(1, "Yahoo", "Set Status Failed", 9999, -1);
                    return;
                }
            case 133:
                try {
                    yahooSession.setStatus(1L);
                    me.statusSet = true;
                    me.availability = 2;
                    me.message = "Be right back";
                    refresh();
                    return;
                } catch (Exception e) {
                    showAlert(1, "Yahoo", "Set Status Failed", 9999, -1);
                    return;
                }
            case 134:
                try {
                    yahooSession.setStatus(12L);
                    me.statusSet = false;
                    me.availability = 1;
                    me.message = "Invisible";
                    refresh();
                    return;
                } catch (Exception e) {
                    showAlert(1, "Yahoo", "Set Status Failed", 9999, -1);
                    return;
                }
            case 135:
                enterMode(17);
                return;
            case 140:
                if (chatbox.directTextEditing) {
                    // On the Yahoo tab, focus 2 adds a group to yahooContacts.
                    focusIndex = 2;
                    startTextInput("", 50, false);
                    return;
                }
                textBox = chatbox.createTextBox("Contact List Name", "", 50, 0, createCommands, this);
                return;
            case 151:
                if (chatbox.directTextEditing) {
                    // Focus 4 adds the typed id to the selected Yahoo list.
                    focusIndex = 4;
                    startTextInput("", 80, false);
                    return;
                }
                textBox = chatbox.createTextBox("Yahoo ID", "", 80, 0, yahooIdCommands, this);
                return;
            case 152:
                return;
            case 161:
                connection.setStatus(-1, focusIndex, null, null);
                returnToMainMode();
                return;
            case 171:
                return;
            case 172:
                // Yahoo friend history, then delete confirmation (174) and removal from its group.
                if (yahooContacts.selectedItem instanceof Presence) {
                    display.setCurrent(new ChatScreen(chatbox, this, ((Presence) yahooContacts.selectedItem).userName, null));
                    return;
                }
                break;
            case 173:
                pendingTarget = ((Presence) yahooContacts.selectedItem).userName;
                showAlert(0, "Yahoo", new StringBuffer("Hapus ").append(pendingTarget).append(" dari daftar teman?").toString(), 174,
                        9999);
                return;
            case 174:
                {
                    SortedEntryList friendList;
                    if ((friendList = yahooContacts.findGroupOf(pendingTarget)) != null) {
                        restoreMode();
                        try {
                            yahooSession.removeFriend(pendingTarget, friendList.id);
                            return;
                        } catch (Exception e) {
                            showAlert(1, "Yahoo", "Gagal menghapus teman dari daftar (1)", 9999, -1);
                            return;
                        }
                    }
                    showAlert(1, "Yahoo", "Gagal menghapus teman dari daftar (2)", 9999, -1);
                    return;
                }
            case 175:
                restoreMode();
                try {
                    // fieldValues holds the file name and the sender, as set by confirmYahooFile.
                    // The entry stores the name and, after a '|', the storage index of the data as
                    // Base64, which keyPressed reads back to open the file.
                    byte[] data = yahooSession.fetchFile(pendingFileTransfer);
                    yahooContacts.getChatItem(fieldValues[1])
                            .addPart(new ChatEntry(3,
                            new StringBuffer(String.valueOf(fieldValues[0])).append("|").append(ChatController.addCacheEntry(Base64Codec.encode(data))).toString()));
                    yahooContacts.findContact(fieldValues[1]).unread = true;
                    notifyAlerts();
                    if (mode == 0 && currentConversation != null && currentConversation.id.equals(fieldValues[1])) {
                        scrollToSelection();
                        refresh();
                        return;
                    }
                    if (mode != 0 || selection != -1) {
                        break;
                    }
                    refresh();
                    return;
                } catch (Exception e) {
                    showAlert(1, "Yahoo", "Gagal mengunduh file", 9999, -1);
                    return;
                }
            case 180:
                // Calls a Chatbox contact through a tel: request built from the address's service
                // part, then waits 2 s. SecurityException means permission was refused;
                // ConnectionNotFoundException means the device cannot handle the request.
                if (currentConversation.source == 0) {
                    try {
                        chatbox.platformRequest(new StringBuffer("tel:+").append(WvAddress.parse(currentConversation.id).service).toString());
                        try {
                            Thread.sleep(2000L);
                            return;
                        } catch (InterruptedException e) {
                            return;
                        }
                    } catch (SecurityException e) {
                        chatbox.resumeRequest();
                        showAlert(1, "Chatbox", "Perbolehkan Chatbox menelepon apabila ditanya", 9999, -1);
                        return;
                    } catch (ConnectionNotFoundException e) {
                        showAlert(1, "Chatbox", "Fitur menelepon tidak didukung", 9999, -1);
                        return;
                    }
                }
                break;
            case 181:
                // Saves a copy of the history, giving it the tab label when it has no address; a
                // full record store gets its own message.
                if (currentHistory != null) {
                    if (currentHistory.getVisibleCount() == 0) {
                        showAlert(2, "Chatbox", "Tidak ada pesan percakapan", 9999, -1);
                        return;
                    }
                    try {
                        Conversation saved;
                        if ((saved = Conversation.copy(currentHistory)).address == null) {
                            saved.address = currentConversation.label;
                        }
                        chatbox.controller.saveConversation(saved);
                        showAlert(3, "Chatbox", "Percakapan berhasil disimpan", 9999, -1);
                        return;
                    } catch (Exception e) {
                        if (e instanceof RecordStoreFullException) {
                            showAlert(1, "Chatbox", "Gagal Menyimpan : Memori Penuh", 9999, -1);
                        } else {
                            showAlert(1, "Chatbox", "Gagal Menyimpan", 9999, -1);
                        }
                        e.printStackTrace();
                        return;
                    }
                }
                break;
            case 182:
                // Private chats open the history with their label as a second key.
                if (currentConversation.kind == 2) {
                    display.setCurrent(new ChatScreen(chatbox, this, currentConversation.id, currentConversation.label));
                    return;
                }
                display.setCurrent(new ChatScreen(chatbox, this, currentConversation.id, null));
                return;
            case 190:
                restoreMode();
                try {
                    yahooSession.rejectRequest(pendingRequest, "No Thanks");
                    return;
                } catch (Exception e) {
                    return;
                }
            case 191:
                if (chatbox.directTextEditing) {
                    focusIndex = 5;
                    startTextInput("", 80, false);
                    return;
                }
                textBox = chatbox.createTextBox("Yahoo ID", "", 80, 0, chatCommands, this);
                return;
            case 192:
                // Opens the add form (mode 16) with the Yahoo chat's id.
                if (currentConversation != null && currentConversation.source == 1) {
                    fieldValues[0] = currentConversation.id;
                    enterMode(16);
                    return;
                }
                break;
            case 801:
                // The Edit key depends on the form: text fields open the editor or a TextBox on
                // the focused field, select boxes a native List, and checkboxes toggle in place.
                if (mode == 3) {
                    if (chatbox.directTextEditing) {
                        startTextInput(fieldValues[0], 50, false);
                        return;
                    }
                    textBox = chatbox.createTextBox("Contact Alias", fieldValues[0], 50, 0, okCommands, this);
                    return;
                }
                if (mode == 4) {
                    selectList = chatbox.createList("Contact List", contactChoices, okCommands, this);
                    return;
                }
                if (mode == 5) {
                    fieldChecks[0] = !fieldChecks[0];
                    if (fieldChecks[0]) {
                        editItem.label = "Uncheck";
                    } else {
                        editItem.label = "Check";
                    }
                    refresh();
                    return;
                }
                if (mode != 1 && mode != 2) {
                    if (mode == 6) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 50, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Group Name", fieldValues[0], 50, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[1], 100, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Welcome Message", fieldValues[1], 100, 0, okCommands, this);
                            return;
                        }
                        break;
                    }
                    if (mode == 9) {
                        // In group detail, opens a private chat with the focused member, naming
                        // the tab from the history's name and address.
                        returnToMainMode();
                        currentHistory = localContacts.getMemberItem((String) editedGroup.items.elementAt(focusIndex), editedGroup.id);
                        int tabIndex;
                        if ((tabIndex = addConversation(0, 2, currentHistory.name, currentHistory.address)) >= 0) {
                            selection = tabIndex;
                            if (tabIndex < listOffset || tabIndex >= listOffset + 3) {
                                listOffset = tabIndex - 3 + 1;
                            }
                            refreshSelection();
                            return;
                        }
                        break;
                    }
                    if (mode == 11) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 80, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("User ID", fieldValues[0], 80, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[1], 50, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Alias", fieldValues[1], 50, 0, okCommands, this);
                            return;
                        }
                        break;
                    }
                    if (mode == 13) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 50, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Group ID", fieldValues[0], 50, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[1], 80, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Group Owner ID", fieldValues[1], 80, 0, okCommands, this);
                            return;
                        }
                        break;
                    }
                    if (mode == 8) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 150, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Group ID", fieldValues[0], 150, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[1], 80, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Nickname", fieldValues[1], 80, 0, okCommands, this);
                            return;
                        }
                        break;
                    }
                    if (mode == 7) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 150, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Invite Message", fieldValues[0], 150, 0, okCommands, this);
                            return;
                        }
                        fieldChecks[focusIndex - 1] = !fieldChecks[focusIndex - 1];
                        refresh();
                        return;
                    }
                    if (mode == 15) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 50, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Yahoo! ID", fieldValues[0], 80, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[1], 50, true);
                                return;
                            }
                            // Constraint 65536 is TextField.PASSWORD.
                            textBox = chatbox.createTextBox("Password", fieldValues[1], 50, 65536, okCommands, this);
                            return;
                        }
                        break;
                    }
                    if (mode == 17) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 250, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Status Message", fieldValues[0], 250, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            fieldChecks[0] = !fieldChecks[0];
                            refresh();
                            return;
                        }
                        break;
                    }
                    if (mode == 16) {
                        if (focusIndex == 0) {
                            if (chatbox.directTextEditing) {
                                startTextInput(fieldValues[0], 80, false);
                                return;
                            }
                            textBox = chatbox.createTextBox("Yahoo ID", fieldValues[0], 80, 0, okCommands, this);
                            return;
                        }
                        if (focusIndex == 1) {
                            selectList = chatbox.createList("Contact List", contactChoices, okCommands, this);
                            return;
                        }
                    }
                    break;
                }
                // Modes 1 and 2: User ID, Alias and, in mode 2, the list choice.
                if (focusIndex == 0) {
                    if (chatbox.directTextEditing) {
                        startTextInput(fieldValues[0], 80, false);
                        return;
                    }
                    textBox = chatbox.createTextBox("User ID", fieldValues[0], 80, 0, okCommands, this);
                    return;
                }
                if (focusIndex == 1) {
                    if (chatbox.directTextEditing) {
                        startTextInput(fieldValues[1], 50, false);
                        return;
                    }
                    textBox = chatbox.createTextBox("Alias", fieldValues[1], 50, 0, okCommands, this);
                    return;
                }
                if (focusIndex == 2) {
                    selectList = chatbox.createList("Contact List", contactChoices, okCommands, this);
                    return;
                }
                break;
            case 802:
                // The Save key depends on the form; every path that does not return goes back to
                // the main screen.
                if (mode == 3) {
                    SortedEntryList currentGroup;
                    if (!editContact.displayName.equals(fieldValues[0]) && (currentGroup = localContacts.currentGroup()) != null) {
                        connection.renameContact(editContact.userName, fieldValues[0], currentGroup.id);
                    }
                } else if (mode == 4) {
                    // A move is sent only when a different list was picked and both indices exist.
                    copiedContact = Presence.copy(editContact);
                    if (localContacts.currentGroup() != null) {
                        int size = localContacts.getGroupCount();
                        if (localContacts.groups != null && selectedChoice != contactChoices.count && selectedChoice < size
                                && contactChoices.count < size) {
                            SortedEntryList fromList = (SortedEntryList) localContacts.groups.elementAt(selectedChoice);
                            SortedEntryList toList = (SortedEntryList) localContacts.groups.elementAt(contactChoices.count);
                            connection.moveContact(editContact.userName, editContact.displayName, fromList.id, toList.id);
                        }
                    }
                } else if (mode == 5) {
                    // The block state is sent only when it changed.
                    if (editContact.blocked != fieldChecks[0]) {
                        if (fieldChecks[0]) {
                            connection.blockContact(editContact.userName);
                        } else {
                            connection.unblockContact(editContact.userName);
                        }
                    }
                } else if (mode == 6) {
                    if (fieldValues[0].equals("")) {
                        showAlert(1, "Chatbox", "Group Name tidak boleh kosong", 9999, -1);
                        return;
                    }
                    connection.createGroup(fieldValues[0], fieldValues[1]);
                } else {
                    // Searches empty the old results and wait on the loading screen for up to 10
                    // results; empty fields are sent as null.
                    if (mode == 11) {
                        if (searchResults == null) {
                            searchResults = new Vector();
                        } else {
                            searchResults.removeAllElements();
                        }
                        showLoading("Searching...");
                        connection.searchUser(fieldValues[1].equals("") ? null : fieldValues[1], null,
                                fieldValues[0].equals("") ? null : fieldValues[0], null, 10);
                        return;
                    }
                    if (mode == 13) {
                        if (searchResults == null) {
                            searchResults = new Vector();
                        } else {
                            searchResults.removeAllElements();
                        }
                        showLoading("Searching...");
                        connection.searchGroup(fieldValues[1].equals("") ? null : fieldValues[1],
                                fieldValues[0].equals("") ? null : fieldValues[0], 10);
                        return;
                    }
                    if (mode == 8) {
                        if (fieldValues[0].equals("") || fieldValues[1].equals("")) {
                            showAlert(1, "Chatbox", "Semua isian tidak boleh kosong", 9999, -1);
                            return;
                        }
                        connection.joinGroup(fieldValues[0], fieldValues[1]);
                    } else if (mode == 7) {
                        // Invitee names are collected in list order: with checks false, true,
                        // true, the second and third invitees are invited.
                        int checked = 0;
                        for (int i = 0; i < fieldChecks.length; i++) {
                            if (fieldChecks[i]) {
                                checked++;
                            }
                        }
                        if (checked == 0) {
                            showAlert(1, "Chatbox", "Tidak ada teman yang diundang", 9999, -1);
                            return;
                        }
                        String[] userNames = new String[checked];
                        Enumeration contacts = invitees.elements();
                        int count = 0;
                        for (int i = 0; i < fieldChecks.length; i++) {
                            if (contacts.hasMoreElements()) {
                                Presence contact = (Presence) contacts.nextElement();
                                if (fieldChecks[i]) {
                                    userNames[count++] = contact.userName;
                                }
                            }
                        }
                        connection.inviteToGroup(editedGroup.id, fieldValues[0], userNames);
                        fieldChecks = new boolean[2];
                        invitees.removeAllElements();
                    } else if (mode == 15) {
                        if (fieldValues[0].equals("") || fieldValues[1].equals("")) {
                            showAlert(1, "Chatbox", "Semua isian tidak boleh kosong", 9999, -1);
                            return;
                        }
                        // The account is stored only with saveAccount on.
                        if (chatbox.saveAccount) {
                            chatbox.controller.setStatus(fieldValues[0], fieldValues[1], chatbox.yahooAutoLogin);
                        }
                        connectYahoo(fieldValues[0], fieldValues[1]);
                    } else if (mode == 17) {
                        // The custom status gets a fixed suffix. The checkbox sends it as busy and
                        // sets me.availability to 2, otherwise 0. Failures are ignored.
                        try {
                            yahooSession.setStatusText(new StringBuffer(String.valueOf(fieldValues[0]))
                                    .append(" (on chatbox - www.carrier.example/web/chatbox)").toString(), fieldChecks[0]);
                            if (fieldChecks[0]) {
                                me.availability = 2;
                            } else {
                                me.availability = 0;
                            }
                            me.message = new StringBuffer(String.valueOf(fieldValues[0]))
                                    .append(" (on chatbox - www.carrier.example/web/chatbox)").toString();
                        } catch (Exception e) {}
                    } else if (mode == 16) {
                        try {
                            // The friend is added to the Yahoo group at the chosen index.
                            yahooSession.addFriend(fieldValues[0], ((SortedEntryList) yahooContacts.groups.elementAt(contactChoices.count)).id, null);
                        } catch (Exception e) {
                            showAlert(1, "Yahoo", "Gagal menambahkan contact di Yahoo", 9999, -1);
                        }
                    }
                }
                returnToMainMode();
                return;
            case 803:
                {
                    // Both fields are required.
                    if (fieldValues[0].equals("")) {
                        showAlert(1, "Chatbox", "User ID tidak boleh kosong", 9999, -1);
                        return;
                    }
                    if (fieldValues[1].equals("")) {
                        showAlert(1, "Chatbox", "Alias tidak boleh kosong", 9999, -1);
                        return;
                    }
                    String userName = fieldValues[0];
                    String listName;
                    // Mode 1 adds to the list it was opened on, mode 2 to the chosen one.
                    if (mode == 1) {
                        listName = editList.id;
                    } else {
                        listName = localContacts.groupNameAt(contactChoices.count);
                    }
                    // IDs without a domain get the default one
                    WvAddress address;
                    // Ids starting with wv: are kept as typed.
                    if ((address = WvAddress.parse(fieldValues[0])).id == null && !userName.startsWith("wv:")) {
                        address.id = "carrier.example";
                        userName = address.toString();
                    }
                    connection.addContact(userName, fieldValues[1], listName);
                    returnToMainMode();
                    return;
                }
            case 804:
                if (ContactBrowser.isPimSupported()) {
                    display.setCurrent(new ContactBrowser(chatbox, this));
                    return;
                }
                showAlert(2, "Chatbox", "Fitur tidak didukung perangkat", 9999, -1);
                return;
            case 805:
                // A user result opens Add Contact prefilled and needs a contact list; a group
                // result opens Join Group with its id.
                if (mode == 12) {
                    if (localContacts.getGroupCount() == 0) {
                        showAlert(1, "Chatbox", "Contact List masih kosong, buat Contact List terlebih dahulu", 9999, -1);
                        return;
                    }
                    setFieldValues((String) searchResults.elementAt(focusIndex), "");
                    enterMode(2);
                    return;
                }
                if (mode == 14) {
                    fieldValues[0] = (String) searchResults.elementAt(focusIndex);
                    enterMode(8);
                    return;
                }
                break;
            case 806:
                // Back returns to the criteria form with the fields as typed.
                if (mode == 12) {
                    mode = 11;
                    fieldCount = 1;
                    saveItem.label = "Search";
                    editItem.label = "Edit";
                    updateSoftKeys();
                    refresh();
                    return;
                }
                if (mode == 14) {
                    mode = 13;
                    fieldCount = 1;
                    saveItem.label = "Search";
                    editItem.label = "Edit";
                    updateSoftKeys();
                    refresh();
                    return;
                }
                break;
            case 900:
                finishTextInput(false);
                return;
            case 901:
                multiTapField.backspace();
                repaint();
                return;
            case 902:
                // The picker receives the editor to insert into.
                display.setCurrent(new EmoticonPicker(chatbox, this, multiTapField));
                return;
            case 9997:
                restoreMode();
                try {
                    // Accepts the pending Yahoo friend request.
                    yahooSession.acceptRequest(pendingRequest);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 9998:
                // Forced exit empties both lists and returns to the login screen.
                clearYahooState();
                localContacts.clear();
                display.setCurrent(loginScreen);
                loginScreen.disconnected(null);
                return;
            case 9999:
                restoreMode();
                break;
            default:
                break;
        }
    }

    /**
     * Scheduled by callSerially from paint; in loading mode it first waits 80 ms, which paces the
     * animation.
     */
    public final void run() {
        if (mode == 20) {
            try {
                Thread.sleep(80L);
            } catch (InterruptedException e) {}
        }
        repaint();
    }

    /**
     * Handles commands of the native TextBox and List screens. Every command except Add Smiley
     * first returns the display to this canvas. Cancel commands match no branch and only close the
     * TextBox.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd == sendCommands[1]) {
            display.setCurrent(new EmoticonPicker(chatbox, textBox));
            return;
        }
        display.setCurrent(this);
        if (textBox != null) {
            String text;
            // Empty text is ignored, except for status text, which may be cleared.
            if (!(text = textBox.getString()).equals("") || cmd == setStatusCommands[0]) {
                if (cmd == setStatusCommands[0]) {
                    connection.setStatus(-1, -1, null, text);
                } else if (cmd == createCommands[0]) {
                    if (selection == -2) {
                        connection.createContactList(text, localContacts.getGroupCount() == 0);
                    } else if (selection == -1) {
                        yahooContacts.addGroup(text, text);
                        yahooContacts.fixSelection();
                    }
                } else if (cmd == renameCommands[0]) {
                    if (localContacts.selectedItem instanceof SortedEntryList) {
                        connection.renameContactList(((SortedEntryList) localContacts.selectedItem).id, text);
                    }
                } else if (cmd == sendCommands[0]) {
                    if (selection >= 0 && currentConversation != null) {
                        if (currentConversation.source == 0) {
                            if (currentConversation.kind == 0) {
                                connection.sendMessage(currentConversation.id, null, text);
                            } else if (currentConversation.kind == 1) {
                                connection.sendGroupMessage(currentConversation.id, text);
                            } else if (currentConversation.kind == 2) {
                                connection.sendPrivateMessage(currentConversation.label, currentConversation.id, text);
                            }
                        } else if (currentConversation.source == 1) {
                            try {
                                yahooSession.sendMessage(currentConversation.label, text);
                            } catch (Exception e) {
                                showAlert(1, "Yahoo", new StringBuffer("Gagal mengirimkan pesan ke ").append(currentConversation.label).toString(),
                                        9999, -1);
                                textBox = null;
                                return;
                            }
                        }
                        if (currentHistory != null) {
                            currentHistory.addPart(new ChatEntry(2, text));
                            scrollToSelection();
                            refresh();
                        }
                    }
                } else if (cmd == messageCommands[0]) {
                    connection.sendMessage(null, pendingTarget, text);
                } else if (cmd == okCommands[0]) {
                    if (isFormMode(mode)) {
                        fieldValues[focusIndex] = text;
                    }
                } else if (cmd == yahooIdCommands[0]) {
                    if (yahooContacts.selectedItem instanceof SortedEntryList) {
                        try {
                            yahooSession.addFriend(text, ((SortedEntryList) yahooContacts.selectedItem).id, null);
                        } catch (Exception e) {
                            showAlert(1, "Yahoo", "Gagal menambahkan teman", 9999, -1);
                        }
                    }
                } else if (cmd == chatCommands[0]) {
                    currentHistory = yahooContacts.getChatItem(text);
                    int tabIndex;
                    if ((tabIndex = addConversation(1, 0, text, text)) >= 0) {
                        selection = tabIndex;
                        if (tabIndex < listOffset || tabIndex >= listOffset + 3) {
                            listOffset = tabIndex - 3 + 1;
                        }
                        refreshSelection();
                    }
                }
            }
            textBox = null;
            return;
        }
        // List OK copies the chosen index into contactChoices.count.
        if (selectList != null && cmd == okCommands[0]) {
            contactChoices.count = selectList.getSelectedIndex();
        }
    }

    /**
     * Frees the arrow images and stops header scrolling; the next paint reloads the images and
     * setHeaderText restarts the timer.
     */
    public final void releaseResources() {
        arrowLeft = null;
        arrowRight = null;
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * During logout with the loading screen up, the alert offers a forced exit (9998); otherwise
     * it is a plain alert. The logout flag is cleared in both cases.
     */
    public final void showError(String message) {
        if (mode == 20 && logoutRequested) {
            showAlert(0, "Chatbox", new StringBuffer(String.valueOf(message)).append(" Paksa Keluar?").toString(), 9998, 9999);
        } else {
            showAlert(1, "Chatbox", message, 9999, -1);
        }
        logoutRequested = false;
    }

    /**
     * Acts only on notice type 4, which drives list loading; other types are ignored.
     */
    public final void showNotice(int type, String message) {
        // Loads the members of each contact list in turn
        if (type == 4) {
            // "0" starts with the first list and "1" loads the next; selectedChoice counts loaded
            // lists. With three lists, "0" loads list 0, then three "1" notices load lists 1 and 2
            // and finish with loadComplete.
            if (message.equals("0")) {
                selectedChoice = 0;
                if (localContacts.groups != null && localContacts.groups.size() > 0) {
                    connection.loadList(((SortedEntryList) localContacts.groups.firstElement()).id);
                    selectedChoice++;
                    return;
                }
                connection.loadComplete();
                return;
            }
            if (message.equals("1")) {
                if (selectedChoice < localContacts.groups.size()) {
                    connection.loadList(((SortedEntryList) localContacts.groups.elementAt(selectedChoice)).id);
                    selectedChoice++;
                    return;
                }
                connection.loadComplete();
            }
        }
    }

    /**
     * Resets to the Chatbox tab, marks the own presence offline, shows the login screen with the
     * reason and cancels both timers.
     */
    public final void disconnected(String reason) {
        mode = 0;
        selection = -2;
        logoutRequested = false;
        connection.presence.statusSet = false;
        display.setCurrent(loginScreen);
        loginScreen.disconnected(reason);
        if (tickerTimer != null) {
            tickerTimer.cancel();
        }
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
    }

    /**
     * A known list takes only a new display name. An unknown list is created, named by value for
     * DisplayName or by the channel of the parsed name otherwise. A null property does nothing.
     */
    public final void setListProperty(String name, String property, String value) {
        if (property != null) {
            SortedEntryList list;
            if ((list = localContacts.findGroup(name)) != null) {
                if (property.equals("DisplayName")) {
                    list.key = value;
                }
            } else {
                if (property.equals("DisplayName")) {
                    localContacts.addGroup(name, value);
                } else {
                    localContacts.addGroup(name, WvAddress.parse(name).channel);
                }
                updateSoftKeys();
            }
            refresh();
        }
    }

    /**
     * User names are stored lower-cased; a known contact is only renamed.
     */
    public final void updateContact(String listName, String userName, String displayName) {
        String id = userName.toLowerCase();
        Presence contact;
        if ((contact = localContacts.findContactInGroup(id, listName)) == null) {
            localContacts.addContactToGroup(new Presence(id, displayName), listName);
            updateSoftKeys();
        } else {
            contact.displayName = displayName;
        }
        refresh();
    }

    /**
     * A contact found by either lookup gets the new state, where -1 and null leave fields
     * unchanged, and a change of online state shows a notice. The own user name updates
     * connection.presence without a notice.
     */
    public final void updatePresence(String userName, String displayName, boolean online, int availability, int mood, String message) {
        Presence contact;
        if ((contact = localContacts.findContact(userName)) != null || (contact = localContacts.findContactInGroups(userName)) != null) {
            boolean changed = false;
            if (contact.statusSet != online) {
                changed = true;
                if (online) {
                    showStatusMessage("Chatbox : " + contact.displayName + " is Online");
                } else {
                    showStatusMessage("Chatbox : " + contact.displayName + " is Offline");
                }
            }
            contact.statusSet = online;
            if (availability != -1) {
                contact.availability = availability;
            }
            if (mood != -1) {
                contact.mood = mood;
            }
            if (message != null) {
                contact.message = message;
            }
            // When the online state changed and chatbox.showOffline is off, fixSelection runs and
            // the soft keys are refreshed.
            if (changed && !chatbox.showOffline) {
                localContacts.fixSelection();
                updateSoftKeys();
            }
            refresh();
            return;
        }
        if (userName.equals(connection.presence.userName)) {
            connection.presence.statusSet = online;
            if (availability != -1) {
                connection.presence.availability = availability;
            }
            if (mood != -1) {
                connection.presence.mood = mood;
            }
            if (message != null) {
                connection.presence.message = message;
            }
            if (displayName != null) {
                connection.presence.displayName = displayName;
            }
            refresh();
        }
    }

    /**
     * Both prompts accept with setAllowAdd(true) and reject with 97. The prompt for someone on no
     * contact list has its own accept id (96), which then opens the Add Contact form.
     */
    public final void confirmAddRequest(String userName) {
        pendingTarget = userName;
        if (localContacts.findContactInGroups(userName) == null) {
            showAlert(0, "Chatbox",
                    new StringBuffer("User : ").append(WvAddress.parse(userName).service)
                    .append(" ingin menambahkan kamu ke daftar temannya. Perbolehkan dan tambahkan dia ke daftar kontakmu?")
                    .toString(), 96, 97);
            return;
        }
        showAlert(0, "Chatbox",
                new StringBuffer("User : ").append(WvAddress.parse(userName).service)
                .append(" ingin menambahkan kamu ke daftar temannya. Perbolehkan?").toString(), 89, 97);
    }

    /**
     * Non-text bodies are stored as files and appear as type 3 entries. unread is the unread mark
     * that drawMessages clears. The view follows the new message only when nothing is selected or
     * autoScroll is on.
     */
    public final void receiveMessage(String from, String mimeType, String encoding, String body) {
        Conversation history = localContacts.getChatItem(from);
        if (mimeType != null && !mimeType.equals("text/plain") && encoding != null && !encoding.equals("None")) {
            int fileIndex;
            // A full cache (-1) drops the file and shows an alert.
            if ((fileIndex = ChatController.addCacheEntry(body)) == -1) {
                showAlert(1, "Chatbox", "File gagal diterima. Memori tidak cukup, mohon tutup jendela chat yang tidak terpakai",
                        9999, -1);
                return;
            }
            // 47 is '/': an image/jpeg body stored as cache entry 3 becomes the entry ".jpeg|3",
            // which keyPressed can open.
            String extension = new StringBuffer(".").append(mimeType.substring(mimeType.indexOf(47) + 1)).append("|").toString();
            history.addPart(new ChatEntry(3, new StringBuffer(String.valueOf(extension)).append(String.valueOf(fileIndex)).toString()));
        } else {
            history.addPart(new ChatEntry(0, body));
        }
        localContacts.findContact(from).unread = true;
        notifyAlerts();
        // For the open tab, the new entry is selected when nothing is selected or autoScroll is
        // on, with a tall entry scrolled to its bottom.
        if (mode == 0 && currentConversation != null && currentConversation.id.equals(from)) {
            if (selectedMessageIndex == -1 || autoScroll) {
                messageHeight = 0;
                messageOffset = 0;
                selectedMessageIndex = currentHistory.getPartCount() - 1;
                currentMessage = currentHistory.getPart(selectedMessageIndex);
                if (currentMessage.type != 4 && currentMessage.type != 3) {
                    messageHeight = measureMessage();
                    if (messageHeight > chatArea.scrollY) {
                        messageOffset = messageHeight - chatArea.scrollY;
                        firstVisibleMessage = selectedMessageIndex;
                    }
                }
            }
            scrollToSelection();
            refresh();
            return;
        }
        if (mode == 0 && selection == -2) {
            refresh();
        }
    }

    /**
     * Asks about an incoming file; 83 accepts and 84 refuses the transfer id kept in
     * pendingTarget.
     */
    public final void confirmFileOffer(String transferId, String from, String groupSender, int size) {
        pendingTarget = transferId;
        String senderName;
        // Group files name the sender and the group's channel.
        if (groupSender == null) {
            Presence contact;
            if ((contact = localContacts.findContact(from)) == null) {
                senderName = WvAddress.parse(from).service;
            } else {
                senderName = contact.displayName;
            }
        } else {
            senderName = new StringBuffer(String.valueOf(groupSender)).append(" dari group ").append(WvAddress.parse(from).channel).toString();
        }
        String sizeText;
        // Sizes use whole units: 1536 bytes reads 1 kB and 3000000 bytes 2 MB.
        if (size >= 1048576) {
            sizeText = new StringBuffer(String.valueOf(Integer.toString(size / 1048576))).append(" MB").toString();
        } else if (size >= 1024) {
            sizeText = new StringBuffer(String.valueOf(Integer.toString(size / 1024))).append(" kB").toString();
        } else {
            sizeText = new StringBuffer(String.valueOf(size)).append(" B").toString();
        }
        showAlert(0, "Chatbox",
                new StringBuffer(String.valueOf(senderName)).append(" mengirimkan sebuah file berukuran ").append(sizeText)
                .append(". Terima file?").toString(), 83, 84);
    }

    /**
     * A non-null result is appended. The first call while loading opens the result form for the
     * search that ran (previousMode 11 or 13), and later calls only repaint. A null result opens
     * the form without adding, so an empty search still ends on its result screen.
     */
    public final void addSearchResult(String result) {
        if (result != null) {
            searchResults.addElement(result);
        }
        if (mode == 20) {
            if (previousMode == 11) {
                enterMode(12);
                return;
            }
            if (previousMode == 13) {
                enterMode(14);
                return;
            }
        } else {
            refresh();
        }
    }

    /**
     * Applies a contact change from the server. Types 1, 5 and 30 finish with a shared step that
     * keeps the list selection in view, updates the keys and repaints.
     */
    public final void handleContactEvent(ContactEvent event) {
        if (event == null) {
            // A null event reports that a file was sent
            if (mode == 20) {
                mode = 0;
                refresh();
                showAlert(3, "Chatbox", "File/foto berhasil dikirim", 9999, -1);
                // On a chat tab, a notice entry is also added to the open history.
                if (selection >= 0) {
                    currentHistory.addPart(new ChatEntry(4, "File/foto berhasil dikirim"));
                    return;
                }
            }
        } else {
            switch (event.type) {
                case 0:
                    {
                        SortedEntryList list;
                        // Type 0 adds a contact to a known list unless it is already in any list.
                        if ((list = localContacts.findGroup(event.list.toString())) != null
                                && localContacts.findContactInGroups(event.user.toString()) == null) {
                            list.insertSorted(new Presence(event.user.toString(), event.value));
                            updateSoftKeys();
                            refresh();
                            return;
                        }
                        return;
                    }
                case 1:
                    {
                        SortedEntryList list;
                        if ((list = localContacts.findGroup(event.list.toString())) != null) {
                            list.remove(event.user.toString());
                            break;
                        }
                        return;
                    }
                case 4:
                    localContacts.addGroup(event.list.toString(), event.value);
                    updateSoftKeys();
                    refresh();
                    return;
                case 5:
                    {
                        SortedEntryList list;
                        if ((list = localContacts.findGroup(event.list.toString())) != null) {
                            localContacts.removeGroup(list.id);
                            break;
                        }
                        return;
                    }
                case 6:
                    {
                        SortedEntryList list;
                        if ((list = localContacts.findGroup(event.list.toString())) != null) {
                            list.key = event.value;
                            refresh();
                            return;
                        }
                        return;
                    }
                case 30:
                    // Type 30 with a value adds the user to the list, reusing copiedContact after
                    // a move; without a value it removes the user from the list.
                    if (event.value != null) {
                        if (copiedContact != null && copiedContact.userName.equals(event.user.toString())) {
                            localContacts.addContactToGroup(copiedContact, event.list.toString());
                            break;
                        }
                        localContacts.addContactToGroup(new Presence(event.user.toString(), event.user.service), event.list.toString());
                        break;
                    }
                    localContacts.removeContactFromGroup(event.user.toString(), event.list.toString());
                    break;
                default:
                    return;
            }
            localContacts.ensureVisible(localListArea);
            updateSoftKeys();
            refresh();
        }
    }

    /**
     * Records the block state on the contact found by either lookup; unknown users are ignored.
     */
    public final void setBlocked(String userName, boolean blocked) {
        Presence contact;
        if ((contact = localContacts.findContact(userName)) != null || (contact = localContacts.findContactInGroups(userName)) != null) {
            contact.blocked = blocked;
        }
    }

    /**
     * Same storage and scrolling as receiveMessage, keyed by group id; text entries carry their
     * sender and the group is marked unread. Unknown groups are ignored.
     */
    public final void receiveGroupMessage(String sender, String groupId, String mimeType, String encoding, String body) {
        Conversation history;
        if ((history = localContacts.getChatItem(groupId)) != null) {
            if (mimeType != null && !mimeType.equals("text/plain") && encoding != null && !encoding.equals("None")) {
                int fileIndex;
                if ((fileIndex = ChatController.addCacheEntry(body)) == -1) {
                    showAlert(1, "Chatbox",
                            "File gagal diterima. Memori tidak cukup, mohon tutup jendela chat yang tidak terpakai",
                            9999, -1);
                    return;
                }
                String extension = new StringBuffer(".").append(mimeType.substring(mimeType.indexOf(47) + 1)).append("|").toString();
                history.addPart(new ChatEntry(3, new StringBuffer(String.valueOf(extension)).append(String.valueOf(fileIndex)).toString()));
            } else {
                history.addPart(new ChatEntry(sender, body));
            }
            NameSet group;
            if ((group = localContacts.findGroupChat(groupId)) != null) {
                group.unread = true;
            }
            notifyAlerts();
            if (mode == 0 && currentConversation != null && currentConversation.kind == 1 && currentConversation.id.equals(groupId)) {
                if (selectedMessageIndex == -1 || autoScroll) {
                    messageHeight = 0;
                    messageOffset = 0;
                    selectedMessageIndex = currentHistory.getPartCount() - 1;
                    currentMessage = currentHistory.getPart(selectedMessageIndex);
                    if (currentMessage.type != 4 && currentMessage.type != 3) {
                        messageHeight = measureMessage();
                        if (messageHeight > chatArea.scrollY) {
                            messageOffset = messageHeight - chatArea.scrollY;
                            firstVisibleMessage = selectedMessageIndex;
                        }
                    }
                }
                scrollToSelection();
                refresh();
                return;
            }
            if (mode == 0 && selection == -2) {
                refresh();
            }
        }
    }

    /**
     * Keeps only text bodies, in the history keyed by member and group. The open tab matches when
     * its id is the group id and its label is the member.
     */
    public final void receivePrivateMessage(String member, String groupId, String mimeType, String body) {
        Conversation history;
        if ((mimeType == null || mimeType.equals("text/plain")) && (history = localContacts.getMemberItem(member, groupId)) != null) {
            history.addPart(new ChatEntry(0, body));
            Presence contact;
            if ((contact = localContacts.findContactInGroup(member, groupId)) != null) {
                contact.unread = true;
            }
            notifyAlerts();
            if (mode == 0 && currentConversation != null && currentConversation.id.equals(groupId) && currentConversation.label.equals(member)) {
                if (selectedMessageIndex == -1 || autoScroll) {
                    messageHeight = 0;
                    messageOffset = 0;
                    selectedMessageIndex = currentHistory.getPartCount() - 1;
                    currentMessage = currentHistory.getPart(selectedMessageIndex);
                    if (currentMessage.type != 4 && currentMessage.type != 3) {
                        messageHeight = measureMessage();
                        if (messageHeight > chatArea.scrollY) {
                            messageOffset = messageHeight - chatArea.scrollY;
                            firstVisibleMessage = selectedMessageIndex;
                        }
                    }
                }
                scrollToSelection();
                refresh();
                return;
            }
            if (mode == 0 && selection == -2) {
                refresh();
            }
        }
    }

    /**
     * A known group takes the new name and owner flag ("T" means owned) and shows the welcome text
     * if there is one. A new group is added, with the own display name and the channel as
     * defaults.
     */
    public final void updateGroup(String groupId, String name, String nickname, String welcome, String owner, boolean joined) {
        NameSet group;
        if ((group = localContacts.findGroupChat(groupId)) != null) {
            if (name != null) {
                group.name = name;
            }
            if (owner != null) {
                group.owned = owner.equals("T");
            }
            if (welcome != null && !welcome.equals("")) {
                showAlert(3, "Chatbox Group Welcome", welcome, 9999, -1);
                return;
            }
        } else {
            if (nickname == null) {
                nickname = connection.presence.displayName;
            }
            if (name == null) {
                name = WvAddress.parse(groupId).channel;
            }
            localContacts.addGroupChat(groupId, name, nickname, true);
            NameSet added = localContacts.findGroupChat(groupId);
            if (owner != null) {
                added.owned = owner.equals("T");
            }
            refresh();
        }
    }

    /**
     * Removes the group and its tab, keeping selection on the same tab or falling back to the
     * Chatbox tab.
     */
    public final void groupChatRemoved(String groupId) {
        localContacts.removeGroupChat(groupId);
        int tabIndex;
        if ((tabIndex = findConversation(0, groupId)) != -1) {
            // With five tabs, selection 4 and listOffset 2, removing tab 1 gives selection 3 and
            // listOffset min(2, 3, max(-2, 4 - 3)) = 1.
            if (selection == tabIndex) {
                selection = -2;
            } else if (selection > tabIndex) {
                selection--;
            }
            conversations.removeElementAt(tabIndex);
            // The strip keeps the selected tab in view and no slot past the last tab.
            listOffset = Math.min(Math.min(listOffset, selection), Math.max(-2, conversations.size() - 3));
        }
        localContacts.removeContact(groupId);
        updateSoftKeys();
        refresh();
    }

    /**
     * change 0 adds a member and 1 removes one. No header notice is shown for the own nickname
     * (group.nickname).
     */
    public final void updateGroupMember(String groupId, String member, int change) {
        NameSet group;
        if ((group = localContacts.findGroupChat(groupId)) != null) {
            if (change == 0) {
                group.addItem(member);
                if (!member.equals(group.nickname)) {
                    showStatusMessage(new StringBuffer(String.valueOf(member)).append(" masuk ke ").append(group.name).toString());
                    return;
                }
            } else if (change == 1) {
                group.removeItem(member);
                if (!member.equals(group.nickname)) {
                    showStatusMessage(new StringBuffer(String.valueOf(member)).append(" keluar dari ").append(group.name).toString());
                }
            }
        }
    }

    /**
     * Asks about an invitation; 104 accepts and opens the join form, 105 refuses. The group id
     * waits in fieldValues[0].
     */
    public final void confirmInvitation(String invitationId, String from, String groupId, String message) {
        pendingTarget = invitationId;
        fieldValues[0] = groupId;
        Presence contact;
        String senderName;
        if ((contact = localContacts.findContact(from)) == null) {
            senderName = WvAddress.parse(from).service;
        } else {
            senderName = contact.displayName;
        }
        showAlert(0, "Chatbox",
                new StringBuffer("''").append(senderName).append("'' mengundangmu ikut group ").append(WvAddress.parse(groupId).channel)
                .append(message == null ? "" : new StringBuffer(". Pesannya : \"").append(message).append("\"").toString())
                .append("\nTerima undangan?").toString(), 104, 105);
    }

    /**
     * Names the user by the contact's display name when known, otherwise by the service part of
     * the address.
     */
    public final void invitationRejected(String userName) {
        Presence contact = localContacts.findContact(userName);
        String senderName = WvAddress.parse(userName).service;
        if (contact != null) {
            senderName = contact.displayName;
        }
        showAlert(2, "Chatbox",
                new StringBuffer(String.valueOf(senderName)).append(" has rejected your group chat invitation").toString(),
                9999, -1);
    }

    /**
     * Starts a Yahoo login; yahooState stays 1 until yahooLoggedIn or yahooLoginFailed.
     */
    private void connectYahoo(String yahooId, String password) {
        yahooState = 1;
        yahooSession = new YahooSession();
        yahooSession.addListener(this);
        yahooSession.login(yahooId, connection.yahooServer, password);
        me.userName = yahooId;
        me.displayName = password;
        me.message = "Connecting...";
        refresh();
    }

    /**
     * Drops Yahoo chats and friends. An open chat tab returns to the Yahoo tab, and tabs are
     * removed from the end so the indices still to be checked stay valid.
     */
    private void clearYahooState() {
        if (selection >= 0) {
            selection = -1;
            listOffset = -2;
        }
        if (conversations != null) {
            for (int i = conversations.size() - 1; i >= 0; i--) {
                if (((ChatTab) conversations.elementAt(i)).source == 1) {
                    conversations.removeElementAt(i);
                }
            }
        }
        yahooContacts.clear();
        updateSoftKeys();
        refresh();
    }

    /**
     * Adds a buzz entry and vibrates whatever the alert settings; the view follows only for the
     * open tab.
     */
    public final void receiveBuzz(YahooEvent event) {
        String sender = event.getSender();
        yahooContacts.getChatItem(sender).addPart(new ChatEntry(0, "''BUZZ!!!''"));
        yahooContacts.findContact(event.getSender()).unread = true;
        chatbox.vibrate();
        if (mode == 0 && currentConversation != null && currentConversation.id.equals(sender)) {
            scrollToSelection();
            refresh();
            return;
        }
        if (mode == 0 && selection == -1) {
            refresh();
        }
    }

    /**
     * Acts only when logged in (state 2), and shows the event's message when there is one.
     */
    public final void yahooDisconnected(YahooEvent event) {
        if (yahooState == 2) {
            if (yahooSession != null) {
                yahooState = 0;
                me.statusSet = false;
                me.message = "Not Connected";
                yahooSession.close();
                yahooSession.removeListener(this);
                yahooSession = null;
            }
            clearYahooState();
            if (event != null && event.message != null) {
                showAlert(1, "Yahoo", new StringBuffer("Koneksi Terputus : ").append(event.message).toString(), 9999, -1);
            }
        }
    }

    /**
     * Shows who rejected the friend request.
     */
    public final void friendRequestRejected(YahooEvent event) {
        showAlert(2, "Yahoo",
                new StringBuffer(String.valueOf(event.getSender())).append(" menolak permintaanmu menambahkannya sebagai temanmu")
                .toString(), 9999, -1);
    }

    /**
     * 9997 accepts and 190 rejects; a request without a sender shows nothing.
     */
    public final void confirmFriendRequest(YahooEvent pendingRequest) {
        String message = pendingRequest.message;
        this.pendingRequest = pendingRequest;
        if (pendingRequest.getSender() != null) {
            pendingTarget = pendingRequest.getSender();
            if (message != null && !message.equals("")) {
                showAlert(0, "Yahoo",
                        new StringBuffer("Perbolehkan ").append(pendingRequest.getSender())
                        .append(" menambahkanmu ke daftar temannya? Pesannya : \"").append(message).append("\"").toString(),
                        9997, 190);
                return;
            }
            showAlert(0, "Yahoo",
                    new StringBuffer("Perbolehkan ").append(pendingRequest.getSender()).append(" menambahkanmu ke daftar temannya?")
                    .toString(), 9997, 190);
        }
    }

    /**
     * 47 is '/', so the file name is the text after the last slash; 175 accepts and 9999 closes.
     */
    public final void confirmYahooFile(FileOffer pendingFileTransfer) {
        this.pendingFileTransfer = pendingFileTransfer;
        String path = pendingFileTransfer.locationText;
        fieldValues[0] = path.substring(path.lastIndexOf(47) + 1);
        fieldValues[1] = pendingFileTransfer.getSender();
        showAlert(0, "Yahoo",
                new StringBuffer(String.valueOf(fieldValues[1])).append(" ingin mengirimkan file ").append(fieldValues[0])
                .append(". Terima?").toString(), 175, 9999);
    }

    /**
     * The buddy name serves as both id and display name.
     */
    public final void friendAdded(BuddyEvent event) {
        String id = event.getBuddy().name;
        yahooContacts.addContactToGroup(new Presence(id, id), event.groupName);
    }

    /**
     * Unlike friendAdded, it also keeps the selection in view, updates the keys and repaints.
     */
    public final void friendRemoved(BuddyEvent event) {
        yahooContacts.removeContactFromGroup(event.getBuddy().name, event.groupName);
        yahooContacts.ensureVisible(yahooListArea);
        updateSoftKeys();
        refresh();
    }

    /**
     * Each buddy is looked up directly, then in groups, and unknown ones are skipped. Notices show
     * only for changes of online state, and the list is tidied only while it is visible.
     */
    public final void updateBuddyStatus(BuddyEvent event) {
        Buddy[] buddies;
        if ((buddies = event.buddies) != null) {
            for (int i = 0; i < buddies.length; i++) {
                Presence contact = yahooContacts.findContact(buddies[i].name);
                if (contact == null) {
                    contact = yahooContacts.findContactInGroups(buddies[i].name);
                }
                // 1515563606 is the status value of an offline buddy
                boolean online = buddies[i].status != 1515563606L;
                if (contact != null) {
                    if (contact.statusSet != online) {
                        showStatusMessage(new StringBuffer("Yahoo : ").append(contact.displayName).append(" is ").append(online ? "online" : "offline")
                                .toString());
                    }
                    contact.applyStatus(buddies[i]);
                }
            }
            if (mode == 0 && selection == -1) {
                yahooContacts.fixSelection();
                updateSoftKeys();
                refresh();
            }
            return;
        }
    }

    /**
     * Cleans up only when a session exists; the alert includes the event's message when there is
     * one.
     */
    public final void yahooLoginFailed(YahooEvent event) {
        if (yahooSession != null) {
            yahooSession.close();
            yahooSession.removeListener(this);
            yahooSession = null;
            yahooState = 0;
            me.message = "Not Connected";
        }
        String reason = null;
        if (event != null) {
            reason = event.message;
        }
        if (reason != null) {
            showAlert(1, "Yahoo", new StringBuffer("Login gagal : ").append(reason).toString(), 9999, -1);
            return;
        }
        showAlert(1, "Yahoo", "Login gagal", 9999, -1);
    }

    /**
     * Builds the Yahoo lists from yahooSession.groups, then sets a fixed status text, falling back
     * to Available when that fails.
     */
    public final void yahooLoggedIn() {
        yahooState = 2;
        if (chatbox.saveAccount) {
            chatbox.controller.setStatus(me.userName, me.displayName, chatbox.yahooAutoLogin);
        }
        me.statusSet = true;
        me.mood = 0;
        me.availability = 0;
        YahooGroup[] groups = yahooSession.groups;
        for (int i = 0; i < groups.length; i++) {
            String groupName = groups[i].name;
            yahooContacts.addGroup(groupName, groupName);
            Enumeration members = groups[i].members.elements();
            while (members.hasMoreElements()) {
                yahooContacts.addContactToGroup(new Presence((Buddy) members.nextElement()), groupName);
            }
        }
        try {
            yahooSession.setStatusText("I'm using Example Chatbox, call *123# to join", false);
            me.message = "I'm using Example Chatbox, call *123# to join";
        } catch (Exception e) {
            me.message = "Available";
        }
        refresh();
    }

    /**
     * An empty text is shown and felt as a buzz instead of a message.
     */
    public final void receiveYahooMessage(YahooEvent event) {
        String message = event.message;
        String sender = event.getSender();
        Conversation history = yahooContacts.getChatItem(sender);
        if (message != null && !message.equals("")) {
            history.addPart(new ChatEntry(0, message));
            notifyAlerts();
        } else {
            history.addPart(new ChatEntry(0, "''BUZZ!!!''"));
            chatbox.vibrate();
        }
        yahooContacts.findContact(event.getSender()).unread = true;
        if (mode == 0 && currentConversation != null && currentConversation.id.equals(sender)) {
            if (selectedMessageIndex == -1 || autoScroll) {
                messageHeight = 0;
                messageOffset = 0;
                selectedMessageIndex = currentHistory.getPartCount() - 1;
                currentMessage = currentHistory.getPart(selectedMessageIndex);
                if (currentMessage.type != 4 && currentMessage.type != 3) {
                    messageHeight = measureMessage();
                    if (messageHeight > chatArea.scrollY) {
                        messageOffset = messageHeight - chatArea.scrollY;
                        firstVisibleMessage = selectedMessageIndex;
                    }
                }
            }
            scrollToSelection();
            refresh();
            return;
        }
        if (mode == 0 && selection == -1) {
            refresh();
        }
    }

    /**
     * Adds the notice as an entry from the sender and marks them unread, without a sound or
     * vibration.
     */
    public final void receiveYahooNotice(YahooEvent event) {
        String sender = event.getSender();
        yahooContacts.getChatItem(sender).addPart(new ChatEntry(0, event.message));
        yahooContacts.findContact(event.getSender()).unread = true;
        if (mode == 0 && currentConversation != null && currentConversation.id.equals(sender)) {
            scrollToSelection();
            refresh();
            return;
        }
        if (mode == 0 && selection == -1) {
            refresh();
        }
    }

    /**
     * Static accessors for code outside the class; the Take Picture thread in handle uses
     * getSnapshotLauncher and getDisplay.
     */
    public static int getHeaderScrollX(ChatCanvas canvas) {
        return canvas.headerScrollX;
    }

    public static int getTextWidth(ChatCanvas canvas) {
        return canvas.textWidth;
    }

    public static int getCanvasWidth(ChatCanvas canvas) {
        return canvas.width;
    }

    /**
     * paint uses the new value on the next repaint.
     */
    public static void setHeaderScrollX(ChatCanvas canvas, int headerScrollX) {
        canvas.headerScrollX = headerScrollX;
    }

    public static int getMode(ChatCanvas canvas) {
        return canvas.mode;
    }

    public static boolean isFullRepaint(ChatCanvas canvas) {
        return canvas.fullRepaint;
    }

    public static Display getDisplay(ChatCanvas canvas) {
        return canvas.display;
    }

    public static ChatCanvas getSelf(ChatCanvas canvas) {
        return canvas.self;
    }

    public static void setStatusMessage(ChatCanvas canvas, String statusMessage) {
        canvas.statusMessage = statusMessage;
    }

    /**
     * Full redraw, the same as refresh.
     */
    public static void refreshCanvas(ChatCanvas canvas) {
        canvas.refresh();
    }

    public static AdLoader getAdLoader(ChatCanvas canvas) {
        return canvas.adLoader;
    }

    public static SnapshotLauncher getSnapshotLauncher(ChatCanvas canvas) {
        return canvas.snapshotLauncher;
    }

    /** An open chat tab. */
    private static final class ChatTab {
        // 0 = contact, 1 = group chat, 2 = private chat with a group member
        public int kind;
        // 0 = Chatbox, 1 = Yahoo
        public int source;
        /**
         * For private chats (kind 2) the id is the group id and the label is the member, as
         * receivePrivateMessage matches them.
         */
        public String id;
        public String label;
        /**
         * Text kept when typing is ended by another key; reopening the editor starts from it.
         */
        public String draft;

        ChatTab(int source, int kind, String id, String label) {
            this.source = source;
            this.kind = kind;
            this.id = id;
            this.label = label;
            draft = "";
        }
    }
}
