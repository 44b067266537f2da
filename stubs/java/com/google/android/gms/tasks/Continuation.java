// Stand-in for Google Play services (not the real library): small working replacement of the
// Play services Tasks API. Work that runs after a task completes and gives the next task's value;
// whatever it throws fails the next task.
package com.google.android.gms.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
