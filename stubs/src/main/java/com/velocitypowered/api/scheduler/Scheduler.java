// Stand-in for the Velocity API (com.velocitypowered.api.scheduler.Scheduler): only the members that ReferralX calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        // The task runs at once, then again after each interval.
        TaskBuilder repeat(Duration interval);

        ScheduledTask schedule();
    }
}
