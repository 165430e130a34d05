import java.util.Enumeration;
import java.util.Vector;

/**
 * List of conversation entries
 */
public final class EntryList {
	/**
	 * Elements of the class
	 */
	public Vector entries;

	/**
	 * Adds a new entry to the list
	 */
	public final void add (Conversation entry) {
		// The Vector is created on first add; every other method treats null as empty.
		if (this.entries == null)
			this.entries = new Vector ();
		this.entries.addElement (entry);
	}
	/**
	 * Removes an entry from the list based on name
	 */
	public final void removeByName (String name) {
		if (this.entries != null) {
			Enumeration en = this.entries.elements ();

			while (en.hasMoreElements ()) {
				Conversation entry = (Conversation) en.nextElement ();

			// Only entries with no address match, and only the first is removed; breaking right
			// after removal keeps the enumeration from running over the changed Vector.
			if (entry.name.equals (name) && entry.address == null) {
					this.entries.removeElement (entry);
					break;
				}
			}
		}
	}
	/**
	 * Removes an entry from the list based on name and address
	 */
	public final void removeByKeys (String address, String name) {
		if (this.entries != null) {
			Enumeration en = this.entries.elements ();

			while (en.hasMoreElements ()) {
				Conversation entry = (Conversation) en.nextElement ();

				if (address.equals (entry.address) && entry.name.equals (name)) {
					this.entries.removeElement (entry);
					break;
				}
			}
		}
	}
	/**
	 * Finds an entry by name
	 */
	public final Conversation findByName (String name) {
		if (this.entries != null) {
			Enumeration en = this.entries.elements ();

			while (en.hasMoreElements ()) {
				Conversation entry = (Conversation) en.nextElement ();

				// Like removeByName, this ignores entries that carry an address.
				if (entry.name.equals (name)) {
					if (entry.address == null)
						return entry;
				}
			}
		}
		return null;
	}
	/**
	 * Finds an entry of type 2 based on address and name
	 */
	public final Conversation findActive (String address, String name) {
		if (this.entries != null) {
			Enumeration en = this.entries.elements ();

			while (en.hasMoreElements ()) {
				Conversation entry = (Conversation) en.nextElement ();

				// type is tested first, so address is compared only on type 2 entries.
				if (entry.type == 2 &&
					entry.address.equals (address) && entry.name.equals (name))
					return entry;
			}
		}
		return null;
	}
	/**
	 * Function to delete contents of list
	 */
	public final void clearAll () {
		if (this.entries != null) {
			Enumeration en = this.entries.elements ();

			while (en.hasMoreElements ()) {
				Conversation c = (Conversation) en.nextElement ();
				c.getPartCount ();
			}
			this.entries.removeAllElements ();
		}
	}
}
