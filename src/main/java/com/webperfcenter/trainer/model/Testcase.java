/*
 * A serializable model of one testcase. The page list is final and copy-on-write, while name,
 * dynamic fields, last replay and load-test summary are public fields that callers change or
 * replace directly. toString returns just the name, which is the text a viewer without a label
 * provider shows.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A recorded visit to a web site: its pages, the fields that Configure for Replay found dynamic,
 * and what the last replay and load test gave.
 */
public class Testcase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One transaction's outcome in a replay; error is null when it went as recorded. */
    public record Result(String url, int status, long millis, String error) implements Serializable {}

    public String name;
    public final List<Page> pages = new CopyOnWriteArrayList<>();
    public List<String> dynamicFields = new ArrayList<>();
    /**
     * Starts empty rather than null, so readers can iterate before any replay has run.
     */
    public List<Result> lastReplay = new ArrayList<>();
    public String loadTestSummary;

    public Testcase(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
