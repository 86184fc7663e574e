/*
 * Runs the scheduled notification check on a background thread and reports the result back to the
 * job scheduler. A static flag allows one check at a time across instances. Each job id maps to a
 * cancel flag that onStopJob and onDestroy set and the check reads.
 */
package br.com.brivevio.livros;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Conclui uma verificação agendada e libera o serviço assim que a avaliação termina.
 */
public final class LibraryNotificationService extends JobService {
    private static final AtomicBoolean running = new AtomicBoolean();
    private final ConcurrentHashMap<Integer, AtomicBoolean> tasks = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false while a check is already running tells the system that no work is
        // pending for this job.
        if (!running.compareAndSet(false, true)) return false;
        AtomicBoolean cancelled = new AtomicBoolean();
        tasks.put(parameters.getJobId(), cancelled);
        new Thread(() -> {
            // Se a verificação falhar com exceção, o job não é reagendado.
            boolean completed = true;
            try {
                completed = AppNotifications.check(getApplicationContext(), cancelled);
            } finally {
                boolean success = completed;
                running.set(false);
                tasks.remove(parameters.getJobId());
                new Handler(Looper.getMainLooper()).post(() -> {
                    // jobFinished runs on the main thread and asks for a reschedule when check
                    // returns false. It is skipped once the job is cancelled, because onStopJob's
                    // true return already requests one.
                    if (!cancelled.get()) jobFinished(parameters, !success);
                });
            }
        }, "vlo-notifications").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean cancelled = tasks.get(parameters.getJobId());
        if (cancelled != null) cancelled.set(true);
        return true;
    }

    @Override
    public void onDestroy() {
        for (AtomicBoolean task : tasks.values()) task.set(true);
        super.onDestroy();
    }
}
