package com.ixlerel.dev5820.app682543;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 for tests; each path answers with a fixed status, type and body. */
final class LocalServer implements AutoCloseable
{
    final HttpServer server;

    LocalServer() throws IOException
    {
        // Port 0 asks the system for a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalServer serve(String path, final int status, final String type, final byte[] body)
    {
        return handle(path, new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                send(exchange, status, type, body);
            }
        });
    }

    LocalServer handle(String path, HttpHandler handler)
    {
        // createContext matches by path prefix, so a context for /a also answers /a/b; registering
        // the same path twice throws.
        server.createContext(path, handler);
        return this;
    }

    /** Answers path only once release is counted down, after counting requested down. */
    LocalServer hold(String path, final java.util.concurrent.CountDownLatch requested,
                     final java.util.concurrent.CountDownLatch release, final String type, final byte[] body)
    {
        return handle(path, new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // requested is counted down before waiting, so the test knows the request arrived
                // while its answer is still held back.
                requested.countDown();
                try
                {
                    // The wait ends after 10 seconds even if release never reaches zero, and an
                    // interrupt ends it too; in every case a 200 is sent.
                    release.await(10, java.util.concurrent.TimeUnit.SECONDS);
                }
                catch (InterruptedException ignored)
                {
                }
                send(exchange, 200, type, body);
            }
        });
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body passes 0, which the JDK server treats as chunked encoding; closing the
        // stream still ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close()
    {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
