/* Stand-in for Google Play services tasks (needs the Play services app): a task already finished. */
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final Exception failure;

    public Task(Exception failure) {
        this.failure = failure;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
