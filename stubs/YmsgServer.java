/*
 * Unlike the real Yahoo service, everything runs in one process on loopback and lives in memory.
 * Users come only from the data file, and each connection gets its own thread whose packets are
 * handled under one lock on the server. Packets for an offline user wait in that user's outbox
 * until the next login. Uploaded files are held in a map until the process ends.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Yahoo! Messenger (YMSG) server and its file-transfer HTTP host, on
 * 127.0.0.1 only. Written from the program's own client (YahooSession): it checks passwords
 * with the same challenge-response, keeps each user's friend groups, sends the buddy list and
 * presence on login, relays messages, buzzes, status changes, friend requests and answers and
 * file offers, keeps what arrives for an offline user until the user logs in, and stores
 * uploaded files for download.
 *
 * Users come from a data file, one user a line:
 *   id password group:friend,friend group:friend ...
 *
 * Start: java -cp target/classes YmsgServer stubs/yahoo-users.txt [ymsgPort [httpPort]]
 * (defaults 5050 and 5100).
 */
public final class YmsgServer {
    static final int LOGON = 0x01, LOGOFF = 0x02, MESSAGE = 0x06, FILETRANSFER = 0x46,
            AUTHRESP = 0x54, LIST = 0x55, AUTH = 0x57, ADDBUDDY = 0x83, REMBUDDY = 0x84,
            STATUS_UPDATE = 0xc6, AUTHORIZATION = 0xd6;
    static final int OFFLINE_STATUS = 5;

    final class User {
        String id;
        String password;
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Client client;
        int status;
        String text;
        String busy = "0";
        List<byte[]> outbox = new ArrayList<byte[]>();

        boolean visible() {
            return client != null && status != 12;
        }

        boolean hasFriend(String friend) {
            for (List<String> members : groups.values()) {
                if (members.contains(friend)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Map<String, User> users = new HashMap<String, User>();
    /** "requester>friend" while the friend has not answered the request. */
    private final Set<String> pending = new HashSet<String>();
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Random random = new Random();
    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private int sessions = 0x1000;

    public YmsgServer(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            User user = new User();
            user.id = words[0];
            user.password = words[1];
            for (int i = 2; i < words.length; i++) {
                int colon = words[i].indexOf(':');
                List<String> members = new ArrayList<String>();
                for (String friend : words[i].substring(colon + 1).split(",")) {
                    if (friend.length() > 0) {
                        members.add(friend);
                    }
                }
                user.groups.put(words[i].substring(0, colon), members);
            }
            users.put(user.id, user);
        }
        in.close();
    }

    public static void main(String[] args) throws IOException {
        YmsgServer server = new YmsgServer(args[0]);
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 5050, args.length > 2 ? Integer.parseInt(args[2]) : 5100);
        System.out.println("YMSG stand-in on 127.0.0.1:" + server.getPort() + ", file host on 127.0.0.1:" + server.getHttpPort());
    }

    /** Port 0 picks a free port. */
    public void start(int port, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(port, 50, local);
        httpServer = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        httpServer.createContext("/", new FileHost());
        httpServer.start();
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        new Thread(new Client(serverSocket.accept())).start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        httpServer.stop(0);
        synchronized (this) {
            for (User user : users.values()) {
                if (user.client != null) {
                    user.client.socket.close();
                }
            }
        }
    }

    /** The same answer YahooSession computes for the challenge. */
    static String response(String user, String password, String challenge, boolean crypt) {
        byte[] hash = crypt
                ? YahooBase64.md5(YahooBase64.md5CryptBytes(password, "$1$_2S43d5f"))
                : YahooBase64.md5String(password);
        return YahooBase64.encodeToString(Md5Digest.hash((YahooBase64.encodeToString(hash) + user + challenge).getBytes()));
    }

    /** Builds a packet: YMSG, version 13, body length, service, status, session id, body. */
    static byte[] packet(int service, int status, long sessionId, String... pairs) {
        Utf8Writer body = new Utf8Writer();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.writePair(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        byte[] payload = body.toBytes();
        ByteWriter out = new ByteWriter(20 + payload.length);
        out.writeBytes(new byte[] {'Y', 'M', 'S', 'G', 0, 13, 0, 0}, 0, 8);
        out.writeShort(payload.length);
        out.writeShort(service);
        out.writeInt(status);
        out.writeInt((int) sessionId);
        out.writeBytes(payload, 0, payload.length);
        return out.bytes;
    }

    static String value(String[] values, String key) {
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i].equals(key)) {
                return values[i + 1];
            }
        }
        return null;
    }

    /** Sends now to an online user, or keeps it for the next login. */
    private void deliver(User user, byte[] packet) {
        if (user.client != null) {
            user.client.write(packet);
        } else {
            user.outbox.add(packet);
        }
    }

    /** What friends see of this user: its status, or offline. */
    private byte[] presence(User user) {
        if (!user.visible()) {
            return packet(LOGOFF, 0, 0, "7", user.id);
        }
        if (user.status == 99) {
            return packet(STATUS_UPDATE, 0, 0, "7", user.id, "10", "99", "19", user.text, "47", user.busy);
        }
        return packet(STATUS_UPDATE, 0, 0, "7", user.id, "10", String.valueOf(user.status));
    }

    /** Tells every online user who lists this one (and is not waiting for its answer). */
    private void announce(User user) {
        byte[] packet = presence(user);
        for (User other : users.values()) {
            if (other != user && other.client != null && other.hasFriend(user.id) && !pending.contains(other.id + ">" + user.id)) {
                other.client.write(packet);
            }
        }
    }

    final class Client implements Runnable {
        final Socket socket;
        private OutputStream out;
        private User user;
        private String challenge;
        private final int session = ++sessions;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                // the reader sees the broken connection
            }
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                YmsgPacketReader in = new YmsgPacketReader(socket.getInputStream());
                YmsgPacket packet;
                while ((packet = in.readPacket()) != null) {
                    synchronized (YmsgServer.this) {
                        if (!handle(packet.service, packet.values)) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            synchronized (YmsgServer.this) {
                if (user != null && user.client == this) {
                    user.client = null;
                    announce(user);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private boolean handle(int service, String[] values) {
            if (user == null) {
                if (service == AUTH) {
                    challenge = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                    write(packet(AUTH, 0, session, "1", value(values, "1"), "94", challenge, "13", "0"));
                    return true;
                }
                if (service != AUTHRESP || challenge == null) {
                    return false;
                }
                String id = value(values, "0");
                User found = users.get(id);
                if (found == null) {
                    write(packet(AUTHRESP, 0, session, "66", "3"));
                    return false;
                }
                if (!response(id, found.password, challenge, false).equals(value(values, "6"))
                        || !response(id, found.password, challenge, true).equals(value(values, "96"))) {
                    write(packet(AUTHRESP, 0, session, "66", "13"));
                    return false;
                }
                login(found);
                return true;
            }
            switch (service) {
                case LOGOFF:
                    return false;
                case STATUS_UPDATE:
                    user.status = Integer.parseInt(value(values, "10"));
                    user.text = value(values, "19");
                    user.busy = value(values, "47") == null ? "0" : value(values, "47");
                    announce(user);
                    return true;
                case MESSAGE: {
                    User to = users.get(value(values, "5"));
                    if (to != null) {
                        deliver(to, packet(MESSAGE, to.client != null ? 1 : OFFLINE_STATUS, 0, "4", user.id, "5", to.id,
                                "14", value(values, "14"), "15", String.valueOf(System.currentTimeMillis() / 1000), "97", "1"));
                    }
                    return true;
                }
                case FILETRANSFER: {
                    User to = users.get(value(values, "5"));
                    if (to != null) {
                        deliver(to, packet(FILETRANSFER, 1, 0, "4", user.id, "5", to.id, "14", value(values, "14"),
                                "20", value(values, "20"), "27", value(values, "27")));
                    }
                    return true;
                }
                case ADDBUDDY: {
                    String friend = value(values, "7");
                    String group = value(values, "65");
                    User other = users.get(friend);
                    if (other == null || user.hasFriend(friend)) {
                        write(packet(ADDBUDDY, 0, session, "1", user.id, "7", friend, "65", group, "66", other == null ? "3" : "2"));
                        return true;
                    }
                    if (!user.groups.containsKey(group)) {
                        user.groups.put(group, new ArrayList<String>());
                    }
                    // Friend-list changes stay in memory only, because the data file is read once
                    // in the constructor and never written. Friends added or removed here are
                    // therefore lost on restart, whereas the real service kept buddy lists on its
                    // own servers across sessions.
                    user.groups.get(group).add(friend);
                    pending.add(user.id + ">" + friend);
                    write(packet(ADDBUDDY, 0, session, "1", user.id, "7", friend, "65", group, "66", "0"));
                    deliver(other, packet(AUTHORIZATION, 1, 0, "4", user.id, "5", friend, "14", value(values, "14")));
                    return true;
                }
                case REMBUDDY: {
                    String friend = value(values, "7");
                    String group = value(values, "65");
                    List<String> members = user.groups.get(group);
                    boolean removed = members != null && members.remove(friend);
                    write(packet(REMBUDDY, 0, session, "1", user.id, "7", friend, "65", group, "66", removed ? "0" : "3"));
                    return true;
                }
                case AUTHORIZATION: {
                    User requester = users.get(value(values, "5"));
                    if (requester == null || !pending.remove(requester.id + ">" + user.id)) {
                        return true;
                    }
                    if ("1".equals(value(values, "13"))) {
                        if (requester.client != null && user.visible()) {
                            requester.client.write(presence(user));
                        }
                    } else {
                        for (List<String> members : requester.groups.values()) {
                            members.remove(user.id);
                        }
                        deliver(requester, packet(AUTHORIZATION, 1, 0, "4", user.id, "5", requester.id, "13", "2", "14", value(values, "14")));
                    }
                    return true;
                }
            }
            // Any service outside the cases above is ignored while the connection stays open. The
            // real YMSG protocol has further services, such as typing notices and pings, which
            // this stub neither relays nor answers, so a client waiting on such a reply gets
            // nothing.
            return true;
        }

        /** Buddy list, own logon with the friends online, then what waited, then the news. */
        private void login(User found) {
            if (found.client != null) {
                try {
                    found.client.socket.close();
                } catch (IOException e) {
                }
            }
            user = found;
            user.client = this;
            user.status = 0;
            user.text = null;
            user.busy = "0";
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, List<String>> group : user.groups.entrySet()) {
                list.append(group.getKey()).append(':');
                for (Iterator<String> i = group.getValue().iterator(); i.hasNext();) {
                    list.append(i.next()).append(i.hasNext() ? "," : "");
                }
                list.append('\n');
            }
            write(packet(LIST, 0, session, "87", list.toString()));
            List<String> logon = new ArrayList<String>();
            Collections.addAll(logon, "0", user.id, "1", user.id);
            for (List<String> members : user.groups.values()) {
                for (String friend : members) {
                    User other = users.get(friend);
                    if (other != null && other.visible() && !pending.contains(user.id + ">" + friend)) {
                        Collections.addAll(logon, "7", friend, "10", String.valueOf(other.status));
                        if (other.status == 99) {
                            Collections.addAll(logon, "19", other.text, "47", other.busy);
                        }
                    }
                }
            }
            write(packet(LOGON, 0, session, logon.toArray(new String[0])));
            for (byte[] waiting : user.outbox) {
                write(waiting);
            }
            user.outbox.clear();
            announce(user);
        }
    }

    /** POST /upload?from=&to=&name= stores a file and answers its address; GET /file/n/name serves it. */
    final class FileHost implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            int code = 200;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/upload")) {
                String query = exchange.getRequestURI().getQuery();
                String name = "file";
                for (String part : (query == null ? "" : query).split("&")) {
                    if (part.startsWith("name=")) {
                        name = part.substring(5);
                    }
                }
                String key = files.size() + 1 + "/" + name;
                files.put(key, readAll(exchange.getRequestBody()));
                answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/file/" + key).getBytes("UTF-8");
            } else if (path.startsWith("/file/") && files.containsKey(path.substring(6))) {
                answer = files.get(path.substring(6));
            } else {
                code = 404;
                answer = "not found".getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
