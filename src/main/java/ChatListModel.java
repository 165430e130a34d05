/*
 * Keeps a chat contact list as one flat, indexed list of rows that is never stored. nextItem
 * builds the rows on demand from four sources: the Active Chats presences in contacts, the groups
 * with their members, and the group chats, each behind its header row. countItems, itemAt,
 * headerIndexOf, currentGroup and paint each walk the rows from the start with a fresh Cursor, so
 * each costs time linear in the row count. Most methods that add or remove rows then call
 * fixSelection, so selectedIndex follows selectedItem when rows shift. paint draws rows from
 * topIndex, and ensureVisible moves topIndex so the selected row, including its wrapped message
 * lines, fits on screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatListModel
{
  /**
   * When false, group members whose statusSet is false are skipped in the row walk; Active Chats
   * presences and group chats are never filtered. paint overwrites this with its showOffline
   * argument on every call.
   */
  public boolean showAll = true;
  /**
   * Index of the first row painted; ensureVisible adjusts it and paint and the slider start from
   * it.
   */
  public int topIndex = 0;
  /**
   * Row index of the selection, -1 for none. Row 0 is always the "AC" header, since every walk
   * starts with it.
   */
  public int selectedIndex = -1;
  /**
   * Object shown at selectedIndex; fixSelection compares it with the row now at that index to
   * follow the selection when rows are inserted or removed above it.
   */
  public Object selectedItem;
  
  /**
   * Expansion flag of Active Chats: when false its presences are not listed, but the "AC" header
   * row still is.
   */
  public boolean showContacts = true;
  
  //<SortedEntryList>
  public Vector groups;
  /**
   * When false, neither the "G" header nor any group chat is listed, and addGroupChat ignores new
   * group chats.
   */
  public boolean showGroupsSection = false;
  
  /**
   * Expansion flag of the "G" header; when false the header is listed without its group chats.
   */
  public boolean showGroupChats = true;
  
  // <NameSet>: the group chats the user is in, listed under the "G" header
  public Vector groupChats;
  
  //<Presence>
  public Vector contacts;
  
  /**
   * Conversations for direct chats, multi-chats and member chats, created on first use by
   * getChatItem or getMemberItem.
   */
  public EntryList chatStore;
  
  /**
   * Shared singletons fetched once in the constructor; the painter's row and line heights also
   * drive the scroll arithmetic in paint and ensureVisible.
   */
  private ThemePainter painter;
  private TextLayout layouter;

  /**
   * groupsSection sets showGroupsSection, which decides whether the "G" header is listed and whether
   * addGroupChat stores anything.
   */
  public ChatListModel ( boolean groupsSection )
    {
      showGroupsSection = groupsSection;
      
      painter = ThemePainter.getInstance ();
      layouter = TextLayout.getInstance ();
    }

  // query ----------------------------------------------------------------
  private int countItems ()
    {
      // Counts calls to nextItem until it returns null, using the empty-bodied loop below. The
      // count is at least 1 because the "AC" header is always produced.
      Cursor cursor = new Cursor ();
      int count;
      
      for (count = 0;
           nextItem (cursor) != null;
           count++);
      
      return count;
    }

  /**
   * Number of contact groups, 0 before the first addGroup.
   */
  public final int getGroupCount ()
    {
      if (groups == null)
        return 0;
      else
        return groups.size ();
    }

  // selection ------------------------------------------------------------
  public final void setSelectedIndex (int index)
    {
      // -1 clears both the index and the object.
      if (index == -1)
        {
          selectedItem = null;
          selectedIndex = index;
        }
      else
        {
          // An index past the last row finds no item, so the selection is left unchanged;
          // otherwise index and object are updated together.
          Object item = itemAt (index);
          
          if (item != null)
            {
              selectedIndex = index;
              selectedItem = item;
              if (selectedItem instanceof NameSet)
                {
                  return;
                }
                
              if (selectedItem instanceof SortedEntryList)
                {
                  return;
                }
                
              if (selectedItem instanceof Presence)
                {
                  if (contacts == null || contacts.size() == 0 ||
                      selectedIndex > contacts.size ())
                    {
                      return;
                    }
                }
            }
        }
    }

  /**
   * Re-aligns the selection after rows change. Only indices above 0 are checked, since row 0 is
   * always the "AC" header and cannot move.
   */
  public final void fixSelection ()
    {
      if (selectedIndex > 0)
        {
          Object item = itemAt (selectedIndex);
          
          // Example: selectedItem X at row 5; a contact above it is removed, so X is now row 4 and
          // itemAt(4) == X moves the selection to 4. An insertion above shifts X to row 6 and is
          // caught by the one-down check.
          if (item != selectedItem)
            {
              if (itemAt (selectedIndex - 1) == selectedItem) // one up
                {
                  setSelectedIndex (selectedIndex - 1);
                  return;
                }
                
              if (itemAt (selectedIndex + 1) == selectedItem) // one down
                {
                  setSelectedIndex (selectedIndex + 1);
                  return;
                }
                
              // If X moved further or vanished, the index is kept and now selects whatever row
              // lies there, or is clamped to the last row when the list got shorter; countItems is
              // at least 1, so the clamp never gives -1.
              if (selectedIndex < countItems ())
                setSelectedIndex (selectedIndex);
              else
                setSelectedIndex (countItems () - 1);
            }
        }
    }
    
  public final void setShowAll (boolean b)
    {
      showAll = b;
      // Changing the member filter shows or hides rows, so the selection has to be re-aligned.
      fixSelection ();
    }

  private Object itemAt (int index)
    {
      // Walks index rows from the start and returns the next one, or null when index is at or past
      // the end.
      Cursor cursor = new Cursor ();
      
      advance (cursor, index);
      return nextItem (cursor);
    }

  /**
   * Returns the index of the last header or group row at or before the given row, and 0 when row is
   * negative. Example: rows AC(0), contact(1), group(2), member(3); row 3 gives 2.
   */
  public final int headerIndexOf (int row)
    {
      int header = 0;
      int index = 0;
      Cursor cursor = new Cursor ();
      Object item;
      
      // The loop stops after row or at the end of the list, so a row past the end gives the last
      // header or group row overall. Both "AC" and "G" are Strings and count as headers.
      for (index = 0;
           index <= row && (item = nextItem (cursor)) != null;
           index++)
        {
          if (item instanceof String ||
              item instanceof SortedEntryList)
            {
              header = index;
            }
        }
      
      return header;
    }

// members --------------------------------------------------------------
  public final Presence findContact (String from)
    {
      if (contacts != null)
        {
          for (Enumeration e = contacts.elements ();
               e.hasMoreElements ();)
            {
              Presence p = (Presence)(e.nextElement ());
              
              // Matches only presences of kind 0, as addContact creates them, so group members
              // with the same userName are ignored.
              if (p.kind == 0 && p.userName.equals (from))
                return p;
            }
        }
      return null;
    }

  public final Presence findMember (String member, String groupId)
    {
      if (contacts != null)
        {
          for (Enumeration e = contacts.elements ();
               e.hasMoreElements ();)
            {
              Presence p = (Presence)(e.nextElement ());
              
              // Matches only kind 2 entries, as addMember creates them, keyed by group and member
              // name.
              if (p.kind == 2 &&
                  p.displayName.equals (member) &&
                  p.userName.equals (groupId))
                return p;
            }
        }
      return null;
    }

  /**
   * Flattens the online entries of every group into a new Vector. The result is never null; it is
   * empty when there are no groups.
   */
  public final Vector collectContacts ()
    {
      // Each group's online entries are appended in group order, then in entry order.
      Vector v = new Vector ();
      
      if (groups != null)
        {
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              SortedEntryList group = (SortedEntryList)e.nextElement ();
              Vector list = group.getOnlineEntries ();
              
              if (list.size () > 0)
                {
                  for (Enumeration m = list.elements ();
                       m.hasMoreElements ();)
                    v.addElement (m.nextElement ());
                }
            }
        }
      return v;
    }

  private void addContact (String from)
    {
      Presence p;
      
      // Only adds when no kind 0 presence with this name is in Active Chats, so repeated calls add
      // a single row.
      p = findContact (from);
      
      if (p == null)
        {
          p = null;
          
          // A presence already held by a group is reused before a new one is built.
          if (groups != null)
            {
              Enumeration e = groups.elements ();
              
              for (p = null;
                   p == null && e.hasMoreElements ();)
                {
                  SortedEntryList group = (SortedEntryList)e.nextElement ();
                  
                  p = group.find (from);
                }
            }
          
          if (p == null)
            {
              // Fallback presence of kind 0, built with the service part of the parsed address.
              p = new Presence (0, from, WvAddress.parse (from).service);
            }
          
          if (contacts == null)
            contacts = new Vector ();
            
          contacts.addElement (p);
          
          // The new row lies under the "AC" header, so with Active Chats expanded every later row
          // moves down by one.
          fixSelection ();
        }
    }

  private void addMember (String member, String groupId)
    {
      Presence p;
      
      // Keyed by member and group id, so the same member name in two groups gives two rows. The
      // new kind 2 presence goes into Active Chats next to those added by addContact.
      p = findMember (member, groupId);
      if (p == null)
        {
          if (contacts == null)
            contacts = new Vector ();
          
          p = new Presence (2, groupId, member);
          contacts.addElement (p);
          
          fixSelection ();
        }
    }

// chit-chat ------------------------------------------------------------
  public final Conversation getChatItem (String from)
    {
      Conversation conv = null;
      
      // Created lazily here and in getMemberItem.
      if (chatStore == null)
        chatStore = new EntryList ();
        
      WvAddress wv = WvAddress.parse (from);
      // An address with a channel is a multi-chat: it gets a kind 1 conversation found or created
      // by full name, and no Active Chats row.
      if (wv.channel != null)  // multi-chat
        {
          // find existing conversation
          conv = chatStore.findByName (from);
      
          if (conv == null && wv.channel != null)
            {
              conv = new Conversation (1, from);
              
              chatStore.add (conv);
            }
        }
      else // point-to-point
        if (findContact (from) == null)
          {
            // add this contact into ACTIVE CHATS area
            addContact (from);
            // A new direct chat is detected by the absence of its contact, not of its
            // conversation; the contact row and a kind 0 conversation are created together.
            conv = new Conversation (0, from);
                  
            chatStore.add (conv);
          }
        else
          {
            // find existing conversation
            conv = chatStore.findByName (from);
          }

      return conv;
    }

  public final Conversation getMemberItem (String member, String groupId)
    {
      Conversation conv = null;
                    
      if (chatStore == null)
        chatStore = new EntryList ();
      
      // Same pattern as the direct-chat case of getChatItem, keyed by member and group: the first
      // call creates the kind 2 presence and a conversation, later calls look the conversation up
      // with findActive.
      if (findMember (member, groupId) == null)
        {
          // add this contact into ACTIVE CHATS area
          addMember (member, groupId);
          conv = new Conversation (groupId, member);
                  
          chatStore.add (conv);
        }
      else
        {
          conv = chatStore.findActive (member, groupId);
        }
      return conv;
    }

  public final void removeContact (String from)
    {
      Presence p;
      
      // Only the kind 0 presence leaves Active Chats; group entries and kind 2 member rows are
      // left in place.
      p = findContact (from);
      if (p != null)
        {
          contacts.removeElement (p);
        }
      // chatStore exists only once getChatItem or getMemberItem has created it.
      if (chatStore != null)
        chatStore.removeByName (from);
    }

  public final void removeMember (String member, String groupId)
    {
      Presence p;
      
      // Removes this member's kind 2 row for this group and its conversation by both keys; rows
      // for the same member in other groups stay.
      p = findMember (member, groupId);
      if (p != null)
        {
          contacts.removeElement (p);
        }
      chatStore.removeByKeys (member, groupId);
    }

// groups ---------------------------------------------------------------
  public final void addGroup (String id, String key)
    {
      if (groups != null)
        {
          // Example: keys "Family" and "Work"; adding "Friends" counts one smaller key and inserts
          // at index 1, keeping groups sorted by key. Ids are not checked, so an existing id gives
          // a second group row and findGroup returns the earlier one.
          int index = 0;
          
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              SortedEntryList chunk = (SortedEntryList)e.nextElement ();
              
              // Inserts before the first group whose key is not less than the new one, so an equal key
              // goes ahead of the existing one.
              if (chunk.key.compareTo (key) < 0)
                index++;
              else
                break;
            }
            
          groups.insertElementAt (new SortedEntryList (id, key), index);
        }
      else
        {
          groups = new Vector ();
          groups.addElement (new SortedEntryList (id, key));
        }
      // Group rows lie below Active Chats, so inserting one can shift the selected row.
      fixSelection ();
    }

  public final SortedEntryList currentGroup ()
    {
      SortedEntryList last = null;
      Cursor cursor = new Cursor ();
      Object item;
      
      // Walks the rows keeping the latest group row seen. It stops at the first row equal to
      // selectedItem that comes after a group row and returns the group seen last before it.
      // Example: rows AC, Family, Work, member m with m selected: the walk stops at m and returns
      // Work.
      while ((item = nextItem (cursor)) != null &&
             (item != selectedItem ||
               (item == selectedItem && last == null)))
        {
          if (item instanceof SortedEntryList)
            last = (SortedEntryList)item;
        }
      
      // The loop ended at the end of the list without stopping, as when nothing is selected, so no
      // group is returned.
      if (item == null)
        last = null;
      
      return last;
    }

  public final SortedEntryList findGroup (String id)
    {
      // Linear search by id; the first match wins.
      if (groups != null)
        {
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              SortedEntryList chunk = (SortedEntryList)e.nextElement ();
              
              if (chunk.id.equals (id))
                return chunk;
            }
        }
      return null;
    }

  public final String[] groupNames ()
    {
      // Returns the keys, which paint shows as group labels, in list order; null rather than an
      // empty array when there are no groups.
      if (groups != null && groups.size () != 0)
        {
          String names[] = new String[groups.size ()];
          int index = 0;
          
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              SortedEntryList chunk = (SortedEntryList)e.nextElement ();
              
              names[index++] = chunk.key;
            }
          return names;
        }
      return null;
    }

  public final String groupNameAt (int index)
    {
      // Returns the id, not the key, of the group at that position, or null past the end; index
      // must not be negative.
      if (index >= getGroupCount ())
        return null;
      else
        return ((SortedEntryList)groups.elementAt (index)).id;
    }

  public final void removeGroup (String id)
    {
      if (groups != null)
        {
          // Returning right after the removal means the Enumeration is never advanced over the
          // changed Vector; only the first group with this id is removed.
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              SortedEntryList chunk = (SortedEntryList)e.nextElement ();
              
              if (chunk.id.equals (id))
                {
                  groups.removeElement (chunk);
                  fixSelection ();
                  
                  return;
                }
            }
        }
    }

  public final void addContactToGroup (Presence p, String id)
    {
      // Does nothing when no group has this id; otherwise the presence goes in by the group's own
      // order and the selection is re-aligned.
      SortedEntryList chunk = findGroup (id);
      
      if (chunk != null)
        {
          chunk.insertSorted (p);
          fixSelection ();
        }
    }

  public final void removeContactFromGroup (String userName, String id)
    {
      // Does nothing when no group has this id.
      SortedEntryList chunk = findGroup (id);

      if (chunk != null)
        {
          chunk.remove (userName);
          fixSelection ();
        }
    }

  public final Presence findContactInGroups (String from)
    {
      Presence p = null;
      
      if (groups != null)
        {
          // Searches groups in list order and stops at the first group whose find returns a
          // presence.
          for (Enumeration e = groups.elements ();
               p == null && e.hasMoreElements ();)
            {
              SortedEntryList group = (SortedEntryList)e.nextElement ();
                  
              p = group.find (from);
            }
        }
      return p;
    }

  public final Presence findContactInGroup (String from, String id)
    {
      SortedEntryList chunk = findGroup (id);
      
      if (chunk != null)
        return chunk.find (from);
      else
        return null;
    }

  public final SortedEntryList findGroupOf (String from)
    {
      SortedEntryList group = null;
          
      if (groups != null)
        {
          for (Enumeration e = groups.elements ();
               e.hasMoreElements ();)
            {
              group = (SortedEntryList)e.nextElement ();
                  
              if (group.find (from) != null)
                break;
                
              // Reset after each miss, so the result is null when no group holds the name rather
              // than the last group tested.
              group = null;
            }
        }
        
      return group;
    }

// group chats ----------------------------------------------------------
  public final void addGroupChat (String groupId, String name,
                                   String nickname, boolean owned)
    {
      // Group chats are dropped entirely unless the "G" section exists.
      if (showGroupsSection)
        {
          // Kept sorted by name as in addGroup: an equal name goes ahead of the existing chat. Ids
          // are not checked for duplicates.
          if (groupChats != null)
            {
              int index = 0;
              
              for (Enumeration e = groupChats.elements ();
                   e.hasMoreElements ();)
                {
                  NameSet groupChat = (NameSet)e.nextElement ();
                  
                  if (groupChat.name.compareTo (name) < 0)
                    index++;
                  else
                    break;
                }
                
              groupChats.insertElementAt (new NameSet (groupId,
                                                        name, nickname, owned), index);
            }
          else
            {
              groupChats = new Vector ();
              groupChats.addElement (new NameSet (groupId,
                                                   name, nickname, owned));
            }
          // The "G" section is last, so only rows from the selection down can shift.
          fixSelection ();
        }
    }

  public final NameSet findGroupChat (String groupId)
    {
      // Linear search by id; the first match wins.
      if (groupChats != null)
        {
          for (Enumeration e = groupChats.elements ();
               e.hasMoreElements ();)
            {
              NameSet groupChat = (NameSet)e.nextElement ();
              
              if (groupChat.id.equals (groupId))
                  return groupChat;
            }
        }
      return null;
    }

  public final void removeGroupChat (String groupId)
    {
      if (groupChats != null)
        {
          // index follows the Enumeration so removeElementAt hits the matched chat; returning at
          // once avoids advancing over the changed Vector.
          int index = 0;
          
          for (Enumeration e = groupChats.elements ();
               e.hasMoreElements ();)
            {
              NameSet groupChat = (NameSet)e.nextElement ();
              
              if (groupChat.id.equals (groupId))
                {
                  groupChats.removeElementAt (index);
                  fixSelection ();
                  
                  return;
                }
              else
                index++;
            }
        }
    }

// paint ----------------------------------------------------------------
  public final void paint (Graphics g, Region visibleArea,
                           Theme theme, boolean showOffline)
    {                   
      Object item;
      // Starts 3 pixels in and 10 narrower than the visible area; each row kind sets its own
      // indent below.
      Region txtArea = new Region (visibleArea.x + 3, visibleArea.y,
                                   visibleArea.width - 10);
      
      // The filter follows showOffline on every paint, so row indices used elsewhere match what
      // was last drawn.
      showAll = showOffline;
  
      // scrollY serves as the visible height: with scrollY 120 and rowHeight 20, six rows are
      // drawn starting at topIndex.
      int maxIndex = topIndex + (visibleArea.scrollY / painter.rowHeight);
  
      Cursor cursor = new Cursor ();
      int index;
  
      // Skips the rows above topIndex with the same cursor used for drawing, so cursor.state is
      // right for the first drawn row.
      advance (cursor, topIndex);
  
      for (index = topIndex;
           index < maxIndex && (item = nextItem (cursor)) != null;
           index++)
        {
          // paint this line
          int fore = index == selectedIndex ? theme.selectedForeground : theme.foreground;
          // The selected row uses the selected colours; the same test also tells drawListRow which
          // row is selected.
          int back = index == selectedIndex ? theme.selectedBackground : theme.background;
          
          if (item instanceof String)
            {
              // txtArea is reused across rows. Headers and group rows draw at x+3, while presences
              // and group chats draw 10 pixels further in, so the offset is reset whenever the row
              // kind changes.
              if (txtArea.x != visibleArea.x + 3)
                {
                  txtArea.x = visibleArea.x + 3; txtArea.width = visibleArea.width - 10;
                }
            
              // Headers draw with their section's expansion flag: showContacts for "AC",
              // showGroupChats for "G".
              if (item.equals ("AC"))
                  painter.drawExpandableRow (g, txtArea, "Active Chats",
                                             showContacts,
                                             fore, back);
              else
                if (item.equals ("G"))
                    painter.drawExpandableRow (g, txtArea, "Groups",
                                               showGroupChats,
                                               fore, back);
            }
          else
            if (item instanceof SortedEntryList)
              {
                if (txtArea.x != visibleArea.x + 3)
                {
                  txtArea.x = visibleArea.x + 3; txtArea.width = visibleArea.width - 10;
                }
            
                // Group rows draw their key as label and their own expanded flag.
                painter.drawExpandableRow (g, txtArea,
                                           ((SortedEntryList)item).key,
                                           ((SortedEntryList)item).expanded,
                                           fore, back);
              }
            else
              if (item instanceof Presence)
                {
                  // Indent once after a header or group row; consecutive presence rows keep the
                  // indent.
                  if (txtArea.x == visibleArea.x + 3)
                    {
                      txtArea.x += 10; txtArea.width -= 10;
                    }
                  Presence presence = (Presence)item;
                    
                  // cursor.state after nextItem is 0 for a presence under Active Chats and 1 for a
                  // group member, telling the painter which section the row is in. Group chats
                  // pass 2, the group chats state.
                  painter.drawListRow (g, txtArea,
                                             presence.displayName,
                                             presence.getStatusCode (),
                                             presence.message,
                                             presence.unread,
                                             cursor.state,
                                             index == selectedIndex,
                                             fore, back);
                }
              else
                if (item instanceof NameSet)
                  {
                    if (txtArea.x == visibleArea.x + 3)
                    {
                      txtArea.x += 10; txtArea.width -= 10;
                    }
                    NameSet groupChat = (NameSet)item;
                    
                    // Group chats have no status or message, so -1 and null are passed.
                    painter.drawListRow (g, txtArea,
                                               groupChat.name,
                                               -1,
                                               null,
                                               groupChat.unread,
                                               2,
                                               index == selectedIndex,
                                               fore, back);
                  }
        }
  
      // The slider gets the first visible row, the number of visible rows and the total, which
      // countItems obtains with a second full walk.
      painter.drawVerticalSlider (g, visibleArea, topIndex,
                                  maxIndex - topIndex, countItems (),
                                  theme.selectedBackground, theme.sliderColor);
      
      return;
    }

// populate -------------------------------------------------------------
  public final void ensureVisible (Region visibleArea)
    {
      int rows;
      
      // Scrolls up first if the selection is above the view; with no selection the list goes back
      // to the top.
      if (topIndex > selectedIndex)
        topIndex = selectedIndex;
  
      if (selectedIndex < 0)
        {
          topIndex = 0;
          return;
        }
          
      // Number of full rows that fit, e.g. scrollY 160 and rowHeight 20 give 8.
      rows = visibleArea.scrollY / painter.rowHeight;
      int lines = countItems ();
      if (lines > rows) // exceeds screen?
        {
          // selection out of range?
          if (selectedIndex >= lines)
            setSelectedIndex (lines - 1);
  
          // count message extra lines
          int extraLines = 0;
          if (selectedItem instanceof Presence)
            {
              // With Active Chats expanded, rows 1 to contacts.size() are its presences, so extra
              // lines are counted only for presences below that section, or for any presence when
              // Active Chats is empty.
              if (contacts == null || contacts.size() == 0 ||
                  selectedIndex > contacts.size ())
                {
                  Presence p = (Presence)selectedItem;
                  Region textArea = new Region (visibleArea.x + 22 + painter.iconWidth,
                                                0,
                                                visibleArea.width - 32 - painter.iconWidth);
                    
                  // Laid out like the row: the display name in doubled single quotes, then the
                  // message when there is one, in a width reduced by the icon and margins.
                  String msg = "''" +
                                     p.displayName + "''";
                                       
                  if (p.message != null &&
                      !p.message.equals (""))
                    msg += " - " + p.message;
                    
                  Region layout = layouter.layoutText (msg, textArea,
                                                   8, true, false);
                  
                  // Lines beyond the first: a layout 36 pixels high with lineHeight 12 is 3 lines,
                  // so 2 extra.
                  extraLines = (layout.scrollY / painter.lineHeight) - 1;
                }
            }
          
          // Selection at or above the top: keep one row of context above it, or start at 0 for row
          // 0. If the rows from topIndex to the end plus the extra lines would not fill the
          // screen, topIndex is pulled back so the last row sits at the bottom. Example: 20 rows,
          // 8 visible, selection 15: topIndex 14 leaves 1 + 0 + 5 = 6 rows, fewer than 8, so
          // topIndex becomes 12.
          if (selectedIndex <= topIndex)
            {
              if (selectedIndex == 0)
                {
                  topIndex = 0;
                  return;
                }
              else
                topIndex = selectedIndex - 1;
                  
              // don't leave unused space at the bottom
              if ((selectedIndex - topIndex) +  // head section
                  extraLines + // extra message
                  (lines - selectedIndex) < rows) // tail section
                topIndex = (lines - rows) + extraLines;
            }
          else
            if (selectedIndex >= (topIndex + rows))
              {
                // Selection below the view: this leaves one row under the selection. Example: 8
                // visible, selection 12, no extra lines gives topIndex 6, showing rows 6 to 13;
                // for the last of 20 rows, selection 19 gives 13, less one is 12, so the list ends
                // at the bottom edge.
                topIndex = (selectedIndex +
                            extraLines - rows) + 2;
                 if (selectedIndex == lines - 1)
                   topIndex--;
              }
            else
              {
                // Selection inside the view but its extra lines reach the last visible row:
                // scrolled with the same formula; otherwise only the fill check applies.
                if (selectedIndex + extraLines >= (topIndex + rows) - 1)
                  {
                    topIndex = (selectedIndex +
                                extraLines - rows) + 2;
                    if (selectedIndex == lines - 1)
                     topIndex--;
                  }
                else
                  {
                    // don't leave unused space at the bottom
                    if ((selectedIndex - topIndex) + // this is on the head section
                        extraLines + // extra message
                        (lines - selectedIndex) < rows) // tail section
                      topIndex = (lines - rows) + extraLines;
                  }
              }
        }
      else
        {
          // All rows fit, so there is nothing to scroll.
          if (topIndex != 0)
            topIndex = 0;
        }
    }

  private void advance (Cursor cursor, int count)
    {
      int n;
      
      // Once the list ends, further calls return null and leave the cursor at its end state, so
      // advancing too far just makes the next read null.
      for (n = 0; n < count; n++)
        nextItem (cursor);
    }

  /**
   * Yields the next row of the flattened list, or null once the list is exhausted. Row order is
   * the "AC" header, then the Active Chats contacts (only when showContacts), then each group row
   * followed by its shown members (only when the group is expanded), then the "G" header and the
   * group chats (only when showGroupsSection, and group chats only when showGroupChats).
   * cursor.state is 0 in Active Chats, 1 in groups, 2 in group chats and -1 at the end, where
   * every further call returns null.
   */
  private Object nextItem (Cursor cursor)
    {
      // Works on local copies of the cursor fields and writes them back at the end, so the cursor
      // holds the position after the returned row.
      Enumeration groupEnum = cursor.groupEnum;
      Enumeration itemEnum  = cursor.itemEnum;
      Object next = null;
      SortedEntryList chunk;
      
      int state = cursor.state;
  
      try
        {
          if (state == 0)
            {
              // First call: returns the "AC" header and chooses what follows. With no Active Chats
              // rows to show, state moves on with itemEnum null, so the next call produces the
              // first group row or the "G" header.
              if (itemEnum == null)
                {
                  next = "AC";
                  if (showContacts && contacts != null &&
                      contacts.size () > 0)
                    {
                      itemEnum = contacts.elements ();
                    }
                  else
                    {
                      if (groups != null && groups.size () > 0)
                        {
                          state = 1;
                          groupEnum = groups.elements ();
                        }
                      else
                        if (showGroupsSection)
                          {
                            state = 2;
                          }
                        else
                          state = -1;
                    }
                }
              else
                {
                  if (itemEnum.hasMoreElements ()) // use current enumeration
                    next = itemEnum.nextElement ();
                  else
                    {
                      // Active Chats exhausted: the first group row is returned in this same call,
                      // with its entries queued only when it is expanded and not empty.
                      if (groups != null && groups.size () > 0)
                        {
                          state = 1;
                          groupEnum = groups.elements ();
                          itemEnum = null;
                          
                          chunk = (SortedEntryList)groupEnum.nextElement ();
                          next = chunk;
                          if (chunk.expanded &&
                              chunk.entries != null &&
                              chunk.entries.size () > 0)
                            {
                              itemEnum = chunk.entries.elements();
                            }
                        }
                      else
                        if (showGroupsSection)
                          {
                            next = "G";
                            if (showGroupChats &&
                                groupChats != null && groupChats.size () > 0)
                              {
                                state = 2;
                                itemEnum = groupChats.elements ();
                              }
                            else
                              {
                                state = -1;
                                itemEnum = null;
                              }
                          }
                        else
                          {
                            state = -1;
                          }
                    }
                }
            }
          else
            if (state == 1) // groups
              {
                // Between groups: return the next group row, or after the last group the "G"
                // header or the end.
                if (itemEnum == null)
                  {
                    if (groupEnum.hasMoreElements ()) // use next group enumeration
                      {
                        chunk = (SortedEntryList)groupEnum.nextElement ();
                        next = chunk;
                        if (chunk.expanded &&
                            chunk.entries != null &&
                            chunk.entries.size () > 0)
                          {
                            itemEnum = chunk.entries.elements();
                          }
                      }
                    else // no more groups
                      {
                        groupEnum = null;
                        
                        if (showGroupsSection)
                          {
                            next = "G";
                            if (showGroupChats &&
                                groupChats != null && groupChats.size () > 0)
                              {
                                state = 2;
                                itemEnum = groupChats.elements ();
                              }
                            else
                              {
                                state = -1;
                                itemEnum = null;
                              }
                          }
                        else
                          {
                            state = -1;
                            itemEnum = null;
                          }
                      }
                  }
                else // look inside this group
                  {
                    for (; next == null && itemEnum.hasMoreElements ();)
                      {
                        Presence presence = (Presence)(itemEnum.nextElement ());
                      
                        // Member filter: while showAll is false, presences without statusSet are
                        // skipped.
                        if (showAll || (!showAll && presence.statusSet))
                          {
                            next = presence;
                            break;
                          }
                      }
                    // No shown member left in this group: the next group row or the "G" header is
                    // returned in this same call, so a group whose members are all hidden still
                    // gets its own row and leaves no gap.
                    if (next == null)
                      {
                        itemEnum = null;
                        if (groupEnum.hasMoreElements ()) // use next group enumeration
                          {
                            chunk = (SortedEntryList)groupEnum.nextElement ();
                            next = chunk;
                            if (chunk.expanded &&
                                chunk.entries != null &&
                                chunk.entries.size () > 0)
                              {
                                itemEnum = chunk.entries.elements ();
                              }
                          }
                        else // no more groups
                          {
                            groupEnum = null;
                            
                            if (showGroupsSection)
                              {
                                next = "G";
                                if (showGroupChats &&
                                    groupChats != null && groupChats.size () > 0)
                                  {
                                    state = 2;
                                    itemEnum = groupChats.elements ();
                                  }
                                else
                                  state = -1;
                              }
                            else
                              {
                                state = -1;
                              }
                          }
                      }
                  }
              }
            else
              if (state == 2) // group chats
                {
                if (itemEnum == null)
                  {
                    // Reached only from the first call when there are no groups to show: emits the
                    // "G" header first.
                    next = "G";
                    if (showGroupChats &&
                        groupChats != null && groupChats.size () > 0) // use list enumeration
                      {
                        state = 2;
                        itemEnum = groupChats.elements ();
                      }
                    else
                      {
                        state = -1;
                        itemEnum = null;
                      }
                  }
                else
                  if (itemEnum.hasMoreElements ()) // use current enumeration
                    next = itemEnum.nextElement ();
                  else // end of list
                    {
                      // End of group chats; state -1 matches no branch, so every later call
                      // returns null.
                      state = -1;
                      itemEnum = null;
                    }
                }
        }
      catch (Exception e)
        {
          System.out.println ("nextElement Exception " + e.getMessage ());
        }
      
      cursor.groupEnum = groupEnum;
      cursor.itemEnum = itemEnum;
      cursor.state = state;
  
      return next;
    }

  /**
   * Position in the row walk: state is the section, groupEnum the place in groups, itemEnum the
   * place in the current contacts, members or group chats. Each walk makes its own Cursor, so
   * walks do not disturb one another.
   */
  private static final class Cursor
    {
      public Enumeration groupEnum = null;
      public Enumeration itemEnum = null;
      public int         state = 0;
    }


  public final void clear ()
    {
      // Empties every collection but keeps the Vector objects, and resets scroll and selection
      // directly, so fixSelection is not needed; the show flags keep their values.
      topIndex = 0;
      
      selectedIndex = -1;
      selectedItem = null;
      
      if (groups != null)
        groups.removeAllElements ();
      if (contacts != null)
        contacts.removeAllElements ();
      if (chatStore != null)
        chatStore.clearAll ();
      if (groupChats != null)
        groupChats.removeAllElements ();
    }
}
