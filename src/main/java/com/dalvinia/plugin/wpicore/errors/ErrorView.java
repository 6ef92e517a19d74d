/*
 * Table view of reported errors, shared by every open instance. Reports append a row of time,
 * testcase and message to a static list and then refresh every registered view on the UI thread.
 * Views join the registry when their table is built and leave it on dispose. The list itself is
 * each table's input, so a refresh re-reads every row.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.util.TextFactory;

import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The errors that replays and load tests report: time, testcase and message.
 */
public class ErrorView extends ViewPart {
    public static final String ID = "com.dalvinia.plugin.wpicore.errors.ErrorView";
    /**
     * Copy-on-write collections let report add from any thread while the UI thread iterates;
     * nothing here removes rows, so they accumulate for the whole run.
     */
    private static final List<String[]> ERRORS = new CopyOnWriteArrayList<>();
    private static final Set<ErrorView> VIEWS = new CopyOnWriteArraySet<>();
    private TableViewer _viewer;

    /**
     * Adds an error; any thread may report one.
     */
    public static void report(String testcase, String message) {
        // Time is truncated to whole seconds; LocalTime's text drops zero seconds, so 14:03:00
        // shows as 14:03.
        ERRORS.add(new String[] { LocalTime.now().withNano(0).toString(), testcase, message });
        // With no running workbench the row is only stored; a view created later still shows it,
        // because it takes the whole list as input.
        if (PlatformUI.isWorkbenchRunning())
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> VIEWS.forEach(view -> view._viewer.refresh()));
    }

    @Override
    public void createPartControl(Composite parent) {
        _viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        for (String column : new String[] { "Time", "Testcase", "Message" }) {
            TableColumn c = new TableColumn(_viewer.getTable(), SWT.LEFT);
            // Headings come from the keys ErrorView.Time, ErrorView.Testcase and
            // ErrorView.Message.
            c.setText(TextFactory.getText("ErrorView." + column));
            c.setWidth(column.equals("Message") ? 600 : 120);
        }
        _viewer.getTable().setHeaderVisible(true);
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new ErrorLabels());
        _viewer.setInput(ERRORS);
        VIEWS.add(this);
    }

    @Override
    public void dispose() {
        VIEWS.remove(this);
        super.dispose();
    }

    @Override
    public void setFocus() {
        _viewer.getControl().setFocus();
    }

    private static class ErrorLabels extends LabelProvider implements ITableLabelProvider {
        @Override
        public Image getColumnImage(Object element, int column) {
            return null;
        }

        @Override
        public String getColumnText(Object element, int column) {
            // The column index is the array slot: 0 time, 1 testcase, 2 message.
            return ((String[]) element)[column];
        }
    }
}
