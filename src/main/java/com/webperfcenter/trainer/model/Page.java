/*
 * One page of a serializable testcase. Name and think time are fixed at construction, but
 * transactions can still be added. Its copy-on-write list may be iterated while another thread
 * adds.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page of a testcase: the pause before it (think time, ms) and its transactions.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String name;
    public final long thinkTime;
    public final List<Transaction> transactions = new CopyOnWriteArrayList<>();

    public Page(String name, long thinkTime) {
        this.name = name;
        this.thinkTime = thinkTime;
    }

    @Override
    public String toString() {
        // Example: page "Home" with 500 gives "Home (500 ms)".
        return name + " (" + thinkTime + " ms)";
    }
}
