/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/** Turns a call's Status into a task. */
public final class PendingResultUtil {
    /** Succeeds with response when the status code is 0, else fails with the api exception. */
    public static <R> Task<R> toResponseTask(Object pendingResult, R response) {
        Task<R> task = new Task<>();
        Status status = (Status) pendingResult;
        if (status.getStatusCode() == 0) {
            task.setResult(response);
        } else if (status.getStatusCode() == 6 && status.getResolution() != null) {
            task.setException(new ResolvableApiException(status));
        } else {
            task.setException(new ApiException(status));
        }
        return task;
    }
}
