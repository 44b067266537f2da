// Stand-in for Google Play services (not the real library): small working replacement of the
// Play services Tasks API. Called on the main thread once a task completes, either way.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
