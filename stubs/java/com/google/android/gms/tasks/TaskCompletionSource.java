// Stand-in for Google Play services (not the real library): small working replacement of the
// Play services Tasks API. The producer side of a Task: sets its result or its failure once.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {

    private final Task<T> task = new Task<T>();

    public TaskCompletionSource() {
    }

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        task.complete(null, e);
    }
}
