import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField {
    private final String[] keypadLetters;
    private static MultiTapTextField instance;
    private String[] modeNames;
    private boolean alphaOnly;
    public String text;
    public boolean password;
    private boolean pending;
    private int fontHeight;
    private int minHeight;
    private int charWidth;
    public int maxLength;
    private int cursorPos;
    private int textYOffset;
    private Font font;
    private Region bounds;
    private Hashtable keyTables;
    private int mode;
    private int tapKey;
    private int tapIndex;
    private int scrollX;
    private long lastKeyTime;
    private StringBuffer maskBuffer;
    public boolean bordered;
    public Canvas canvas;

    private MultiTapTextField() {
        this.alphaOnly = false;
        this.keypadLetters = new String[]{" 0", ".,?!&@'\":+/1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "*=-_()\\<>#%$"};
        this.modeNames = new String[]{"Abc", "abc", "ABC", "123"};
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        this.minHeight = this.fontHeight;
        this.charWidth = this.font.charWidth('M');
        this.maskBuffer = new StringBuffer();
    }

    public static MultiTapTextField obtain(String initialText, int maxLength, boolean password, Region region, Canvas canvas, boolean bordered) {
        return obtain(initialText, maxLength, password, -1, region, canvas, bordered);
    }

    public static MultiTapTextField obtain(String initialText, int maxLength, boolean password, int initialMode, Region region, Canvas canvas, boolean bordered) {
        if (instance == null) {
            instance = new MultiTapTextField();
        }
        instance.setBounds(region);
        instance.text = initialText;
        instance.password = password;
        instance.maxLength = maxLength;
        instance.canvas = canvas;
        instance.bordered = bordered;
        instance.reset(initialMode);
        return instance;
    }

    private void reset(int initialMode) {
        if (this.text == null) {
            this.text = "";
        }
        if (this.text.equals("")) {
            if (this.password) {
                this.mode = 1;
            } else {
                this.mode = 0;
            }
            this.cursorPos = 0;
        } else {
            this.mode = 1;
            this.cursorPos = this.text.length();
        }
        if (initialMode != -1) {
            this.mode = initialMode;
        }
        this.pending = false;
        this.scrollX = this.bounds.x + 2;
        if (!this.text.equals("")) {
            int textWidth = 0;
            if ((textWidth = this.font.stringWidth(this.text)) + this.charWidth >= this.bounds.width - 4) {
                this.scrollX = this.bounds.x + this.bounds.width - (textWidth + this.charWidth + 2);
            }
        }
    }

    private void setBounds(Region region) {
        if (this.bounds == null) {
            this.bounds = new Region(region.x, region.y, region.width);
        } else {
            this.bounds.x = region.x;
            this.bounds.y = region.y;
            this.bounds.width = region.width;
        }
        if (region.scrollY < this.minHeight) {
            this.bounds.scrollY = this.minHeight;
            this.textYOffset = 0;
        } else {
            this.bounds.scrollY = region.scrollY;
            this.textYOffset = this.bounds.scrollY - (this.minHeight - 2) >> 1;
        }
    }

    public final String getText() {
        if (this.pending) {
            this.commitPending();
        }
        return this.text;
    }

    public final boolean paint(Graphics g) {
        boolean needsRepaint = false;
        int beforeWidth = 0;
        String beforeText = "";
        g.setColor(0xFFFFFF);
        if (this.bordered) {
            g.fillRect(this.bounds.x, this.bounds.y - this.fontHeight - 2, this.bounds.width, this.bounds.scrollY + this.fontHeight + 2);
        } else {
            g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.scrollY);
        }
        g.setColor(0);
        if (this.bordered) {
            g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.scrollY);
        }
        if (this.cursorPos > 0) {
            if (this.password) {
                this.maskBuffer.setLength(0);
                int i = 0;
                while (i < this.cursorPos) {
                    this.maskBuffer.append('*');
                    ++i;
                }
                beforeText = this.maskBuffer.toString();
                this.maskBuffer.setLength(0);
            } else {
                beforeText = this.text.substring(0, this.cursorPos);
            }
            beforeWidth = this.font.stringWidth(beforeText);
        }
        // Keep the cursor inside the visible part of the field.
        if (beforeWidth > 0) {
            if (this.cursorPos > 0) {
                if (this.scrollX + beforeWidth < this.bounds.x + 2) {
                    this.scrollX = this.bounds.x + this.charWidth + 3 - beforeWidth;
                } else if (this.scrollX + beforeWidth + this.charWidth >= this.bounds.x + this.bounds.width - 2) {
                    this.scrollX = this.bounds.x + this.bounds.width - (this.charWidth << 1) - beforeWidth - 2;
                    if (this.cursorPos == this.text.length()) {
                        this.scrollX += this.charWidth;
                    }
                }
            } else {
                this.scrollX = this.bounds.x + 2;
            }
        }
        Region clip = new Region(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setClip(this.bounds.x + 1, this.bounds.y, this.bounds.width - 2, this.bounds.scrollY);
        g.drawString(beforeText, this.scrollX, this.bounds.y + this.textYOffset, Graphics.TOP | Graphics.LEFT);
        int caretX = this.scrollX + beforeWidth + 1;
        g.drawLine(caretX, this.bounds.y + this.textYOffset - 1, caretX, this.bounds.y + this.bounds.scrollY - this.textYOffset);
        if (this.pending) {
            char pendingChar = this.charFor(this.mode, this.tapKey, this.tapIndex);
            g.setColor(0xC3C3C3);
            g.fillRect(caretX, this.bounds.y + this.textYOffset - 1, this.font.charWidth(pendingChar), this.bounds.scrollY - this.textYOffset);
            g.setColor(0);
            g.drawChar(pendingChar, caretX, this.bounds.y + this.textYOffset, Graphics.TOP | Graphics.LEFT);
            caretX += this.font.charWidth(pendingChar);
        }
        ++caretX;
        if (this.cursorPos < this.text.length()) {
            String afterText = "";
            if (this.password) {
                this.maskBuffer.setLength(0);
                int start = this.cursorPos;
                int end = this.text.length();
                int i = start;
                while (i < end) {
                    this.maskBuffer.append('*');
                    ++i;
                }
                afterText = this.maskBuffer.toString();
                this.maskBuffer.setLength(0);
            } else {
                afterText = this.text.substring(this.cursorPos, this.text.length());
            }
            g.drawString(afterText, caretX, this.bounds.y + this.textYOffset, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clip.x, clip.y, clip.width, clip.scrollY);
        int usedLength = this.text.length();
        if (this.pending) {
            ++usedLength;
        }
        // Show the remaining character count when close to the limit.
        if (this.maxLength - usedLength < 10) {
            g.setColor(0xC3C3C3);
            g.fillRect(this.bounds.x + this.bounds.width - 50, this.bounds.y - this.fontHeight - 2, this.charWidth, this.fontHeight + 2);
            g.setColor(0);
            g.drawString(String.valueOf(this.maxLength - usedLength), this.bounds.x + this.bounds.width - 50 + (this.charWidth >> 1), this.bounds.y - this.fontHeight - 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (!this.alphaOnly || this.tapKey == 17 && this.pending) {
            int labelWidth = this.font.stringWidth(this.modeNames[this.mode]) + 4;
            g.setColor(0xC3C3C3);
            g.fillRect(this.bounds.x + this.bounds.width - labelWidth - 2, this.bounds.y - this.fontHeight - 2, labelWidth, this.fontHeight + 2);
            g.setColor(0);
            g.drawString(this.modeNames[this.mode], this.bounds.x + this.bounds.width - labelWidth - 1, this.bounds.y - this.fontHeight - 1, Graphics.TOP | Graphics.LEFT);
            // Show the letters of the tapped key with the current one highlighted.
            if (this.pending && this.mode != 3) {
                Hashtable table;
                if (this.mode == 0) {
                    table = (Hashtable)this.keyTables.get("ABC");
                } else {
                    table = (Hashtable)this.keyTables.get(this.modeNames[this.mode]);
                }
                String letters = (String)table.get(new Integer(this.tapKey));
                char[] letterChars = letters.toCharArray();
                if (this.tapIndex >= letterChars.length) {
                    this.tapIndex %= letterChars.length;
                }
                int stripWidth = letterChars.length * this.charWidth;
                g.setColor(0xE1E1E1);
                g.fillRect(this.bounds.x + 2, this.bounds.y - this.fontHeight, stripWidth, this.fontHeight);
                g.setColor(0xA5A5A5);
                g.fillRect(this.bounds.x + this.tapIndex * this.charWidth + 2, this.bounds.y - this.fontHeight, this.charWidth, this.fontHeight);
                g.setColor(0);
                int letterX = this.bounds.x + 2 + (this.charWidth >> 1);
                int i = 0;
                while (i < letterChars.length) {
                    g.drawChar(letterChars[i], letterX, this.bounds.y - this.fontHeight, Graphics.TOP | Graphics.HCENTER);
                    letterX += this.charWidth;
                    ++i;
                }
            }
        }
        if (this.pending) {
            needsRepaint = true;
            if (System.currentTimeMillis() - this.lastKeyTime >= 1000L) {
                this.commitPending();
            }
        }
        return needsRepaint;
    }

    // Inserts the character being multi-tapped at the cursor.
    private void commitPending() {
        if (this.pending) {
            this.pending = false;
            char committed = this.charFor(this.mode, this.tapKey, this.tapIndex);
            this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursorPos))).append(committed).append(this.text.substring(this.cursorPos)).toString();
            ++this.cursorPos;
            if (!this.password) {
                if (committed == '.' || committed == '?' || committed == '!') {
                    this.mode = 0;
                    return;
                }
            }
            if (this.mode == 0 && committed != ' ') {
                this.mode = 1;
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        boolean handled = false;
        int action = KeyMapper.mapKeyCode(keyCode, this.canvas);
        // Keys outside the numeric keypad switch the field to direct character input.
        if (this.alphaOnly || keyCode > 0 && keyCode < Canvas.KEY_NUM0 && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND || keyCode > Canvas.KEY_NUM9) {
            if (!this.alphaOnly) {
                this.alphaOnly = true;
            }
            if (keyCode >= 32 && keyCode <= 126) {
                handled = true;
                if (this.text.length() < this.maxLength) {
                    if (action == 17) {
                        long now = System.currentTimeMillis();
                        if (this.mode == 3) {
                            this.mode = 1;
                        }
                        if (this.pending && now - this.lastKeyTime > 1000L) {
                            this.commitPending();
                        }
                        this.lastKeyTime = now;
                        if (!this.pending) {
                            this.pending = true;
                            this.tapIndex = -1;
                            this.tapKey = action;
                        }
                        ++this.tapIndex;
                    } else {
                        if (this.pending) {
                            this.commitPending();
                        }
                        this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursorPos))).append((char)keyCode).append(this.text.substring(this.cursorPos)).toString();
                        ++this.cursorPos;
                    }
                }
            } else if (keyCode == 8) {
                handled = true;
                this.backspace();
            } else if (keyCode == -50) {
                handled = true;
            }
        } else {
            long now = System.currentTimeMillis();
            if (this.pending && (now - this.lastKeyTime > 1000L || action != this.tapKey)) {
                this.commitPending();
            }
            this.lastKeyTime = now;
            if (action >= 7 && action <= 17) {
                handled = true;
                if (this.text.length() < this.maxLength) {
                    if (!this.pending) {
                        this.pending = true;
                        this.tapIndex = -1;
                        this.tapKey = action;
                    }
                    ++this.tapIndex;
                    if (this.mode == 3) {
                        this.commitPending();
                    }
                }
            } else if (action == 18) {
                handled = true;
                ++this.mode;
                if (this.mode >= this.modeNames.length) {
                    this.mode = 0;
                }
            }
        }
        if (!handled) {
            if (action == 19) {
                handled = true;
                this.backspace();
            } else if (action == 3) {
                handled = true;
                if (this.cursorPos > 0) {
                    --this.cursorPos;
                }
            } else if (action == 4) {
                handled = true;
                if (this.cursorPos < this.text.length()) {
                    ++this.cursorPos;
                }
            }
        }
        return handled;
    }

    public final void backspace() {
        if (this.cursorPos > 0) {
            --this.cursorPos;
            this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursorPos))).append(this.text.substring(this.cursorPos + 1)).toString();
        }
    }

    public final void insert(String value) {
        this.text = new StringBuffer(String.valueOf(this.text.substring(0, this.cursorPos))).append(value).append(this.text.substring(this.cursorPos)).toString();
        this.cursorPos += value.length();
    }

    private void initKeyTables() {
        if (this.keyTables == null) {
            this.keyTables = new Hashtable();
            Hashtable upperTable = new Hashtable();
            int i = 0;
            while (i < this.keypadLetters.length) {
                upperTable.put(new Integer(7 + i), this.keypadLetters[i]);
                ++i;
            }
            this.keyTables.put("ABC", upperTable);
            Hashtable lowerTable = new Hashtable();
            int j = 0;
            while (j < this.keypadLetters.length) {
                lowerTable.put(new Integer(7 + j), this.keypadLetters[j].toLowerCase());
                ++j;
            }
            this.keyTables.put("abc", lowerTable);
            Hashtable digitTable = new Hashtable();
            int digit = 0;
            while (digit < 10) {
                digitTable.put(new Integer(7 + digit), String.valueOf(digit));
                ++digit;
            }
            digitTable.put(new Integer(17), " ");
            digitTable.put(new Integer(18), " ");
            this.keyTables.put("123", digitTable);
        }
    }

    private char charFor(int modeIndex, int key, int tapCount) {
        String tableName;
        this.initKeyTables();
        if ((this.modeNames[modeIndex]).equals("Abc")) {
            tableName = "ABC";
        } else {
            tableName = this.modeNames[modeIndex];
        }
        Hashtable table = (Hashtable)this.keyTables.get(tableName);
        String letters = (String)table.get(new Integer(key));
        if (letters != null) {
            tapCount %= letters.length();
            return letters.charAt(tapCount);
        }
        return '\u0000';
    }

}
