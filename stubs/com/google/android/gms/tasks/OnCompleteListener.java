/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.tasks;

/** Hears that a task completed. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
