/*
 * Runs a JDK HttpServer on localhost and answers each request with the bytes registered for its
 * path. put stores a body and returns its full URL; stop shuts the server down at once.
 */
package com.brimevik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Serves the given files on a free port of this machine; any other path is answered 404. */
public class LocalFileServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    public LocalFileServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = mFiles.get(exchange.getRequestURI().getPath());
                // A length of -1 sends headers with no body, as for a 404; otherwise the exact
                // byte count is sent.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                // Closing the stream ends the exchange, for both 200 and 404.
                out.close();
            }
        });
        mServer.start();
    }

    public String put(String path, byte[] body) {
        mFiles.put(path, body);
        return "http://localhost:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }
}
