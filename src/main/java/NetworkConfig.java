/**
 * Static lookups of network settings: each getter reads an AppProperties key and falls back to a
 * built-in default. Because getPort is derived from getPorts, both agree on the first port.
 */
public abstract class NetworkConfig implements ServicePorts {
    static {
        String[] entityNames = new String[]{"apos", "quot", "amp", "lt", "gt", "nbsp", "curren", "cent", "pound", "yen", "copy"};
        char[] entityChars = new char[]{'\'', '\"', '&', '<', '>', ' ', '\u00a4', '\u00a2', '\u00a3', '\u00a5', '\u00a9'};
    }

    /**
     * Converts seconds to milliseconds. A product of zero or below, including one that overflows
     * to a negative value, becomes Integer.MAX_VALUE: 5 gives 5000, 0 gives MAX_VALUE.
     */
    public static int secondsToMillis(int seconds) {
        int millis = seconds * 1000;
        return millis <= 0 ? Integer.MAX_VALUE : millis;
    }

    public static String getServerHost() {
        String host = AppProperties.get("chatbox.yahooHost");
        return host != null ? host : "10.172.82.205";
    }

    public static int[] getPorts() {
        String port = AppProperties.get("chatbox.yahooPort");
        // A configured port replaces the whole list with a single entry. A non-numeric value
        // throws NumberFormatException.
        return port != null ? new int[]{Integer.parseInt(port)} : ports;
    }

    public static int getPort() {
        return getPorts()[0];
    }

    public static boolean hasNonAscii(String value) {
        int i = 0;
        while (i < value.length()) {
            // Any char above 127 counts.
            if (value.charAt(i) > 127) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public static String getPagerHost() {
        return "http.pager.yahoo.com";
    }

    public static String getFileTransferHost() {
        String host = AppProperties.get("chatbox.fileTransferHost");
        return host != null ? host : "filetransfer.msg.yahoo.com";
    }

    public static String getHttpProxyAuth() {
        return AppProperties.get("chatbox.httpProxyAuth");
    }

    public static String getProxyHost() {
        String host;
        // "http.proxyHost" takes precedence over "proxyHost", and the result is null if neither is
        // set.
        if ((host = AppProperties.get("http.proxyHost")) == null) {
            host = AppProperties.get("proxyHost");
        }
        return host;
    }

    public static int getProxyPort() {
        String port;
        if ((port = AppProperties.get("http.proxyPort")) == null) {
            port = AppProperties.get("proxyPort");
        }
        if (port == null) {
            // Used only when neither property is set.
            port = "8080";
        }
        return Integer.parseInt(port);
    }

}
