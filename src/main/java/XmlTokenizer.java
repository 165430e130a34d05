/*
 * Turns a WBXML byte stream into a sequence of events that the caller pulls one by one with
 * next(). The constructor must run first, because it consumes the header and the string table that
 * later literal and table references read from. next() sees each token through a one-byte
 * lookahead shared by peek() and readByte(). Page switches change tagPage for the tags that
 * follow, and the openTags stack supplies the name of each end event. Text tokens go through
 * readText(), and tags are looked up in TAGS by page and the token's low six bits.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Pull parser for WBXML documents, read one event at a time: 2 start tag, 3 end tag, 4 text,
 * 1 end of document. Adjacent text pieces (inline strings, string table references, extension
 * tokens and opaque data) come as one text event, during which name is null. Opaque data of up
 * to four bytes reads as a decimal number and longer data as Base64. Attributes are read and
 * dropped. The tables are those of OMA IMPS CSP 1.2 (WV-CSP-Message, public id 0x01): tag
 * tokens by code page from 0x05, the xmlns attribute starts from 0x05 and the extension
 * strings that EXT_T_0 indexes.
 */
public final class XmlTokenizer {
    /**
     * Indexed as TAGS[page][(token & 0x3f) - 5]: token 0x45 on page 0 gives index 0, "Acceptance",
     * and 0x49 gives index 4, "WV-CSP-Message". A null entry is a hole that next() rejects as an
     * unknown tag.
     */
    public static final String[][] TAGS = {
        { // page 0
            "Acceptance", "AddList", "AddNickList", "SName", "WV-CSP-Message", "ClientID", "Code",
            "ContactList", "ContentData", "ContentEncoding", "ContentSize", "ContentType",
            "DateTime", "Description", "DetailedResult", "EntityList", "Group", "GroupID",
            "GroupList", "InUse", "Logo", "MessageCount", "MessageID", "MessageURI", "MSISDN",
            "Name", "NickList", "NickName", "Poll", "Presence", "PresenceSubList", "PresenceValue",
            "Property", "Qualifier", "Recipient", "RemoveList", "RemoveNickList", "Result",
            "ScreenName", "Sender", "Session", "SessionDescriptor", "SessionID", "SessionType",
            "Status", "Transaction", "TransactionContent", "TransactionDescriptor",
            "TransactionID", "TransactionMode", "URL", "URLList", "User", "UserID", "UserList",
            "Validity", "Value" },
        { // page 1
            "AllFunctions", "AllFunctionsRequest", "CancelInvite-Request",
            "CancelInviteUser-Request", "Capability", "CapabilityList", "CapabilityRequest",
            "ClientCapability-Request", "ClientCapability-Response", "DigestBytes", "DigestSchema",
            "Disconnect", "Functions", "GetSPInfo-Request", "GetSPInfo-Response", "InviteID",
            "InviteNote", "Invite-Request", "Invite-Response", "InviteType", "InviteUser-Request",
            "InviteUser-Response", "KeepAlive-Request", "KeepAliveTime", "Login-Request",
            "Login-Response", "Logout-Request", "Nonce", "Password", "Polling-Request",
            "ResponseNote", "SearchElement", "SearchFindings", "SearchID", "SearchIndex",
            "SearchLimit", "KeepAlive-Response", "SearchPairList", "Search-Request",
            "Search-Response", "SearchResult", "Service-Request", "Service-Response",
            "SessionCookie", "StopSearch-Request", "TimeToLive", "SearchString", "CompletionFlag",
            null, "ReceiveList", "VerifyID-Request", "Extended-Request", "Extended-Response",
            "AgreedCapabilityList", "Extended-Data", "OtherServer", "PresenceAttributeNSName",
            "SessionNSName", "TransactionNSName" },
        { // page 2
            "ADDGM", "AttListFunc", "BLENT", "CAAUT", "CAINV", "CALI", "CCLI", "ContListFunc",
            "CREAG", "DALI", "DCLI", "DELGR", "FundamentalFeat", "FWMSG", "GALS", "GCLI", "GETGM",
            "GETGP", "GETLM", "GETM", "GETPR", "GETSPI", "GETWL", "GLBLU", "GRCHN",
            "GroupAuthFunc", "GroupFeat", "GroupMgmtFunc", "GroupUseFunc", "IMAuthFunc", "IMFeat",
            "IMReceiveFunc", "IMSendFunc", "INVIT", "InviteFunc", "MBRAC", "MCLS", "MDELIV",
            "NEWM", "NOTIF", "PresenceAuthFunc", "PresenceDeliverFunc", "PresenceFeat", "REACT",
            "REJCM", "REJEC", "RMVGM", "SearchFunc", "ServiceFunc", "SETD", "SETGP", "SRCH",
            "STSRC", "SUBGCN", "UPDPR", "WVCSPFeat", "MF", "MG", "MM" },
        { // page 3
            "AcceptedCharset", "AcceptedContentLength", "AcceptedContentType",
            "AcceptedTransferEncoding", "AnyContent", "DefaultLanguage", "InitialDeliveryMethod",
            "MultiTrans", "ParserSize", "ServerPollMin", "SupportedBearer", "SupportedCIRMethod",
            "TCPAddress", "TCPPort", "UDPPort" },
        { // page 4
            "CancelAuth-Request", "ContactListProperties", "CreateAttributeList-Request",
            "CreateList-Request", "DefaultAttributeList", "DefaultContactList", "DefaultList",
            "DeleteAttributeList-Request", "DeleteList-Request", "GetAttributeList-Request",
            "GetAttributeList-Response", "GetList-Request", "GetList-Response",
            "GetPresence-Request", "GetPresence-Response", "GetWatcherList-Request",
            "GetWatcherList-Response", "ListManage-Request", "ListManage-Response",
            "UnsubscribePresence-Request", "PresenceAuth-Request", "PresenceAuth-User",
            "PresenceNotification-Request", "UpdatePresence-Request", "SubscribePresence-Request",
            "Auto-Subscribe", "GetReactiveAuthStatus-Request", "GetReactiveAuthStatus-Response" },
        { // page 5
            "Accuracy", "Address", "AddrPref", "Alias", "Altitude", "Building", "Caddr", "City",
            "ClientInfo", "ClientProducer", "ClientType", "ClientVersion", "CommC", "CommCap",
            "ContactInfo", "ContainedvCard", "Country", "Crossing1", "Crossing2",
            "DevManufacturer", "DirectContent", "FreeTextLocation", "GeoLocation", "Language",
            "Latitude", "Longitude", "Model", "NamedArea", "OnlineStatus", "PLMN", "PrefC",
            "PreferredContacts", "PreferredLanguage", "PreferredContent", "PreferredvCard",
            "Registration", "StatusContent", "StatusMood", "StatusText", "Street", "TimeZone",
            "UserAvailability", "Cap", "Cname", "Contact", "Cpriority", "Cstatus", "Note", "Zone",
            null, "Inf_link", "InfoLink", "Link", "Text" },
        { // page 6
            "BlockList", "BlockEntity-Request", "DeliveryMethod", "DeliveryReport",
            "DeliveryReport-Request", "ForwardMessage-Request", "GetBlockedList-Request",
            "GetBlockedList-Response", "GetMessageList-Request", "GetMessageList-Response",
            "GetMessage-Request", "GetMessage-Response", "GrantList", "MessageDelivered",
            "MessageInfo", "MessageNotification", "NewMessage", "RejectMessage-Request",
            "SendMessage-Request", "SendMessage-Response", "SetDeliveryMethod-Request",
            "DeliveryTime" },
        { // page 7
            "AddGroupMembers-Request", "Admin", "CreateGroup-Request", "DeleteGroup-Request",
            "GetGroupMembers-Request", "GetGroupMembers-Response", "GetGroupProps-Request",
            "GetGroupProps-Response", "GroupChangeNotice", "GroupProperties", "Joined",
            "JoinedRequest", "JoinGroup-Request", "JoinGroup-Response", "LeaveGroup-Request",
            "LeaveGroup-Response", "Left", "MemberAccess-Request", "Mod", "OwnProperties",
            "RejectList-Request", "RejectList-Response", "RemoveGroupMembers-Request",
            "SetGroupProps-Request", "SubscribeGroupNotice-Request",
            "SubscribeGroupNotice-Response", "Users", "WelcomeNote", "JoinGroup",
            "SubscribeNotification", "SubscribeType", "GetJoinedUsers-Request",
            "GetJoinedUsers-Response", "AdminMapList", "AdminMapping", "Mapping", "ModMapping",
            "UserMapList", "UserMapping" },
        { // page 8
            "MP", "GETAUT", "GETJU", "VRID", "VerifyIDFunc" },
        { // page 9
            "CIR", "Domain", "ExtBlock", "HistoryPeriod", "IDList", "MaxWatcherList",
            "ReactiveAuthState", "ReactiveAuthStatus", "ReactiveAuthStatusList", "Watcher",
            "WatcherStatus" },
        { // page 10
            "WV-CSP-VersionDiscovery-Request", "WV-CSP-VersionDiscovery-Response", "VersionList" }
    };
    public static final String[] ATTRS = {
        "xmlns=http://www.wireless-village.org/CSP", "xmlns=http://www.wireless-village.org/PA",
        "xmlns=http://www.wireless-village.org/TRC",
        "xmlns=http://www.openmobilealliance.org/DTD/WV-CSP",
        "xmlns=http://www.openmobilealliance.org/DTD/WV-PA",
        "xmlns=http://www.openmobilealliance.org/DTD/WV-TRC" };
    /**
     * Indexed directly by the number that follows an EXT_T_0 token in readText(), so index 0 is
     * "AccessType" and index 7 is "BASE64". Null slots make readText() throw.
     */
    public static final String[] EXT = {
        "AccessType", "ActiveUsers", "Admin", "application/", "application/vnd.wap.mms-message",
        "application/x-sms", "AutoJoin", "BASE64", "Closed", "Default", "DisplayName", "F", "G",
        "GR", "http://", "https://", "image/", "Inband", "IM", "MaxActiveUsers", "Mod", "Name",
        "None", "N", "Open", "Outband", "PR", "Private", "PrivateMessaging", "PrivilegeLevel",
        "Public", "P", "Request", "Response", "Restricted", "ScreenName", "Searchable", "S", "SC",
        "text/", "text/plain", "text/x-vCalendar", "text/x-vCard", "Topic", "T", "Type", "U", "US",
        "www.wireless-village.org", "AutoDelete", "GM", "Validity", "DENIED", "GRANTED", "PENDING",
        "ShowID", null, null, null, null, null, "GROUP_ID", "GROUP_NAME", "GROUP_TOPIC",
        "GROUP_USER_ID_JOINED", "GROUP_USER_ID_OWNER", "HTTP", "SMS", "STCP", "SUDP", "USER_ALIAS",
        "USER_EMAIL_ADDRESS", "USER_FIRST_NAME", "USER_ID", "USER_LAST_NAME", "USER_MOBILE_NUMBER",
        "USER_ONLINE_STATUS", "WAPSMS", "WAPUDP", "WSP", "GROUP_USER_ID_AUTOJOIN", null, null,
        null, null, null, null, null, null, null, null, "ANGRY", "ANXIOUS", "ASHAMED",
        "AUDIO_CALL", "AVAILABLE", "BORED", "CALL", "CLI", "COMPUTER", "DISCREET", "EMAIL",
        "EXCITED", "HAPPY", "IM", "IM_OFFLINE", "IM_ONLINE", "IN_LOVE", "INVINCIBLE", "JEALOUS",
        "MMS", "MOBILE_PHONE", "NOT_AVAILABLE", "OTHER", "PDA", "SAD", "SLEEPY", "SMS",
        "VIDEO_CALL", "VIDEO_STREAM" };

    /**
     * Holds the value the last next() call returned, so it stays 2 after a start tag until the
     * next call.
     */
    public int eventType;
    /**
     * Null during text and end-of-document events. For the extra end event of an empty tag it
     * still holds that tag's name, because next() returns before clearing it.
     */
    public String name;
    public String text;
    private InputStream in;
    /**
     * Counts bytes taken from the stream, once per in.read(), so a byte that is peeked and then
     * consumed counts only once.
     */
    private int position;
    private byte[] stringTable;
    private int tagPage;
    /**
     * The one-byte lookahead, where -1 means nothing is held.
     */
    private int peeked = -1;
    /**
     * Names of start tags that have content: pushed when such a tag starts and popped on END, so
     * each end event carries the matching name.
     */
    private Vector openTags = new Vector();
    /**
     * Set by a start tag without the content bit, so the following next() call returns its end
     * event without reading a byte.
     */
    private boolean emptyTag;

    /**
     * Reads the header: version, public id, charset (UTF-8 assumed) and string table.
     */
    public XmlTokenizer(InputStream in) throws IOException {
        this.in = in;
        // Version byte.
        readByte();
        // A public id of 0 means a string table index follows in its place, and that index is read
        // and skipped.
        if (readInt() == 0) {
            readInt();
        }
        // Charset number, read and ignored.
        readInt();
        // Table length as a multi-byte integer, then that many raw bytes; a length of 0 leaves an
        // empty table.
        stringTable = new byte[readInt()];
        for (int i = 0; i < stringTable.length; i++) {
            stringTable[i] = (byte) readByte();
        }
    }

    public final int next() throws IOException, PositionedException {
        if (emptyTag) {
            emptyTag = false;
            return eventType = 3;
        }
        // Cleared so that a text or tag name from the previous event never carries over.
        name = null;
        text = null;
        int id = peek();
        // SWITCH_PAGE (0) is followed by the page byte; the loop handles several switches in a
        // row, and the page stays in force for later tags.
        while (id == 0) {
            peeked = -1;
            tagPage = readByte();
            id = peek();
        }
        // peek() returns -1 only at the end of the stream, which is checked only between tokens.
        if (id == -1) {
            return eventType = 1;
        }
        if (id == 1) {
            peeked = -1;
            name = (String) openTags.lastElement();
            openTags.removeElementAt(openTags.size() - 1);
            return eventType = 3;
        }
        // Consecutive text tokens merge into one event: STR_I "ab" followed by ENTITY 0x63 yields
        // "abc".
        if (isText(id)) {
            StringBuffer buffer = new StringBuffer();
            while (isText(id = peek())) {
                peeked = -1;
                buffer.append(readText(id));
            }
            text = buffer.toString();
            return eventType = 4;
        }
        peeked = -1;
        // Token 4 is LITERAL, whose tag name is read from the string table at the offset that
        // follows.
        if ((id & 0x3f) == 4) {
            name = tableString(readInt());
        } else {
            // A page beyond the table, an index below 0 (tokens 0x00 to 0x04 with flag bits), or a
            // null slot all count as an unknown tag.
            String[] page = tagPage < TAGS.length ? TAGS[tagPage] : null;
            int index = (id & 0x3f) - 5;
            if (page == null || index < 0 || index >= page.length || page[index] == null) {
                throw new PositionedException("unknown tag " + Integer.toHexString(id), this, null);
            }
            name = page[index];
        }
        // Bit 0x80 marks attributes, which run up to END (1). Tokens that carry data (page switch,
        // STR_I, LITERAL, EXT_T_0, STR_T, OPAQUE) have their payload read through readText() so
        // the stream stays aligned, and all other attribute bytes are single tokens.
        if ((id & 0x80) != 0) {
            // Attribute starts, values and page switches up to END
            for (int a = readByte(); a != 1; a = readByte()) {
                if (a == 0 || a == 3 || a == 4 || a == 0x80 || a == 0x83 || a == 0xc3) {
                    readText(a);
                }
            }
        }
        // Bit 0x40 marks content; without it the tag gets an immediate end event through emptyTag.
        if ((id & 0x40) != 0) {
            openTags.addElement(name);
        } else {
            emptyTag = true;
        }
        return eventType = 2;
    }

    /**
     * Also true after non-text events, since text is null then.
     */
    public final boolean isWhitespace() {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Gives text such as "byte 57 in Login-Request".
     */
    public final String getPositionDescription() {
        return "byte " + position + (name == null ? "" : " in " + name);
    }

    private static boolean isText(int id) {
        // ENTITY, STR_I, EXT_T_0, STR_T and OPAQUE respectively.
        return id == 2 || id == 3 || id == 0x80 || id == 0x83 || id == 0xc3;
    }

    /**
     * Reads the data after the token id: an inline string, a string table reference, an entity,
     * an extension string, opaque data, or a page number.
     */
    private String readText(int id) throws IOException, PositionedException {
        switch (id) {
            // Used only from the attribute loop: the page byte after SWITCH_PAGE is skipped,
            // yielding "", and tagPage does not change.
            case 0:
                readByte();
                return "";
            case 2:
                // The cast to char keeps only the low 16 bits of the entity value.
                return String.valueOf((char) readInt());
            case 3:
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // An inline string runs to a zero byte, and the collected bytes are decoded as
                // UTF-8.
                for (int b = readByte(); b != 0; b = readByte()) {
                    bytes.write(b);
                }
                return new String(bytes.toByteArray(), "UTF-8");
            }
            // LITERAL and STR_T both carry a string table offset.
            case 4:
            case 0x83:
                return tableString(readInt());
            case 0x80:
            {
                int index = readInt();
                if (index >= EXT.length || EXT[index] == null) {
                    throw new PositionedException("unknown extension value " + index, this, null);
                }
                return EXT[index];
            }
            // Reached for OPAQUE (0xc3): a length, then the bytes. value is built big-endian, so
            // bytes 0x01 0x02 give "258". Data longer than four bytes is returned as Base64 of the
            // bytes instead.
            default:
            {
                byte[] data = new byte[readInt()];
                long value = 0;
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) readByte();
                    value = value << 8 | data[i] & 0xff;
                }
                return data.length <= 4 ? String.valueOf(value) : Base64Codec.encode(data);
            }
        }
    }

    /**
     * Reads a zero-terminated UTF-8 string starting at offset, stopping at the table's end if
     * there is no terminator. For a table "ab\0cd\0", offset 3 gives "cd".
     */
    private String tableString(int offset) throws IOException {
        int end = offset;
        while (end < stringTable.length && stringTable[end] != 0) {
            end++;
        }
        return new String(stringTable, offset, end - offset, "UTF-8");
    }

    /**
     * Reads a byte only when none is held, so repeated calls return the same byte until a consumer
     * resets peeked.
     */
    private int peek() throws IOException {
        if (peeked == -1) {
            peeked = in.read();
            position++;
        }
        return peeked;
    }

    /**
     * Consumes the held byte if there is one, otherwise reads a new byte. Unlike peek(), the end
     * of the stream throws here, because every caller needs a real byte.
     */
    private int readByte() throws IOException {
        int b = peeked != -1 ? peeked : in.read();
        if (peeked == -1) {
            position++;
        }
        peeked = -1;
        if (b == -1) {
            throw new IOException("unexpected end of document at byte " + position);
        }
        return b;
    }

    /**
     * A WBXML multi-byte integer: 7 bits per byte, most significant first, with a set high bit
     * meaning more bytes follow. Bytes 0x81 0x20 give 1 << 7 | 0x20 = 160.
     */
    private int readInt() throws IOException {
        int value = 0;
        int b;
        do {
            b = readByte();
            value = value << 7 | b & 0x7f;
        } while ((b & 0x80) != 0);
        return value;
    }
}
