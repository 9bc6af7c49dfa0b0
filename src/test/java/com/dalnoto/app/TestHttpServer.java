/*
 * Runs a loopback HTTP server for tests. The constructor starts it, and route then adds handlers.
 * Each request's method, URI and body go into requests before the route's Answer is sent back.
 * close stops the server.
 */
package com.dalnoto.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A test's own HTTP server on 127.0.0.1: each route answers what the test says and every request is recorded. */
public final class TestHttpServer implements AutoCloseable {
    public interface Route {
        Answer answer(HttpExchange exchange, String body) throws IOException;
    }

    public static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        public Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Answer json(int code, String json) {
            return new Answer(code, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "METHOD path body" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    /**
     * Port 0 lets the system pick a free port, and url reports the port actually bound.
     */
    public TestHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    public TestHttpServer route(String path, Route route) {
        // createContext matches by path prefix, so "/" catches every path no other route claims.
        // Giving the same path twice throws.
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            Answer answer = route.answer(exchange, body);
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            // A length of -1 sends no body, whereas 0 would announce a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
            exchange.getResponseBody().write(answer.body);
            exchange.close();
        });
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
