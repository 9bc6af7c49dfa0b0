// Stand-in: a small HTTP/1.1 server of its own for LocalServer. One request per connection,
// each connection on its own thread; a subclass answers in serve(session).
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import app.download.HttpMethods;
public abstract class HttpServer {
    public final int port;
    public ServerSocket serverSocket;
    public final ConnectionRegistry connections = new ConnectionRegistry();
    public Thread acceptThread;

    public HttpServer(int port) {
        this.port = port;
    }

    /** Answers one request. */
    public abstract Response serve(HttpSession session);

    /** A response with a UTF-8 text body of fixed length. */
    public static Response textResponse(Status status, String mimeType, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    /** Closes without throwing; null is ignored. */
    public static void closeQuietly(Closeable closeable) {
        ServerCore.closeQuietly(closeable);
    }

    /**
     * Binds the port on all interfaces and starts the accept thread. Closing serverSocket ends
     * that thread.
     */
    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        serverSocket = socket;
        Thread thread = new Thread(() -> acceptLoop(socket), "local-server-accept");
        thread.setDaemon(true);
        acceptThread = thread;
        thread.start();
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            Socket client;
            ConnectionPair pair;
            try {
                client = socket.accept();
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
                ServerCore.LOGGER.log(Level.WARNING, "accept failed", e);
                continue;
            }
            try {
                pair = new ConnectionPair(client.getInputStream(), client);
            } catch (IOException e) {
                closeQuietly(client);
                continue;
            }
            connections.pairs.add(pair);
            Thread worker = new Thread(() -> serve(client, pair), "local-server-connection");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket client, ConnectionPair pair) {
        HttpSession session = null;
        try {
            client.setSoTimeout(10000);
            BufferedInputStream in = new BufferedInputStream((InputStream) pair.first);
            OutputStream out = client.getOutputStream();
            Response response;
            try {
                session = readRequest(in);
                if (session == null) {
                    return; // closed before sending anything
                }
                response = handle(session);
            } catch (ResponseException error) {
                response = textResponse(error.status, "text/plain; charset=utf-8", error.getMessage());
            }
            try {
                send(out, response, session == null || session.method != 5); // no body for HEAD
            } finally {
                closeQuietly(response.data);
            }
            if (session != null) {
                // Read what the handler left of the body, so closing does not reset the connection.
                byte[] scratch = new byte[8192];
                while (session.inputStream.read(scratch) >= 0) {
                    // discard
                }
            }
        } catch (IOException e) {
            ServerCore.LOGGER.log(Level.FINE, "connection ended", e);
        } finally {
            if (session != null) {
                for (TempFile file : session.tempFileManager.files) {
                    file.file.delete();
                }
            }
            closeQuietly(client);
            connections.pairs.remove(pair);
        }
    }

    /** Calls serve(session); whatever it throws becomes an error response. */
    private Response handle(HttpSession session) {
        try {
            Response response = serve(session);
            return response != null ? response : textResponse(Status.INTERNAL_ERROR, "text/plain", "no response");
        } catch (Throwable error) {
            ServerCore.LOGGER.log(Level.SEVERE, "handler failed for " + session.uri, error);
            if (error instanceof ResponseException) {
                return textResponse(((ResponseException) error).status, "text/plain; charset=utf-8", error.getMessage());
            }
            return textResponse(Status.INTERNAL_ERROR, "text/plain", "internal error");
        }
    }

    /** Parses the request line and headers; null when the client sent nothing. */
    private HttpSession readRequest(BufferedInputStream in) throws IOException, ResponseException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new ResponseException(Status.BAD_REQUEST, "BAD REQUEST: malformed request line.");
        }
        int method;
        try {
            method = HttpMethods.parseMethod(parts[0]);
        } catch (IllegalArgumentException e) {
            throw new ResponseException(Status.METHOD_NOT_ALLOWED, "Method not allowed: " + parts[0]);
        }

        Map<String, String> headers = new HashMap<>();
        while (true) {
            String line = readLine(in);
            if (line == null) {
                throw new ResponseException(Status.BAD_REQUEST, "BAD REQUEST: headers cut short.");
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }

        long length = 0;
        String contentLength = headers.get("content-length");
        if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                length = -1;
            }
            if (length < 0) {
                throw new ResponseException(Status.BAD_REQUEST, "BAD REQUEST: bad Content-Length.");
            }
        }

        HttpSession session = new HttpSession(new File(System.getProperty("java.io.tmpdir")),
                new BufferedInputStream(new BoundedInput(in, length)));
        session.headers.putAll(headers);
        session.method = method;
        String target = parts[1];
        int query = target.indexOf('?');
        if (query >= 0) {
            HttpSession.decodeParams(target.substring(query + 1), session.params);
            target = target.substring(0, query);
        }
        session.uri = HttpSession.decode(target.replace("+", "%2B")); // '+' is literal in a path
        return session;
    }

    /** One header line without its CR LF (UTF-8); null at end of stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            line.write(b);
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void send(OutputStream socketOut, Response response, boolean withBody) throws IOException {
        OutputStream out = new BufferedOutputStream(socketOut);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status.code).append(' ').append(response.status.reason).append("\r\n");
        if (response.mimeType != null) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        }
        head.append("Content-Length: ").append(Math.max(response.length, 0)).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (withBody && response.data != null) {
            byte[] buffer = new byte[8192];
            long left = response.length;
            int read;
            while (left > 0 && (read = response.data.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
        out.flush();
    }

    /** The request body: at most `remaining` bytes of the connection, then end of stream. */
    private static final class BoundedInput extends FilterInputStream {
        private long remaining;

        BoundedInput(InputStream in, long limit) {
            super(in);
            remaining = limit;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b >= 0) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int read = in.read(buffer, offset, (int) Math.min(length, remaining));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public void close() {
            // The connection is closed by the server, not by the handler's stream.
        }
    }
}
