// Stand-in for Google Play services (not the real library): small working replacement of the
// Play services Tasks API. A Task holds the outcome (result or failure) of one operation and runs
// listeners and continuations on the main thread once that outcome is known.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private final Object lock = new Object();
    private boolean complete;
    private T result;
    private Exception exception;
    private List<Runnable> waiting = new ArrayList<Runnable>();

    // Tasks are made by TaskCompletionSource.
    Task() {
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public T getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new FailedTaskException(exception);
            }
            return result;
        }
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        synchronized (lock) {
            if (complete && exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
        }
        return getResult();
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    // The activity is not watched: the listener runs even if the activity has stopped meanwhile.
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    public <R> Task<R> continueWith(final Continuation<T, R> continuation) {
        final TaskCompletionSource<R> next = new TaskCompletionSource<R>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                R value;
                try {
                    value = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(unwrap(e));
                    return;
                }
                next.setResult(value);
            }
        });
        return next.getTask();
    }

    public <R> Task<R> continueWithTask(final Continuation<T, Task<R>> continuation) {
        final TaskCompletionSource<R> next = new TaskCompletionSource<R>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                final Task<R> inner;
                try {
                    inner = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(unwrap(e));
                    return;
                }
                if (inner == null) {
                    next.setException(new NullPointerException("Continuation returned a null Task"));
                    return;
                }
                // The next task takes the outcome of the task the continuation returned.
                inner.whenComplete(new Runnable() {
                    @Override
                    public void run() {
                        Exception failure = inner.getException();
                        if (failure != null) {
                            next.setException(failure);
                        } else {
                            next.setResult(inner.getResult());
                        }
                    }
                });
            }
        });
        return next.getTask();
    }

    void complete(T value, Exception failure) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = failure;
            toRun = waiting;
            waiting = null;
        }
        for (Runnable r : toRun) {
            runOnMainThread(r);
        }
    }

    // Runs r once the task is complete: at once if it already is.
    private void whenComplete(Runnable r) {
        synchronized (lock) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        runOnMainThread(r);
    }

    private static void runOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            r.run();
        } else {
            new Handler(mainLooper).post(r);
        }
    }

    // A continuation that let getResult() of a failed task throw fails the next task with the
    // original failure, not with the wrapper.
    private static Exception unwrap(Exception e) {
        if (e instanceof FailedTaskException) {
            return (Exception) e.getCause();
        }
        return e;
    }

    // Thrown by getResult() on a failed task; the cause is the task's failure.
    static final class FailedTaskException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        FailedTaskException(Exception cause) {
            super(cause);
        }
    }
}
