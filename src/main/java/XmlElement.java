/*
 * Builds, reads and writes a small XML tree in which each element has a name, an optional
 * attribute table and either text or a list of child elements. parse pulls events from an
 * XmlTokenizer and recurses into each start tag to build children. toString writes the tree back
 * out with reserved characters escaped. Text given to the public two-argument constructor is
 * Base64-decoded, while parse stores the trimmed text as read.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XmlElement is a basic XML tree node. An element can contain a string, or a
 * set of children.
 */
public final class XmlElement {

    // content:
    public String name;
    public String text = "";
    public Hashtable attributes;
    public Vector children;

    public XmlElement(String aName) {
        // Null text is stored without decoding, so an element built this way with no children
        // prints as a self-closing tag.
        this(aName, null, false);
    }

    public XmlElement(String aName, String value) {
        name = aName;
        // A null or empty value leaves text at "", and anything else is Base64-decoded.
        setText(value);
    }

    private XmlElement(String aName, String rawText,
            boolean decodeText) {

        name = aName;
        if (decodeText) {
            setText(rawText);
        } else {
            text = rawText;
        }
    }

    public XmlElement(String aName, XmlElement anElement) {
        name = aName;
        // Text is still "" here, so addChild accepts the child.
        addChild(anElement);
    }

    public final void setAttribute(String aName, String value) {
        if (attributes == null) {
            attributes = new Hashtable();
        }

        attributes.put(aName, value);
    }

    public final void addChild(XmlElement anElement) {
        // A child is taken only while text is null or empty; once text holds content, later
        // children are dropped without notice.
        if (text == null || text != null && (text.equals(""))) {
            if (children == null) {
                children = new Vector();
            }

            children.addElement(anElement);
        }
    }

    /**
     * Sets the decoded text, unless this element has children or the value
     * is empty.
     *
     * @param value The new text value
     */
    private void setText(String value) {
        // Once children exist this changes nothing, which keeps text and children from both
        // holding content.
        if (children == null && value != null && !value.equals("")) {
            // new String(byte[]) decodes the bytes with the platform default charset.
            text = new String(Base64Codec.decode(value));
        }
    }

    public final String getChildText(String childName) {
        XmlElement tmp = getChild(childName);
        if (tmp == null) {
            return null;
        } else {
            return tmp.text;
        }
    }

    public final XmlElement getChild(String childName) {
        if (children == null) {
            return null;
        }
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            XmlElement tmp = (XmlElement) e.nextElement();
            // The first child with a matching name wins, so later children of the same name cannot
            // be reached here.
            if (tmp.name.equals(childName)) {
                return tmp;
            }
        }
        return null;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('<');
        buffer.append(name);
        if (attributes != null) {
            // Hashtable key order is unspecified, so attributes may be written in a different
            // order from how they were set.
            for (Enumeration e = attributes.keys();
                    e.hasMoreElements();) {
                String theKey = e.nextElement().toString();
                buffer.append(' ');
                buffer.append(theKey);
                buffer.append("=\"");
                buffer.append(escape(attributes.get(theKey).toString()));
                buffer.append('"');
            }
        }
        // Only null text with no children gives "/>". Text "" writes an open and a close tag, and
        // text "x<y" on element a gives <a>x&lt;y</a>.
        if (text == null && children == null) {
            buffer.append("/>");
        } else {
            buffer.append('>');
            // Children take precedence, so text is written only when there are no children.
            if (children != null) {
                for (Enumeration e = children.elements();
                        e.hasMoreElements();) {
                    buffer.append(e.nextElement().toString());
                }
            } //Put the text only
            else if (text != null) {
                //text can be null for empty tag
                buffer.append(escape(text));
            }
            buffer.append("</");
            buffer.append(name);
            buffer.append('>');
        }
        return buffer.toString();
    }

    /**
     * Text and attribute values with the characters that XML reserves written as entities.
     */
    private static String escape(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            buffer.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return buffer.toString();
    }

    /**
     * Reads this element from the parser, which must be at its start tag.
     */
    public final boolean parse(XmlTokenizer xmlParser) {
        try {
            XmlElement element;
            int token;
            String nameAfterStart;
            // 2: start tag
            if (xmlParser != null && xmlParser.eventType == 2 && xmlParser.name.equals(name)) {

                token = xmlParser.next();
                // name reported by the parser right after the start tag
                nameAfterStart = xmlParser.name;
                // Null becomes "" so the equals calls below have a value to compare against.
                if (nameAfterStart == null) {
                    nameAfterStart = "";
                }
                // 3: end tag
                while (! (token == 3 && xmlParser.name.equals(name))) {
                    // 4: text
                    if (token == 4) {
                        if (!xmlParser.isWhitespace()) {
                            // A text event whose name equals the name seen right after the start
                            // tag is appended, and any other text event replaces text.
                            // Whitespace-only text is skipped here.
                            if (nameAfterStart.equals(xmlParser.name)) {
                                text = text + xmlParser.text.trim();
                            } else {
                                text = xmlParser.text.trim();
                            }
                        }
                    } else if (token == 64) {
                        // Event 64 is handled like text but without the whitespace check.
                        if (nameAfterStart.equals(xmlParser.name)) {
                            text = text + xmlParser.text.trim();
                        } else {
                            text = xmlParser.text.trim();
                        }
                    } else if (token == 2) {
                        //Start a child tag
                        element = new XmlElement(xmlParser.name);
                        // The child's parse consumes events up to its own end tag, so a nested
                        // element with the same name cannot end this loop early. Only children
                        // that parse successfully are added.
                        if (element.parse(xmlParser)) {
                            addChild(element);
                        }
                    }
                    token = xmlParser.next();
                }
            } else {
                // Returns false when the parser is null, is not at a start tag, or is at a start
                // tag with a different name.
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception is printed and parse returns false. Children and text already taken in
            // stay on this element.
            e.printStackTrace();
        }
        return false;
    }
}
