// Stand-in for the SDK vendor's servers (the *.example hosts), which can't be had: see the class comment.
package com.syleza.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK vendor's servers (api.analytics.example, cdn.config-host.example,
 * users.service.example, config.vendor.example, dync.recommend.example,
 * recommendation.recommend.example, and any other host under ".example"), which can't be had.
 *
 * <p>{@link #start()} listens on a free loopback port and routes this JVM's http and https
 * connections to ".example" hosts to it, so the SDK's URLs stay as written: it installs a
 * {@link ProxySelector} that names the server as the HTTP proxy for those hosts (plain requests
 * arrive in absolute form, https ones as CONNECT host:443 followed by TLS), and makes the JVM trust
 * the server's certificate for those names (made at build time by keytool into stub.p12).
 * It records every request and answers each host + path with what {@link #answer} set, else 404.
 * Each connection carries one request and is closed after the answer.
 */
public final class StubServer implements AutoCloseable {

    /** One request as the server received it. */
    public static final class Request {
        /** "https" when the request came through TLS, else "http". */
        public final String scheme;
        public final String method;
        public final String host;
        public final String path;
        /** The raw query, without "?"; null when the URL has none. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        /** The body as UTF-8 text; "" when none. */
        public final String body;

        Request(String scheme, String method, String host, String path, String query, Map<String, String> headers, String body) {
            this.scheme = scheme;
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static SSLContext sslContext;

    private final ServerSocket serverSocket;
    private final ProxySelector previousSelector;
    private final Map<String, Object[]> answers = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private StubServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        previousSelector = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host != null && host.toLowerCase(Locale.ROOT).endsWith(".example")
                        && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
                    return Collections.singletonList(proxy);
                }
                return previousSelector != null ? previousSelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Thread acceptor = new Thread(this::acceptLoop, "StubServer-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server and routes the vendor hosts of this JVM to it. */
    public static StubServer start() {
        try {
            installTrust();
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not start", e);
        }
    }

    /** Answers requests to exactly this host and path (no query) with status and body. */
    public void answer(String host, String path, int status, String body) {
        answer(host, path, status, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /** The same with a body of bytes, such as an image. */
    public void answer(String host, String path, int status, byte[] body) {
        synchronized (answers) {
            answers.put(host + path, new Object[] {status, body});
        }
    }

    /** Everything received so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The first request to host and path, waiting for it up to timeoutMillis; null on timeout. */
    public Request await(String host, String path, long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (request.host.equals(host) && request.path.equals(path)) {
                        return request;
                    }
                }
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    return null;
                }
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Stops the server and gives the JVM back its previous routing. */
    @Override
    public void close() {
        ProxySelector.setDefault(previousSelector);
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private static synchronized void installTrust() throws Exception {
        if (sslContext == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = StubServer.class.getResourceAsStream("stub.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            // The first TLS provider: the JDK's own fails once Robolectric has put Conscrypt first
            // (the build runs Robolectric with -Drobolectric.conscryptMode=OFF).
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        SSLContext.setDefault(sslContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "StubServer-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            String tunnelHost = null;
            if ("CONNECT".equals(requestLine[0])) {
                tunnelHost = requestLine[1].substring(0, requestLine[1].lastIndexOf(':'));
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory()
                        .createSocket(socket, tunnelHost, socket.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                socket = tls;
                in = socket.getInputStream();
                requestLine = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            URI uri = URI.create(requestLine[1]);
            String host = uri.getHost() != null ? uri.getHost() : tunnelHost;
            if (host == null) {
                host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            }
            headers.remove("proxy-connection"); // the routing's, not the client's
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
            Request request = new Request(tunnelHost != null ? "https" : "http", requestLine[0], host, uri.getRawPath(), uri.getRawQuery(),
                    Collections.unmodifiableMap(headers), body);
            Object[] answer;
            synchronized (answers) {
                answer = answers.get(host + uri.getRawPath());
            }
            synchronized (requests) {
                requests.add(request);
                requests.notifyAll();
            }
            int status = answer == null ? 404 : (Integer) answer[0];
            byte[] content = answer == null || answer[1] == null || status == 204 || status == 304
                    ? new byte[0] : (byte[]) answer[1];
            String head = "HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + (status == 204 || status == 304 ? "" : "Content-Length: " + content.length + "\r\n")
                    + "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {
            // The client went away or sent something else than HTTP: nothing to record.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            headers.merge(name, value, (a, b) -> a + ", " + b);
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(readBytes(in, size));
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
        } else if (headers.containsKey("content-length")) {
            body.write(readBytes(in, Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static byte[] readBytes(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int read = 0, n; read < count; read += n) {
            n = in.read(bytes, read, count - read);
            if (n < 0) {
                throw new IOException("request cut short");
            }
        }
        return bytes;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
