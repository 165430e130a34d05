/*
 * Paints list widgets onto a Graphics: a title bar, expandable rows, chat rows, labeled values,
 * edit and choice fields, a volume slider, headings, separators and a scroll bar. Code gets the
 * one shared instance from getInstance. Its constructor loads the fonts and the common images and
 * derives lineHeight and rowHeight. Images that only some widgets use are loaded on first use and
 * cached in fields. Most row painters treat the passed Bounds as a cursor: they paint at b.y and
 * then move b.y down by the height they used, so callers can stack rows by passing the same Bounds
 * again. A background of 0xffffff means no fill, and setThemeColor derives the highlight and
 * shadow shades that the gradients blend toward.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutPainter {
	/**
	 * Created lazily by getInstance and reused by every later call; drawScrollBar also reaches
	 * drawGradientFill through this field.
	 */
	private static LayoutPainter instance = null;
	private TextRenderer textRenderer;
	/**
	 * Height of one small-font line, as reported by TextRenderer; most row and field heights are
	 * built from it.
	 */
	public int lineHeight;
	
	public Font boldFont, plainFont;
	public Image offlineImage, moodsImage;
	private Image updateIcon, volumeImage, arrowDownImage, sliderImage;
	private Image checkImage, notExpandedImage, expandedImage, editImage, groupImage, groupBwImage;
	
	/**
	 * Set once in the constructor: the moods image height plus 2 if that exceeds lineHeight,
	 * otherwise lineHeight; for example, a 16 px image with a 14 px line gives 18.
	 */
	public int rowHeight = 0; //height of a single-line row
	
	/**
	 * Both shades start as white and keep that value until setThemeColor replaces them with
	 * brightened versions of the theme color.
	 */
	public int highlightColor = 0xffffff;
	public int shadowColor = 0xffffff;

	/**Paints list rows, fields and decorations. Single shared instance. */
	private LayoutPainter() {
		// The small-size line height and fonts are fixed here, so later text measurements and the
		// row heights derived below all use the small size.
		textRenderer = TextRenderer.getInstance();
		lineHeight = TextRenderer.getLineHeight(Font.SIZE_SMALL);
		TextRenderer.getLineHeight(Font.SIZE_MEDIUM);
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		try {
			offlineImage = Image.createImage("/graphics/offline.png");
			moodsImage = Image.createImage("/graphics/moods.png");
			updateIcon = Image.createImage("/graphics/updateicon.png");
			checkImage = Image.createImage("/graphics/check.png");
			editImage = Image.createImage("/graphics/edit.png");
			sliderImage = Image.createImage("/graphics/slider.png");
			Image.createImage("/graphics/background-white.jpg");
						
		} catch (Exception e) {
		}
		//row height is the larger of the moods image and the line height
		if (moodsImage.getHeight() > lineHeight) {
			// The 2 extra pixels leave a margin around the icon when the image, not the text, sets
			// the row height.
			rowHeight = moodsImage.getHeight() + 2;
		} else {
			rowHeight = lineHeight;
		}
	}

	public static LayoutPainter getInstance() {
		if (instance == null) {
			// The first call pays for font lookup and image loading; later calls return the cached
			// object.
			instance = new LayoutPainter();
		}
		return instance;
	}

	public final void setTextSize(int size) {
		// Forwarded to the shared TextRenderer, so it affects all text it renders, not just this
		// painter's text.
		textRenderer.setTextSize(size);
	}

	/**Draws the title bar with an optional image.
	 */
	public final void drawTitleBar(Graphics g, Image image, String text, int fgColor, int bgColor, int width) {
		// The bar is lineHeight + 5 pixels tall, filled with bgColor, shaded toward shadowColor
		// over its bottom third and toward highlightColor over a 6 px strip near the top.
		Bounds b = new Bounds(0, 0, width, 0, 5);
		g.setColor(bgColor);
		g.fillRect(0, 0, width, lineHeight+5);
		drawGradientFill(g, bgColor, shadowColor, b.x, b.y + (lineHeight+5) * 2 / 3, b.width, (lineHeight+5) / 3, 1);
		drawGradientFill(g, highlightColor, bgColor, b.x+2, b.y+2, b.width-4, 6, 1);
		//	draw divider
		g.setColor(highlightColor);
		// A two-tone vertical divider 20 px from the right edge, a highlight stripe with a thinner
		// bgColor stripe beside it.
		g.fillRect(width - 20, b.y+5, 2, lineHeight - 1);
		g.setColor(bgColor);
		g.fillRect(width - 20, b.y+3, 1, lineHeight - 2);
		if (image != null) {
			//draw the image
			g.drawImage(image, b.x + b.indent, b.y+2, Graphics.TOP | Graphics.LEFT);
			// Moves the text start past the image plus a 5 px gap, so the title never overlaps the
			// icon.
			b.x += image.getWidth() + 5;
		}
		b.y += 3;	//top offset
		textRenderer.drawText(g, "''" + text + "''", b, Font.SIZE_SMALL, fgColor, 0xffffff, false, false);
	}

	public final void drawExpandableRow(Graphics g, Bounds b, String text, boolean expanded, int fg, int bg) {
		// The text is laid out in a copy, so the offsets below do not move the caller's Bounds;
		// only b.y is changed, at the end.
		Bounds textBounds = Bounds.copy(b);
		//	draw background color
		if (bg != 0xffffff) {
			g.setColor(bg);
			// The rounded fill is exactly rowHeight tall; the two 6 px gradients sit just inside
			// its top and bottom edges to give a raised look.
			g.fillRoundRect(b.x, b.y, b.width, rowHeight, 5, 5);
			//draw gradient
			drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
			drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+rowHeight-7, b.width - 4, 6, 1);
		}
		// draw image
		int offset;
		if (expanded) {
			// Arrow images are loaded on the first call that needs them and then kept in their
			// fields for later rows.
			if (expandedImage == null) {
				try {
					expandedImage = Image.createImage("/graphics/expanded.png");
				} catch (IOException e) {
				}
			}
			g.drawImage(expandedImage, b.x+4, b.y+5, Graphics.TOP | Graphics.LEFT);
			// The text starts 7 px after the arrow's width (4 px left margin plus a 3 px gap), and
			// the width is reduced by that offset plus a 4 px right margin.
			offset = expandedImage.getWidth() + 7;
		} else {
			if (notExpandedImage == null) {
				try {
					notExpandedImage = Image.createImage("/graphics/notexpanded.png");
				} catch (IOException e) {
				}
			}
			g.drawImage(notExpandedImage, b.x+4, b.y+5, Graphics.TOP | Graphics.LEFT);
			offset = notExpandedImage.getWidth() + 7;
		}
		textBounds.x += offset;
		textBounds.width -= offset + 4;
		textBounds.y += 2;	//top offset
		// On a colored background the text is forced to white, so fg only applies to rows painted
		// without a background.
		textRenderer.drawText(g, text, textBounds, Font.SIZE_SMALL, bg == 0xffffff ? fg : 0xffffff, 0xffffff, false, false);
		textRenderer.measureText(text, textBounds, Font.SIZE_SMALL, false, false);
		// The row always advances by the fixed rowHeight, even if the text wrapped to more lines.
		b.y += rowHeight;
	}

	public final void drawChatEntry(Graphics g, Bounds b, String text, int status, String statusText, boolean unread, int type, boolean drawHeight, int fg, int bg) {
		Bounds textBounds = Bounds.copy(b);
		// This local height shadows the field: types 0 and 2 use the fixed single-row height, type
		// 1 measures its text; any other type leaves it at 0, so b.y does not move.
		int rowHeight = 0;
		switch (type) {
			case 0:
				String fullText;
				rowHeight = this.rowHeight;
				//	draw background color
				if (bg != 0xffffff) {
					g.setColor(bg);
					g.fillRoundRect(b.x, b.y, b.width, rowHeight, 5, 5);
					//draw gradient
					drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
					drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+rowHeight-6, b.width - 4, 6, 1);
				}
				fullText = "Chat with " + "''" + text + "''";
				// Every type reserves a 25 px column at the left for the status, offline or group
				// icon drawn after the switch.
				textBounds.x+=25;
				textBounds.width-=25;
				textBounds.y+=2;
				if (unread) {
					// When unread, room for the update icon plus a 5 px gap is taken from the text
					// width before drawing, so the text is clipped short of the icon.
					textBounds.width -= updateIcon.getHeight() + 5;
				}
				textRenderer.drawTextLine(g, fullText, textBounds, Font.SIZE_SMALL, fg, 0xffffff, false);
				int iconOffset = textRenderer.textWidth(fullText, Font.SIZE_SMALL) + 5;
				// The icon follows the text end plus 5 px but is clamped to the text area's right
				// edge, so a long name cannot push it off the row.
				if (iconOffset > textBounds.width) {
					iconOffset = textBounds.width;
				}
				if (unread) {
					g.drawImage(updateIcon, textBounds.x + iconOffset, b.y + 3, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				fullText = "''" + text + "''";
				// The status text is appended only when the status is known (not -1) and the text
				// is non-empty, e.g. a name with status text "away" gives the name then " - away".
				if (status != -1 && statusText != null && !statusText.equals("")) {
					fullText+= " - " + statusText;
				}
				textBounds.x+=25;
				textBounds.width-=25;
				textBounds.y+=2;	//top padding
				// With drawHeight the height covers all wrapped lines; the row is then grown to
				// the moods image height plus 2 if the image is taller.
				rowHeight = textRenderer.measureText(fullText, textBounds, Font.SIZE_SMALL, drawHeight, false).height;
				if (moodsImage.getHeight() > rowHeight) {
					rowHeight = moodsImage.getHeight() + 2;
				}
				if (bg != 0xffffff) {
					g.setColor(bg);
					// The fill is 2 px taller than the measured height to give a bottom margin,
					// although b.y later advances by rowHeight only.
					g.fillRoundRect(b.x, b.y, b.width, rowHeight + 2, 5, 5); //bottom offset
					//draw gradient
					drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
					drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+rowHeight-6, b.width - 4, 6, 1);
				}
				if (drawHeight) {
					// drawHeight picks between wrapping the full text over several lines and
					// clipping it to one line.
					textRenderer.drawText(g, fullText, textBounds, Font.SIZE_SMALL, fg, 0xffffff, true, false);
				} else {
					textRenderer.drawTextLine(g, fullText, textBounds, Font.SIZE_SMALL, fg, 0xffffff, false);
				}
				break;
			case 2:
				fullText = "''" + text + "''";
				// Type 2 recomputes the same value the constructor stored in the rowHeight field.
				if (moodsImage.getHeight() > lineHeight) {
					rowHeight = moodsImage.getHeight() + 2;
				} else {
					rowHeight = lineHeight;
				}
				if (bg != 0xffffff) {
					g.setColor(bg);
					g.fillRoundRect(b.x, b.y, b.width, rowHeight, 5, 5);
					//draw gradient
					drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
					drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+rowHeight-6, b.width - 4, 6, 1);
				}
				if (unread) {
					textBounds.width -= updateIcon.getHeight() + 5;
				}
				textBounds.x+=25;
				textBounds.width-=25;
				textBounds.y+=2;
				textRenderer.drawTextLine(g, fullText, textBounds, Font.SIZE_SMALL, fg, 0xffffff, false);
				iconOffset = textRenderer.textWidth(fullText, Font.SIZE_SMALL) + 5;
				if (iconOffset > textBounds.width) {
					iconOffset = textBounds.width;
				}
				if (unread) {
					g.drawImage(updateIcon, textBounds.x + iconOffset, b.y + 3, Graphics.TOP | Graphics.LEFT);
				}
				break;
		}
		if (type == 2) {
			// Group rows show the color group icon only when status is 0, and the black-and-white
			// one for any other status.
			if (status == 0) {
				if (groupImage == null) {
					try {
						groupImage = Image.createImage("/graphics/group.png");
					} catch (IOException e) {
					}
				}
				g.drawImage(groupImage, b.x + 5, b.y + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				if (groupBwImage == null) {
					try {
						groupBwImage = Image.createImage("/graphics/groupbw.png");
					} catch (IOException e) {
					}
				}
				g.drawImage(groupBwImage, b.x + 5, b.y + 1, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// A status of -1 shows the offline image; any other value selects a cell of the moods
			// strip.
			if (status == -1) {
				g.drawImage(offlineImage, b.x + 5, b.y + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				drawStatusIcon(g, status, b.x + 5, b.y + 1);
			}
		}
		b.y += rowHeight;
	}

	//draws a mood status icon
	public final void drawStatusIcon(Graphics g, int status, int x, int y) {
		// The current clip is saved so it can be restored after the temporary 16 × 16 clip below.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, 16, 16);
		// The moods image is a strip of 16 px cells; shifting it left by status × 16 puts the
		// wanted cell inside the clip, e.g. status 3 shifts it 48 px.
		g.drawImage(moodsImage, x - (status << 4), y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawLabeledValue(Graphics g, Bounds b, String label, String value, boolean enoughSpace, int fg, int bg) {
		Bounds vb = new Bounds();
		// The value text starts after twice the indent plus the update icon's width; its width is
		// reduced by the icon width plus 10.
		vb.set(b.x + (b.indent << 1) + updateIcon.getWidth(), b.y, b.width - (updateIcon.getWidth() + 10), 0);
		vb = textRenderer.measureText("''" + label + "'' : " + value, vb, Font.SIZE_SMALL, true, false);
		g.setColor(bg);
		// When enoughSpace is false the row is only as tall as the icon plus 2, and the label and
		// value are squeezed onto one line.
		int h = enoughSpace ? vb.height + 2 : updateIcon.getHeight() + 2;
		if (bg != 0xffffff) {
			g.fillRect(vb.x, vb.y, vb.width + 6, h);
		}
		g.drawImage(updateIcon, b.x + b.indent, b.y+3, Graphics.TOP | Graphics.LEFT);
		vb.x += 5;
		vb.y += 2;	//top offset
		int labelW = textRenderer.textWidth("''" + label + "'' : ", Font.SIZE_SMALL);
		if (enoughSpace) {
			//draw label
			textRenderer.drawText(g, "''" + label + "'' : ", vb, Font.SIZE_SMALL, fg, 0xffffff, false, false);
			//draw value from offset
			vb.indent = labelW;
			// The label's width becomes the first-line indent, so the value continues on the
			// label's line and wraps from the left edge after that.
			textRenderer.drawText(g, value, vb, Font.SIZE_SMALL, 0, 0xffffff, true, false);
		} else {
			//draw label, then the value on the same line if there is room
			textRenderer.drawTextLine(g, "''" + label + "'' : ", vb, Font.SIZE_SMALL, fg, 0xffffff, false);
			// The value is drawn only if the label left any room; if what remains is narrower than
			// "...", only an ellipsis is drawn.
			if (labelW < vb.width) {
				vb.x += labelW;
				vb.indent = 0;
				vb.width -= labelW;
				if (vb.width > plainFont.stringWidth("...")) {
					textRenderer.drawTextLine(g, value, vb, Font.SIZE_SMALL, 0, 0xffffff, false);
				} else {
					g.setColor(0x000000);
					g.setFont(plainFont);
					g.drawString("...", vb.x, vb.y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		b.y += h;
	}

	public final int measureLabeledValueHeight(String label, String value, int width) {
		// Uses the same wrap width as drawLabeledValue (width minus icon width plus 10), so the
		// height it returns matches the height that method uses when enoughSpace is true.
		Bounds vb = new Bounds(5+updateIcon.getWidth(), 0, width - (updateIcon.getWidth()+10));
		vb = textRenderer.measureText("''" + label + "'' : " + value, vb, Font.SIZE_SMALL, true, false);
		return vb.height;
	}


	public final void drawTextRow(Graphics g, Bounds b, String text, boolean enoughSpace, int fg, int bg) {
		Bounds vb = new Bounds();
		vb.set(b.x + 5, b.y, b.width - 15, 0);
		vb = textRenderer.measureText(text, vb, Font.SIZE_SMALL, true, false);
		vb.y += 2;	//top offset
		g.setColor(bg);
		// With enoughSpace the row takes the full measured wrapped height, otherwise one line plus
		// 2 px with the text clipped.
		int h = enoughSpace ? vb.height + 2 : lineHeight + 2;
		if (bg != 0xffffff) {
			g.fillRect(vb.x, vb.y, vb.width + 6, h);
		}
		if (enoughSpace) {
			textRenderer.drawText(g, text, vb, Font.SIZE_SMALL, fg, 0xffffff, true, false);
		} else {
			textRenderer.drawTextLine(g, text, vb, Font.SIZE_SMALL, fg, 0xffffff, false);
		}
		b.y += h;
	}

	public final void drawEditField(Graphics g, Bounds b, String text, String value, int fg, int bg) {
		Bounds fb = new Bounds();
		// Two stacked lines, the title and the value box, each lineHeight + 5; with a 14 px line
		// that gives 38, and b.y then advances by 40.
		int h = (lineHeight + 5) << 1;
		if (bg != 0xffffff) {
			//	draw background color
			g.setColor(bg);
			g.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			//draw gradient
			drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
			drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+h-6, b.width - 4, 6, 1);
		}else {
			// Without a theme background the field is a gray rounded panel with its own fixed
			// gradients and a darker border, rather than being left unpainted.
			g.setColor(0x999999);
			g.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			
			drawGradientFill(g, 0xcccccc, 0x999999, b.x + 2, b.y + 1, b.width - 4, 6, 1);
			drawGradientFill(g, 0x999999, 0xaaaaaa, b.x + 2, b.y + h - 6, b.width - 4, 6, 1);
			g.setColor(0x666666);
			g.drawRoundRect(b.x, b.y, b.width, h, 8, 8);
		}
		fb.set(b.x + b.indent, b.y + 3, b.width - (b.indent << 1), b.indent);
		if (bg != 0xffffff) {
			// Same contrast rule as the value box below: white text on a theme background, fg
			// otherwise.
			textRenderer.drawTextLine(g, "''" + text + "''", fb, Font.SIZE_SMALL, 0xffffff, 0xffffff, false);
		} else {
			textRenderer.drawTextLine(g, "''" + text + "''", fb, Font.SIZE_SMALL, fg, 0xffffff, false);
		}
		fb.y += lineHeight;
		g.setColor(0xffffff);
		// The value box starts one line below the title and is inset by the indent on both sides;
		// it is white, shaded from light gray at the top.
		g.fillRect(b.x + b.indent, fb.y, b.width - (b.indent << 1), lineHeight + 3); 
		drawGradientFill(g, 0xcccccc, 0xffffff, b.x + b.indent, fb.y, b.width - (b.indent << 1), lineHeight + 3, 1);
		//rectangle around it
		g.setColor(0x444444);
		g.drawRect(b.x + b.indent, fb.y, b.width - (b.indent << 1), lineHeight + 3);
		//edit icon
		if (editImage != null) {
			g.drawImage(editImage, b.x + b.indent + 5, fb.y + 3, Graphics.TOP | Graphics.LEFT);
		}
		// The value text starts 25 px in, to the right of the edit icon drawn just above.
		fb.set(b.x + 25, fb.y + 2, b.width - 30, 0);
		if (bg == 0xffffff) {
			textRenderer.drawTextLine(g, value, fb, Font.SIZE_SMALL, 0x222222, 0xffffff, false);
		} else {
			textRenderer.drawTextLine(g, value, fb, Font.SIZE_SMALL, 0xffffff, 0x222222, false);
		}
		b.y += h + 2;	//bottom offset
	}

	//option field showing the selected value next to a drop-down arrow
	public final void drawChoiceField(Graphics g, Bounds b, String label, String value, int fg, int bg) {
		Bounds fb = new Bounds();
		// Uses the same two-line height as drawEditField, so edit and choice fields stack evenly.
		int h = (lineHeight + 5) << 1;

		//	draw background color
		if (bg != 0xffffff) {
			g.setColor(bg);
			g.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			//draw gradient
			drawGradientFill(g, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
			drawGradientFill(g, bg, shadowColor, b.x + 2, b.y+h-6, b.width - 4, 6, 1);
		} else {
			g.setColor(0x999999);
			g.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			
			drawGradientFill(g, 0xcccccc, 0x999999, b.x + 2, b.y + 1, b.width - 4, 6, 1);
			drawGradientFill(g, 0x999999, 0xaaaaaa, b.x + 2, b.y + h - 6, b.width - 4, 6, 1);
			g.setColor(0x666666);
			g.drawRoundRect(b.x, b.y, b.width, h, 8, 8);
		}
		fb.set(b.x + b.indent, b.y + 3, b.width - (b.indent << 1), b.indent);
		textRenderer.drawTextLine(g, "''" + label + "''", fb, Font.SIZE_SMALL, fg, bg, false);
		fb.y += lineHeight;
		
		//value box
		g.setColor(0xffffff);
		// The value box leaves room at the right for a square arrow block lineHeight + 3 wide plus
		// a 3 px gap.
		g.fillRect(b.x + b.indent, fb.y, b.width - (b.indent << 1) - (lineHeight + 3) - 3, lineHeight + 3); 
		drawGradientFill(g, 0xcccccc, 0xffffff, b.x + b.indent, fb.y, b.width - (b.indent << 1) - (lineHeight + 3) - 3, lineHeight + 3, 1);
		//arrow block
		g.fillRect(b.x + b.indent + fb.width - (lineHeight + 3), fb.y, lineHeight + 3, lineHeight + 3);
		if (bg != 0xffffff) {
			g.setColor(0xfff200);
			// On a theme background the arrow block gets a bright frame by filling a slightly
			// larger rectangle underneath before its gradient is drawn.
			g.fillRect(b.x + b.indent + fb.width - (lineHeight + 3) - 1, fb.y - 1, lineHeight + 6, lineHeight + 6);
			drawGradientFill(g, bg, shadowColor, b.x + b.indent + fb.width - (lineHeight + 3), fb.y, lineHeight + 3, lineHeight + 3, 1);
			drawGradientFill(g, highlightColor, bg, b.x + b.indent + fb.width - (lineHeight + 3) + 2, fb.y + 1, lineHeight, 6, 1);
		} else {
			drawGradientFill(g, 0xcccccc, 0x999999, b.x + b.indent + fb.width - (lineHeight + 3), fb.y, lineHeight + 3, lineHeight + 3, 1);
		}
		// Loaded before the box outlines and drawn after them, so the arrow sits on top.
		if (arrowDownImage == null) {
			try {
				arrowDownImage = Image.createImage("/graphics/arrowdown.png");
			} catch (IOException e) {
			}
		}
		//rectangle around box
		g.setColor(0x444444);
		g.drawRect(b.x + b.indent, fb.y, b.width - (b.indent << 1) - (lineHeight + 3) - 3, lineHeight + 3);
		g.drawRect(b.x + b.indent + fb.width - (lineHeight + 3), fb.y, lineHeight + 3, lineHeight + 3);
		//draw arrow down
		g.drawImage(arrowDownImage, b.x + b.indent + fb.width - (lineHeight + 3) + 5, fb.y + 3, Graphics.TOP | Graphics.LEFT);
		//draw the selected value
		fb.set(b.x + b.indent + 5, fb.y + 2, b.width - (b.indent << 1) - 10, 0);
		if (bg == 0xffffff) {
			textRenderer.drawTextLine(g, value, fb, Font.SIZE_SMALL, 0x222222, 0xffffff, false);
		} else {
			textRenderer.drawTextLine(g, value, fb, Font.SIZE_SMALL, 0xffffff, 0x222222, false);
		}
		b.y += h + 2;	//bottom offset
	}

	public final void drawVolumeSlider(Graphics graphics, Bounds b, String text, int level, int fg, int bg) {
		Bounds tb = new Bounds();
		tb.set(b.x, b.y + 3, b.width, b.indent);	//side offset
		// The panel is one text line plus 30 px for the tick marks, track and marker.
		int h = (lineHeight) + 30;
		if (bg != 0xffffff) {
			//	draw background color
			graphics.setColor(bg);
			graphics.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			//draw gradient
			drawGradientFill(graphics, highlightColor, bg, b.x + 2, b.y+1, b.width - 4, 6, 1);
			drawGradientFill(graphics, bg, shadowColor, b.x + 2, b.y+h-6, b.width - 4, 6, 1);
		}else {
			graphics.setColor(0x999999);
			graphics.fillRoundRect(b.x, b.y, b.width, h, 8, 8);
			drawGradientFill(graphics, 0xcccccc, 0x999999, b.x + 2, b.y + 1, b.width - 4, 6, 1);
			drawGradientFill(graphics, 0x999999, 0xaaaaaa, b.x + 2, b.y + h - 6, b.width - 4, 6, 1);
			graphics.setColor(0x666666);
			graphics.drawRoundRect(b.x, b.y, b.width, h, 8, 8);
		}

		tb = textRenderer.measureText("''" + text + "'' : ", tb, Font.SIZE_SMALL, false, false);
		//draw label
		textRenderer.drawText(graphics, "''" + text + "'' : ", tb, Font.SIZE_SMALL, fg, 0xffffff, false, false);
		// b.y moves past the label here so the slider parts below are placed relative to the
		// label's bottom; the final step subtracts this again.
		b.y += tb.height;
		textRenderer.textWidth("''" + text + "'' :", Font.SIZE_SMALL);
		//	slider
		int sliderWidth = b.width - 45;

		//draw slider back
		graphics.setColor(0xcccccc);
		graphics.fillRect(b.x + 12, b.y + 15, sliderWidth + 5, 8);
		graphics.setColor(0x444444);
		graphics.drawRect(b.x + 12, b.y + 15, sliderWidth + 5, 8);
		//draw slider divisions
		int divisionWidth = Math.max(1, sliderWidth / 20);
		for (int i=0; i<=sliderWidth; i+=divisionWidth) {
			if (bg != 0xffffff) {
				graphics.setColor(0xcccccc);
			} else {
				graphics.setColor(0x444444);
			}
			graphics.fillRect(b.x + 15 + i, b.y + 7, 1, 5);
		}
		//draw slider gradient
		drawGradientFill(graphics, 0x00ff00, 0xffff00, b.x + 15, b.y + 17, sliderWidth / 2, 5, 0);
		drawGradientFill(graphics, 0xffff00, 0xff0000, b.x + 15 + sliderWidth / 2, b.y + 17, sliderWidth / 2, 5, 0);

		//draw slider arrow
		graphics.drawImage(sliderImage, b.x + 15 + (level * sliderWidth / 100), b.y + 13, Graphics.TOP | Graphics.HCENTER);
		//draw volume icon
		if (volumeImage == null) {
			try {
				volumeImage = Image.createImage("/graphics/volume.png");
			} catch (IOException e) {
			}
		}
		graphics.drawImage(volumeImage, b.x + 15 + sliderWidth + 7, b.y + 17, Graphics.LEFT | Graphics.VCENTER);

		// Together with the earlier tb.height step, the net move is h + 2 down from where the row
		// started.
		b.y += h + 2 - tb.height;
	}

	public final void drawWrappedText(Graphics g, String text, Bounds b, int lineCount, int fg, int bg, boolean boldLabel) {
		if (text == null || text.equals("")) {
			return;
		}
		Bounds wBounds = new Bounds(0, 0, b.width);
		// Folding the indent into x and width makes every wrapped line start at the same column,
		// instead of only the first being indented.
		wBounds.copyFrom(b);
		if (wBounds.indent != 0) {
			wBounds.x += wBounds.indent;
			wBounds.width -= wBounds.indent;
			wBounds.indent = 0;
		}
		int textHeight = textRenderer.measureText(text, wBounds, Font.SIZE_SMALL, true, false).height;
		if (bg != 0xffffff) {
			g.setColor(bg);
			g.fillRect(b.x, b.y, b.width, textHeight + 3);
		}
		textRenderer.drawText(g, text, wBounds, Font.SIZE_SMALL, fg, 0xffffff, true, false);
		// The rule under a bold label adds 5 px: it is drawn 2 px below the text and the cursor
		// then moves past it.
		b.y += textHeight;
		if (boldLabel) {
			g.setColor(fg);
			g.fillRect(b.x, b.y+2, b.width, 1);
			b.y += 5;
		}
	}

	public final void drawHeading(Graphics g, String text, Bounds origBounds, int fg, int bg) {
		if (text == null || text.equals("")) {
			return;
		}
		// The label is laid out in a copy with 5 px margins each side, while the rule and the y
		// advance use the caller's bounds.
		Bounds b = Bounds.copy(origBounds);
		
		if (bg != 0xffffff) {
			g.setColor(bg);
			g.fillRect(origBounds.x, origBounds.y, origBounds.width, lineHeight + 2);
		}
		//draw label
		b.x += 5;
		b.width -= 10;
		textRenderer.drawTextLine(g, text, b, Font.SIZE_SMALL, fg, 0xffffff, false);
		//draw a line underneath
		origBounds.y += lineHeight + 2;
		g.setColor(fg);
		g.fillRect(origBounds.x, origBounds.y+2, origBounds.width, 1);
		origBounds.y += 5;
	}

	public final void drawImageText(Graphics g, Image image, String text, Bounds b, int lineCount, int fg, int bg, boolean boldLabel) {
		if (text == null || text.equals("")) {
			return;
		}
		Bounds wBounds = new Bounds();
		wBounds.copyFrom(b);
		if (image != null) {
			// The text is shifted right by the image width plus 4; the image is then drawn back at
			// the original x, aligned with the first text line.
			wBounds.x += image.getWidth() + 4;
		}
		int textHeight = textRenderer.measureText(text, wBounds, Font.SIZE_SMALL, true, false).height;
		if (bg != 0xffffff) {
			g.setColor(bg);
			g.fillRect(b.x, b.y, b.width, textHeight + 3);
		}
		if (image != null) {
			g.drawImage(image, wBounds.x - image.getWidth() - 4, wBounds.y + 2, Graphics.TOP | Graphics.LEFT);
		}
		textRenderer.drawText(g, text, wBounds, Font.SIZE_SMALL, fg, 0xffffff, true, false);
		b.y += textHeight;
		g.setColor(fg);
		// Unlike drawWrappedText, this always draws the underline rule and adds its 5 px.
		g.fillRect(b.x, b.y+2, b.width, 1);
		b.y += 5;
	}

	//draws text, wrapping if wrap is true
	//if highlight != 0xffffff, fills the highlight color behind the text
	public final void drawParagraph(Graphics graphics, String text, Bounds b, int fg, int highlight, boolean wrap, int maxLines, boolean fillRight)
	{
		if (text == null || text.equals("")) {
			return;
		}
		Bounds stringBounds = new Bounds();
		stringBounds.copyFrom(b);
		// The measured bounds keep the caller's indent, so a non-zero indent means the first line
		// starts partway across.
		Bounds sb = textRenderer.measureText(text, stringBounds, Font.SIZE_SMALL, wrap, false);
		//fill highlight behind the text
		if (highlight != 0xffffff) {
			graphics.setColor(highlight);
			if (b.indent == 0) {
				graphics.fillRect(sb.x -2, sb.y, sb.width + 4, sb.height);
			} else {
				// With an indent, the highlight is two rectangles: the first line from the indent
				// onward, and the full width for the lines below it.
				graphics.fillRect(sb.x+sb.indent-2, sb.y, sb.width - sb.indent + 4, lineHeight);
				graphics.fillRect(sb.x-2, sb.y+lineHeight, sb.width + 4, sb.height - lineHeight);
			}
		}
		if (wrap) {
			textRenderer.drawText(graphics, text, sb, Font.SIZE_SMALL, fg, 0xffffff, wrap, false);
		} else {
			textRenderer.drawTextLine(graphics, text, sb, Font.SIZE_SMALL, fg, 0xffffff, false);
		}
		// Afterwards b is moved below the text. Unwrapped text resets the indent to 0 and adds 1
		// px; wrapped text keeps the caller's indent.
		if (!wrap) {
			b.set(sb.x, sb.y + sb.height + 1, sb.width, 0);
		} else {
			b.set(sb.x, sb.y + sb.height, sb.width, b.indent);
		}
	}

	public final void drawSeparator(Graphics g, Bounds b, int fg, int bg, int separatorType) {
		// A separator is half a line tall and the line is centred in it; separatorType 0 is solid,
		// 1 dotted, 2 double and 3 a 3 px bar, and any other value draws only the background.
		int h = lineHeight / 2;
		if (bg != 0xffffff) {
			g.setColor(bg);
			g.fillRect(b.x, b.y, b.width, h);
		}
		g.setColor(fg);
		switch (separatorType) {
			case 0:
				g.drawLine(b.x, b.y + h / 2, b.x+b.width, b.y + h/2);
				break;
			case 1:
				//dotted line
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(b.x, b.y + h / 2, b.x+b.width, b.y + h/2);
				break;
			case 2:
				//draw two lines
				g.drawLine(b.x, b.y + h / 2-1, b.x+b.width, b.y + h/2-1);
				g.drawLine(b.x, b.y + h / 2+1, b.x+b.width, b.y + h/2+1);
				break;
			case 3:
				//draw a rectangle
				g.fillRect(b.x, b.y + h / 2 - 1, b.width, 3);
				break;
		}
		// The stroke is reset after every type, so a dotted separator does not leave later lines
		// dotted.
		g.setStrokeStyle(Graphics.SOLID);
		b.y += h + 2;
	}

	public final void drawBarWithDefaultHeight(Graphics g, Bounds b, int scroll, int total, int color, int bg) {
		// The bar's own height stands in for the shown amount, so the thumb length is b.height² /
		// total.
		drawScrollBar(g, b, scroll, b.height, total, color, bg);
	}

	public final void drawScrollBar(Graphics g, Bounds b, int scroll, int shown, int total, int color, int bg) {
		// Nothing is drawn when everything fits; e.g. shown 20 of total 80 in a 100 px bar gives a
		// 25 px thumb, and scroll 40 places it 50 px down.
		if (shown < total) {
			int sliderHeight = b.height;
			int sliderWidth = 5;
			// The 5 px bar is placed at b.width minus its own width, and b.x is not used.
			int sliderX = b.width - sliderWidth;
			int sliderY = b.y;
			//slider length proportional to the visible part
			int sliderLength = (shown * sliderHeight) / total;
			int offset = 0;
			// A negative scroll leaves the thumb at the top.
			if (scroll >= 0) {
				offset = (scroll * sliderHeight) / total;
			}
			sliderY += offset;

			//draw behind slider
			g.setColor(bg);
			// The track is drawn from sliderY - offset, which is b.y, so it covers the whole bar
			// height whatever the scroll position.
			g.fillRect(sliderX, sliderY - offset, sliderWidth, sliderHeight);
			//bezel			
			instance.drawGradientFill(g, 0x444444, 0xffffff, sliderX, sliderY - offset, sliderWidth - 1, sliderHeight, 0);
			//draw slider
			g.setColor(highlightColor);
			g.fillRect(sliderX, sliderY, sliderWidth, sliderLength);
			g.setColor(color);
			g.fillRect(sliderX + 2, sliderY + 2, sliderWidth - 2, sliderLength - 2);
			g.setColor(0x444444);
			g.drawRect(sliderX, sliderY, sliderWidth, sliderLength);
		}
	}

	/**Draws a gradient fill.
	 * @param dir 1 for horizontal lines (top to bottom), 0 for vertical lines (left to right)
	 */
	public final void drawGradientFill(Graphics g, int c1, int c2, int x, int y, int width, int height, int dir)	{
		int max = 0;
		// dir 1 steps one row at a time down the height and dir 0 one column at a time across the
		// width; any other dir draws nothing.
		if (dir == 1) {
			max = height;
		} else if (dir == 0) {
			max = width;
		}
		int mult, c1r, c1g, c1b, c2r, c2g, c2b, nr, ng, nb;
		for (int i=0; i<max; i++) {
			// mult falls from max to 0, so the first line is exactly c1 and the last exactly c2;
			// for 6 lines the weights are 6, 4, 3, 2, 1, 0.
			mult = max * (max-1-i) / (max-1);
			//blend the colors
			c1r = (c1 >> 16) & 0xff;
			c1g = (c1 >> 8) & 0xff;
			c1b = c1 & 0xff;

			c2r = (c2 >> 16) & 0xff;
			c2g = (c2>>8) & 0xff;
			c2b = c2 & 0xff;

			// Each channel is a weighted average, (c1 × mult + c2 × (max - mult)) / max, so the
			// result stays in 0..255.
			nr = ((c1r*mult + c2r*(max-mult)) / max);
			ng = (c1g*mult + c2g*(max-mult)) / max;
			nb = (c1b*mult + c2b*(max-mult)) / max;

			g.setColor((nr << 16) | (ng << 8) | nb);
			//we've got the color, now draw the line
			if (dir == 1) {
				//horizontal line
				g.drawLine(x, y + i, x + width - 1, y + i);
			} else if (dir == 0) {
				//vertical line
				g.drawLine(x + i, y, x + i, y + height - 1);
			}
		}
	}

	
	/* color manipulation */
	
	private static int blendChannel(int r1, int r2, int hue) {
		//wrap hue into 0..240
		if (hue < 0) {
			// The hue is wrapped once, so inputs from -240 to 480 end up in 0..240; the callers
			// pass h + 80, h and h - 80.
			hue+=240;
		} else if (hue > 240) {
			hue-=240;
		}
		// On the 0..240 hue scale the channel ramps from r1 to r2 below 40, stays at r2 below 120,
		// ramps back down below 160, and is r1 from 160 up.
		if (hue * 6 < 240) {
			return r1 + (r2-r1) * hue / 40;
		} else if (hue * 2 < 240) {
			return r2;
		} else if (hue * 3 < 480) {
			return r1 + (r2-r1) * (160-hue) / 40;
		} else {
			return r1;
		}
	}
	
	/**
	 * Both shades are brighter versions of the theme color; the highlight gains 90 and the shadow
	 * 20 of the 240 luminance steps.
	 */
	public final void setThemeColor(int themeColor) {
		//make lighter color for highlight
		highlightColor = adjustBrightness(themeColor, 90);
		//make slightly lighter color for shadow
		shadowColor = adjustBrightness(themeColor, 20);
	}
	
	/** Adjusts brightness
	 * 
	 * @param originalColor original color
	 * @param delta brightness to add to the luminance
	 * @return adjusted color
	 */
	public static int adjustBrightness(int originalColor, int delta) {
		// Converts RGB to hue, saturation and luminance on a 0..240 scale, adds delta to the
		// luminance, clamps it, and converts back. E.g. 0xff0000 with delta 20 gives l 120→140, s
		// 240, hue 0, and it comes back as 0xff2a2a.
		int r = (originalColor >> 16) & 0xff;
		int g = (originalColor >> 8) & 0xff;
		int b = originalColor & 0xff;
		int min = Math.min(r, Math.min(g, b));
		int max = Math.max(r, Math.max(g, b));
		// mag is 0 only for grays; then saturation and hue stay 0, and the gray shortcut below is
		// taken.
		int mag = max - min;
		//the luminance, between 0 and 240
		int l = (max + min) * 120 / 255;
		//packed as hue << 16 | saturation << 8 | luminance
		int p = l;
		int q;
		if (mag != 0) {
			int s;
			if (l < 120) {
				// Saturation is scaled by max + min below mid-luminance and by 510 - max - min
				// above it, so it stays within 0..240.
				s = mag * 240 / (max + min);
			} else {
				s = mag * 240 / (510 - max - min);
			}
			//we have a magnitude so add the hue as well
			int rh = ((max - r) * 40 + mag * 120) / mag;
			int gh = ((max - g) * 40 + mag * 120) / mag;
			int bh = ((max - b) * 40 + mag * 120) / mag;
			int hue = 0;
			// The dominant channel picks the hue sector: red starts at 0, green at 80 and blue at
			// 160, a third of the 240 range each.
			if (r == max) {
				hue = bh - gh;
			} else if (g == max) {
				hue = rh - bh + 80;
			} else if (b == max) {
				hue = gh - rh + 160;
			}
			if (hue < 0) {
				hue+=240;
			}
			if (hue > 240) {
				hue-=240;
			}
			p = l + (s << 8) + (hue << 16);
		}
		//add the delta to the luminance
		p = (p & 0xffff00) + Math.max(0, Math.min(240, (p & 0xff) + delta));
		
		l = p & 0xff;
		int s = (p >> 8) & 0xff;
		int h = (p >> 16) & 0xff;
		// Grays skip the hue math: e.g. 0x808080 with delta 20 has l 120→140, which is 148 on the
		// 0..255 scale, giving 0x949494.
		if (s == 0) {
			l = l * 255 / 240;
			return l + (l << 8) + (l << 16);
		}
		//convert back to rgb
		if (l < 120) {
			q = l * (s + 240) / 240;
		} else {
			q = l + s - s * l / 240;
		}
		// q and p are the upper and lower channel levels; blendChannel interpolates between them
		// at hue offsets +80, 0 and -80 for red, green and blue.
		p = l * 2 - q;
		// Each channel is rescaled from 0..240 back to 0..255; in the red example, blue gets p =
		// 40, which becomes 42.
		int nr = 255 * blendChannel(p, q, h + 80) / 240;
		int ng = 255 * blendChannel(p, q, h) / 240;
		int nb = 255 * blendChannel(p, q, h - 80) / 240;

		return (nr << 16) + (ng << 8) + nb;
	}
}
