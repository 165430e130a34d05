/*
 * Shows a full-screen, scrollable list of the phone's contacts so the user can pick one. The
 * constructor lays out the command bar and list area, then starts a background thread. That thread
 * reads the first PIM contact list, sorts it by display name and records where each initial first
 * appears; until it sets loaded, paint shows a loading message. keyPressed moves the selection
 * with up and down, or jumps to an initial typed by multi-tap or as a real character, and
 * scrollToSelection keeps the row in view. The command bar sends Back and Select to handle, which
 * gives the chosen contact's phone number and name to the parent canvas and returns to it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactBrowser extends Canvas implements EventListener, Runnable {
    private Chatbox chatbox;
    private ChatCanvas parent;
    private int width, height;
    private Theme style;
    private ThemePainter renderer;

    private CommandBar menu;
    private Region listArea;

    /**
     * Set to true by the first key that reaches the plain-character branch, and never reset, so
     * multi-tap decoding is off for the rest of this screen's life.
     */
    private boolean textMode = false;
    private int selected = 0; // highlighted item

    /**
     * A press of the same key within this many milliseconds moves to that key's next letter; after
     * a longer gap the cycle starts again from its first letter.
     */
    private long multiTapTimeout = 1500; // ms
    private long lastKeyTime = System.currentTimeMillis();
    private int lastKeyIndex = 0;
    private char lastChar = 0;
    /**
     * 36 slots: 0-9 for digits and 10-35 for a-z. Each slot holds the position in the sorted
     * contacts of the first name starting with that character, or -1 if none does.
     */
    private int[] letterIndex;

    private Vector contacts; // Contacts in types of PIMItem
    /**
     * Stays 0 until the loader thread finishes sorting and indexing; keyPressed and handle treat 0
     * as nothing to browse.
     */
    private int itemCount = 0;
    /**
     * The number of rows of lineHeight + 5 pixels that fit in listArea.scrollY, the list's height;
     * for example, a height of 200 with lineHeight 15 gives 10 rows.
     */
    private int visibleRows; // num of rows displayed
    private int scrollOffset; // index of 1st visible row

    /**
     * Written by the loader thread and read by paint to choose between the list and the loading
     * text.
     */
    private boolean loaded;

    public ContactBrowser(Chatbox midlet, ChatCanvas parent) {
        setFullScreenMode(true);

        this.chatbox = midlet;
        this.parent = parent;
        this.loaded = false;

        width = midlet.screenWidth;
        height = midlet.screenHeight;
        style = midlet.theme;
        renderer = ThemePainter.getInstance();

        // Needs width, height, style and renderer, so it must run after the assignments above.
        initLayout();

        contacts = new Vector();
        // The table is filled with -1 before loadContacts starts, because the loader thread only
        // writes slots that are still -1.
        letterIndex = new int[36];
        for (int i = 0; i < 36; ++i) {
            letterIndex[i] = -1;
        }

        // Returns at once; the contacts arrive later on another thread.
        loadContacts();
    }

    /**
     * Tries to load the PIM class by name, so a caller can check for the optional package before
     * building this screen. A ClassNotFoundException gives false.
     */
    public static boolean isPimSupported() {
        try {
            Class pimClass = Class.forName("javax.microedition.pim.PIM");
            return (pimClass != null) ? true : false;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ========== layout & loading ==========

    // lays out the command bar and the list area. contacts is empty at this point
    private void initLayout() {
        // setup command bar
        menu = new CommandBar(width, height, style.highlightColor, style.accentColor, style.highlightTextColor);
        // Ids 0 and 1 are the cases that handle switches on.
        menu.rightCommand = new Command2(0, "Back");
        menu.leftCommand = new Command2(1, "Select");
        menu.listener = this;

        // setup contacts area
        listArea = new Region(0,
                              renderer.lineHeight + 6,
                              width,
                              height - renderer.lineHeight - 6 - menu.getBarHeight());

        // calculate for navigation
        visibleRows = listArea.scrollY / (renderer.lineHeight + 5);
        scrollOffset = 0;
    }

    private void loadContacts() {
        // Reading the list runs off the caller's thread, so the screen can paint its loading
        // message in the meantime.
        new Thread(new Runnable() {
        public final void run() {
            PIM pim = PIM.getInstance();
            String[] lists = null;

            // When there are no contact lists, the empty list is drawn at once.
            if ((lists = pim.listPIMLists(PIM.CONTACT_LIST)) != null && lists.length > 0) {
                contacts.removeAllElements();
                PIMList list = null;
                try {
                    // Opened read-only, because the contacts are only listed and read here.
                    list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[0]);
                    for (Enumeration e = list.items(); e.hasMoreElements();) {
                        PIMItem item = (PIMItem)e.nextElement();
                        contacts.addElement(item);
                    }

                    contacts = sortByName(contacts);
                    // Must run after the sort, because the stored positions refer to the sorted
                    // order.
                    indexContacts(contacts);
                    // Set only after sorting and indexing, so key handling, which does nothing
                    // while itemCount is 0, never acts on a half-built list.
                    itemCount = contacts.size();

                    repaint();
                }
                catch (PIMException e) {
                    e.printStackTrace();
                }
                catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                finally {
                    // In finally, so a failed read still leaves the loading state; the list then
                    // draws with whatever itemCount holds, which is 0 if the failure came before
                    // it was set.
                    loaded = true;
                    repaint();
                    if (list != null) {
                        try {
                            list.close();
                        }
                        catch (PIMException e) {
                        }
                    }
                }
            }
            else {
                loaded = true;
                repaint();
            }
        }
        }).start();
    }

    /**
     * Walks the list in sorted order. Because indexByInitial only fills empty slots, each slot
     * keeps the lowest position for its character.
     */
    private void indexContacts(Vector contacts) {
        for (int i = 0; i < contacts.size(); ++i) {
            PIMItem item = (PIMItem)contacts.elementAt(i);
            String name = getDisplayName(item);
            indexByInitial(name, i);
        }
    }

    /**
     * For each slot i, compares it with every later slot and swaps whenever the later name is
     * smaller, so slot i ends up holding the smallest remaining name. The comparison ignores case,
     * and every comparison looks up both display names again.
     */
    private Vector sortByName(Vector contacts) {
        // bubble sort, by display name
        for (int i = 0; i < contacts.size() - 1; ++i) {
            for (int j = i + 1; j < contacts.size(); ++j) {
                // item1 is read again on each pass of j, because a swap may have replaced slot i.
                PIMItem item1 = (PIMItem)contacts.elementAt(i);
                PIMItem item2 = (PIMItem)contacts.elementAt(j);
                String s1 = getDisplayName(item1).toLowerCase();
                String s2 = getDisplayName(item2).toLowerCase();
                // Compares the lower-cased names, so "bob" sorts after "Alice" ("bob" > "alice")
                // and the two are swapped.
                if (s1.compareTo(s2) > 0) { // item1 > item2
                    PIMItem temp = item1;
                    contacts.setElementAt(item2, i);
                    contacts.setElementAt(temp, j);
                }
            }
        }

        return contacts;
    }

    /**
     * Prefers FORMATTED_NAME. If that lookup throws anything, it falls back to "given family" from
     * NAME. With neither, for example a number-only entry, the result is "<No Name>".
     */
    private static String getDisplayName(PIMItem item) {
        String name = "<No Name>";
        try { // formatted name
            name = item.getString(Contact.FORMATTED_NAME, 0);
        }
        catch (Exception ee) { // name
            String[] nameStrings = null;
            try {
                nameStrings = item.getStringArray(Contact.NAME, 0);
            }
            catch (Exception e) { // no name parts either
            }
            if (nameStrings != null) {
                name = "";
                // Given name comes first. For example, given "Ann" and family "Lee" give "Ann
                // Lee", while family "Lee" alone gives "Lee" with no leading space, thanks to the
                // check below.
                if (nameStrings[1] != null) { // givenName
                    name += nameStrings[1];
                }
                if (nameStrings[0] != null) { // familyName
                    if (!name.equals("")) {
                        name += " ";
                    }
                    name += nameStrings[0];
                }
                if (name.equals("")) {
                    name = "<No Name>";
                }
            }
        }

        return name;
    }

    /**
     * Maps 'a' or 'A' to slot 10, 'z' to 35 and '7' to 7. Any other initial, such as the '<' of
     * "<No Name>", is not indexed.
     */
    private void indexByInitial(String name, int i) {
        char initial = name.charAt(0);

        if (initial >= 'a' && initial <= 'z') {
            if (letterIndex[10 + initial - 'a'] == -1) {
                letterIndex[10 + initial - 'a'] = i;
            }
        }
        else if (initial >= 'A' && initial <= 'Z') {
            if (letterIndex[10 + initial - 'A'] == -1) {
                letterIndex[10 + initial - 'A'] = i;
            }
        }
        else if (initial >= '0' && initial <= '9') {
            if (letterIndex[initial - '0'] == -1) {
                letterIndex[initial - '0'] = i;
            }
        }
    }

    /**
     * Uses the same mapping as indexByInitial, but any other character, '\0' included, gives 0, so
     * a search from it starts at the digit '0' slot.
     */
    private static int charIndex(char c) {
        if (c >= 'a' && c <= 'z') return (10 + c - 'a');
        else if (c >= 'A' && c <= 'Z') return (10 + c - 'A');
        else if (c >= '0' && c <= '9') return (c - '0');
        return 0;
    }

    // ========== rendering =========================

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        if (loaded) {
            drawList(g);
        }
        else {
            // Shown until the loader thread sets loaded.
            renderer.drawIndentedText(g, "''Loading phonebook...''", Region.copyOf(listArea), 0,
                                   style.textColor, style.backgroundColor, false);
        }

        // top text
        renderer.drawHeaderBar(g, null, "Browse Contacts", style.highlightTextColor, style.highlightColor, width);

        // draw vertical scrollbar
        renderer.drawVerticalSlider(g, listArea, scrollOffset, visibleRows,
                                    itemCount, style.highlightColor, style.accentColor);

        // command bar
        if (menu != null) {
            // Painted last, so the bar lies on top of the list and header.
            menu.paint(g);
        }
    }

    private void drawList(Graphics g) {
        // Works on a copy, so listArea keeps its values whatever drawSectionTitle does with area.
        Region area = Region.copyOf(listArea);
        area.scrollY = 0;

        // A 5-pixel left margin, and the width shrinks by 15, which leaves 10 pixels on the right.
        area.x += 5;
        area.width -= 15;

        int count = 0;
        // temporary values
        int background = 0, foreground = 0;

        if (itemCount > 0) {
            Enumeration items = contacts.elements();
            while (items.hasMoreElements()) {
                PIMItem item = (PIMItem)items.nextElement();

                // Only rows in the scroll window are drawn; for example, scrollOffset 4 with 10
                // visible rows draws items 4 to 13. Every item is still enumerated to keep count
                // in step.
                if (count >= scrollOffset && count < scrollOffset + visibleRows) {
                    String name = getDisplayName(item);

                    foreground = (count == selected) ? style.highlightTextColor : style.textColor;
                    background = (count == selected) ? style.highlightColor : style.backgroundColor;

                    renderer.drawSectionTitle(g, name, area, foreground, background);
                }

                ++count;
            }
        }
    }

    // ========== event handling ====================

    public final void keyPressed(int keyCode) {
        // The codes the mapper returns: 5 is up, 6 is down, and 7-16 are the keys 0-9.
        int key = KeyMapper.mapKeyCode(keyCode, this);
        long keyTime = System.currentTimeMillis();

        // The command bar gets the key first; if it uses the key, the list does not react.
        if (menu != null && menu.handleKey(key)) {
            // we're done with this event
        }
        else if (itemCount > 0) {
            // Ends up as the position to jump to, or -1 when nothing matches.
            int match = -1;

            // Stops at the last item instead of wrapping around.
            if (key == 6) { // down
                if (selected < itemCount - 1) {
                    ++selected;
                    scrollToSelection();
                }
            }
            else if (key == 5) { // up
                if (selected > 0) {
                    --selected;
                    scrollToSelection();
                }
            }
            else if (!textMode && (keyCode <= 0 || keyCode >= '0' || keyCode == '*' || keyCode == '#')
                     && keyCode <= '9') {
                // std tri-tap letter input behaviour
                if (keyCode >= '0' && keyCode <= '9' || keyCode == '*') {
                    // A longer pause clears lastChar, so this press starts a new cycle. For
                    // example, pressing 2 twice within 1.5 s gives 'b', but with a 2 s gap it
                    // gives 'a' again.
                    if (keyTime - lastKeyTime > multiTapTimeout) {
                        lastChar = '\0';
                    }

                    lastKeyTime = keyTime;

                    // Each letter key cycles through its letters, then its digit, then back; key 2
                    // gives a, b, c, 2, a. Keys 0 and 1 only give their digit.
                    switch (key) {
                    case 7: // key 0
                        lastKeyIndex = 0;
                        lastChar = '0';
                        break;
                    case 8: // key 1
                        lastKeyIndex = 1;
                        lastChar = '1';
                        break;
                    case 9: // key 2
                        // treat key 2 as abc2
                        if (lastKeyIndex != 2) {
                            // Pressing a different key from the last one starts that key's cycle
                            // afresh.
                            lastChar = '\0';
                        }

                        lastKeyIndex = 2;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'c') ++lastChar;
                            else if (lastChar == 'c') lastChar = '2';
                            else lastChar = 'a';
                        }
                        else lastChar = 'a'; // first press
                        break;
                    case 10: // key 3
                        if (lastKeyIndex != 3) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 3;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'f') ++lastChar;
                            else if (lastChar == 'f') lastChar = '3';
                            else lastChar = 'd';
                        }
                        else lastChar = 'd';
                        break;
                    case 11: // key 4
                        if (lastKeyIndex != 4) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 4;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'i') ++lastChar;
                            else if (lastChar == 'i') lastChar = '4';
                            else lastChar = 'g';
                        }
                        else lastChar = 'g';
                        break;
                    case 12: // key 5
                        if (lastKeyIndex != 5) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 5;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'l') ++lastChar;
                            else if (lastChar == 'l') lastChar = '5';
                            else lastChar = 'j';
                        }
                        else lastChar = 'j';
                        break;
                    case 13: // key 6
                        if (lastKeyIndex != 6) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 6;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'o') ++lastChar;
                            else if (lastChar == 'o') lastChar = '6';
                            else lastChar = 'm';
                        }
                        else lastChar = 'm';
                        break;
                    // Key 7 has four letters and cycles p, q, r, s, 7.
                    case 14: // key 7
                        if (lastKeyIndex != 7) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 7;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 's') ++lastChar;
                            else if (lastChar == 's') lastChar = '7';
                            else lastChar = 'p';
                        }
                        else lastChar = 'p';
                        break;
                    case 15: // key 8
                        if (lastKeyIndex != 8) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 8;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'v') ++lastChar;
                            else if (lastChar == 'v') lastChar = '8';
                            else lastChar = 't';
                        }
                        else lastChar = 't';
                        break;
                    // Key 9 also has four letters and cycles w, x, y, z, 9.
                    case 16: // key 9
                        if (lastKeyIndex != 9) {
                            lastChar = '\0';
                        }

                        lastKeyIndex = 9;
                        if (lastChar != '\0') {
                            if (lastChar >= 'a' && lastChar < 'z') ++lastChar;
                            else if (lastChar == 'z') lastChar = '9';
                            else lastChar = 'w';
                        }
                        else lastChar = 'w';
                        break;
                    }

                    // Starts at the chosen character's slot and walks up to the first filled slot.
                    // If no name starts with 'b' but the first C name is at position 12, this
                    // selects 12. If no slot from there on is filled, match ends at -1 and the
                    // selection stays put.
                    for (int i = charIndex(lastChar); i < letterIndex.length; ++i) {
                        if ((match = letterIndex[i]) != -1) {
                            break; // match
                        }
                    }

                    if (match > -1) { // match
                        selected = match;
                        scrollToSelection();
                    }
                }
            }
            else { // text input (actual characters)
                // Reached by keys outside the keypad range, such as letters from a full keyboard,
                // and by every key other than up and down once textMode is on.
                if (!textMode) {
                    textMode = true;
                }

                match = -1;
                // Lower-case letters and digits are used as they are, and upper-case letters are
                // folded to lower case. Any other key leaves lastChar unchanged, so the search
                // below repeats the previous target.
                if ((keyCode >= 'a' && keyCode <= 'z')
                    || (keyCode >= '0' && keyCode <= '9')) {
                    lastChar = (char)keyCode;
                }
                else if (keyCode >= 'A' && keyCode <= 'Z') {
                    lastChar = (char)('a' + keyCode - 'A');
                }

                for (int i = charIndex(lastChar); i < letterIndex.length; ++i) {
                    if ((match = letterIndex[i]) != -1) {
                        break; // match
                    }
                }

                if (match > -1) { // match
                    selected = match;
                    scrollToSelection();
                }
            }
        } // itemCount > 0
        else {
            // Skips the repaint, because nothing on screen has changed.
            return; // nothing to browse yet
        }
        repaint();
    }

    // options: [top][item fit][bottom]
    private void scrollToSelection() {
        if (contacts == null) {
            return;
        }

        // The selection is above the window. Scroll so it sits in the second row, with one row of
        // context above it where possible; for example, selected 3 with offset 5 gives offset 2.
        if (selected < scrollOffset) {
            if (selected > 0) {
                scrollOffset = selected - 1; // 1-row up-scroll
            }
            else { // go to first item
                scrollOffset = selected;
            }
        }
        else if (selected >= scrollOffset + visibleRows) {
            // For the last item, the window ends flush with the list: 50 items and 10 rows give
            // offset 40.
            if (selected == itemCount - 1) { // go to end
                scrollOffset = itemCount - visibleRows;
            }
            else { // 1-row down-scroll
                // Puts the selection in the second-to-last row: selected 15 with 10 rows gives
                // offset 7, showing rows 7 to 16.
                scrollOffset = selected - visibleRows + 2;
            }
        }
        else { // selected is in view. check if one of the 2
            // border items instead
            if (selected == scrollOffset) {
                // The selection is on the top visible row: slide up one, so a row above stays
                // visible unless the list is already at its top.
                if (scrollOffset > 0) {
                    --scrollOffset; // 1-row slide up
                }
            }
            else if (selected == (scrollOffset + visibleRows - 1)
                     && selected < itemCount - 1) {
                // The selection is on the bottom visible row and is not the last item: slide down
                // one, so there is always a row of lookahead.
                ++scrollOffset; // 1-row slide down
            }
        }
    }

    public final void handle(Command2 cmd) {
        switch (cmd.id) {
        case 0: // back
            chatbox.display.setCurrent(parent);
            break;

        case 1: // select
            // Select does nothing until contacts have been loaded.
            if (itemCount == 0) { // nothing loaded to pick
                break;
            }
            PIMItem item = (PIMItem)contacts.elementAt(selected);
            String address = "";
            try {
                // Takes the first phone number stored. If there is none, or the lookup throws,
                // address stays "" and an empty number is passed on.
                address = item.getString(Contact.TEL, 0);
            }
            catch (Exception e) {
                // do nothing
            }

            // Strips a leading '+', then replaces a leading '0' with "62". So "+62812" becomes
            // "62812", "0812" becomes "62812", and "+0812" also ends as "62812".
            if (address.startsWith("+")) {
                address = address.substring(1);
            }
            if (address.startsWith("0")) {
                address = "62" + address.substring(1);
            }

            // Hands the number and display name to the parent canvas before it is shown again.
            parent.setFieldValues(address, getDisplayName(item));
            chatbox.display.setCurrent(parent);
            break;
        }
    }

    /**
     * The Runnable entry point; it only asks for a repaint.
     */
    public final void run() {
        repaint();
    }

}
