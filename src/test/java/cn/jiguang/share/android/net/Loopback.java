package cn.jiguang.share.android.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loopback HTTP server for the net tests: records each request, answers with the reply set last.
 * It sends header names as "Content-type"; the JVM's connection looks them up case-sensitively
 * (Android's does not), so replies whose header names the code reads come from {@link #once}.
 */
public final class Loopback implements HttpHandler {
    private final HttpServer server;
    private final BlockingQueue<HttpExchange> heads = new LinkedBlockingQueue<HttpExchange>();
    private final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<byte[]>();
    private volatile int status;
    private volatile String[] headers;
    private volatile byte[] reply;

    public Loopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this);
        server.start();
        reply(200, "ok");
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** The next replies: status, body, then header name, value, ... */
    public Loopback reply(int status, Object body, String... headers) {
        this.status = status;
        this.reply = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes();
        this.headers = headers;
        return this;
    }

    /** The next request's line and headers, as soon as they arrived; null after 5 s. */
    public HttpExchange request() throws InterruptedException {
        return heads.poll(5, TimeUnit.SECONDS);
    }

    /** The next complete request body. */
    public byte[] body() throws InterruptedException {
        return bodies.poll(5, TimeUnit.SECONDS);
    }

    /** A server that answers one request with this raw reply (status line, headers, body); gives its URL. */
    public static String once(final String head, final byte[] body) throws IOException {
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                InputStream in = c.getInputStream();
                for (int end = 0, b; end < 4 && (b = in.read()) >= 0; ) end = b == "\r\n\r\n".charAt(end) ? end + 1 : b == '\r' ? 1 : 0;
                c.getOutputStream().write((head + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                c.getOutputStream().write(body);
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        heads.add(exchange);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) got.write(buf, 0, n);
        bodies.add(got.toByteArray());
        String[] h = headers;
        for (int i = 0; i + 1 < h.length; i += 2) exchange.getResponseHeaders().add(h[i], h[i + 1]);
        byte[] r = reply;
        exchange.sendResponseHeaders(status, r.length == 0 ? -1 : r.length);
        exchange.getResponseBody().write(r);
        exchange.close();
    }
}
