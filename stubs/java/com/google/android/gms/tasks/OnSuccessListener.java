// Stand-in for Google Play services (not the real library): small working replacement of the
// Play services Tasks API. Called on the main thread with the result once a task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
