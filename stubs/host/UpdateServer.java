// Stand-in for the update server, which can't be had here: it serves a version number over HTTP
// on this machine, at the path of the update URL in SnapCamera. The hosts file beside it points
// the URL's host at this machine (surefire's argLine sets jdk.net.hosts.file).
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    /** How many version requests were answered. */
    public final AtomicInteger answered = new AtomicInteger();

    public UpdateServer(String latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/files/snapphotoversion", exchange -> {
            byte[] body = (latestVersion + "\n").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.incrementAndGet();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
