/*
 * Collects the user count and duration, then runs a load test in a playback job. A fixed pool with
 * one thread per virtual user replays the testcase in the limited-think-time mode, back to back,
 * until the deadline or cancellation. Counters shared by the threads are atomics. When the pool
 * ends, the summary is formatted and stored in the testcase, the repository is notified, and the
 * summary is shown through the display captured at start.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.util.TextFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Asks for virtual users and duration, replays the selected testcase that many times at once,
 * over and over until the time is up, then shows the summary that the testcase keeps.
 */
public class StartLoadTestAction extends TestcaseAction {
    public StartLoadTestAction(int iconSize) {
        super(TextFactory.getText("Start_Load_Test"));
    }

    @Override
    public void run() {
        Integer users = ask("LoadTest.users", "10");
        Integer seconds = users == null ? null : ask("LoadTest.seconds", "60");
        if (seconds != null)
            start(_testcase, users, seconds, 0);
    }

    /**
     * A whole number above zero from the user, or null when cancelled.
     */
    static Integer ask(String key, String initial) {
        // The validator accepts 1 to 999999 with no leading zero, so Integer.valueOf cannot fail
        // and the user count is never 0, which newFixedThreadPool would reject.
        InputDialog dialog = new InputDialog(shell(), TextFactory.getText("Start_Load_Test"), TextFactory.getText(key),
                initial, text -> text.matches("[1-9][0-9]{0,5}") ? null : TextFactory.getText("LoadTest.number"));
        return dialog.open() == Window.OK ? Integer.valueOf(dialog.getValue()) : null;
    }

    /**
     * Runs the load test in a job after the delay (ms) and shows its summary.
     */
    static void start(Testcase testcase, int users, int seconds, long delay) {
        // Captured on the calling UI thread, because the job body runs on a worker thread, where
        // getCurrent returns null.
        Display display = Display.getCurrent();
        StopEverythingAction.schedule(TextFactory.getText("Start_Load_Test") + ": " + testcase.name, delay, monitor -> {
            // Multiplying by 1000L works in long arithmetic, so large durations do not overflow
            // int.
            String summary = runLoadTest(testcase, users, seconds * 1000L, monitor);
            RepositoryManager.getInstance().testcaseChanged(testcase);
            display.asyncExec(() -> MessageDialog.openInformation(shell(), testcase.name, summary));
        });
    }

    /**
     * Replays the testcase with the users concurrently until the time (ms) is up or the monitor is
     * cancelled; returns the summary and keeps it in the testcase.
     */
    public static String runLoadTest(Testcase testcase, int users, long millis, IProgressMonitor monitor) {
        PlayModes mode = PlayModes.playWithLimitedThinkTime();
        // The deadline is checked only before each replay starts, so a replay begun near the end
        // runs to completion and the test can overrun by one replay.
        long end = System.currentTimeMillis() + millis;
        AtomicLong replays = new AtomicLong(), transactions = new AtomicLong(), errors = new AtomicLong(), total_ms = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(users);
        for (int user = 0; user < users; user++) {
            pool.execute(() -> {
                try {
                    while (System.currentTimeMillis() < end && !monitor.isCanceled()) {
                        // Every user shares the job's monitor, so a cancel stops each replay at
                        // its next transaction or 50 ms think-time slice.
                        List<Testcase.Result> results = mode.replay(testcase, monitor);
                        // A cancelled, partial replay still counts as one replay.
                        replays.incrementAndGet();
                        for (Testcase.Result result : results) {
                            transactions.incrementAndGet();
                            total_ms.addAndGet(result.millis());
                            if (result.error() != null)
                                errors.incrementAndGet();
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the exception has already left the replay loop,
                    // so this user stops.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Accepts no new tasks; the user loops already submitted keep running.
        pool.shutdown();
        try {
            // Polls every 100 ms so that a cancel during the test interrupts the workers through
            // shutdownNow.
            while (!pool.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                if (monitor.isCanceled())
                    pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the job thread itself is interrupted, the workers are interrupted and the summary
            // is built at once from the counts so far.
            pool.shutdownNow();
        }
        // Average milliseconds per transaction by integer division, 0 when none ran; for example,
        // 40 transactions totalling 10,100 ms give 252.
        testcase.loadTestSummary = String.format(TextFactory.getText("LoadTest.summary"), users, millis / 1000,
                replays.get(), transactions.get(), errors.get(), transactions.get() == 0 ? 0 : total_ms.get() / transactions.get());
        return testcase.loadTestSummary;
    }
}
