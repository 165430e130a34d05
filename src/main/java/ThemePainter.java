/*
 * Draws the themed widgets of a small-screen MIDP interface onto a Graphics: header bars, list
 * rows, chat lines, form cards, check boxes, sliders, paragraphs, separators and scroll bars. It
 * is a lazily created singleton. The constructor loads the shared images and derives lineHeight
 * and rowHeight, and icons that only some widgets need are loaded on their first use. Most row and
 * field methods paint at a Region's x and y and then advance its y by the height they used, so
 * callers stack widgets by passing the same Region again. Text goes through the shared TextLayout.
 * The bevel look comes from drawGradient blending highlightColor and shadowColor, which
 * setColorScheme derives from one base colour through an HSL round trip, and a cell or background
 * colour of 0xFFFFFF means no fill.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThemePainter {

  /**
   * Set by the first getInstance call. drawVerticalSlider calls drawGradient through this field
   * rather than through this, which reaches the same object once getInstance has run.
   */
  private static ThemePainter instance;

  /**
   * Text engine shared by every method here. setClipBottom writes its clipBottom field, so that
   * bound stays in force for all later text calls until it is set again.
   */
  private TextLayout textRenderer;

  /**
   * Pixel height of one line of small text, taken from TextLayout.fontHeight. Most row, field and
   * separator heights below are built from it.
   */
  public int lineHeight;

  /**
   * Height of a plain list row: the moods strip height plus 2 when the strip is taller than a
   * line, otherwise lineHeight. drawExpandableRow and the type 0 case of drawListRow use it.
   */
  public int rowHeight = 0;

  /**
   * Small proportional fonts. plainFont measures and draws the lone ellipsis in drawChatMessage.
   */
  public Font plainFont;

  public Font boldFont;

  /**
   * Its height also sets rowHeight and the minimum height of type 1 and type 2 list rows.
   */
  public Image moodsSheet;

  /**
   * Width of one icon in moodsSheet, the strip that drawMoodIcon cuts into 16-pixel icons.
   */
  public int iconWidth = 16;

  /**
   * Drawn instead of a mood icon when drawListRow gets status -1.
   */
  public Image offlineIcon;

  /**
   * This and expandedIcon are loaded by drawExpandableRow on first use and stay null until then.
   */
  private Image notExpandedIcon;

  private Image expandedIcon;

  /**
   * Loaded by drawSelectBox on first use.
   */
  private Image arrowDownIcon;

  /**
   * Loaded in the constructor. It marks rows with new updates, and its width sets the text indent
   * of chat messages in drawChatMessage and measureMessageHeight.
   */
  private Image updateIcon;

  /**
   * Loaded by drawVolumeSlider on first use.
   */
  private Image volumeIcon;

  /**
   * Holds up to four bullet images, and bulletType n uses index n - 1. drawParagraph creates the
   * array on the first bulleted paragraph and fills each slot on its first use.
   */
  private Image[] bulletIcons;

  /**
   * drawInfoCard draws it only when it is non-null.
   */
  private Image editIcon;

  /**
   * Thumb of the volume slider, centred horizontally on the volume position.
   */
  private Image sliderIcon;

  /**
   * Its width and height set the size of the check box in drawCheckedItem, and its height can set
   * that row's height.
   */
  public Image checkIcon;

  /**
   * Loaded by drawListRow on the first group row.
   */
  private Image groupIcon;

  /**
   * Loads the eager images and derives rowHeight. A failed load is caught without any report.
   * rowHeight then reads moodsSheet, so construction can only finish if the moods strip loads.
   */
  private ThemePainter() {
    this.textRenderer = TextLayout.getInstance();

    // Small font height, the base unit of most layouts here.
    this.lineHeight = TextLayout.fontHeight(Font.SIZE_SMALL);
    TextLayout.fontHeight(Font.SIZE_MEDIUM);
    this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // One try covers every load, so the first image that fails leaves itself and every image after
    // it null.
    try {
      this.offlineIcon = Image.createImage("/graphics/offline.png");
      this.moodsSheet = Image.createImage("/graphics/moods.png");
      this.updateIcon = Image.createImage("/graphics/updateicon.png");
      checkIcon = Image.createImage("/graphics/check.png");
      this.editIcon = Image.createImage("/graphics/edit.png");
      this.sliderIcon = Image.createImage("/graphics/slider.png");
      Image.createImage("/graphics/background-white.jpg");

    } catch (Exception e) {
    }

    // calculate the height of each row
    if (this.moodsSheet.getHeight() > this.lineHeight) {
      // Example: a strip 16 pixels tall with a 13-pixel line gives rows 18 pixels tall. A strip no
      // taller than a line gives rows exactly one line tall.
      this.rowHeight = this.moodsSheet.getHeight() + 2;
    } else {
      this.rowHeight = this.lineHeight;
    }
  }

  /**
   * Creates the painter on the first call and returns that same object on every later call.
   */
  public static ThemePainter getInstance() {
    if (instance == null) {
      instance = new ThemePainter();
    }
    return instance;
  }

  /*************************************************************************
   * HELPER
   ************************************************************************/

  public final void setClipBottom(int bottom) {
    // Only stores the bound. It affects text drawn by later TextLayout calls, not anything already
    // drawn.
    this.textRenderer.clipBottom = bottom;
  }

  /**
   * Top-edge colour of bevels. setColorScheme replaces it with a lighter shade of the base colour.
   */
  public int highlightColor = 0xFFFFFF;

  /**
   * Bottom-edge colour of bevels. setColorScheme sets it to the base colour lightened by 20.
   */
  public int shadowColor = 0xFFFFFF;

  /**
   * Paints a bar across the full canvas width at the top of the canvas. No caller Region is
   * involved, and no position is advanced for following widgets.
   */
  public final void drawHeaderBar(Graphics g, Image icon, String text, int textColor, int bgColor, int canvasWidth) {
    // Local cursor for the icon and the title. It starts at the canvas origin with the full canvas
    // width.
    Region space = new Region(0, 0, canvasWidth, 0, 5);

    g.setColor(bgColor);
    // The bar is lineHeight + 5 tall. The shadow gradient that follows starts two thirds of the
    // way down and covers the last third, so an 18-pixel bar gets its shadow on rows 12 to 17.
    g.fillRect(0, 0, canvasWidth, this.lineHeight + 5);

    // render the upper shadow
    drawGradient(g, bgColor, this.shadowColor, space.x, space.y + (this.lineHeight + 5) * 2 / 3, space.width,
        (this.lineHeight + 5) / 3, 1);

    // render the buttons highlight
    drawGradient(g, this.highlightColor, bgColor, space.x + 2, space.y + 2, space.width - 4, 6, 1);

    // This 2-pixel highlight stripe sits 20 pixels from the right edge. The bgColor fill below
    // repaints its left column starting 2 pixels higher, which leaves a thin divider near the
    // right end.
    g.setColor(this.highlightColor);
    g.fillRect(canvasWidth - 20, space.y + 5, 2, this.lineHeight - 1);
    g.setColor(bgColor);
    g.fillRect(canvasWidth - 20, space.y + 3, 1, this.lineHeight - 2);

    // draw the icon
    if (icon != null) {
      // After the icon, the cursor moves right by the icon width plus 5 so the title starts clear
      // of it.
      g.drawImage(icon, space.x + space.height, space.y + 2, Graphics.TOP | Graphics.LEFT);
      space.x += icon.getWidth() + 5;
    }

    // draw the name
    space.y += 3;
    // Names and titles are sent to TextLayout wrapped in '' pairs here and in the other methods.
    // The title is neither wrapped nor truncated by this call.
    this.textRenderer.drawText(g, "''"+text + "''", space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false, false);

  }

  /**
   * Draws a row exactly rowHeight tall with an expanded or collapsed arrow, then the text, and
   * advances space.y by rowHeight. The row height does not depend on the length of the text.
   */
  public final void drawExpandableRow(Graphics g, Region space, String text, boolean expanded, int textColor,
      int cellColor) {
    int width = 0;
    // Works on a copy so the caller's x and width are left unchanged. Only y is advanced at the
    // end.
    Region text_space = Region.copyOf(space);

    // draw the cell background
    if (cellColor != 0xFFFFFF) {

      g.setColor(cellColor);
      // The rounded background and its bevel are drawn only for a non-white cellColor.
      g.fillRoundRect(space.x, space.y, space.width, this.rowHeight, 5, 5);

      // render the cell's highlight
      drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
      // render the buttons shadow
      drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + this.rowHeight - 7, space.width - 4, 6, 1);
    }

    // draw the icon of the cell
    if (expanded) {
      // The icon is loaded once and kept. A failed load leaves the field null, so the load is
      // tried again on the next call.
      if (this.expandedIcon == null) {
        try {
          this.expandedIcon = Image.createImage("/graphics/expanded.png");
        } catch (IOException e) {
        }
      }
      g.drawImage(this.expandedIcon, space.x + 4, space.y + 5, Graphics.TOP | Graphics.LEFT);
      // The text offset is the icon width plus 7: the 4-pixel left inset plus a 3-pixel gap. A
      // 9-pixel icon puts the text 16 pixels in.
      width = this.expandedIcon.getWidth() + 7;
    } else {
      if (this.notExpandedIcon == null) {
        try {
          this.notExpandedIcon = Image.createImage("/graphics/notexpanded.png");
        } catch (IOException e) {
        }
      }
      g.drawImage(this.notExpandedIcon, space.x + 4, space.y + 5, Graphics.TOP | Graphics.LEFT);
      width = this.notExpandedIcon.getWidth() + 7;
    }
    text_space.x += width;
    // The width shrinks by the same shift plus 4, which keeps a 4-pixel right margin.
    text_space.width -= width + 4;
    // The text is moved 2 pixels down. On a coloured cell it is drawn in white whatever textColor
    // is, so it stays readable on the fill.
    text_space.y += 2;

    // draw the text
    this.textRenderer.drawText(g, text, text_space, Font.SIZE_SMALL, cellColor == 0xFFFFFF ? textColor : 0xFFFFFF,
        0xFFFFFF, false, false);
    this.textRenderer.layoutText(text, text_space, Font.SIZE_SMALL, false, false);

    // Advances by the fixed row height, even if the text would have needed more lines.
    space.y += this.rowHeight;
  }

  /**
   * Draws one list row in one of three layouts chosen by type: 0 is a "Chat with" row, 1 a contact
   * with an optional status message, and 2 a group. It then draws the left icon and advances
   * space.y by the row height. Any other type draws only the mood icon and leaves height at 0, so
   * space.y does not move.
   */
  public final void drawListRow(Graphics g, Region space, String name, int status, String message,
      boolean hasNewUpdate, int type, boolean wrap, int textColor, int cellColor) {
    // A copy holds the text area, so the caller's x and width stay intact.
    Region text_space = Region.copyOf(space);
    int width = 0;
    int height = 0;

    Region region = null;
    String str_text = null;

    switch (type) {
    case 0:
      // Fixed row height, the same as drawExpandableRow uses.
      height = this.rowHeight;

      // draw the cell background
      if (cellColor != 0xFFFFFF) {

        g.setColor(cellColor);
        g.fillRoundRect(space.x, space.y, space.width, height, 5, 5);

        // render the cell's highlight
        drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
        // render the buttons shadow
        drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
      }

      // draw "Chat with..."
      str_text = "Chat with ''" + name + "''";
      // The text starts 25 pixels in, which leaves room for the icon drawn at x + 5 after the
      // switch.
      text_space.x += 25;
      text_space.width -= 25;
      text_space.y += 2;
      // draw 'new messages' indicator
      if (!hasNewUpdate) {
        this.textRenderer.drawTruncated(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      } else {
        // Room for the update marker and a 5-pixel gap is taken off the right before the name is
        // truncated.
        text_space.width -= this.updateIcon.getHeight() + 5;
        this.textRenderer.drawTruncated(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);

        // The marker goes 5 pixels after the full text width, capped at the reduced width, so it
        // lands in the reserved space. Example: text 60 wide in an area reduced to 50 puts it at
        // text_space.x + 50.
        width = this.textRenderer.measureWidth(str_text, Font.SIZE_SMALL) + 5;
        width = width > text_space.width ? text_space.width : width;
        g.drawImage(this.updateIcon, text_space.x + width, space.y + 3, Graphics.TOP | Graphics.LEFT);
      }
      break;

    case 1:

      // draw the name
      str_text = "''"+name + "''";
      // status -1, the value that shows the offline icon, drops the second line even when it is
      // set.
      if (status != -1 && message != null && !message.equals("")) {
        // The message is appended to the name on the same line, separated by " - ".
        str_text += " - " + message;
      }
      text_space.x += 25;
      text_space.width -= 25;
      text_space.y += 2;
      // The text is laid out before any painting so the background can be sized to it. The scrollY
      // of the result is the laid-out text height.
      region = this.textRenderer.layoutText(str_text, text_space, Font.SIZE_SMALL, wrap, false);
      height = region.scrollY;

      // The row is at least the strip height plus 2 tall, and taller wrapped text keeps its own
      // height. Example: a 16-pixel strip and two 13-pixel lines give 26.
      height = this.moodsSheet.getHeight() > height ? this.moodsSheet.getHeight() + 2 : height;

      // draw the cell background
      if (cellColor != 0xFFFFFF) {

        g.setColor(cellColor);
        // The fill is 2 pixels taller than the amount space.y advances by at the end.
        g.fillRoundRect(space.x, space.y, space.width, height + 2, 5, 5);

        // render the cell's highlight
        drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
        // render the buttons shadow
        drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
      }

      // draw the text with mood status

      if (wrap) {
        // With wrap the full multi-line text is drawn. Otherwise it is cut to one line, while the
        // height above was still measured under the same wrap flag.
        this.textRenderer.drawText(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, true, false);
      } else {
        this.textRenderer.drawTruncated(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      }
      break;

    case 2: // groups

      // draw the name
      str_text = "''"+name + "''";

      // The same formula as rowHeight, recomputed here.
      height = this.moodsSheet.getHeight() > this.lineHeight ? this.moodsSheet.getHeight() + 2 : this.lineHeight;

      // draw the cell background
      if (cellColor != 0xFFFFFF) {

        g.setColor(cellColor);
        g.fillRoundRect(space.x, space.y, space.width, height, 5, 5);

        // render the cell's highlight
        drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
        // render the buttons shadow
        drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
      }

      text_space.x += 25;
      text_space.width -= 25;
      text_space.y += 2;
      // draw 'new messages' indicator
      if (!hasNewUpdate) {
        this.textRenderer.drawTruncated(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      } else {
        text_space.width -= this.updateIcon.getHeight() + 5;
        this.textRenderer.drawTruncated(g, str_text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);

        width = this.textRenderer.measureWidth(str_text, Font.SIZE_SMALL) + 5;
        width = width > text_space.width ? text_space.width : width;
        g.drawImage(this.updateIcon, text_space.x + width, space.y + 3, Graphics.TOP | Graphics.LEFT);
      }
      break;
    }

    // draw the mood icon

    if (type == 2) {
      // Loaded on the first group row. It stays null and is retried if the load fails.
      if (this.groupIcon == null) {
        try {
          this.groupIcon = Image.createImage("/graphics/group.png");

        } catch (IOException e) {
        }
      }

      g.drawImage(this.groupIcon, space.x + 5, space.y + 1, Graphics.TOP | Graphics.LEFT);
    } else if (status == -1) {
      // Status -1 always shows the offline icon, never a strip cell.
      g.drawImage(this.offlineIcon, space.x + 5, space.y + 1, Graphics.TOP | Graphics.LEFT);
    } else {
      // Every other status picks a cell of the moods strip. See drawMoodIcon for statuses outside
      // the strip.
      drawMoodIcon(g, status, space.x + 5, space.y + 1);
    }

    // The advance uses the height of whichever layout ran, or 0 for an unknown type.
    space.y += height;
  }

  /**
   * Saves the clip, narrows it to one 16x16 cell, draws the whole strip shifted so the wanted icon
   * falls in that cell, and restores the clip. A negative status, or one at or past the number of
   * icons in the strip, moves the strip fully out of the cell and shows nothing.
   */
  public final void drawMoodIcon(Graphics g, int status, int x, int y) {
    Region clip = new Region(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    // the moods image is a strip of 16x16 icons
    g.clipRect(x, y, 16, 16);
    // Shifting the strip left by status icon widths puts icon number status under the 16x16
    // clip. status 3 draws the strip at x - 48.
    g.drawImage(this.moodsSheet, x - status * this.iconWidth, y, Graphics.TOP | Graphics.LEFT);
    // clipRect can only narrow the clip, so the saved values must be restored for later drawing to
    // reach beyond the cell.
    g.setClip(clip.x, clip.y, clip.width, clip.scrollY);
  }

  /**
   * Draws one chat line: the update icon on the left, then the sender prefix and the message,
   * either wrapped or cut to one line. It then advances region.y by the height used.
   */
  public final void drawChatMessage(Graphics g, Region region, String sender, String message, boolean wrap,
      int textColor, int cellcolor) {
    int height = 0;
    Region contact_region = new Region();
    int latestY;
    int cursorX;
    // region.height works as an inset here. The icon sits at x + height, and the text starts after
    // two insets plus the icon width. The text width drops by the icon width plus 10.
    contact_region.set(region.x + region.height * 2 + this.updateIcon.getWidth(), region.y, region.width
        - (this.updateIcon.getWidth() + 10), 0);
    // The whole prefix-and-message string is laid out wrapped to get its height and the region the
    // drawing uses. The wrap argument is not used for this step.
    Region text_region = this.textRenderer.layoutText("''"+sender + "''" + " : " + message, contact_region, Font.SIZE_SMALL, true,
        false);
    g.setColor(cellcolor);
    if (wrap) {
      // Height is the wrapped text height when wrap is set, otherwise one update icon tall.
      height = text_region.scrollY + 2;
    } else {
      // Without wrap, the row is one update icon tall plus 2, whatever the text length.
      height = this.updateIcon.getHeight() + 2;
    }
    if (cellcolor != 0xFFFFFF) {
      // The background reaches 6 pixels past the laid-out text width.
      g.fillRect(text_region.x, text_region.y, text_region.width + 6, height);
    }
    g.drawImage(this.updateIcon, region.x + region.height, region.y + 3, Graphics.TOP | Graphics.LEFT);
    // latestY keeps the top y of the text. It is used to place a lone ellipsis on the prefix's
    // line. The text then starts 2 pixels down and 5 pixels right.
    latestY = text_region.y += 2;
    text_region.x += 5;
    // cursorX is the prefix width. Used as first-line offset below, it lets the message continue on
    // the same line after the prefix.
    cursorX = this.textRenderer.measureWidth("''"+sender + "''" + " : ", Font.SIZE_SMALL);
    if (wrap) {
      this.textRenderer.drawText(g, "''"+sender + "''" + " : ", text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false,
          false);
      text_region.height = cursorX;
      // The message is always drawn in black. Only the prefix uses textColor.
      this.textRenderer.drawText(g, message, text_region, Font.SIZE_SMALL, 0x000000, 0xFFFFFF, true, false);
    } else {
      this.textRenderer.drawTruncated(g, "''"+sender + "''" + " : ", text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      // The message appears only if the prefix leaves room. When the remainder is narrower than
      // "...", just the ellipsis is drawn at the prefix's y.
      if (cursorX < text_region.width) {
        text_region.x += cursorX;
        // The first-line offset is cleared so the truncated message starts right at the shifted x.
        text_region.height = 0;
        text_region.width -= cursorX;
        if (text_region.width > this.plainFont.stringWidth("...")) {
          this.textRenderer.drawTruncated(g, message, text_region, Font.SIZE_SMALL, 0x000000, 0xFFFFFF, false);
        } else {
          g.setColor(0x000000);
          g.setFont(this.plainFont);
          g.drawString("...", text_region.x, latestY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // The advance includes the 2-pixel pad chosen above, in both cases.
    region.y += height;
  }

  /**
   * Lays out the same string at the same width as drawChatMessage so callers can size rows
   * beforehand. drawChatMessage advances 2 more than this when wrap is set.
   */
  public final int measureMessageHeight(String sender, String message, int width) {
    // Example: width 200 with a 16-pixel update icon gives a text width of 200 - 26 = 174, the
    // same width drawChatMessage uses for a region of that width.
    Region text_region = this.textRenderer.layoutText("''"+sender + "''" + " : " + message, new Region(5 + this.updateIcon.getWidth(), 0,
        (width - (this.updateIcon.getWidth() + 10))), Font.SIZE_SMALL, true, false);
    return text_region.scrollY;
  }

  /**
   * Draws a block of text 5 pixels from the left and 10 from the right, over an optional
   * background, and advances space.y by the height it fills.
   */
  public final void drawWrappedText(Graphics g, Region space, String text, boolean wrap, int textColor, int cbg) {
    Region layoutArea = new Region();
    layoutArea.set(space.x + 5, space.y, space.width - 15, 0);
    Region text_region;
    // The text is always laid out wrapped, even when wrap is false, because text_region supplies
    // the drawing position. Its height is used only when wrap is set.
    text_region = this.textRenderer.layoutText(text, layoutArea, Font.SIZE_SMALL, true, false);
    // The text sits 2 pixels below space.y. The background fill starts there too.
    text_region.y += 2;
    g.setColor(cbg);
    // With wrap the whole wrapped height is filled and drawn. Otherwise the text is truncated
    // to one line and only one line height is reserved.
    int fillHeight = wrap ? text_region.scrollY + 2 : this.lineHeight + 2;
    if (cbg != 0xFFFFFF) {
      // The background reaches 6 pixels past the text width.
      g.fillRect(text_region.x, text_region.y, text_region.width + 6, fillHeight);
    }

    if (wrap) {
      this.textRenderer.drawText(g, text, text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, true, false);
    } else {
      this.textRenderer.drawTruncated(g, text, text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
    }
    // The advance equals the filled height, including when no fill is painted.
    space.y += fillHeight;
  }

  /**
   * Draws a two-line card with the caption on top and a white value field with an edit icon below
   * it, then advances bar_region.y by the card height plus 2. bar_region.height is the left and
   * right inset of the caption and the field. With lineHeight 13 the card is 36 tall and the
   * advance is 38.
   */
  public final void drawInfoCard(Graphics g, Region bar_region, String bar_text, String value, int text_color,
      int bg_color) {

    int useHeight;
    Region region = new Region();
    useHeight = (this.lineHeight + 5) * 2;
    // A white bg_color means no theme colour. A fixed grey bevel with a darker outline is drawn
    // instead.
    if (bg_color != 0xFFFFFF) {

      g.setColor(bg_color);
      g.fillRoundRect(bar_region.x, bar_region.y, bar_region.width, useHeight, 8, 8);

      // Render the cell's highlight
      drawGradient(g, this.highlightColor, bg_color, bar_region.x + 2, bar_region.y + 1, bar_region.width - 4, 6, 1);
      // Render the buttons shadow
      drawGradient(g, bg_color, this.shadowColor, bar_region.x + 2, bar_region.y + useHeight - 6, bar_region.width - 4,
          6, 1);
    } else {

      g.setColor(0x999999);
      g.fillRoundRect(bar_region.x, bar_region.y, bar_region.width, useHeight, 8, 8);

      // draw the cell's highlight
      drawGradient(g, 0xCCCCCC, 0x999999, bar_region.x + 2, bar_region.y + 1, bar_region.width - 4, 6, 1);
      // draw the buttons shadow
      drawGradient(g, 0x999999, 0xAAAAAA, bar_region.x + 2, bar_region.y + useHeight - 6, bar_region.width - 4, 6, 1);
      g.setColor(0x666666);
      g.drawRoundRect(bar_region.x, bar_region.y, bar_region.width, useHeight, 8, 8);
    }
    region.set(bar_region.x + bar_region.height, bar_region.y + 3, bar_region.width - bar_region.height * 2,
        bar_region.height);

    if (bg_color != 0xFFFFFF) {

      // On a themed card the caption is drawn in white. text_color is used only on the grey card.
      this.textRenderer.drawTruncated(g, "''"+bar_text + "''", region, Font.SIZE_SMALL, 0xFFFFFF, 0xFFFFFF, false);
    } else {
      this.textRenderer.drawTruncated(g, "''"+bar_text + "''", region, Font.SIZE_SMALL, text_color, 0xFFFFFF, false);
    }

    // The value field starts one line below the caption.
    region.y += this.lineHeight;

    // displays the value and edit icon
    g.setColor(0xFFFFFF);
    // The field is as wide as the card minus both insets and lineHeight + 3 tall. A gradient from
    // light grey to white and a dark outline are drawn over it.
    g.fillRect(bar_region.x + bar_region.height, region.y, bar_region.width - bar_region.height * 2,
        this.lineHeight + 3);

    drawGradient(g, 0xCCCCCC, 0xFFFFFF, bar_region.x + bar_region.height, region.y,
        bar_region.width - bar_region.height * 2, this.lineHeight + 3, 1);

    g.setColor(0x444444);
    g.drawRect(bar_region.x + bar_region.height, region.y, bar_region.width - bar_region.height * 2,
        this.lineHeight + 3);

    // If the edit icon failed to load, the card is drawn without it.
    if (this.editIcon != null) {
      g.drawImage(this.editIcon, bar_region.x + bar_region.height + 5, region.y + 3, Graphics.TOP | Graphics.LEFT);
    }

    // The value text starts 25 pixels in, past the edit icon, and is 30 pixels narrower than the
    // card.
    region.set(bar_region.x + 25, region.y + 2, bar_region.width - 30, 0);
    if (bg_color == 0xFFFFFF) {

      this.textRenderer.drawTruncated(g, value, region, Font.SIZE_SMALL, 0x222222, 0xFFFFFF, false);
    } else {
      this.textRenderer.drawTruncated(g, value, region, Font.SIZE_SMALL, 0xFFFFFF, 0x222222, false);
    }

    // 2 pixels of spacing follow the card.
    bar_region.y += useHeight + 2;
  }

  /**
   * Draws a check box followed by a label, with the box at space.x + space.height. It then
   * advances space.y by the row height plus 1. Example: a 12-pixel check with a 13-pixel line
   * gives 15, and a 16-pixel check gives 19.
   */
  public final void drawCheckedItem(Graphics g, Region space, String text, boolean checked, int textColor,
      int cellColor) {
    Region label_region = new Region();
    int height = 0;
    // draw the check first, then the label
    if (this.checkIcon.getHeight() > this.lineHeight) {
      height = this.checkIcon.getHeight() + 3;
    } else {
      height = this.lineHeight + 2;
    }
    if (cellColor != 0xFFFFFF) {
      g.setColor(cellColor);
      g.fillRoundRect(space.x, space.y, space.width, height, 8, 8);
      // render the cell's highlight
      drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
      // render the cell's shadow
      drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
    }
    // white rectangle behind the check
    g.setColor(0xFFFFFF);
    // The box is exactly the size of the check icon, so a checked box is covered by the icon.
    g.fillRect(space.x + space.height, space.y + 1, this.checkIcon.getWidth(), this.checkIcon.getHeight());
    // gradient inside the box
    if (cellColor != 0xFFFFFF) {
      // The inner gradient runs toward the theme highlight on a coloured row and toward light grey
      // on a plain one.
      drawGradient(g, 0xFFFFFF, this.highlightColor, space.x + space.height, space.y + 1, this.checkIcon.getWidth() - 1,
          this.checkIcon.getHeight() - 1, 1);
    } else {
      drawGradient(g, 0xFFFFFF, 0xCCCCCC, space.x + space.height, space.y + 1, this.checkIcon.getWidth() - 1,
          this.checkIcon.getHeight() - 1, 1);
    }
    // rectangle around it
    g.setColor(0x444444);
    g.drawRect(space.x + space.height, space.y + 1, this.checkIcon.getWidth(), this.checkIcon.getHeight());
    // draw the check if it is checked
    if (checked) {
      // An unchecked box keeps only its fill, its gradient and its outline.
      g.drawImage(this.checkIcon, space.x + space.height, space.y + 1, Graphics.TOP | Graphics.LEFT);
    }
    // draw the label
    label_region.set(space.x + (space.height << 1) + this.checkIcon.getWidth(), space.y + 2, space.width
        - ((space.height << 1) + this.checkIcon.getWidth()), space.height);
    // The label starts after two insets plus the box width and is narrowed by the same amount.
    this.textRenderer.drawTruncated(g, "''" + text + "''", label_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
    // The extra pixel separates consecutive check rows.
    space.y += height + 1;
  }

  /**
   * Draws the same two-line card as drawInfoCard, except that the value field is shortened to make
   * room for a square drop-down button of side lineHeight + 3 at its right end, with the arrow
   * icon inside.
   */
  public final void drawSelectBox(Graphics g, Region bar_region, String bar_text, String value, int text_color,
      int bg_color) {

    int height;
    Region region = new Region();
    height = (this.lineHeight + 5) * 2;
    if (bg_color != 0xFFFFFF) {

      g.setColor(bg_color);
      g.fillRoundRect(bar_region.x, bar_region.y, bar_region.width, height, 8, 8);

      // render the highlight
      drawGradient(g, this.highlightColor, bg_color, bar_region.x + 2, bar_region.y + 1, bar_region.width - 4, 6, 1);
      // render the shadow
      drawGradient(g, bg_color, this.shadowColor, bar_region.x + 2, bar_region.y + height - 6, bar_region.width - 4, 6,
          1);
    } else {

      g.setColor(0x999999);
      g.fillRoundRect(bar_region.x, bar_region.y, bar_region.width, height, 8, 8);

      // draw the cell's highlight
      drawGradient(g, 0xCCCCCC, 0x999999, bar_region.x + 2, bar_region.y + 1, bar_region.width - 4, 6, 1);
      // draw the buttons shadow
      drawGradient(g, 0x999999, 0xAAAAAA, bar_region.x + 2, bar_region.y + height - 6, bar_region.width - 4, 6, 1);
      g.setColor(0x666666);
      g.drawRoundRect(bar_region.x, bar_region.y, bar_region.width, height, 8, 8);
    }
    region.set(bar_region.x + bar_region.height, bar_region.y + 3, bar_region.width - bar_region.height * 2,
        bar_region.height);
    // Unlike drawInfoCard, the caption always uses text_color, even on a themed card.
    this.textRenderer.drawTruncated(g, "''"+bar_text + "''", region, Font.SIZE_SMALL, text_color, bg_color, false);

    // displays the value and the drop-down button
    region.y += this.lineHeight;
    g.setColor(0xFFFFFF);
    // The field loses the button side plus a 3-pixel gap. Example: width 200, inset 5 and
    // lineHeight 13 give 200 - 10 - 16 - 3 = 171.
    g.fillRect(bar_region.x + bar_region.height, region.y, bar_region.width - bar_region.height * 2
        - (this.lineHeight + 3) - 3, this.lineHeight + 3);

    drawGradient(g, 0xCCCCCC, 0xFFFFFF, bar_region.x + bar_region.height, region.y, bar_region.width
        - bar_region.height * 2 - (this.lineHeight + 3) - 3, this.lineHeight + 3, 1);

    // region.width is still the card width minus both insets from the set above, so the button's
    // right edge meets the end of that area. drawGradient leaves the colour at its end colour,
    // white here, so this fill is white.
    g.fillRect(bar_region.x + bar_region.height + region.width - (this.lineHeight + 3), region.y,
        this.lineHeight + 3, this.lineHeight + 3);
    // fill the select box icon
    if (bg_color != 0xFFFFFF) {

      // The yellow square starts 1 pixel above and to the left of the button and is 3 pixels
      // larger. After the gradients repaint the button, a yellow border shows 1 pixel on the top
      // and left and 2 pixels on the bottom and right.
      g.setColor(0xFFF200);
      g.fillRect(bar_region.x + bar_region.height + region.width - (this.lineHeight + 3) - 1, region.y - 1,
          this.lineHeight + 6, this.lineHeight + 6);

      drawGradient(g, bg_color, this.shadowColor, bar_region.x + bar_region.height + region.width
          - (this.lineHeight + 3), region.y, this.lineHeight + 3, this.lineHeight + 3, 1);
      drawGradient(g, this.highlightColor, bg_color, bar_region.x + bar_region.height + region.width
          - (this.lineHeight + 3) + 2, region.y + 1, this.lineHeight, 6, 1);
    } else {
      drawGradient(g, 0xCCCCCC, 0x999999, bar_region.x + bar_region.height + region.width - (this.lineHeight + 3),
          region.y, this.lineHeight + 3, this.lineHeight + 3, 1);
    }
    // Loaded on first use and retried while the field is still null.
    if (this.arrowDownIcon == null) {
      try {
        this.arrowDownIcon = Image.createImage("/graphics/arrowdown.png");
      } catch (IOException e) {
      }
    }
    g.setColor(0x444444);
    g.drawRect(bar_region.x + bar_region.height, region.y,
        bar_region.width - bar_region.height * 2 - (this.lineHeight + 3) - 3, this.lineHeight + 3);
    g.drawRect(bar_region.x + bar_region.height + region.width - (this.lineHeight + 3), region.y, this.lineHeight + 3,
        this.lineHeight + 3);

    // The arrow sits 5 pixels inside the button and 3 pixels down.
    g.drawImage(this.arrowDownIcon, bar_region.x + bar_region.height + region.width - (this.lineHeight + 3) + 5,
        region.y + 3, Graphics.TOP | Graphics.LEFT);

    // The value text starts 5 pixels inside the field.
    region.set(bar_region.x + bar_region.height + 5, region.y + 2,
        bar_region.width - bar_region.height * 2 - 10, 0);
    if (bg_color != 0xFFFFFF) {

      this.textRenderer.drawTruncated(g, value, region, Font.SIZE_SMALL, 0xFFFFFF, 0x222222, false);
    } else {
      this.textRenderer.drawTruncated(g, value, region, Font.SIZE_SMALL, 0x222222, 0xFFFFFF, false);
    }

    // 2 pixels of spacing follow the card.
    bar_region.y += height + 2;
  }

  /**
   * Draws a labelled volume control in a cell lineHeight + 30 tall: the label, a tick scale, a
   * green-yellow-red bar with a thumb at the volume percentage, and a speaker icon.
   */
  public final void drawVolumeSlider(Graphics g, Region space, String label, int volume, int textColor,
      int cellColor) {
    Region label_region = new Region();
    label_region.copyFrom(space);
    label_region.set(space.x, space.y + 3, space.width, space.height);
    int height = this.lineHeight + 30;

    // draw the cell background
    if (cellColor != 0xFFFFFF) {

      g.setColor(cellColor);
      g.fillRoundRect(space.x, space.y, space.width, height, 8, 8);

      // render the cell's highlight
      drawGradient(g, this.highlightColor, cellColor, space.x + 2, space.y + 1, space.width - 4, 6, 1);
      // render the cell's shadow
      drawGradient(g, cellColor, this.shadowColor, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
    } else {

      g.setColor(0x999999);
      g.fillRoundRect(space.x, space.y, space.width, height, 8, 8);

      // draw the cell's highlight
      drawGradient(g, 0xCCCCCC, 0x999999, space.x + 2, space.y + 1, space.width - 4, 6, 1);
      // draw the cell's shadow
      drawGradient(g, 0x999999, 0xAAAAAA, space.x + 2, space.y + height - 6, space.width - 4, 6, 1);
      g.setColor(0x666666);
      g.drawRoundRect(space.x, space.y, space.width, height, 8, 8);
    }

    // draw the label
    Region text_region = this.textRenderer.layoutText("''" + label + "'' : ", label_region, Font.SIZE_SMALL, false,
        false);
    this.textRenderer.drawText(g, "''" + label + "'' : ", text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false,
        false);
    // space.y moves below the label so the bar coordinates below are measured from the label's
    // bottom. The final advance subtracts this again.
    space.y += text_region.scrollY;
    this.textRenderer.measureWidth("''" + label + "'' :", Font.SIZE_SMALL);

    // draw the bar
    int barWidth = space.width - 45;
    // The outline spans x + 12 to x + 17 + barWidth and encloses the tick range x + 15 to x + 15 +
    // barWidth.
    g.setColor(0xCCCCCC);
    g.fillRect(space.x + 12, space.y + 15, barWidth + 5, 8);
    g.setColor(0x444444);
    g.drawRect(space.x + 12, space.y + 15, barWidth + 5, 8);

    // draw the scale marks
    int step = Math.max(1, barWidth / 20);
    // Ticks are about a twentieth of the bar apart, and the step is at least 1 so the loop ends
    // for narrow bars. Example: width 200 gives barWidth 155, step 7, and 23 ticks at 0, 7 and so
    // on up to 154.
    for (int mark = 0; mark <= barWidth; mark += step) {
      // Ticks are light grey on a coloured cell and dark on the grey one.
      if (cellColor != 0xFFFFFF) {
        g.setColor(0xCCCCCC);
      } else {
        g.setColor(0x444444);
      }
      g.fillRect(space.x + 15 + mark, space.y + 7, 1, 5);
    }

    // green to yellow to red
    drawGradient(g, 0x00FF00, 0xFFFF00, space.x + 15, space.y + 17, barWidth / 2, 5, 0);
    // Each half is barWidth / 2 wide, so an odd width leaves the last column uncovered: 155 gives
    // two halves of 77. The thumb placed next is centred at x + 15 + volume * barWidth / 100.
    // Volume 50 with barWidth 155 gives an offset of 77, and the multiply comes before the divide
    // so small volumes still move the thumb.
    drawGradient(g, 0xFFFF00, 0xFF0000, space.x + 15 + barWidth / 2, space.y + 17, barWidth / 2, 5, 0);

    // the slider position is a percentage of the bar
    g.drawImage(this.sliderIcon, space.x + 15 + volume * barWidth / 100, space.y + 13, Graphics.TOP
        | Graphics.HCENTER);

    if (this.volumeIcon == null) {
      try {
        this.volumeIcon = Image.createImage("/graphics/volume.png");
      } catch (IOException e) {
      }
    }
    // The speaker icon sits 7 pixels right of the bar's end, vertically centred on the bar.
    g.drawImage(this.volumeIcon, space.x + 15 + barWidth + 7, space.y + 17, Graphics.VCENTER | Graphics.LEFT);

    // The net advance is height + 2, because the label height added earlier is taken back here.
    space.y += height + 2 - text_region.scrollY;
  }

  /**
   * Draws wrapped text over an optional background, with an optional underline. For null or empty
   * text nothing is drawn and space is not moved.
   */
  public final void drawIndentedText(Graphics g, String text, Region space, int indent, int textColor, int bgColor,
      boolean underline) {
    if (text != null && !text.equals("")) {
      Region text_space = new Region(0, 0, space.width);
      if (indent > 0) {
        text_space.x -= indent + 2;
      }
      text_space.copyFrom(space);
      if (indent > 0) {
        text_space.x -= indent + 2;
      }
      // move the first line offset into the region itself
      if (text_space.height != 0) {
        // The first-line offset moves into the region itself, so every line starts at the offset
        // and not only the first. Example: x 10, width 100 and offset 30 become x 40 and width 70.
        text_space.x += text_space.height;
        text_space.width -= text_space.height;
        text_space.height = 0;
      }
      // The text is laid out once to get its height for the background and the advance.
      int textHeight = this.textRenderer.layoutText(text, text_space, Font.SIZE_SMALL, true, false).scrollY;
      if (bgColor != 0xFFFFFF) {
        g.setColor(bgColor);
        // The background is 3 pixels taller than the text.
        g.fillRect(space.x, space.y, space.width, textHeight + 3);
      }
      this.textRenderer.drawText(g, text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, true, false);
      space.y += textHeight;
      if (underline) {
        g.setColor(textColor);
        // The underline sits 2 pixels below the text, and 5 more pixels are reserved for it.
        g.fillRect(space.x, space.y + 2, space.width, 1);
        space.y += 5;
      }
    }
  }

  /**
   * Draws a one-line title inset 5 on each side, then a full-width underline. It advances space.y
   * by lineHeight + 7 in total, or not at all for null or empty text.
   */
  public final void drawSectionTitle(Graphics g, String text, Region space, int textColor, int bgColor) {
    if (text != null && !text.equals("")) {
      Region text_space = Region.copyOf(space);
      if (bgColor != 0xFFFFFF) {
        g.setColor(bgColor);
        g.fillRect(space.x, space.y, space.width, this.lineHeight + 2);
      }
      text_space.x += 5;
      text_space.width -= 10;
      this.textRenderer.drawTruncated(g, text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      space.y += this.lineHeight + 2;

      // underline the title
      g.setColor(textColor);
      // The underline is 1 pixel tall, 2 pixels below the title line.
      g.fillRect(space.x, space.y + 2, space.width, 1);
      space.y += 5;
    }
  }

  /**
   * Works like drawIndentedText with an optional icon before the text. The background is always
   * filled, even when bgColor is white.
   */
  public final void drawIconText(Graphics g, Image icon, String text, Region space, int indent, int textColor,
      int bgColor, boolean underline) {
    if (text != null && !text.equals("")) {
      Region text_space = new Region();
      text_space.copyFrom(space);
      if (indent > 0) {
        text_space.x -= indent + 2;
      }
      if (icon != null) {
        // The text starts after the icon and a 4-pixel gap. The icon is then drawn back at the
        // text's x minus that shift, which is the indented left edge.
        text_space.x += icon.getWidth() + 4;
      }
      int textHeight = this.textRenderer.layoutText(text, text_space, Font.SIZE_SMALL, true, false).scrollY;
      g.setColor(bgColor);
      // The fill is 3 pixels taller than the wrapped text.
      g.fillRect(space.x, space.y, space.width, textHeight + 3);
      if (icon != null) {
        g.drawImage(icon, text_space.x - icon.getWidth() - 4, text_space.y + 2, Graphics.TOP | Graphics.LEFT);
      }
      this.textRenderer.drawText(g, text, text_space, Font.SIZE_SMALL, textColor, 0xFFFFFF, true, false);
      space.y += textHeight;
      if (underline) {
        g.setColor(textColor);
        g.fillRect(space.x, space.y + 2, space.width, 1);
        space.y += 5;
      }
    }
  }

  /**
   * Draws a paragraph that can continue a line already in progress, with space.height as the
   * first-line offset, and can add a bullet and a separator. Afterwards space is reset to the
   * start of the next paragraph. The offset survives only when wrap is set and no separator is
   * drawn. Null or empty text changes nothing.
   */
  public final void drawParagraph(Graphics g, String text, Region space, int textColor, int bgColor, boolean wrap,
      int bulletType, boolean separator) {
    if (text != null && !text.equals("")) {
      Region text_space = new Region();
      text_space.copyFrom(space);
      if (bulletType != 0) {
        // a bulleted item always starts on a new line
        if (text_space.height != 0) {
          // A pending first-line offset is dropped by moving one full line down.
          text_space.height = 0;
          text_space.y += this.lineHeight;
        }
        if (this.bulletIcons == null) {
          this.bulletIcons = new Image[4];
        }
        // Each bullet image is loaded the first time its type is used and then kept.
        if (bulletType == 1 && this.bulletIcons[0] == null) {
          try {
            this.bulletIcons[0] = Image.createImage("/graphics/bullet1.png");
          } catch (IOException e) {
          }
        } else if (bulletType == 2 && this.bulletIcons[1] == null) {
          try {
            this.bulletIcons[1] = Image.createImage("/graphics/bullet2.png");
          } catch (IOException e) {
          }
        } else if (bulletType == 3 && this.bulletIcons[2] == null) {
          try {
            this.bulletIcons[2] = Image.createImage("/graphics/bullet3.png");
          } catch (IOException e) {
          }
        } else if (bulletType == 4 && this.bulletIcons[3] == null) {
          try {
            this.bulletIcons[3] = Image.createImage("/graphics/bullet4.png");
          } catch (IOException e) {
          }
        }
        g.drawImage(this.bulletIcons[bulletType - 1], text_space.x, text_space.y, Graphics.TOP | Graphics.LEFT);
        // The text is shifted 22 pixels right of the bullet, and the shift is undone after
        // drawing.
        text_space.x += 22;
        text_space.width -= 22;
      }
      Region text_region = this.textRenderer.layoutText(text, text_space, Font.SIZE_SMALL, wrap, false);
      if (bgColor != 0xFFFFFF) {
        g.setColor(bgColor);
        // With no offset the fill covers the laid-out block. With an offset, the first line is
        // filled only from the offset rightwards and the remaining lines across the full width.
        if (space.height == 0) {
          g.fillRect(text_region.x - 2, text_region.y, text_region.width + 4, text_region.scrollY);
        } else {
          g.fillRect(text_region.x + text_region.height - 2, text_region.y, text_region.width - text_region.height + 4,
              this.lineHeight);
          g.fillRect(text_region.x - 2, text_region.y + this.lineHeight, text_region.width + 4, text_region.scrollY
              - this.lineHeight);
        }
      }
      if (wrap) {
        this.textRenderer.drawText(g, text, text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, wrap, false);
      } else {
        this.textRenderer.drawTruncated(g, text, text_region, Font.SIZE_SMALL, textColor, 0xFFFFFF, false);
      }
      if (bulletType != 0) {
        // Restores the paragraph's own left edge and width for the space update below.
        text_region.x -= 22;
        text_region.width += 22;
      }
      if (separator) {
        g.setColor(0xFFFFFF);
        // A 1-pixel white line under the text. The next paragraph starts 3 pixels below it, with
        // no offset.
        g.fillRect(text_region.x, text_region.y + text_region.scrollY, text_region.width, 1);
        space.set(text_region.x, text_region.y + text_region.scrollY + 3, text_region.width, 0);
        return;
      }
      if (!wrap) {
        // Truncated text ends its line, so the next paragraph starts 1 pixel below with no offset.
        space.set(text_region.x, text_region.y + text_region.scrollY + 1, text_region.width, 0);
        return;
      }
      // With wrap the next paragraph starts at the bottom of this one and keeps the caller's
      // first-line offset unchanged.
      space.set(text_region.x, text_region.y + text_region.scrollY, text_region.width, space.height);
    }
  }

  /**
   * Draws a horizontal rule in one of four styles, centred in a band half a line tall, and
   * advances space.y by the band plus 2. An unknown separator_type draws only the optional
   * background.
   */
  public final void drawSeparator(Graphics g, Region space, int color, int cellColor, int separator_type) {

    // Example: lineHeight 13 gives a 6-pixel band, a line at y + 3 and an advance of 8.
    int height = this.lineHeight / 2;

    // draw cell background
    if (cellColor != 0xFFFFFF) {

      g.setColor(cellColor);
      g.fillRect(space.x, space.y, space.width, height);
    }

    g.setColor(color);
    switch (separator_type) {

    case 0: // the default separator
    {
      g.drawLine(space.x, space.y + height / 2, space.x + space.width, space.y + height / 2);
      break;
    }

    case 1: // the dotted separator
    {
      // Dotted stroke for this line only.
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawLine(space.x, space.y + height / 2, space.x + space.width, space.y + height / 2);
      break;
    }

    case 2: // the double separator
    {
      g.drawLine(space.x, space.y + height / 2 - 1, space.x + space.width, space.y + height / 2 - 1);
      g.drawLine(space.x, space.y + height / 2 + 1, space.x + space.width, space.y + height / 2 + 1);
      break;
    }

    case 3: // the thick line separator
    {
      // A 3-pixel bar centred on the middle of the band.
      g.fillRect(space.x, space.y + height / 2 - 1, space.width, 3);
      break;
    }
    }
    // Restores solid strokes so a dotted separator does not affect later drawing.
    g.setStrokeStyle(Graphics.SOLID);
    space.y += height + 2;
  }

  /**
   * Uses the region's own scrollY as the amount shown. That is the same value as the track height,
   * so total is compared against the visible height.
   */
  public final void drawBarWithDefaultHeight(Graphics g, Region space, int offset, int total, int color, int cbg) {
    drawVerticalSlider(g, space, offset, space.scrollY, total, color, cbg);
  }

  // draws a scrollbar on the right edge; the thumb shows "shown" of "total" at "offset"
  public final void drawVerticalSlider(Graphics g, Region space, int offset, int shown, int total, int surface_color,
      int cbg) {

    int height = 0;
    // Nothing is drawn when everything fits. For a non-negative shown, this check also means total
    // is above 0 in the divisions below.
    if (shown < total) {

      int width = 5;
      // x is measured from 0, not from space.x, so the track sits 5 pixels from the right of a
      // region that starts at x 0.
      int x = space.width - 5;
      int y = space.y;
      // The thumb size and position scale to the track. Example: track 200, shown 50 and total 400
      // give a thumb 25 tall, and offset 100 puts it 50 down.
      height = shown * space.scrollY / total;
      if (offset >= 0) {
        // A negative offset leaves the thumb at the top of the track.
        y += offset * space.scrollY / total;
      }

      g.setColor(cbg);
      g.fillRect(x, space.y, width, space.scrollY);
      // The track shades from dark grey on the left to white over its first 4 columns.
      instance.drawGradient(g, 0x444444, 0xFFFFFF, x, space.y, width - 1, space.scrollY, 0);

      // the thumb
      g.setColor(this.highlightColor);
      g.fillRect(x, y, width, height);
      g.setColor(surface_color);
      // The inner fill starts 2 pixels in from the top and left of the thumb.
      g.fillRect(x + 2, y + 2, width - 2, height - 2);
      g.setColor(0x444444);
      g.drawRect(x, y, width, height);
    }
  }

  /*************************************************************************
   * ASSISTING FUNCTIONS
   ************************************************************************/

  public final void drawGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height, int direction) {
    int steps;
    steps = 0;
    if (direction == 1) {
      steps = height;
    }
    if (direction == 0) {
      steps = width;
    }
    for (int i = 0; i < steps; i++) {
      // alpha runs from steps down to 0, so the first line is pure startColor and the last pure
      // endColor. With 6 steps the weights are 6, 4, 3, 2, 1, 0.
      g.setColor(blendColor(startColor, endColor, steps * (steps - 1 - i) / (steps - 1), steps));
      if (direction == 1) {
        g.drawLine(x, y + i, x + width - 1, y + i);
      }
      if (direction == 0) {
        g.drawLine(x + i, y, x + i, y + height - 1);
      }
    }
  }

  /**
   * Mixes two RGB colours channel by channel as (a * alpha + b * (res - alpha)) / res, truncating
   * the result. alpha equal to res gives rgb, alpha 0 gives rgb2, and no alpha byte is kept.
   * Example: 0xFF0000 and 0x0000FF at alpha 2 of 4 give 0x7F007F.
   */
  private static int blendColor(int rgb, int rgb2, int alpha, int res) {
    return ((rgb >> 16 & 0xff) * alpha + (rgb2 >> 16 & 0xff) * (res - alpha)) / res << 16
        | ((rgb >> 8 & 0xff) * alpha + (rgb2 >> 8 & 0xff) * (res - alpha)) / res << 8
        | ((rgb & 0xff) * alpha + (rgb2 & 0xff) * (res - alpha)) / res;
  }

  /**
   * Converts RGB to hue, saturation and lightness on a 0 to 240 scale, packed as hue in bits 16 to
   * 23, saturation in bits 8 to 15 and lightness in bits 0 to 7. Greys get hue and saturation 0.
   * Example: pure red 0xFF0000 gives lightness 120, saturation 240 and hue 0, packed as 0x00F078.
   */
  private static int toHsl(int rgb) {
    int hsl;
    int r = rgb >> 16 & 0xff;
    int g = rgb >> 8 & 0xff;
    int b = rgb >> 0 & 0xff;

    int min = Math.min(r, Math.min(g, b));
    int max = Math.max(r, Math.max(g, b));

    int diff = max - min;

    // Maps max plus min, from 0 to 510, onto lightness from 0 to 240.
    int l = (max + min) * 120 / 255;

    int s = 0;
    int h = 0;
    if (diff != 0) {
      // Saturation divides the range by the sum for darker colours and by its complement to 510
      // for lighter ones.
      if (l < 120) {
        s = diff * 240 / (max + min);
      } else {
        s = diff * 240 / (510 - max - min);
      }
      // Each channel's distance from the max, scaled 40 per sixth of the circle, plus 120.
      // Differences of these give the hue within its sector.
      int rd = ((max - r) * 40 + diff * 120) / diff;
      int gd = ((max - g) * 40 + diff * 120) / diff;
      int bd = ((max - b) * 40 + diff * 120) / diff;
      if (r == max) {
        h = bd - gd;
      } else if (g == max) {
        h = rd - bd + 80;
      } else if (b == max) {
        h = gd - rd + 160;
      }
      // Brings the hue back into 0 to 240 after the sector offsets.
      if (h < 0) {
        h += 240;
      }
      if (h > 240) {
        h -= 240;
      }
      hsl = h << 16 | s << 8 | l;
    } else {
      hsl = s << 8 | l;
    }
    return hsl;
  }

  /**
   * Reverses toHsl: it unpacks the three bytes and rebuilds RGB. Saturation 0 yields a grey from
   * lightness alone. Example: 0x00F078 gives q 240 and p 0, which rebuilds 0xFF0000.
   */
  private static int toRgb(int hsl) {
    int r;
    int g;
    int b;
    int l = hsl & 0xff;
    int s = hsl >> 8 & 0xff;
    int h = hsl >> 16 & 0xff;
    int q = 0;
    if (s == 0) {
      int gray = l * 255 / 240;
      r = gray << 16;
      g = gray << 8;
      b = gray;
    } else {
      if (l < 120) {
        q = l * (240 + s) / 240;
      } else {
        q = l + s - s * l / 240;
      }
      int p = 2 * l - q;
      r = 255 * hueChannel(p, q, h + 80) / 240 << 16;
      g = 255 * hueChannel(p, q, h) / 240 << 8;
      b = 255 * hueChannel(p, q, h - 80) / 240;
    }
    // Each channel sits in its own byte, so adding them packs the result.
    return r + g + b;
  }

  /**
   * Returns one channel's level for a hue, after one wrap into 0 to 240. The level rises from p to
   * q over the first sixth, stays at q up to half, falls back to p by two thirds, and is p for the
   * rest.
   */
  private static int hueChannel(int p, int q, int h) {
    if (h < 0) {
      h += 240;
    } else if (h > 240) {
      h -= 240;
    }
    if (h * 6 < 240) {
      return p + (q - p) * h / 40;
    } else if (h * 2 < 240) {
      return q;
    } else if (h * 3 < 480) {
      return p + (q - p) * (160 - h) / 40;
    } else {
      return p;
    }
  }

  public final void setColorScheme(int useColor) {
    // Both colours keep the base hue and saturation. Highlight adds 90 lightness and shadow adds
    // 20, both capped at 240. Example: pure red becomes 0xFFBFBF for the highlight.
    this.highlightColor = shiftBrightness(useColor, 90);
    this.shadowColor = shiftBrightness(useColor, 20);
  }

  public static int shiftBrightness(int color, int brightness) {
    int hsl;
    hsl = toHsl(color);
    // Keeps hue and saturation and adds brightness to the lightness byte only. Lightness uses the
    // 0 to 240 scale of toHsl, so a colour with lightness 100 shifted by 90 ends at 190; the sum stays within 0 to 240.
    hsl = (hsl & 0x00FFFF00) + Math.max(0, Math.min(240, (hsl & 0xFF) + brightness));
    return toRgb(hsl);
  }
}
