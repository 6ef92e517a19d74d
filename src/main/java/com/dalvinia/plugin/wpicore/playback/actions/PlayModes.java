/*
 * Replays a testcase over HTTP/1.1 with a shared client that never follows redirects. For each
 * page it waits the recorded think time up to the mode's cap, then sends each transaction with its
 * dynamic query and form fields taken from earlier responses. Responses are kept newest first, so
 * the most recent response that holds a field supplies its value. Each transaction yields a result
 * of URL, status, elapsed time and error, plus a trace line and, on a status mismatch or failure,
 * an Errors view report. There are two modes: think time capped at five seconds, or no think time.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.playback.ToggleTracelogAction;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * How a testcase is replayed: each page after its think time, capped (or none), each transaction
 * sent again with its dynamic fields given the value found in the latest response that has one.
 */
public class PlayModes {
    /**
     * Cap in milliseconds on a page's think time in the limited mode; the no-think-time mode uses
     * a cap of 0, so it never waits.
     */
    private static final long THINK_TIME_CAP = 5000;
    /**
     * Shared by all replays and load-test users; with redirects not followed, a recorded redirect
     * is compared with the redirect status returned now.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(30)).build();

    private final String _name;
    private final long _max_think_time;

    private PlayModes(String name, long maxThinkTime) {
        _name = name;
        _max_think_time = maxThinkTime;
    }

    public static PlayModes playWithLimitedThinkTime() {
        return new PlayModes(TextFactory.getText("Play_limited_think_time"), THINK_TIME_CAP);
    }

    public static PlayModes playWithoutThinkTime() {
        return new PlayModes(TextFactory.getText("Play_without_think_time"), 0);
    }

    public String getName() {
        return _name;
    }

    /**
     * Replays the testcase until done or cancelled. A status that differs from the recorded one,
     * or an I/O error, is reported to the Errors view.
     */
    public List<Testcase.Result> replay(Testcase testcase, IProgressMonitor monitor) throws InterruptedException {
        List<Testcase.Result> results = new ArrayList<>();
        Deque<String> responses = new ArrayDeque<>();
        for (Page page : testcase.pages) {
            // Sleeps in slices of at most 50 ms so a cancellation is seen within 50 ms; for
            // example, a think time of 8000 in the limited mode waits 5000 ms in 100 slices, and a
            // zero or negative think time skips the wait.
            for (long wait = Math.min(page.thinkTime, _max_think_time); wait > 0 && !monitor.isCanceled(); wait -= 50)
                Thread.sleep(Math.min(wait, 50));
            for (Transaction t : page.transactions) {
                // A cancelled replay returns the results gathered so far.
                if (monitor.isCanceled())
                    return results;
                String url = t.url;
                int query = url.indexOf('?');
                // Only the text after the first "?" is rewritten; the path is sent as recorded.
                if (query >= 0)
                    url = url.substring(0, query + 1) + substitute(url.substring(query + 1), testcase.dynamicFields, responses);
                // ISO-8859-1 maps every byte to one char and back unchanged; only form bodies are
                // rewritten, and other bodies are sent as recorded.
                byte[] body = t.hasFormBody()
                        ? substitute(new String(t.requestBody, StandardCharsets.ISO_8859_1), testcase.dynamicFields, responses)
                                .getBytes(StandardCharsets.ISO_8859_1)
                        : t.requestBody;
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                        .method(t.method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
                // Content-Type is the only recorded header sent; the client supplies the rest.
                if (t.requestContentType != null)
                    request.header("Content-Type", t.requestContentType);
                long start = System.currentTimeMillis();
                String error = null;
                int status = 0;
                try {
                    HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                    status = response.statusCode();
                    // Every response body, whatever its status, goes to the front for later
                    // substitution; the deque grows for the whole replay.
                    responses.addFirst(new String(response.body(), StandardCharsets.UTF_8));
                    // A status other than the recorded one is an error, for example 200 now where
                    // 302 was recorded.
                    if (status != t.status)
                        error = "Status " + status + " (recorded " + t.status + "): " + t.method + " " + url;
                } catch (IOException e) {
                    error = e + ": " + t.method + " " + url;
                }
                // The elapsed time also covers failed attempts, whose status stays 0.
                long millis = System.currentTimeMillis() - start;
                ToggleTracelogAction.trace(t.method + " " + url + " -> " + (error == null ? status : error));
                if (error != null)
                    ErrorView.report(testcase.name, error);
                results.add(new Testcase.Result(url, status, millis, error));
            }
        }
        return results;
    }

    /**
     * The fields of an encoded query or form whose name is dynamic get the value that the
     * response gives them: a form field, or a link's query field, or a JSON member of that name.
     */
    static String substitute(String encoded, List<String> dynamicFields, Deque<String> responses) {
        // With no dynamic fields the text is returned untouched rather than split and joined
        // again.
        if (dynamicFields.isEmpty())
            return encoded;
        StringBuilder result = new StringBuilder();
        for (String pair : encoded.split("&", -1)) {
            int eq = pair.indexOf('=');
            String raw_name = eq < 0 ? pair : pair.substring(0, eq);
            // A dynamic field that no response gives a value keeps its recorded pair.
            String value = dynamicFields.contains(Transaction.decode(raw_name)) ? find(responses, Transaction.decode(raw_name)) : null;
            if (result.length() > 0)
                result.append('&');
            result.append(value == null ? pair : raw_name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    private static String find(Deque<String> responses, String name) {
        String quoted = Pattern.quote(name);
        // Three alternatives: a name attribute followed in the same tag by a value attribute
        // (group 1), a query parameter after "?", "&" or ";" (group 2), and a JSON string member
        // (group 3).
        Pattern pattern = Pattern.compile("name=[\"']?" + quoted + "[\"']?[^>]*?value=[\"']?([^\"'>]*)"
                + "|[?&;]" + quoted + "=([^&\"'\\s<>#]*)"
                + "|\"" + quoted + "\"\\s*:\\s*\"([^\"]*)\"");
        // ArrayDeque iterates from the front, so the newest response is searched first.
        for (String response : responses) {
            Matcher m = pattern.matcher(response);
            // Only the first match in the newest matching response is used; query values are
            // URL-decoded, the other two kinds are used as they stand.
            if (m.find())
                return m.group(1) != null ? m.group(1) : m.group(2) != null ? Transaction.decode(m.group(2)) : m.group(3);
        }
        return null;
    }
}
