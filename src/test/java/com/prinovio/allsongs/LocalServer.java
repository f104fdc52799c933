/*
 * Serves fixed bodies over HTTP for the download tests and lets one path stall halfway. serve adds
 * a path and returns the server so calls can be chained; url builds the address from the port
 * chosen at start. Each handler records the request's Accept header, declares the full length,
 * sends the first half, waits on release if its path is blockedPath, then sends the rest. close
 * releases any waiting handler before stopping the server.
 */
package com.prinovio.allsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 and a free port, for the tests' downloads and status pages. Paths
 * answer with their content type and body; blockedPath sends half its body and the rest once
 * released.
 */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    volatile String lastAccept;
    final CountDownLatch release = new CountDownLatch(1);
    volatile String blockedPath = "/slow";

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, so parallel runs do not collide; url reads the
        // real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(final String path, final String type, final String body) {
        server.createContext(path, exchange -> {
            // One field is shared by every path, so it holds the Accept header of whichever
            // request came last.
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared before any body bytes are sent, so a client sees a known
            // size even while the body is stalled.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The split is at half the bytes: "OggS slow song bytes" is 20 bytes, sent as 10,
                // then the remaining 10 after release.
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                if (path.equals(blockedPath)) {
                    // The latch starts at one, so after a single countDown every later wait passes
                    // at once.
                    release.await();
                }
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            }
            catch (InterruptedException ex) {
                // The interrupt flag is set again; the second half is then never written and the
                // client gets a short body.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    @Override
    public void close() {
        // Counting down before stop lets a handler blocked on the latch finish instead of holding
        // the exchange open.
        release.countDown();
        server.stop(0);
    }
}
