/**
 * Holds presence / contact-status information for a remote user.
 */
public final class Presence {

	/** Kind of chat the entry opens: 0 for a contact, 2 for a member of a group chat. */
	public int kind;

	/** The username. */
	public String userName;

	/** The display name (shown to the user). */
	public String displayName;

	/**
	 * Whether this presence has a status set. Note, this doesn't necessarily
	 * mean that a status string was set - simply that a status was set!
	 */
	public boolean statusSet;

	/**
	 * One of 0 (AVAILABLE), 1 (NOT_AVAILABLE) or 2 (DISCREET).
	 */
	public int availability;

	/** Mood number, 0 (HAPPY) to 10 (ANXIOUS). */
	public int mood;

	/** Text message that accompanies the status. */
	public String message;

	/** Whether a message arrived that has not been read yet (the unread mark). */
	public boolean unread;

	/** Whether the contact is blocked. */
	public boolean blocked;

	/**
	 * Constructor - takes the contact's username and display name.
	 * 
	 * @param userName
	 *            username of contact
	 * @param displayName
	 *            Display name of the contact
	 */
	public Presence(String userName, String displayName) {
		// Kind 0: a contact.
		this(0, userName, displayName);
	}

	/**
	 * Constructor - takes the kind as well as the username and display
	 * name
	 * 
	 * @param kind
	 *            kind of the entry
	 * @param userName
	 *            username of contact
	 * @param displayName
	 *            display name of the contact
	 */
	public Presence(int kind, String userName, String displayName) {
		this.kind = kind;
		this.userName = userName;
		this.displayName = displayName;
		this.statusSet = false;

		this.availability = 0;
		this.mood = 0;
		this.unread = false;
		this.blocked = false;
	}

	/**
	 * Constructor - builds the presence from a status object.
	 * 
	 * @param info
	 *            object holding the name and status of the contact
	 */
	public Presence(Buddy info) {
		this.kind = 0;
		this.userName = info.name;
		this.displayName = info.name;
		applyStatus(info);
	}

	/**
	 * Derives the status flag, availability and message from the status value
	 * of the given object.
	 * 
	 * @param info
	 *            object holding the status of the contact
	 */
	public final void applyStatus(Buddy info) {
		// Every status except this one fixed value counts as a status being set. For that value
		// only mood is reset, and availability and message keep what they held before.
		this.statusSet = info.status != 1515563606L;
		this.mood = 0;

		if (this.statusSet) {
			// Recognised away codes show as DISCREET (2). Code 99 and unknown codes may lower this
			// to AVAILABLE below.
			this.availability = 2;

			if (info.status == 1L) {
				this.message = "Be right back";
			} else if (info.status == 4L) {
				this.message = "Not at desk";
			} else if (info.status == 3L) {
				this.message = "Not at home";
			} else if (info.status == 9L) {
				this.message = "Stepped out";
			} else if (info.status == 2L) {
				this.message = "Busy";
			} else if (info.status == 6L) {
				this.message = "On the phone";
			} else if (info.status == 8L) {
				this.message = "Out to lunch";
			} else if (info.status == 99L) {
				// For code 99 the text comes from info.customText. The contact stays DISCREET only when
				// info.busy is set.
				if (!info.busy) {
					this.availability = 0;
				}
				this.message = info.customText;
			} else {
				// An unrecognised code still leaves statusSet true, so getStatusCode returns 0
				// rather than -1.
				this.availability = 0;
				this.message = "";
			}
		}
	}

	/**
	 * Converts a mood string into its respective mood number.
	 * 
	 * @param moodName
	 *            string representing a mood (eg. "HAPPY")
	 * @return the mood number (eg. 0 for HAPPY), or -1 if unknown
	 */
	public static int moodFromName(String moodName) {
		// Matching is exact and case-sensitive, and a null name throws. The numbers follow the
		// same order as moodName and moodLabel.
		if (moodName.equals("HAPPY")) {
			return 0;
		} else if (moodName.equals("SAD")) {
			return 1;
		} else if (moodName.equals("ANGRY")) {
			return 2;
		} else if (moodName.equals("JEALOUS")) {
			return 3;
		} else if (moodName.equals("ASHAMED")) {
			return 4;
		} else if (moodName.equals("INVINCIBLE")) {
			return 5;
		} else if (moodName.equals("IN_LOVE")) {
			return 6;
		} else if (moodName.equals("SLEEPY")) {
			return 7;
		} else if (moodName.equals("BORED")) {
			return 8;
		} else if (moodName.equals("EXCITED")) {
			return 9;
		} else if (moodName.equals("ANXIOUS")) {
			return 10;
		}
		return -1;
	}

	/**
	 * Inverse of availabilityName for the three exact upper-case names. Any other name gives -1,
	 * and a null name throws.
	 */
	public static int availabilityFromName(String availabilityName) {
		if (availabilityName.equals("AVAILABLE")) {
			return 0;
		} else if (availabilityName.equals("NOT_AVAILABLE")) {
			return 1;
		} else if (availabilityName.equals("DISCREET")) {
			return 2;
		}
		return -1;
	}

	/**
	 * Any value other than 1 or 2, including -1 from availabilityFromName, is named AVAILABLE.
	 */
	public static String availabilityName(int availability)
	{
		if (availability == 1){
			return "NOT_AVAILABLE";
			
		} else if (availability == 2){
			return "DISCREET";
		} else {
			return "AVAILABLE";
		}
	}
	
	
	/**
	 * Converts a mood number into an appropriate string for display.
	 * 
	 * @param mood
	 *            the mood number (eg. 0 for HAPPY)
	 * @return the mood string (eg. "Happy")
	 */
	public static String moodLabel(int mood) {
		// 0 and every out-of-range number, including -1 from moodFromName, fall through to
		// "Happy".
		switch (mood) {
		case 1:
			return "Sad";
		case 2:
			return "Angry";
		case 3:
			return "Jealous";
		case 4:
			return "Ashamed";
		case 5:
			return "Invincible";
		case 6:
			return "In Love";
		case 7:
			return "Sleepy";
		case 8:
			return "Bored";
		case 9:
			return "Excited";
		case 10:
			return "Anxious";
		}
		return "Happy";
	}

	/**
	 * Converts a mood number into its mood name.
	 * 
	 * @param mood
	 *            the mood number (eg. 0 for HAPPY)
	 * @return the mood name (eg. "HAPPY")
	 */
	public static String moodName(int mood) {
		// Out-of-range numbers give "HAPPY", so moodFromName(moodName(n)) returns n only for n in
		// 0..10.
		switch (mood) {
		case 1:
			return "SAD";
		case 2:
			return "ANGRY";
		case 3:
			return "JEALOUS";
		case 4:
			return "ASHAMED";
		case 5:
			return "INVINCIBLE";
		case 6:
			return "IN_LOVE";
		case 7:
			return "SLEEPY";
		case 8:
			return "BORED";
		case 9:
			return "EXCITED";
		case 10:
			return "ANXIOUS";
		}
		return "HAPPY";
	}

	/**
	 * Calculates and returns the status code, which is made up from the
	 * availability multiplied by 11 plus the mood.
	 * 
	 * @return status code, or -1 if no status is set
	 */
	public final int getStatusCode() {
		if (!this.statusSet)
			return -1;

		// Example: DISCREET (2) with mood 0 gives 22. Codes stay distinct only while mood
		// stays within 0..10.
		return (this.availability * 11 + this.mood);
	}

	/**
	 * Creates and returns a copy of the contact presence object.
	 * 
	 * @param other
	 *            Other presence object
	 * @return copy of the 'other' Presence object
	 */
	public static Presence copy(Presence other) {
		// The two-argument constructor resets kind, mood and flags, so every field below must be copied
		// explicitly.
		Presence p = new Presence(other.userName, other.displayName);
		
		p.unread = other.unread;
		p.blocked = other.blocked;
		p.mood = other.mood;
		p.statusSet = other.statusSet;
		p.message = other.message;
		p.availability = other.availability;
		p.kind = other.kind;
		
		return p;
	}
}
