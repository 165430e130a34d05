/*
 * Draws a bottom command bar with three label slots and a pop-up menu with one level of submenus,
 * and turns game-action key codes into commands. setItems or setSingleItem fills the left slot and
 * precomputes menu box sizes. paint draws the bar and, while the menu is open, the menu and any
 * open submenu, placing each box the first time it is shown. handleKey moves the selection, opens
 * and closes menus, and hands chosen commands to the listener on a new thread. paint and handleKey
 * share menuOpen, selectedIndex, markedIndex and each SubMenu's open and selectedIndex, so a key
 * press changes what the next paint shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBar
{
	private int height;
	private int width;
	private ThemePainter painter;
	
	/**
	 * Entries of the left slot: null shows nothing, one entry is shown and dispatched directly,
	 * and any other length shows Menu and opens as a pop-up list.
	 */
	private Command2[] items;
	public Command2 leftCommand;
	public Command2 rightCommand;
	public EventListener listener;
	
	private boolean menuOpen;
	/**
	 * Row of the highlighted menu entry; reset to 0 each time the menu key opens the menu, and
	 * wrapped around by the up and down keys.
	 */
	private int selectedIndex;
	
	private Font plainFont, boldFont;
	/**
	 * Height of the bold font, used as the row height for both fonts; each menu row takes
	 * fontHeight + 2 pixels and the bar fontHeight + 4.
	 */
	private int fontHeight;
	/**
	 * Index of the entry after which a 2-pixel separator is drawn in the menu, or -1 for none.
	 */
	public int markedIndex;
	
	private int backColor, highlightColor, textColor;
	
	/**
	 * Size and place of the main pop-up: scrollY serves as its height, and x == 0 marks a box not
	 * yet placed, which paint then positions once.
	 */
	private Region menuBox;
	/**
	 * Arrow drawn beside submenu entries; left null if loading fails, in which case paint draws a
	 * '>' character instead.
	 */
	private Image arrowImage;	

	public CommandBar(final int width, final int height,
						final int color, final int highlightColor, 
						final int textColor)
	{		
		this.width = width;
		this.height = height;
		
		this.painter = ThemePainter.getInstance(); 
	
		this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
										Font.STYLE_PLAIN, Font.SIZE_SMALL);			
		this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
										Font.STYLE_BOLD, Font.SIZE_SMALL);

		// Row heights come from the bold font even though menu entries are drawn in the plain
		// font.
		this.fontHeight = this.boldFont.getHeight();
	
		// -1 means no separator until setItems supplies one.
		this.markedIndex = -1;
		this.menuOpen = false;
		this.selectedIndex = 0;
		
		this.backColor = color;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
	}
	
	public final void setColors(final int color, final int highlightColor,
								final int textColor)
	{
		this.backColor = color;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
	}
	
	public final void setItems(final Command2[] items, final int markedIndex)
	{
		this.items = items;
		
		// Null or one-entry lists never open as a pop-up, so no box is built and markedIndex keeps
		// its earlier value.
		if (items == null || items.length <= 1)
		{
			return;
		}

		this.markedIndex = markedIndex;
		// The separator flag adds 2 pixels of height when a marked entry exists.
		this.menuBox = this.buildMenuBox(items, (markedIndex != -1));
		
		for (int i = 0 ; i < items.length; i++)
		{
			// Only submenu entries get extra work: each gets its own box sized from its own
			// entries and marked index.
			if (!(items[i] instanceof SubMenu))
			{
				continue;
			}
			
			// The arrow is loaded once, on the first submenu met, and an IOException just leaves
			// it null.
			if (this.arrowImage == null)
			{
				try
				{
					this.arrowImage = Image.createImage("/graphics/arrowright.png");
				}
				catch (final IOException ioe)
				{}				
			}
		
			((SubMenu)items[i]).menuBox = this.buildMenuBox(((SubMenu)items[i]).items, 
															(((SubMenu)items[i]).markedIndex != -1));
		}
	}

	public final int getBarHeight()
	{
		// The same fontHeight + 4 strip that paint fills at the bottom of the screen.
		return this.fontHeight + 4;
	}
	
	public final void setSingleItem(final Command2 newItem)
	{
		// Clears the separator and closes the menu, since a single entry is dispatched directly
		// rather than shown as a list.
		this.markedIndex = -1;
	
		if (newItem == null)
		{
			this.items = null;
		} else
		{
			this.items = new Command2[1];
			this.items[0] = newItem;
		}

		this.selectedIndex = 0;
		this.menuOpen = false;
	}
	
	/**
	 * Height (kept in scrollY) is fontHeight + 2 per entry, plus 2 for a separator and 4 for the
	 * border; width is the widest plain-font label plus 6, plus 8 more for a submenu arrow. With
	 * fontHeight 12, three entries and a separator the height is 3 * 14 + 2 + 4 = 48.
	 */
	private Region buildMenuBox(final Command2[] items, final boolean markerSeparator)
	{
		if (items == null)
		{
			return null;
		}
		
		final Region menuBox = new Region();
		for (int i = 0 ; i < items.length; i++)
		{
			menuBox.scrollY += (this.fontHeight + 2);
			int itemWidth = this.plainFont.stringWidth(items[i].label) + 6;
			if (items[i] instanceof SubMenu)
			{
				itemWidth += 8;
			}
			if (menuBox.width < itemWidth)
			{
				menuBox.width = itemWidth;
			}
		}
		
		if (markerSeparator)
		{
			menuBox.scrollY += 2;
		}	
		menuBox.scrollY += 4;
		
		return menuBox;
	}
	
	public final void paint(final Graphics g)
	{	
		// Top of the bar, fontHeight + 4 pixels above the bottom edge; for height 200 and
		// fontHeight 12 that is 184.
		int y = this.height - this.fontHeight - 4;
		g.setColor(this.backColor);
		g.fillRect(0, y, this.width, this.fontHeight + 4);
		// Shadow gradient over the lower third of the bar, then a highlight gradient over its top
		// 6 pixels.
		this.painter.drawGradient(g, this.backColor, this.painter.shadowColor,
			0, y + ((this.fontHeight + 4) * 2) / 3, width, (this.fontHeight + 4) / 3, 
			1);
		this.painter.drawGradient(g, this.painter.highlightColor, this.backColor,
			2, y + 1, width - 4, 6, 1);
			
		//draw separation line
		g.setColor(this.painter.highlightColor);
		// Two raised dividers at one and two thirds of the width, each a 2-pixel highlight with a
		// 1-pixel back-colour line over it, split the three label slots.
		g.fillRect(width / 3, y + 3, 2, this.fontHeight - 1);
		g.setColor(this.backColor);		
		g.fillRect(width / 3, y + 2, 1, this.fontHeight - 2);
		g.setColor(this.painter.highlightColor);
		g.fillRect((width * 2) / 3, y + 3, 2, this.fontHeight - 1);
		g.setColor(this.backColor);		
		g.fillRect((width * 2) / 3, y + 2, 1, this.fontHeight - 2);
		// Text sits 4 pixels below the bar top.
		y += 4;
				
		g.setFont(this.boldFont);		
		
		g.setColor(this.textColor);
		
		// The middle slot shows leftCommand, replaced by Select while the menu is open; the right
		// slot shows rightCommand or Cancel the same way.
		if (this.menuOpen)
		{
			g.drawString("Select", width >> 1, y, 
							Graphics.TOP | Graphics.HCENTER);
		} else if (this.leftCommand != null)
		{
			g.drawString(this.leftCommand.label, width >> 1, y, 
							Graphics.TOP | Graphics.HCENTER);
		}
		
		if (menuOpen)
		{
			g.drawString("Cancel", width - 4, y, 
							Graphics.TOP | Graphics.RIGHT);	
		} else if (this.rightCommand != null)
		{
			g.drawString(this.rightCommand.label, width - 4, y, 
							Graphics.TOP | Graphics.RIGHT);		
		}
		
		// The left slot shows the single entry's label, or Menu for a list.
		if (this.items != null)
		{	
			if (this.items.length == 1)
			{
				g.drawString(this.items[0].label, 4, y, 
								Graphics.TOP | Graphics.LEFT);
			} else
			{
				g.drawString("Menu", 4, y, 
								Graphics.TOP | Graphics.LEFT);			
			}
		}
		
		if (!this.menuOpen)
		{
			return;
		}

		g.setFont(this.plainFont);
		// Placed only once: 4 pixels from the left and ending 2 pixels above the bar top, e.g.
		// text y 188 and height 48 give y = 188 - 48 - 6 = 134, bottom at 182.
		if (this.menuBox.x == 0)
		{
			this.menuBox.x = 4;
			this.menuBox.y = y - this.menuBox.scrollY - 6;
		}
	
		g.setColor(this.backColor);
		g.fillRect(this.menuBox.x, this.menuBox.y, 
					this.menuBox.width, this.menuBox.scrollY);
		
		// Short boxes get the gradient over their lower half; taller ones only over their bottom
		// 50 pixels.
		if (this.menuBox.scrollY < 50)
		{
			this.painter.drawGradient(g, this.backColor, this.painter.highlightColor,
									this.menuBox.x, this.menuBox.y + (this.menuBox.scrollY / 2), 
									this.menuBox.width, (this.menuBox.scrollY / 2),
			 						1);
		} else
		{
			this.painter.drawGradient(g, this.backColor, this.painter.highlightColor,
									this.menuBox.x, this.menuBox.y + this.menuBox.scrollY - 50, 
									this.menuBox.width, 50, 1);		
		}							
		
		g.setColor(0xA5A5A5);
		g.drawRect(this.menuBox.x, this.menuBox.y, this.menuBox.width, this.menuBox.scrollY);	
		
		// Rows start 2 pixels inside the box top.
		y = this.menuBox.y + 2;
		g.setColor(this.highlightColor);
		// The highlight sits selectedIndex rows down, plus 2 pixels when the separator lies above
		// it; with fontHeight 12, markedIndex 0 and selectedIndex 2 it starts 2 * 14 + 2 = 30
		// pixels below the row start.
		g.fillRect(this.menuBox.x, 
					y + 
					(this.selectedIndex * (this.fontHeight + 2)) +
					(((this.markedIndex != -1) && (this.markedIndex < this.selectedIndex)) ? 2 : 0),
					this.menuBox.width, this.fontHeight + 2);		
		this.painter.drawGradient(g, 0xBBBBBB, this.highlightColor, 
								this.menuBox.x, 
								y + (this.selectedIndex * (this.fontHeight + 2)) +
								(((this.markedIndex != -1) && (this.markedIndex < this.selectedIndex)) ? 2 : 0),
								this.menuBox.width, this.fontHeight + 2,
								1);
					
		g.setColor(this.textColor);
		for (int i = 0; i < this.items.length; i++)
		{
			// The selected label gets a light copy one pixel right and down, then the dark label
			// is drawn over it for a shadowed look.
			if (this.selectedIndex == i)
			{
				g.setColor(0xBBBBBB);
				g.drawString(this.items[i].label, this.menuBox.x + 4, y + 4, 
							Graphics.TOP | Graphics.LEFT);	
				g.setColor(0x222222);
			} else
			{
				g.setColor(textColor);
			}
			
			g.drawString(this.items[i].label, this.menuBox.x + 3, y + 3, 
							Graphics.TOP | Graphics.LEFT);				
			// Submenu entries are marked at the right edge with the arrow image, or a '>' when it
			// did not load.
			if (this.items[i] instanceof SubMenu)
			{
				if (this.arrowImage == null)
				{
					g.drawChar('>', this.menuBox.x + this.menuBox.width - 3, y,
						Graphics.TOP | Graphics.RIGHT);				
				} else
				{
					g.drawImage(this.arrowImage, this.menuBox.x + this.menuBox.width - 3,
									y + (this.fontHeight >> 1) + 1,
					 Graphics.VCENTER | Graphics.RIGHT);			
				}
			}
			
			y += this.fontHeight + 2;

			// The separator follows the marked entry and pushes later rows down 2 pixels, matching
			// the extra height buildMenuBox gave the box.
			if (i == this.markedIndex) 
			{
				//draw separation line
				g.setColor(this.painter.highlightColor);
				g.fillRect(this.menuBox.x + 4, y, 
					this.menuBox.width - 6, 2);				
				g.setColor(this.backColor);
				g.fillRect(this.menuBox.x + 3, y, 
					this.menuBox.width - 6, 1);
				y += 2;
			}		
		}

		// At most one submenu shows: the one under the selected main entry, when its open flag is
		// set.
		if (this.items[this.selectedIndex] instanceof SubMenu && 
			((SubMenu)this.items[this.selectedIndex]).open)
		{
			final SubMenu subMenu = (SubMenu)items[this.selectedIndex];
			
			// Placed once, 4 pixels right of the main box, or 4 pixels from the screen's right
			// edge when it would not fit; its top lines up with the selected row.
			if (subMenu.menuBox.x == 0)
			{
				if (this.menuBox.x + this.menuBox.width + subMenu.menuBox.width + 4 >= this.width)
				{
					subMenu.menuBox.x = this.width - subMenu.menuBox.width - 4;
				} else
				{
					subMenu.menuBox.x = this.menuBox.x + this.menuBox.width + 4;
				}
				subMenu.menuBox.y = this.menuBox.y +
					(this.selectedIndex * (this.fontHeight + 2)) +
					(((this.markedIndex != -1) && (this.markedIndex < this.selectedIndex)) ? 2 : 0) +
					2;
				
				// If it would reach into the bar, it is moved up so its bottom ends fontHeight
				// below the selected row's top instead.
				if (subMenu.menuBox.y + subMenu.menuBox.scrollY > this.height - this.fontHeight - 4)
				{
					subMenu.menuBox.y = subMenu.menuBox.y + this.fontHeight - subMenu.menuBox.scrollY;
				}
			}

			g.setColor(backColor);
			g.fillRect(subMenu.menuBox.x, subMenu.menuBox.y, 
						subMenu.menuBox.width, subMenu.menuBox.scrollY);
			// Same background, gradient, border, highlight and separator steps as the main box,
			// using the submenu's own selection and marked index; its entries get no arrow.
			if (subMenu.menuBox.scrollY < 50)
			{
				this.painter.drawGradient(g, this.backColor, this.painter.highlightColor,
										subMenu.menuBox.x, 
										subMenu.menuBox.y + (subMenu.menuBox.scrollY / 2), 
										subMenu.menuBox.width, (subMenu.menuBox.scrollY / 2),
				 						1);	
			} else
			{
				this.painter.drawGradient(g, this.backColor, this.painter.highlightColor,
										subMenu.menuBox.x, 
										subMenu.menuBox.y + subMenu.menuBox.scrollY - 50, 
										subMenu.menuBox.width, 50, 1);			
			}

			g.setColor(0xA5A5A5);
			g.drawRect(subMenu.menuBox.x, subMenu.menuBox.y, 
						subMenu.menuBox.width, subMenu.menuBox.scrollY);
						
			y = subMenu.menuBox.y + 2;
			g.setColor(this.highlightColor);
			g.fillRect(subMenu.menuBox.x, 
						y + 
						(subMenu.selectedIndex * (this.fontHeight + 2)) +
						(((subMenu.markedIndex != -1) && (subMenu.markedIndex < subMenu.selectedIndex)) ? 2 : 0),
					subMenu.menuBox.width, this.fontHeight + 2);											
			this.painter.drawGradient(g, 0xBBBBBB, this.highlightColor,
									subMenu.menuBox.x, y +
									(subMenu.selectedIndex * (this.fontHeight + 2)) +
									(((subMenu.markedIndex != -1) && (subMenu.markedIndex < subMenu.selectedIndex)) ? 2 : 0),
								subMenu.menuBox.width, this.fontHeight + 2,
								1);		
								
			for (int i = 0; i < subMenu.items.length; i++)
			{
				if (subMenu.selectedIndex == i)
				{
					g.setColor(0xBBBBBB);
					g.drawString(subMenu.items[i].label, subMenu.menuBox.x + 4, y + 4,
								 Graphics.TOP | Graphics.LEFT);
					g.setColor(0x222222);
				} else
				{
					g.setColor(this.textColor);
				}
				g.drawString(subMenu.items[i].label, subMenu.menuBox.x + 3, y + 3,
							 Graphics.TOP | Graphics.LEFT);					
				
				y += this.fontHeight + 2;
				
				if (i == subMenu.markedIndex) 
				{
					//draw separation line
					g.setColor(this.painter.highlightColor);
					g.fillRect(subMenu.menuBox.x + 4, y, 
						subMenu.menuBox.width - 6, 2);				
					g.setColor(this.backColor);
					g.fillRect(subMenu.menuBox.x + 3, y, 
						subMenu.menuBox.width - 6, 1);
					y += 2;
				}	
			}
		}
	}
	
	// hands the command to the listener on a separate thread
	private void dispatchAsync(final Command2 command)
	{
		// Nothing is started for a null command or when no listener is set.
		if (command == null || this.listener == null)
		{
			return;
		}
			
		// Each call starts a new thread, so handle runs off the caller's thread and two quick
		// dispatches may run in either order.
		new Thread()
		{
			private final Command2 item;
		
			{
				this.item = command;
			}
			
			public final void run()
			{
				// The listener field is read again when the thread runs, so one cleared in between
				// receives nothing.
				if (listener != null)
				{
					listener.handle(this.item);
				}
			}	
		}.start();			
	}
	
	/**
	 * Takes a game action code from 0 to 6 (select, menu, cancel, left, right, up, down) and
	 * returns true when the bar used it; other codes return false, and the arrow codes count only
	 * while the menu is open.
	 */
	public final boolean handleKey(final int gameAction)
	{
		boolean handled = false;
		switch (gameAction)
		{
			case 0: // select / left command
				if (this.menuOpen)
				{
					handled = true;
				
					// Select closes the menu, except on a closed submenu entry, where it opens the
					// submenu and keeps the menu open; on an open submenu it dispatches that
					// submenu's selected entry and resets its selection.
					this.menuOpen = false;
					if (this.items[this.selectedIndex] instanceof SubMenu)
					{
						final SubMenu subMenu = (SubMenu)this.items[this.selectedIndex];
						if (subMenu.open)
						{
							subMenu.open = false;
							this.dispatchAsync(subMenu.items[subMenu.selectedIndex]);
							subMenu.selectedIndex = 0;
						} else
						{
							subMenu.open = true;	
							this.menuOpen = true;
						}
					} else if (this.listener != null)
					{
						this.dispatchAsync(items[this.selectedIndex]);	
					}	
				} else if (this.leftCommand != null)
				{
					// With the menu closed, select dispatches leftCommand.
					handled = true;
				
				 	this.dispatchAsync(this.leftCommand);								
				}
			break;
			
			case 1: // menu
				// No entries: the key is left unhandled.
				if (this.items == null)
				{
					break;
				}
				
				// A single entry is dispatched at once; a list toggles the menu, starting at the
				// first row each time it opens.
				if (this.items.length == 1)
				{
					this.dispatchAsync(this.items[0]);
				} else
				{
					if (!this.menuOpen)
					{
						this.selectedIndex = 0;
					}
				
					this.menuOpen = !this.menuOpen;
				}
				handled = true;
			break;
			
			case 2: // cancel / right command
				if (this.menuOpen)
				{
					// Cancel closes the menu and any open submenu without dispatching anything;
					// with the menu closed it dispatches rightCommand.
					this.menuOpen = false;
					if (this.items[this.selectedIndex] instanceof SubMenu)
					{
						((SubMenu)this.items[this.selectedIndex]).open = false;
					}
					handled = true;
				} else if (this.rightCommand != null)
				{
					this.dispatchAsync(this.rightCommand);
					handled = true;
				}
			break;
			
			case 3: // left
				if (this.menuOpen)
				{
					// Left closes an open submenu and resets its selection.
					if (this.items[this.selectedIndex] instanceof SubMenu && 
						((SubMenu)this.items[this.selectedIndex]).open)
					{
						final SubMenu subMenu = (SubMenu)this.items[this.selectedIndex];
						subMenu.open = false;
						subMenu.selectedIndex = 0;
					}
					handled = true;
				}
			break;
			
			case 4: // right
				if (this.menuOpen)
				{
					// Right opens the selected entry's submenu if it is one and not yet open.
					if (this.items[this.selectedIndex] instanceof SubMenu && 
						(((SubMenu)this.items[this.selectedIndex]).open == false))
					{
						final SubMenu subMenu = (SubMenu)this.items[this.selectedIndex];
						subMenu.open = true;
					}
					handled = true;
				}
			break;
			
			case 5: // up
				if (this.menuOpen)
				{
					// Up and down move within an open submenu, otherwise within the main list,
					// wrapping at both ends: with four entries, up from row 0 goes to row 3.
					if (this.items[this.selectedIndex] instanceof SubMenu && 
						((SubMenu)this.items[this.selectedIndex]).open)
					{
						final SubMenu subMenu = (SubMenu)this.items[this.selectedIndex];
						if (subMenu.selectedIndex == 0)
						{
							subMenu.selectedIndex = subMenu.items.length - 1;	
						} else
						{
							--subMenu.selectedIndex;
						}
					} else
					{
						if (this.selectedIndex == 0)
						{
							this.selectedIndex = this.items.length - 1;
						} else
						{
							--this.selectedIndex;
						}
					}
					handled = true;					
				}
			break;

			case 6: // down
				if (this.menuOpen)
				{
					if (this.items[this.selectedIndex] instanceof SubMenu &&
						((SubMenu)this.items[this.selectedIndex]).open)
					{
						final SubMenu subMenu = (SubMenu)this.items[this.selectedIndex];
						if (subMenu.selectedIndex == subMenu.items.length - 1)
						{
							subMenu.selectedIndex = 0;	
						} else
						{
							++subMenu.selectedIndex;
						}
					} else
					{
						if (this.selectedIndex == this.items.length - 1)
						{
							this.selectedIndex = 0;
						} else
						{
							++this.selectedIndex;
						}
					}
					handled = true;						
				}
			break;
			
			default:
			break;
		}
		
		return handled;
	}
}
