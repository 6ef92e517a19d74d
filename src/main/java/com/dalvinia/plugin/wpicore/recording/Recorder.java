/*
 * Records browser traffic into a testcase through a local HTTP proxy. start replaces any running
 * recorder and keeps the new one in a static slot. Each request runs handle on a pooled thread: it
 * reads the request, resends it with the shared client, calls record, and answers the browser with
 * the upstream response. record is synchronized with startPage; it appends the transaction to the
 * last page, or to a new page when one was asked for, and then runs the change callback. A request
 * that cannot be forwarded is answered with 502 and is not recorded.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The recording proxy: an HTTP proxy on a free port of the loopback interface. Each request that
 * passes through it is forwarded, and recorded with its response into the testcase.
 */
public class Recorder {
    /**
     * Headers that the proxy does not pass on: hop-by-hop, set by the HTTP client itself, or asking
     * for compressed responses, which the recording could not read.
     */
    private static final Set<String> NOT_FORWARDED = Set.of("connection", "content-length", "expect", "host",
            "upgrade", "proxy-connection", "keep-alive", "transfer-encoding", "te", "trailer", "accept-encoding");
    /**
     * One client serves all recorders. Redirects are not followed, so each redirect response goes
     * back to the browser and is recorded as its own transaction. Only the connect phase has a
     * timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(30)).build();
    /**
     * The running recorder, or null; it is read and written only by the static synchronized
     * methods, under the class lock.
     */
    private static Recorder _current;

    private final Testcase _testcase;
    private final Runnable _on_change;
    private final HttpServer _server;
    private final ExecutorService _threads = Executors.newCachedThreadPool();
    /**
     * Starts at creation time, so when a new page opens in a testcase that already had pages, its
     * gap is measured from the start of recording.
     */
    private long _last_transaction_end = System.currentTimeMillis();
    /**
     * Starts true, so the first recorded transaction always opens a new page.
     */
    private boolean _new_page = true;

    private Recorder(Testcase testcase, Runnable onChange) throws IOException {
        _testcase = testcase;
        _on_change = onChange;
        // Port 0 lets the system pick a free port, which getPort reports; binding to the loopback
        // address means only local connections are accepted.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::handle);
        // Each exchange runs on the cached pool, so requests are handled in parallel and only
        // record is serialized.
        _server.setExecutor(_threads);
        _server.start();
    }

    /**
     * Starts recording into the testcase; onChange runs after each recorded transaction.
     */
    public static synchronized Recorder start(Testcase testcase, Runnable onChange) throws IOException {
        // At most one recorder runs, because the previous server is stopped before a new one is
        // made.
        stopCurrent();
        _current = new Recorder(testcase, onChange);
        return _current;
    }

    public static synchronized Recorder getCurrent() {
        return _current;
    }

    public static synchronized void stopCurrent() {
        if (_current != null) {
            // A delay of 0 stops the server without waiting for exchanges in progress; shutdownNow
            // then interrupts the handler threads.
            _current._server.stop(0);
            _current._threads.shutdownNow();
            _current = null;
        }
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * The next transactions go into a new page.
     */
    public synchronized void startPage() {
        _new_page = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        Transaction t = new Transaction();
        t.method = exchange.getRequestMethod();
        t.url = exchange.getRequestURI().toString();
        t.requestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The whole request body is read before forwarding, so the same bytes can be both sent
        // upstream and recorded.
        t.requestBody = exchange.getRequestBody().readAllBytes();
        HttpResponse<byte[]> response;
        try {
            // An empty body is sent as no body at all. A URL that is malformed or not absolute
            // throws IllegalArgumentException, which is caught below.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(t.url)).method(t.method,
                    t.requestBody.length == 0 ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(t.requestBody));
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                // Names are compared in lower case because NOT_FORWARDED holds them that way; each
                // value of a repeated header is added separately.
                if (!NOT_FORWARDED.contains(header.getKey().toLowerCase()))
                    header.getValue().forEach(value -> request.header(header.getKey(), value));
            }
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | IllegalArgumentException | InterruptedException e) {
            // The failure answers the browser with 502 and the exception text as the body; the
            // testcase is left unchanged.
            byte[] message = ("Load Tester proxy: " + e).getBytes();
            exchange.sendResponseHeaders(502, message.length);
            exchange.getResponseBody().write(message);
            exchange.close();
            return;
        }
        t.status = response.statusCode();
        t.contentType = response.headers().firstValue("Content-Type").orElse(null);
        t.responseBody = response.body();
        // The duration covers the whole upstream exchange, including reading the body, but not the
        // reply to the browser.
        t.duration = System.currentTimeMillis() - start;
        response.headers().map().forEach((name, values) -> {
            if (!NOT_FORWARDED.contains(name.toLowerCase()))
                exchange.getResponseHeaders().put(name, values);
        });
        // The transaction is recorded before anything is written back, so a browser that
        // disconnects does not lose it.
        record(t, start);
        // HEAD replies and empty bodies are sent with length -1, which tells HttpExchange there is
        // no body; otherwise the exact byte count is announced and then written.
        boolean no_body = t.responseBody.length == 0 || t.method.equals("HEAD");
        exchange.sendResponseHeaders(t.status, no_body ? -1 : t.responseBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!no_body)
                out.write(t.responseBody);
        }
    }

    private synchronized void record(Transaction t, long start) {
        List<Page> pages = _testcase.pages;
        if (_new_page) {
            // The second argument is the gap since the last transaction ended, clamped at 0
            // because parallel requests can start before that end; the first page of an empty
            // testcase gets 0. Example: with two pages, a transaction starting 1200 ms after the
            // previous end opens Page 3 with 1200.
            pages.add(new Page("Page " + (pages.size() + 1), pages.isEmpty() ? 0 : Math.max(0, start - _last_transaction_end)));
            _new_page = false;
        }
        pages.get(pages.size() - 1).transactions.add(t);
        // Set after the transaction is added, so the next page's gap is measured from the end of
        // this recording step.
        _last_transaction_end = System.currentTimeMillis();
        // Runs on the handler thread while this recorder's lock is held.
        _on_change.run();
    }
}
