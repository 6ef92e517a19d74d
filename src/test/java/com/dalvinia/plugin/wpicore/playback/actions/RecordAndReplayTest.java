/*
 * Runs recording, replay, load tests and stopping against a small HTTP site that starts on a free
 * loopback port before each test. Requests pass through the Recorder's proxy into a Testcase of
 * pages and transactions. That Testcase is then replayed, scanned for dynamic fields, load tested
 * and reported on. The site's shared counter makes a replay of the recorded form data fail unless
 * the token is taken from the latest response.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import static org.junit.Assert.*;

import com.dalvinia.plugin.wpicore.playback.ToggleTracelogAction;
import com.dalvinia.plugin.wpicore.prefs.asm.DetectionRulesPreferencePage;
import com.dalvinia.plugin.wpicore.recording.Recorder;
import com.dalvinia.plugin.wpicore.workbench.commands.OpenReportHandler;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Recording through the proxy, Configure for Replay, replays, load tests and Stop Everything,
 * against a site on loopback: /form gives a new token each time, /submit wants the latest one.
 */
public class RecordAndReplayTest {
    private HttpServer _site;
    private String _base;
    /**
     * Incremented by each /form answer and read by /submit. Starting at 100, the first form of a
     * test hands out t101, and a submit passes only with the most recently issued token.
     */
    private final AtomicInteger _tokens = new AtomicInteger(100);

    @Before
    public void startSite() throws Exception {
        _site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _site.createContext("/form", exchange -> respond(exchange, 200,
                "<form><input type=\"hidden\" name=\"token\" value=\"t" + _tokens.incrementAndGet() + "\"></form>"));
        _site.createContext("/submit", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            respond(exchange, body.contains("token=t" + _tokens.get()) ? 200 : 403, "got " + body);
        });
        _site.start();
        _base = "http://127.0.0.1:" + _site.getAddress().getPort();
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @After
    public void stop() {
        // Stops the recorder and any jobs a test leaves behind, then clears the trace file and
        // shuts down the site.
        StopEverythingAction.stopEverything();
        ToggleTracelogAction.setTraceFile(null);
        _site.stop(0);
    }

    private HttpResponse<String> viaProxy(Recorder recorder, String path, String form) throws Exception {
        // Builds a new client for each call and routes it through the recorder's port as its HTTP
        // proxy, so every request reaches the site only by way of the recorder.
        HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", recorder.getPort()))).build();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(_base + path));
        // A form body makes the request a POST of that form; with null, the builder's default GET
        // is sent.
        if (form != null)
            request.header("Content-Type", Transaction.FORM).POST(HttpRequest.BodyPublishers.ofString(form));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Records /form, then on a new page after a pause, the form's submission. */
    private Testcase record() throws Exception {
        Testcase testcase = new Testcase("visit");
        AtomicInteger changes = new AtomicInteger();
        // Counts the recorder's change callbacks; the two requests below must give exactly two.
        Recorder recorder = Recorder.start(testcase, changes::incrementAndGet);
        assertTrue(viaProxy(recorder, "/form", null).body().contains("value=\"t101\""));
        // The pause before the next page becomes that page's think time, which is checked as at
        // least 300 ms.
        Thread.sleep(300);
        recorder.startPage();
        assertEquals(200, viaProxy(recorder, "/submit", "token=t101&user=me").statusCode());
        assertEquals(2, changes.get());
        return testcase;
    }

    @Test
    public void recordingForwardsAndRecordsEachRequestIntoPages() throws Exception {
        Testcase testcase = record();
        // The form lands on the first page with no think time and the submit on the second, with
        // the request and the response stored as they were sent.
        assertEquals(2, testcase.pages.size());
        assertEquals(0, testcase.pages.get(0).thinkTime);
        assertTrue(testcase.pages.get(1).thinkTime >= 300);
        Transaction submit = testcase.pages.get(1).transactions.get(0);
        assertEquals("POST", submit.method);
        assertEquals(_base + "/submit", submit.url);
        assertEquals("token=t101&user=me", new String(submit.requestBody));
        assertEquals(200, submit.status);
        assertEquals("got token=t101&user=me", submit.responseText());
    }

    @Test
    public void recordingAnUnreachableSiteAnswersBadGatewayAndRecordsNothing() throws Exception {
        Testcase testcase = new Testcase("down");
        Recorder recorder = Recorder.start(testcase, () -> {});
        // The site is stopped after the proxy is up, so only forwarding fails: the proxy answers
        // 502 and no page is added.
        _site.stop(0);
        assertEquals(502, viaProxy(recorder, "/form", null).statusCode());
        assertTrue(testcase.pages.isEmpty());
    }

    @Test
    public void stopEverythingClosesTheRecordingProxy() throws Exception {
        // record() leaves its recorder as the current one, so it is taken here before stopping and
        // its port can be tried afterwards.
        Recorder recorder = record().pages.isEmpty() ? null : Recorder.getCurrent();
        StopEverythingAction.stopEverything();
        assertNull(Recorder.getCurrent());
        try {
            viaProxy(recorder, "/form", null);
            fail("the proxy still answers");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void configuredReplaySendsTheTokenOfTheLatestResponse() throws Exception {
        Testcase testcase = record();
        assertEquals(List.of("token"), ConfigureForReplayAction.findDynamicFields(testcase, new PreferenceStore()));
        // Unconfigured, the replayed /form moves the counter to t102 while the submit resends the
        // recorded t101. The site answers 403 and the result carries an error.
        List<Testcase.Result> unconfigured = PlayModes.playWithoutThinkTime().replay(testcase, new NullProgressMonitor());
        assertEquals(403, unconfigured.get(1).status());
        assertNotNull(unconfigured.get(1).error());

        // With token marked dynamic, the replay sends the value from the latest /form response and
        // the submit passes.
        testcase.dynamicFields = ConfigureForReplayAction.findDynamicFields(testcase, new PreferenceStore());
        List<Testcase.Result> results = PlayModes.playWithoutThinkTime().replay(testcase, new NullProgressMonitor());
        assertEquals(200, results.get(1).status());
        assertNull(results.get(1).error());
    }

    @Test
    public void detectionRulesEquivalenciesNamePatternsAndIgnoredFields() {
        Testcase testcase = new Testcase("rules");
        Page page = new Page("Page 1", 0);
        Transaction t = new Transaction();
        t.method = "GET";
        t.url = "http://127.0.0.1/x?sid=1&item_17=a&csrf=2&q=3&ignored_sid=4";
        page.transactions.add(t);
        testcase.pages.add(page);
        PreferenceStore rules = new PreferenceStore();
        // Rules are newline-separated patterns. sid and item_17 match directly, csrf counts
        // through its equivalence with session, q matches nothing and ignored_sid falls under the
        // ignored pattern. The expected names keep query order, and item_17 is reported by its
        // concrete name.
        rules.setValue(DetectionRulesPreferencePage.DETECTION_RULES, "sid\nitem_\\d+\nsession");
        rules.setValue(DetectionRulesPreferencePage.EQUIVALENCIES, "csrf=session");
        rules.setValue(DetectionRulesPreferencePage.DYNAMIC_NAMES, "item_\\d+");
        rules.setValue(DetectionRulesPreferencePage.IGNORED_FIELDS, "ignored_.*");
        assertEquals(List.of("sid", "item_17", "csrf"), ConfigureForReplayAction.findDynamicFields(testcase, rules));
    }

    @Test
    public void thinkTimeIsCappedOrSkippedAndTraced() throws Exception {
        Testcase testcase = new Testcase("slow");
        // One page with a 400 ms think time, so the two play modes can be told apart by how long a
        // replay takes.
        Page page = new Page("Page 1", 400);
        Transaction t = new Transaction();
        t.method = "GET";
        t.url = _base + "/form";
        t.status = 200;
        page.transactions.add(t);
        testcase.pages.add(page);
        File trace = File.createTempFile("trace", ".txt");
        ToggleTracelogAction.setTraceFile(trace);

        long start = System.currentTimeMillis();
        // The limited mode still waits the full 400 ms here, while the mode without think time
        // must finish sooner.
        PlayModes.playWithLimitedThinkTime().replay(testcase, new NullProgressMonitor());
        assertTrue(System.currentTimeMillis() - start >= 400);
        start = System.currentTimeMillis();
        PlayModes.playWithoutThinkTime().replay(testcase, new NullProgressMonitor());
        assertTrue(System.currentTimeMillis() - start < 400);
        // Both replays are traced, one line each, ending with the method, the URL and the status.
        assertEquals(2, Files.readAllLines(trace.toPath()).stream().filter(l -> l.endsWith("GET " + _base + "/form -> 200")).count());
    }

    @Test
    public void anUnreachableSiteIsAnErrorOfTheReplay() throws Exception {
        Testcase testcase = record();
        _site.stop(0);
        // An unreachable site does not stop the replay: both transactions still give results, and
        // the first one carries the connection failure.
        List<Testcase.Result> results = PlayModes.playWithoutThinkTime().replay(testcase, new NullProgressMonitor());
        assertEquals(2, results.size());
        assertTrue(results.get(0).error().contains("ConnectException"));
    }

    @Test
    public void loadTestCountsEveryReplayAndKeepsTheSummary() throws Exception {
        Testcase testcase = record();
        testcase.dynamicFields = List.of("token");
        String summary = StartLoadTestAction.runLoadTest(testcase, 2, 500, new NullProgressMonitor());
        assertEquals(summary, testcase.loadTestSummary);
        // Takes the number before ' replays' from the summary. Each replay sends two transactions,
        // so a summary saying ': 7 replays' must also say '14 transactions'.
        long replays = Long.parseLong(summary.replaceAll(".*: (\\d+) replays.*", "$1"));
        assertTrue(summary, replays >= 2);
        assertTrue(summary, summary.contains(2 * replays + " transactions"));
        assertTrue(summary, summary.startsWith("2 users"));
    }

    @Test
    public void stopEverythingCancelsRunningAndScheduledLoadTests() throws Exception {
        Testcase testcase = record();
        // The first job runs a 2-user load test at once. The second, named later and given 60_000
        // instead of 0, fails the test if it ever runs.
        Job running = StopEverythingAction.schedule("load", 0, m -> StartLoadTestAction.runLoadTest(testcase, 2, 60_000, m));
        Job scheduled = StopEverythingAction.schedule("later", 60_000, m -> fail("a stopped test ran"));
        Thread.sleep(300);
        long start = System.currentTimeMillis();
        StopEverythingAction.stopEverything();
        // The running test must end cancelled, the waiting job must no longer be scheduled, and
        // stopping must take under 5 s.
        running.join(10_000, null);
        assertEquals(IStatus.CANCEL, running.getResult().getSeverity());
        assertEquals(Job.NONE, scheduled.getState());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void scheduledStartIsTodayOrTomorrow() {
        LocalDateTime noon = LocalDateTime.of(2026, 1, 1, 12, 0);
        // From noon, 13:00 is one hour ahead, which is 3,600,000 ms. 11:00 has already passed, so
        // the start moves to the next day, 23 hours ahead.
        assertEquals(3_600_000, ScheduleLoadtestAction.delayUntil(LocalTime.of(13, 0), noon));
        assertEquals(23 * 3_600_000, ScheduleLoadtestAction.delayUntil(LocalTime.of(11, 0), noon));
    }

    @Test
    public void reportShowsRecordedAndReplayedTransactions() throws Exception {
        Testcase testcase = record();
        // Stored as the last replay. Because the testcase is unconfigured, its submit gets 403,
        // which the report sets against the recorded 200.
        testcase.lastReplay = PlayModes.playWithoutThinkTime().replay(testcase, new NullProgressMonitor());
        String html = OpenReportHandler.report(testcase);
        assertTrue(html, html.contains("<td>POST " + _base + "/submit</td><td>200</td>"));
        assertTrue(html, html.contains("<td>403</td>"));
        assertTrue(html, html.contains("Status 403 (recorded 200)"));
    }
}
