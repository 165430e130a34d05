import java.util.Vector;

/**
 * Holds a node of a text tree. Nodes of type 0 carry text; all nodes may have
 * children.
 */
public final class TextNode {

	/** The type of text node. */
	public int type;

	/** Text of the node (only kept for nodes of type 0). */
	public String text;

	/** Vector of children of this node. */
	public Vector children;

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            the type of node
	 */
	public TextNode(int type) {
		this.type = type;
		this.children = new Vector();
	}

	/**
	 * Secondary constructor, allows us to set the node's value.
	 * 
	 * @param type
	 *            the type of node
	 * @param value
	 *            the text of the node (only kept for nodes of type 0)
	 */
	public TextNode(int type, String value) {
		this(type);
		// Only type 0 keeps the value; for any other type text stays null.
		switch (type) {
		case 0:
			this.text = value;
		}
	}

	/**
	 * Adds a child to this node.
	 * 
	 * @param child
	 *            the child node
	 */
	public final void addChild(TextNode child) {
		this.children.addElement(child);
	}

	/**
	 * Returns the text of the node and its node tree.
	 * 
	 * @return text of the node tree appended as a string
	 */
	public final String toText() {
		// The text is collected through one shared buffer rather than by concatenating per node.
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		return buffer.toString();
	}

	/**
	 * Appends this node's text (ie. the node and all it's children) into the
	 * StringBuffer passed in.
	 */
	private void appendTo(StringBuffer buffer) {
		TextNode child;

		// Only type 0 nodes add their own text. A type 0 node whose text is null appends "null".
		if (this.type == 0) {
			buffer.append(this.text);
		}
		// Depth-first order: the node's own text comes first, then each child subtree in insertion
		// order.
		for (int i = 0; i < this.children.size(); i++) {
			child = (TextNode) this.children.elementAt(i);
			child.appendTo(buffer);
		}
	}
}
