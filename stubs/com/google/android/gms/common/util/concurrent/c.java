/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.util.concurrent;

/** Runs the wrapped task. */
final class c implements Runnable {
    private final Runnable a;

    c(Runnable runnable) {
        this.a = runnable;
    }

    @Override
    public final void run() {
        a.run();
    }
}
