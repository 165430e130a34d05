/*
 * Fetches ticker text and a loading-screen image from an ad server over HTTP. loadTicker and
 * loadLoadingScreen each return at once and start a background thread in fetchAsync. That thread
 * POSTs an XML request from buildRequest, reads the reply and passes it to parseTickerResponse or
 * parseImageResponse. The ticker parser hands the text to the chatbox controller and the
 * listener's header. The image parser stores imageUrl and updateTime in fields and, when the time
 * differs from the chatbox's, starts a second thread to download the bytes for
 * controller.setLoadingImage; every failure along either path is swallowed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

/**
 * Responsible for loading the ticker text and images.
 */
public final class AdLoader {
    /**
     * Last newupdatetime from an image response; passed on to the controller's setLoadingImage.
     */
    private String updateTime;
    /**
     * Must be non-null before any load call, because buildRequest and parseImageResponse read its
     * update-time fields directly; only the ticker parser and the download thread check it for
     * null.
     */
    private Chatbox chatbox;
    /**
     * Stays null with the one-argument constructor, in which case ticker text goes only to the
     * chatbox controller.
     */
    private ChatCanvas listener;
    /**
     * Written by the response thread just before the download thread starts; that thread reads it
     * through getImageUrl, so a later image response replaces it.
     */
    private String imageUrl;

    /**
     * Leaves listener null, so ticker replies update only the chatbox controller.
     */
    public AdLoader(Chatbox chatbox) {
        super();
        this.chatbox = chatbox;
    }

    public AdLoader(Chatbox chatbox, ChatCanvas listener) {
        super();
        this.chatbox = chatbox;
        this.listener = listener;
    }

    /**
     * Type 0 selects ticker.xml, the text_ticker request and parseTickerResponse.
     */
    public final void loadTicker() {
        this.fetchAsync(0);
    }

    /**
     * Type 1 selects loading_screen.xml, the loading_image request and parseImageResponse.
     */
    public final void loadLoadingScreen() {
        this.fetchAsync(1);
    }

    /**
     * Each value is taken from just after its opening tag up to the next '<'. For example
     * "<status>OK</status>" gives "OK", which is compared case-insensitively. Any other status, or
     * no status element, ends processing without a download.
     */
    private void parseImageResponse(String data) {
        if (data != null) {
            int dataIndex = data.indexOf("<status>");
            if (dataIndex >= 0) {
                // 8 is the length of "<status>", and the search for '<' from one past the tag
                // start skips the tag's own '<' and lands on the closing tag.
                String status = data.substring(dataIndex + 8,
				        data.indexOf('<', dataIndex + 1));
                if (status.toLowerCase().equals("ok")) {
                    // Extract URL if available
                    dataIndex = data.indexOf("<imageURL>");
                    // With no imageURL element, updateTime is left as it was and nothing is
                    // downloaded.
                    if (dataIndex > 0) {
                        this.imageUrl =
						        data.substring(dataIndex + 10,
						                data.indexOf('<', dataIndex + 1));
                        // 15 is the length of "<newupdatetime>"; the value is kept in the field so
                        // the download thread can pass it on with the image.
                        dataIndex = data.indexOf("<newupdatetime>");
                        this.updateTime =
						        data.substring(dataIndex + 15,
                                        data.indexOf('<', dataIndex + 1));
                        // The image is fetched only when the new update time differs from
                        // chatbox.imageUpdateTime, the value this loader sends as updatetime in
                        // loading_image requests.
                        if (!this.updateTime.equals(this.chatbox.imageUpdateTime)) {
                            // Separate thread, so the download does not hold up the thread that
                            // fetched and parsed the XML reply.
                            new Thread() {
                                public final void run() {
                                    HttpConnection c = null;
                                    InputStream is = null;
                                    try {
                                        c = (HttpConnection) Connector.open(AdLoader.getImageUrl(AdLoader.this));
                                        int rc = c.getResponseCode();
                                        if (rc == HttpConnection.HTTP_OK) {
                                            is = c.openInputStream();
                                            ContentConnection cc = (ContentConnection) c;
                                            // MIDP reports -1 when the server sends no length,
                                            // which the next branch treats as unknown.
                                            int len = (int) cc.getLength();
                                            byte[] data;
                                            // Unknown or zero length: the body is read one byte at
                                            // a time until end of stream.
                                            if (len <= 0) {
                                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                int ch;
                                                while ((ch = is.read()) != -1) {
                                                    bos.write(ch);
                                                }
                                                data = bos.toByteArray();
                                            }
                                            else {
                                                // Known length: reads into a buffer of exactly len
                                                // bytes, looping because one read may return fewer
                                                // bytes than asked.
                                                int readCount = 0;
                                                data = new byte[len];
                                                int count = 0;
                                                while (readCount != len && count != -1) {
                                                    count = is.read(data, readCount, len - readCount);
                                                    readCount += count;
                                                }
                                                // A stream that ends short leaves no image.
                                                if (readCount != len) {
                                                    data = null;
                                                }
                                            }
                                            // The image and the update time that came with it are
                                            // delivered together, so the controller receives both
                                            // from the same response.
                                            if (data != null && AdLoader.getChatbox(AdLoader.this) != null) {
                                                AdLoader.getChatbox(AdLoader.this).controller.setLoadingImage(
								                        data, AdLoader.getUpdateTime(AdLoader.this));
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                    	// Any failure means setLoadingImage is not called; no error is
                                    	// reported.
                                    	; // Intentionally blank
                                    }
                                    finally {
                                        // Stream closed before the connection, and each close
                                        // failure is ignored so the other still runs.
                                        if (is != null) {
                                            try {
                                                is.close();
                                            }
                                            catch (IOException ioe) {
                                            	; // Intentionally blank
                                            }
                                        }
                                        if (c != null) {
                                            try {
                                                c.close();
                                            }
                                            catch (IOException ioe) {
                                            	; // Intentionally blank
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same tag extraction as parseImageResponse: status must be "ok" in any case and a
     * text element must follow. The new update time is passed to the controller with the text, and
     * the listener only receives the text.
     */
    private void parseTickerResponse(String data) {
        if (data != null) {
            int dataIndex = data.indexOf("<status>");
            if (dataIndex >= 0) {
                String status =
				        data.substring(dataIndex + 8,
				                data.indexOf('<', dataIndex + 1));
                if (status.toLowerCase().equals("ok")) {
                    // extract text if available
                    dataIndex = data.indexOf("<text>");
                    // With no text element, neither the controller nor the listener is called.
                    if (dataIndex > 0) {
                        String text =
						        data.substring(dataIndex + 6,
						                data.indexOf('<', dataIndex + 1));
                        dataIndex = data.indexOf("<newupdatetime>");
                        String newUpdateTime = data.substring(dataIndex + 15,
                                data.indexOf('<', dataIndex + 1));
                        // Guarded here, though buildRequest has already dereferenced chatbox for
                        // this same request.
                        if (this.chatbox != null) {
                            this.chatbox.controller.setLastMessage(text,
                                    newUpdateTime);
                        }
                        // The listener, when one was given, shows the same text as its header.
                        if (this.listener != null) {
                            this.listener.setHeaderText(text);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the XML body: type 0 asks for ticker text, any other type for the loading image. The
     * updatetime sent is chatbox.tickerUpdateTime for the ticker and chatbox.imageUpdateTime for the
     * image, so chatbox must be non-null.
     */
    private byte[] buildRequest(int type) {
        // For type 0 the body reads <?xml version="1.0"
        // encoding="UTF-8"?><request><type>text_ticker</type><updatetime>T</updatetime></request>,
        // where T is chatbox.tickerUpdateTime.
        StringBuffer req = new StringBuffer();
        req.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        req.append("<request>");
        req.append("<type>");
        if (type == 0) {
            req.append("text_ticker");
        }
        else {
            req.append("loading_image");
        }
        req.append("</type>");
        req.append("<updatetime>");
        if (type == 0) {
            req.append(this.chatbox.tickerUpdateTime);
        }
        else {
            req.append(this.chatbox.imageUpdateTime);
        }
        req.append("</updatetime>");
        req.append("</request>");

        return req.toString().getBytes();
    }

    /**
     * Each call starts its own thread and returns at once; results arrive only through the parse
     * methods, and nothing reports failure to the caller.
     */
    private void fetchAsync(final int requestType) {
        // POST the request and parse the response on a background thread
        new Thread() {
            // Copied from the final parameter in an instance initializer so run() reads its own
            // copy of the request type.
            private final int type;
            {
                this.type = requestType;
            }
            public final void run() {
                String url = null;
                // The setting chatbox.adServer points at the server's ADV folder.
                String server = AppProperties.get("chatbox.adServer");
                // Used when the chatbox.adServer property is unset; the file name is appended
                // directly, so a configured value needs its trailing slash.
                if (server == null) {
                    server = "http://10.172.85.8/ADV/";
                }
                // The request type alone picks both the file and the parser used later.
                if (this.type == 0) {
                    url = server + "ticker.xml";
                }
                else {
                    url = server + "loading_screen.xml";
                }
                HttpConnection c = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    c = (HttpConnection) Connector.open(url);

                    // Goes through the static accessor because the anonymous thread calls the
                    // outer instance's private method that way.
                    byte[] request = AdLoader.buildRequestFor(AdLoader.this, this.type);

                    if (request != null) {
                        // Declares the body length and an XML content type before the body is
                        // written and flushed.
                        c.setRequestMethod(HttpConnection.POST);
                        c.setRequestProperty("Content-Length", String.valueOf(request.length));
                        c.setRequestProperty("Content-Type", "text/xml");
                        os = c.openOutputStream();
                        os.write(request);
                        os.flush();
                    }

                    // Only an HTTP 200 reply is read; any other status leaves the chatbox
                    // unchanged.
                    int rc = c.getResponseCode();
                    if (rc == HttpConnection.HTTP_OK) {
                        is = c.openInputStream();
                        ContentConnection cc = (ContentConnection) c;
                        int len = (int) cc.getLength();
                        int count;
                        // The body is read and parsed only when the server reports a positive
                        // length; an unknown (-1) or zero length skips parsing.
                        if (len > 0) {
                            byte[] responseBuffer = new byte[512];
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Reads in 512-byte chunks until end of stream rather than stopping at
                            // the reported length.
                            do {
                                count = is.read(responseBuffer, 0, 512);
                                if (count != -1) {
                                    bos.write(responseBuffer, 0, count);
                                }
                            } while (count != -1);
                            byte[] data = bos.toByteArray();

                            bos.close();

                            // The reply is decoded as UTF-8 before the tag-based parsing.
                            if (this.type == 0) {
                                AdLoader.parseTickerFor(AdLoader.this, new String(data, "UTF-8"));
                            }
                            else {
                                AdLoader.parseImageFor(AdLoader.this, new String(data, "UTF-8"));
                            }
                        }
                    }
                }
                catch (Exception e) {
                	// Any exception, from open, write, read or parse, ends the fetch silently.
                	; // Intentionally blank
                }
                finally {
                    // Input, then output, then the connection are closed, each guarded so one
                    // failure does not stop the rest.
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ioe) {
                        	; // Intentionally blank
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (IOException ioe) {
                            // Nothing to do here
                        }
                    }
                    if (c != null) {
                        try {
                            c.close();
                        }
                        catch (IOException ioe) {
                        	; // Intentionally blank
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * These static accessors take the instance as an argument and are how the anonymous thread
     * classes reach private members.
     */
    public static String getImageUrl(AdLoader adLoader) {
        return adLoader.imageUrl;
    }

    public static Chatbox getChatbox(AdLoader adLoader) {
        return adLoader.chatbox;
    }

    public static String getUpdateTime(AdLoader adLoader) {
        return adLoader.updateTime;
    }

    /**
     * Delegates to buildRequest; the instance's chatbox supplies the update time.
     */
    public static byte[] buildRequestFor(AdLoader adLoader, int type) {
        return adLoader.buildRequest(type);
    }

    /**
     * Runs on the fetch thread, so setLastMessage and setHeaderText are called from that thread.
     */
    public static void parseTickerFor(AdLoader adLoader, String responseString) {
        adLoader.parseTickerResponse(responseString);
    }

    /**
     * Runs on the fetch thread and may start a second thread for the image download.
     */
    public static void parseImageFor(AdLoader adLoader, String responseString) {
        adLoader.parseImageResponse(responseString);
    }


}
