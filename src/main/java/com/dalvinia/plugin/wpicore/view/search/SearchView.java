/*
 * Shows a search field above a list of matching transactions. Pressing Enter in the field runs
 * search over every testcase of every open repository and sets the result as the list's input. The
 * list is the view's selection provider, so a chosen transaction becomes the site's selection.
 */
package com.dalvinia.plugin.wpicore.view.search;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Finds the transactions of the open repositories whose URL or response content holds a text.
 */
public class SearchView extends ViewPart {
    public static final String ID = "com.dalvinia.plugin.wpicore.view.search.SearchView";
    private Text _text;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout());
        _text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH);
        _text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ListViewer results = new ListViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        results.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        results.setContentProvider(ArrayContentProvider.getInstance());
        // DefaultSelection fires on Enter rather than on each keystroke; the list shows each
        // transaction through its toString via the viewer's default label provider.
        _text.addListener(SWT.DefaultSelection, e -> results.setInput(search(_text.getText())));
        getSite().setSelectionProvider(results);
    }

    /**
     * Runs on the calling thread and walks the live lists in repository, testcase, page and
     * transaction order, which is the order of the results.
     */
    public static List<Transaction> search(String text) {
        List<Transaction> found = new ArrayList<>();
        for (WptRepository repository : RepositoryManager.getInstance().getRepositoryList())
            for (Testcase testcase : repository.getTestcases())
                for (Page page : testcase.pages)
                    for (Transaction t : page.transactions)
                        if (!text.isEmpty() && (t.url.contains(text) || t.responseText().contains(text)))
                            found.add(t);
        return found;
    }

    @Override
    public void setFocus() {
        _text.setFocus();
    }
}
