// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry reached here serves:
// a Task that is complete when it is made, with a result or an exception.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * Gives null on failure here; Play services' getResult throws instead.
     */
    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    // The task is complete already: the listener hears of it at once
    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
