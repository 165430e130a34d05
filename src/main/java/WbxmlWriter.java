import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WbxmlWriter {
	public String pendingName;// start tag not yet written
	private String currentName;
	private Hashtable extensionIndexes= new Hashtable();

	public Hashtable boolTokens= new Hashtable();
	public Hashtable valueTokens= new Hashtable();

	private int currentAttrPage, currentTagPage;
	public Hashtable attrTokens= new Hashtable(); 
	public Hashtable pendingNameCodes;

	public Vector pendingPairs= new Vector();
	public ByteArrayOutputStream stringTable= new ByteArrayOutputStream(), body= new ByteArrayOutputStream();
	public OutputStream out;
	private String charset;
	public int version= 1;
	public int depth;

	/**
	 * Writes a multi byte, high-byte-first, encoded (WBXML <pre>mb_uint_32</pre>) integer value.
	 * f.i. passed value of   00000000 00000000 00000000 10101111
	 * written as two bytes      10000001 00101111
	 *                                        76543210
	 */
	private static void writeMultiByteInt(OutputStream out, int i) throws IOException {
		// i must be non-negative: >> copies the sign bit, so only a non-negative value reaches 0.
		// A 32-bit value splits into at most five 7-bit groups, which is why buf has five bytes.
		int sevenCount= 0;
		byte[] buf= new byte[5];
		do {
			buf[sevenCount++]= (byte) (i & 0x7f);
			i= i >> 7;
		} while( i != 0);	// sevenCount now max. 5
		// Groups go out from most significant down. Every byte but the last carries 0x80, which
		// tells the reader more bytes follow.
		while(sevenCount > 1) {		// skip first byte
			--sevenCount;
			out.write(buf[sevenCount] | 0x80);  // commit next seven bits with high bit set
		}
		out.write(buf[0]);	// last 7bit without high bit set
	}

	public WbxmlWriter() {
		pendingNameCodes= new Hashtable();
	}

	public int binaryMode= 0;
	private String contentEncoding= "";

	/**
	 * Adds a string attribute to the pending tag
	 * @param attribute to add
	 * @param value
	 * @return this writer
	 */
	public final WbxmlWriter addAttribute(String attribute, String value) {
		pendingPairs.addElement(attribute);
		pendingPairs.addElement(value);
		return this;
	}

	/**
	 * Writes the pending tag and its attributes
	 * @param isEmptyElement true when no content follows
	 */
	private void flushPendingTag(boolean isEmptyElement) throws IOException {
		// Returns when nothing is pending, so the repeated calls from startTag, writeValue and
		// endTag are harmless.
		if (pendingName == null) return;

		int attr= pendingPairs.size();
		int[] tagToken;

		// write tag code, prefer preknown ones
		if ((tagToken= (int[]) pendingNameCodes.get(pendingName)) == null) {
			body.write(0x3); // inline string
			writeStringBytes(body, pendingName);
		}
		else {
			// A page switch (0x00, page) is emitted only when the page differs from the last one
			// written.
			if (tagToken[0] != currentTagPage) {
				currentTagPage= tagToken[0];
				body.write(0); // page code
				body.write(currentTagPage);
			}
			// 0x40: content follows, 0x80: attributes follow
			int tokenPageForm= attr == 0
					? (isEmptyElement ? tagToken[1] : tagToken[1] | 0x40)
					: (isEmptyElement ? tagToken[1] | 0x80 : tagToken[1] | 0xc0);
			// E.g. code 0x05 with attributes and content becomes 0xC5; an empty element without
			// attributes stays 0x05.
			body.write(tokenPageForm);
		}

		// write attr
		Enumeration attrList= null;
		String value= null;
		int[] attrToken= null;
		// pendingPairs alternates name and value. Each pass consumes one pair, because the
		// increments in the body skip the value.
		for (int i= 0; i < attr; i++) {

			boolean hasTokenizedAttr= false;
			// First looks for a key that starts "name=value". This lets one token stand for a name
			// plus a value prefix, with the rest written inline. When several keys match,
			// Hashtable enumeration order decides which one wins.
			if (i + 1 < attr) {
				String attrValue= (String) pendingPairs.elementAt(i)+ "="+ (String) pendingPairs.elementAt(i + 1);
				attrList= attrTokens.keys();
				value= "";
				while (!hasTokenizedAttr && attrList.hasMoreElements()) {
					value= (String) attrList.nextElement();
					if (attrValue.startsWith(value)) {
						attrToken= (int[]) attrTokens.get(value);
						hasTokenizedAttr= true;
					}
				}
				if (hasTokenizedAttr) {
					if (attrToken[0] != currentAttrPage) {
						currentAttrPage= attrToken[0];
						body.write(0x0); // page code
						body.write(currentAttrPage);
					}
					body.write(attrToken[1]);
					body.write(0x3); // inline string
					writeStringBytes(body, attrValue.substring(value.length()));
					// Skips the value, already written as the remainder.
					i+= 1;
				}
			}

			if (!hasTokenizedAttr) {
				if ((attrToken= (int[]) attrTokens.get(pendingPairs.elementAt(i))) == null) {
					body.write(0x3); // inline string
					writeStringBytes(body, (String) pendingPairs.elementAt(i));
				}
				else {
					if (attrToken[0] != currentAttrPage) {
						currentAttrPage= attrToken[0];
						body.write(0x0); // page code
						body.write(currentAttrPage);
					}
					body.write(attrToken[1]); // code for attr
				}
				// Values are looked up in the value token table, not the attribute one; unknown
				// values are split into string chunks.
				if ((attrToken= (int[]) valueTokens.get(pendingPairs.elementAt(++i))) == null) {
					writeStringChunks((String) pendingPairs.elementAt(i));
				}
				else {
					if (attrToken[0] != currentAttrPage) {
						currentAttrPage= attrToken[0];
						body.write(0x0); // page code
						body.write(currentAttrPage);
					}
					body.write(attrToken[1]); // code for attrValue
				}
			}
		}
		// This 0x01 closes the attribute list; the element's own end comes from endTag.
		if (attr > 0) {
			body.write(0x01); // END Tag
		}
		// A cleared pendingName is what tells endTag whether an END byte is still owed.
		pendingName= null;
		pendingPairs.removeAllElements();
	}

	/**
	 * The string table length goes right after the header bytes, so writeHeader is expected to run
	 * first.
	 */
	public final void writeDocument() throws IOException {
		writeMultiByteInt(out, stringTable.size());
		out.write(stringTable.toByteArray());	// write header string Table
		out.write(body.toByteArray());  //write body
		out.flush();
	}

	public final WbxmlWriter endTag(String tag) throws IOException {
		currentName= tag;
		// A flushed tag was written with the content flag and needs an END. A still-pending one is
		// flushed as empty and needs none.
		if (pendingName == null) {  // tag already written with content
			body.write(0x01); // END TAG
		}
		else {	// pending tag has no content
			flushPendingTag(true);
		}
		depth--;
		return this;
	}

	/**
	 * Codes start at 0x05 by array position. Null slots skip a code but keep later positions, e.g.
	 * index 2 always maps to 0x07.
	 */
	public final void addAttrTokens(int page, String[] attrs) {
		int[] token= null;
		for (int i= 0; i < attrs.length; i++) {
			if (attrs[i] == null) continue;
			token= new int[] { page, i + 0x05 };
			attrTokens.put(attrs[i], token);
		}
	}

	/**
	 * Value codes start at 0x85. extensionIndexes also keeps the plain index under the trimmed
	 * value for writeStringToken.
	 */
	public final void addValueTokens(int page, String[] values) {
		int[] token= null;
		for (int i= 0; i < values.length; i++) {
			if (values[i] == null) continue;
			token= new int[] { page, i + 0x85 };
			valueTokens.put(values[i], token);
			extensionIndexes.put(values[i].trim(), new Integer(i));
		}
	}

	/**
	 * Resets both buffers, so each document starts empty. The charset defaults to UTF-8 and must
	 * be set before any string is written.
	 */
	public final void open(OutputStream out, String charset) throws IOException {
		this.charset= charset == null ? "UTF-8" : charset; 
		this.out= out;
		this.body= new ByteArrayOutputStream();
		this.stringTable= new ByteArrayOutputStream();
		// A decoder starts each document on page 0 for tags and attributes alike.
		currentAttrPage= currentTagPage= 0;
	}

	/** Adds tokens for tag names */
	public final void addCodeTokens(int page, String[] tokens) {
		// Numbered from 0x05 like addAttrTokens; flushPendingTag adds the 0x40 and 0x80 flags.
		int[] token= null;
		for (int i= 0; i < tokens.length; i++) {
			if (tokens[i] == null) continue;
			token= new int[] { page, i + 0x05 };
			pendingNameCodes.put(tokens[i], token);
		}
	}
	public final void writeHeader(String charset) throws IOException {
		out.write(0x03); // wbxml header
		out.write(version);
		if(charset != null) this.charset= charset;
		// The charset bytes are the IANA MIBenum values, 106 for UTF-8 and 4 for ISO-8859-1; any
		// other charset throws.
		if ("UTF-8".equalsIgnoreCase(this.charset)) {
			out.write(0x6a);
		}
		else if ("ISO-8859-1".equalsIgnoreCase(this.charset)) {
			out.write(0x04);
		}
		else throw new UnsupportedEncodingException(charset);
	}

	public final WbxmlWriter startTag(String uri, String tagName) throws IOException {
		if (! (uri == null || "".equals(uri))) {
			throw new RuntimeException("NSP NYI"); // Namespace NYI
		}
		currentName= tagName;
		// The previous tag gets the content flag because this tag becomes its child. depth counts
		// tags started but not yet ended.
		flushPendingTag(false); // write before saving new tag
		pendingName= tagName;
		depth++;
		return this;
	}

	public final WbxmlWriter writeValue(String rawText) throws IOException {
		// currentName is the last name passed to startTag or endTag, and it alone picks the
		// encoding.
		String text= rawText.trim();
		flushPendingTag(false);
		// T and F in any case count as booleans only for the listed elements; elsewhere they are
		// plain text.
		if ((text.equalsIgnoreCase("T") || text.equalsIgnoreCase("F")) && (
				currentName.equals("Acceptance") ||
				currentName.equals("AllFunctionsRequest") ||
				currentName.equals("AnyContent") ||
				currentName.equals("AutoSubscribe") ||
				currentName.equals("CapabilityRequest") ||
				currentName.equals("CIR") ||
				currentName.equals("CompletionFlag") ||
				currentName.equals("DefaultList") ||
				currentName.equals("DeliveryReport") ||
				currentName.equals("InUse") ||
				currentName.equals("JoinedRequest") ||
				currentName.equals("JoinGroup") ||
				currentName.equals("Poll") ||
				currentName.equals("ReceiveList") ||
				currentName.equals("SubscribeNotification") ||
				currentName.equals("Qualifier") ||
				currentName.equals("OnlineStatus") ||
				currentName.equals("Registration")
		)) {
			writeBooleanToken(text);
		}
		else if(currentName.equalsIgnoreCase("AcceptedCharSet") ||
				currentName.equals("AcceptedContentLength") ||
				currentName.equals("Code") ||
				currentName.equals("ContentSize") ||
				currentName.equals("HistoryPeriod") ||
				currentName.equals("KeepAliveTime") ||
				currentName.equals("MaxActiveUsers") ||
				currentName.equals("MaxWatcherList") ||
				currentName.equals("MessageCount") ||
				currentName.equals("MultiTrans") ||
				currentName.equals("ParserSize") ||
				currentName.equals("SearchFindings") ||
				currentName.equals("SearchIndex") ||
				currentName.equals("SearchLimit") ||
				currentName.equals("ServerPollMin") ||
				currentName.equals("TimeToLive") ||
				currentName.equals("TCPPort") ||
				currentName.equals("UDPPort") ||
				currentName.equals("Validity") ||
				currentName.equals("Altitude") ||
				currentName.equals("Accuracy") ||
				currentName.equals("Cpriority") )	{
			// Empty text writes no value at all; non-numeric text throws NumberFormatException.
			if(text.length() > 0) writeIntBytes(Integer.parseInt(text));
		}
		else if (currentName.equals("DeliveryTime")) {
			// Expects yyyyMMdd digits, one separator character at index 8, then HHmm; seconds are
			// always 0. Shorter text throws StringIndexOutOfBoundsException.
			int yy= Integer.parseInt(text.substring(0, 4));
			int mm= Integer.parseInt(text.substring(4, 6));
			int dd= Integer.parseInt(text.substring(6, 8));
			int HH= Integer.parseInt(text.substring(9, 11));
			int MM= Integer.parseInt(text.substring(11, 13));
			writeDateTime(yy, mm, dd, HH, MM, 0);
		}
		else if (currentName.equals("DeliveryMethod") ||
				currentName.equals("InviteType") ||
				currentName.equals("ReactiveAuthState") ||
				currentName.equals("SearchElement") ||
				currentName.equals("SessionType") ||
				currentName.equals("SubscribeType") ||
				currentName.equals("SupportedBearer") ||
				currentName.equals("SupportedCIRMethod") ||
				currentName.equals("TransactionMode") ||
				currentName.equals("WatcherStatus")) {
			// These use rawText, so surrounding whitespace is kept.
			writeStringChunks(rawText);
		}
		else if (currentName.equals("ContentData")) {
			// Base64 content becomes opaque bytes only in binaryMode 1; otherwise the encoded text
			// goes inline. The flag is cleared after one ContentData.
			if (contentEncoding.equals("BASE64")) {
				if (binaryMode == 1) {
					byte[] b= Base64Codec.decode(text);
					writeBinary(b);
				}
				else {
					body.write(0x3); // inline string
					writeStringBytes(body, text);
				}
			}
			else {
				writeStringChunks(text);
			}
			contentEncoding= "";
		}
		else if(currentName.equals("ContentEncoding")) {
			// BASE64 arms the ContentData that follows; in binaryMode 1 that content goes as
			// opaque bytes, so the encoding sent is None.
			if (text.equals("BASE64")) {
				contentEncoding= "BASE64";
				if (binaryMode == 1) text= "None";
			}
			writeStringChunks(text);
		}
		else {
			writeStringChunks(text);
		}
		return this;
	}

	/**
	 * Writes a value after its token type byte.
	 * @param type token type byte (f.i. 0xC3)
	 * @param value String or byte[] depending on the type
	 */
	private void writeTokenValue(int type, Object value) throws IOException {
		flushPendingTag(false);
		// The type byte is written before the switch, so an unknown type throws with that byte
		// already in the body.
		body.write(type);
		switch (type) {
			case 0x40:
			case 0x41:
			case 0x42:  // inline String
				writeStringBytes(body, (String) value);
				break;
			case 0x80:
			case 0x81:
			case 0x82:
				writeStringToken( (String) value);
				break;
			case 0xc0:
			case 0xc1:
			case 0xc2:  // no data
				break;
			case 0xC3: // bytes, BLOBs
				byte[] data= (byte[]) value;
				writeMultiByteInt(body, data.length);
				body.write(data);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Writes T or F, as token where one is known
	 * @param token Boolean expression T or F
	 */
	private void writeBooleanToken(String token) throws IOException {
		// Anything other than T, in any case, becomes F.
		if (token.equalsIgnoreCase("T"))	token= "T";
		else	token= "F";

		Integer boolToken;
		if ((boolToken= (Integer) boolTokens.get(token)) == null) {
			writeStringChunks(token);
		}
		else {
			body.write(boolToken.intValue());
		}
	}

	/**
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minutes
	 * @param second
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	private void writeDateTime(int year, int month, int day, int hour, int minutes, int second)
	throws NumberFormatException, IOException {
		// Fields total 2+12+4+5+5+6+6+8 = 48 bits, six bytes. They are two zero bits, the year in
		// 12 bits (up to 4095), then month, day, hour, minute, second, and 'Z' for the zone.
		StringBuffer buf= new StringBuffer();
		buf.append("00");
		buf.append(BitFormatter.toBits(year, 12));
		buf.append(BitFormatter.toBits(month, 4));
		buf.append(BitFormatter.toBits(day, 5));
		buf.append(BitFormatter.toBits(hour, 5));
		buf.append(BitFormatter.toBits(minutes, 6));
		buf.append(BitFormatter.toBits(second, 6));
		// time zone
		buf.append(BitFormatter.toBits('Z', 8));
		String allBits= buf.toString();
		// Integer division relies on the field widths summing to a multiple of 8.
		byte[] output= new byte[buf.length() / 8];
		for(int i= 0; i < output.length; i++)
			output[i]= (byte) Integer.parseInt(allBits.substring(i * 8, i * 8 + 8), 2);
		writeBinary(output);
	}

	/**
	 * Big-endian at the shortest length: 300 is hex 12c, padded to 012c, written 0x01 0x2C. A
	 * negative value gives all four bytes of its two's complement.
	 */
	private void writeIntBytes(int i) throws IOException {
		// convert to hex
		String hex= Integer.toHexString(i);
		// right align
		if (hex.length() % 2 > 0) hex= "0" + hex;
		//write as bytes, higher byte first
		byte[] b= new byte[hex.length() / 2];
		for (int hexChar= 0; hexChar < b.length; hexChar++) {
			b[hexChar]= (byte) Integer.parseInt(hex.substring(hexChar*2, hexChar*2 + 2), 16);
		}
		writeBinary(b);
	}

	private final void writeStringToken(String value) throws IOException {
		// The first key in Hashtable order that starts the value wins, not the longest one.
		Enumeration keys= extensionIndexes.keys();
		boolean hasTokenizedTag= false;
		Integer index= null;
		String prefix= null;
		while (!hasTokenizedTag && keys.hasMoreElements()) {
			prefix= (String) keys.nextElement();
			if (value.startsWith(prefix)) {
				index= (Integer) extensionIndexes.get(prefix);
				hasTokenizedTag= true;
			}
		}
		if (index == null) {
			body.write(0x3); // inline string
			writeStringBytes(body, value);
		}
		else {
			// 0x80, then the index as a multi-byte int; any unmatched tail follows as an inline
			// string.
			body.write(0x80);
			writeMultiByteInt(body, index.intValue());
			if (value.length() > prefix.length()) {
				String restStr= value.substring(prefix.length());
				if (restStr.length() > 0) {
					body.write(0x3);
					writeStringBytes(body, restStr);
				}
			}
		}
	}

	/**
	 * Only words longer than 10 letters get their own writeStringToken call, so they can match a
	 * token. Shorter words and every character below 'A' (spaces, digits, punctuation) stay in the
	 * running chunk. E.g. "go Authentication" is sent whole, because the long word follows a space
	 * and is not a boolean key.
	 */
	private void writeStringChunks(String text) throws IOException {
		int chunk= 0;
		int pos= 0, end, length= text.length();
		while (pos < length) {
			// skip to next word
			while (pos < length && text.charAt(pos) < 'A') pos++;
			end= pos;
			while (end < length && text.charAt(end) >= 'A') end++;
			if ((end - pos) > 10) {
				if (pos > chunk && text.charAt(pos - 1) == ' ' && boolTokens.get(text.substring(pos, end)) == null)
					writeStringToken(text.substring(chunk, end));
				else {
					// Otherwise the space before the long word moves into the long word's chunk.
					if (pos > chunk && text.charAt(pos - 1) == ' ')
						pos-= 1;
					if (pos > chunk)
						writeStringToken(text.substring(chunk, pos));
					writeStringToken(text.substring(pos, end));
				}
				chunk= end;
			}
			pos= end;
		}
		// Writes the tail; empty text writes nothing.
		if (pos > chunk) writeStringToken(text.substring(chunk, pos));
	}

	/**
	 * Writes the element with its attributes, then its children or else its text.
	 */
	public final void writeElement(XmlElement element) throws IOException {
		startTag(null, element.name);
		for (Enumeration e= element.attributes == null ? null : element.attributes.keys(); e != null && e.hasMoreElements();) {
			String key= (String) e.nextElement();
			addAttribute(key, (String) element.attributes.get(key));
		}
		if (element.children != null) {
			for (int i= 0; i < element.children.size(); i++) writeElement((XmlElement) element.children.elementAt(i));
		}
		else if (element.text != null && element.text.length() > 0) writeValue(element.text);
		endTag(element.name);
	}

	private void writeBinary(Object bytes) throws IOException {
		writeTokenValue(0xc3, bytes);
	}

	private void writeStringBytes(OutputStream out, String text) throws IOException{
		// Uses the charset set by open or writeHeader; String.getBytes throws NullPointerException
		// while it is still null.
		byte[] bytes= text.getBytes(charset);
		out.write(bytes);
		out.write(0x00);  // NULL TERMINATED STRING
	}
}
