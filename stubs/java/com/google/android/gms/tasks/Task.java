// Stand-in for Google Play services' Tasks library (not served by a reachable registry):
// a task completed once by its producer, with completion listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Task<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private T result;
    private Exception exception;

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (listeners) {
            if (!isComplete()) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    /** Called by the producer once, with a result or a failure. */
    public void complete(T value, Exception failure) {
        List<OnCompleteListener<T>> waiting;
        synchronized (listeners) {
            result = value;
            exception = failure;
            done.countDown();
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting) listener.onComplete(this);
    }

    CountDownLatch latch() {
        return done;
    }

    T result() {
        return result;
    }

    Exception exception() {
        return exception;
    }
}
