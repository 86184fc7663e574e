// Stand-in for Google Play services' Tasks library (not served by a reachable registry):
// only what CoverScanner calls.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.latch().await(timeout, unit)) throw new TimeoutException("Task timed out");
        if (task.exception() != null) throw new ExecutionException(task.exception());
        return task.result();
    }
}
