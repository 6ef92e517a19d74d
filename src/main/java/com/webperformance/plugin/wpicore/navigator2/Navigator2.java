/*
 * An Eclipse view with a tree of the open repositories, their testcases, pages and transactions,
 * all read live from RepositoryManager and the model lists. createPartControl builds the viewer,
 * makes it the site's selection provider and registers _refresh with the manager. dispose removes
 * that same Runnable, so this field must stay the one object passed to both calls. setStatus is a
 * static entry point that the actions use to write to this view's status line.
 */
package com.webperformance.plugin.wpicore.navigator2;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The open repositories, their testcases, pages and transactions. The window's selection
 * provider while it is active.
 */
public class Navigator2 extends ViewPart {
    /**
     * setStatus finds the view by this id, so it must match the id the view is registered under.
     */
    public static final String ID = "com.webperformance.plugin.wpicore.navigator2.Navigator2";
    private TreeViewer _viewer;
    /**
     * The refresh is posted to the display thread. The disposal check covers a change queued
     * before dispose removed the listener but run after the view closed.
     */
    private final Runnable _refresh = () -> Display.getDefault().asyncExec(() -> {
        if (!_viewer.getControl().isDisposed())
            _viewer.refresh();
    });

    @Override
    public void createPartControl(Composite parent) {
        _viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        _viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is never read; the roots are always the manager's current list, so a
                // refresh picks up opened and closed repositories.
                return RepositoryManager.getInstance().getRepositoryList().toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                if (element instanceof WptRepository repository)
                    return repository.getTestcases().toArray();
                if (element instanceof Testcase testcase)
                    return testcase.pages.toArray();
                if (element instanceof Page page)
                    return page.transactions.toArray();
                // Transactions and any other element are leaves.
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Builds the full child array only to test whether it is empty.
                return getChildren(element).length > 0;
            }
        });
        // Any non-null input works here, because getElements ignores it.
        _viewer.setInput(RepositoryManager.getInstance());
        getSite().setSelectionProvider(_viewer);
        RepositoryManager.getInstance().addChangeListener(_refresh);
    }

    /**
     * Shows the message on the status line while the navigator of the active window is active.
     */
    public static void setStatus(String message) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // When there is no active window, or findView finds no navigator in its active page, the
        // message is dropped.
        IViewPart navigator = window == null ? null : window.getActivePage().findView(ID);
        if (navigator != null)
            navigator.getViewSite().getActionBars().getStatusLineManager().setMessage(message);
    }

    @Override
    public void dispose() {
        RepositoryManager.getInstance().removeChangeListener(_refresh);
        super.dispose();
    }

    @Override
    public void setFocus() {
        _viewer.getControl().setFocus();
    }
}
