/*
 * Handles the Open Report command in one window. It takes the testcase selected in that window's
 * Navigator2.ID part, writes an HTML report of it into the core bundle's state location, and opens
 * the file through PortalActions. activateForWindow must run for each window in which the handler
 * should be active. report lays the recorded transactions beside the last replay results, pairing
 * them by position.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;
import com.webperfcenter.util.TextFactory;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The handler of the Open Report command: an HTML report of the selected testcase, opened in the
 * system browser.
 */
public class OpenReportHandler extends AbstractHandler {
    public static final String COMMAND_ID = "com.dalvinia.plugin.wpicore.workbench.commands.OpenReport";
    /**
     * The window whose selection is read and whose shell owns the message dialog; it is fixed at
     * activation.
     */
    private final IWorkbenchWindow _window;

    private OpenReportHandler(IWorkbenchWindow window) {
        _window = window;
    }

    public static void activateForWindow(IWorkbenchWindow window) {
        window.getService(IHandlerService.class).activateHandler(COMMAND_ID, new OpenReportHandler(window));
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The selection is read from the Navigator2.ID part through the window's service, not from
        // the event, whatever part had focus when the command ran.
        Testcase testcase = SelectionAttachment.selected(_window.getSelectionService().getSelection(Navigator2.ID), Testcase.class);
        if (testcase == null) {
            MessageDialog.openInformation(_window.getShell(), TextFactory.getText("OpenReport.title"), TextFactory.getText("OpenReport.select"));
            return null;
        }
        // Every non-word character becomes an underscore, so "Login / Home" writes
        // Login___Home.html. Testcases whose names differ only in such characters share one file,
        // and the later report replaces the earlier one.
        File file = WpiCore.getDefault().getStateLocation().append(testcase.name.replaceAll("\\W", "_") + ".html").toFile();
        try {
            Files.writeString(file.toPath(), report(testcase), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is raised as an ExecutionException, and the browser is not opened.
            throw new ExecutionException("Unable to write " + file, e);
        }
        PortalActions.openURL(file.toURI().toString());
        return null;
    }

    public static String report(Testcase testcase) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(testcase.name)).append("</title></head><body><h1>").append(escape(testcase.name)).append("</h1>");
        html.append("<p>Dynamic fields: ").append(escape(testcase.dynamicFields.isEmpty() ? "none" : String.join(", ", testcase.dynamicFields)))
                .append("</p><p>Last load test: ").append(escape(testcase.loadTestSummary == null ? "none" : testcase.loadTestSummary))
                .append("</p><table border=\"1\"><tr><th>Page</th><th>Transaction</th><th>Recorded status</th><th>Recorded ms</th>"
                        + "<th>Replay status</th><th>Replay ms</th><th>Replay error</th></tr>");
        // Replay results are matched to transactions by position across all pages: the n-th result
        // goes with the n-th transaction overall. Example: pages of 2 and 3 transactions with 4
        // results leave the fifth transaction's replay cells empty.
        Iterator<Testcase.Result> replay = testcase.lastReplay.iterator();
        for (Page page : testcase.pages) {
            for (Transaction t : page.transactions) {
                Testcase.Result result = replay.hasNext() ? replay.next() : null;
                // Page names, method and URL, and error text are escaped; t.status, t.duration,
                // result.status() and result.millis() are appended as they are.
                html.append("<tr><td>").append(escape(page.toString())).append("</td><td>").append(escape(t.method + " " + t.url))
                        .append("</td><td>").append(t.status).append("</td><td>").append(t.duration).append("</td><td>")
                        .append(result == null ? "" : result.status()).append("</td><td>").append(result == null ? "" : result.millis())
                        .append("</td><td>").append(result == null || result.error() == null ? "" : escape(result.error())).append("</td></tr>");
            }
        }
        return html.append("</table></body></html>").toString();
    }

    private static String escape(String text) {
        // & is replaced first, so the entities added afterwards are not escaped a second time.
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
