import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** MIDP-specific text layout and other rendering methods */
public final class TextLayout {
	private StringBuffer lineBuf, wordBuf;
	private IconSet icons;
	public int clipBottom;
	private static TextLayout instance= null;

	/**
	 * Lazy and unsynchronized; the first call fixes the icon config and a clipBottom of 320.
	 */
	public static TextLayout getInstance() {
		if(instance == null) // make singleton
			instance= new TextLayout("/graphics/icon.cfg", 320);
		return instance;
	}

	// Construction
	private TextLayout() {//Hide constructor
	}

	private TextLayout(String iconConfig, int clipBottom) {
		try {
			this.clipBottom= clipBottom;
			lineBuf= new StringBuffer();
			wordBuf= new StringBuffer();
			icons= new IconSet(iconConfig);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			icons= null;
		}
	}

	public static int fontHeight(int size) {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size).getHeight();
	}

	/**
	 * Get the width needed to display a string on one line
	 */
	public final int measureWidth(String str, int fontsize) {
		// Without wrapping, newlines do not break, so this gives the width of the whole text as
		// one line.
		return layoutText(str, new Region(), fontsize, false, false).lastLineWidth;
	}

	/**
	 * Cursor and style carried between nextToken calls; copyFrom lets drawTruncated rewind and
	 * read a token again.
	 */
	private final class LayoutState {
		public int pos, style;
		public boolean lineBreak, isIcon;
		public final void copyFrom(LayoutState other) {
			pos= other.pos;
			style= other.style;
			lineBreak= other.lineBreak;
			isIcon= other.isIcon;
		}
	}

	/**
	 * Paint text within a region
	 * @param paint the Graphics object on which we will render
	 * @param text the text to draw
	 * @param region the region in which to render the text
	 * @param size the text size
	 * @param foreground text color
	 * @param background fill color, white is not filled
	 * @param wrap wrap lines at the region width
	 * @param plain no icons and no style changes
	 */
	public final synchronized void drawText(Graphics paint, String text, Region region,
			int size, int foreground, int background, boolean wrap, boolean plain) {
		if(text == null || text.length() <= 0)
			;
		else {

			Font pageFont= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
			int offset= region.height;
			int lastY= region.y;
			int lineHeight= pageFont.getHeight();
			int maxHeight= lineHeight; // max height per line

			int lineWidth= region.width;
			char[] chars= text.toCharArray();
			LayoutState state= new LayoutState();
			paint.setFont(pageFont);

			// Each pass draws one token: a run of text that fits the rest of the line, or one
			// icon. An empty token means a style marker was read or nothing fits.
			while (state.pos < chars.length) {

				int toWidth= !wrap ? -1 : lineWidth - offset;

				String token;
				if ((token= nextToken(chars, pageFont, state, toWidth, plain, false)).equals("")) {
					// Switches font before reading on, because widths depend on the style.
					if (state.style != pageFont.getStyle()) {
						pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
						paint.setFont(pageFont);
						continue; // try again
					}

					// When nothing fits at the line start and no newline was read, the word is
					// broken; otherwise a new line starts and the token is read again.
					if ((offset == region.x + region.height && lastY == region.y || offset == 0) && !state.lineBreak)
						token= nextToken(chars, pageFont, state, lineWidth, plain, true); // break the word
					else {
						// end of line
						offset= 0;
						lastY+= maxHeight;
						maxHeight= lineHeight;
						token= nextToken(chars, pageFont, state, lineWidth - offset, plain, false);
					}
				}

				if (state.isIcon) {
					// The line grows to the icon's height.
					if (maxHeight < icons.height) {
						maxHeight= icons.height;
					}
					int width= icons.width;
					// Stops once a line starts below clipBottom; lines above 0 still advance but
					// are not painted.
					if (lastY > clipBottom) return;
					if (lastY + maxHeight >= 0) {
						// White (alpha ignored) means no fill.
						if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
							paint.setColor(background);
							paint.fillRect(region.x + offset, lastY, width, maxHeight);
						}
						paint.drawImage(icons.image(token), region.x + offset, lastY, Graphics.LEFT | Graphics.TOP);
					}
					offset+= width;
				}
				else {
					int width= pageFont.stringWidth(token);

					if (lastY > clipBottom) return;
					if (lastY + maxHeight >= 0) {
						if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
							paint.setColor(background);
							paint.fillRect(region.x + offset, lastY, width, maxHeight);
						}
						paint.setColor(foreground);
						paint.drawString(token, region.x + offset, lastY, Graphics.LEFT | Graphics.TOP);
					}
					offset+= width;
				}
				// A marker read inside this token applies from the next token on.
				if (state.style != pageFont.getStyle()) {
					pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
					paint.setFont(pageFont);
				}

				// A newline or overflow moves down by the tallest item on this line.
				if (wrap && (state.lineBreak || offset > lineWidth)) {
					if(state.pos <= chars.length) {
						offset= 0;
					}
					lastY+= maxHeight;
					maxHeight= lineHeight;
				}
			}
		}
	}

	/**
	 * Draws text on one line, cut off with "..." where it does not fit
	 */
	public final synchronized void drawTruncated(Graphics paint, String text, Region region,
			int size, int foreground, int background, boolean plain) {
		if(text == null || text.length() <= 0)
			;
		else {
			Font pageFont= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
			int dotsWidth= pageFont.stringWidth("...");
			int offset= 0;
			int y= region.y;
			int lineHeight= pageFont.getHeight();

			int width= region.width;
			char[] chars= text.toCharArray();
			LayoutState state= new LayoutState(), lastState= new LayoutState();
			paint.setFont(pageFont);

			while (state.pos < chars.length) {
				// Snapshot so the token can be read again with less width.
				lastState.copyFrom(state);
				String token;
				if ((token= nextToken(chars, pageFont, state, width - offset, plain, false)).equals("")) {
					if (state.style != pageFont.getStyle()) {
						pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
						paint.setFont(pageFont);
						continue; // try again
					}
					// At the line start a too-wide word is broken to leave space for the dots;
					// elsewhere the line just ends in dots.
					if (offset == 0)
						token= nextToken(chars, pageFont, state, width - dotsWidth, plain, true); // minus 3 dots
					else token= "...";
				}
				else {
					// The token fits at full width, so it is read again with room kept for the
					// dots; if it then no longer fits, the line ends in dots.
					state.copyFrom(lastState); // read the token again

					// leave room for the 3 dots
					if (state.pos < chars.length && (token= nextToken(chars, pageFont, state, width - offset - dotsWidth, plain, false))
							.equals("")) {
						token= "...";
					}

				}
				if (state.isIcon) {
					int iconW= icons.width, iconH= icons.height;
					if (token.equals("...") || (state.pos < chars.length && iconW + dotsWidth > width)) {
						if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
							paint.setColor(background);
							paint.fillRect(region.x + offset, y, dotsWidth, lineHeight);
						}
						paint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size));
						paint.setColor(foreground);
						paint.drawString("...", region.x + offset, y, Graphics.LEFT | Graphics.TOP);
						return;
					}

					if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
						paint.setColor(background);
						paint.fillRect(region.x + offset, y, iconW, iconH);
					}
					paint.drawImage(icons.image(token), region.x + offset, y, Graphics.LEFT | Graphics.TOP);
					offset+= iconW;
				}
				else {
					int tokenWidth= pageFont.stringWidth(token);

					// A trailing space alone must not force the dots.
					if (tokenWidth + dotsWidth > width && token.endsWith(" ")) {
						token= token.trim();
						tokenWidth= pageFont.stringWidth(token);
					}

					// Stops at the first token that is the dots, or that leaves no room for them
					// while text remains; the dots are drawn in plain style.
					if (token.equals("...") || (state.pos < chars.length && tokenWidth + dotsWidth > width)) {
						if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
							paint.setColor(background);
							paint.fillRect(region.x + offset, y, dotsWidth, lineHeight);
						}
						paint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size));
						paint.setColor(foreground);
						paint.drawString("...", region.x + offset, y, Graphics.LEFT | Graphics.TOP);
						return;
					}

					if ((background & 0x00FFFFFF) != 0x00FFFFFF) {
						paint.setColor(background);
						paint.fillRect(region.x + offset, y, tokenWidth, pageFont.getHeight());
					}
					paint.setColor(foreground);
					paint.drawString(token, region.x + offset, y, Graphics.LEFT | Graphics.TOP);
					offset+= tokenWidth;
				}
				if (state.style != pageFont.getStyle()) {
					pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
					paint.setFont(pageFont);
				}

			}
		}
	}

	/**
	 * Returns region needed to display the text
	 */
	public final synchronized Region layoutText(String text, Region region, int size, boolean wrap, boolean plain) {
		// Mirrors drawText without painting. Both must change together, or measured and painted
		// sizes disagree.
		Font pageFont= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		int offset= region.height;
		int lastY= 0;
		int lineWidth= region.width;
		int lineHeight= pageFont.getHeight();
		int maxHeight= lineHeight; // max height per line

		// Empty text returns the given region itself, not a copy.
		if(text == null || text.length() <= 0)
			return region;

		char[] chars= text.toCharArray();
		LayoutState state= new LayoutState();
		Region maxRegion= Region.copyOf(region);

		while (state.pos < chars.length) {

			int toWidth= !wrap ? -1 : lineWidth - offset;

			String token;
			if ((token= nextToken(chars, pageFont, state, toWidth, plain, false)).equals("")) {
				if (state.style != pageFont.getStyle()) {
					pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
					continue; // try again
				}

				if ((offset == region.x + region.height && lastY == 0 || offset == 0) && !state.lineBreak)
					token= nextToken(chars, pageFont, state, lineWidth, plain, true); // break the word
				else {
					// end of line
					offset= 0;
					lastY+= maxHeight;
					maxHeight= lineHeight;
					token= nextToken(chars, pageFont, state, lineWidth - offset, plain, false);
				}
			}

			if (state.isIcon) {
				if (maxHeight < icons.height) {
					maxHeight= icons.height;
				}
				int width= icons.width;
				offset+= width;
			}
			else {
				offset+= pageFont.stringWidth(token);
			}
			if (state.style != pageFont.getStyle()) {
				pageFont= Font.getFont(Font.FACE_PROPORTIONAL, state.style, size);
			}

			if (wrap && (state.lineBreak || offset > lineWidth)) {
				if(state.pos <= chars.length) {
					offset= 0;
				}
				lastY+= maxHeight;
				maxHeight= lineHeight;
			}
		}

		// scrollY is the total height and lastLineY the top of the last line. lastLineWidth is the width
		// of the last line only, not the widest one.
		maxRegion.scrollY= lastY + maxHeight;
		maxRegion.lastLineWidth= offset;
		maxRegion.lastLineY= lastY;
		return maxRegion;
	}

	/**
	 * Returns the next run of text from chars that fits into lineWidth, or a single icon
	 * @param lineWidth
	 *            width available, -1 for no limit
	 * @param reBreak break a word that does not fit into an empty line
	 * @return <pre>String</pre>
	 */
	private String nextToken(char[] chars, Font pageFont, LayoutState state, int lineWidth, boolean plain, boolean reBreak) {
		int absLineWidth= 0;
		int pos= state.pos;
		int quotes= 0;

		state.lineBreak= false;
		state.isIcon= false;

		lineBuf.setLength(0);
		readLoop:
			while (pos < chars.length) {
				wordBuf.setLength(0);
				switch (chars[pos]) {
					// \r\n counts as one break. Without a width limit, line breaks are consumed
					// and ignored.
					case '\n':
					case '\r':
						if (chars[pos] == '\r' && pos + 1 < chars.length && chars[pos + 1] == '\n')
							++pos;
						++pos;
						if (lineWidth != -1) {
							state.lineBreak= true;
							break readLoop;
						}
						break;
					case ' ':
					case '\t':
						// Spaces and tabs collapse into spaces, one per character.
						do {
							wordBuf.append(' ');
						} while (++pos < chars.length && (chars[pos] == ' ' || chars[pos] == '\t'));
						break;

					case '\'': // '' toggles bold, ''' underlined
						// Counts up to three quotes, so a fourth starts a new run. Two or three
						// end the token with a style change: a marker matching the current style
						// returns to plain, otherwise it switches to that style. In plain mode the
						// marker is dropped.
						quotes= 1;
						while (++pos < chars.length && chars[pos] == '\'' && quotes < 3)
							++quotes;
						if (quotes == 1) // only one quote
							wordBuf.append('\'');
						else {
							if (plain) break;
							final int currentStyle= pageFont.getStyle();
							if (currentStyle != Font.STYLE_PLAIN
									&& (quotes != 2 || currentStyle == Font.STYLE_BOLD)
									&& (quotes != 3 || currentStyle == Font.STYLE_UNDERLINED)) {
								state.style= Font.STYLE_PLAIN;
							}
							else if(quotes == 2) state.style= Font.STYLE_BOLD;
							else if(quotes == 3) state.style= Font.STYLE_UNDERLINED;
							break readLoop; // always breaks
						}
						break;

					default:
						// read a word; '.' and ',' end it where the word so far is an icon
						while ((chars[pos] != '.' && chars[pos] != ',') || icons == null || !icons.isIcon(wordBuf.toString())) {
							wordBuf.append(chars[pos++]);
							if (pos >= chars.length || chars[pos] == ' ' || chars[pos] == '\t' || chars[pos] == '\n' || chars[pos] == '\r'
									|| chars[pos] == '\'' || (chars[pos] == ':' && wordBuf.charAt(0) == ':'))
								break;
						}
						// Icon ?
						if (wordBuf.charAt(0) == ':' || wordBuf.charAt(0) == ';' || wordBuf.length() == 3) {
							// Icon candidates start with ':' or ';' or are three characters long;
							// a closing ':' is taken into the name.
							if (pos < chars.length && chars[pos] == ':')
								wordBuf.append(chars[pos++]);
							if (icons != null && icons.isIcon(wordBuf.toString()) && !plain) {
								// An icon is always returned alone. If text is already on the
								// line, the cursor backs up so the next call returns the icon. If
								// the icon does not fit, an empty token with lineBreak set is
								// returned.
								if (lineBuf.length() == 0) {
									if (absLineWidth + icons.width <= lineWidth || lineWidth == -1) {
										state.isIcon= true;
										state.pos= pos;
										lineBuf.append(wordBuf.toString());
									}
									else {
										state.pos= pos - wordBuf.length();
										state.lineBreak= true;
									}
								}
								else {
									state.pos= pos - wordBuf.length();
								}
								return lineBuf.toString();
							}
						}
				}

				// Whitespace is taken even past the width, so breaks fall after spaces rather than
				// before them.
				if (wordBuf.length() > 0) {
					String word= wordBuf.toString();
					int wordWidth= pageFont.stringWidth(word);
					if (lineWidth == -1 || absLineWidth + wordWidth <= lineWidth
							|| wordBuf.charAt(0) == ' ') {
						lineBuf.append(word);
						absLineWidth+= wordWidth;
					}
					else {

						// Puts the word back for the next line.
						pos-= wordBuf.length();
						// reBreak fits the word letter by letter. The last fitted letter becomes
						// '-' and is read again on the next line.
						if (absLineWidth + wordWidth > lineWidth && lineBuf.length() == 0 && reBreak) { // try reBreak
							while (pos < chars.length) {
								int cwidth= pageFont.charWidth(chars[pos]);
								if (absLineWidth + cwidth <= lineWidth) {
									lineBuf.append(chars[pos++]);
									absLineWidth+= cwidth;
								}
								else {
									--pos;
									if (lineBuf.length() > 0) {
										lineBuf.setCharAt(lineBuf.length() - 1, '-');
									}
									break;
								}
							}
							state.lineBreak= true;
						}
						else if (lineBuf.length() > 1 && lineBuf.charAt(lineBuf.length() - 1) == '\'' && lineBuf.charAt(lineBuf.length() - 2) == ' ') {
							pos--;
							state.lineBreak= true;
							lineBuf.deleteCharAt(lineBuf.length() - 1);
						}
						break readLoop; // end
					}

				}
			} // end while
		state.pos= pos;
		return lineBuf.toString();
	}

}
