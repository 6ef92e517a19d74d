/*
 * Asks for the number of users, the duration and a clock time, then schedules the load test as a
 * delayed playback job. Cancelling any prompt ends the action without scheduling anything.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

/**
 * The settings of a load test of the selected testcase plus a start time; it starts then.
 */
public class ScheduleLoadtestAction extends TestcaseAction {
    public ScheduleLoadtestAction() {
        super(TextFactory.getText("Schedule_Load_Test"));
    }

    @Override
    public void run() {
        Integer users = StartLoadTestAction.ask("LoadTest.users", "10");
        // Duration is asked only if the user count was given, so one null check covers both
        // prompts.
        Integer seconds = users == null ? null : StartLoadTestAction.ask("LoadTest.seconds", "60");
        if (seconds == null)
            return;
        InputDialog dialog = new InputDialog(shell(), getText(), TextFactory.getText("LoadTest.start_time"),
                LocalTime.now().plusMinutes(5).withSecond(0).withNano(0).toString(), text -> {
                    try {
                        LocalTime.parse(text);
                        return null;
                    } catch (DateTimeParseException e) {
                        return TextFactory.getText("LoadTest.time");
                    }
                });
        if (dialog.open() == Window.OK)
            StartLoadTestAction.start(_testcase, users, seconds, delayUntil(LocalTime.parse(dialog.getValue()), LocalDateTime.now()));
    }

    /**
     * Milliseconds from now to the next time the clock shows the start time.
     */
    static long delayUntil(LocalTime start, LocalDateTime now) {
        LocalDateTime at = now.toLocalDate().atTime(start);
        if (at.isBefore(now))
            at = at.plusDays(1);
        return Duration.between(now, at).toMillis();
    }
}
