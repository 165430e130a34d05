import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ad server that AdLoader asks (a plain HTTP server on 127.0.0.1). It answers
 * ADV/ticker.xml with the text of ticker.txt and ADV/loading_screen.xml with the address of
 * loading_screen.png, both files from its folder; a document's newupdatetime is its file's
 * modification time.
 *
 * Usage: java -cp target/classes AdServer [folder] [port]   (defaults: stubs/ads 8490)
 */
public final class AdServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ADV/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only the end of the path picks the reply, and the request body is read and
                // ignored.
                String path = exchange.getRequestURI().getPath();
                readAll(exchange.getRequestBody());
                File ticker = new File(folder, "ticker.txt");
                File image = new File(folder, "loading_screen.png");
                byte[] body;
                String type = "text/xml";
                if (path.endsWith("/ticker.xml")) {
                    body = document("<text>" + new String(readFile(ticker), "UTF-8").trim() + "</text>", ticker);
                } else if (path.endsWith("/loading_screen.xml")) {
                    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ADV/loading_screen.png";
                    body = document("<imageURL>" + url + "</imageURL>", image);
                } else if (path.endsWith("/loading_screen.png")) {
                    body = readFile(image);
                    type = "image/png";
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static byte[] document(String content, File source) throws IOException {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>OK</status>" + content
                + "<newupdatetime>" + source.lastModified() + "</newupdatetime></response>").getBytes("UTF-8");
    }

    private static byte[] readFile(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/ads");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8490;
        start(folder, port);
        System.out.println("Ad server stand-in on http://127.0.0.1:" + port + "/ADV/");
    }
}
